/*
 * Holds two shared byte arrays that stay null until other code assigns them.
 */
package com.elrira.Utils;

public class StaticVar {
    public static byte[] bitmap_58 = null;
    public static byte[] bitmap_80 = null;
}
