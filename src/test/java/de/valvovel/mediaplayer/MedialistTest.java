/*
 * Checks the audio-guide list screen and how a site's media list is read from disk. Tests start
 * the app with St. Aposteln downloaded and select it through the local broadcast the map sends,
 * then read the playlist spinner and the RecyclerView of tracks. Others edit the site's JSON
 * before it is read, to see how missing or broken entries are handled. PlayerTest reuses
 * selectSite to reach the list it taps.
 */
package de.valvovel.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.valvovel.datamanager.AssetList;
import de.valvovel.datamanager.MediaAssetList;
import de.valvovel.map.GoogleMapsFragment;
import de.valvovel.romanische_kirchen.AppTest;
import de.valvovel.romanische_kirchen.MainActivity;
import de.valvovel.romanische_kirchen.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MedialistTest {

    /**
     * Selects a site the way the map does.
     */
    public static void selectSite(String siteId) {
        // The site id travels as an extra; the idle afterwards lets the receiver swap in the media
        // list before callers look for it.
        LocalBroadcastManager.getInstance(AppTest.app()).sendBroadcast(
                new Intent(GoogleMapsFragment.ACTION_SELECT_SITE).putExtra(GoogleMapsFragment.ARG_SELECTED_SITE, siteId));
        AppTest.idle();
    }

    @Test
    public void audioGuideListsThePlaylistsAndATapPlaysTheTrack() throws Exception {
        MainActivity activity = AppTest.startWithSite("st_aposteln").get();
        selectSite("st_aposteln");
        RecyclerView list = activity.findViewById(R.id.list_media);
        Spinner playlists = activity.findViewById(R.id.category_spinner);

        assertEquals(View.VISIBLE, playlists.getVisibility());
        // St. Aposteln has two playlists, and the toast points the user at the spinner to reach
        // the second.
        assertEquals(2, playlists.getCount());
        assertEquals("Wählen Sie über den roten Pfeil weitere Guides aus.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sponsor_image).getVisibility());
        // The first playlist holds two tracks; row 0 is the entrance, lasting 0:02 and carrying a
        // thumbnail.
        assertEquals(2, list.getAdapter().getItemCount());
        View entrance = AppTest.row(list, 0);
        assertEquals("Eingang", AppTest.text(entrance, R.id.text_track_title));
        assertEquals("Das Westportal", AppTest.text(entrance, R.id.text_track_subtitle));
        assertEquals("0:02", AppTest.text(entrance, R.id.text_duration));
        assertNotNull(((ImageView) entrance.findViewById(R.id.image_thumbnail)).getDrawable());

        playlists.setSelection(1);
        AppTest.idle();
        // The second playlist is the sign-language tour, with one entry and no sponsor image.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Führung in Gebärdensprache", AppTest.text(AppTest.row(list, 0), R.id.text_track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.sponsor_image).getVisibility());

        playlists.setSelection(0);
        AppTest.idle();
        // Back on playlist 0, tapping row 1 starts the audio service and the player screen; the -1
        // defaults make a missing extra fail the check.
        AppTest.row(list, 1).performClick();
        Intent service = shadowOf(AppTest.app()).getNextStartedService();
        assertEquals(AudioplayerService.class.getName(), service.getComponent().getClassName());
        assertEquals(0, service.getIntExtra(AudioplayerFragment.EXTRA_PLAYLIST_INDEX, -1));
        assertEquals(1, service.getIntExtra(AudioplayerFragment.EXTRA_TRACK_INDEX, -1));
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioplayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra(AudioplayerFragment.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void aRowReusedForATrackWithoutThumbnailShowsNone() throws Exception {
        MainActivity activity = AppTest.startWithSite("st_aposteln").get();
        File source = AppTest.files("assets/sites/st_aposteln.json");
        JsonObject json = JsonParser.parseString(FileUtils.readFileToString(source, StandardCharsets.UTF_8)).getAsJsonObject();
        // Only eingang.wav, the track at position 0, loses its thumbnail, and the file is
        // rewritten before selectSite reads it.
        json.getAsJsonObject("audio_assets").getAsJsonObject("eingang.wav").remove("thumbnail");
        FileUtils.writeStringToFile(source, json.toString(), StandardCharsets.UTF_8);
        selectSite("st_aposteln");
        RecyclerView list = activity.findViewById(R.id.list_media);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Binding one holder first to the track with a thumbnail and then to the one without
        // mimics recycling: the second bind must clear the image, not keep the earlier one.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 1);
        assertNotNull(((ImageView) row.itemView.findViewById(R.id.image_thumbnail)).getDrawable());
        adapter.onBindViewHolder(row, 0);
        assertNull(((ImageView) row.itemView.findViewById(R.id.image_thumbnail)).getDrawable());
    }

    @Test
    public void aGuideWhoseListIsGoneShowsAnEmptyList() throws Exception {
        MainActivity activity = AppTest.startWithSite("st_aposteln").get();
        // The AssetList is made while the JSON still exists; deleting it next leaves the fragment
        // without a list when it builds its view, so no adapter is set.
        MedialistFragment guide = MedialistFragment.newInstance(new AssetList(AppTest.files("assets/sites/st_aposteln").getPath()));
        assertTrue(AppTest.files("assets/sites/st_aposteln.json").delete());
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, guide).commitNow();
        assertNull(((RecyclerView) activity.findViewById(R.id.list_media)).getAdapter());
    }

    @Test
    public void aListKeepsVideosWithoutImagesAndDropsOnlyBrokenEntries() throws Exception {
        File source = new File("stubs/content/de/sites/st_aposteln.json");
        JsonObject json = JsonParser.parseString(FileUtils.readFileToString(source, StandardCharsets.UTF_8)).getAsJsonObject();
        // Four edits: the video loses its images, eingang.wav gets a null image entry, playlist 1
        // loses its audio list, and a sign-language playlist holding only apsis.wav is appended.
        json.getAsJsonObject("video_assets").getAsJsonObject("https://vimeo.com/76979871").remove("image_assets");
        json.getAsJsonObject("audio_assets").getAsJsonObject("eingang.wav").getAsJsonArray("image_assets").add(JsonNull.INSTANCE);
        JsonArray playlists = json.getAsJsonArray("playlists");
        playlists.get(1).getAsJsonObject().remove("audio_assets");
        JsonObject noVideos = JsonParser.parseString("{\"title\": \"Leer\", \"type\": \"Gebärdensprache\", \"audio_assets\": [\"apsis.wav\"]}").getAsJsonObject();
        playlists.add(noVideos);
        File list = AppTest.files("assets/sites/changed.json");
        FileUtils.writeStringToFile(list, json.toString(), StandardCharsets.UTF_8);

        // The path is given without .json; the reader opens the JSON beside it, as the deletion
        // test shows.
        MediaAssetList read = new MediaAssetList(AppTest.files("assets/sites/changed").getPath());
        // The imageless video is kept, eingang.wav is dropped for its null image, the appended
        // playlist is not kept, and playlist 1 still leads with its video.
        assertEquals(1, read.videoAssets.size());
        assertEquals(Collections.singleton("apsis.wav"), read.audioAssets.keySet());
        assertEquals(2, read.playlists.size());
        assertEquals("Führung in Gebärdensprache", read.playlists.get(1).mediaAssets.get(0).title);
    }
}
