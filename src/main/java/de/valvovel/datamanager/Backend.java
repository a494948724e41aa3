/*
 * Fetches a JSON asset list and individual files over HTTP from a base URL, compares the server's
 * list with the local copy under a base directory, and installs changed files there. performUpdate
 * drives the path: getFilesRequiringUpdate downloads the server list and diffs it against
 * baseDir/assets.json, then downloadRequestedAssets fetches each entry through downloadFileFromUrl
 * into a temporary file. Each temporary file is then either unzipped or moved into place. All
 * requests resolve paths through getURL and send the same User-Agent and optional Accept-Language
 * header. A volatile stop flag and the file counters are shared state: shouldStop can cancel a
 * running update from another thread, and progress callbacks report the counters.
 */
package de.valvovel.datamanager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.valvovel.datamanager.AssetList.Asset;
import de.valvovel.datamanager.Responses.JsonResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Parcelable is implemented, but parcelling carries no state; see the parcel constructor and
 * writeToParcel below.
 */
public class Backend implements Parcelable {

    private static final String TAG = Backend.class.getCanonicalName();
    private URL baseURL;
    private File baseDir;
    private String userAgent;
    /**
     * Volatile because shouldStop may be called from another thread. It is checked after every
     * read chunk in downloadFileFromUrl and after every file in downloadRequestedAssets.
     */
    private volatile boolean mShouldStopUpdate = false;
    /**
     * When null, no Accept-Language header is sent and the server's default language applies.
     */
    private String requestedLanguageCode = null;

    private Gson mGson;
    /**
     * Counts files from 1 and is incremented before each download, so progress reports pass
     * currentFileIndex - 1 as the zero-based index. Only performUpdate resets it.
     */
    private int currentFileIndex = 0;
    /**
     * Set from the map size in downloadRequestedAssets and passed as totalFiles to the progress
     * listener.
     */
    private int numberOfFiles = 0;

    public Backend(Context context, URL baseURL, File baseDirectory) {
        // Only fields marked @Expose take part in parsing.
        mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

        this.baseURL = baseURL;
        this.baseDir = baseDirectory;

        // user agent: <package>/<versionName> (Android, Build/<versionCode>) <system http.agent>
        String davdroidHttpHeader = System.getProperty("http.agent");
        // Fallbacks used when the package lookup fails: the literal package name, an empty version
        // name and build 0.
        String pausHttpHeader = "de.valvovel.datamanager";
        String pausHttpVersion = "";
        int pausHttpBuild = 0;
        try {
            PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
            pausHttpHeader = pInfo.packageName;
            pausHttpBuild = pInfo.versionCode;
            pausHttpVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not find PackageInfo for this package", e);
        }

        // Example: if the lookup fails and http.agent is null, this yields
        // "de.valvovel.datamanager/ (Android, Build/0) ", which keeps a trailing space.
        userAgent = String.format(Locale.US, "%s/%s (Android, Build/%d) %s",
                pausHttpHeader,
                pausHttpVersion,
                pausHttpBuild,
                (davdroidHttpHeader != null) ? davdroidHttpHeader : "");
    }

    URL getURL(String relative) {
        URL url;
        try {
            URI uri = baseURL.toURI();
            url = uri.resolve(relative).toURL();
        } catch (URISyntaxException e) {
            // could not resolve relative URL due to syntax error
            String msg = String.format("base URL '%s' is not a valid URI: %s", baseURL,
                    e.getMessage());
            Log.e(TAG, msg);

            throw new RuntimeException("Broken base URL for backend - this should never " +
                    "happen");
        } catch (MalformedURLException e2) {
            // this should in theory NEVER happen
            String msg = String.format("resolved URI '%s' is not a valid URL: %s", baseURL,
                    e2.getMessage());
            Log.e(TAG, msg);

            throw new RuntimeException("Broken base URL for backend - this should never " +
                    "happen");
        }
        return url;
    }

