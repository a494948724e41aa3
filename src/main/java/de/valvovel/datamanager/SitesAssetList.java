/*
 * Reads a 'sites' object from the JSON metadata and turns each entry into a titled Site built from
 * the named asset list. The parsing override runs the base reading first and then fills the sites
 * map, and the constructor leaves the map non-null even if parsing never assigned it.
 */
package de.valvovel.datamanager;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class SitesAssetList extends AssetList {

    final static private String TAG = SitesAssetList.class.getCanonicalName();

    /**
     * Holds a second AssetList loaded from the same path as the given list, plus the title from
     * the site entry.
     */
    public class Site extends AssetList {
        public final String title;

        public Site(AssetList assetList, String title) throws FileNotFoundException {
            super(assetList.getPath());
            this.title = title;
        }
    }

    public Map<String, Site> sites;

    @Override
    protected void readMetadataFromJSON(JsonObject jObject) throws ClassCastException, NumberFormatException, ParseException {
        super.readMetadataFromJSON(jObject);

        // Rebuilt on every parse, so earlier entries are dropped; a missing 'sites' node leaves it
        // empty.
        sites = new HashMap<String, Site>();

        JsonObject jSitesNode = jObject.getAsJsonObject("sites");
        if (jSitesNode == null) {
            Log.e(TAG, "No 'sites' node available");
            return;
        }

        for (Map.Entry<String, JsonElement> entry : jSitesNode.entrySet()) {
            String assetListName = entry.getKey();
            JsonObject jSite = entry.getValue().getAsJsonObject();
            if (jSite.has("title")) {
                String title = jSite.getAsJsonPrimitive("title").getAsString();

                Log.v(TAG, String.format("Found site '%s'", title));
                // Example: {"tour": {"title": "Tour"}} yields sites["tour"] only when "tour" is a
                // known asset list name and loading it throws nothing; otherwise the site is
                // logged and dropped.
                if (assetLists.contains(assetListName)) {
                    AssetList a;
                    try {
                        a = this.assetList(assetListName);
                        Site s = new Site(a, title);
                        sites.put(assetListName, s);
                    } catch (Exception e) {
                        Log.w(TAG, String.format("Site '%s' points to non-existent '%s.json'", title, assetListName));
                    }
                } else {
                    Log.e(TAG, String.format("Site '%s' points to unknown AssetList '%s'", title, assetListName));
                }
            } else {
                Log.e(TAG, "Found bad formatted 'sites' asset");
            }
        }
    }

    public SitesAssetList(String path) throws FileNotFoundException {
        super(path);
        // A map assigned while the super constructor ran is kept, since the field has no
        // initializer; only null is replaced.
        if (sites == null) {
            sites = new HashMap<String, Site>();
        }
    }
}
