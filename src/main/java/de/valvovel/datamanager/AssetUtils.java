package de.valvovel.datamanager;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for asset JSON trees. In these trees a node with an "assets" object is a
 * directory and a node with "modified" and "size" is a file.
 */
public class AssetUtils {

    private static final String TAG = AssetUtils.class.getCanonicalName();

    /**
     * Takes a String containing a timestamp and tries to parse it into a Date
     * @param isoTimestamp the String containing the ISO8601 timestamp to parse
     * @return the corresponding Date object
     * @throws ParseException
     */
    public static Date parse(String isoTimestamp) throws ParseException {
        // SimpleDateFormat expects the timezone with a 'GMT' prefix,
        // so we re-format the timestamp before parsing
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        // Rewritten forms: "...12Z" becomes "...12GMT-00:00", "...12+0200" becomes
        // "...12GMT+02:00", "...12+02:00" becomes "...12GMT+02:00", "...12+02" becomes
        // "...12GMT+02:00", and no offset becomes "...12GMT-00:00". A null argument throws
        // NullPointerException.
        try {
            if (isoTimestamp.endsWith("Z")) {
                // e.g. "2016-05-03T10:01:12Z"
                isoTimestamp = isoTimestamp.substring(0, isoTimestamp.length()-1) + "GMT-00:00";
            } else {
                // Check for timezone
                // e.g. "2016-05-03T10:01:12+0200" or "2016-05-03T10:01:12+02:00"
                int i = isoTimestamp.length();

                // Trying to find a timezone start indicator '+' or '-'
                // Warning: the search actually starts at index 11 of the string (the hour part),
                // because otherwise '-' characters would be matched from the day part of the
                // timestamp "2016-05-03"
                if (isoTimestamp.substring(11, isoTimestamp.length()).contains("+")) {
                    i = isoTimestamp.indexOf("+", 11);
                } else if (isoTimestamp.substring(11, isoTimestamp.length()).contains("-")) {
                    i = isoTimestamp.indexOf("-", 11);
                }
                // Insert a 'GMT' before the timezone sign
                String head = isoTimestamp.substring(0, i);
                String zoneOffset = isoTimestamp.substring(i, isoTimestamp.length());
                isoTimestamp =  head + "GMT" + zoneOffset;

                // A missing offset becomes "GMT-00:00", an hour-only offset like "-00"
                // gets the minutes appended
                if (zoneOffset.length() == 0) {
                    isoTimestamp +="-00:00";
                } else if (zoneOffset.length() == 3) {
                    isoTimestamp +=":00";
                } else if (zoneOffset.length() == 5) {
                    isoTimestamp = head + "GMT" + zoneOffset.substring(0, 3) + ":" + zoneOffset.substring(3);
                }
            }
        } catch (StringIndexOutOfBoundsException e) {
            // A string shorter than 11 characters reaches this point unchanged, so df.parse below
            // throws ParseException for it.
            Log.e(TAG, String.format("Error parsing date: \"%s\"", isoTimestamp));
        }

        return df.parse(isoTimestamp);
    }


    /**
     * Takes a Date and formats it into its corresponding timestamp.
     * @param date the Date to format
     * @return the corresponding timestamp
     */
    public static String format(Date date) {
        // A fresh SimpleDateFormat is created per call because instances are not thread-safe. The
        // output uses the default time zone.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.US);
        return df.format(date);
    }

