// Stand-in for the Lokalise SDK: a context whose resources use the locale chosen through LokaliseSDK.
package co.lokalise.android.sdk.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import co.lokalise.android.sdk.LokaliseSDK;

public class LokaliseContextWrapper extends ContextWrapper {

    private Resources resources;

    private LokaliseContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context base) {
        return new LokaliseContextWrapper(base);
    }

    /**
     * Unlike the Lokalise SDK, no downloaded translations: only the bundled resources, in the
     * chosen locale.
     */
    @Override
    public Resources getResources() {
        Locale locale = LokaliseSDK.getLocale();
        if (locale == null) return super.getResources();
        if (resources == null) {
            Configuration configuration = new Configuration(super.getResources().getConfiguration());
            configuration.setLocale(locale);
            resources = createConfigurationContext(configuration).getResources();
        }
        return resources;
    }
}
