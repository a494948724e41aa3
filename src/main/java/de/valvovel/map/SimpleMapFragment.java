package de.valvovel.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import de.valvovel.datamanager.AssetList;
import de.valvovel.datamanager.MediaAssetList;
import de.valvovel.mediaplayer.AudioplayerActivity;
import de.valvovel.mediaplayer.AudioplayerService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment class for maps with only one boolean point of interest type per image
 * A SimpleMap Asset List must be provided for the map image files and their associated points of interest
 */
public class SimpleMapFragment extends Fragment implements ScrollImageView.OnSingleTapUpListener, ScrollImageView.OnPostDrawListener {

	/**
	 * Interface that can be implemented to override the default action for when the user taps on the map
	 * Pass an instance of this listener to newInstance to override it
	 */
	public interface OnPOIClickedListener {
		void onResult(Object object);
	}

    private static final String TAG = SimpleMapFragment.class.getCanonicalName();

    /**
     * The AudioGuide that this Map should show
     * Contains the map image path plus the relative coordinates for each point of interest on the image
     */
    private SimpleMapAssetList assetList = null;
    /**
     * The MediaAssets Information to be played when a point of interest is touched
     */
    private MediaAssetList mediaAssetList = null;
    protected static final String EXTRA_ASSET_PATH = "de.valvovel.map.EXTRA_ASSET_PATH";
    private static final String EXTRA_MEDIA_ASSET_PATH = "de.valvovel.map.EXTRA_MEDIA_ASSET_PATH";

    /**
     * Extra for the index of the level to show in this MapFragment
     * If given the SpinnerSelect function will be disabled and the map at that index will be shown only
     * The levelIndex is based on the order of assetList.maps
     * It uses the numeric index of the map in the list and not the name attribute of the map, the map that comes first on the AssetList will be idx=0
     * examples for reference:
     * 1. LevelIndex=0 is the first map in the assetlist
     * 2. LevelIndex=1 is the second map in the assetlist
     * 3. LevelIndex=2 is the third map in the assetlist (note this is not the map with name=3)
     */
    protected static final String EXTRA_LEVEL = "de.valvovel.map.EXTRA_LEVEL";

    /**
     * In view units. Taps map it to image space and drawing uses it directly.
     */
    protected final float DEFAULT_TOUCHABLE_RADIUS = 25f;

	private ScrollImageView mapView = null;
	private int levelIndex = -1;
	private int currentLevel = 0;
	private float minimumTouchableImageRadius = 0f;
	private Point[] lastMapPosition;
	/**
	 * If non null, this listener will be notified when a tap is detected over the fragment
	 * This listener is only notified if there are no mediaAssets
	 */
	private OnPOIClickedListener poiClickedListener;
	private final boolean drawsPointsOfInterest = false;

    /* Public Methods */

    /** Create a new instance of MapFragment using the provided parameters.
     *
     * @param assetList simpleMapAssetList of Map to create the MapFragment with.
     * @param mediaAssetList MediaAssetList to be used to play audioFiles for PointsOfInterest, can be null.
     * @return A new instance of fragment MapFragment showing all maps.
     */
    public static SimpleMapFragment newInstance(AssetList assetList, AssetList mediaAssetList) {
        // -1 shows all maps with the spinner.
        return newInstance(assetList, mediaAssetList, -1);
    }

    /** Create a new instance of MapFragment using the provided parameters.
     *
     * @param assetList simpleMapAssetList of AudioGuide to create the MapFragment with.
     * @return A new instance of fragment MapFragment.
     */
    public static SimpleMapFragment newInstance(AssetList assetList) {
        // No media assets and all maps.
        return newInstance(assetList, null, -1);
    }

    /**
     * Create a new instance of MapFragment using the provided parameters.

     * @param assetList simpleMapAssetList of AudioGuide to create the MapFragment with.
     * @param levelIndex Integer to specify the level of the simpleMapAssetList that should be shown
     *                    and disables the SpinnerSelect. Values below 0 to show all maps in the SpinnerSelect.
     * @return A new instance of fragment MapFragment.
     */
    public static SimpleMapFragment newInstance(AssetList assetList, int levelIndex) {
        // No media assets, so taps use checkClicked, which does nothing without a listener.
        return newInstance(assetList, null, levelIndex);
    }

