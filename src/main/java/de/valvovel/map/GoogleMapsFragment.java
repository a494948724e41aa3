/*
 * Shows the locations of a map asset list as markers and ground overlays on a Google map. Clicks
 * on a marker's info window become a site-selection broadcast, the audio player, a web view or app
 * URL handling. The factory methods pack asset list paths, site ID arrays, marker hues or
 * drawables and an info window layout into the argument bundle; onCreate reads them back into
 * fields, onCreateView requests the map, and onMapReady adds markers, overlays, the legend and the
 * camera position. The markerAssetMapping table, filled while markers are added, links each map
 * marker to its GeoLocation for the info window adapter and the click handler. addLegend,
 * centerMapAtMarker and setMyLocationEnabled may be called before the map is ready; they keep
 * their request in fields that onMapReady applies.
 */
package de.valvovel.map;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import de.valvovel.datamanager.AssetList;
import de.valvovel.datamanager.DatamanagerApplication;
import de.valvovel.datamanager.GeoFenceAssetList;
import de.valvovel.datamanager.MapAssetList;
import de.valvovel.datamanager.MediaAssetList;
import de.valvovel.datamanager.WebviewAssetList;
import de.valvovel.mediaplayer.AudioplayerActivity;
import de.valvovel.mediaplayer.AudioplayerService;
import de.valvovel.popover.PopOverFragment;
import de.valvovel.webview.WebviewActivity;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the map's ready callback and as its info window click listener, so one instance owns
 * the map, the markers it adds and the table that links them to locations.
 */
public class GoogleMapsFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener
{
    private static final String TAG = GoogleMapsFragment.class.getCanonicalName();
    /**
     * Keys of the argument bundle, written by the factory methods and serializeArguments and read
     * once in onCreate. The EXTRA_HUE_* values are floats and the EXTRA_RESOURCE_* and
     * EXTRA_INFO_WINDOW_ID values are ints, so put and get types must match.
     */
    private static final String EXTRA_ASSET_PATH = "de.valvovel.map.EXTRA_ASSET_PATH";
    private static final String EXTRA_MEDIA_ASSET_PATH = "de.valvovel.map.EXTRA_MEDIA_ASSET_PATH";
    private static final String EXTRA_WEBVIEW_ASSETS = "de.valvovel.map.EXTRA_WEBVIEW_ASSETS";
    private static final String EXTRA_GEOFENCE_ASSETS = "de.valvovel.map.EXTRA_GEOFENCE_ASSETS";
    private static final String EXTRA_SITES_WITH_CONTENT = "de.valvovel.map.EXTRA_SITES_WITH_CONTENT";
    private static final String EXTRA_ALL_SITES = "de.valvovel.map.EXTRA_ALL_SITES";
    private static final String EXTRA_HUE_MARKER_REGULAR = "de.valvovel.map.EXTRA_HUE_MARKER_REGULAR";
    private static final String EXTRA_RESOURCE_MARKER_REGULAR = "de.valvovel.map.EXTRA_RESOURCE_MARKER_REGULAR";
    private static final String EXTRA_HUE_MARKER_NO_AUDIO = "de.valvovel.map.EXTRA_HUE_MARKER_NO_AUDIO";
    private static final String EXTRA_RESOURCE_MARKER_NO_AUDIO = "de.valvovel.map.EXTRA_RESOURCE_MARKER_NO_AUDIO";
    private static final String EXTRA_INFO_WINDOW_ID = "de.valvovel.map.EXTRA_INFO_WINDOW_ID";

    /**
     * Tag of the legend popover in the activity's fragment manager; the legend button uses it to
     * find and remove a popover that is still shown before adding a new one.
     */
    private static final String FRAGMENT_LEGEND = "map_legend_dialog";
    /**
     * onRequestPermissionsResult matches this code to tell its own location request from other
     * requests, which it passes to the superclass.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSIONS = 42;
    private MapAssetList assetList = null;
    private MediaAssetList mediaAssetList = null;
    private WebviewAssetList webviewAssets = null;
    private GeoFenceAssetList geoFenceAssetList = null;
    /**
     * Maps the ID of each added Marker to the GeoLocation it shows; filled by addMarkersToMap and
     * read by getInfoContents and onInfoWindowClick, which both stop early for a marker without an
     * entry.
     */
    private Map<String,MapAssetList.GeoLocation> markerAssetMapping = new HashMap<>();
    /**
     * Both lists stay null unless the arguments hold the matching array; onCreate makes allSites
     * the same list object as sitesWithContent when no all-sites array was given.
     */
    private List<String> sitesWithContent = null;
    private List<String> allSites = null;
    /**
     * A value of -1 means no hue was given; addMarkersToMap then uses the hue of the theme's
     * accent color. Any negative value has the same effect.
     */
    private float hueMarkerRegular = -1;
    private float hueMarkerNoAudio = -1;
    /**
     * A value of -1 means no drawable; a value of 0 or more replaces the hue-colored default
     * marker with BitmapDescriptorFactory.fromResource.
     */
    private int drawableResIdMarkerRegular = -1;
    private int drawableResIdMarkerNoAudio = -1;
    /**
     * Inflater captured in onCreateView and handed to the info window adapter in onMapReady.
     */
    private LayoutInflater layoutInflater = null;
    /**
     * Layout for the info window contents unless the arguments hold EXTRA_INFO_WINDOW_ID. Any
     * layout used must contain the R.id.infowindow_title TextView, because getInfoContents sets
     * its text without a null check.
     */
    private int infoWindowId = R.layout.map_infowindow;
    /**
     * Root view of the map fragment; the legend button is added to it and location snackbars are
     * anchored to it.
     */
    private View contentView;
    /**
     * Stays null until onMapReady runs; public methods check it to decide whether to act at once
     * or leave their request for onMapReady.
     */
    private GoogleMap currentGoogleMap = null;

