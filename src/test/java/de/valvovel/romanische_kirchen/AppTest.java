package de.valvovel.romanische_kirchen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import de.valvovel.datamanager.UpdateService;
import de.valvovel.mediaplayer.AudioplayerService;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

/**
 * Test helper: starts the app the way the launcher does and plays the parts of the system and
 * of a finished download.
 */
public final class AppTest {

    private AppTest() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static File files(String path) {
        return new File(app().getFilesDir(), path);
    }

    public static ActivityController<MainActivity> start() {
        // Each test gets a new application, but static state would outlive it (LocalBroadcastManager
        // with the receivers of earlier tests, the player's output and mode): a start begins with
        // them as a new process does.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioplayerService.class, "audioOutputMode", AudioplayerService.AudioOutputMode.EXTERNAL);
        AudioplayerService.mode = AudioplayerService.Mode.AUDIO;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers the intent that an app link started to the launcher, as the system does for a
     * single-top activity.
     */
    public static void deliverLink(ActivityController<MainActivity> controller) {
        Intent link = shadowOf(controller.get()).getNextStartedActivity();
        controller.pause().newIntent(link).resume();
        idle();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Plays the system: runs the started UpdateService intents one after the other, as the
     * IntentService does.
     */
    public static void runUpdateService() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(UpdateService.class, intent).create().handleIntent();
            idle();
        }
    }

    /**
     * The row at the position of a list, laid out as the screen shows it.
     */
    public static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Chooses a menu entry of the launcher.
     */
    public static void menu(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /**
     * Starts the app once, so the content is extracted, then starts it again with the site's
     * package in place.
     */
    public static ActivityController<MainActivity> startWithSite(String siteId) throws IOException {
        start().pause().stop().destroy();
        installSite(siteId);
        return start();
    }

    /**
     * Copies a site package of the content server's tree into the files folder, as a finished
     * download leaves it.
     */
    public static void installSite(String siteId) throws IOException {
        File source = new File("stubs/content/de/sites");
        FileUtils.copyFile(new File(source, siteId + ".json"), files("assets/sites/" + siteId + ".json"));
        FileUtils.copyDirectory(new File(source, siteId), files("assets/sites/" + siteId));
    }
}
