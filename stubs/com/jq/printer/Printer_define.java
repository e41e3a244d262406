/*
 * Stand-in for the JQ label printer SDK's constants: it stands for the printer's driver.
 */
package com.jq.printer;

public class Printer_define {
    public enum PRINTER_MODEL {
        JLP351(true);

        final boolean jplSupport;

        PRINTER_MODEL(boolean jplSupport) {
            this.jplSupport = jplSupport;
        }
    }

    public enum ALIGN { LEFT, CENTER }
}
