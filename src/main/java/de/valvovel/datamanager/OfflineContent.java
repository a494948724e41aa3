package de.valvovel.datamanager;

import android.util.Log;

import de.valvovel.datamanager.AssetList.Asset;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

/**
 * Describes a set of offline content stored below a base directory.
 */
public class OfflineContent implements Serializable {

    final private static String TAG = OfflineContent.class.getCanonicalName();

    private final File baseDir;
    private final File assetsDir;

    public OfflineContent(File baseDir) {
        this.baseDir = baseDir;
        // Node directories and per-node JSON files live below assetsDir. The top-level metadata,
        // baseDir/assets.json, sits beside it.
        this.assetsDir = new File(this.baseDir, "assets");
    }


    /**
     * Deletes the assets/ directory and the top-level JSON metadata file.
     */
    public void delete() {
        // This path is resolved below assetsDir, so "../assets" gives getMetadata =
        // baseDir/assets.json and getDir = baseDir/assets. Both the whole assets tree and the
        // top-level metadata file are removed.
        deletePath("../assets");
    }


    /**
     * Deletes all files belonging to the content node described by 'path'.
     *
     * @param relativePath Relative path to the node to delete.
     *                     For instance, deleting "images/titlescreen" will remove
     *                     "assets/images/titlescreen/" and "assets/images/titlescreen.json".
     */
    public void deletePath(String relativePath) {

        File json = getMetadata(relativePath);
        File dir = getDir(relativePath);

        // Failures are only logged. The directory is still removed when the JSON file could not be
        // deleted, and the caller gets no result.
        Log.d(TAG, String.format("Going to delete JSON '%s'", json.getPath()));
        if (json.exists()) {
            if (!json.delete()) {
                Log.e(TAG, String.format("Could not delete file '%s'", json.getPath()));
            }
        }
        if (dir.exists()) {
            try {
                org.apache.commons.io.FileUtils.deleteDirectory(dir);
            } catch (IOException e) {
                Log.e(TAG, "Got IOException during recursive file deletion: " + e.getMessage());
            }
        }
    }


    /**
     * @param relativePath The relative path of the target directory, omitting trailing slashes
     * @return The directory corresponding to the relative path below the base directory.
     */
    public File getBaseDir(String relativePath) {
        // concat normalizes ".." segments and returns null when they climb above the root, which
        // makes the File constructor throw NullPointerException. An absolute relativePath replaces
        // the base directory.
        return new File(FilenameUtils.concat(baseDir.getPath(), relativePath));
    }


    /**
     * @param relativePath The relative path of the target directory, omitting trailing slashes
     * @return The local directory corresponding to the relative path.
     */
    public File getDir(String relativePath) {
        return new File(FilenameUtils.concat(assetsDir.getPath(), relativePath));
    }


    /**
     * @param relativePath The relative path to a JSON metadata file, omitting the file extension
     * @return The matching metadata file object
     */
    public File getMetadata(String relativePath) {
        // The extension is appended before concat, so "" yields assetsDir/.json, not the top-level
        // file.
        return new File(FilenameUtils.concat(assetsDir.getPath(), relativePath + ".json"));
    }


    /**
     * @return A File object describing the top-level .JSON metadata file.
     * This file points to the top-level item in the content tree.
     */
    public File getToplevelMetadata() {
        return new File(FilenameUtils.concat(baseDir.getPath(), "assets.json"));
    }


    /**
     * Returns an AppAssetList object mirroring the top-level of this repository
     */
    public AppAssetList getAppAssetList() throws FileNotFoundException {
        String assetPath = FilenameUtils.normalizeNoEndSeparator(assetsDir.getPath());
        return new AppAssetList(assetPath);
    }

    public String getLanguage() {
        try {
            // Each call loads a new AppAssetList. Without one this returns null, whereas
            // getLanguages and getPackages return empty collections.
            return getAppAssetList().getLang();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not determine language because appAssetList could not be found");
        }
        return null;
    }

    public List<String> getLanguages() {
        try {
            return getAppAssetList().getLanguages();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not determine languages because appAssetList could not be found");
        }
        return new ArrayList<String>();
    }

    public Map<String, String> getPackages() {
        try {
            return getAppAssetList().getPackages();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Could not determine packages because appAssetList could not be found");
        }
        return new HashMap<String, String>();
    }

