package de.valvovel.map;

import android.graphics.Point;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.valvovel.datamanager.AssetList;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SimpleMapAssetList extends AssetList {

	// Class variables and constants
	private static final String TAG = SimpleMapAssetList.class.getCanonicalName();
	public ArrayList<Pair<String, ImageMap>> maps;

	public SimpleMapAssetList(String metaFile) throws FileNotFoundException {

		super(metaFile);

		// maps has no initializer because one would run after super() and replace a list assigned
		// while super() ran. This only supplies an empty list if none was set.
		if (this.maps == null) {
			this.maps = new ArrayList<Pair<String, ImageMap>>();
		}

	}

	/**
	 * JSON data parser
	 *
	 * The "maps" node is read as
	 * {
	 *   "maps": {
	 *       "asset_key": {
	 *           "title": "map title"
	 *           "description": [optional]
	 *           "minimum_touchable_radius": [optional]
	 *           "points_of_interest": {
	 *               "key": {
	 *                   "coordinates": [pos_x, pos_y]
	 *               },
	 *               ...
	 *           }
	 *       },
	 *       ...
	 *   }
	 * }
	 */
	@Override
	@SuppressWarnings("JavaDoc")
	protected void readMetadataFromJSON(JsonObject assetData) throws ClassCastException, NumberFormatException, ParseException {

		super.readMetadataFromJSON(assetData);

		JsonElement tmpElement;
		JsonObject tmpObject;

		// A fresh list on every parse, so maps from an earlier parse are not kept.
		this.maps = new ArrayList<Pair<String, ImageMap>>();

		// Gson returns null when the node is absent. A 'maps' value that is not an object throws
		// ClassCastException out of this method.
		JsonObject mapsObject = assetData.getAsJsonObject("maps");

		if (mapsObject == null) {
			Log.e(TAG, "No 'maps' node found in JSON data");
			return;
		}

		for (Map.Entry<String, JsonElement> entry : mapsObject.entrySet()) {

			String fName = entry.getKey();
			if (!entry.getValue().isJsonObject()) {
				Log.e(TAG, String.format("Map '%s' has a broken JSON format", fName));
				continue;
			}
			JsonObject mapObject = entry.getValue().getAsJsonObject();

			// Title and points_of_interest are mandatory
			if (mapObject.has("title") && mapObject.has("points_of_interest")) {

				// Wrong value types (ClassCastException, IllegalStateException,
				// UnsupportedOperationException) or non-numeric strings (NumberFormatException)
				// skip only this map.
				try {

					// Short info about the map as string
					tmpElement = mapObject.getAsJsonPrimitive("title");
					String mTitle = tmpElement.getAsString();

					// All points of interest
					tmpObject = mapObject.getAsJsonObject("points_of_interest");
					Map<String, PointOfInterest> mPOIs = new HashMap<String, PointOfInterest>();

					// Minimum touchable radius of points_of_interest (optional)
					float mMinRadius = 0.0f;
					// The radius defaults to 0 when absent; the description stays null.
					if (mapObject.has("minimum_touchable_radius")) {

						tmpElement = mapObject.getAsJsonPrimitive("minimum_touchable_radius");
						mMinRadius = tmpElement.getAsFloat();

					}

					// Description of the map (optional)
					String mDesc = null;
					if (mapObject.has("description")) {

						tmpElement = mapObject.getAsJsonPrimitive("description");
						mDesc = tmpElement.getAsString();

					}

					Log.v(TAG, String.format("Found map '%s'", mTitle));

					for (Map.Entry<String, JsonElement> pointsEntry: tmpObject.entrySet()) {

						String pKey = pointsEntry.getKey();
						JsonObject pointObject = pointsEntry.getValue().getAsJsonObject();

						// Points without a coordinates array are skipped
						if (pointObject.has("coordinates")) {

							JsonArray coord = pointObject.getAsJsonArray("coordinates");
							// Exactly two entries are required; any other length skips only this
							// point.
							if (coord.size() == 2) {
								int pX = coord.get(0).getAsInt();
								int pY = coord.get(1).getAsInt();

								Log.v(TAG, String.format("Found point of interest at (%4d, %4d): %s", pX, pY, pKey));

								// Create a new point
								PointOfInterest poi = new PointOfInterest(new Point(pX, pY));
								mPOIs.put(pKey, poi);

							} else {

								Log.e(TAG, "Point of interest is badly formatted");

							}
						}

					}

					// The map key must name an asset already known to the base list, otherwise the
					// map is dropped.
					if (this.assets.containsKey(fName)) {
						// Lookup the original asset object
						Asset asset = this.assets.get(fName);
						this.maps.add(new Pair<String, ImageMap>(fName, new ImageMap(asset, mTitle, mPOIs, mDesc, mMinRadius)));

					} else {

						Log.e(TAG, String.format("Map '%s' points to unknown Asset '%s'", mTitle, fName));

					}

				} catch (ClassCastException | NumberFormatException | IllegalStateException | UnsupportedOperationException e) {

					Log.e(TAG, String.format("Map '%s' has a broken JSON format", fName));

				}


			} else {
				
				Log.e(TAG, "Found bad formatted 'sites' asset");
				
			}

		}

	}


	/**
	 * An asset that is an image map with title, description and points of interest
	 */
	public class ImageMap extends Asset {

		// Class variables and constants
		public final String title;
		public final String description;
		public final Map<String, PointOfInterest> pointsOfInterest;
		public final float minimumTouchableRadius;

		public ImageMap(Asset baseAsset, String mTitle, Map<String, PointOfInterest> mPOIs, String mDesc, float mMinRadius) {

			// Path, modified time and size come from the matching asset. The points map is kept by
			// reference, not copied.
			super(baseAsset.getPath(), baseAsset.modified, baseAsset.size);
			this.title = mTitle;
			this.description = mDesc;
			this.pointsOfInterest = mPOIs;
			this.minimumTouchableRadius = mMinRadius;

		}

	}


	/**
	 * Just a plain old data type
	 */
	public class PointOfInterest {

		// Coordinates of this point in source image dimensions
		public final Point coordinates;

		public PointOfInterest(Point coordinates) {
			this.coordinates = coordinates;
		}

	}

}
