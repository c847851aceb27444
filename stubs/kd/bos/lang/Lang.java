/*
 * Stand-in for the platform's language type: a locale id such as "zh_CN", "en_US" or "en", or a
 * Locale, and the Locale it stands for.
 */
package kd.bos.lang;

import java.util.Locale;

public class Lang {

    private final Locale locale;

    private Lang(Locale locale) {
        this.locale = locale;
    }

    public static Lang from(String localeId) {
        String[] parts = localeId.split("_", 3);
        return new Lang(new Locale(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : ""));
    }

    public static Lang from(Locale locale) {
        return new Lang(locale);
    }

    public Locale getLocale() {
        return locale;
    }
}
