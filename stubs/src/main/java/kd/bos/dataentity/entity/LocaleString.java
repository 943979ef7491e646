/* Stand-in for the host platform's LocaleString: texts by locale; one locale (zh_CN) here. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

public class LocaleString extends HashMap<String, String> {
    /**
     * The locale is fixed here; the platform class follows the session's current language.
     */
    private static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        put(LOCALE, text);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    public String getLocaleValue() {
        String v = get(LOCALE);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