    /**
     * The passed response object only supplies the status check and its runtime class. On success,
     * Gson returns a new instance of that class. The result is null on network errors, parse
     * errors, a rejected status code or an empty body.
     */
    public JsonResponse getDataFromUrl(String url, JsonResponse theResponse) {
        // gets the json string from URL
        URL theURL = getURL(url);
        HttpURLConnection urlConnection = null;
        String jsontext = "";
        try {
            urlConnection = (HttpURLConnection) theURL.openConnection();
            urlConnection.setRequestMethod("GET");
            if (requestedLanguageCode != null) {
                // optionally (only if overriding user's locale settings), add language code
                // to accept header
                urlConnection.setRequestProperty("Accept-Language", requestedLanguageCode);
            }
            // set own user agent
            urlConnection.setRequestProperty("User-Agent", userAgent);
            // Caches are disabled so every call fetches from the server.
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            int code = urlConnection.getResponseCode();
            // Each response type decides which HTTP status codes it accepts.
            if (theResponse.checkResponseStatus(code)) {
                InputStream mInStream = urlConnection.getInputStream();
                jsontext = convertStreamToString(mInStream);
            } else {
                Log.w(TAG, String.format(
                        "Response code (%d) was not accepted by %s",
                        code, theResponse.getClass()));
                // An empty body leads to a null result below, not to an empty object.
                jsontext = "";
            }
        } catch (IOException e) {
            Log.e(TAG, "Network exception: " + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected exception!", e);
            return null;
        } finally {
            // Disconnect runs on every path, including the early returns in the catch blocks.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        if (!jsontext.isEmpty()) {
            try {
                theResponse = mGson.fromJson(jsontext, theResponse.getClass());
            } catch (Exception e) {
                Log.e(TAG, "Could not parse server response! " + e.getMessage());
                return null;
            }
        } else {
            theResponse = null;
        }
        return theResponse;
    }

    /**
     * Streams the resource to destDir/fileName and returns that File. It returns null for an empty
     * directory or file name, a status other than 200, any exception, or a cancellation.
     * expectedSize is used for progress only when the server gives no length.
     */
    public File downloadFileFromUrl(String url, String destDir, String fileName,
                                    DownloadProgressListener downloadProgressListener, long expectedSize) {
        if (destDir.isEmpty() || fileName.isEmpty()) {
            return null;
        }
        // This sets a JVM-wide system property, so it affects every later HttpURLConnection in the
        // process.
        System.setProperty("http.keepAlive", "true");

        URL theURL = getURL(url);
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        File target = null;

        try {
            urlConnection = (HttpURLConnection) theURL.openConnection();
            urlConnection.setRequestMethod("GET");
            if (requestedLanguageCode != null) {
                // optionally (only if overriding user's locale settings), add language code
                // to accept header
                urlConnection.setRequestProperty("Accept-Language", requestedLanguageCode);
            }
            // set own user agent
            urlConnection.setRequestProperty("User-Agent", userAgent);
            // telling the server to keep the connection active
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                target = new File(destDir, fileName);
                // getContentLength returns -1 when the length is unknown. If both it and
                // expectedSize are zero or less, no progress is published.
                long downloadSize = urlConnection.getContentLength();
                if (!(downloadSize > 0)) {
                    downloadSize = expectedSize;
                }
                int percent = 0;
                int i;
                long total = 0;
                int totalReadSinceLastProgress = 0;
                byte[] buffer = new byte[4096];
                InputStream mInStream = urlConnection.getInputStream();
                in = new BufferedInputStream(mInStream);
                out = new BufferedOutputStream(new FileOutputStream(target));

                // Cancellation is checked after each read and before writing it, so a stop request
                // ends the download with null within one buffer.
                while ((i = in.read(buffer)) != -1) {
                    if (mShouldStopUpdate)
                        return null;
                    total += i;
                    // update progressbar
                    if (downloadProgressListener != null && (downloadSize > 0)) {
                        totalReadSinceLastProgress += i;
                        // Progress is throttled to one callback per more than 100 KiB. Example:
                        // with downloadSize 1,000,000 and full 4096-byte reads, the first callback
                        // comes after 26 reads (106,496 bytes), with percent 10. The value can
                        // exceed 100 if expectedSize understates the real size.
                        if (totalReadSinceLastProgress > 100 * 1024) { // only publish total progress
                            // Multiplying as long before the int cast avoids overflow for files
                            // over about 21 MB.
                            percent = (int) (total * 100 / downloadSize);
                            totalReadSinceLastProgress = 0;
                            // currentFileIndex - 1 turns the 1-based counter into the zero-based
                            // index the listener interface documents.
                            downloadProgressListener.progressUpdate(numberOfFiles, currentFileIndex - 1,
                                    percent);
                        }
                    }
                    out.write(buffer, 0, i);
                }
                // Flushing before the finally block closes the stream means a fully read file is
                // complete on disk when it is returned.
                out.flush();
            } else {
                target = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Network exception: " + e.getMessage(), e);
            target = null;
        } catch (Exception e) {
            Log.e(TAG, "Unexpected exception!", e);
            target = null;
        } finally {
            // The output stream is closed before the input stream, and any close failure is
            // swallowed so the method still returns its result.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e1) {
                // closing failures are ignored
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return target;
    }

    // Helper
    private static String convertStreamToString(InputStream is)
            throws IOException {
        // A null stream gives "". Otherwise the stream is read as UTF-8 and always closed, even
        // when reading throws.
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so lines are joined without newlines; JSON
                    // still parses because line breaks are only whitespace.
                    sb.append(line);
                }
            } finally {
                is.close();
            }
            return sb.toString();
        }

