/*
 * Returns a context in the language saved by LanguageMenuListener, on versions below API 33 where
 * the app applies its own locale. On 33+, or when no tag is stored, the base context is returned
 * unchanged.
 */
package app.wallpaper;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

public abstract class LocaleContextWrapper {
    public static Context wrapWithLocale(Context base) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return base;
        }
        String tag = base.getSharedPreferences("language", Context.MODE_PRIVATE)
                .getString("selected", "");
        if (tag.isEmpty()) {
            return base;
        }
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocales(LocaleList.forLanguageTags(tag));
        return base.createConfigurationContext(configuration);
    }
}
