package de.valvovel.romanische_kirchen;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Host correction, not app code: Robolectric's AssetManager.list(dir) names the files of
 * sub-folders with their relative path ("events/a.png"); a device lists a folder's own entries,
 * files and sub-folder names ("events"). EmbeddedContent walks the APK assets the device's way.
 */
@Implements(value = AssetManager.class, minSdk = 34, isInAndroidSdk = false)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
        if (names == null) {
            return null;
        }
        Set<String> entries = new LinkedHashSet<>();
        for (String name : names) {
            entries.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        }
        return entries.toArray(new String[0]);
    }
}
