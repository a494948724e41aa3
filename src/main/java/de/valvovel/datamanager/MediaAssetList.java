/*
 * Loads media metadata from a JSON object on top of the plain assets held by AssetList, turning
 * each path-keyed JSON entry into an image, audio or video record that wraps a known Asset.
 * readMetadataFromJSON runs the readers in a fixed order: images first, because audio and video
 * entries resolve their image lists against the imageAssets field, then audio and video, whose
 * maps the playlists are later resolved against. Each cross-reference is looked up by path in the
 * inherited assets map or in an earlier reader's result. Unknown paths and malformed entries are
 * logged and skipped rather than failing the load. A playlist's type string decides whether it
 * draws from the audio map or the video map.
 */
package de.valvovel.datamanager;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each metadata read assigns brand-new maps and lists to the public fields, so a caller still
 * holding an older map or list keeps the older contents.
 */
public class MediaAssetList extends AssetList {

    private static final String TAG = MediaAssetList.class.getCanonicalName();

    /**
     * Playlist categories; Playlist.getType maps the JSON type string onto these, and
     * readPlaylistsFromJSON uses the result to choose between the audio and video maps.
     */
    public enum Type {
        AUDIOGUIDE,
        LEICHTE_SPRACHE,
        GEBAERDENSPRACHE
    }

    public List<Playlist> playlists;
    public ImageAsset defaultThumbnail;
    /**
     * Keyed by the same path string as the wrapped Asset in the inherited assets map.
     */
    public Map<String, ImageAsset> imageAssets;
    public Map<String, AudioAsset> audioAssets;
    /**
     * Video entries reuse the AudioAsset type; they are filled by readVideoAssetsFromJSON and
     * looked up only by Gebärdensprache playlists.
     */
    public Map<String, AudioAsset> videoAssets;


    /**
     * The fields have no initializers, so anything assigned during super(...) survives; these
     * checks only replace what is still null with empty containers, so later lookups do not hit
     * null.
     */
    public MediaAssetList(String mediaAssetListFile) throws FileNotFoundException {
        super(mediaAssetListFile);
        if (imageAssets == null) imageAssets = new HashMap<String, ImageAsset>();
        if (audioAssets == null) audioAssets = new HashMap<String, AudioAsset>();
        if (playlists == null) playlists = new ArrayList<Playlist>();
    }

    /**
     * Looks only in audioAssets, so a video path returns null, as does any unknown path.
     */
    public AudioAsset getAudioAssetForTrack(String path) {
        return audioAssets.get(path);
    }

    /**
     * The order of the four reads matters: audio and video entries resolve images through the
     * imageAssets field, and playlists resolve entries through audioAssets and videoAssets, so
     * each must be assigned before the next reader runs.
     */
    @Override
    protected void readMetadataFromJSON(JsonObject jsonObject) throws ClassCastException, NumberFormatException, ParseException {
        super.readMetadataFromJSON(jsonObject);

        imageAssets = readImageAssetsFromJSON(jsonObject);
        audioAssets = readAudioAssetsFromJSON(jsonObject);
        videoAssets = readVideoAssetsFromJSON(jsonObject);
        playlists =   readPlaylistsFromJSON(jsonObject);
    }

    private Map<String, ImageAsset> readImageAssetsFromJSON(JsonObject jsonObject) {
        Map<String, ImageAsset> res = new HashMap<>();

        // Gson returns null for an absent member, which is the case handled below as an empty map.
        JsonObject imageAssets = jsonObject.getAsJsonObject("image_assets");
        if (imageAssets == null) {
            Log.w(TAG, "No 'image_assets' node found in JSON data - this is unexpected but okay");
            return res;
        }

        for (Map.Entry<String, JsonElement> imageElement : imageAssets.entrySet()) {
            String path = imageElement.getKey();
            JsonObject json = imageElement.getValue().getAsJsonObject();
            // All three fields are required; an entry missing any of them is logged and skipped,
            // never partly built.
            if (json.has("title") && json.has("description") && json.has("copyright")) {
                try {
                    String title = json.getAsJsonPrimitive("title").getAsString();
                    String desc  = json.getAsJsonPrimitive("description").getAsString();
                    String copyr = json.getAsJsonPrimitive("copyright").getAsString();
                    Log.v(TAG, String.format("Found ImageAsset '%s'", title));
                    // The JSON key must also be a known asset path: an entry under "img/a.jpg" is
                    // kept only if assets contains "img/a.jpg", and is stored under that same key.
                    if (assets.containsKey(path)) {
                        res.put(path, new ImageAsset(assets.get(path), title, desc, copyr));
                    } else {
                        Log.e(TAG, String.format("ImageAsset '%s' points to unknown Asset '%s'", title, path));
                    }
                } catch (ClassCastException | NumberFormatException ex) {
                    // getAsJsonPrimitive throws ClassCastException when a field is an object,
                    // array or JSON null, so such an entry is dropped while the loop carries on
                    // with the next one.
                    Log.e(TAG, String.format("ImageAsset '%s' has a broken JSON format", path));
                }
            } else {
                Log.e(TAG, "Found bad formatted image asset");
            }
        }
        return res;
    }

