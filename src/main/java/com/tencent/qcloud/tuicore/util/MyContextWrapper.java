/*
 * Builds a Context whose resources use a given locale, for wrapping an existing context. The
 * caller's configuration is changed to the new locale, and a configuration context is created from
 * it.
 */
package com.tencent.qcloud.tuicore.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class MyContextWrapper extends ContextWrapper {
    public MyContextWrapper(Context base) {
        super(base);
    }
    public static ContextWrapper wrap(Context context, Locale newLocale) {
        Configuration config = context.getResources().getConfiguration();
        // On API 24 and above, the locale is also set as a LocaleList. The process-wide default
        // list is replaced too, which affects locale lookups outside this context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
            context = context.createConfigurationContext(config);
        } else {
            config.setLocale(newLocale);
            context = context.createConfigurationContext(config);
        }
        return new ContextWrapper(context);
    }
}
