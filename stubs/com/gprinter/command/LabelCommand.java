/*
 * Stand-in for the Gprinter SDK's label command builder: it stands for the vendor's SDK. It
 * builds TSC text commands, each line ending CR LF, Chinese text in GBK.
 */
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class LabelCommand {
    public enum DIRECTION { BACKWARD("1"); final String value; DIRECTION(String v) { value = v; } }

    public enum MIRROR { NORMAL("0"); final String value; MIRROR(String v) { value = v; } }

    public enum DENSITY { DNESITY12("12"); final String value; DENSITY(String v) { value = v; } }

    public enum FONTTYPE { SIMPLIFIED_CHINESE("TSS24.BF2"); final String value; FONTTYPE(String v) { value = v; } }

    public enum ROTATION { ROTATION_0("0"); final String value; ROTATION(String v) { value = v; } }

    public enum FONTMUL { MUL_1("1"); final String value; FONTMUL(String v) { value = v; } }

    public enum EEC { LEVEL_L("L"); final String value; EEC(String v) { value = v; } }

    private final Vector<Byte> command = new Vector<>();

    private void add(String line) {
        for (byte b : (line + "\r\n").getBytes(Charset.forName("GBK"))) {
            command.add(b);
        }
    }

    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gap) {
        add("GAP " + gap + " mm,0 mm");
    }

    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION " + direction.value + "," + mirror.value);
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void addDensity(DENSITY density) {
        add("DENSITY " + density.value);
    }

    public void addTear(EscCommand.ENABLE enable) {
        add("SET TEAR " + enable);
    }

    public void addCls() {
        add("CLS");
    }

    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xMul, FONTMUL yMul, String text) {
        add("TEXT " + x + "," + y + ",\"" + font.value + "\"," + rotation.value + "," + xMul.value + ","
                + yMul.value + ",\"" + text + "\"");
    }

    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String data) {
        add("QRCODE " + x + "," + y + "," + level.value + "," + cellWidth + ",A," + rotation.value + ",\"" + data + "\"");
    }

    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies);
    }

    public void addSound(int level, int interval) {
        add("SOUND " + level + "," + interval);
    }

    public Vector<Byte> getCommand() {
        return command;
    }
}