    /** Create a new instance of MapFragment using the provided parameters.
     * No mediaAssets are used, so the poiClickedListener
     * will be used to communicate that a POI has been touched.
     *
     * @param assetList simpleMapAssetList of AudioGuide to create the MapFragment with.
     * @param levelIndex Integer to specify the level of the simpleMapAssetList that should be shown
     *                    and disables the SpinnerSelect. Values below 0 to show all maps in the SpinnerSelect.
     * @param poiClickedListener Listener to get notifications of Points of Interest clicks by user.
     *                           If you create a MapFragment with this listener, the default behavior for touching
     *                           markers is overridden.
     * @return A new instance of fragment MapFragment.
     */
    public static SimpleMapFragment newInstance(AssetList assetList, int levelIndex, OnPOIClickedListener poiClickedListener) {
        SimpleMapFragment fragment = new SimpleMapFragment();
        // The listener lives only in this field, not in the arguments Bundle. This overload stores
        // no media asset path, so taps always take the listener path.
        fragment.poiClickedListener = poiClickedListener;

        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, assetList.getAbsolutePath());
        args.putInt(EXTRA_LEVEL, levelIndex);
        fragment.setArguments(args);

        return fragment;
    }

    /** Create a new instance of MapFragment using the provided parameters
     *
     * @param assetList simpleMapAssetList of Map to create the MapFragment with.
     * @param mediaAssetList MediaAssetList to be used to play audioFiles for PointsOfInterest
     *                         Can be null, and If you create a MapFragment with a mediaAsset, the default
     *                         behavior for touching any markers is playing the audios for the point of interest
     * @param levelIndex Integer to specify the level of the simpleMapAssetList that should be shown
     *                    and disables the SpinnerSelect. Values below 0 to show all maps in the SpinnerSelect.
     * @return A new instance of fragment MapFragment with the above passed variables
     */
    public static SimpleMapFragment newInstance(AssetList assetList, AssetList mediaAssetList, int levelIndex) {
        SimpleMapFragment fragment = new SimpleMapFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, assetList.getAbsolutePath());
        // The media path is stored only when given. onCreate then leaves mediaAssetList null.
        if(mediaAssetList != null) {
            args.putString(EXTRA_MEDIA_ASSET_PATH, mediaAssetList.getAbsolutePath());
        }
        args.putInt(EXTRA_LEVEL, levelIndex);
        fragment.setArguments(args);

        return fragment;
    }

    /* Fragment Lifecycle Methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            String assetPath = arguments.getString(EXTRA_ASSET_PATH);
            String mediaAssetPath = arguments.getString(EXTRA_MEDIA_ASSET_PATH);
            // -1 when absent means show all maps with the spinner. Any negative value behaves the
            // same, and only the upper bound is checked below.
            levelIndex = arguments.getInt(EXTRA_LEVEL, -1);

            try {
                if (assetPath != null)
                    assetList = new SimpleMapAssetList(assetPath);
                if (mediaAssetPath != null)
                    mediaAssetList = new MediaAssetList(mediaAssetPath);
            } catch (FileNotFoundException e) {
                // On failure the affected list stays null.
                Log.e(TAG, "Some asset list was not found");
            }

            // sanity check if provided index is valid
            if (assetList != null && levelIndex >= assetList.maps.size())
                throw new IndexOutOfBoundsException(
                        String.format("Level index %d is bigger than map size %d", levelIndex, assetList.maps.size())
                );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.map_fragment, container, false);
        // Without its list the fragment shows no plan.
        if (assetList == null)
            return root;

        mapView = root.findViewById(R.id.map_view);
        mapView.setOnSingleTapUpListener(this);

        // One saved scroll position per map, indexed like assetList.maps.
        lastMapPosition = new Point[assetList.maps.size()];

        Spinner spinner = root.findViewById(R.id.category_spinner);
        // Spinner only for show-all with more than one map. An empty map list shows nothing.
        if (levelIndex < 0) { // show all maps case
            // on multiple maps, initialize the selection spinner
            if (assetList.maps.size() > 1)
                initSpinner(spinner);
            // show first map by default
            if (assetList.maps.size() > 0)
                showLevel(0);
        } else // show passed map index case
            showLevel(levelIndex);
        // hide spinner when not in show all maps case or theres only one map
        spinner.setVisibility(assetList.maps.size() == 1 || levelIndex >= 0 ? View.GONE : View.VISIBLE);

        return root;
    }

    /** Initialize the SpinnerSelect and fill it with the current title from AssetList
     * @param spinner to initialize
     */
    private void initSpinner(Spinner spinner) {
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showLevel(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        List<String> maps = new ArrayList<>();
        for (Pair<String, SimpleMapAssetList.ImageMap> kmp: assetList.maps) {
            // Spinner positions match asset list indices, so the selected position is passed
            // straight to showLevel.
            maps.add(kmp.second.title);
        }
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, maps));
    }

    /** Show the map at the given index of the asset list
     * @param levelIndex map to show
     */
    protected void showLevel(final int levelIndex) {
        // save previous position
        if (lastMapPosition != null && currentLevel < lastMapPosition.length && lastMapPosition[currentLevel]
                != null) {
            lastMapPosition[currentLevel].x = mapView.getScrollX();
            lastMapPosition[currentLevel].y = mapView.getScrollY();
        }
        // Set before loading, so if loading throws, currentLevel still names the new level.
        currentLevel = levelIndex;

        try {
            SimpleMapAssetList.ImageMap level = assetList.maps.get(levelIndex).second;
            BitmapDrawable map = new BitmapDrawable(getResources(), level.getPath());
            // ScrollImageView maps image pixels divided by the density, so its drawable is sized
            // in density-independent units.
            map.setTargetDensity(DisplayMetrics.DENSITY_DEFAULT);

            // Stored in image units. It is compared with image distances in tap handling and
            // mapped to view units for drawing.
            minimumTouchableImageRadius = level.minimumTouchableRadius;

            mapView.setImageDrawable(map);
            mapView.invalidate();

            (new Thread() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Restore last position
                            if (lastMapPosition != null && levelIndex < lastMapPosition.length && lastMapPosition[levelIndex] != null)
                                mapView.boundedScrollTo(lastMapPosition[levelIndex].x, lastMapPosition[levelIndex].y);
                            else {
                                // First visit to this level: scroll to the leftmost position and
                                // keep the vertical scroll. That position is recorded so later
                                // switches away can save into this Point.
                                mapView.boundedScrollTo(mapView.getMinScrollX(), mapView.getScrollY());
                                if (lastMapPosition != null && levelIndex < lastMapPosition.length && lastMapPosition[levelIndex] == null)
                                    lastMapPosition[levelIndex] = new Point(mapView.getMinScrollX(), mapView.getScrollY());
                            }
                        }
                    });
                }
            }).start();

        } catch (Exception e) {
            Log.e(TAG, "Exception while setting level", e);
        }
    }

    /* Map Interactions Methods */

    @Override
    public boolean onSingleTapUp(ScrollImageView view, MotionEvent e, int mapX, int mapY) {
        Log.v(TAG, "Tapped at image location: " + mapX + "," + mapY);
        // The listener path is used only when there are no playlists. Once media playlists exist,
        // taps go to searchMediaAssets and poiClickedListener is never called.
        if (mediaAssetList == null || mediaAssetList.playlists == null || mediaAssetList.playlists.size() == 0) {
            checkClicked(mapX, mapY);
        } else {
            searchMediaAssets(mapX, mapY);
        }
        return true;
    }

    /**
     * Searches in all points of interest for a tap on the position listed, plays the audios for
     * the nearest POI with a media asset in the currently selected map
     * If the dominant media asset is of AudioAsset type it plays the audio in new intent to the
     * AudioPlayer
     * @param mapX coordinate of x-axis to search for point of interest touched in currently selected map
     * @param mapY coordinate of y-axis to search for point of interest touched in currently selected map
     */
    private void searchMediaAssets(int mapX, int mapY) {
        // currentLevel is the last index passed to showLevel, by the spinner or at startup.
        SimpleMapAssetList.ImageMap level = assetList.maps.get(currentLevel).second;
        Map<String, SimpleMapAssetList.PointOfInterest> pois = level.pointsOfInterest;

        // If a POI has a greater distance, it will not be considered as the nearest POI
        double touchableImageRadius = mapView.mapRadiusFromViewToImage(DEFAULT_TOUCHABLE_RADIUS);
        // Radius in image units: the fixed view radius mapped into image space, but never below
        // the level's minimum. For example, if the default maps to 12.5 image units and the
        // minimum is 20, taps within 20 units count.
        touchableImageRadius = Math.max(touchableImageRadius, minimumTouchableImageRadius);
        MediaAssetList.MediaAsset dominantMediaAsset = null;
        MediaAssetList.Playlist dominantPlaylist = null;

        for (Map.Entry<String, SimpleMapAssetList.PointOfInterest> poi : pois.entrySet()) { // Iterate all POIs
            // Distance in image coordinates, matching mapX and mapY as passed by the view.
            double dist = Math.hypot(mapX - poi.getValue().coordinates.x, mapY - poi.getValue().coordinates.y);
            if (dist < touchableImageRadius) {
				for (MediaAssetList.Playlist playlist : mediaAssetList.playlists) {
					// Only audioguide playlists are used on maps
					if (playlist.getType() != MediaAssetList.Type.AUDIOGUIDE) continue;
					for(MediaAssetList.MediaAsset asset: playlist.mediaAssets) {
						if (asset.getName().equals(poi.getKey())) {
							// Found media asset of currently tapped POI
							touchableImageRadius = dist;
							dominantMediaAsset = asset;
							dominantPlaylist = playlist;
							break;
						}
					}
				}
			}
        }
		// False when nothing matched, since dominantMediaAsset is then null. A matched asset that
		// is not an AudioAsset is also ignored.
		if (dominantMediaAsset instanceof MediaAssetList.AudioAsset) {
			AudioplayerService.startService(getActivity(), mediaAssetList, dominantPlaylist, (MediaAssetList.AudioAsset) dominantMediaAsset);
			AudioplayerActivity.showActivity(getActivity(), mediaAssetList, dominantPlaylist, (MediaAssetList.AudioAsset) dominantMediaAsset);
		}
    }

    /**
     * checks if a point of interest was clicked if so set a boolean as true as result of listener
     * @param mapX coordinate of x-axis to search for point of interest touched in currently selected map
     * @param mapY coordinate of y-axis to search for point of interest touched in currently selected map
     */
    private void checkClicked(int mapX, int mapY) {
        // Without a listener, taps outside media mode are ignored.
        if (poiClickedListener == null) return;
        SimpleMapAssetList.ImageMap level = assetList.maps.get(currentLevel).second;
        Map<String, SimpleMapAssetList.PointOfInterest> pois = level.pointsOfInterest;
        double touchableImageRadius = getMapView().mapRadiusFromViewToImage(DEFAULT_TOUCHABLE_RADIUS);
        touchableImageRadius = Math.max(touchableImageRadius, getMinimumTouchableImageRadius());
        boolean result = false;
        for (Map.Entry<String, SimpleMapAssetList.PointOfInterest> poi : pois.entrySet()) { // Iterate all POIs
            double dist = Math.hypot(mapX - poi.getValue().coordinates.x, mapY - poi.getValue().coordinates.y);
            // Strictly inside the radius. A tap exactly on the boundary does not count.
            if (dist < touchableImageRadius) {
                result = true;
            }
        }
        // Delivered as a boxed Boolean. It is true if any POI of the current level lies within the
        // radius, and false on a level with no POIs.
        poiClickedListener.onResult(result);
    }

    /**
     * Draws green circles at every point of interest in the current level of the map
     * representing their interactable area with a minimum touchable radius value of 25 pixels
     *
     * @param scrollImage view that the canvas is for
     * @param canvas Canvas to draw the circle borders
     */
    @Override
    public void onPostDraw(final ScrollImageView scrollImage, final Canvas canvas) {
        SimpleMapAssetList.ImageMap level = assetList.maps.get(currentLevel).second;
        Map<String, SimpleMapAssetList.PointOfInterest> pois = level.pointsOfInterest;
        // Same rule as for taps but in view units: the level minimum is mapped into view space and
        // the circle is at least DEFAULT_TOUCHABLE_RADIUS.
        float touchableRadius = Math.max(DEFAULT_TOUCHABLE_RADIUS, mapView.mapRadiusFromImageToView(minimumTouchableImageRadius));
        float[] point = new float[] {0,0};
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.GREEN);
        // 2 dp stroke. For example, density 3 gives a 6 pixel line.
        p.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        for (Map.Entry<String, SimpleMapAssetList.PointOfInterest> poi : pois.entrySet()) {
            point[0] = poi.getValue().coordinates.x;
            point[1] = poi.getValue().coordinates.y;
            // Converts the point in place from image to view coordinates before drawing.
            mapView.mapPointFromImageToView(point);
            canvas.drawCircle(point[0], point[1], touchableRadius, p);
        }
    }

    /* Protected Getters and Setters */

    /**
     * Method to obtain the current levelIndex
     * @return currentLevelIndex of the currentShownMap showing
     */
    protected int getLevelIndex(){
        return levelIndex;
    }

    protected SimpleMapAssetList getAssetList() {
        return assetList;
    }

    protected ScrollImageView getMapView() {
        return mapView;
    }

    protected float getMinimumTouchableImageRadius() {
        return minimumTouchableImageRadius;
    }
}
