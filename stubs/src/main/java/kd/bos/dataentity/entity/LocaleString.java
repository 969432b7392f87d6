/*
 * Stand-in for the host platform's multi-language text: one value per language code, read in
 * the current user's language.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        return get(RequestContext.get().getLang());
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang(), value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
