/*
 * Stores strings in the private preferences file NAME. getString gives null for a missing key, and
 * putString with null removes the key, so a null that was stored reads back exactly like a key
 * that was never set.
 */
package ad.util;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * String values kept in the app's SharedPreferences; a null value removes the key.
 */
public class AdPreferences {

    public static final String NAME = "acme-ad";

    @Nullable
    public static String getString(String key, Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(String key, @Nullable String value, Context context) {
        if (value == null) {
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
        } else {
            context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }
}
