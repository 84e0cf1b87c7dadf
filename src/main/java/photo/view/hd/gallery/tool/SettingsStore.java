/*
 * Thin static wrapper over one private SharedPreferences file named "3DGallery", reached through
 * the application instance. putString commits synchronously on the calling thread; getString
 * returns the stored value or the given default.
 */
package photo.view.hd.gallery.tool;

import android.content.Context;
import android.content.SharedPreferences;

import photo.view.hd.gallery.activity.base.MyApplication;

public class SettingsStore {
    private static String preferencesName = "3DGallery";
    private static Context appContext = null;

    /**
     * Uses MyApplication.instance when it is set and falls back to appContext otherwise.
     */
    public static SharedPreferences getPreferences() {
        Context context = MyApplication.instance;
        return (context == null ? appContext : context).getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String val) {
        SharedPreferences.Editor settingsEditor = getPreferences().edit();
        settingsEditor.putString(key, val);
        settingsEditor.commit();
    }

    public static String getString(String key, String defval) {
        return getPreferences().getString(key, defval);
    }
}
