/*
 * Robolectric tests of the pop-over dialog, which is reached in two ways. Clicking the map
 * screen's floating button opens the two-page legend: it stays on its first page, hides the extra
 * buttons, and reports button 0 when dismissed. A pop-over built directly with two images and two
 * extra buttons slides every five seconds of simulated time, wraps to page 0, pauses while a touch
 * is down, and labels its buttons from the given string resources. A pressed button closes the
 * dialog and logs its number, which reported() looks up.
 */
package de.valvovel.popover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import de.valvovel.map.GoogleMapsFragment;
import de.valvovel.map.MapRenderer;
import de.valvovel.romanische_kirchen.AppTest;
import de.valvovel.romanische_kirchen.MainActivity;
import de.valvovel.romanische_kirchen.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PopOverTest {

    private static View child(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * True when any entry under MainActivity's canonical class name is exactly "Legend closed with
     * button N". The log builds up over a test, so a match does not show that it was the latest
     * entry.
     */
    private static boolean reported(int button) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MainActivity.class.getCanonicalName())) {
            if (item.msg.equals("Legend closed with button " + button)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mapLegendButtonOpensThePopOverAndDismissReportsZero() throws Exception {
        MainActivity activity = AppTest.start().get();
        AppTest.menu(activity, R.id.menu_map);
        GoogleMapsFragment map = (GoogleMapsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Gives the fragment a map from MapRenderer so it runs its map-ready path before the
        // button is clicked.
        map.onMapReady(new MapRenderer().map);
        child((ViewGroup) map.getView(), FloatingActionButton.class).performClick();
        // Runs the pending dialog transaction, without which findFragmentByTag below would find
        // nothing.
        AppTest.idle();

        View page = activity.getSupportFragmentManager().findFragmentByTag("map_legend_dialog").getView();
        ViewPager pager = page.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.indicator).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.add_button_1).getVisibility());
        // Five seconds is one sliding step in the second test, so staying on page 0 here shows the
        // legend has no timer.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("the legend does not slide by itself", 0, pager.getCurrentItem());

        page.findViewById(R.id.dismiss_button).performClick();
        AppTest.idle();
        // After the dismiss click and an idle, the dialog is gone from the fragment manager.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("map_legend_dialog"));
        assertTrue(reported(0));
    }

    @Test
    public void popOverSlidesEveryFiveSecondsPausesOnTouchAndReportsItsButtons() {
        MainActivity activity = AppTest.start().get();
        ArrayList<Integer> images = new ArrayList<>(Arrays.asList(R.drawable.legend_with_audio, R.drawable.legend_without_audio));
        // The two label resources in the array become add_button_1 and add_button_2, in that
        // order.
        PopOverFragment.newInstance(images, R.string.close_legend_popover, new int[] {R.string.menu_map, R.string.menu_events})
                .show(activity.getSupportFragmentManager(), "popover");
        AppTest.idle();
        View page = activity.getSupportFragmentManager().findFragmentByTag("popover").getView();
        ViewPager pager = page.findViewById(R.id.view_pager);

        // With two pages, each five-second step alternates the page: 0 to 1 here, then 1 back to
        // 0.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, pager.getCurrentItem());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("the last page wraps to the first", 0, pager.getCurrentItem());

        long now = SystemClock.uptimeMillis();
        // A move event with no preceding down still counts as a touch, and ten seconds, two steps'
        // worth, pass without a slide.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0));
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("a touch pauses the sliding", 0, pager.getCurrentItem());
        // After the finger lifts, 15 seconds give three steps from page 0 (1, 0, 1), so page 1 is
        // expected.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("lifting the finger resumes it", 1, pager.getCurrentItem());

        // The labels are the German texts of menu_map and menu_events, since the app starts in
        // "de".
        assertEquals("Karte", ((Button) page.findViewById(R.id.add_button_1)).getText().toString());
        assertEquals("Veranstaltungen", ((Button) page.findViewById(R.id.add_button_2)).getText().toString());
        page.findViewById(R.id.add_button_2).performClick();
        AppTest.idle();
        // The extra buttons report 1 and 2; 0 is kept for the dismiss button, as the first test
        // shows.
        assertTrue(reported(2));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("popover"));
    }
}
