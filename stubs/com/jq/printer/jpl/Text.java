/*
 * Stand-in for the JQ label printer SDK's text command: it stands for the printer's driver.
 */
package com.jq.printer.jpl;

import com.jq.printer.Printer_define;

public class Text {
    public enum TEXT_ENLARGE { x1 }

    private final JPL jpl;

    Text(JPL jpl) {
        this.jpl = jpl;
    }

    public boolean drawOut(Printer_define.ALIGN align, int left, int right, int top, String text, int height,
                           boolean bold, boolean reverse, boolean underline, boolean deleteLine,
                           TEXT_ENLARGE widthEnlarge, TEXT_ENLARGE heightEnlarge, JPL.ROTATE rotate) {
        return jpl.printer.write("TEXT " + align + "," + left + "," + right + "," + top + "," + height + ","
                + bold + "," + reverse + "," + underline + "," + deleteLine + "," + widthEnlarge + ","
                + heightEnlarge + "," + rotate + "," + text);
    }
}
