/*
 * Builds a context whose resources use a given locale. It copies the locale into the current
 * configuration, creates a configuration context from it, and wraps that context in a
 * ContextWrapper.
 */
package hk.beldelix;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class CalberioContextWrapper extends ContextWrapper {

    public CalberioContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrapWithLocale(Context context, Locale newLocale) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();

        // From API 24 the locale list is set as well, and LocaleList.setDefault changes the
        // process-wide default list, not just this context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);

        } else {
            configuration.setLocale(newLocale);

            context = context.createConfigurationContext(configuration);
        }

        // This returns a plain ContextWrapper around the reconfigured context, not a
        // CalberioContextWrapper.
        return new ContextWrapper(context);
    }
}
