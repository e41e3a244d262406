/*
 * Builds a context whose resources use the locale held in newLocale: wrap copies the current
 * configuration, sets that locale on the copy and wraps the context that
 * createConfigurationContext returns.
 */
package com.elrira.Utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class MyContextWrapper extends ContextWrapper {

    /**
     * Shared by every wrap call, so assign it before wrapping to switch the language.
     */
    public static Locale newLocale = Locale.ENGLISH;

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * Returns a ContextWrapper around a context whose configuration's locale is newLocale.
     */
    public static ContextWrapper wrap(Context context) {
        Resources res = context.getResources();
        // The copy leaves the original context's configuration untouched.
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.setLocale(newLocale);
        return new ContextWrapper(context.createConfigurationContext(configuration));
    }
}
