/*
 * Plays St. Aposteln's guide end to end: a track tapped in the media list starts
 * AudioplayerService, and the AudioplayerActivity built from the started intent binds to it.
 * Robolectric records started services without running them, so play and startCommand deliver the
 * start command by hand, and ShadowMediaPlayer is told each source's duration or failure
 * beforehand. Looper time then drives position updates, the image slideshow and the end of the
 * track. Notification 4711, shared preferences and broadcasts are checked from outside. The fields
 * hold the objects from the latest play call and are read by the helpers.
 */
package de.valvovel.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import de.valvovel.romanische_kirchen.AppTest;
import de.valvovel.romanische_kirchen.MainActivity;
import de.valvovel.romanische_kirchen.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private MainActivity main;
    private ServiceController<AudioplayerService> service;
    private ActivityController<AudioplayerActivity> player;
    /**
     * The intent that started the service, kept so a test can build a second service from it.
     */
    private Intent start;

    /**
     * Taps a track of St. Aposteln's audio guide and plays the system: the host decodes the file,
     * runs the started service, binds it and starts the player activity.
     */
    private AudioplayerService play(int playlist, int track, String dataSource, int duration) throws Exception {
        // Registered before the tap so the shadow player knows the duration when the service
        // prepares the source, e.g. 15000 ms shown as 0:15.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dataSource), new ShadowMediaPlayer.MediaInfo(duration, 0));
        main = AppTest.startWithSite("st_aposteln").get();
        MedialistTest.selectSite("st_aposteln");
        ((Spinner) main.findViewById(R.id.category_spinner)).setSelection(playlist);
        AppTest.idle();
        RecyclerView list = main.findViewById(R.id.list_media);
        AppTest.row(list, track).performClick();

        start = shadowOf(AppTest.app()).getNextStartedService();
        // The order is create, then the start command, then the bind registration and the player
        // activity: the activity binds during setup and must find the binder registered.
        service = Robolectric.buildService(AudioplayerService.class, start).create();
        startCommand();
        shadowOf(AppTest.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppTest.app(), AudioplayerService.class), service.get().onBind(null));
        player = Robolectric.buildActivity(AudioplayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AppTest.idle();
        return service.get();
    }

    private void startCommand() {
        // Flags 0 and start id 1; the idle lets the service's posted work finish.
        service.startCommand(0, 1);
        AppTest.idle();
    }

    private String apsis() {
        return AppTest.files("assets/sites/st_aposteln/apsis.wav").getAbsolutePath();
    }

    private View view(int id) {
        return player.get().findViewById(id);
    }

    private Notification notification() {
        // 4711 is the id the notification is looked up under; null means it is gone.
        return shadowOf((NotificationManager) AppTest.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4711);
    }

    /**
     * The view lies whole on the screen and is at least as wide as the given width.
     */
    private void assertShownWhole(View view, int minimumWidthDp) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        // A clipped view reports a smaller visible height; width is compared in pixels, e.g. 280
        // dp at density 1.5 needs 420 px.
        assertEquals(view.getHeight(), shown.height());
        assertTrue(view.getWidth() >= minimumWidthDp * AppTest.app().getResources().getDisplayMetrics().density);
    }

    private void send(Notification.Action action) throws Exception {
        // Fires the notification action as the system would, then lets the service react.
        action.actionIntent.send();
        AppTest.idle();
    }

    @Test
    public void aTappedTrackPlaysWithItsControlsAndTheActivityClosesAtItsEnd() throws Exception {
        AudioplayerService audio = play(0, 1, apsis(), 15000);
        assertEquals(AudioplayerService.Status.STARTED, audio.getStatus());
        assertEquals("Apsis", ((Toolbar) view(R.id.audioplayer_toolbar)).getTitle().toString());
        // One second in, the position reads 0:01 and the seek bar has left zero.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0:15", ((TextView) view(R.id.text_duration)).getText().toString());
        assertEquals("0:01", ((TextView) view(R.id.text_playing_position)).getText().toString());
        SeekBar seekBar = (SeekBar) view(R.id.seekbar_playing_position);
        assertTrue(seekBar.getProgress() > 0);
        assertEquals("Wiedergabe läuft", notification().extras.getString(Notification.EXTRA_TITLE));

        // Pausing shows in the status at once; resuming is checked only after a start command has
        // been delivered to the service.
        view(R.id.playButton).performClick();
        assertEquals(AudioplayerService.Status.PAUSED, audio.getStatus());
        view(R.id.playButton).performClick();
        startCommand();
        assertEquals(AudioplayerService.Status.STARTED, audio.getStatus());

        // The bar runs from 0 to 1000: 500 of 1000 on a 15000 ms track is 7500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        AppTest.idle();
        assertEquals(7500, audio.getCurrentPosition());
        // 7500 + 30000 would pass the 15000 ms end, so forward leaves the position; 7500 - 30000
        // clamps to 0 going back.
        view(R.id.forward30Button).performClick();
        AppTest.idle();
        assertEquals("forward past the end does nothing", 7500, audio.getCurrentPosition());
        view(R.id.replay30Button).performClick();
        AppTest.idle();
        assertEquals("back stops at the start", 0, audio.getCurrentPosition());

        ViewPager images = (ViewPager) view(R.id.image_slider);
        assertEquals(2, images.getAdapter().getCount());
        // The slideshow advances on its own: after 10 s it is on page 1, and the listener set just
        // before hears of it.
        int[] shown = {-1};
        ((ImageSliderAdapter) images.getAdapter()).setOnImageSliderAction((page, pages) -> shown[0] = page);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, images.getCurrentItem());
        assertEquals("the listener learns the page shown", 1, shown[0]);

        // Starting from 0, 10 s plus 6 s passes the 15 s end, so the track completes, the player
        // finishes and the notification is removed.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(AudioplayerService.Status.PLAYBACK_COMPLETED, audio.getStatus());
        assertTrue(player.get().isFinishing());
        assertNull(notification());
    }

    @Test
    public void earpieceAndSpeakerKeepThePositionAndTheChoiceIsReadAtTheNextStart() throws Exception {
        AudioplayerService audio = play(0, 1, apsis(), 15000);
        // Four seconds in, so that keeping the position across the switch can be measured.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        view(R.id.ivAudioOutput).performClick();
        AppTest.idle();
        AudioOutputChooserDialog chooser = (AudioOutputChooserDialog) player.get().getFragmentManager().findFragmentByTag("audiooutputchooser");
        ListView outputs = chooser.getView().findViewById(R.id.listviewAudioOutputs);
        assertEquals(2, outputs.getAdapter().getCount());
        // Both rows of the output chooser must fit wholly on screen and be at least 280 dp wide.
        assertShownWhole(outputs.getChildAt(0), 280);
        assertShownWhole(outputs.getChildAt(1), 280);
        int position = audio.getCurrentPosition();
        // Row 0 picks the earpiece (INTERNAL): playback goes on within 100 ms of where it was,
        // volume keys act on the call stream, and the choice is saved as the enum ordinal.
        outputs.performItemClick(outputs.getAdapter().getView(0, null, outputs), 0, 0);
        AppTest.idle();
        assertEquals(AudioplayerService.Status.STARTED, audio.getStatus());
        assertEquals(position, audio.getCurrentPosition(), 100);
        assertEquals(AudioManager.STREAM_VOICE_CALL, player.get().getVolumeControlStream());
        assertEquals(AudioplayerService.AudioOutputMode.INTERNAL.ordinal(), AppTest.app()
                .getSharedPreferences(AudioplayerService.SHARED_PREFERENCES_NAME, 0).getInt(AudioplayerService.PREFERENCE_KEY_AUDIOOUTPUT, -1));

        view(R.id.ivAudioOutput).performClick();
        AppTest.idle();
        outputs = ((AudioOutputChooserDialog) player.get().getFragmentManager().findFragmentByTag("audiooutputchooser"))
                .getView().findViewById(R.id.listviewAudioOutputs);
        // Row 1 asks for confirmation first; after declining, volume keys act on the music stream.
        outputs.performItemClick(outputs.getAdapter().getView(1, null, outputs), 1, 1);
        AppTest.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppTest.app().getString(R.string.external_output_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTest.idle();
        assertEquals(AudioManager.STREAM_MUSIC, player.get().getVolumeControlStream());

        // A saved INTERNAL choice is read by a fresh service built from the same intent; its
        // listener is called with the current mode on being added, with no idle in between.
        AppTest.app().getSharedPreferences(AudioplayerService.SHARED_PREFERENCES_NAME, 0).edit()
                .putInt(AudioplayerService.PREFERENCE_KEY_AUDIOOUTPUT, AudioplayerService.AudioOutputMode.INTERNAL.ordinal()).commit();
        AudioplayerService.AudioOutputMode[] mode = new AudioplayerService.AudioOutputMode[1];
        AudioplayerService next = Robolectric.buildService(AudioplayerService.class, start).create().startCommand(0, 1).get();
        next.addOnAudioOutputChangeListener((app, output) -> mode[0] = output);
        assertEquals(AudioplayerService.AudioOutputMode.INTERNAL, mode[0]);
    }

    @Test
    public void theVolumeDialogSetsTheVolumeOfTheCurrentOutput() throws Exception {
        play(0, 1, apsis(), 15000);
        view(R.id.imagebutton_volume).performClick();
        AppTest.idle();
        VolumeDialog dialog = (VolumeDialog) player.get().getFragmentManager().findFragmentByTag("volumechooser");
        SeekBar volume = dialog.getView().findViewById(R.id.seekbar_volume);
        AudioManager audioManager = (AudioManager) AppTest.app().getSystemService(Context.AUDIO_SERVICE);
        // The dialog's bar spans the full music-stream range, and moving it to 3 sets that
        // stream's volume to 3.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertShownWhole(volume, 240);
        volume.setProgress(3);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void notificationActionsAndTheMediaButtonToggleAndStopPlayback() throws Exception {
        AudioplayerService audio = play(0, 1, apsis(), 15000);
        // actions[0] toggles play and pause, and the notification title follows the state.
        send(notification().actions[0]);
        assertEquals(AudioplayerService.Status.PAUSED, audio.getStatus());
        assertEquals("Wiedergabe angehalten", notification().extras.getString(Notification.EXTRA_TITLE));
        send(notification().actions[0]);
        assertEquals(AudioplayerService.Status.STARTED, audio.getStatus());

        // A headset-hook key release toggles like the notification action; resuming this way needs
        // an idle before STARTED shows.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        new AudioplayerService.RemoteControlReceiver().onReceive(AppTest.app(), button);
        assertEquals(AudioplayerService.Status.PAUSED, audio.getStatus());
        new AudioplayerService.RemoteControlReceiver().onReceive(AppTest.app(), button);
        AppTest.idle();
        assertEquals(AudioplayerService.Status.STARTED, audio.getStatus());

        // Swiping the notification away fires its delete intent, which stops playback and releases
        // the media player.
        PendingIntent removed = notification().deleteIntent;
        removed.send();
        AppTest.idle();
        assertEquals(AudioplayerService.Status.IDLE, audio.getStatus());
        assertNull(audio.getMediaPlayer());
    }

    @Test
    public void headphonesSwitchToTheSpeakerAndUnpluggingPauses() throws Exception {
        AudioplayerService audio = play(0, 1, apsis(), 15000);
        // Starts from the earpiece so that plugging in has an output to switch away from and later
        // restore.
        audio.setOutputMode(AudioplayerService.AudioOutputMode.INTERNAL, true);
        AppTest.idle();
        AudioplayerService.AudioOutputMode[] mode = new AudioplayerService.AudioOutputMode[1];
        audio.addOnAudioOutputChangeListener((app, output) -> mode[0] = output);

        // state 1 means plugged in: output goes EXTERNAL, the output button is hidden and playback
        // continues.
        AppTest.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppTest.idle();
        assertEquals(AudioplayerService.AudioOutputMode.EXTERNAL, mode[0]);
        assertEquals(View.GONE, view(R.id.ivAudioOutput).getVisibility());
        assertEquals(AudioplayerService.Status.STARTED, audio.getStatus());

        // state 0 unplugs: playback pauses, the earlier INTERNAL choice returns and the button
        // shows again; the hook key then resumes without an idle.
        AppTest.app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AppTest.idle();
        assertFalse(audio.isPlaying());
        assertEquals(AudioplayerService.Status.PAUSED, audio.getStatus());
        assertEquals("the earlier output comes back", AudioplayerService.AudioOutputMode.INTERNAL, mode[0]);
        assertEquals(View.VISIBLE, view(R.id.ivAudioOutput).getVisibility());
        new AudioplayerService.RemoteControlReceiver().onReceive(AppTest.app(),
                new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertEquals(AudioplayerService.Status.STARTED, audio.getStatus());
    }

    @Test
    public void aSignLanguagePlaylistPlaysTheStreamInVideoMode() throws Exception {
        // Playlist 1 holds a stream URL, so the duration is registered for that URL instead of a
        // file path.
        AudioplayerService video = play(1, 0, "https://vimeo.com/76979871", 60000);
        // mode is static on the service and tells which kind of screen was chosen.
        assertEquals(AudioplayerService.Mode.VIDEO, AudioplayerService.mode);
        assertEquals(AudioplayerService.Status.STARTED, video.getStatus());
        assertNotNull(view(R.id.surface_view));
        assertNull(view(R.id.image_slider));
        // On the video screen the times and the seek bar's track are drawn light; a luminance
        // above 0.5 counts as light.
        assertEquals("the times stand light on black", Color.WHITE, ((TextView) view(R.id.text_duration)).getCurrentTextColor());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Drawable track = ((LayerDrawable) ((SeekBar) view(R.id.seekbar_playing_position)).getProgressDrawable()).findDrawableByLayerId(android.R.id.background);
        // Reads the colour filter the track layer was tinted with from the drawable's field.
        BlendModeColorFilter drawnIn = ReflectionHelpers.getField(track, "mBlendModeColorFilter");
        assertTrue("the bar's track stands light on black", Color.luminance(drawnIn.getColor()) > 0.5f);
        assertEquals("Führung in Gebärdensprache", ((Toolbar) view(R.id.audioplayer_toolbar)).getTitle().toString());
    }

    @Test
    public void aTrackLongerThanHalfAnHourSeeksAndShowsItsPosition() throws Exception {
        AudioplayerService audio = play(0, 1, apsis(), 2400000);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar_playing_position);
        // 900 of 1000 of a 2,400,000 ms (40 minute) track is 2,160,000 ms, allowed within one
        // second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 900, true);
        AppTest.idle();
        assertEquals(2160000, audio.getCurrentPosition(), 1000);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // 200 ms later the position of about 2,160,200 ms still maps back to 900 of 1000.
        assertEquals(900, seekBar.getProgress());
    }

    @Test
    public void theServiceLetsGoOfAStoppedOrClosedPlayerScreen() throws Exception {
        AudioplayerService audio = play(0, 1, apsis(), 15000);
        ViewPager images = (ViewPager) view(R.id.image_slider);
        Intent screen = player.get().getIntent();
        // Stopping the screen must empty all three listener lists and drop the binding.
        player.pause().stop();
        assertTrue(audio.statusChangedListeners.isEmpty());
        assertTrue(audio.outputChangedListeners.isEmpty());
        assertTrue(audio.headphoneConnectionChangedListeners.isEmpty());
        assertTrue(shadowOf(AppTest.app()).getBoundServiceConnections().isEmpty());
        // With no binding left, the play tap changes nothing.
        view(R.id.playButton).performClick();
        assertEquals("a tap while not connected does nothing", AudioplayerService.Status.STARTED, audio.getStatus());
        player.restart().resume();
        AppTest.idle();
        assertEquals("a restarted screen listens again", 1, audio.statusChangedListeners.size());
        // Simulates the service dropping the connection; stopping afterwards must still unbind.
        shadowOf(AppTest.app()).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(AppTest.app(), AudioplayerService.class));
        player.pause().stop();
        assertTrue("a lost connection is still released", shadowOf(AppTest.app()).getBoundServiceConnections().isEmpty());
        player.destroy();
        // Ten seconds after destroy the slider is still on page 0, so the slideshow stopped with
        // its view.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("the slideshow ends with its view", 0, images.getCurrentItem());

        // a screen whose list is gone
        assertTrue(AppTest.files("assets/sites/st_aposteln.json").delete());
        // Rebuilt from the same intent after the site JSON was deleted, so this screen has no
        // playlist to play.
        ActivityController<AudioplayerActivity> noList = Robolectric.buildActivity(AudioplayerActivity.class, screen).setup();
        AppTest.idle();
        // Drains every service start recorded so far, so the next check sees only what the tap
        // starts.
        while (shadowOf(AppTest.app()).getNextStartedService() != null) {
        }
        // Play on a screen without a list starts no service.
        noList.get().findViewById(R.id.playButton).performClick();
        assertNull(shadowOf(AppTest.app()).getNextStartedService());
        noList.pause().stop().destroy();

        // The first service played on throughout: from 0, 10 s plus 6 s of looper time passes the
        // 15 s end.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(AudioplayerService.Status.PLAYBACK_COMPLETED, audio.getStatus());
        assertNull("the notification goes with the track", notification());
    }

    @Test
    public void anUnreadableTrackLeavesNoPlayerBehind() throws Exception {
        String eingang = AppTest.files("assets/sites/st_aposteln/eingang.wav").getAbsolutePath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(eingang), new IOException("unreadable"));
        AudioplayerService audio = play(0, 0, eingang, 2000);
        // The IOException registered for eingang.wav makes preparing fail, after which the service
        // holds no media player and is IDLE again.
        assertNull(audio.getMediaPlayer());
        assertEquals(AudioplayerService.Status.IDLE, audio.getStatus());
    }
}