    /**
     * Checks if local sub directory 'path' and the content of
     * it is described by the associated JSON metadata file.
     * <p>
     * This only refers to files listed in the metadata file, other
     * files in the directory do not cause this method to return false.
     * <p>
     * Files are examined using a light-weight mechanism: the recorded
     * sizes from the JSON metadata file are compared to the local file sizes.
     * <p>
     * Returns early as soon as any mismatch / inconsistency is detected.
     *
     * @param relativePath Relative path to the node to be scanned.
     * @param toplevel     Use the top-level JSON metadata file, filtered by relativePath.
     * @return true / false
     */
    public boolean isLocalDirectoryConsistentWithMetadata(String relativePath, boolean toplevel) {

        File localDir = getDir(relativePath);

        // Short-circuit if the local directory doesn't even exist
        if (!localDir.exists()) {
            return false;
        }

        // Read local sizes of all files through the metadata
        File jsonFile;
        if (toplevel) {
            jsonFile = getToplevelMetadata();
        } else {
            jsonFile = getMetadata(relativePath);
        }

        Map<String, Asset> assets = AssetUtils.getAllAssetsFromJsonFile(jsonFile);

        // In case of toplevel json metadata filter out
        // all assets that are not below relativePath
        if (toplevel) {
            Map<String, Asset> filtered = new HashMap<String, Asset>();

            // Brings the prefix to the form the keys use: "assets/images" becomes "/images", then
            // "images". With "", every key is kept. The match is a plain string prefix, not per
            // path segment.
            if (relativePath.startsWith("assets")) {
                relativePath = relativePath.replaceFirst("assets", "");
            }
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.replaceFirst("/", "");
            }

            for (String key : assets.keySet()) {
                if (key.startsWith(relativePath)) {
                    filtered.put(key, assets.get(key));
                }
            }
            assets = filtered;
        }

        // Assets belonging to a package (translation) are skipped.
        Map<String, String> packages = getPackages();
        boolean hasPackages = (packages != null && packages.size() > 0);

