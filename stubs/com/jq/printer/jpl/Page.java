/*
 * Stand-in for the JQ label printer SDK's page commands: it stands for the printer's driver.
 */
package com.jq.printer.jpl;

public class Page {
    public enum PAGE_ROTATE { x0 }

    private final JPL jpl;

    Page(JPL jpl) {
        this.jpl = jpl;
    }

    public boolean start(int left, int top, int width, int height, PAGE_ROTATE rotate) {
        return jpl.printer.write("PAGE START " + left + "," + top + "," + width + "," + height + "," + rotate);
    }

    public boolean end() {
        return jpl.printer.write("PAGE END");
    }

    public boolean print() {
        return jpl.printer.write("PAGE PRINT");
    }
}
