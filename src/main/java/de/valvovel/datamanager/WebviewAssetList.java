package de.valvovel.datamanager;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link WebviewAssetList} is an {@link AssetList} subclass that additionally reads a map of
 * named URLs from the 'urls' node of the metadata.
 *
 * @see AssetList
 */
public class WebviewAssetList extends AssetList {

    private static final String TAG = WebviewAssetList.class.getCanonicalName();
    /**
     * Must have no field initializer. Initializers run after super(), so one would overwrite a map
     * filled by readMetadataFromJSON if the superclass constructor calls it.
     */
    public Map<String, URL> urls;

    /**
     * A subclass in which additional metadata is parsed.
     * @throws FileNotFoundException if the file at {@code fileName} is not valid.
     * @param fileName The location at which the metadata is stored.
     */
    public WebviewAssetList(String fileName) throws FileNotFoundException {
        super(fileName);

        // Guarantees a non-null, possibly empty map after construction.
        if (urls == null) {
            urls = new HashMap<>();
        }
    }

    /**
     * <p>
     * Reads all relevant metadata information from {@code o} and stores this information in the correct metadata
     * fields.
     * </p>
     *
     * @param o the Json structure containing all required metadata
     * @throws ClassCastException
     * @throws NumberFormatException
     * @throws ParseException
     */
    @Override
    protected void readMetadataFromJSON(JsonObject o) throws ClassCastException, NumberFormatException, ParseException {
        super.readMetadataFromJSON(o);

        // Reset on every read so entries from an earlier read never remain. Without a 'urls' node
        // the map stays empty.
        urls = new HashMap<>();

        final String urlSection = "urls";
        // Gson throws ClassCastException here if 'urls' is present but is not an object.
        JsonObject urlsNode = o.getAsJsonObject(urlSection);

        if (urlsNode == null) {
            Log.e(TAG, "No 'urls' node found in JSON data");
            return;
        }

        for(Map.Entry<String, JsonElement> entry : urlsNode.entrySet()) {
            String url = entry.getValue().getAsString();
            String rel = entry.getKey();

            // A value that cannot form a URL, such as a bare path with no protocol, is logged and
            // skipped. The other entries are kept.
            try {
                urls.put(rel, new URL(url));
            } catch (MalformedURLException e) {
                Log.e(TAG, String.format("URL '%s' was malformed", url));
            }
        }
    }
}
