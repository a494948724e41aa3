package de.valvovel.datamanager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URL;

/**
 * Holds the base URL and the language override, and forwards linked URLs to the registered main
 * activity.
 */
public class DatamanagerApplication extends Application
{
    private static final String TAG = DatamanagerApplication.class.getCanonicalName();

    /**
     * Stored in the default SharedPreferences. An empty string means no override.
     */
    protected static final String PREF_KEY_LOCALE_OVERRIDE = "locale_override";
    protected static String baseURL = null;

    protected StartLinkedActivityInterface mainActivity = null;

    public interface StartLinkedActivityInterface
    {
        void startLinkedActivity(String url);
    }

    public static String getBaseURL()
    {
        return baseURL;
    }

    /**
     * get the currently selected language
     * @param ctx to read from
     * @return currently selected locale or "" for unselected
     */
    public static String getCurrentLanguage(Context ctx)
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String locale = settings.getString(PREF_KEY_LOCALE_OVERRIDE, "");
        return locale;
    }

    /**
     * update the currently selected language
     * @param ctx to read and write Preferences
     * @param language to set as override
     */
    public static void updateLanguage(Context ctx, String language)
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_KEY_LOCALE_OVERRIDE, language);
        // apply() writes in the background, but getCurrentLanguage sees the new value at once.
        editor.apply();
    }

    /**
     * The URL must start with baseURL, and baseURL must be set. For example, a base of 20
     * characters and a URL of 28 forwards the last 8. A URL equal to the base forwards nothing.
     */
    public void handleURL(URL url)
    {
        if (mainActivity == null)
            throw new RuntimeException("You have to register your MainActivity implementing StartLinkedActivityInterface with the Application.");

        // chop off basepath to get sub-path
        String path = url.toString().substring(baseURL.length());

        // only forward non-empty sub-paths
        if (!path.isEmpty())
            mainActivity.startLinkedActivity(path);
    }

    /**
     * The last registration wins. A repeated call is logged but still replaces the activity.
     */
    public void setMainActivity(StartLinkedActivityInterface mainActivity)
    {
        if (this.mainActivity != null)
            Log.e(TAG, "setMainActivity() has been called more than once!");

        this.mainActivity = mainActivity;
    }
}
