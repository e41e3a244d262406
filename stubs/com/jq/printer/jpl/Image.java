/*
 * Stand-in for the JQ label printer SDK's image command: it stands for the printer's driver.
 * The base64 image is decoded and its bytes follow the command line.
 */
package com.jq.printer.jpl;

import android.util.Base64;

public class Image {
    public enum IMAGE_ROTATE { x0 }

    private final JPL jpl;

    Image(JPL jpl) {
        this.jpl = jpl;
    }

    public boolean drawOut(int left, int top, String base64, IMAGE_ROTATE rotate) {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return jpl.printer.write("IMAGE " + left + "," + top + "," + rotate + "," + data.length, data);
    }
}