        return "";
    }

    public void setRequestedLanguageCode(String languageCode) {
        // Passing null goes back to sending no Accept-Language header.
        requestedLanguageCode = languageCode;
    }

    /**
     * Downloads the document at the base URL itself into a temporary file, parses it, and returns
     * the strings of its "languages" array. It returns null if the temp file, the download or the
     * reading fails.
     */
    public ArrayList<String> getAvailableLanguages() {
        File assetsJSON;
        try {
            assetsJSON = File.createTempFile("assets", "json");
        } catch (IOException e) {
            Log.e(TAG, "Could not create temporary file for assets.json");
            return null;
        }
        // An empty relative path resolves to the base URL. The listener is null, so expectedSize 0
        // only matters as a placeholder.
        assetsJSON = downloadFileFromUrl("", assetsJSON.getParent(), assetsJSON.getName(), null, 0);
        if (assetsJSON == null || !assetsJSON.exists()) {
            Log.e(TAG, "Could not download assets.json!");
            return null;
        }
        JsonParser parser = new JsonParser();
        JsonObject root;
        try (FileReader reader = new FileReader(assetsJSON)) {
            root = parser.parse(reader).getAsJsonObject();
        } catch (IOException e) {
            Log.e(TAG, "Unexpected FileNotFoundException occurred while opening APK's assets.json!", e);
            return null;
        }
        // The temporary copy is deleted only after a successful parse; the error returns above
        // leave it on disk.
        assetsJSON.delete();

        JsonArray languages = root.getAsJsonArray("languages");
        ArrayList<String> allLanguages = new ArrayList<>();
        for (JsonElement element : languages) {
            allLanguages.add(element.getAsString());
        }
        return allLanguages;
    }


    /**
     * Builds the full asset map from the server's "assets" object. Passing null as the local side
     * to AssetUtils means nothing is compared against. An extra entry for the list itself is
     * added.
     */
    public HashMap<String, Asset> getListOfAllAvailableAssets() {
        File assetsJSON;
        try {
            assetsJSON = File.createTempFile("assets", "json");
        } catch (IOException e) {
            Log.e(TAG, "Could not create temporary file for assets.json");
            return null;
        }
        assetsJSON = downloadFileFromUrl("", assetsJSON.getParent(), assetsJSON.getName(), null, 0);
        if (assetsJSON == null || !assetsJSON.exists()) {
            Log.e(TAG, "Could not download assets.json!");
            return null;
        }
        JsonParser parser = new JsonParser();
        JsonObject root;
        try (FileReader reader = new FileReader(assetsJSON)) {
            root = parser.parse(reader).getAsJsonObject();
        } catch (IOException e) {
            Log.e(TAG, "Unexpected FileNotFoundException occurred while opening APK's assets.json!", e);
            return null;
        }
        assetsJSON.delete();

        String relativePath = "";
        JsonObject serverAssetsJSON = root.getAsJsonObject("assets");

        HashMap<String, Asset> assets = AssetUtils.findUpdatedAssetsFromJsonNodes(relativePath,
                serverAssetsJSON, null);
        // Key "" downloads the base URL, and the path "../assets.json" is normalised by
        // FilenameUtils.concat("assets/", ...) to "assets.json", so the list lands at
        // baseDir/assets.json, the same file getFilesRequiringUpdate reads as the local copy.
        assets.put("", new Asset("../assets.json", "", 0));

        return assets;
    }

    /**
     * Downloads the server list from relativePath and reads the local list from
     * baseDir/assets.json. If the local file is absent, the FileReader throws and the method
     * returns null.
     */
    HashMap<String, Asset> getFilesRequiringUpdate(String relativePath) {
        File assetsJSON = new File(baseDir, "assets.json");
        File serverAssetsJSON;

        try {
            serverAssetsJSON = File.createTempFile("assets", "json");
        } catch (IOException e) {
            Log.e(TAG, "Could not create temporary file for assets.json");
            return null;
        }
        serverAssetsJSON = downloadFileFromUrl(relativePath, serverAssetsJSON.getParent(),
                serverAssetsJSON.getName(), null, 0);
        if (serverAssetsJSON == null || !serverAssetsJSON.exists()) {
            Log.e(TAG, "Could not download assets.json!");
            return null;
        }
        JsonParser parser = new JsonParser();
        JsonObject root;
        try (FileReader reader = new FileReader(assetsJSON)) {
            root = parser.parse(reader).getAsJsonObject();
        } catch (IOException e) {
            Log.e(TAG, "Unexpected FileNotFoundException occurred while opening current assets.json!", e);
            return null;
        }
        JsonObject serverRoot;
        try (FileReader reader = new FileReader(serverAssetsJSON)) {
            serverRoot = parser.parse(reader).getAsJsonObject();
        } catch (IOException e) {
            Log.e(TAG, "Unexpected FileNotFoundException occurred while opening APK's assets.json!", e);
            return null;
        }
        serverAssetsJSON.delete();
        JsonObject serverAssets = serverRoot.getAsJsonObject("assets");
        JsonObject assets = root.getAsJsonObject("assets");

        // Decides whether the list file itself must be refetched. It stays false when the server
        // has no "modified" value, the local list has none, the two strings are equal, or only the
        // server date fails to parse. It becomes true when the local date fails to parse, or when
        // the server date is later than the local one.
        boolean hydrate = false;
        if (serverRoot.has("modified")) {
            String serverModified = serverRoot.get("modified").getAsString();
            if (root.has("modified")) {
                String modified = root.get("modified").getAsString();
                if (!serverModified.contentEquals(modified)) {
                    Date serverModifiedDate = null;
                    try {
                        serverModifiedDate = AssetUtils.parse(serverModified);
                    } catch (ParseException e) {
                        Log.e(TAG, "Could not parse server modification date", e);
                    }
                    try {
                        Date modifiedDate = AssetUtils.parse(modified);
                        if (serverModifiedDate != null) {
                            hydrate = serverModifiedDate.after(modifiedDate);
                        }
                    } catch (ParseException e) {
                        Log.e(TAG, "Could not parse local modification date; update top-level JSON is recommended", e);
                        hydrate = true;
                    }
                }
            }
        }

        // AssetUtils compares the server's "assets" object with the local one and returns the
        // entries to fetch, keyed by the URL used for download.
        HashMap<String, Asset> updatedAssets = AssetUtils.findUpdatedAssetsFromJsonNodes(
                "", serverAssets, assets);

        if (hydrate) { // the top-level assets.json file needs an update, too
            // The list is keyed by relativePath, the same URL it was just fetched from, and its
            // path again normalises to baseDir/assets.json.
            updatedAssets.put(relativePath, new Asset("../assets.json", "", 0));
        }

        return updatedAssets;
    }

    /**
     * Resets the file counter and the stop flag before each run, so a stop request from an earlier
     * run does not cancel this one. It returns false when the list could not be obtained or
     * nothing needs updating.
     */
    public boolean performUpdate(String relativePath, DownloadProgressListener downloadProgressListener)
            throws IOException, RuntimeException, CancellationException {
        currentFileIndex = 0;
        mShouldStopUpdate = false;
        HashMap<String, Asset> updatedAssets = getFilesRequiringUpdate(relativePath);
        if (updatedAssets == null || updatedAssets.size() == 0) {
            return false;
        }

        return downloadRequestedAssets(updatedAssets, downloadProgressListener);
    }

    public boolean downloadRequestedAssets(Map<String, Asset> assets,
                                           DownloadProgressListener downloadProgressListener)
            throws IOException, CancellationException, RuntimeException {
        // Iteration follows the map's key order, which HashMap does not define, so files may
        // arrive in any order.
        numberOfFiles = assets.size();

        for (String url : assets.keySet()) {
            currentFileIndex += 1;
            Log.d(TAG, "Will be downloading '" + url + "'.");
            Asset asset = assets.get(url);
            String relativePath = asset.getPath();
            File tempFile;
            try {
                // Each asset gets its own temporary file in the system temp directory, so a failed
                // file leaves installed files untouched until its move.
                tempFile = File.createTempFile("temp", "");
            } catch (IOException e) {
                Log.e(TAG, String.format("Could not create temporary file to download '%s'", url), e);
                throw e;
            }
            File destFile = downloadFileFromUrl(url, tempFile.getParent(), tempFile.getName(),
                    downloadProgressListener, asset.size);
            // A stop request aborts the whole batch with CancellationException after the current
            // file. Files installed earlier stay in place.
            if (mShouldStopUpdate) {
                tempFile.delete();
                throw new CancellationException();
            }
            if (destFile == null || !destFile.exists()) {
                tempFile.delete();
                String msg = String.format("Could not download '%s'!", url);
                Log.d(TAG, msg);
                if (!url.contains("http") || !url.contains("vimeo")) {
                    // only failed Vimeo URLs are tolerated
                    throw new RuntimeException(msg);
                }
                continue;
            }

            // Example: path "img/a.png" gives baseDir/assets/img/a.png. FilenameUtils.concat
            // normalises ".." segments.
            File target = new File(baseDir, FilenameUtils.concat("assets/", relativePath));
            if (target.exists()) {
                if (target.isDirectory()) {
                    Log.w(TAG, "target '" + relativePath + "' is a directory that already " +
                            "exists, therefore just skip its deletion");
                    continue;
                } else {
                    // A failed delete is only logged. Commons IO moveFile then refuses to
                    // overwrite the existing file and throws.
                    if (!target.delete()) {
                        Log.e(TAG, "Could not delete file '" + relativePath + "' before update");
                    }
                }
            }
            if (!target.getParentFile().exists()) {
                if (!target.getParentFile().mkdirs()) {
                    String msg = "Could not create target directory " + target.getParent();
                    Log.e(TAG, msg);
                }
            }

            // ZIP archives are not stored as files. Their entries are extracted into the target's
            // parent directory instead.
            if (relativePath.toLowerCase().endsWith(".zip")) {
                try (FileInputStream fis = new FileInputStream(destFile);
                     ZipInputStream zis = new ZipInputStream(fis)) {
                    EmbeddedContent.Decompress unzipper = new EmbeddedContent.Decompress(zis,
                            target.getParentFile());
                    unzipper.unzip();
                    if (!destFile.delete())
                        Log.e(TAG, "Could not delete temporary ZIP file after decompressing...");
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Temporarily downloaded file vanished before/while decompressing...",
                            e);
                    throw new IOException("Temporarily downloaded file vanished before/while " +
                            "decompressing...", e);
                } catch (IOException e) {
                    Log.e(TAG, "Could not close temporary ZIP file after decompressing...", e);
                    throw e;
                }
            } else {
                // Commons IO moveFile renames the file, or copies and deletes it when the temp
                // directory is on another filesystem.
                org.apache.commons.io.FileUtils.moveFile(destFile, target);
            }

            Log.d(TAG, String.format("Moved from '%s' to '%s'", destFile.getPath(), target.getPath()));
        }
        // Returns true once every entry was handled, including tolerated skips and skipped
        // existing directories.
        return true;
    }

    // stops a running update
    public void shouldStop(boolean shouldStop) {
        // The running download loop sees this flag and stops at its next check.
        mShouldStopUpdate = shouldStop;
    }


    /**
     * Interface definition for a callback to be invoked regularly as file download progresses.
     */
    public interface DownloadProgressListener {
        /**
         * Called periodically as the download progresses with the percentage downloaded.
         *
         * @param totalFiles, total number of files which will be downloaded
         * @param fileIndex,  zero-based index of the file which is currently being downloaded
         * @param percent,    percentage of progress relative to the file size reported
         *                    by the HTTP server or the expected size
         */
        void progressUpdate(int totalFiles, int fileIndex, int percent);
    }

    // Parcelling part

    private Backend(final Parcel in) {
        // Nothing is read from the Parcel, so a Backend rebuilt here has null baseURL, baseDir,
        // userAgent and Gson.
        super();
    }

    /**
     * Required by the Parcelable contract; every instance it creates comes from the empty parcel
     * constructor.
     */
    public static final Creator<Backend> CREATOR = new Creator<Backend>() {
        public Backend createFromParcel(final Parcel source) {
            return new Backend(source);
        }

        public Backend[] newArray(final int size) {
            return new Backend[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors or special objects are written, so this returns 0.
        return 0;
    }

    /**
     * Writes nothing, matching the constructor above, which reads nothing.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
    }
}
