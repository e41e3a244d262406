/*
 * Holds one shared integer constant used as a permission request code.
 */
package com.elrira.Utils;

public class PermissionUtil {

    /**
     * 定义申请权限时传入的回调identify，以便在回调中区分出是哪个权限
     */
    public static final int MY_PERMISSIONS_REQUEST_CODE = 10001;

}
