package de.valvovel.datamanager;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Represents a folder on disk. Similar to File, this contains tasks in relation to the management of
 * asset lists.
 * At this point, two prominent representations of folders are distinguished:
 * Folders which represent actually existing directories on disk, and the abstract representation
 * via json.
 */
public class AssetList extends File {

    /**
     * encapsulates the asset meta data in one class
     */
    public static class Asset extends File {
        @Expose
        @SerializedName("modified")
        public final String modified;

        @Expose
        @SerializedName("size")
        public final long size;

        public Asset(String pathname, String modified, long size) {
            super(pathname);
            this.modified = modified;
            this.size = size;
        }

        public Asset(File parent, String child, String modified, long size) {
            super(parent, child);
            this.modified = modified;
            this.size = size;
        }
    }

    private static final String TAG = AssetList.class.getCanonicalName();

    /**
     * Keyed by child name. This holds only leaf entries; nested lists are kept by name in
     * assetLists.
     */
    protected Map<String, Asset> assets = new HashMap<>();
    protected Set<String> assetLists = new HashSet<>();

    @Expose
    @SerializedName("modified")
    public String modified;

    /**
     * @param parent the system path where the intended asset list lies
     * @param child the name or relative path of the intended asset list
     * @throws FileNotFoundException if the JSON does not exist
     */
    public AssetList(File parent, String child) throws FileNotFoundException {
        super(parent, child);
        // This runs the overridable readMetadataFromJSON before any subclass constructor body has
        // run.
        readMetadata();
    }

    /**
     * @param pathname system path of the asset list
     * @throws FileNotFoundException if the JSON does not exist
     */
    public AssetList(String pathname) throws FileNotFoundException {
        super(pathname);
        readMetadata();
    }

    /**
     * Builds for AssetList out of the child's name or relative path
     * @param childName name or relative path of child
     * @return the newly built AssetList
     * @throws FileNotFoundException if the JSON does not exist
     */
    public AssetList assetList(String childName) throws FileNotFoundException {
        // For a list at "data/pkg", assetList("sub") reads "data/pkg/sub.json". Children resolve
        // inside a directory named after the list, while the list's own JSON sits beside that
        // directory.
        return new AssetList(this, childName);
    }

    /**
     * Builds for a File out of its child's name or relative path
     * @param childName name or relative path of child
     * @return the newly built File
     */
    public File asset(String childName) {
        return new File(this, childName);
    }

    /**
     * initializes the private variables from the JSON corresponding to this AssetList
     * @throws FileNotFoundException if the JSON does not exist
     */
    private void readMetadata() throws FileNotFoundException {
        // Cleared so that a repeated read keeps no stale entries.
        assets.clear();
        assetLists.clear();

        // For a list at "data/./pkg" this reads "data/pkg.json". A missing file is only logged
        // here; the FileReader below then throws FileNotFoundException to the caller.
        String pathname = FilenameUtils.normalizeNoEndSeparator(super.getPath()+".json");
        File jsonFile = new File(pathname);
        boolean exists = jsonFile.exists();
        Log.d(TAG, "####### Content at: " + pathname + " are "+(exists?"existing":"not existing"));
        JsonParser parser = new JsonParser();
        JsonObject o;

        // Grab valid JsonObject from file
        FileReader fileReader = new FileReader(jsonFile);
        try {
            // Only ClassCastException, NumberFormatException and ParseException are logged and
            // swallowed. Fields keep whatever was assigned before the failure.
            o = parser.parse(fileReader).getAsJsonObject();
            readMetadataFromJSON(o);
        }  catch (ClassCastException | NumberFormatException | ParseException e) {
            Log.e(TAG, String.format("Parsing JSON asset data failed for file '%s' with message: %s", pathname, e.getMessage()));
        } finally {
            IOUtils.closeQuietly(fileReader);
        }
    }



    /**
     * Parses and reads the JSON file into our application data wrappers
     * @param rootNode the content of this list as JSON object
     */
    protected void readMetadataFromJSON(JsonObject rootNode) throws ClassCastException, NumberFormatException, ParseException {
        // Test root node for mandatory keys 'assets' and 'modified'
        if (!rootNode.has("assets") || !rootNode.has("modified")) {
            // Without both keys nothing is loaded: the maps stay empty and modified stays null.
            Log.e(TAG, String.format("root node of file '%s' needs to have 'assets' and 'modified' entries", getPath()+".json"));
        } else {
            modified = rootNode.getAsJsonPrimitive("modified").getAsString();

            // A non-object "assets" value throws ClassCastException, which readMetadata catches.
            JsonObject assetsNode = rootNode.getAsJsonObject("assets");

            // Check assets node's contents
            // Structure may be:
            // - { "asset_name" : { "size": ..., "modified": ..., }}
            // - { "asset_list_name" : { "assets": { "asset_name": { "size": ..., "modified": ..., }}}
            // The second case represents a nesting or trying to get into the file system's nature.
            Set<Map.Entry<String, JsonElement>> entrySet = assetsNode.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String key = entry.getKey();

                JsonObject asset = entry.getValue().getAsJsonObject();

                // Case 1: asset value contains further assets
                if (asset.has("assets")) {
                    Log.v(TAG, String.format("Found AssetList '%s'", key));
                    assetLists.add(key);
                }
                else if (asset.has("modified") && asset.has("size")) {
                    // Case 2: asset value is a leaf
                    try {
                        Log.v(TAG, String.format("Found Asset '%s'", key));
                        // A JSON null size becomes 0. A failure here skips only this asset and
                        // keeps the others.
                        long size = asset.get("size").isJsonNull()?0l:asset.getAsJsonPrimitive("size").getAsLong();
                        assets.put(key, new AssetList.Asset(this, key, asset.getAsJsonPrimitive("modified").getAsString(), size));
                    } catch (ClassCastException | NumberFormatException e) {
                        Log.e(TAG, String.format("Asset '%s' has a broken JSON format", key));
                    }
                }
            }
        }
    }
}
