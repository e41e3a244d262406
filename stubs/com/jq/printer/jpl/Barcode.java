/*
 * Stand-in for the JQ label printer SDK's barcode command: it stands for the printer's driver.
 */
package com.jq.printer.jpl;

import com.jq.printer.Printer_define;

public class Barcode {
    public enum BAR_UNIT { x2 }

    public enum BAR_ROTATE { ANGLE_0 }

    private final JPL jpl;

    Barcode(JPL jpl) {
        this.jpl = jpl;
    }

    public boolean code128(Printer_define.ALIGN align, int left, int right, int top, int height,
                           BAR_UNIT unit, BAR_ROTATE rotate, String data) {
        return jpl.printer.write("CODE128 " + align + "," + left + "," + right + "," + top + "," + height + ","
                + unit + "," + rotate + "," + data);
    }
}
