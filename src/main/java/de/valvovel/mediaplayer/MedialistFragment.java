/*
 * Shows the playlists of a media asset list file as a scrollable list of rows and starts audio
 * playback when an audio row is tapped. The fragment gets only the file path through its
 * arguments, loads the MediaAssetList in onCreate and builds the view in onCreateView. One list of
 * maps per view is shared by reference with the nested RecyclerView adapter. Choosing a playlist
 * (by spinner when there are several, directly when there is one) clears and refills that list,
 * updates the sponsor logo and notifies the adapter. A tap passes the row's playlist and asset,
 * with the whole asset list, to AudioplayerService and AudioplayerActivity.
 */
package de.valvovel.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.valvovel.datamanager.AssetList;
import de.valvovel.datamanager.MediaAssetList;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment representing a list of Items.
 */
public class MedialistFragment extends Fragment {

    public static final String TAG = MedialistFragment.class.getCanonicalName();

    /**
     * Mandatory argument: path of the MediaAssetList file
     */
    public static final String EXTRA_ASSET_PATH = "de.valvovel.mediaplayer.EXTRA_ASSET_PATH";

    /**
     * Helper attribute to avoid showing the spinner info toast with all intended (i.e. at app start)
     * toasts (as multiple toasts in a queue duplicates them).
     */
    private static boolean toastInfoShown = false;

    /**
     * List of MediaAsset(s) to display in the view
     */
    private MediaAssetList mediaAssetList = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment.
     */
    public MedialistFragment() {
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param mediaAssetList AssetList whose file holds the MediaAssetList to display in the view
     *
     * @return A new instance of fragment MedialistFragment.
     */
    public static MedialistFragment newInstance(AssetList mediaAssetList) {
        // Only the absolute path goes into the arguments, and onCreate loads the list again from
        // that path. Creating a new instance also clears the static toast flag, so the playlist
        // hint can be shown once more.
        MedialistFragment fragment = new MedialistFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_ASSET_PATH, mediaAssetList.getAbsolutePath());
        toastInfoShown = false;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Initialize the fragment
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments, a missing path or a file that cannot be found all leave
        // mediaAssetList null. The not-found case is only logged, not rethrown.
        if (getArguments() != null) {
            String mediaAssetListPath = getArguments().getString(EXTRA_ASSET_PATH);
            if(mediaAssetListPath != null) {
                try {
                    // load the list from the given path
                    mediaAssetList = new MediaAssetList(mediaAssetListPath);
                } catch (FileNotFoundException ex) {
                    Log.e(TAG, String.format("MediaAssetList not found '%s'", mediaAssetListPath));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.medialist_fragment, container, false);
        // Without its list the screen stays empty.
        if (mediaAssetList == null)
            return view;

        RecyclerView list = view.findViewById(R.id.list_media);
        list.setItemAnimator(new DefaultItemAnimator());
        final ImageView sponsorView = view.findViewById(R.id.sponsor_image);
        // This list backs the adapter. The adapter keeps this same instance and populateList
        // changes it in place, so it must not be replaced by a new list.
        final List<Map<String, Object>> visualPlaylist = new ArrayList<Map<String, Object>>();

        // set up the RecyclerView
        final RecyclerView.Adapter adapter = new CustomMediaAssetsRecyclerViewAdapter(view.getContext(), visualPlaylist, mediaAssetList);
        Log.v(TAG, String.format("Filling visual playlist with playlist 0 from %d playlists of %d audios",
                        mediaAssetList.playlists.size(), mediaAssetList.audioAssets.size()));


        // With several playlists, nothing is filled here. The list is first populated when the
        // Spinner reports its initial selection at position 0. With exactly one playlist it is
        // filled directly. With none, the list stays empty and the spinner is not made visible.
        if (mediaAssetList.playlists.size() > 1) {
            Spinner categorySpinner = view.findViewById(R.id.category_spinner);
            // bind selection to respective playlists
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position is used as the playlist index. This holds because the
                    // spinner items below are added in the order of mediaAssetList.playlists.
                    initPlaylist(sponsorView, visualPlaylist, adapter, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // nothing to do here
                }
            });

            // fill spinner with playlists
            List<String> categorySpinnerItems = new ArrayList<String>();
            for (MediaAssetList.Playlist playlist : mediaAssetList.playlists)
                categorySpinnerItems.add(playlist.title);
            ArrayAdapter categorySpinnerAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, categorySpinnerItems);
            categorySpinner.setAdapter(categorySpinnerAdapter);
            categorySpinner.setVisibility(View.VISIBLE);

            // The flag is static, so the hint appears once across views and instances until
            // newInstance resets it.
            if (!MedialistFragment.toastInfoShown) {
                Toast.makeText(getActivity().getApplicationContext(), "Wählen Sie über den roten Pfeil weitere Guides aus.", Toast.LENGTH_LONG).show();
                MedialistFragment.toastInfoShown = true;
            }
        }
        else if (mediaAssetList.playlists.size() == 1)
        {
            initPlaylist(sponsorView, visualPlaylist, adapter, 0);
        }