    /**
     * Broadcast through LocalBroadcastManager when the info window of a site listed in allSites is
     * clicked; the site ID travels in the ARG_SELECTED_SITE extra.
     */
    public static final String ACTION_SELECT_SITE = "de.valvovel.map.selectsite";
    public static final String ARG_SELECTED_SITE = "selectedSite";
    /**
     * geoMarkerID keeps the ID passed to centerMapAtMarker so onMapReady can apply it; geoMarker
     * is the entry resolved from the geofence list for that ID.
     */
    private GeoFenceAssetList.GeoMarker geoMarker = null;
    private String geoMarkerID = null;

    /**
     * Requested state of the my-location layer; it takes effect on the map only once fine or
     * coarse location permission is granted.
     */
    private boolean showMyLocationButton = false;
    /**
     * Kept by addLegend so onMapReady can add the legend button when the first call came before
     * the map existed; null means no legend was requested.
     */
    private ArrayList<Integer> legendImages = null;
    private int legendButtonColor = 0;
    /**
     * Returns a new instance of this fragment.
     * @param mapAssets Asset list (mandatory)
     * @return A new instance of fragment GoogleMapsFragment.
     */
    public static GoogleMapsFragment newInstance(AssetList mapAssets) {
        // Only the map asset path is stored, so allSites stays null; every marker then gets the
        // regular icon, and info windows show the text for a missing audio guide.
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment.
     * @param mapAssets Asset list (mandatory)
     * @param sitesWithContent Sites for which we want to show an audio guide
     * @return A new instance of fragment GoogleMapsFragment.
     */
    public static GoogleMapsFragment newInstance(AssetList mapAssets, String[] sitesWithContent) {
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        // No all-sites array is stored, so onCreate also uses sitesWithContent as allSites.
        args.putStringArray(EXTRA_SITES_WITH_CONTENT, sitesWithContent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment.
     * @param mapAssets Asset list (mandatory)
     * @param webviewAssets Asset list for webview assets
     * @return A new instance of fragment GoogleMapsFragment.
     */
    public static GoogleMapsFragment newInstance(AssetList mapAssets, AssetList webviewAssets) {
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        // onCreate loads this path as a WebviewAssetList; clicks on markers whose siteId is a key
        // of its urls open WebviewActivity.
        args.putString(EXTRA_WEBVIEW_ASSETS, webviewAssets.getAbsolutePath());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment.
     * @param mapAssets Asset list (mandatory)
     * @param allSites Site IDs that are defined in the map asset list, hence clicks on the info window that match a site should trigger a ACTION_SELECT_SITE event
     * @param sitesWithContent List of site IDs to be highlighted with an audio guide button
     * @param hueMarkerRegular Hue of regular location markers
     * @param hueMarkerNoAudio Hue of location markers without audio guide
     * @return A new instance of fragment GoogleMapsFragment.
     */
    public static GoogleMapsFragment newInstance(AssetList mapAssets, String allSites[], String[] sitesWithContent, float hueMarkerRegular, float hueMarkerNoAudio) {
        // No EXTRA_INFO_WINDOW_ID is stored, so the default map_infowindow layout is used.
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        args.putStringArray(EXTRA_SITES_WITH_CONTENT, sitesWithContent);
        args.putStringArray(EXTRA_ALL_SITES, allSites);
        args.putFloat(EXTRA_HUE_MARKER_REGULAR, hueMarkerRegular);
        args.putFloat(EXTRA_HUE_MARKER_NO_AUDIO, hueMarkerNoAudio);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns a new instance of this fragment.
     * @param mapAssets Asset list (mandatory)
     * @param allSites Site IDs that are defined in the map asset list, hence clicks on the info window that match a site should trigger a ACTION_SELECT_SITE event
     * @param sitesWithContent List of site IDs to be highlighted with an audio guide button
     * @param drawableIdRegular ID of drawable for regular location markers
     * @param drawableIdNoAudio ID of drawable for location markers without audio guide
     * @param infoWindowId ID of layout definition for info window
     * @return A new instance of fragment GoogleMapsFragment.
     */
    public static GoogleMapsFragment newInstance(AssetList mapAssets, String allSites[], String[] sitesWithContent, int drawableIdRegular, int drawableIdNoAudio, int infoWindowId) {
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        // int marker arguments select the drawable overload of serializeArguments.
        fragment.setArguments(serializeArguments(mapAssets, allSites, sitesWithContent, drawableIdRegular, drawableIdNoAudio, infoWindowId));
        return fragment;
    }

    /**
     * Returns a new instance of this fragment.
     * @param mapAssets Asset list (mandatory)
     * @param allSites Site IDs that are defined in the map asset list, hence clicks on the info window that match a site should trigger a ACTION_SELECT_SITE event
     * @param hueMarkerRegular Hue of regular location markers
     * @param hueMarkerNoAudio Hue of location markers without audio guide
     * @param infoWindowId ID of layout definition for info window
     * @return A new instance of fragment GoogleMapsFragment.
     */
    public static GoogleMapsFragment newInstance(AssetList mapAssets, String allSites[], float hueMarkerRegular, float hueMarkerNoAudio, int infoWindowId) {
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        // allSites is passed as sitesWithContent too, so every site in allSites counts as having
        // content and its info window shows the audio guide button.
        fragment.setArguments(serializeArguments(mapAssets, allSites, allSites, hueMarkerRegular, hueMarkerNoAudio, infoWindowId));
        return fragment;
    }

    @Deprecated
    public static GoogleMapsFragment newInstance(AssetList mapAssets, String allSites[], float hueMarkerRegular, float hueMarkerNoAudio) {
        // Same bundle as the hue overload of serializeArguments, except that no info window layout
        // is stored and the default one is used.
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        args.putStringArray(EXTRA_SITES_WITH_CONTENT, allSites);
        args.putStringArray(EXTRA_ALL_SITES, allSites);
        args.putFloat(EXTRA_HUE_MARKER_REGULAR, hueMarkerRegular);
        args.putFloat(EXTRA_HUE_MARKER_NO_AUDIO, hueMarkerNoAudio);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the bundle used by the hue-based factory; since it is public, a caller can build the
     * arguments without going through newInstance.
     */
    public static Bundle serializeArguments(final AssetList mapAssets, final String allSites[], final String[] sitesWithContent, final float hueMarkerRegular, final float hueMarkerNoAudio, final int infoWindowId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        args.putStringArray(EXTRA_SITES_WITH_CONTENT, sitesWithContent);
        args.putStringArray(EXTRA_ALL_SITES, allSites);
        args.putFloat(EXTRA_HUE_MARKER_REGULAR, hueMarkerRegular);
        args.putFloat(EXTRA_HUE_MARKER_NO_AUDIO, hueMarkerNoAudio);
        args.putInt(EXTRA_INFO_WINDOW_ID, infoWindowId);
        return args;
    }

    /**
     * Java picks between the two serializeArguments overloads by the marker argument types: (list,
     * a, b, 120f, 30f, id) calls the hue version, while (list, a, b, R.drawable.x, R.drawable.y,
     * id) calls this one, because int is more specific than float.
     */
    public static Bundle serializeArguments(final AssetList mapAssets, final String allSites[], final String[] sitesWithContent, final int drawableIdRegular, final int drawableIdNoAudio, final int infoWindowId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        args.putStringArray(EXTRA_ALL_SITES, allSites);
        args.putStringArray(EXTRA_SITES_WITH_CONTENT, sitesWithContent);
        args.putInt(EXTRA_RESOURCE_MARKER_REGULAR, drawableIdRegular);
        args.putInt(EXTRA_RESOURCE_MARKER_NO_AUDIO, drawableIdNoAudio);
        args.putInt(EXTRA_INFO_WINDOW_ID, infoWindowId);
        return args;
    }

    /**
     * With a media asset list and no site arrays, info windows take the media branch, and clicks
     * on markers whose siteId has an audio asset start the audio player.
     */
    public static GoogleMapsFragment newInstance(AssetList mapAssets, AssetList mediaAssets, int drawableIdRegular, int drawableIdNoAudio, int infoWindowId) {
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        args.putString(EXTRA_MEDIA_ASSET_PATH, mediaAssets.getAbsolutePath());
        args.putInt(EXTRA_RESOURCE_MARKER_REGULAR, drawableIdRegular);
        args.putInt(EXTRA_RESOURCE_MARKER_NO_AUDIO, drawableIdNoAudio);
        args.putInt(EXTRA_INFO_WINDOW_ID, infoWindowId);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Without drawable IDs, both marker kinds use the default marker in the theme accent hue.
     */
    public static GoogleMapsFragment newInstance(AssetList mapAssets, AssetList mediaAssets, int infoWindowId) {
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        args.putString(EXTRA_MEDIA_ASSET_PATH, mediaAssets.getAbsolutePath());
        args.putInt(EXTRA_INFO_WINDOW_ID, infoWindowId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A geofence asset list is what lets centerMapAtMarker and onMapReady resolve a geo marker and
     * zoom to the locations around it.
     */
    public static GoogleMapsFragment newInstance(AssetList mapAssets, AssetList mediaAssets, AssetList geoFenceAssets, int infoWindowId) {
        GoogleMapsFragment fragment = new GoogleMapsFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mapAssets.getAbsolutePath());
        args.putString(EXTRA_MEDIA_ASSET_PATH, mediaAssets.getAbsolutePath());
        args.putString(EXTRA_GEOFENCE_ASSETS, geoFenceAssets.getAbsolutePath());
        args.putInt(EXTRA_INFO_WINDOW_ID, infoWindowId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this empty constructor, so all configuration must
     * travel in the argument bundle.
     */
    public GoogleMapsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, every field keeps its default and onMapReady adds no markers.
        Bundle args = getArguments();
        if (args != null) {
            try {
                // Each asset list constructor may throw FileNotFoundException; the catch below
                // then skips every key after the failing one, so later fields keep their defaults.
                assetList = new MapAssetList(args.getString(EXTRA_ASSET_PATH));
                if (args.containsKey(EXTRA_MEDIA_ASSET_PATH)) {
                    // A key present with a null value only logs an error, and the media list stays
                    // null.
                    if(args.getString(EXTRA_MEDIA_ASSET_PATH)!=null) {
                        mediaAssetList = new MediaAssetList(args.getString(EXTRA_MEDIA_ASSET_PATH));
                    } else {
                        Log.e(TAG, "MediaAssetList should not be 'null'");
                    }
                }
                if(args.containsKey(EXTRA_GEOFENCE_ASSETS)) {
                    String geoFenceAssetPath = args.getString(EXTRA_GEOFENCE_ASSETS);
                    if(geoFenceAssetPath!=null) {
                        geoFenceAssetList = new GeoFenceAssetList(geoFenceAssetPath);
                    }
                }
                if (args.containsKey(EXTRA_SITES_WITH_CONTENT)) {
                    String sitesWithContentArray[] = args.getStringArray(EXTRA_SITES_WITH_CONTENT);
                    if(sitesWithContentArray!=null) {
                        sitesWithContent = new ArrayList<>(Arrays.asList(sitesWithContentArray));
                    }
                }
                if (args.containsKey(EXTRA_ALL_SITES)) {
                    String allSitesArray[] = args.getStringArray(EXTRA_ALL_SITES);
                    if(allSitesArray!=null) {
                        allSites = new ArrayList<>(Arrays.asList(allSitesArray));
                    }
                }
                // This fallback lets the allSites checks in addMarkersToMap, getInfoContents and
                // onInfoWindowClick work when only sitesWithContent was given; both fields then
                // share one list.
                if(allSites==null) {
                    allSites = sitesWithContent;
                }
                if (args.containsKey(EXTRA_WEBVIEW_ASSETS)) {
                    if(args.getString(EXTRA_WEBVIEW_ASSETS)!=null) {
                        webviewAssets = new WebviewAssetList(args.getString(EXTRA_WEBVIEW_ASSETS));
                    }
                }
                // The containsKey checks keep the -1 defaults when a factory did not store a
                // value.
                if (args.containsKey(EXTRA_HUE_MARKER_REGULAR)) {
                    hueMarkerRegular = args.getFloat(EXTRA_HUE_MARKER_REGULAR);
                }
                if (args.containsKey(EXTRA_HUE_MARKER_NO_AUDIO)) {
                    hueMarkerNoAudio = args.getFloat(EXTRA_HUE_MARKER_NO_AUDIO);
                }
                if (args.containsKey(EXTRA_RESOURCE_MARKER_NO_AUDIO)) {
                    drawableResIdMarkerNoAudio = args.getInt(EXTRA_RESOURCE_MARKER_NO_AUDIO);
                }
                if (args.containsKey(EXTRA_RESOURCE_MARKER_REGULAR)) {
                    drawableResIdMarkerRegular = args.getInt(EXTRA_RESOURCE_MARKER_REGULAR);
                }
                if (args.containsKey(EXTRA_INFO_WINDOW_ID)) {
                    infoWindowId = args.getInt(EXTRA_INFO_WINDOW_ID);
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "File not found");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The root view comes from SupportMapFragment; it is kept because addLegend adds its
        // button to it and updateMyLocationEnabled anchors snackbars to it.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.layoutInflater = inflater;
        contentView = rootView;
        // Request the map only if Google Play Services are available
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Google Play Services must be available before the map can be requested.
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if(result != ConnectionResult.SUCCESS) {
            // When Play Services are unavailable, the map is never requested. onMapReady then
            // never runs, and no markers, overlays or location button appear.
            // No dialog exists for an error that the user cannot resolve.
            Dialog d = googleAPI.getErrorDialog(getActivity(), result, 123);
            if (d != null) {
                d.show();
            }
        } else {
            // The map is delivered later to onMapReady, which does all map setup.
            getMapAsync(this);
        }

        return contentView;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // The adapter gets the inflater from onCreateView and the layout chosen in onCreate; it
        // reads markerAssetMapping and the asset lists of this fragment each time an info window
        // opens.
        googleMap.setInfoWindowAdapter(new ValvovelInfoWindowAdapter(layoutInflater, infoWindowId));
        googleMap.setOnInfoWindowClickListener(this);
        // Set before updateMyLocationEnabled and addLegend run, because both work on
        // currentGoogleMap and addLegend otherwise only stores its request again.
        currentGoogleMap = googleMap;
        updateMyLocationEnabled();

        // A legend requested before the map was ready was stored by addLegend. It is added here
        // once the map is ready.
        if (legendImages != null) {
            addLegend(legendImages, legendButtonColor);
        }
        // we must have an asset list with geolocations in it
        if (assetList != null && assetList.locations != null) {
            // Markers are added before the camera moves, and markerAssetMapping is filled before
            // any info window can open.
            addMarkersToMap(googleMap, assetList.locations.values());
        }

        // overlay
        if (assetList != null && assetList.overlays != null) {
            addOverlaysToMap(googleMap, assetList.overlays.values());
        }

        // geoMarkerID comes from a centerMapAtMarker call made before the map was ready. If its
        // entry exists, the camera frames the nearby locations; otherwise, and when no ID was
        // requested, it frames all locations.
        if (geoMarkerID != null && geoFenceAssetList != null ) {
            geoMarker = geoFenceAssetList.getGeoMarkerList().get(geoMarkerID);

            if (geoMarker != null) {
                centerMapAroundGeoMarker();
            } else {
                if (assetList != null && assetList.locations != null) {
                    moveCameraToLocations(googleMap, assetList.locations.values());
                }
            }
        } else {
            if (assetList != null && assetList.locations != null) {
                moveCameraToLocations(googleMap, assetList.locations.values());
            }
        }

    }

    /**
     * Each overlay image is placed on the map between its south-west and north-east corners; an
     * overlay that fails is logged and skipped so the rest are still added.
     */
    private void addOverlaysToMap(final GoogleMap googleMap, final Collection<MapAssetList.Overlay> overlays) {
        if (overlays != null && overlays.size() != 0) {
            Log.v(TAG, String.format("%d overlays available", overlays.size()));

            for (MapAssetList.Overlay overlay : overlays) {
                try {
                    final GroundOverlayOptions options = new GroundOverlayOptions();
                    // The LatLngBounds constructor rejects a south-west latitude above the
                    // north-east one; that exception is caught below and the overlay is skipped.
                    options.positionFromBounds(new LatLngBounds(overlay.southWest, overlay.northEast));
                    final Bitmap bmp = BitmapFactory.decodeFile(overlay.graphic.getAbsolutePath());

                    // Images larger than 2048 pixels on either side are skipped: a 3000x1000 image
                    // is left out, a 2048x2048 image is added.
                    if (bmp.getWidth() > 2048 || bmp.getHeight() > 2048) {
                        // display warning
                        Log.e(TAG, String.format("Not setting overlay '%s' as size %dx%d is too large! (Max. 2048x2048 pixels)", overlay.graphic.getName(), bmp.getWidth(), bmp.getHeight()));
                        continue;
                    }

                    options.image(BitmapDescriptorFactory.fromBitmap(bmp));
                    googleMap.addGroundOverlay(options);
                    Log.v(TAG, String.format("Overlay added with coodinates %.2f %.2f %.2f %.2f",overlay.southWest.latitude, overlay.southWest.longitude, overlay.northEast.latitude, overlay.northEast.longitude));
                } catch (final Exception e) {
                    Log.e(TAG, "Could not add overlay to map!", e);
                }
            }
        } else {
            Log.v(TAG, "no overlay available");
        }
    }
    /**
     * Adds one marker per location with the regular or no-audio icon and records each marker ID in
     * markerAssetMapping.
     */
    void addMarkersToMap(final GoogleMap googleMap, final Collection<MapAssetList.GeoLocation> geoLocations) {
        // Local copies shadow the fields, so the -1 defaults in the fields are not overwritten by
        // the accent hue.
        float hueMarkerRegular = this.hueMarkerRegular;
        float hueMarkerNoAudio = this.hueMarkerNoAudio;


            float hsv[] = new float[3];
            // Color.colorToHSV puts the hue in hsv[0] in degrees from 0 to 360, the range
            // BitmapDescriptorFactory.defaultMarker accepts.
            Color.colorToHSV(fetchAccentColor(getActivity().getApplicationContext()), hsv);

        // Fall back to the theme's accent color when no hue was given
        if(hueMarkerRegular<0) {
            hueMarkerRegular = hsv[0];
        }
        if(hueMarkerNoAudio<0) {
            hueMarkerNoAudio = hsv[0];
        }


        BitmapDescriptor markerRegular =BitmapDescriptorFactory.defaultMarker(hueMarkerRegular);
        BitmapDescriptor markerNoAudio = BitmapDescriptorFactory.defaultMarker(hueMarkerNoAudio);
        // Drawable resources take precedence over hues; each marker kind is checked on its own, so
        // one kind can use a drawable while the other uses a hue.
        if (drawableResIdMarkerNoAudio >= 0) {
            markerNoAudio = BitmapDescriptorFactory.fromResource(drawableResIdMarkerNoAudio);
        }
        if (drawableResIdMarkerRegular >= 0) {
            markerRegular = BitmapDescriptorFactory.fromResource(drawableResIdMarkerRegular);
        }

        for (MapAssetList.GeoLocation loc : geoLocations) {
            BitmapDescriptor marker = markerRegular;
            // With allSites null, every marker is regular. With allSites ["a", "b"], a location
            // with siteId "c" gets the no-audio icon.
            if(allSites!=null && allSites.contains(loc.siteId)==false) {
                // this geo location is not defined in our asset list, so it is an "external" point of interest
                marker = markerNoAudio;
            }
            Marker mark = googleMap.addMarker(new MarkerOptions().
                    title(loc.title).
                    snippet(loc.description).
                    position(loc.coordinates).
                    icon(marker));

            // Marker IDs are the keys, because the info window adapter and the click listener only
            // receive the Marker.
            markerAssetMapping.put(mark.getId(), loc);
        }
    }

    /**
     * Fits the camera to the given locations; with one location it centers on it at zoom 14, and
     * with none it only logs.
     */
    void moveCameraToLocations(final GoogleMap googleMap, final Collection<MapAssetList.GeoLocation> geoLocations) {
        if (geoLocations.size() < 2)
        {
            Log.e(TAG, "To reposition a map, we need at least 2 geo locations");
            if(geoLocations.size()==1) {
                Log.d(TAG, "We got one geo location, so we center and zoom to it");
                Iterator<MapAssetList.GeoLocation> iter = geoLocations.iterator();
                if(iter.hasNext()) {
                    MapAssetList.GeoLocation loc = iter.next();
                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(
                                    loc.coordinates.latitude,
                                    loc.coordinates.longitude
                            ),
                            14
                    );
                    googleMap.moveCamera(cu);
                }

            }
            return;
        }

        // The builder grows a bounding box around every location, and the camera fits that box.
        final LatLngBounds.Builder mapBounds = LatLngBounds.builder();
        for (MapAssetList.GeoLocation loc : geoLocations) {
            mapBounds.include(new LatLng(loc.coordinates.latitude, loc.coordinates.longitude));
        }
        try
        {
            Log.i(TAG, "googleMap: " + googleMap.toString());
            Log.i(TAG, "map bounds: " + mapBounds.build().northeast.toString() + "; " + mapBounds.build().southwest.toString());
            // The display size is passed instead of the map view size, since newLatLngBounds with
            // an explicit size can be used before the map has been laid out. With 50 pixels of
            // padding on each side, a 1080x1920 display fits the bounds into a 980x1820 area.
            int mapViewWidth = getResources().getDisplayMetrics().widthPixels;
            int mapViewHeight = getResources().getDisplayMetrics().heightPixels;
            final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(mapBounds.build(), mapViewWidth, mapViewHeight, 50);

            Log.i(TAG, "cameraUpdate: " + cameraUpdate.toString());
            googleMap.moveCamera(cameraUpdate);
        }
        catch (final IllegalStateException e)
        {
            // On this exception the camera stays where it was; the markers are already on the map.
            Log.e(TAG, "Could not move GoogleMaps camera", e);
        }
    }
    
    // adds a legend button to the map, which opens the legend images in a popover
    public boolean addLegend(final ArrayList<Integer> imageResourceIdList, final int buttonColor) {

        // The arguments are stored before the readiness check, so a call made before the map
        // exists is applied later by onMapReady.
        legendImages = imageResourceIdList;
        legendButtonColor = buttonColor;

        if(contentView==null || currentGoogleMap==null)
        {
            return true; // wait - onMapReady adds it once there are a contentView and a map
        }

        // The button is added only when the root view is a FrameLayout; any other root returns
        // false and no button is shown.
        if (contentView instanceof FrameLayout) {
            final FrameLayout frameLayout = (FrameLayout) contentView;
            final FloatingActionButton floatingActionButton = new FloatingActionButton(requireActivity());
            floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(buttonColor));
            floatingActionButton.setImageResource(R.drawable.ic_map_black_24dp);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            // Margins are in dip, converted per screen: at density 2.0, 6 dip to the left becomes
            // 12 pixels and 28 dip at the bottom becomes 56 pixels.
            params.setMargins(dipToPixel(6), 0, 0, dipToPixel(28));
            frameLayout.addView(floatingActionButton, params);
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click builds a fresh transaction; the popover is added to the back
                    // stack, so the back key closes it.
                    FragmentTransaction ft = requireActivity().getSupportFragmentManager().beginTransaction();

                    Fragment prev = requireActivity().getSupportFragmentManager().findFragmentByTag(FRAGMENT_LEGEND);
                    // Removing a legend that is still shown keeps only one popover under
                    // FRAGMENT_LEGEND.
                    if (prev != null) {
                        // prevent multiple instances
                        Log.i(TAG, "remove old LegendFragment");
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    PopOverFragment.newInstance(imageResourceIdList, R.string.close_legend_popover, true).show(ft, FRAGMENT_LEGEND);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * TypedValue.applyDimension multiplies by the display density, and the cast drops the
     * fraction: 5 dip at density 1.5 is 7.5 and becomes 7 pixels.
     */
    private int dipToPixel(final int dip)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * With no map yet, the flag is only stored, and onMapReady applies it through
     * updateMyLocationEnabled.
     */
    public void setMyLocationEnabled(boolean enabled) {
        showMyLocationButton = enabled;
        if (currentGoogleMap != null) updateMyLocationEnabled();
    }

    public boolean isMyLocationEnabled() {
        return showMyLocationButton;
    }

    /**
     * Turns the my-location layer on or off, or asks for location permission first when the layer
     * is wanted and neither fine nor coarse location is granted.
     */
    private void updateMyLocationEnabled() {
        FragmentActivity activity = getActivity();
        // The permission branch is taken only while the layer is wanted; turning it off, or having
        // either permission, goes straight to the map call below.
        if (showMyLocationButton && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, an indefinite snackbar explains it,
            // and permissions are requested only after the user taps OK; without a contentView, no
            // request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (contentView != null) {
                    Snackbar.make(contentView, R.string.permission_location_rationale, Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                            requestPermissions(permissions, REQUEST_CODE_LOCATION_PERMISSIONS);
                        }
                    }).show();
                }
            } else {
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                requestPermissions(permissions, REQUEST_CODE_LOCATION_PERMISSIONS);
            }
        } else {
            // Only reached after currentGoogleMap is set, because setMyLocationEnabled checks it
            // and onMapReady sets it before calling.
            currentGoogleMap.setMyLocationEnabled(showMyLocationButton);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_LOCATION_PERMISSIONS: {
                // grantResults follow the order of the requested array, so index 0 is the
                // fine-location result; an empty array, as after a cancelled dialog, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The method checks the permissions again and now enables the layer on the
                    // map.
                    updateMyLocationEnabled();
                } else if (contentView != null) {
                    Snackbar.make(contentView, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Returns the accent color of the current theme
     * @param context
     * @return accent color
     */
    private int fetchAccentColor(Context context) {
        // a.getColor(0, 0) returns 0 when the theme lacks colorAccent; that color has hue 0, so
        // markers would use hue 0.
        TypedValue typedValue = new TypedValue();

        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
        int color = a.getColor(0, 0);

        // The TypedArray must be recycled after reading, as the styled attributes API requires.
        a.recycle();

        return color;
    }

    /* InfoWindowAdapter */
    public class ValvovelInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private LayoutInflater layoutInflater;
        private int layoutId;
        public ValvovelInfoWindowAdapter(LayoutInflater inflater, int layoutId) {
            layoutInflater = inflater;
            this.layoutId = layoutId;
        }

        // Not defined: the default frame is used
        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default window frame and asks getInfoContents for the
            // inside; if that also returns null, the map shows the marker's title and snippet.
            return null;
        }

        // We define the content of the info window.
        @Override
        public View getInfoContents(Marker marker) {
            // Without an inflater or a known marker, null makes the map fall back to the default
            // contents from MarkerOptions.
            if(layoutInflater==null) return null;

            MapAssetList.GeoLocation marksTo = markerAssetMapping.get(marker.getId());
            if(marksTo==null) {
                return null;
            }


            // A new view is inflated each time an info window opens, so no state is kept between
            // openings.
            final View infoWindow = layoutInflater.inflate(layoutId, null);

            final TextView titleTextView = infoWindow.findViewById(R.id.infowindow_title);
            final TextView descriptionTextView = infoWindow.findViewById(R.id.infowindow_description);
            final TextView addressTextView = infoWindow.findViewById(R.id.infowindow_address);
            final ImageView audioGuideImageView = infoWindow.findViewById(R.id.infowindow_audioguide_button);
            final ImageView sponsorImageView = infoWindow.findViewById(R.id.infowindow_logo_sponsor);
            final TextView sponsorTextView = infoWindow.findViewById(R.id.infowindow_label_sponsor);
            final ImageView thumbnailImageView = infoWindow.findViewById(R.id.infowindow_thumb);
            // The thumbnail starts hidden and is shown only where a bitmap is decoded below.
            if(thumbnailImageView!=null) {
                thumbnailImageView.setVisibility(View.GONE);
            }

            // With a media asset list, the contents come from the audio asset for the siteId;
            // otherwise the allSites, webview and fallback branches below decide the button and
            // sponsor views.
            if(mediaAssetList!=null) {

                // We have an audio list, though
                if(audioGuideImageView!=null) {
                    audioGuideImageView.setVisibility(View.GONE);
                }
                if(sponsorImageView!=null) {
                    sponsorImageView.setVisibility(View.GONE);
                }

                // Audio assets are keyed by the location's siteId.
                if(mediaAssetList.audioAssets.containsKey(marksTo.siteId)) {
                    MediaAssetList.AudioAsset audio = mediaAssetList.audioAssets.get(marksTo.siteId);

                    if(audio.thumbnail!=null && thumbnailImageView!=null) {
                        Bitmap bmp = BitmapFactory.decodeFile(audio.thumbnail.getAbsolutePath());

                        thumbnailImageView.setImageBitmap(bmp);
                        thumbnailImageView.setVisibility(View.VISIBLE);
                    }

                    titleTextView.setText(marksTo.title);
                    if(descriptionTextView!=null) {
                        descriptionTextView.setText(audio.description);
                    }
                    if(addressTextView!=null) {
                        addressTextView.setText(marksTo.address);
                    }
                    if(sponsorTextView!=null) {
                        sponsorTextView.setVisibility(View.GONE);
                    }
                } else {
                    // Without a matching audio asset, the location's own description and thumbnail
                    // are used, and the sponsor label says no audio guide is available.
                    Log.w(TAG, String.format("Map-Asset '%s' points to non-existing AudioAsset '%s'", marksTo.title, marksTo.siteId));

                    titleTextView.setText(marksTo.title);
                    if(descriptionTextView!=null) {
                        descriptionTextView.setText(marksTo.description);
                    }
                    if(addressTextView!=null) {
                        addressTextView.setText(marksTo.address);
                    }
                    if(sponsorTextView!=null) {
                        sponsorTextView.setText(R.string.textview_audio_guide_not_available);
                    }

                    if(thumbnailImageView!=null && marksTo.thumbnail!=null) {
                        Bitmap bmp = BitmapFactory.decodeFile(marksTo.thumbnail.getAbsolutePath());
                        // A file that fails to decode leaves the thumbnail hidden.
                        if (bmp != null) {
                            thumbnailImageView.setImageBitmap(bmp);

                            thumbnailImageView.setVisibility(View.VISIBLE);
                        }
                    }

                }
            } else {
                // Sites listed in allSites show the audio guide button only if they also appear in
                // sitesWithContent.
                if(allSites!=null && allSites.contains(marksTo.siteId)) {
                    // this geo location is defined in our asset list, so we know what we can expect here
                    // we show the audio guide button when there is an audio guide
                    if(sitesWithContent!=null && sitesWithContent.contains(marksTo.siteId)) {
                        if (audioGuideImageView != null) {
                            audioGuideImageView.setVisibility(View.VISIBLE);
                        }

                        // Show sponsored by label
                        if (sponsorTextView != null && sponsorImageView!=null) {
                            // The label and logo start hidden and are shown together only when the
                            // sponsor file decodes to a bitmap.
                            sponsorTextView.setText(R.string.textview_sponsored_by);
                            sponsorImageView.setVisibility(View.GONE);
                            sponsorTextView.setVisibility(View.GONE);

                            if (marksTo.sponsor != null) {
                                Bitmap bmp = BitmapFactory.decodeFile(marksTo.sponsor.getAbsolutePath());
                                if (bmp != null) {
                                    sponsorImageView.setImageBitmap(bmp);

                                    sponsorImageView.setVisibility(View.VISIBLE);
                                    sponsorTextView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    } else {
                        if (audioGuideImageView != null) {
                            audioGuideImageView.setVisibility(View.GONE);
                        }
                        if (sponsorTextView != null) {
                            sponsorTextView.setText(R.string.textview_audio_guide_not_loaded);
                        }
                        if (sponsorImageView != null) {
                            sponsorImageView.setVisibility(View.GONE);
                        }
                    }
                } else if(webviewAssets!=null) {

                    if (audioGuideImageView != null) {
                        audioGuideImageView.setVisibility(View.GONE);
                    }

                    if (sponsorTextView != null) {
                        sponsorTextView.setVisibility(View.GONE);
                    }
                    if (sponsorImageView!=null) {
                        sponsorImageView.setVisibility(View.GONE);
                    }
                } else {
                    if (audioGuideImageView != null) {
                        audioGuideImageView.setVisibility(View.GONE);
                    }
                    if (sponsorTextView != null) {
                        sponsorTextView.setText(R.string.textview_audio_guide_not_available);
                    }
                    if (sponsorImageView != null) {
                        sponsorImageView.setVisibility(View.GONE);
                    }
                }

                // Title, thumbnail, description and address are filled the same way for every
                // branch without a media asset list.
                titleTextView.setText(marksTo.title);
                if(thumbnailImageView!=null) {
                    thumbnailImageView.setVisibility(View.GONE);
                    if(marksTo.thumbnail!=null) {
                        Bitmap bmp = BitmapFactory.decodeFile(marksTo.thumbnail.getAbsolutePath());
                        if (bmp != null) {
                            thumbnailImageView.setImageBitmap(bmp);

                            thumbnailImageView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if(descriptionTextView!=null) {
                    descriptionTextView.setText(marksTo.description);
                }
                if(addressTextView!=null) {
                    addressTextView.setText(marksTo.address);
                }
            }
            return infoWindow;
        }
    };

    /**
     * The first matching action wins: a site in allSites is broadcast, otherwise an audio asset
     * starts the player, a web view URL opens WebviewActivity, and content opens or is passed to
     * the application. A site in allSites that also has audio therefore only gets the broadcast.
     */
    @Override
    public void onInfoWindowClick(final Marker marker) {
        Log.d(TAG, String.format("Info window for marker '%s' (%s) was clicked", marker.getTitle(), marker.getId()));
        MapAssetList.GeoLocation marksTo = markerAssetMapping.get(marker.getId());
        if(marksTo!=null) {
            // click on marker label can mean that user wants to check on a POI
            if (allSites != null && allSites.contains(marksTo.siteId)) {
                // react on click with selecting this site

                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this.getActivity().getApplicationContext());
                Intent selectSiteIntent = new Intent(ACTION_SELECT_SITE);
                selectSiteIntent.putExtra(ARG_SELECTED_SITE, marksTo.siteId);
                broadcastManager.sendBroadcast(selectSiteIntent);
            } else if (mediaAssetList != null && mediaAssetList.audioAssets.containsKey(marksTo.siteId)) {
                // we have an audio guide for this place, so we start the player activity
                final MediaAssetList.Playlist menuPlaylist = mediaAssetList.playlists.get(0);

                final MediaAssetList.AudioAsset audioAsset = mediaAssetList.audioAssets.get(marksTo.siteId);
                // The service is started before the player screen is shown, and both get the same
                // list, playlist and audio asset.
                AudioplayerService.startService(getActivity(), mediaAssetList, menuPlaylist, audioAsset);
                AudioplayerActivity.showActivity(getActivity(), mediaAssetList, menuPlaylist, audioAsset);
            } else if (webviewAssets != null && webviewAssets.urls.containsKey(marksTo.siteId)) {
                // we have an webview for this place, so we open the webviewactivity
                WebviewActivity.showActivity(getActivity(), webviewAssets.urls.get(marksTo.siteId), marksTo.title);
            } else {

                // if content load a browser-activity
                if(marksTo.content!=null ){
                    // Links to the app's own API are handled by the application
                    if(marksTo.content.toString().startsWith(DatamanagerApplication.getBaseURL())) {
                        if(getActivity().getApplication() instanceof DatamanagerApplication){
                            ((DatamanagerApplication) getActivity().getApplication()).handleURL(marksTo.content);
                        }

                    }else {

                        // Any other content URL opens in WebviewActivity with the location title.
                        WebviewActivity.showActivity(getActivity(), marksTo.content, marksTo.title, marksTo.content);
                    }
                } else {
                    Log.i(TAG, String.format("User clicked on info window for '%s', but this site does not have an audio guide yet", marker.getTitle()));
                }

            }
        } else
        {
            Log.e(TAG, String.format("User clicked on info window for '%s', but we could not get a location object for marker '%s'", marker.getTitle(), marker.getId()));
        }

        // The info window closes after every click, including clicks on a marker missing from
        // markerAssetMapping.
        marker.hideInfoWindow();
    }

    /**
     * Stores the ID so onMapReady can apply it later. The camera moves now only when there is a
     * geofence list, the map is ready and the ID names a geo marker; an unknown ID leaves the
     * camera as it is.
     */
    public void centerMapAtMarker(String markerID) {

        Log.i(TAG, "The marker is: "+markerID);

        geoMarkerID = markerID;
        if (geoFenceAssetList != null ) {

            geoMarker = geoFenceAssetList.getGeoMarkerList().get(markerID);

            if (currentGoogleMap != null) {
                if (geoMarker != null) {
                    centerMapAroundGeoMarker();
                }
            }
        }
    }

    /**
     * Frames the locations within the geo marker's radius; when none lie within it, all locations
     * are framed.
     */
    private void centerMapAroundGeoMarker () {

        // Build a smaller collection containing only the locations near the geo marker
        Collection<MapAssetList.GeoLocation> nearByLocations = buildNearByCollection();
        if (nearByLocations.size() > 0) {
            moveCameraToLocations(currentGoogleMap, nearByLocations);
        } else{
            moveCameraToLocations(currentGoogleMap, assetList.locations.values());
        }
    }


    /**
     * Collects the map locations whose distance from the geo marker's position is at most the
     * chosen radius in meters.
     */
    private Collection<MapAssetList.GeoLocation> buildNearByCollection() {
        ArrayList<MapAssetList.GeoLocation> nearByLocations = new ArrayList<>();
        ArrayList<MapAssetList.GeoLocation> allLocations = new ArrayList<>(assetList.locations.values());

        // A positive target radius takes precedence: with geoTargetRadius 0 and geoRadius 200, a
        // location 150 m away is kept and one 250 m away is left out.
        Double distanceToUse = geoMarker.geoTargetRadius > 0 ? geoMarker.geoTargetRadius : geoMarker.geoRadius;

        for (MapAssetList.GeoLocation location : allLocations) {
            LatLng coordinate = location.coordinates;
            float[] resultMeters = new float[1];
            // Location.distanceBetween writes the distance in meters into resultMeters[0].
            Location.distanceBetween(
                    geoMarker.geoLocation.latitude, geoMarker.geoLocation.longitude,
                    coordinate.latitude, coordinate.longitude,
                    resultMeters);

            // The comparison is inclusive, so a location exactly on the radius is kept.
            if (resultMeters[0] <= distanceToUse) {
                nearByLocations.add(location);
            }
        }
        return nearByLocations;
    }
}