    /**
     * Inserts or replaces each asset under its directory path in the JSON file at assetsJsonPath,
     * then rewrites that file. Returns false without writing if the file is missing, a key has a
     * single segment, or a path level is missing or lacks "assets". An empty map rewrites the file
     * unchanged and returns true.
     */
    static public boolean insertOrUpdateAssetNodeInJsonTree(String assetsJsonPath, HashMap<String, AssetList.Asset> assets) {

        JsonObject currentAssets;
        File assetsJsonFile = new File(assetsJsonPath);
        if (!assetsJsonFile.exists()) {
            return false;
        }

        JsonParser parser = new JsonParser();
        try (FileReader reader = new FileReader(assetsJsonFile)) {
            currentAssets = parser.parse(reader).getAsJsonObject();
        } catch (IOException e) {
            String errorMessage = "Unexpected FileNotFoundException occurred while opening current assets.json!";
            Log.e(TAG, errorMessage, e);
            return false;
        }
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        JsonObject assetsNode = currentAssets.getAsJsonObject("assets");
        for (String path : assets.keySet()) {
            AssetList.Asset asset = assets.get(path);
            // Hierarchy levels are the individual route steps between packageName and asset name
            String[] segments = path.split("/");
            if (segments.length > 1) {
                List<String> hierarchy = new ArrayList<>();
                Collections.addAll(hierarchy, segments);
                // The last segment is dropped, and the stored name comes from the Asset's own file
                // name. Example: "pkg/sub/a.png" leaves hierarchy [pkg, sub], and the entry goes
                // under pkg.assets.sub.assets.
                hierarchy.remove(hierarchy.size()-1);
                try {
                    currentAssets = AssetUtils.insertAssetIntoJsonHierarchy(asset, currentAssets, hierarchy, gson, assetsNode);
                } catch (RuntimeException e) {
                    Log.e(TAG, e.getMessage());
                    return false;
                }
            } else {
                // A single-segment key aborts the whole call. Entries already inserted in memory
                // are discarded because nothing is written.
                return false;
            }
        }

        String errorMessage = null;
        Throwable cause = null;
        // The file is rewritten only after every entry was inserted. Opening the FileWriter
        // truncates it.
        try (FileWriter fw = new FileWriter(assetsJsonFile)) {
            JsonWriter jsonWriter = new JsonWriter(fw);
            gson.toJson(currentAssets, JsonObject.class, jsonWriter);
            jsonWriter.close();
            fw.close();
            return true;

        } catch (JsonSyntaxException e) {
            errorMessage = "Could not update JSON data due to JsonSyntaxException";
            cause = e;
        } catch (JsonIOException e) {
            errorMessage = "Could not update JSON data due to JsonIOException";
            cause = e;
        } catch (IOException e) {
            errorMessage = "Could not update JSON data due to underlying IOException";
            cause = e;
        } catch (RuntimeException e) {
            errorMessage = "Could not update JSON data due to RuntimeException";
            cause = e;
        }

        if (errorMessage != null) {
            Log.e(TAG,  errorMessage, cause);
        }

        return false;
    }

    /**
     * Concatenates the parameters by calling the {@link File} class internal path handling
     * @param parent parent path
     * @param current current location as absolute path or below the parent path
     * @return full path
     */
    static String combine(String parent, String current) {
        // Example: combine("", "a.png") gives "a.png", and combine("pkg", "a.png") gives
        // "pkg/a.png" with the platform separator.
        if (parent == null||parent.isEmpty()) {
            return current;
        }
        File parent_ = new File(parent);
        return (new File(parent_, current)).getPath();
    }

    /**
     * The node's "modified" text, or null when the key is missing or holds a JSON null.
     */
    private static String modifiedOf(JsonObject node) {
        JsonElement modified = node.get("modified");
        return modified == null || modified.isJsonNull() ? null : modified.getAsString();
    }

