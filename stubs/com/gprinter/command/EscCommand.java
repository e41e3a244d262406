/*
 * Stand-in for the Gprinter SDK's ESC command constants: it stands for the vendor's SDK.
 */
package com.gprinter.command;

public class EscCommand {
    public enum ENABLE { ON }
}
