/*
 * Copies the content bundled in the APK's assets for one language into device storage, and decides
 * whether that bundled copy should replace what is already installed. isNewerThan writes the
 * bundled <lang>.json to a temporary file in the app cache. It compares that file with the
 * installed JSON, first as text and then by their "modified" timestamps. extractTo calls delete()
 * on the OfflineContent and then walks the asset tree through extractDirectoryFromAPK, which
 * copies plain files, unpacks zip archives through Decompress and recurses into directories. A
 * directory is recognised only by a sibling "<name>.json" metadata file, so the asset layout must
 * follow that convention.
 */
package de.valvovel.datamanager;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

public class EmbeddedContent {
    private static final String TAG = EmbeddedContent.class.getCanonicalName();

    private final AssetManager assetManager;
    private final File cacheDir;
    private final String lang;


    public EmbeddedContent(Context callingContext, String lang) {
        this.lang = lang;
        assetManager = callingContext.getAssets();
        cacheDir = callingContext.getCacheDir();
    }

    /**
     * Mirrors the asset directory named by lang into an "assets" folder under the base directory,
     * with <lang>.json copied beside it as assets.json. Extraction errors are only logged, so a
     * failed call can leave the target partly filled.
     */
    public void extractTo(OfflineContent offlineContent) {
        offlineContent.delete();
        File baseDir = offlineContent.getBaseDir("");
        extractDirectoryFromAPK(lang, baseDir, "assets");
    }

    /**
     * Outcomes in order: no <lang>.json in the APK gives false, and no installed asset list gives
     * true. Identical JSON text gives false. An unreadable installed JSON gives true, while an
     * unreadable bundled copy gives false. After that the "modified" stamps decide. An APK stamp
     * that fails to parse throws a RuntimeException.
     */
    public boolean isNewerThan(OfflineContent other) {
        // test if there is content for the language
        try {
            // Opening and at once closing the stream only probes whether the language's JSON is
            // present.
            assetManager.open(lang + ".json").close();
        } catch (IOException e) {
            Log.w(TAG, String.format("This apk does not contain assets for the language '%s'", lang));
            return false;
        }

        File currentAssets;
        try {
            currentAssets = other.getAppAssetList();
        } catch (FileNotFoundException e) {
            return true;
        }
        if (currentAssets == null) {
            Log.w(TAG, "There is no data available in the OfflineContent, will return isNewerThan()->true");
            return true;
        } else {
            // extract content json to cache dir
            File jsonFile = new File(cacheDir, "temp.json");
            // The bundled JSON is copied to cache/temp.json so it can be read as a File; the copy
            // is deleted on the false paths below but left in place when true is returned.
            extractFileFromAPK(lang + ".json", cacheDir, jsonFile.getName());

            try {
                // The installed metadata sits at the asset list path with ".json" appended. If
                // either read fails, the error is logged and the date comparison below still runs.
                String offAsset = org.apache.commons.io.FileUtils.readFileToString(
                    new File(currentAssets.getAbsolutePath() + ".json")
                );
                String tempAsset = org.apache.commons.io.FileUtils.readFileToString(jsonFile);
                if (offAsset.equals(tempAsset)) {
                    // assets are identical
                    Log.v(TAG, "APK contents is not newer than already expanded contents");
                    if (jsonFile.exists()) {
                        jsonFile.delete();
                    }
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, "Got IOException when reading files into String: " + e.getMessage());
            }

            // read them into Json objects to test for the modified date
            JsonParser parser = new JsonParser();
            JsonObject currentJson;
            JsonObject tempJson;
            try (FileReader reader = new FileReader(currentAssets.getAbsolutePath() + ".json")) {
                currentJson = parser.parse(reader).getAsJsonObject();
            } catch (IOException e) {
                Log.e(TAG, "Unexpected FileNotFoundException occurred while opening current assets.json!", e);
                return true;
            }
            try (FileReader reader = new FileReader(jsonFile)) {
                tempJson = parser.parse(reader).getAsJsonObject();
            } catch (IOException e) {
                Log.e(TAG, "Unexpected FileNotFoundException occurred while opening APK's assets.json!", e);
                return false;
            }
            // now test the modified dates
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            Date tempModified;
            Date currentModified;
            try {
                tempModified = dateFormat.parse(tempJson.get("modified").getAsString());
            } catch (ParseException e) {
                Log.e(TAG, "Exception while parsing modified date from string: " + tempJson.get("modified"), e);
                throw new RuntimeException(e);
            }
            try {
                currentModified = dateFormat.parse(currentJson.get("modified").getAsString());
            } catch (ParseException e) {
                Log.e(TAG, "Exception while parsing modified date from string: " + currentJson.get("modified"), e);
                return true;
            }
            // before() is strict: an APK stamp one second later returns true, while equal stamps
            // fall into the else branch and count as not newer.
            if (currentModified.before(tempModified)) {
                Log.i(TAG, "APK has newer content that current assets");
                return true;
            } else {
                Log.i(TAG, "APK has older content that current assets");
                if (jsonFile.exists()) {
                    jsonFile.delete();
                }
                return false;
            }
        }
    }