    /**
     * Recurses through the directory structure and deletes all found files
     * @param dir Directory to be deleted recursively.
     * @return if all files in the directory could be successfully deleted
     */
    static boolean recursivelyDeleteDirectory(File dir) {
        // A path that is already gone counts as deleted.
        if(!dir.exists()){
            return true;
        }

        boolean allSubNodesFlag=true;
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            // Children go first because File.delete fails on a non-empty directory. The &= still
            // recurses into every child after a failure.
            for (File child : children) {
                allSubNodesFlag &= recursivelyDeleteDirectory(child);
            }
        }
        return dir.delete() & allSubNodesFlag;
    }


    /**
     * Flattens the "assets" object of the file into relative-path keys. A missing file yields an
     * empty map.
     */
    static HashMap<String, AssetList.Asset> getAllAssetsFromJsonFile(File assetsJsonFile) {
        // iterate over server assets, get all assets, use
        // assets node, as root is cut off and assets not
        // interesting here.
        JsonObject serverNode = null;
        JsonParser parser = new JsonParser();
        try (FileReader reader = new FileReader(assetsJsonFile)) {
            serverNode = parser.parse(reader).getAsJsonObject();
        } catch (IOException e) {
            String errorMessage = "Unexpected FileNotFoundException occurred while opening JSON file!";
            Log.e(TAG, errorMessage, e);
            return new HashMap<>();
        }
        JsonObject serverNodeAssets = serverNode.getAsJsonObject("assets");

        return getAllAssetsFromJsonObject("", serverNodeAssets);
    }




    /**
     * Keys are paths relative to the top "assets" object. Example: {"pkg": {"modified": m,
     * "assets": {"a.png": {"modified": m2, "size": 5}}}} yields "pkg" -> Asset("pkg.json", m, 0)
     * and "pkg/a.png" -> Asset("pkg/a.png", m2, 5).
     */
    private static HashMap<String, AssetList.Asset> getAllAssetsFromJsonObject(String relativePath, JsonObject node) {
        HashMap<String, AssetList.Asset> localResult = new HashMap<>();
        Set<Map.Entry<String, JsonElement>> assetCategories = node.entrySet();
        for (Map.Entry<String, JsonElement> assetCategory : assetCategories) {
            String assetCategoryName = assetCategory.getKey();

            if (!assetCategory.getValue().isJsonObject()) {
                Log.d(TAG, "Skipping non-json object");
                continue;
            }

            JsonObject assetCategorySubnode = assetCategory.getValue().getAsJsonObject();

				// Getting the "modified" value
				// This value may be NULL, e.g. if "assets/*.json" files are missing.
				// If it is NULL, skip processing this node:
				// "de": {
				//     "assets": "_replace_me_with_json_object_",
				//     "modified": null,
				//     "title": null
				// }
				// Otherwise continue, e.g.:
				// "example_package": {
				//     "assets": "_replace_me_with_json_object_",
				//     "modified": "2016-08-14T20:12:25+02:00",
				//     "title": "Example Package"
				// }
				JsonElement assetCategoryModified = assetCategorySubnode.get("modified");
				// Skipping here also drops everything below this node. A missing value counts as NULL.
				if(assetCategoryModified == null || assetCategoryModified.equals(JsonNull.INSTANCE)) {
					continue;
				}


            /**
             * Determine tree branches and leafs.
             * Before searching deeper down the tree, we verify that this directory
             * really contains sub-directories. If so, we expect an 'assets' JSON object
             * describing its child leafs with additional meta data.
             */
            boolean isLeaf = (!assetCategorySubnode.has("assets") && assetCategorySubnode.has("size") && assetCategorySubnode.has("modified"));

            if (isLeaf) {
                String filePath = AssetUtils.combine(relativePath, assetCategoryName);
                localResult.put(filePath, new AssetList.Asset(
                        filePath,
                        assetCategoryModified.getAsString(),
                        assetCategorySubnode.get("size").getAsLong())
                );
            }
            else {
                // Server-side directories do own a json application data wrapper
                localResult.put(AssetUtils.combine(relativePath, assetCategoryName), new AssetList.Asset(
                        AssetUtils.combine(relativePath, assetCategoryName)+".json",
                        assetCategoryModified.getAsString(),
                        0)
                );

                // check for recursion
                Set<Map.Entry<String, JsonElement>> assetCategorySubnodes = assetCategorySubnode.entrySet();
                for (Map.Entry<String, JsonElement> assetCategorySubnodeEntry :assetCategorySubnodes) {
                    String key = assetCategorySubnodeEntry.getKey();
                    if ("assets".equalsIgnoreCase(key)) {

                        Log.d(TAG, "assetCategorySubnode.toString: " + assetCategorySubnodeEntry.toString());
                        Log.d(TAG, "assetCategorySubnode.getKey: " + key);
                        // "assets": null has no children to list.
                        if(assetCategorySubnodeEntry.getValue().equals(JsonNull.INSTANCE)) {
                            continue;
                        }
                        Log.d(TAG, "assetCategorySubnode.getValue: " + assetCategorySubnodeEntry.getValue());
                        Log.d(TAG, "assetCategorySubnode.getValue.getAsJsonObject: " + assetCategorySubnodeEntry.getValue().getAsJsonObject());


                        JsonObject serverAssetNode = assetCategorySubnodeEntry.getValue().getAsJsonObject();
                        Set<Map.Entry<String, JsonElement>> assets = serverAssetNode.entrySet();
                        for (Map.Entry<String, JsonElement> asset : assets) {
                            String assetName = asset.getKey();
                            JsonObject serverAsset = asset.getValue().getAsJsonObject();
                            // When any child is itself a directory, the whole "assets" object is
                            // walked as a new level under this prefix, and that walk also covers
                            // the remaining siblings. Leaves already added here come back under
                            // the same keys.
                            if (serverAsset.has("assets")) {
                                Log.d(TAG, String.format("Recursing into %s/%s's child 'assets'", relativePath, key));
                                localResult.putAll(getAllAssetsFromJsonObject(AssetUtils.combine(relativePath, assetCategoryName), serverAssetNode));
                                // Only one of the providers for next hierarchy level is expected, so we can break here
                                break;
                            } else {
                                String serverAssetModified = modifiedOf(serverAsset);
                                if (serverAssetModified != null) {
                                    JsonElement assetSize = serverAsset.get("size");
                                    long assetSizeNumber = 0;
                                    // A JSON null size counts as 0.
                                    if(!assetSize.equals(JsonNull.INSTANCE)) {
                                    	assetSizeNumber = assetSize.getAsLong();
                                    }

                                    String filePath = AssetUtils.combine(relativePath, String.format("%s/%s", assetCategoryName, assetName));
                                    localResult.put(filePath, new AssetList.Asset(
                                            filePath,
                                            serverAssetModified,
                                            assetSizeNumber)
                                    );

                                } else {
                                    Log.e(TAG, String.format("Found item '%s' without modification date, skipping it.", assetName));
                                }
                            }
                        }
                    }
                }
            }
        }
        return localResult;
    }



    /**
     * Walks the server tree and the local tree side by side by key and returns what to fetch,
     * keyed by path under packageCategory. A null localAssetsNode, or a key absent locally, makes
     * that node count as new. Directories are returned as their "<name>.json" file with size 0.
     */
    static HashMap<String, AssetList.Asset> findUpdatedAssetsFromJsonNodes(String packageCategory, JsonObject serverAssetsNode, JsonObject localAssetsNode) {

        // Pairwise walk through the two data structures to find new and updated assets
        HashMap<String, AssetList.Asset> localResult = new HashMap<>();
        Set<Map.Entry<String, JsonElement>> assetCategories = serverAssetsNode.entrySet();
        for (Map.Entry<String, JsonElement> assetCategory : assetCategories) {
            String assetCategoryName = assetCategory.getKey();

            if (!assetCategory.getValue().isJsonObject()) {
                Log.d(TAG, "Skipping non-json object");
                continue;
            }

            JsonObject assetCategorySubnode = assetCategory.getValue().getAsJsonObject();

            JsonObject localAssetsNodeChild = null;
            if (localAssetsNode != null) {
                localAssetsNodeChild = localAssetsNode.getAsJsonObject(assetCategoryName);
            }


            // Remark: We don't know if a directory is of Type AssetList (has assets) or Asset (has no assets)
            // The current path must correspond to a directory, but its type is of directory JSON or asset JSON,
            // so we grab the modified timestamp only.
            if (assetCategorySubnode.has("modified")) {
    			Date serverModified = null;
    			Date localModified;
    			try {
    				serverModified = parse(assetCategorySubnode.get("modified").getAsString());
    				if (localAssetsNodeChild == null || !localAssetsNodeChild.has("modified")) {
    					localModified = null;
				} else {				
					localModified = parse(localAssetsNodeChild.get("modified").getAsString());
				}
    			} catch (ParseException pe) {
    				// On any failure localModified is null. If the server date itself failed,
    				// serverModified stays null and this node is not enqueued.
    				Log.e(TAG, "Could not parse modification dates...", pe);
    				localModified = null;
    			} catch (Exception e) {
    				Log.e(TAG, "Could not get modification dates...", e);
    				localModified = null;
    			}

    			// If the server wants to update our parent asset list, enqueue it locally
    			if (serverModified != null && (localModified == null || localModified.before(serverModified))) {                
    				// The date is re-formatted with format(), so it is stored in the default time
    				// zone rather than as the server sent it. A plain file beside a directory is
    				// enqueued as itself, as the leaf branch below does.
    				boolean isLeaf = !assetCategorySubnode.has("assets") && assetCategorySubnode.has("size");
    				localResult.put(AssetUtils.combine(packageCategory, assetCategoryName), isLeaf
    						? new AssetList.Asset(AssetUtils.combine(packageCategory, assetCategoryName), assetCategorySubnode.get("modified").getAsString(), assetCategorySubnode.get("size").getAsLong())
    						: new AssetList.Asset(AssetUtils.combine(packageCategory, assetCategoryName + ".json"), AssetUtils.format(serverModified), 0));
    			}

            }

            /**
             * Determine tree branches
             * The structure of the data is the following:
             * - JSON object "assets" contains further branches until a leaf is found
             * - leafs do not have a "assets" object anymore
             * This is why a complete search over all levels is triggered as soon
             * as a "assets" object in at least one of the current level's elements is present
             * We're searching recursively until the deepest level is reached.
             */
            Set<Map.Entry<String, JsonElement>> assetCategorySubnodes = assetCategorySubnode.entrySet();
            for (Map.Entry<String, JsonElement> assetCategorySubnodeEntry :assetCategorySubnodes) {
                String key = assetCategorySubnodeEntry.getKey();
                if ("assets".equalsIgnoreCase(key)) {

                    JsonObject serverAssetNode = assetCategorySubnodeEntry.getValue().getAsJsonObject();
                    JsonObject localAssetNode = null;
                    if (localAssetsNodeChild != null) {
                        localAssetNode = localAssetsNodeChild.getAsJsonObject(key);
                    }

                    Set<Map.Entry<String, JsonElement>> assets = serverAssetNode.entrySet();

                    for (Map.Entry<String, JsonElement> asset : assets) {
                        String assetName = asset.getKey();
                        JsonObject serverAsset = asset.getValue().getAsJsonObject();

                        // Check for next recursion level
                        if (serverAsset.has("assets")) {
                            Log.d(TAG, String.format("Recursing into %s/%s's child 'assets'", packageCategory, key));
                            // The "assets" object becomes the next server level and its local
                            // counterpart the next local level, with this node's name appended to
                            // the prefix.
                            localResult.putAll(findUpdatedAssetsFromJsonNodes(
                                    AssetUtils.combine(packageCategory, assetCategoryName),
                                    serverAssetNode,
                                    localAssetNode)
                            );
                            // Only one of the providers for next hierarchy level is expected, so we can break here
                            break;
                        }

                        // Check for leafs
                        String serverAssetModified = modifiedOf(serverAsset);
                        // This was filled from different, relative point of view, but in a global
                        // sense, it can only be used with the assetCategoryName prefix.
                        String relativePath = String.format("%s/%s", assetCategoryName, assetName);

                        if (serverAssetModified != null) {
                            // if app version doesn't have the asset, store it as a new file
                            if (localAssetNode != null && localAssetNode.has(assetName)) {

                                // In this game plan, future updates are not expected in the server's data tree,
                                // so these are not checked.
                                Date serverModified = null;
                                try {
                                    serverModified = parse(serverAssetModified);
                                } catch (NullPointerException e) {
                                    Log.d(TAG, String.format("Got empty modification date from server for file '%s'", assetName), e);
                                    continue;
                                } catch (ParseException e) {
                                    Log.e(TAG, String.format("Could not parse server modification date '%s' for file '%s'", serverAssetModified, assetName), e);
                                    continue;
                                }
                                JsonObject localAssetNodeChild = localAssetNode.get(assetName).getAsJsonObject();
                                Date localModified = null;
                                // A local entry without "modified" falls to the else branch and is
                                // enqueued with an empty date and size 0.
                                if (localAssetNodeChild != null && localAssetNodeChild.has("modified")) {
                                    try {
                                        localModified = parse(localAssetNodeChild.get("modified").getAsString());
                                    } catch (ParseException e) {
                                        Log.e(TAG, String.format("Could not parse local modification date '%s' for file '%s'", localAssetNodeChild.get("modified").getAsString(), assetName), e);
                                        localModified = null;
                                    }

                                    // Leaves are compared by date only; a size change under the
                                    // same date is not picked up.
                                    if (localModified == null || localModified.before(serverModified)) {
                                        localResult.put(AssetUtils.combine(packageCategory, relativePath), new AssetList.Asset(
                                                AssetUtils.combine(packageCategory, relativePath),
                                                serverAssetModified,
                                                serverAsset.get("size").getAsInt())
                                        );
                                    }
                                } else {
                                    // assume some error
                                    localResult.put(AssetUtils.combine(packageCategory, relativePath), new AssetList.Asset(
                                            AssetUtils.combine(packageCategory, relativePath),
                                            "",
                                            0)
                                    );
                                }
                            } else {
                                // No local file for asset found, put entry for referenced missing resource
                                localResult.put(AssetUtils.combine(packageCategory, relativePath), new AssetList.Asset(
                                        AssetUtils.combine(packageCategory, relativePath),
                                        serverAssetModified,
                                        serverAsset.get("size").getAsInt())
                                );
                            }
                        }
                    }
                }
            }
        }
        return localResult;
    }


    /**
     * Consumes hierarchy from the front, removing each name, so the caller's list is emptied; it
     * must hold at least one name. Every level must exist in assetsNode and own an "assets"
     * object, otherwise a RuntimeException is thrown. Returns rootNode itself.
     */
    static JsonObject insertAssetIntoJsonHierarchy(AssetList.Asset asset, JsonObject rootNode, List<String> hierarchy, Gson gson, JsonObject assetsNode) {
        String currentHierarchyLevel = hierarchy.get(0);
        hierarchy.remove(0);
        if (assetsNode.has(currentHierarchyLevel)) {
            JsonObject currentAssets = assetsNode.getAsJsonObject(currentHierarchyLevel);
            if (!currentAssets.has("assets")) {
                String errorMessage = currentHierarchyLevel + " node does not have assets!";
                Log.e(TAG, errorMessage);
                throw new RuntimeException(errorMessage);
            }
            JsonElement assetsObject = currentAssets.get("assets");
            JsonElement newAssets;
            if (hierarchy.size() > 0) {
                newAssets = insertAssetIntoJsonHierarchy(asset, currentAssets, hierarchy, gson, assetsObject.getAsJsonObject());
            } else {
                // The "assets" object is round-tripped through a HashMap. Gson reads untyped
                // numbers as Double, so sibling sizes such as 5 are written back as 5.0.
                Map<String, Object> jsonMap = gson.fromJson(assetsObject, HashMap.class);
                Map<String, Object> assetSubMap = new HashMap<>();
                assetSubMap.put("modified", asset.modified);
                assetSubMap.put("size", asset.size);
                // An existing entry with the same file name is replaced, which makes this an
                // insert-or-update.
                jsonMap.put(asset.getName(), assetSubMap);
                newAssets = gson.toJsonTree(jsonMap);
            }
            // After a deeper call, newAssets is currentAssets itself, already changed in place.
            // This check keeps the node from being added as its own child, so the else branch runs
            // on every multi-level insert.
            if (currentAssets != newAssets) {
                currentAssets.add("assets", newAssets);
            } else {
                Log.e(TAG, "Possible infinite recursion detected!");
            }
        } else {
            // The hierarchy level can't be found in the toplevel JSON.
            String errorMessage = "Hierarchy level '" + currentHierarchyLevel + "' cannot be found in JSON tree!";
            Log.e(TAG, errorMessage);
            throw new RuntimeException(errorMessage);
        }

        return rootNode;
    }

    /**
     * Compares "<assetFilesPath>/assets/<packageName>.json" with the package's node inside
     * "<assetFilesPath>/assets.json". Returns null, not an empty map, when either file is missing.
     */
    static HashMap<String, AssetList.Asset> compareToplevelJsonAndPackageNode(String assetFilesPath, String packageName) {

        HashMap<String, AssetList.Asset> changedNodes = null;

        File currentAssetsJsonFile = new File(assetFilesPath, "assets.json");
        if (!currentAssetsJsonFile.exists()) {
            final String errorMessage = "Could not open assets.json!";
            Log.e(TAG, errorMessage);
            return changedNodes;
        }

        File apkAssetsJsonFile = new File(assetFilesPath, "assets/" + packageName + ".json");
        if (!apkAssetsJsonFile.exists()) {
            final String errorMessage = "Could not open json for package " + packageName;
            Log.e(TAG, errorMessage);
            return changedNodes;
        }


        JsonObject currentAssets;
        JsonParser parser = new JsonParser();
        try (FileReader reader = new FileReader(currentAssetsJsonFile)) {
            currentAssets = parser.parse(reader).getAsJsonObject();
        } catch (IOException e) {
            String errorMessage = "Unexpected FileNotFoundException occurred while opening current assets.json!";
            Log.e(TAG, errorMessage, e);
            return changedNodes;
        }

        JsonObject updateAssets;
        try (FileReader reader = new FileReader(apkAssetsJsonFile)) {
            updateAssets = parser.parse(reader).getAsJsonObject();
        } catch (IOException e) {
            String errorMessage = "Unexpected FileNotFoundException occurred while opening APK's assets.json!";
            Log.e(TAG, errorMessage, e);
            return changedNodes;
        }

        // find target node
        JsonObject currentAssetsAssets = currentAssets.getAsJsonObject("assets");
        // Example: for "de/tour" the walk enters assets.de, then de's "assets", then tour. target
        // ends as the deepest named node that has "assets". A segment not found is skipped, and
        // the walk continues at the same level.
        List<String> hierarchy = Arrays.asList(packageName.split("/"));
        JsonObject target = null;
        for (String node : hierarchy) {
            if (currentAssetsAssets.has(node)) {
                currentAssetsAssets = currentAssetsAssets.getAsJsonObject(node);
                if(currentAssetsAssets.has("assets")) {
                    target = currentAssetsAssets;
                    currentAssetsAssets = target.getAsJsonObject("assets");
                }
            }
        }

        // With no matching node, the comparison uses the whole top-level "assets" object.
        if (target==null) {
            target = currentAssetsAssets;
        }

        // fill new json file with limited data
        JsonObject currentTarget = new JsonObject();
        JsonObject updateTarget = new JsonObject();
        // Both sides are wrapped under the same key so the comparison pairs them at the top level
        // and prefixes every result with packageName.
        currentTarget.add(packageName, target);
        updateTarget.add(packageName, updateAssets);

        // compare
        changedNodes = AssetUtils.findUpdatedAssetsFromJsonNodes("", updateTarget, currentTarget);
        // Any change also enqueues the package's own JSON with an empty date, unless the
        // comparison already did.
        if(changedNodes != null && changedNodes.size()>0 && !changedNodes.containsKey(packageName)) {
            changedNodes.put(packageName, new AssetList.Asset(packageName + ".json", "", 0));
        }

        return changedNodes;
    }
}