    private Map<String, AudioAsset> readAudioAssetsFromJSON(JsonObject jsonObject) {
        Map<String, AudioAsset> res = new HashMap<>();

        JsonObject audioAssets = jsonObject.getAsJsonObject("audio_assets");
        if (audioAssets == null) {
            Log.e(TAG, "No 'audio_assets' node found in JSON data");
            return res;
        }

        for (Map.Entry<String, JsonElement> audioElement : audioAssets.entrySet()) {
            String path = audioElement.getKey();
            JsonObject json = audioElement.getValue().getAsJsonObject();
            // Unlike for images, the image_assets array is mandatory here, while duration,
            // thumbnail and code are optional.
            if (json.has("title") && json.has("description") && json.has("image_assets")) {
                try {
                    String title = json.getAsJsonPrimitive("title").getAsString();
                    String desc =  json.getAsJsonPrimitive("description").getAsString();
                    JsonArray imgAss = json.getAsJsonArray("image_assets");
                    // Starts from defaultThumbnail and is replaced only when a thumbnail path
                    // resolves in assets.
                    Asset thumbnail = this.defaultThumbnail;

                    Log.v(TAG, String.format("Found AudioAsset '%s'", title));

                    int duration = 0;
                    // getAsInt accepts a number or a numeric string: 95.7 becomes 95 by truncation
                    // and "95" parses to 95, while "abc" throws NumberFormatException and drops
                    // the asset. Without the key the duration stays 0.
                    if (json.has("duration")) duration = json.getAsJsonPrimitive("duration").getAsInt();

                    if (json.has("thumbnail")) {
                        String thumbPath = json.getAsJsonPrimitive("thumbnail").getAsString();
                        if (assets.containsKey(thumbPath)) {
                            thumbnail = assets.get(thumbPath);
                        } else {
                            Log.e(TAG, String.format("AudioAsset %s points to an unknown thumbnail '%s'", title, thumbPath));
                        }
                    }

                    // Stays null when the entry has no code member.
                    String code = null;
                    if (json.has("code")) code = json.getAsJsonPrimitive("code").getAsString();

                    // a broken image entry discards the whole audio asset
                    ArrayList<ImageAsset> imgList = new ArrayList<>();
                    for (JsonElement imgAssetPath : imgAss) {
                        String str = imgAssetPath.getAsString();
                        // Resolved against the imageAssets field, already filled by this point;
                        // unknown image paths are logged and left out, so the list can be shorter
                        // than the JSON array.
                        if (imageAssets.containsKey(str)) {
                            imgList.add(imageAssets.get(str));
                        } else {
                            Log.e(TAG, String.format("AudioAsset '%s' points to an unknown ImageAsset '%s'", title, str));
                        }
                    }

                    // The entry is built only after every field has parsed, and is then kept only
                    // if its own path is a known asset, so res never holds a path missing from
                    // assets.
                    if (assets.containsKey(path)) {
                        Asset asset = assets.get(path);
                        AudioAsset audioAsset = new AudioAsset(asset, title, desc, duration, thumbnail, imgList, code);
                        res.put(path, audioAsset);
                    } else {
                        Log.e(TAG, String.format("AudioAsset '%s' points to unknown Asset '%s'", title, path));
                    }
                } catch (ClassCastException | NumberFormatException | UnsupportedOperationException ex) {
                    // UnsupportedOperationException is caught as well, because getAsString throws
                    // it for an image_assets element that is an object or JSON null.
                    Log.e(TAG, String.format("AudioAsset '%s' has a broken JSON format", path));
                }
            } else {
                Log.e(TAG, "Found bad formatted audio asset");
            }
        }
        return res;
    }

