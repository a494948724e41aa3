/*
 * Shows an audio player screen for one track of a playlist. showActivity packs the asset list,
 * playlist and track into intent extras, and onCreate reads them back as a file path and two
 * indices. The path is loaded into a MediaAssetList only to put the track's title in the toolbar.
 * Playback itself is handled by an AudioplayerFragment that receives the intent's extras
 * unchanged. When onStatusChanged reports that playback has completed, the activity finishes
 * itself.
 */
package de.valvovel.mediaplayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.valvovel.datamanager.MediaAssetList;

import java.io.FileNotFoundException;

public class AudioplayerActivity extends AppCompatActivity implements AudioplayerService.OnStatusChangedListener {

    public static final String TAG = AudioplayerActivity.class.getCanonicalName();


    /**
     * The extras come from AudioplayerFragment.serializeArguments. onCreate reads them back under
     * the fragment's keys and hands the same bundle to the fragment.
     */
    private static Intent createActivityIntentFromAudioAsset(Context context, MediaAssetList assetList, MediaAssetList.Playlist playlistSelected, MediaAssetList.AudioAsset audioAssetSelected)
    {
        Intent intent = new Intent(context, AudioplayerActivity.class);
        intent.putExtras(AudioplayerFragment.serializeArguments(assetList, playlistSelected, audioAssetSelected));

        return intent;
    }

    /**
     * Starts this activity for the given audio asset.
     *
     * @param context           - app context
     * @param assetList         - entire media asset list to locate the asset in
     * @param playlistSelected  - the playlist where the selected audio asset is in
     * @param audioAssetSelected - the audio asset to play
     */
    public static void showActivity(Context context, MediaAssetList assetList, MediaAssetList.Playlist playlistSelected, MediaAssetList.AudioAsset audioAssetSelected)
    {
        // Both titles are read for the log, so neither the playlist nor the asset may be null.
        Log.v(TAG, String.format("showActivity() got audio asset with title '%s' in playlist '%s'",
                audioAssetSelected.title, playlistSelected.title));

        context.startActivity(
                createActivityIntentFromAudioAsset(context, assetList, playlistSelected, audioAssetSelected));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer_activity);

        MediaAssetList assetList = null;
        MediaAssetList.Playlist selectedPlaylist = null;
        MediaAssetList.AudioAsset selectedAudioAsset = null;

        final Intent intent = getIntent();
        String pathToAssetList = intent.getStringExtra(AudioplayerFragment.EXTRA_PATH_TO_MEDIA_ASSET_LIST);
        // Both indices default to -1 when the extra is absent.
        int playlistIndex = intent.getIntExtra(AudioplayerFragment.EXTRA_PLAYLIST_INDEX, -1);
        int assetIndex = intent.getIntExtra(AudioplayerFragment.EXTRA_TRACK_INDEX, -1);

        Log.v(TAG, String.format("onCreate() got audio asset index '%d' in playlist '%d'",
                assetIndex, playlistIndex));

        String assetTitle = getString(R.string.title_audioplayer_activity);

        // The list is loaded only with a non-empty path and both indices present; a track index of
        // -1, for example, skips loading and leaves the toolbar showing the default activity
        // title.
        if(pathToAssetList != null && !pathToAssetList.isEmpty() && (playlistIndex != -1) && (assetIndex != -1))
        {
            // Failures here are only logged: an index beyond the loaded list or a missing list
            // file leaves assetTitle at the default, and the fragment is still created below.
            try {
                assetList = new MediaAssetList(pathToAssetList);
                selectedPlaylist = assetList.playlists.get(playlistIndex);
                // Playlist entries are cast to AudioAsset, so the track index has to point at an
                // audio entry.
                selectedAudioAsset = (MediaAssetList.AudioAsset) selectedPlaylist.mediaAssets.get(assetIndex);
                assetTitle = selectedAudioAsset.title;
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "Got IndexOutOfBoundsException in onCreate(): " + e.getMessage());
            } catch (FileNotFoundException e) {
                Log.e(TAG, "AssetList could not be found '"+pathToAssetList+"'");
            }
        }


        Toolbar toolbar = findViewById(R.id.audioplayer_toolbar);
        toolbar.setTitle(assetTitle);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would put a second player into the container.
        if(savedInstanceState == null)
        {

            AudioplayerFragment fragment = new AudioplayerFragment();
            fragment.setArguments(getIntent().getExtras());
            getFragmentManager().beginTransaction().add(R.id.audioplayer_fragment_container, fragment).commit();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home)
        {
            // The toolbar's Up arrow acts like Back and returns to whichever screen started this
            // activity, not to a fixed parent.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStatusChanged(AudioplayerService player, AudioplayerService.Status status) {
        // Only completion ends the activity; every other status is ignored here.
        if(status == AudioplayerService.Status.PLAYBACK_COMPLETED)
        {
            Log.v(TAG, "finishing because playback has ended");
            finish();
        }
    }
}
