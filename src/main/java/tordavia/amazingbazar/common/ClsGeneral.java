/*
 * Each accessor opens the same private preferences file by name, so a value written through one
 * call is read back by any other call that uses the same key.
 */
package tordavia.amazingbazar.common;

import android.content.Context;

/**
 * The app's preferences, such as the signed-in user_id and the cached like and wishlist flags,
 * kept as strings in one SharedPreferences file.
 */
public class ClsGeneral {
    /**
     * Every key lives in this single file, so two callers that choose the same key overwrite each
     * other's value.
     */
    private static final String PREFERENCES = "amazingbazar";

    /** Returns the stored value, or "" when there is none. */
    public static String getPreferences(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void setPreferences(Context context, String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk later, so a getPreferences
        // call right after this one already sees the new value.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
