/*
 * Extends asset list parsing with two start-page features: an ordered list of image slider entries
 * and one optional animated image with motion, timing and audio settings. Both readers run after
 * the base parsing and resolve names against the inherited assets map, so unknown names are logged
 * and left out rather than failing the parse. Missing nodes give an empty slider list or a null
 * animated image.
 */
package de.valvovel.datamanager;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class StartPageAssetList extends AssetList {

    final static private String TAG = StartPageAssetList.class.getCanonicalName();

    /**
     * Copies the modified date and size of a resolved asset under its absolute path; being
     * non-static, each instance is tied to an enclosing list.
     */
    public class ImageSliderAsset extends Asset {
        public ImageSliderAsset(Asset asset) {
            super(asset.getAbsolutePath(), asset.modified, asset.size);
        }
    }

    public static class AnimatedImageAsset extends Asset {

        /**
         * Pairs an image-space coordinate with a screen-space coordinate for one axis of the
         * animation's start or end point.
         */
        public static class CoordinatePair {
            public final float image;
            public final float screen;

            public CoordinatePair(float image, float screen) {
                this.image = image;
                this.screen = screen;
            }
        }

        /**
         * Timing values are ints taken as given (1000 and 0 when absent), scale and rotation are
         * floats (1.0 and 0.0 when absent), and audioAsset is null when no known clip is named.
         */
        public final int duration;
        public final int delay;
        public final float scale;
        public final float rotation;
        public final Asset audioAsset;
        public final CoordinatePair start_x;
        public final CoordinatePair start_y;
        public final CoordinatePair end_x;
        public final CoordinatePair end_y;

        public AnimatedImageAsset(Asset asset, Asset audioAsset,
                                  CoordinatePair start_x, CoordinatePair start_y,
                                  CoordinatePair end_x, CoordinatePair end_y,
                                  int duration, int delay, float scale,
                                  float rotation) {
            // Built from the source asset's path, modified date and size, so it stands in for the
            // resolved image entry.
            super(asset.getPath(), asset.modified, asset.size);
            this.audioAsset = audioAsset;
            this.start_x = start_x;
            this.start_y = start_y;
            this.end_x = end_x;
            this.end_y = end_y;
            this.duration = duration;
            this.delay = delay;
            this.scale = scale;
            this.rotation = rotation;
        }
    }

    /**
     * Filled during parsing; the constructor replaces a null with an empty list, while
     * animatedImageAsset may stay null.
     */
    public List<ImageSliderAsset> imageSliderAssets;
    public AnimatedImageAsset animatedImageAsset;

    @Override
    protected void readMetadataFromJSON(JsonObject jObject) throws ClassCastException, NumberFormatException, ParseException {
        super.readMetadataFromJSON(jObject);

        // Both readers resolve names through the inherited assets map, which is why they follow
        // the base call.
        imageSliderAssets = readImageAssetsFromJSON(jObject);
        animatedImageAsset = readAnimatedImageAssetFromJSON(jObject);
    }

    private AnimatedImageAsset readAnimatedImageAssetFromJSON(JsonObject jObject) {

        // MUST be called AFTER super.readMetadataFromJSON(jObject)

        AnimatedImageAsset animatedImageAsset = null;
        JsonObject jAnimatedImageNode = jObject.getAsJsonObject("animated_image");
        if (jAnimatedImageNode == null) {
            Log.w(TAG, "No 'animated_image' node found in JSON data - this is unexpected but okay");
            return null;
        }

        // Extracting values from the JSON structure. Checks for the correct structure first
        if (!(jAnimatedImageNode.has("image") && jAnimatedImageNode.has("start_x") && jAnimatedImageNode.has("start_y") &&
                jAnimatedImageNode.has("end_x") && jAnimatedImageNode.has("end_y"))) {
            return null;
        }
        try {
            String image = jAnimatedImageNode.getAsJsonPrimitive("image").getAsString();

            int duration = 1000;
            if (jAnimatedImageNode.has("duration")) {
                duration = jAnimatedImageNode.getAsJsonPrimitive("duration").getAsInt();
            }
            int delay = 0;
            if (jAnimatedImageNode.has("delay")) {
                delay = jAnimatedImageNode.getAsJsonPrimitive("delay").getAsInt();
            }
            float scale = 1.0f;
            if (jAnimatedImageNode.has("scale")) {
                scale = jAnimatedImageNode.getAsJsonPrimitive("scale").getAsFloat();
            }
            float rotation = 0.0f;
            if (jAnimatedImageNode.has("rotation")) {
                rotation = jAnimatedImageNode.getAsJsonPrimitive("rotation").getAsFloat();
            }

            Asset audioAsset = null;
            // An onclick_audio name not found in assets leaves audioAsset null without a log
            // entry, and the animation is still built.
            if (jAnimatedImageNode.has("onclick_audio")) {
                String audioAssetname = jAnimatedImageNode.getAsJsonPrimitive("onclick_audio").getAsString();
                if (assets.containsKey(audioAssetname)) {
                    audioAsset = assets.get(audioAssetname);
                }
            }
            // A value that is not a JSON object makes Gson throw ClassCastException here, caught
            // below, so the method returns null.
            JsonObject start_x = jAnimatedImageNode.getAsJsonObject("start_x");
            JsonObject start_y = jAnimatedImageNode.getAsJsonObject("start_y");
            JsonObject end_x = jAnimatedImageNode.getAsJsonObject("end_x");
            JsonObject end_y = jAnimatedImageNode.getAsJsonObject("end_y");

            // Example: image "logo.png" present in assets with no optional keys gives duration
            // 1000, delay 0, scale 1.0, rotation 0.0 and a null audio asset.
            if (assets.containsKey(image)) {
                animatedImageAsset = new AnimatedImageAsset(assets.get(image), audioAsset, getCoordinatePairFromJsonObject(start_x), getCoordinatePairFromJsonObject(start_y), getCoordinatePairFromJsonObject(end_x), getCoordinatePairFromJsonObject(end_y), duration, delay, scale, rotation);
            } else {
                Log.e(TAG, String.format("AnimatedImageAsset  points to unknown Asset '%s'", image));
            }
        } catch (ClassCastException | NumberFormatException e) {
            Log.e(TAG, "AnimatedImageAsset has broken JSON format");
        }
        return animatedImageAsset;
    }

    /**
     * Never returns null: a missing 'screen' or 'image' key, or a non-numeric value, yields the
     * pair (0, 0) for that axis instead of dropping the whole animation.
     */
    private AnimatedImageAsset.CoordinatePair getCoordinatePairFromJsonObject(JsonObject jObject) {
        AnimatedImageAsset.CoordinatePair coordinatePair = null;
        try {
            if (jObject.has("screen") && jObject.has("image")) {
                float screen = jObject.get("screen").getAsFloat();
                float image = jObject.get("image").getAsFloat();
                // The constructor takes image first and screen second, the reverse of the read
                // order above.
                coordinatePair = new AnimatedImageAsset.CoordinatePair(image, screen);
            }
        } catch (ClassCastException | NumberFormatException e) {
            Log.e(TAG, "AnimatedImageAsset has broken JSON format in coordinate pair");
        }
        return coordinatePair == null ? new AnimatedImageAsset.CoordinatePair(0.0f, 0.0f) : coordinatePair;
    }

    private List<ImageSliderAsset> readImageAssetsFromJSON(JsonObject jObject) {

        // MUST be called AFTER super.readMetadataFromJSON(jObject)

        List<ImageSliderAsset> result = new ArrayList<ImageSliderAsset>();

        JsonArray jImageAssets = jObject.getAsJsonArray("image_slider_assets");
        if (jImageAssets == null) {
            Log.w(TAG, "No 'image_slider_assets' node found in JSON data - this is unexpected but okay");
            return result;
        }

        // Order from the JSON array is kept, a name listed twice yields two entries, and unknown
        // names are logged and skipped.
        for (JsonElement assetName : jImageAssets) {
            String iAssetName = assetName.getAsString();
            try {
                if (assets.containsKey(iAssetName)) {
                    ImageSliderAsset imageAsset = new ImageSliderAsset(assets.get(iAssetName));
                    result.add(imageAsset);
                } else {
                    Log.e(TAG, String.format("ImageSliderAsset points to unknown Asset '%s'", iAssetName));
                }
            } catch (ClassCastException | NumberFormatException e) {
                Log.e(TAG, String.format("ImageSliderAsset '%s' has a broken JSON format", iAssetName));
            }
        }
        return result;
    }

    public StartPageAssetList(String path) throws FileNotFoundException {
        super(path);
        // A list set during super construction survives because the field has no initializer; only
        // null is replaced.
        if (imageSliderAssets == null) {
            imageSliderAssets = new ArrayList<ImageSliderAsset>();
        }
    }
}
