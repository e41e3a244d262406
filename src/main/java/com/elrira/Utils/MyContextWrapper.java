package com.elrira.Utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.util.Locale;

public class MyContextWrapper extends ContextWrapper {

    public static Locale newLocale = Locale.ENGLISH;

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * Returns a plain ContextWrapper around the given context; the configuration is read but
     * nothing in it is changed.
     */
    public static ContextWrapper wrap(Context context) {
        Resources res = context.getResources();
        res.getConfiguration();
        return new ContextWrapper(context);
    }
}
