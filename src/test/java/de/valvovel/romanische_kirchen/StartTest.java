/*
 * Robolectric tests of app start. The first start extracts the bundled content into the files
 * folder, stores the build's version code and the language "de", and shows the start page. Later
 * starts extract again only when a file no longer matches. The start page's slider, figure and
 * audio are covered, as are its state across recreation, unreadable or missing files, and app
 * links that replace it with other screens. Each test starts through AppTest.start, which resets
 * the static state that would otherwise carry over between tests.
 */
package de.valvovel.romanische_kirchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import de.valvovel.cards.CardsFragment;
import de.valvovel.datamanager.AssetList;
import de.valvovel.datamanager.DatamanagerApplication;
import de.valvovel.mediaplayer.MedialistFragment;
import de.valvovel.romanische_kirchen.utils.PreferencesUtils;
import de.valvovel.startpage.StartPageFragment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartExtractsTheContentAndShowsTheStartPage() {
        MainActivity activity = AppTest.start().get();
        Application app = AppTest.app();

        assertTrue(AppTest.files("assets.json").isFile());
        assertTrue(AppTest.files("assets/startpage/slide1.png").isFile());
        assertEquals(BuildConfig.VERSION_CODE, PreferencesUtils.getVersionCode(app));
        assertEquals("de", DatamanagerApplication.getCurrentLanguage(app));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof StartPageFragment);
    }

    @Test
    public void laterStartsExtractOnlyWhenTheContentIsInconsistent() throws Exception {
        // A full start and teardown finishes the first extraction before the marker is placed.
        AppTest.start().pause().stop().destroy();
        // The marker is not part of the bundled content, so it survives only if the assets folder
        // is left alone.
        File marker = AppTest.files("assets/marker");
        assertTrue(marker.createNewFile());

        AppTest.start().pause().stop().destroy();
        assertTrue("unchanged content is kept", marker.exists());

        // Overwriting the slide with six bytes of text makes the extracted content inconsistent.
        try (FileWriter writer = new FileWriter(AppTest.files("assets/startpage/slide1.png"))) {
            writer.write("broken");
        }
        AppTest.start();
        assertFalse("inconsistent content is extracted again", marker.exists());
        // The slide has its bundled length again instead of the six bytes written.
        assertEquals(102, AppTest.files("assets/startpage/slide1.png").length());
    }

    @Test
    public void startPageSlidesEveryFourSecondsAndTheFigurePlaysItsAudioUntilTappedAgain() {
        MainActivity activity = AppTest.start().get();
        ImageSwitcher slider = activity.findViewById(R.id.image_switcher);
        View figure = activity.findViewById(R.id.image_emma);
        View page = activity.findViewById(R.id.fragment_container);

        int shown = slider.getDisplayedChild();
        // Four seconds of simulated time are one slider step, so the displayed child changes.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNotEquals(shown, slider.getDisplayedChild());
        // The figure ends at a tenth of the page width, within one pixel.
        assertEquals("the figure has moved into place", page.getWidth() * 0.1f, figure.getTranslationX(), 1f);

        String audio = AppTest.files("assets/startpage/emma.wav").getAbsolutePath();
        // Registers a 1500 ms media entry for the extracted file so the shadow player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(1500, 0));
        StartPageFragment startPage = (StartPageFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        figure.performClick();
        // The player is held in a private field and is read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(startPage, "mMediaPlayer");
        assertTrue(player.isPlaying());
        figure.performClick();
        // A second tap stops the audio and clears the field.
        assertNull(ReflectionHelpers.getField(startPage, "mMediaPlayer"));

        figure.performClick();
        player = ReflectionHelpers.getField(startPage, "mMediaPlayer");
        AppTest.menu(activity, R.id.menu_events);
        // The third tap starts a new player; switching to the events screen must release it, which
        // the shadow shows as state END.
        assertEquals("leaving the page ends its audio", ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(player)).getState());
    }

    @Test
    public void theStartPageKeepsItsImageWhenTurnedAndCopesWithMissingFiles() throws Exception {
        ActivityController<MainActivity> controller = AppTest.start();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // One four-second step moves the image index from 0 to 1.
        assertEquals(1, (int) ReflectionHelpers.getField(controller.get().getFragmentManager().findFragmentById(R.id.fragment_container), "mCurrentImageIndex"));
        controller.recreate();
        AppTest.idle();
        StartPageFragment startPage = (StartPageFragment) controller.get().getFragmentManager().findFragmentById(R.id.fragment_container);
        // After recreation the new fragment starts at the saved index instead of 0.
        assertEquals("the turned page shows the same image", 1, (int) ReflectionHelpers.getField(startPage, "mCurrentImageIndex"));

        String audio = AppTest.files("assets/startpage/emma.wav").getAbsolutePath();
        // Makes setting the data source throw, so the tap must leave no player behind and must not
        // crash.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio), new IOException("unreadable"));
        controller.get().findViewById(R.id.image_emma).performClick();
        assertNull(ReflectionHelpers.getField(startPage, "mMediaPlayer"));

        // The fragment gets its asset list before startpage.json is deleted, so it is attached and
        // ticked with that file gone; it must stay added.
        StartPageFragment withoutList = StartPageFragment.newInstance(new AssetList(AppTest.files("assets/startpage").getPath()));
        assertTrue(AppTest.files("assets/startpage.json").delete());
        controller.get().getFragmentManager().beginTransaction().replace(R.id.fragment_container, withoutList).commitNow();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(withoutList.isAdded());
    }

    @Test
    public void appLinksOpenTheScreenTheyName() throws Exception {
        // Installs the st_aposteln site package so that a link to it has content to open.
        ActivityController<MainActivity> controller = AppTest.startWithSite("st_aposteln");
        MainActivity activity = controller.get();
        DatamanagerApplication app = (DatamanagerApplication) activity.getApplication();

        // handleURL starts an activity intent, and deliverLink hands it to the running single-top
        // activity as a new intent.
        app.handleURL(new URL(DatamanagerApplication.getBaseURL() + "sites/st_aposteln"));
        AppTest.deliverLink(controller);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MedialistFragment);
        // Opening the media list also removes the start page from the platform fragment manager.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_container));

        app.handleURL(new URL(DatamanagerApplication.getBaseURL() + "events"));
        AppTest.deliverLink(controller);
        // A link to "events" opens the cards screen in the same container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CardsFragment);
    }
}
