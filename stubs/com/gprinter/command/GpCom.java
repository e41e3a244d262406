/*
 * Stand-in for the Gprinter SDK's result codes: it stands for the vendor's print service.
 */
package com.gprinter.command;

public class GpCom {
    public enum ERROR_CODE { SUCCESS, FAILED }

    public static String getErrorText(ERROR_CODE code) {
        return code == ERROR_CODE.SUCCESS ? "成功" : "打印失败";
    }
}