    private Map<String, AudioAsset> readVideoAssetsFromJSON(JsonObject jsonObject) {
        Map<String, AudioAsset> res = new HashMap<>();

        // An explicit JSON null means no videos and returns an empty map without logging; an
        // absent key instead falls through to the null check below.
        if (jsonObject.has("video_assets") && jsonObject.get("video_assets").isJsonNull())
            return res;

        // could be null if there are no video assets
        JsonObject videoAssets = jsonObject.getAsJsonObject("video_assets");
        if (videoAssets == null) {
            Log.e(TAG, "No 'audio_assets' node found in JSON data");
            return res;
        }

        for (Map.Entry<String, JsonElement> videoElement : videoAssets.entrySet()) {
            String path = videoElement.getKey();
            JsonObject json = videoElement.getValue().getAsJsonObject();
            // Only title and description are required for videos; images, duration, thumbnail and
            // code are all optional.
            if (json.has("title") && json.has("description")) {
                try {
                    String title = json.getAsJsonPrimitive("title").getAsString();
                    String desc =  json.getAsJsonPrimitive("description").getAsString();
                    // A video without "image_assets" gets no images.
                    JsonArray imgAss = json.has("image_assets") ? json.getAsJsonArray("image_assets") : new JsonArray();
                    Asset thumbnail = this.defaultThumbnail;

                    Log.v(TAG, String.format("Found AudioAsset '%s'", title));

                    int duration = 0;
                    if (json.has("duration"))
                        duration = json.getAsJsonPrimitive("duration").getAsInt();

                    // An explicit JSON null thumbnail keeps the default instead of failing the
                    // primitive cast below.
                    if (json.has("thumbnail") && !json.get("thumbnail").isJsonNull()) {
                        String thumbPath = json.getAsJsonPrimitive("thumbnail").getAsString();
                        if (assets.containsKey(thumbPath)) {
                            thumbnail = assets.get(thumbPath);
                        } else {
                            Log.e(TAG, String.format("AudioAsset %s points to an unknown thumbnail '%s'", title, thumbPath));
                        }
                    }

                    String code = null;
                    if (json.has("code")) code = json.getAsJsonPrimitive("code").getAsString();

                    // a broken image entry discards the whole video asset
                    ArrayList<ImageAsset> imgList = new ArrayList<>();
                    for (JsonElement imgAssetPath : imgAss) {
                        String str = imgAssetPath.getAsString();
                        // Same image resolution as for audio: unknown paths are logged and left
                        // out of the list.
                        if (imageAssets.containsKey(str)) {
                            imgList.add(imageAssets.get(str));
                        } else {
                            Log.e(TAG, String.format("AudioAsset '%s' points to an unknown ImageAsset '%s'", title, str));
                        }
                    }

                    // As with audio, the entry is kept only when its path is a known asset.
                    if (assets.containsKey(path)) {
                        Asset asset = assets.get(path);
                        AudioAsset audioAsset = new AudioAsset(asset, title, desc, duration, thumbnail, imgList, code);
                        res.put(path, audioAsset);
                    } else {
                        Log.e(TAG, String.format("AudioAsset '%s' points to unknown Asset '%s'", title, path));
                    }
                } catch (ClassCastException | NumberFormatException | UnsupportedOperationException ex) {
                    Log.e(TAG, String.format("AudioAsset '%s' has a broken JSON format", path));
                }
            } else {
                Log.e(TAG, "Found bad formatted video asset");
            }
        }

        return res;
    }

