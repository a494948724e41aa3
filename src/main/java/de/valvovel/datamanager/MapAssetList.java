/*
 * Extends the inherited asset list with map data read from a JSON metadata object: named
 * geographic locations, and image overlays bounded by two corners. readMetadataFromJSON runs the
 * superclass reader, then the location reader, then the overlay reader. Each of the latter two
 * replaces its public map with a fresh one and fills it entry by entry, logging and skipping
 * entries that lack required keys. Thumbnail, sponsor and overlay image names are resolved through
 * the inherited assets map, and object-form coordinates in both readers go through
 * getLatLngFromJSON.
 */
package de.valvovel.datamanager;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class MapAssetList extends AssetList {
    /**
     * Keyed by the JSON key of each location entry, which is also stored as the GeoLocation's
     * siteId.
     */
    public Map<String, GeoLocation> locations;
    /**
     * Keyed by the overlay's JSON key, which must also be a name present in the assets map for an
     * entry to be added.
     */
    public Map<String, Overlay> overlays;

    /**
     * The fields have no initializers, so maps already set while super(path) runs are kept;
     * only a map still null is replaced by an empty one.
     */
    public MapAssetList(final String path) throws FileNotFoundException {
        super(path);
        if (null == locations) {
            locations = new HashMap<>();
        }
        if (null == overlays) {
            overlays = new HashMap<>();
        }
    }

    @Override
    protected void readMetadataFromJSON(final JsonObject metadata)
            throws ClassCastException, NumberFormatException, ParseException {
        // The superclass part is read first; the two readers below then look names up in the
        // inherited assets map as it stands after that call.
        super.readMetadataFromJSON(metadata);
        readLocationsFromJSON(metadata);
        readOverlaysFromJSON(metadata);
    }

    protected void readLocationsFromJSON(final JsonObject metadata)
            throws ClassCastException, NumberFormatException, ParseException {
        // Replaced before the null check, so a missing "locations" node leaves an empty map rather
        // than earlier contents.
        locations = new HashMap<>();
        final JsonObject locs = metadata.getAsJsonObject("locations");
        if (locs == null) {
            Log.e(TAG, "No 'locations' node found in JSON data");
            return;
        }
        for (final Map.Entry<String, JsonElement> location : locs.entrySet()) {
            final String locid = location.getKey();
            // This is outside the try, so a location value that is not a JSON object throws out of
            // this method instead of being skipped.
            final JsonObject loc = location.getValue().getAsJsonObject();
            if (!loc.has("title") || !loc.has("coordinates")) {
                Log.e(TAG, "Found bad formatted 'locations' asset");
                continue;
            }
            try {
                final String title = loc.getAsJsonPrimitive("title").getAsString();
                Log.v(TAG, String.format("Found location '%s'", title));
                LatLng coords;

                final JsonElement coordsObj = loc.get("coordinates");
                // Two shapes are accepted. An array [51.05, 13.74] becomes LatLng(51.05, 13.74),
                // and an array of any other length is skipped. Otherwise the value must be an
                // object with latitude and longitude.
                if (coordsObj.isJsonArray()) { // (lat, lon) array format
                    final JsonArray coordsArr = loc.getAsJsonArray("coordinates");
                    if (coordsArr.size() == 2) {
                        final double lat = coordsArr.get(0).getAsDouble();
                        final double lon = coordsArr.get(1).getAsDouble();
                        Log.v(TAG, String.format("Found point of interest at (%.6f, %.6f)", lat, lon));
                        coords = new LatLng(lat, lon);
                    } else {
                        Log.e(TAG, "Coordinates are badly formatted");
                        continue;
                    }
                } else {
                    // getLatLngFromJSON returns null if either key is missing, and the location is
                    // still stored with null coordinates. A primitive value here throws
                    // ClassCastException, which is caught below.
                    coords = getLatLngFromJSON(loc.getAsJsonObject("coordinates"));
                }

                // An absent address defaults to the empty string, whereas description, thumbnail,
                // sponsor and content default to null.
                String address = "";
                if (loc.has("address")) {
                    address = loc.getAsJsonPrimitive("address").getAsString();
                }

                String description = null;
                if (loc.has("description")) {
                    description = loc.getAsJsonPrimitive("description").getAsString();
                }

                File thumb = null;
                if (loc.has("thumbnail")) {
                    final String thumbName = loc.getAsJsonPrimitive("thumbnail").getAsString();
                    // An unknown name only logs; the location is kept without the file.
                    if (assets.containsKey(thumbName)) {
                        thumb = assets.get(thumbName);
                    } else {
                        Log.e(TAG, String.format("Map node '%s' points to unknown thumbnail Asset '%s'", title, thumbName));
                    }
                }

                File sponsor = null;
                if (loc.has("sponsor")) {
                    final String sponsorName = loc.getAsJsonPrimitive("sponsor").getAsString();
                    if (assets.containsKey(sponsorName)) {
                        sponsor = assets.get(sponsorName);
                    } else {
                        Log.e(TAG, String.format("Map node '%s' points to unknown sponsor Asset '%s'", title, sponsorName));
                    }
                }

                URL content = null;
                if (loc.has("content")) {
                    final String urlAsStr = loc.getAsJsonPrimitive("content").getAsString();
                    try {
                        content = new URL(urlAsStr);
                    } catch (final MalformedURLException e) {
                        Log.e(TAG, String.format("Map node '%s' is a malformed URL: '%s'", title, urlAsStr));
                    }
                }

                this.locations.put(locid, new GeoLocation(locid, title, coords, address, description, thumb, sponsor, content));
            } catch (ClassCastException | NumberFormatException e) {
                Log.e(TAG, String.format("Map '%s' has a broken JSON format", locid));
            }
        }
    }

    protected void readOverlaysFromJSON(final JsonObject metadata)
            throws ClassCastException, NumberFormatException, ParseException {
        // Same reset as for locations; a missing "overlays" node is accepted and only logged at
        // debug level.
        this.overlays = new HashMap<>();
        final JsonObject ovls = metadata.getAsJsonObject("overlays");
        if (ovls == null) { // no overlays? That's ok.
            Log.d(TAG, "No 'overlays' node found in JSON data");
            return;
        }
        for (final Map.Entry<String, JsonElement> o : ovls.entrySet()) {
            final String assetName = o.getKey();
            final JsonObject overlay = o.getValue().getAsJsonObject();
            // The key must name a known asset and carry both corners, otherwise the entry is
            // skipped. There is no try block here, so a malformed corner value throws out of the
            // method.
            if (!assets.containsKey(assetName) || !overlay.has("north_east") || !overlay.has("south_west")) {
                Log.w(TAG, String.format("invalid JSON data for overlay image '%s'", assetName));
                continue;
            }

            final JsonObject northEastObj = overlay.getAsJsonObject("north_east");
            final JsonObject southWestObj = overlay.getAsJsonObject("south_west");

            LatLng northEast = getLatLngFromJSON(northEastObj);
            LatLng southWest = getLatLngFromJSON(southWestObj);

            // In the wrapped form, the first two calls log a format error and return null. Both
            // corners are then re-read from their nested "coordinates" object, and only the
            // north-east corner is checked for that key.
            if (northEastObj.has("coordinates")) {
                // due to some legacy json structure, prepare for values to be wrapped into a 'coordinates' object
                Log.w(TAG, "JSON format for overlay is broken (i.e. Schloesserland version)");
                northEast = getLatLngFromJSON(northEastObj.getAsJsonObject("coordinates"));
                southWest = getLatLngFromJSON(southWestObj.getAsJsonObject("coordinates"));
            }

            // A null corner means it lacked latitude or longitude, and the overlay is left out.
            if (null != northEast && null != southWest) {
                this.overlays.put(assetName, new Overlay(assets.get(assetName), northEast, southWest));
                Log.v(TAG, String.format("added overlay image '%s'", assetName));
            } else {
                Log.w(TAG, String.format("broken geolocations for overlay image '%s'", assetName));
            }
        }
        // Counts every entry in the node, including skipped ones.
        Log.v(TAG, String.format("processed %d overlay images", ovls.entrySet().size()));
    }

    /**
     * Returns null, after logging, when either key is absent; non-numeric values throw
     * NumberFormatException from getAsDouble.
     */
    private LatLng getLatLngFromJSON(final JsonObject obj) {
        final LatLng coords;
        if (!obj.has("latitude") || !obj.has("longitude")) {
            Log.e(TAG, "JSON Geographic Coordinate is badly formatted");
            coords = null;
        } else {
            final double lat = obj.getAsJsonPrimitive("latitude").getAsDouble();
            final double lon = obj.getAsJsonPrimitive("longitude").getAsDouble();
            Log.v(TAG, String.format("Found geo location at (%.6f, %.6f)", lat, lon));
            coords = new LatLng(lat, lon);
        }
        return coords;
    }

    /**
     * Stores information about a geo location
     */
    public static class GeoLocation {
        public final String siteId;
        public final String title;
        public final String description;
        public final LatLng coordinates;
        public final String address;
        public final File thumbnail;
        public final File sponsor;
        public final URL content;

        public GeoLocation(final String siteId, final String title, final LatLng coordinates,
                           final String address, final String description,
                           final File thumbnail, final File sponsor,
                           final URL content) {
            this.siteId = siteId;
            this.title = title;
            this.description = description;
            this.coordinates = coordinates;
            this.address = address;
            this.thumbnail = thumbnail;
            this.sponsor = sponsor;
            this.content = content;
        }
    }

    /**
     * An image asset placed on the map between its north-east and south-west corners.
     */
    public static class Overlay {
        public final Asset graphic;
        public final LatLng northEast;
        public final LatLng southWest;

        public Overlay(final Asset graphic, final LatLng northEast, final LatLng southWest) {
            this.graphic = graphic;
            this.northEast = northEast;
            this.southWest = southWest;
        }
    }

    /**
     * The log tag shared by all messages is the class's canonical name.
     */
    private static final String TAG = MapAssetList.class.getCanonicalName();
}
