package de.valvovel.datamanager;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * AppAssetList represents an AssetList which can encapsulate further AssetLists.
 * It is similar in design to the normal asset list, but additionally reads the
 * "lang", "languages" and "packages" nodes.
 */
public class AppAssetList extends AssetList {

    private static final String TAG = AppAssetList.class.getCanonicalName();

    private String lang;
    public List<String> languages;
    public HashMap<String, String> packages;

    /**
     * @param pathname file system path of the asset list
     * @throws FileNotFoundException if the JSON does not exist
     */
    public AppAssetList(String pathname) throws FileNotFoundException {
        // The super constructor already runs readMetadataFromJSON below. These fields have no
        // initializers, so the values it assigns survive; giving them initializers would overwrite
        // the parsed data.
        super(pathname);
        // Null here means reading stopped at a caught exception before these were assigned, so the
        // getters fall back to empty collections.
        if (languages == null) {
            languages = new ArrayList<>();
        }
        if (packages == null) {
            packages = new HashMap<>();
        }
    }

    public String getLang() {
        return lang;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public HashMap<String, String> getPackages() {
        return packages;
    }


    /**
     * Parses and reads the JSON file into our application data wrappers
     * @param rootNode the content of this list as JSON object
     */
    @Override
    protected void readMetadataFromJSON(JsonObject rootNode) throws ClassCastException, NumberFormatException, ParseException {
        super.readMetadataFromJSON(rootNode);

        // Null when "lang" is absent. A non-primitive value throws ClassCastException, which
        // readMetadata logs, and then languages and packages stay unset.
        JsonElement primitive = rootNode.getAsJsonPrimitive("lang");
        if (primitive == null) {
            Log.e(TAG, "No 'lang' node found in JSON data");
        }
        else {
            lang = primitive.getAsString();
        }

        // Rebuilt on every read so entries do not accumulate across reads.
        languages = new ArrayList<>();
        JsonArray languagesEntries = rootNode.getAsJsonArray("languages");
        if (languagesEntries == null) {
            Log.e(TAG, "No 'languages' node found in JSON data");
        } else {
            Iterator<JsonElement> iterator = languagesEntries.iterator();
            JsonElement o;
            while (iterator.hasNext()) {
                o = iterator.next();
                languages.add(o.getAsString());
            }
        }

        packages = new HashMap<>();
        JsonArray packagesEntries = rootNode.getAsJsonArray("packages");
        if (packagesEntries == null) {
            Log.e(TAG, "No 'packages' node found in JSON data");
        } else {
            Iterator<JsonElement> iterator = packagesEntries.iterator();
            JsonObject o;
            while (iterator.hasNext()) {
                // Each array element is an object that maps package keys to objects with a
                // "title". A key repeated in a later element overwrites the earlier title.
                o = iterator.next().getAsJsonObject();
                Set<Map.Entry<String, JsonElement>> entrySet = o.entrySet();

                for (Map.Entry<String, JsonElement> entry : entrySet) {
                    String key = entry.getKey();
                    JsonObject node = entry.getValue().getAsJsonObject();
                    if (!node.has("title")) {
                        Log.e(TAG, String.format("Package '%s' has no title", key));
                        continue;
                    }
                    String val = node.get("title").getAsString();
                    packages.put(key, val);
                }

            }
        }
    }
}