    private List<Playlist> readPlaylistsFromJSON(JsonObject jsonObject) {
        List<Playlist> res = new ArrayList<>();

        // Playlists are a JSON array rather than a path-keyed object, so res keeps their JSON
        // order.
        JsonArray playlists = jsonObject.getAsJsonArray("playlists");
        if (playlists == null) {
            Log.e(TAG, "No 'playlists' node found in JSON data");
            return res;
        }

        for (JsonElement playlistElement : playlists) {
            JsonObject json = playlistElement.getAsJsonObject();
            // Title is the only required member; type and sponsor are optional.
            if (json.has("title")) {
                try {

                    Asset sponsor = null;
                    // An unresolved sponsor only logs; the playlist is still built, with a null
                    // sponsor.
                    if (json.has("sponsor")) {
                        String sponsorPath = json.get("sponsor").getAsString();
                        if (assets.containsKey(sponsorPath)) sponsor = assets.get(sponsorPath);
                        else Log.e(TAG, String.format("Asset for sponsor '%s' was not found in list of assets!", sponsorPath));
                    }

                    JsonArray audAss;
                    // Typed as a wildcard so it can refer to either the audio map or the video
                    // map.
                    Map<String, ? extends AudioAsset> audioAssets;
                    String title = json.getAsJsonPrimitive("title").getAsString();

                    Playlist playlist = new Playlist();

                    if (json.has("type"))
                        playlist.type = json.getAsJsonPrimitive("type").getAsString();

                    // The type picks both the JSON key and the map. Audioguide and Leichte Sprache
                    // resolve "audio_assets" against the audio map, and Gebärdensprache resolves
                    // "video_assets" against the video map. A playlist without its key is skipped.
                    if (playlist.getType() == Type.AUDIOGUIDE || playlist.getType() == Type.LEICHTE_SPRACHE) {
                        audAss = json.getAsJsonArray("audio_assets");
                        audioAssets = this.audioAssets;
                    } else {
                        audAss = json.getAsJsonArray("video_assets");
                        audioAssets = this.videoAssets;
                    }
                    // getAsJsonArray returns null when the chosen key is absent; for example a
                    // playlist typed Gebärdensprache that lists only audio_assets ends here.
                    if (audAss == null) {
                        Log.e(TAG, "Found bad formatted playlist");
                        continue;
                    }

                    Log.v(TAG, String.format("Found Playlist '%s' with %d entries", title, audAss.size()));

                    playlist.title = title;
                    playlist.sponsor = sponsor;

                    // The inner try keeps one malformed entry from discarding the whole playlist.
                    // Unresolved paths are skipped, so a playlist can end up with fewer entries
                    // than its array, or none, and is still added.
                    for (JsonElement audAssPath : audAss) {
                        try {
                            String str = audAssPath.getAsString();
                            if (audioAssets.containsKey(str)) {
                                playlist.mediaAssets.add(audioAssets.get(str));
                            } else {
                                Log.e(TAG, String.format("Playlist '%s' points to unknown AudioAsset '%s'", title, str));
                            }
                        } catch (ClassCastException | NumberFormatException ex) {
                            Log.e(TAG, String.format("Playlist '%s' has a broken JSON format for an entry", title));
                        }
                    }
                    res.add(playlist);
                } catch (ClassCastException | NumberFormatException ex) {
                    Log.e(TAG, "Playlist has a broken JSON format");
                }
            } else {
                Log.e(TAG, "Found bad formatted playlist");
            }
        }
        return res;
    }

    /**
     * Copies path, modified time and size from the given Asset into a new Asset instead of holding
     * the original. As a non-static inner class, every instance needs an enclosing MediaAssetList.
     */
    public class MediaAsset extends Asset {
        public final String title;
        public final String description;

        public MediaAsset(Asset asset, String title, String description) {
            super(asset.getPath(), asset.modified, asset.size);
            this.title = title;
            this.description = description;
        }
    }

    public class ImageAsset extends MediaAsset {
        public final String copyright;

        public ImageAsset(Asset asset, String title, String description, String copyright) {
            super(asset, title, description);
            this.copyright = copyright;
        }
    }

    /**
     * Shared by audio and video entries. The image list is stored as given, and each reader builds
     * a fresh list per entry.
     */
    public class AudioAsset extends MediaAsset {
        public final int duration;
        public final Asset thumbnail;
        public final ArrayList<ImageAsset> imageAssets;
        public final String code;

        public AudioAsset(Asset asset, String title, String description, int duration, Asset thumbnail, ArrayList<ImageAsset> imageAssets, String code) {
            super(asset, title, description);
            this.duration = duration;
            this.thumbnail = thumbnail;
            this.imageAssets = imageAssets;
            this.code = code;
        }
    }

    public class Playlist {
        public String title;
        public String type;
        public Asset sponsor;
        /**
         * Initialised here so readPlaylistsFromJSON can append entries without any setup.
         */
        public List<MediaAsset> mediaAssets = new ArrayList<>();

        /**
         * Matching is exact and case-sensitive; null and any unmatched string, such as
         * "audioguide", fall back to AUDIOGUIDE, which makes the playlist read audio_assets.
         */
        public Type getType() {
            if (type == null) {
                return Type.AUDIOGUIDE;
            }
            if (type.equals("Audioguide")) {
                return Type.AUDIOGUIDE;
            }
            if (type.equals("Leichte Sprache")){
                return Type.LEICHTE_SPRACHE;
            }
            if (type.equals("Geb\u00e4rdensprache")){
                return Type.GEBAERDENSPRACHE;
            }
            return Type.AUDIOGUIDE;
        }
    }
}
