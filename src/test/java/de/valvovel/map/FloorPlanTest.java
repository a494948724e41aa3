/*
 * Drives the floor plan of the st_aposteln site under Robolectric: opening it from the menu,
 * switching levels with the spinner and tapping the plan at given pixels of its image. The tap
 * helper maps image pixels through the drawable's scaling, the image matrix and the scroll offset,
 * so the same coordinates mean the same spot at any screen density. Each test first waits in
 * settled until the view is at its minimum horizontal scroll, because taps are computed from the
 * current scroll. Results are read from services and activities Robolectric recorded, or from a
 * listener given to SimpleMapFragment.newInstance; one test checks how malformed map entries in a
 * site list are handled.
 */
package de.valvovel.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.valvovel.datamanager.AssetList;
import de.valvovel.mediaplayer.AudioplayerActivity;
import de.valvovel.mediaplayer.AudioplayerFragment;
import de.valvovel.mediaplayer.AudioplayerService;
import de.valvovel.mediaplayer.MedialistTest;
import de.valvovel.romanische_kirchen.AppTest;
import de.valvovel.romanische_kirchen.MainActivity;
import de.valvovel.romanische_kirchen.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {

    /**
     * Waits for the level's scroll position, which the fragment restores from a thread.
     */
    private static ScrollImageView settled(View root) throws InterruptedException {
        ScrollImageView map = root.findViewById(R.id.map_view);
        // Polls at most 100 times with 10 ms sleeps, about one second, running the main looper
        // between polls; the view is returned even if it never settles.
        for (int i = 0; i < 100 && map.getScrollX() != map.getMinScrollX(); i++) {
            Thread.sleep(10);
            AppTest.idle();
        }
        return map;
    }

    /**
     * Taps the floor plan where it shows the given pixel of its image.
     */
    private static void tap(ScrollImageView map, float x, float y) {
        Drawable image = map.getDrawable();
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        // Bitmap pixels are first scaled to the drawable's intrinsic size, which can differ from
        // the bitmap's size. For example, with a 400-pixel-wide bitmap and an intrinsic width of
        // 200, x = 205 becomes 102.5.
        float[] point = {x * image.getIntrinsicWidth() / bitmap.getWidth(), y * image.getIntrinsicHeight() / bitmap.getHeight()};
        // The image matrix then maps drawable coordinates to the view's content coordinates.
        map.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // Touch events are relative to the view, so the scroll offset is taken off.
        float viewX = point[0] - map.getScrollX();
        float viewY = point[1] - map.getScrollY();
        // A down and an up at the same point, 50 ms apart, make one tap.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, viewX, viewY, 0));
    }

    @Test
    public void floorPlanSwitchesLevelsAndATapOnAPointPlaysItsTrack() throws Exception {
        MainActivity activity = AppTest.startWithSite("st_aposteln").get();
        MedialistTest.selectSite("st_aposteln");
        AppTest.menu(activity, R.id.menu_floor_plan);
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        ScrollImageView map = settled(root);
        Spinner levels = root.findViewById(R.id.category_spinner);
        assertEquals(View.VISIBLE, levels.getVisibility());
        assertEquals("Erdgeschoss", levels.getItemAtPosition(0));

        tap(map, 0, 150);
        // Robolectric's getNextStartedService removes the intent it returns, so each check sees
        // only services started since the previous read.
        assertNull("a tap far from every point starts nothing", shadowOf(AppTest.app()).getNextStartedService());
        // 205, 275 lies on the ground floor's point for eingang.wav. The hit starts
        // AudioplayerService with track 0 and opens AudioplayerActivity.
        tap(map, 205, 275);
        Intent service = shadowOf(AppTest.app()).getNextStartedService();
        assertEquals(AudioplayerService.class.getName(), service.getComponent().getClassName());
        assertEquals("eingang.wav is the first track", 0, service.getIntExtra(AudioplayerFragment.EXTRA_TRACK_INDEX, -1));
        assertEquals(AudioplayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Drawable groundFloor = map.getDrawable();
        // Selecting the second level loads another image; idling lets the selection be handled
        // before the drawables are compared.
        levels.setSelection(1);
        AppTest.idle();
        assertNotSame(groundFloor, map.getDrawable());
        // On that level, 200, 150 lies on the point of apsis.wav, the second track.
        tap(map, 200, 150);
        assertEquals("apsis.wav is the second track", 1, shadowOf(AppTest.app()).getNextStartedService()
                .getIntExtra(AudioplayerFragment.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void onADenseScreenATapWhereThePlanShowsAPointPlaysIt() throws Exception {
        MainActivity activity = AppTest.startWithSite("st_aposteln").get();
        MedialistTest.selectSite("st_aposteln");
        AppTest.menu(activity, R.id.menu_floor_plan);
        ScrollImageView map = settled(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView());

        // On an xhdpi screen the entrance is still hit at its image pixels 200, 280, while half of
        // them, 100, 140, misses every point.
        tap(map, 100, 140);
        assertNull("half the coordinates of the entrance is beside every point", shadowOf(AppTest.app()).getNextStartedService());
        tap(map, 200, 280);
        assertEquals(0, shadowOf(AppTest.app()).getNextStartedService().getIntExtra(AudioplayerFragment.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void withoutMediaAListenerLearnsWhetherAPointWasHit() throws Exception {
        MainActivity activity = AppTest.startWithSite("st_aposteln").get();
        List<Object> results = new ArrayList<>();
        // The fragment is built directly for level 0 with results::add as listener, so taps report
        // a boolean and start no playback.
        SimpleMapFragment fragment = SimpleMapFragment.newInstance(new AssetList(AppTest.files("assets/sites/st_aposteln").getPath()), 0, results::add);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        AppTest.idle();
        ScrollImageView map = settled(fragment.getView());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.category_spinner).getVisibility());

        // 200, 40 hits a point and 0, 150 hits none, so the listener gets true, then false, in tap
        // order.
        tap(map, 200, 40);
        tap(map, 0, 150);
        assertEquals(List.of(true, false), results);
        assertNull(shadowOf(AppTest.app()).getNextStartedService());
    }

    @Test
    public void aPlanListKeepsItsGoodMapsAndAMissingListShowsNoPlan() throws Exception {
        MainActivity activity = AppTest.startWithSite("st_aposteln").get();
        // Copies the site list and changes it in three ways: a point on krypta.png becomes a
        // string instead of an object, a new map thumb.png has a null coordinate, and a map entry
        // broken.png is a number.
        File source = AppTest.files("assets/sites/st_aposteln.json");
        JsonObject json = JsonParser.parseString(FileUtils.readFileToString(source, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject maps = json.getAsJsonObject("maps");
        maps.getAsJsonObject("krypta.png").getAsJsonObject("points_of_interest").addProperty("apsis.wav", "no point");
        maps.add("thumb.png", JsonParser.parseString("{\"title\": \"Dach\", \"points_of_interest\": {\"eingang.wav\": {\"coordinates\": [null, 3]}}}"));
        maps.addProperty("broken.png", 5);
        FileUtils.writeStringToFile(AppTest.files("assets/sites/changed.json"), json.toString(), StandardCharsets.UTF_8);
        // Like the AssetList paths, the path is given without .json.
        SimpleMapAssetList plans = new SimpleMapAssetList(AppTest.files("assets/sites/changed").getPath());
        // Although the floor plan test shows at least two levels, after these changes the list
        // keeps a single map, titled Erdgeschoss.
        assertEquals(1, plans.maps.size());
        assertEquals("Erdgeschoss", plans.maps.get(0).second.title);

        SimpleMapFragment fragment = SimpleMapFragment.newInstance(new AssetList(AppTest.files("assets/sites/changed").getPath()), 0, null);
        // The list is deleted after newInstance but before the fragment's view is created, and the
        // plan is then expected to show no image.
        assertTrue(AppTest.files("assets/sites/changed.json").delete());
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        AppTest.idle();
        assertNull(((ScrollImageView) fragment.getView().findViewById(R.id.map_view)).getDrawable());
    }
}