        // Check every file in the metadata...
        for (Map.Entry<String, Asset> entry : assets.entrySet()) {

            boolean isTranslation = false;
            String key = entry.getKey();
            if (hasPackages) {
                for (String pckg : packages.keySet()) {
                    // A key counts as a translation when it starts with any package key. Such
                    // entries get neither the existence check nor the size check.
                    isTranslation = key.startsWith(pckg);
                    if (isTranslation) {
                        break;
                    }
                }
                // Skip translations
                if (isTranslation) {
                    continue;
                }
            }

            File file = new File(toplevel ? assetsDir : localDir, key);

            // Short-circuit when extension exists, but target file is missing
            if (FilenameUtils.indexOfExtension(key) > -1 && !file.exists()) {
                return false;
            }

            // Short-circuit when mismatching file sizes
            // larger than 0 are found
            Asset asset = entry.getValue();

            // Recorded sizes of 0 or below are never compared.
            if (asset.size > 0 && file.length() != asset.size) {
                Log.e(TAG, String.format("Found inconsistent asset '%s': Recorded size %d does not match local size %d", key, asset.size, file.length()));
                return false;
            }
        }
        return true;
    }

    public long getSize(Map<String, Asset> assets) {
        long size = 0;
        for (Asset asset : assets.values()) {
            // Sums recorded sizes, not local file lengths.
            size += asset.size;
        }
        return size;
    }

    /**
     * First, check if the local directory exists
     * if it does not, just add all JSON file entries and return
     * if it does, do a light-weight check (File.exists) for each
     * file named in the JSON file
     *
     * @param relativePath Relative path to the node to be scanned.
     * @param checkAll Reports all missing files even if the directory doesn't exist.
     *                      This should only be done for the app to determine if
     *                      everything is in place. It should not be used for feedback
     *                      to the user because it would report *all* files as missing.
     * @param filterTopLevelMetaData Uses the top level meta data, filtered
     *                              to the assets requested by relativePath.
     * @return A map of assets that are described in the JSON file, but currently missing locally
     */
    public HashMap<String, Asset> getFilesMissingLocallyToMatchJsonMetadata(String relativePath, boolean checkAll, boolean filterTopLevelMetaData) {

        HashMap<String, Asset> ret = new HashMap<>();
        HashMap<String, Asset> all;

        File dir = getDir(relativePath);
        File toplevelMetadata = getToplevelMetadata();
        File metadata = getMetadata(relativePath);

        if (filterTopLevelMetaData) {
            all = AssetUtils.getAllAssetsFromJsonFile(toplevelMetadata);
            HashMap<String, Asset> filtered = new HashMap<>();

            if (relativePath.startsWith("assets")) {
                relativePath = relativePath.replaceFirst("assets", "");
            }
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.replaceFirst("/", "");
            }

            for (String key : all.keySet()) {
                if (key.startsWith(relativePath)) {
                    filtered.put(key, all.get(key));
                }
            }
            all = filtered;
        }
        else {
            all = AssetUtils.getAllAssetsFromJsonFile(metadata);
        }

        // Without a local directory and without checkAll, every metadata entry is reported, before
        // any translation or vimeo filtering.
        if (!dir.exists() && !checkAll) {
            return all;
        }

        // Assets belonging to a package (translation) are skipped.
        Map<String, String> packages = getPackages();
        boolean hasPackages = (packages != null && packages.size() > 0);

        for (String key : all.keySet()) {
            // Translations are only skipped when checkAll is set; otherwise they count as missing.
            if (checkAll && hasPackages) {
                boolean isTranslation = false;
                for (String pckg : packages.keySet()) {
                    isTranslation = key.startsWith(pckg);
                    if (isTranslation) {
                        break;
                    }
                }
                // Skip translations
                if (isTranslation) {
                    continue;
                }
            }
            // Skip Vimeo entries
            if (key.contains("vimeo")) {
                continue;
            }
            // Keys are resolved against assetsDir, not against dir.
            File target = new File(assetsDir, key);
            if (!target.exists()) {
                ret.put(key, all.get(key));
            }
        }
        return ret;
    }


    /**
     * This method recursively collects all files in 'localDir', compares the
     * filenames to the list of files mentioned in 'jsonFile', and reports
     * every file that is not explicitly mentioned.
     *
     * @param relativePath Relative path to the node to be scanned.
     * @param toplevel     Use the top-level JSON metadata file, filtered by relativePath.
     * @return A List of filenames that are *not* mentioned in the JSON file.
     */
    public List<String> getLocalFilesNotInJsonMetadata(String relativePath, boolean toplevel) {

        File localDir = getDir(relativePath);
        List<String> result = new ArrayList<String>();

        // Early return if the local directory doesn't even exist
        if (!localDir.exists()) {
            return result;
        }

        // Read expected filenames from the metadata...
        File jsonFile;
        if (toplevel) {
            jsonFile = getToplevelMetadata();
        } else {
            jsonFile = getMetadata(relativePath);
        }

        Map<String, Asset> assets = AssetUtils.getAllAssetsFromJsonFile(jsonFile);

        // In case of toplevel json metadata filter out
        // all assets that are not below relativePath
        if (toplevel) {
            Map<String, Asset> filtered = new HashMap<String, Asset>();

            if (relativePath.startsWith("assets")) {
                relativePath = relativePath.replaceFirst("assets", "");
            }
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.replaceFirst("/", "");
            }

            for (String key : assets.keySet()) {
                if (key.startsWith(relativePath)) {
                    filtered.put(key, assets.get(key));
                }
            }
            assets = filtered;
        }
        // Matching is exact string equality between paths relative to the directory the metadata
        // keys start from (the assets root for the top-level list) and the keys.
        Set keys = assets.keySet();

        // Compare them to the collected list of full pathnames
        List<String> filenames = FileUtils.makeFilenamesRelativeTo(
            org.apache.commons.io.FileUtils.listFiles(localDir, null, true),
            toplevel ? assetsDir : localDir);
        for (String f : filenames) {

            // The metadata JSON files are not described by
            // themselves, but they will show up as "unexpected" filenames.
            if (f.endsWith(".json")) {
                continue;
            }

            if (!keys.contains(f)) {
                result.add(f);
            }
        }

        Log.d(TAG, String.format("Found %d orphaned files", result.size()));

        return result;
    }


    /**
     * Collects the files in the local sub directory described by 'path'
     * that do not match the size recorded in the associated
     * JSON metadata file.
     *
     * @param relativePath Relative path to the node to be scanned.
     * @param toplevel     Use the top-level JSON metadata file, filtered by relativePath.
     * @return The assets whose local files have sizes differing from the JSON file.
     */
    public Map<String, Asset> getLocalFilesNotConsistentWithMetadata(String relativePath, boolean toplevel) {

        Map<String, Asset> foundFileNotConsistent = new HashMap<String, Asset>();
        File dir = getDir(relativePath);

        // Early return if the local directory doesn't even exist
        if (!dir.exists()) {
            return foundFileNotConsistent;
        }

        File jsonFile;
        if (toplevel) {
            jsonFile = getToplevelMetadata();
        } else {
            jsonFile = getMetadata(relativePath);
        }
        Map<String, Asset> assets = AssetUtils.getAllAssetsFromJsonFile(jsonFile);

        // Strip down the metadata file if needed
        if (toplevel) {
            Map<String, Asset> filtered = new HashMap<String, Asset>();

            if (relativePath.startsWith("assets")) {
                relativePath = relativePath.replaceFirst("assets", "");
            }
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.replaceFirst("/", "");
            }

            for (String key : assets.keySet()) {
                if (key.startsWith(relativePath)) {
                    filtered.put(key, assets.get(key));
                }
            }
            assets = filtered;
        }

        for (Map.Entry<String, Asset> entry : assets.entrySet()) {

            String key = entry.getKey();
            Asset asset = entry.getValue();
            File localFile = new File(toplevel ? assetsDir : dir, key);

            // Skip files that have no size attribute (i.e. 0 byte)
            if (asset.size <= 0) {
                continue;
            }

            if (localFile.exists() && localFile.length() != asset.size) {
                foundFileNotConsistent.put(key, asset);
            }
        }
        return foundFileNotConsistent;
    }

    public Map<String, Asset> getOutdatedFiles(String relativePath) {

        // The top-level metadata is taken as current, the relativePath metadata as new.
        File currentJsonFile = getToplevelMetadata();
        File newJsonFile = getMetadata(relativePath);

        Map<String, Asset> currentAssets = AssetUtils.getAllAssetsFromJsonFile(currentJsonFile);
        Map<String, Asset> newAssets = AssetUtils.getAllAssetsFromJsonFile(newJsonFile);
        Map<String, Asset> outdatedAssets = new HashMap<String, Asset>();

        if (newAssets.isEmpty()) return outdatedAssets;

        for (String name : currentAssets.keySet()) {
            Asset currentAsset = currentAssets.get(name);
            // The package's own list names its entries relative to the package. Names outside the
            // package or absent from its list are skipped, as are entries whose dates fail to parse.
            Asset newAsset = name.startsWith(relativePath + "/") ? newAssets.get(name.substring(relativePath.length() + 1)) : null;
            if (newAsset == null) {
                continue;
            }

            Date currentDate;
            try {
                currentDate = AssetUtils.parse(currentAsset.modified);
            } catch (ParseException e) {
                Log.e(TAG, String.format("Modification date '%s' could not be parsed!", currentAsset.modified));
                continue;
            }

            Date newDate;
            try {
                newDate = AssetUtils.parse(newAsset.modified);
            } catch (ParseException e) {
                Log.e(TAG, String.format("Modification date '%s' could not be parsed!", newAsset.modified));
                continue;
            }

            // An entry is reported when its new date is earlier than its current date. The stored
            // value is the current Asset.
            if (newDate.before(currentDate)) {
                outdatedAssets.put(name, currentAssets.get(name));
            }
        }
        return outdatedAssets;
    }

    /**
     * @return A list of filenames that exist is this.assetsDir, but
     * not in the assets directory of otherSet
     */
    public List<String> getFilesNotIn(OfflineContent otherSet, String relativePath) {

        File localDir = getDir(relativePath);
        File otherDir = otherSet.getDir(relativePath);

        List<String> myFiles = new ArrayList<String>();
        List<String> otherFiles = new ArrayList<String>();
        List<String> result = new ArrayList<String>();

        // Early return if our local directory doesn't even exist
        if (!localDir.exists()) {
            return result;
        }

        // Collect all our files
        myFiles = FileUtils.makeFilenamesRelativeTo(
            org.apache.commons.io.FileUtils.listFiles(localDir, null, true),
            localDir);

        // If the other directory doesn't exist, we already have our result:
        // all files that we have.
        if (!otherDir.exists()) {
            // result is then the same list object as myFiles.
            result = myFiles;

            // Otherwise collect all files that they have...
        } else {
            otherFiles = FileUtils.makeFilenamesRelativeTo(
                org.apache.commons.io.FileUtils.listFiles(otherDir, null, true),
                otherDir);

            // Compare them, adding all unique files to the result
            for (String f : myFiles) {
                // List.contains scans otherFiles linearly for each of our files.
                if (!otherFiles.contains(f)) {
                    result.add(f);
                }
            }
        }

        return result;
    }

    /**
     * Moves the content described by 'relativePath' from 'otherSet'
     * into this store.
     *
     * @param relativePath Describes the root of the content to move, both
     *                     on the filesystem and in the tree structure of their
     *                     .json metadata files. Must have no heading or trailing slashes.
     * @return true if the move succeeded
     */
    public boolean moveContentFrom(OfflineContent otherSet, String relativePath) {

        File otherDir = otherSet.getDir(relativePath);

        // Early return if the source directory doesn't even exist
        if (!otherDir.exists()) {
            Log.e(TAG, "Source directory does not exist");
            return false;
        }

        File otherMetadata = null;
        // An empty relativePath addresses the whole store. getDir("") is assetsDir and the
        // metadata is the top-level file, because getMetadata("") would give assets/.json.
        if ("".equals(relativePath)) {
            otherMetadata = otherSet.getToplevelMetadata();
        } else {
            otherMetadata = otherSet.getMetadata(relativePath);
        }

        // Early return if the source JSON metadata file doesn't even exist
        if (!otherMetadata.exists()) {
            Log.e(TAG, "Source JSON metadata file does not exist");
            return false;
        }

        // Delete destination directory and its metadata file
        File targetDir = getDir(relativePath);
        // Commons IO moveDirectory and moveFile refuse an existing destination, so the old
        // directory and metadata must be removed first. A failure after this point leaves the
        // target without its old content.
        if (targetDir.exists()) {
            try {
                org.apache.commons.io.FileUtils.forceDelete(targetDir);
            } catch (IOException e) {
                Log.e(TAG, "Could not delete existing target directory", e);
                return false;
            }
        }
        // Deal with the empty String and relativePath as well
        File metaData = null;
        if ("".equals(relativePath)) {
            metaData = getToplevelMetadata();
        } else {
            metaData = getMetadata(relativePath);
        }
        if (metaData.exists()) {
            if (!metaData.delete()) {
                Log.e(TAG, "Could not delete existing target JSON metadata file");
                return false;
            }
        }

        // Move the files...
        try {
            // Content moves before the metadata, so the target metadata reappears only once the
            // content is in place. If the metadata move fails, the content has already moved.
            org.apache.commons.io.FileUtils.moveDirectory(otherDir, targetDir);
        } catch (IOException e) {
            Log.e(TAG, "Exception while moving files", e);
            return false;
        }

        // ...and the metadata file
        try {
            org.apache.commons.io.FileUtils.moveFile(otherMetadata, metaData);
        } catch (IOException e1) {
            Log.e(TAG, "Could not move JSON metadata file", e1);
            return false;
        }
        return true;
    }


    /**
     * Moves everything described by the 'otherSet' into the local directories,
     * overwriting any previously existing files and content.
     */
    public boolean mergeContent(OfflineContent otherSet) {

        File otherDir = otherSet.getBaseDir("");

        // Early return if the source directory doesn't even exist
        if (!otherDir.exists()) {
            Log.e(TAG, "Source directory does not exist");
            return false;
        }

        // Early return if the source JSON metadata file doesn't even exist
        File otherMetadata = otherSet.getToplevelMetadata();
        if (!otherMetadata.exists()) {
            Log.e(TAG, "Source JSON metadata file does not exist");
            return false;
        }

        File targetBaseDir = getBaseDir("");
        // A failed mkdirs returns false without logging.
        if (!targetBaseDir.exists()) {
            if (!targetBaseDir.mkdirs()) {
                return false;
            }
        }

        // Move the files...
        String otherBaseDirAsString = FilenameUtils.normalizeNoEndSeparator(otherDir.getAbsolutePath()) + "/";
        Iterator<File> allFiles = org.apache.commons.io.FileUtils.iterateFiles(otherDir, null, true);
        while (allFiles.hasNext()) {
            File file = allFiles.next();
            String relativePath = file.getAbsolutePath();
            relativePath = relativePath.replace(otherBaseDirAsString, "");

            File target = new File(targetBaseDir, relativePath);

            // The top-level metadata file is moved last, see below.
            if (relativePath.endsWith("assets.json")) {
                continue;
            }

            if (target.exists()) {
                // moveFile refuses an existing target, so the target is deleted first. A failed
                // delete makes the move below fail, which ends the merge before the metadata.
                if (!target.delete()) {
                    Log.e(TAG, "Could not delete file: " + relativePath);
                }
            }

            try {
                org.apache.commons.io.FileUtils.moveFile(file, target);
            } catch (IOException e) {
                Log.e(TAG, "Could not move file: " + relativePath, e);
                return false;
            }
        }

        // ...and finally the metadata file
        File targetMetadata = getToplevelMetadata();
        if (targetMetadata.exists()) {
            // The result of delete is ignored. If it fails, moveFile below throws and the method
            // returns false.
            targetMetadata.delete();
        }

        try {
            org.apache.commons.io.FileUtils.moveFile(otherMetadata, targetMetadata);
        } catch (IOException e1) {
            Log.e(TAG, "Could not move JSON metadata file", e1);
            return false;
        }
        return true;
    }
}
