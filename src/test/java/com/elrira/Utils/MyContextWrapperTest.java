/*
 * Checks that MyContextWrapper.wrap replaces a context's locale with the static newLocale. A
 * Chinese-configured context comes back English by default, then French after newLocale changes.
 */
package com.elrira.Utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A wrapped context takes newLocale. */
@RunWith(RobolectricTestRunner.class)
public class MyContextWrapperTest {

    @Test
    public void wrappedContextTakesNewLocale() {
        Configuration chinese = new Configuration();
        chinese.setLocale(Locale.CHINESE);
        // Starting from Chinese makes the input differ from both expected locales.
        Context context = RuntimeEnvironment.getApplication().createConfigurationContext(chinese);
        try {
            assertEquals(Locale.ENGLISH, MyContextWrapper.wrap(context).getResources().getConfiguration().getLocales().get(0));
            MyContextWrapper.newLocale = Locale.FRENCH;
            assertEquals(Locale.FRENCH, MyContextWrapper.wrap(context).getResources().getConfiguration().getLocales().get(0));
        } finally {
            // newLocale is static and shared across tests, so the default English is restored even
            // when an assertion fails.
            MyContextWrapper.newLocale = Locale.ENGLISH;
        }
    }
}
