package de.valvovel.romanische_kirchen;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import de.valvovel.datamanager.AppAssetList;
import de.valvovel.datamanager.DatamanagerApplication;
import de.valvovel.datamanager.EmbeddedContent;
import de.valvovel.datamanager.OfflineContent;
import de.valvovel.romanische_kirchen.utils.PreferencesUtils;

import java.io.FileNotFoundException;

/**
 * Application that clears offline content when no version code has been stored yet, and makes sure
 * a language is set, before the base class starts.
 */
public class RomanischeKirchenApplication extends DatamanagerApplication {

    private static final String TAG = RomanischeKirchenApplication.class.getCanonicalName();

    private AppAssetList loadedAssets = null;
    private String loadedModification = null;

    static {
        // Assigned in a static initializer, so it is set when the class loads, before any onCreate
        // runs. The system property points the app at another content server.
        baseURL = System.getProperty("de.valvovel.baseURL", "https://churches.example/api/");
    }

    @Override
    public void onCreate() {
        //manage version upgrade
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            // Only the -1 sentinel triggers the wipe. Any stored code skips it, even one older
            // than the installed version.
            if(PreferencesUtils.getVersionCode(this) == PreferencesUtils.VERSION_CODE_DEF_VALUE) {
                //no version code stored yet
                // => delete all offline content (to be replaced with newer version)
                OfflineContent offlineContent = new OfflineContent(getApplicationContext().getFilesDir());
                offlineContent.delete();

                //save now loaded version code
                PreferencesUtils.setVersionCode(this, pInfo.versionCode);
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        //Make sure we always have a language set
        if(getCurrentLanguage(this).isEmpty()){
            updateLanguage(this, "de");
        }
        // Version and language handling run first, so super.onCreate() already sees a non-empty
        // language.
        super.onCreate();
    }

    public AppAssetList getLoadedAssets() {
        return loadedAssets;
    }

    /**
     * Returns true only when loadedAssets was replaced: on the first load, a language change, a
     * new modified stamp, or a forced update. Returns false if nothing changed or the asset list
     * file is missing.
     */
    public boolean ensureNewestDataIsLoaded(boolean forceUpdate, String languageCode){
        OfflineContent offlineContent = new OfflineContent(getApplicationContext().getFilesDir());
        EmbeddedContent embeddedContent = new EmbeddedContent(getApplicationContext(), languageCode);

        if(embeddedContent.isNewerThan(offlineContent)
                || !(offlineContent.isLocalDirectoryConsistentWithMetadata("", true))){
            //extract embedded content to local storage
            embeddedContent.extractTo(offlineContent);
            updateLanguage(this, languageCode);
            // Freshly extracted content has to be loaded even if its modified stamp equals the
            // cached one.
            forceUpdate = true;
        }

        AppAssetList appAssetList;
        try {
            appAssetList= offlineContent.getAppAssetList();

            // The language check runs before updateLanguage below, so a language switch alone
            // causes a reload.
            if  (   (!getCurrentLanguage(this).contentEquals(languageCode)) ||
                    ((loadedModification == null) || (!loadedModification.contentEquals(appAssetList.modified)) || forceUpdate )  ) {
                loadedAssets = appAssetList;
                updateLanguage(this, languageCode);
                loadedModification = appAssetList.modified;
                return true;
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotfound");
        }

        return false;
    }

}
