/*
 * Extends the base asset list with geofence markers read from the same metadata JSON. Each call to
 * readMetadataFromJSON first lets the superclass read its part and then rebuilds the id-to-marker
 * map from the "geofences" object. As a result, getGeoMarkerList reflects only the most recent
 * read.
 */
package de.valvovel.datamanager;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class GeoFenceAssetList extends AssetList {
    private static final String TAG = GeoFenceAssetList.class.getCanonicalName();
    /**
     * Null until readMetadataFromJSON first runs. After that the same map instance is cleared and
     * refilled, so a reference obtained from getGeoMarkerList sees later reloads.
     */
    private HashMap<String, GeoMarker> geoMarkerList;
    private static final String JSON_GEOFENCES = "geofences";

    private static final String JSON_LOCATION = "coordinates";
    private static final String JSON_LATITUDE = "latitude";
    private static final String JSON_LONGITUDE = "longitude";
    private static final String JSON_RADIUS = "radius";
    private static final String JSON_TARGET_RADIUS = "target_radius";

    public GeoFenceAssetList(String dataDir) throws FileNotFoundException {
        super(dataDir);
    }

    public HashMap<String, GeoMarker> getGeoMarkerList() {
        return this.geoMarkerList;
    }

    /**
     * Expected shape: "geofences": { id: { "coordinates": { "latitude": n, "longitude": n },
     * "radius": n, optional "target_radius": n } }. Entries missing a required key are logged and
     * skipped. A value that is not an object, or not numeric where a number is read, makes Gson
     * throw, leaving the map partly filled.
     */
    @Override
    protected void readMetadataFromJSON(JsonObject json) throws ClassCastException, NumberFormatException, ParseException {
        super.readMetadataFromJSON(json);
        if (geoMarkerList == null) {
            geoMarkerList = new HashMap<>();
        } else {
            geoMarkerList.clear();
        }
        // Gson returns null for a missing "geofences" member; the list then stays empty.
        JsonObject geofences = json.getAsJsonObject(JSON_GEOFENCES);
        if (geofences == null) {
            Log.e(TAG, "No 'geofences' node found in JSON data");
            return;
        }
        for (Map.Entry<String, JsonElement> entry : geofences.entrySet()) {
            String id = entry.getKey();
            JsonObject geoFenceInfo = entry.getValue().getAsJsonObject();

            if (geoFenceInfo.has(JSON_LOCATION) && geoFenceInfo.has(JSON_RADIUS)) {
                JsonObject geoFenceLocation = geoFenceInfo.getAsJsonObject(JSON_LOCATION);

                if (geoFenceLocation.has(JSON_LONGITUDE) && geoFenceLocation.has(JSON_LATITUDE)) {
                    // LatLng takes latitude first, so the keys are read in that order whatever
                    // their order in the file.
                    LatLng location = new LatLng(geoFenceLocation.get(JSON_LATITUDE).getAsDouble(),
                            geoFenceLocation.get(JSON_LONGITUDE).getAsDouble());
                    Double radius = geoFenceInfo.get(JSON_RADIUS).getAsDouble();
                    if (!geoFenceInfo.has(JSON_TARGET_RADIUS)) {
                        geoMarkerList.put(id, new GeoMarker(location, radius));
                    } else {
                        Double targetRadius= geoFenceInfo.get(JSON_TARGET_RADIUS).getAsDouble();
                        geoMarkerList.put(id, new GeoMarker(location, radius, targetRadius));
                    }
                } else {
                    Log.e(TAG, "Found bad formatted geofencees");
                }
            } else {
                Log.e(TAG, "Found bad formatted geofencees");
            }
        }
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing GeoFenceAssetList. Radii are
     * stored exactly as read from the JSON, and no unit is applied here.
     */
    public class GeoMarker {

        public final LatLng geoLocation;
        public final Double geoRadius;
        public final Double geoTargetRadius;

        /**
         * Without a target radius the marker stores 0.0 rather than null.
         */
        public GeoMarker(LatLng geoLocation, Double geoRadius) {
            this.geoLocation = geoLocation;
            this.geoRadius = geoRadius;
            this.geoTargetRadius = 0.0D;
        }

        public GeoMarker(LatLng geoLocation, Double geoRadius, Double geoTargetRadius) {
            this.geoLocation = geoLocation;
            this.geoRadius = geoRadius;
            this.geoTargetRadius = geoTargetRadius;
        }
    }
}