        // set layout manager
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        // set adapter
        list.setAdapter(adapter);

        return view;
    }

    /**
     * Switches the shown content to the playlist at index playlistID. Sponsor and rows are updated
     * before notifyDataSetChanged, so the adapter redraws from the refilled list. An index outside
     * the playlists makes get throw.
     */
    private void initPlaylist(ImageView sponsorView, List<Map<String, Object>> visualPlaylist, RecyclerView.Adapter adapter, int playlistID) {
        MediaAssetList.Playlist playlist = mediaAssetList.playlists.get(playlistID);
        initSponsor(sponsorView, playlist);
        populateList(visualPlaylist, playlist);
        adapter.notifyDataSetChanged();
    }

    private void initSponsor(ImageView sponsorView, MediaAssetList.Playlist playlist) {
        // sponsoring logo
        if (sponsorView != null) {
            // Hidden first so a playlist without a usable logo does not keep the previous
            // playlist's logo. It is shown again only if the file exists and decodes to a bitmap.
            sponsorView.setVisibility(View.GONE);
            if (playlist.sponsor != null && playlist.sponsor.exists()) {
                Bitmap sponsorBitmap = BitmapFactory.decodeFile(playlist.sponsor.getAbsolutePath());
                if (sponsorBitmap != null) {
                    sponsorView.setImageBitmap(sponsorBitmap);
                    sponsorView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void populateList(List<Map<String, Object>> visualPlaylist, MediaAssetList.Playlist playlist) {
        // Clearing in place keeps the list instance that the adapter shares.
        visualPlaylist.clear();

        for (MediaAssetList.MediaAsset audio : playlist.mediaAssets) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("playlist", playlist);
            item.put("audio_asset", audio);
            item.put("title", audio.title);
            item.put("description", audio.description);
            // Duration, its accessible description and the thumbnail are added only for audio
            // assets. Other assets give rows without these keys, and onBindViewHolder checks
            // containsKey before using them.
            if(audio instanceof MediaAssetList.AudioAsset) {
                MediaAssetList.AudioAsset audioAsset = (MediaAssetList.AudioAsset)audio;
                String durationString = getString(R.string.duration_unknown);
                String accessibleDurationString = getString(R.string.duration_description_unknown);
                // duration is in milliseconds, and a value of zero or below keeps the "unknown"
                // texts. Example: 125000 ms gives 125000 / 60000 = 2 minutes and (125000 % 60000)
                // / 1000 = 5 seconds.
                if (audioAsset.duration > 0) {
                    int minutes = audioAsset.duration / (1000 * 60);
                    int seconds = (audioAsset.duration % (1000 * 60)) / 1000;
                    durationString = String.format(getString(R.string.duration_format), minutes, seconds);
                    accessibleDurationString = String.format(getString(R.string.duration_description_format), minutes, seconds);
                }
                item.put("duration", durationString);
                item.put("duration_description", accessibleDurationString);
                item.put("thumbnail", audioAsset.thumbnail);
            }
            visualPlaylist.add(item);
        }
    }

    /**
     * {@link RecyclerView.Adapter} that can display a {@link MediaAssetList.MediaAsset}.
     */
    public static class CustomMediaAssetsRecyclerViewAdapter
            extends RecyclerView.Adapter<CustomMediaAssetsRecyclerViewAdapter.ViewHolder> {

        /**
         * The same list instance the fragment refills; rows are read from it by position, and
         * getItemCount is its size.
         */
        private List<Map<String, Object>> mValues;

        private MediaAssetList mMediaAssets;

        /**
         * Resource id of the theme's selectableItemBackground, resolved once in the constructor
         * and set on every inflated row.
         */
        private int mBackground;
        private final TypedValue mTypedValue = new TypedValue();

        public CustomMediaAssetsRecyclerViewAdapter(Context context, List<Map<String, Object>> items, MediaAssetList mediaAssets) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = items;
            mMediaAssets = mediaAssets;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.medialist_defaultitem, parent, false);
            view.setBackgroundResource(mBackground);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            Map<String, Object> item = mValues.get(position);
            // The holder keeps the row's playlist and audio asset, and the click listener reads
            // them at tap time, so a reused holder always acts on its latest binding. A non-audio
            // asset is stored as null.
            holder.mBoundPlaylist = (MediaAssetList.Playlist)item.get("playlist");
            holder.mBoundAudioAsset = item.get("audio_asset") instanceof MediaAssetList.AudioAsset ? (MediaAssetList.AudioAsset)item.get("audio_asset") : null;
            holder.mTitleView.setText((String)item.get("title"));
            holder.mDescriptionView.setText((String)item.get("description"));

            if (item.containsKey("thumbnail")) {
                AssetList.Asset thumbnailAsset = (AssetList.Asset) item.get("thumbnail");
                // A reused row without thumbnail must not keep the previous one.
                holder.mThumbnailView.setImageURI(thumbnailAsset != null ? Uri.fromFile(thumbnailAsset) : null);
            }
            if (item.containsKey("duration"))
                holder.mDurationView.setText((String)item.get("duration"));
            if (item.containsKey("duration_description"))
                holder.mDurationView.setContentDescription((String)item.get("duration_description"));

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    try
                    {
                        // A row without playlist or audio asset, such as a non-audio item, only
                        // logs the error and starts nothing.
                        if(holder.mBoundPlaylist == null)
                            throw new NullPointerException("could not infer selected playlist");
                        if(holder.mBoundAudioAsset == null)
                            throw new NullPointerException("could not infer selected audio asset");

                        // Playback is started in the service before the player screen is shown,
                        // and both get the same asset list, playlist and asset.
                        AudioplayerService.startService(context, mMediaAssets, holder.mBoundPlaylist, holder.mBoundAudioAsset);
                        AudioplayerActivity.showActivity(context, mMediaAssets, holder.mBoundPlaylist, holder.mBoundAudioAsset);
                    }
                    catch (NullPointerException ex)
                    {
                        Log.e(TAG, "Got NullPointerException in onListItemClick(): " + ex.getMessage());
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mTitleView;
            public final TextView mDescriptionView;
            public final TextView mDurationView;
            public final ImageView mThumbnailView;
            public MediaAssetList.Playlist mBoundPlaylist;
            public MediaAssetList.AudioAsset mBoundAudioAsset;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mTitleView = view.findViewById(R.id.text_track_title);
                mDescriptionView = view.findViewById(R.id.text_track_subtitle);
                mDurationView = view.findViewById(R.id.text_duration);
                mThumbnailView = view.findViewById(R.id.image_thumbnail);
            }

            @Override
            public String toString() {
                // Adds the row's title and description to the default holder text for logging.
                return String.format("%s '%s - %s'", super.toString(), mTitleView.getText(), mDescriptionView.getText());
            }
        }
    }
}
