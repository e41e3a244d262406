/*
 * Stand-in for the JQ label printer SDK's JPL command set: it stands for the printer's driver.
 * Each call writes one plain command line to the open printer.
 */
package com.jq.printer.jpl;

import com.jq.printer.JQPrinter;

public class JPL {
    public enum ROTATE { x0, x90 }

    final JQPrinter printer;
    public Page page = new Page(this);
    public Text text = new Text(this);
    public Barcode barcode = new Barcode(this);
    public Image image = new Image(this);

    public JPL(JQPrinter printer) {
        this.printer = printer;
    }

    public boolean intoGPL(int timeout) {
        return printer.write("GPL " + timeout);
    }

    public boolean feedNextLabelBegin() {
        return printer.write("FEED NEXT LABEL");
    }
}
