/*
 * Holds the app's JPUSH_MESSAGE permission name as a string constant for code to reference.
 */
package com.elroto.jptpjapp;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.elroto.jptpjapp.permission.JPUSH_MESSAGE";
    }
}