    /**
     * Copies in 4 KiB chunks, overwriting any existing file. The output is always closed, but the
     * input stream stays open and is the caller's to close.
     */
    void writeStreamToFile(InputStream inStream, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buf = new byte[4 * 1024];
            int len;
            while((len = inStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            out.close();
        }
    }

    /**
     * A null targetName falls back to the last segment of the asset path, e.g. "de/maps/a.png" is
     * written as "a.png". targetDir must already exist. IOExceptions are logged and swallowed, so
     * callers get no sign of a failed copy.
     */
    void extractFileFromAPK(String assetFilename, File targetDir, String targetName) {
        if (targetName == null) {
            targetName = FilenameUtils.getName(assetFilename);
        }
        Log.v(TAG, String.format("extracting file '%s' to dir '%s' using name '%s'", assetFilename, targetDir.getPath(), targetName));
        try {
            InputStream inStream = assetManager.open(assetFilename);
            File assetFile = new File(targetDir, targetName);
            try {
                writeStreamToFile(inStream, assetFile);
            } finally {
                inStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Got IOException when trying to extract an asset file: " + e.getMessage());
        }
    }

    /**
     * Creates targetDir if needed and expands the archive into it. Both streams are closed in the
     * finally block even when unzipping fails, and failures are logged, not thrown.
     */
    void unzipFileFromAPK(String assetFilename, File targetDir) {
        Log.v(TAG, String.format("extracting and unzipping file '%s' to dir '%s'", assetFilename, targetDir.getPath()));
        try {
            InputStream inStream = assetManager.open(assetFilename);
            ZipInputStream zipStream = new ZipInputStream(inStream);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            try {
                Decompress unzipper = new Decompress(zipStream, targetDir);
                unzipper.unzip();
            } finally {
                zipStream.close();
                inStream.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Got IOException when trying to unzip an asset file: " + e.getMessage());
        }
    }

    /**
     * Creates targetDir/targetName and puts the directory's metadata JSON beside it as
     * targetDir/targetName.json. A null targetName takes the last segment of assetDirname, which
     * is how recursive calls keep asset names. Example: the listing ["maps", "maps.json",
     * "tiles.zip", "logo.png"] recurses into "maps" because "maps.json" exists. It skips
     * "maps.json", which that recursion copies. It unzips "tiles.zip" into the new directory and
     * copies "logo.png".
     */
    void extractDirectoryFromAPK(String assetDirname, File targetDir, String targetName) {
        if (targetName == null) {
            targetName = FilenameUtils.getName(assetDirname);
        }
        Log.v(TAG, String.format("extracting directory '%s' to dir '%s' using name '%s'", assetDirname, targetDir.getPath(), targetName));
        try {
            File dir = new File(targetDir, targetName);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // copy the json file of this dir as targetname.json
            extractFileFromAPK(assetDirname + ".json", targetDir, targetName + ".json");
            String[] assetFilenames = assetManager.list(assetDirname);
            for (String name : assetFilenames) {
                String path = FilenameUtils.concat(assetDirname, name);
                // test if it is a directory, otherwise go on
                // Note, as AssetManager does not provide a way to test for a file vs. directory,
                // and each directory is provided with a json file, we can test in the current file list
                // if any name equals "name.json", if so, we have a directory and will handle it accordingly.
                boolean isDir = false;
                for (String aName : assetFilenames) {
                    if ((name + ".json").equals(aName)) {
                        isDir = true;
                        break;
                    }
                }
                // test if it is the metadata json of a sibling directory
                boolean isJson = false;
                // Only non-directories are checked, so a file "x.json" is skipped exactly when an
                // entry "x" exists; a JSON file without such a sibling is copied as an ordinary
                // file.
                if (!isDir) {
                    for (String aName : assetFilenames) {
                        if (name.equals(aName + ".json")) {
                            isJson = true;
                            break;
                        }
                    }
                }
                if (isDir) {
                    Log.v(TAG, String.format("found directory '%s'", name));
                    extractDirectoryFromAPK(path, dir, null);
                } else if (!isJson) {
                    Log.v(TAG, String.format("found file '%s'", name));
                    // Test if the current file is a zip file, then unzip
                    if (name.toLowerCase().endsWith("zip")) {
                        unzipFileFromAPK(path, dir);
                    } else {
                        extractFileFromAPK(path, dir, null);
                    }
                } else {
                    Log.v(TAG, String.format("found directory metadata '%s'", name));
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Got IOException when trying to extract an asset directory: " + e.getMessage());
        }
    }

    /**
     * Extracts all entries of a zip stream into a target directory.
     */
    public static class Decompress {
        private final String TAG = Decompress.class.getCanonicalName();

        private ZipInputStream zip;
        private File loc;

        /**
         * The constructor already creates the target directory, so it exists even for an empty
         * archive.
         */
        public Decompress(ZipInputStream zipStream, File location) {
            zip = zipStream;
            loc = location;

            dirChecker("");
        }

        /**
         * Reads entries in stream order and writes each file under loc by its entry name,
         * replacing existing files. An IOException while writing one entry is logged and the loop
         * continues with the next entry. Any other failure, including one from getNextEntry, ends
         * the whole extraction after logging.
         */
        public void unzip() {
            try  {
                ZipEntry ze = null;
                while ((ze = zip.getNextEntry()) != null) {
                    Log.v(TAG, "Unzipping " + ze.getName());

                    if(ze.isDirectory()) {
                        dirChecker(ze.getName());
                    } else {
                        byte[] buffer = new byte[4 * 1024];
                        int count;
                        // An archive may list files without entries for their folders.
                        new File(loc, ze.getName()).getParentFile().mkdirs();
                        try (FileOutputStream fout = new FileOutputStream(new File(loc, ze.getName()))) {
                            while ((count = zip.read(buffer, 0, buffer.length)) != -1)  {
                                fout.write(buffer, 0, count);
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "zip.read exception: ", e);
                        } finally {
                            // closeEntry runs even after a write failure, so the stream is
                            // positioned for the next getNextEntry.
                            zip.closeEntry();
                        }
                    }
                }
                zip.close();
            } catch(Exception e)  {
                Log.e(TAG, "unzip", e);
            }
        }

        private void dirChecker(String dir) {
            File f = new File(loc, dir);
            if (!f.isDirectory()) {
                f.mkdirs();
            }
        }
    }
}
