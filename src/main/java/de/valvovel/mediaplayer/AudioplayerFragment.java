/*
 * Shows playback controls for one audio asset of a playlist loaded from a MediaAssetList file,
 * with a video surface or an image slideshow, and drives an AudioplayerService bound for the
 * fragment's lifetime. newInstance and serializeArguments reduce the list, playlist and asset to a
 * file path and two positions, which onCreate turns back into objects. onStart binds the service,
 * and the connection callback registers the fragment as status, output and headphone listener and
 * attaches the video surface; onStop removes the listeners and unbinds. onCreateView builds the
 * views and starts a 100 ms loop that polls the service for position, duration and status. Clicks
 * and seeks are passed to the service and are ignored while it is not connected.
 */
package de.valvovel.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.valvovel.datamanager.MediaAssetList;

import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Service events arrive through the three AudioplayerService listener interfaces, and the output
 * chosen in AudioOutputChooserDialog arrives through onFragmentInteraction.
 */
public class AudioplayerFragment extends Fragment implements View.OnClickListener, AudioplayerService.OnStatusChangedListener, AudioplayerService.OnAudioOutputChangedListener, AudioplayerService.OnHeadphoneConnectionChangedListener, AudioOutputChooserDialog.OnFragmentInteractionListener {
    public static final String TAG = AudioplayerFragment.class.getCanonicalName();
    /**
     * Bundle keys written by serializeArguments and read by onCreate; the list travels as a file
     * path and the playlist and track as positions, not as objects.
     */
    public final static String EXTRA_PATH_TO_MEDIA_ASSET_LIST = "de.valvovel.mediaplayer.EXTRA_PATH_TO_MEDIA_ASSET_LIST";
    public final static String EXTRA_PLAYLIST_INDEX = "de.valvovel.mediaplayer.EXTRA_PLAYLIST_INDEX";
    public final static String EXTRA_TRACK_INDEX = "de.valvovel.mediaplayer.EXTRA_TRACK_INDEX";

    /**
     * Polling interval of the UI loop, giving ten refreshes per second.
     */
    private final static int UI_UPDATE_DELAY = 100; // miliseconds
    /**
     * Each slideshow image stays for 10,000 ms before showNextImage moves on.
     */
    private final static int SLIDESHOW_DELAY = 10 * 1000; // miliseconds
    /**
     * Dialog tags let the click handlers find a dialog that is already shown and remove it before
     * showing a new one.
     */
    private final static String FRAGMENT_AUDIO_OUTPUT_CHOOSER = "audiooutputchooser";
    private final static String FRAGMENT_VOLUME_CHOOSER = "volumechooser";

    /**
     * Set only for the audio layout; it stays null in video mode, which showNextImage checks.
     */
    private ViewPager imageSlider;
    /**
     * These three are set only by onCreate from valid arguments and can stay null, so onCreateView
     * and onClick check audioAsset before use.
     */
    private MediaAssetList.AudioAsset audioAsset;
    private MediaAssetList.Playlist playlist;
    private MediaAssetList mediaAssetList;
    private SurfaceView surfaceView;
    /**
     * Set only in video mode and handed to MediaPlayer.setDisplay in onServiceConnected; null for
     * the audio layout.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Both exist only while the slideshow runs with more than one image; otherwise null, which
     * onDestroyView checks.
     */
    private Handler slideShowHandler;
    private Runnable slideShow;

    private TextView durationTextView; // "m:ss" / "unknown"
    private TextView positionTextView; // "m:ss" / "unknown"
    private SeekBar positionSeekBar;
    private ImageButton playPauseButton;
    private ImageButton audioOutputImage;
    private ImageButton replay30Button;
    private ImageButton forward30Button;

    // UI update handling
    private Handler updateUIHandler = new Handler();
    /**
     * Reschedules itself after each run, so once onCreateView posts it, the UI refreshes every 100
     * ms until onDestroyView removes the callback.
     */
    private Runnable updateUIRunnable = new Runnable() {
        @Override
        public void run() {
            updateUI();
            updateUIHandler.postDelayed(this, UI_UPDATE_DELAY);
        }
    };

    // MediaPlayer state
    private AudioplayerService audioplayerService = null;

    /**
     * Static, so the values set by setExternalOutputSelectionMessage hold for every instance; -1
     * means no message was set, and switchToExternalOutput then shows nothing.
     */
    private static int resIdExternalOutputMessage = -1;

    private static int resIdExternalOutputTitle = -1;

    /**
     * Bound in onStart and unbound in onStop; until onServiceConnected runs, audioplayerService is
     * null and all handlers ignore input.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {

            // Get access to audioplayerService running in background
            AudioplayerService.AudioplayerBinder binder = (AudioplayerService.AudioplayerBinder) service;
            // The cast needs the service to return its own AudioplayerBinder, which is true only
            // for a binding within the same process.
            audioplayerService = binder.getService();
            if (audioplayerService != null) {
                // The output choice between earpiece and speaker is offered only on a phone.
                if (audioplayerService.isPhone() == false) {
                    audioOutputImage.setVisibility(View.GONE);
                }
                // Listen to status changes of audioplayerService
                audioplayerService.addOnStatusChangeListener(AudioplayerFragment.this);
                // Listen to changes of audio output
                audioplayerService.addOnAudioOutputChangeListener(AudioplayerFragment.this);
                audioplayerService.addOnHeadphoneConnectionChangedListener(AudioplayerFragment.this);
                // getMediaPlayer can return null; only then is the display left unset. In audio
                // mode surfaceHolder itself is null.
                MediaPlayer mp = audioplayerService.getMediaPlayer();
                if (mp != null) {
                    mp.setDisplay(surfaceHolder);
                }
            } else {
                Log.e(TAG, "Got 'null' from AudioplayerBinder.getService()");
            }

        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Dropping the listeners and the reference makes the click and seek handlers see null
            // and do nothing until a new connection.
            releaseService();
        }
    };

    /**
     * Assumed external until the service reports a mode through onAudioOutputChanged; passed to
     * VolumeDialog so the volume dialog matches the active output.
     */
    private AudioplayerService.AudioOutputMode mAudioOutputMode = AudioplayerService.AudioOutputMode.EXTERNAL;


    /**
     * Creates a new instance of {@link AudioplayerFragment} and serializes parameters to arguments.
     *
     * @param list the {@link MediaAssetList} containing the playlist
     * @param playlist the playlist to play
     * @param audioAsset the audio asset to play
     * @return New instance of {@link AudioplayerFragment} passing a Bundle to configure the fragment.
     */
    public static AudioplayerFragment newInstance(MediaAssetList list, MediaAssetList.Playlist playlist, MediaAssetList.AudioAsset audioAsset) {
        // Android can recreate a fragment with its arguments but not its fields, so the
        // configuration goes into the arguments Bundle.
        AudioplayerFragment fragment = new AudioplayerFragment();

        Bundle arguments = serializeArguments(list, playlist, audioAsset);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Serialize configuration parameters to a Bundle
     *
     * @param list     the {@link MediaAssetList} containing the playlist
     * @param playlist the playlist to play
     * @param audio the audio asset to show
     * @return A Bundle to init the fragment
     */
    public static Bundle serializeArguments(MediaAssetList list, MediaAssetList.Playlist playlist, MediaAssetList.AudioAsset audio) {
        // audio and playlist must not be null, since their titles are read here. indexOf returns
        // -1 when an item is not in its list, and onCreate treats that like a missing key; for
        // example, an asset that is third in its playlist is stored as 2.
        Log.v(TAG, String.format("serializeArguments() got audio asset with title '%s' in playlist '%s'", audio.title, playlist.title));

        Bundle arguments = new Bundle();

        try {
            arguments.putString(AudioplayerFragment.EXTRA_PATH_TO_MEDIA_ASSET_LIST, list.getPath());
            arguments.putInt(AudioplayerFragment.EXTRA_PLAYLIST_INDEX, list.playlists.indexOf(playlist));
            arguments.putInt(AudioplayerFragment.EXTRA_TRACK_INDEX, playlist.mediaAssets.indexOf(audio));
        } catch (IndexOutOfBoundsException exception) {
            Log.e(TAG, "Got IndexOutOfBoundsException in showActivity(): " + exception.getMessage());
        }

        return arguments;
    }

    /**
     * Android needs a public no-argument constructor to recreate the fragment; the views stay null
     * until onCreateView finds them.
     */
    public AudioplayerFragment() {
        this.imageSlider = null;
        this.durationTextView = null;
        this.positionTextView = null;
        this.positionSeekBar = null;
        this.playPauseButton = null;
        this.audioOutputImage = null;
        this.replay30Button = null;
        this.forward30Button = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if (arguments != null) {
            String pathToList = arguments.getString(AudioplayerFragment.EXTRA_PATH_TO_MEDIA_ASSET_LIST);
            // The default -1 equals indexOf's not-found value, so a missing key and an asset that
            // was not in its list are rejected alike.
            int playlistIndex = arguments.getInt(AudioplayerFragment.EXTRA_PLAYLIST_INDEX, -1);
            int assetIndex = arguments.getInt(AudioplayerFragment.EXTRA_TRACK_INDEX, -1);

            Log.v(TAG, String.format("onCreate() got audio asset index '%d' in playlist '%d'", assetIndex, playlistIndex));

            if (pathToList != null && pathToList.length() > 0 && playlistIndex != -1 && assetIndex != -1) {
                try {
                    // The list is read again from its file. If the file is missing, all three
                    // fields stay null; a bad index leaves the later ones null. The entry at the
                    // track index must be an AudioAsset for the cast.
                    mediaAssetList = new MediaAssetList(pathToList);
                    playlist = mediaAssetList.playlists.get(playlistIndex);
                    audioAsset = (MediaAssetList.AudioAsset) playlist.mediaAssets.get(assetIndex);
                } catch (IndexOutOfBoundsException exception) {
                    Log.e(TAG, "Got IndexOutOfBoundsException in onCreate(): " + exception.getMessage());
                } catch (FileNotFoundException ex) {
                    Log.e(TAG, String.format("MediaAssetList not found '%s'", pathToList));
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to audioplayerService
        Intent intent = new Intent(getActivity(), AudioplayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
        // arrive later, so audioplayerService is still null when onCreateView runs.
        getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unbind from audioplayerService, also when it is not connected (yet); onStart binds and
        // onServiceConnected adds the listeners again
        releaseService();
        getActivity().unbindService(connection);
    }

    /**
     * Removes the listeners that onServiceConnected added and forgets the service.
     */
    private void releaseService() {
        // Because of the null check, a second call, from onStop after onServiceDisconnected, does
        // nothing.
        if (audioplayerService != null) {
            audioplayerService.removeOnStatusChangeListener(this);
            audioplayerService.removeOnAudioOutputChangeListener(this);
            audioplayerService.removeOnHeadphoneConnectionChangedListener(this);
            audioplayerService = null;
        }
    }

    @Override
    public void onDestroyView() {
        // Pending runnables are removed so that neither the UI loop nor the slideshow touches
        // views after they are destroyed.
        if (updateUIHandler != null) {
            updateUIHandler.removeCallbacks(updateUIRunnable);
        }
        if (slideShowHandler != null) {
            slideShowHandler.removeCallbacks(slideShow);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView;
        // The layout depends on the service's static mode at view creation: the video layout has a
        // surface, the audio layout an image slider.
        if (AudioplayerService.mode == AudioplayerService.Mode.VIDEO) {
            rootView = inflater.inflate(R.layout.videoplayer_fragment, container, false);
            surfaceView = rootView.findViewById(R.id.surface_view);
            surfaceHolder = surfaceView.getHolder();
        } else {
            rootView = inflater.inflate(R.layout.audioplayer_fragment, container, false);
        }

        // initialize the image slider
        if (AudioplayerService.mode != AudioplayerService.Mode.VIDEO) {
            imageSlider = rootView.findViewById(R.id.image_slider);
            // Without the asset loaded in onCreate there are no images.
            ArrayList<MediaAssetList.ImageAsset> images = audioAsset != null ? audioAsset.imageAssets : new ArrayList<MediaAssetList.ImageAsset>();
            // With no loaded asset the adapter gets an empty list and the slider shows nothing.
            ImageSliderAdapter adapter = new ImageSliderAdapter(getActivity().getApplicationContext(), images);
            imageSlider.setAdapter(adapter);

            // show first image and initiate automatic slideshow
            if (images.size() > 1) {
                // A slideshow needs at least two images. The first switch comes after 10 s, and
                // showNextImage re-posts slideShow each time.
                slideShowHandler = new Handler();
                slideShow = new Runnable() {
                    @Override
                    public void run() {
                        showNextImage();
                    }
                };
                slideShowHandler.postDelayed(slideShow, SLIDESHOW_DELAY);
            } else {
                // Cleared so onDestroyView and showNextImage find no slideshow from an earlier
                // view.
                slideShowHandler = null;
                slideShow = null;
            }
        }

        // Both layouts must contain these ids, since the results are used below without null
        // checks.
        durationTextView = rootView.findViewById(R.id.text_duration);
        positionTextView = rootView.findViewById(R.id.text_playing_position);
        positionSeekBar = rootView.findViewById(R.id.seekbar_playing_position);
        playPauseButton = rootView.findViewById(R.id.playButton);
        audioOutputImage = rootView.findViewById(R.id.ivAudioOutput);
        replay30Button = rootView.findViewById(R.id.replay30Button);
        forward30Button = rootView.findViewById(R.id.forward30Button);

        ImageButton volumeButton = rootView.findViewById(R.id.imagebutton_volume);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Removing the old tagged dialog in the same transaction keeps two volume dialogs
                // from stacking; show(transaction, tag) commits the transaction.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                // remove old dialog, if any
                Fragment previousDialog = getFragmentManager().findFragmentByTag(FRAGMENT_VOLUME_CHOOSER);
                if (previousDialog != null) {
                    transaction.remove(previousDialog);
                }
                transaction.addToBackStack(null);
                // create and display dialog
                DialogFragment newFragment = VolumeDialog.newInstance(mAudioOutputMode);
                newFragment.show(transaction, FRAGMENT_VOLUME_CHOOSER);

            }
        });

        // handle user interaction
        playPauseButton.setOnClickListener(this);

        positionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. updateUI's setProgress calls report fromUser false, so
                // polling never causes a seek, and the max check avoids a division by zero.
                if (fromUser && audioplayerService != null && seekBar == positionSeekBar && positionSeekBar.getMax() > 0) {
                    int duration = audioplayerService.getDuration();
                    // Maps the bar position to milliseconds, using long so progress times duration
                    // cannot overflow int. Example: max 1000, progress 250, duration 200,000 ms
                    // gives 50,000 ms.
                    int newPosition = (int) ((long) progress * duration / positionSeekBar.getMax());
                    audioplayerService.seekTo(newPosition);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The output button shares the fragment's onClick with the play/pause button.
        audioOutputImage.setOnClickListener(this);

        replay30Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioplayerService == null) {
                    return;
                }
                // Jumps back 30 s, clamped at the start: 95,000 ms becomes 65,000 ms, while 20,000
                // ms becomes 0.
                int currentPosition = audioplayerService.getCurrentPosition();
                if (currentPosition > 30 * 1000) {
                    audioplayerService.seekTo(currentPosition - 30 * 1000);
                } else {
                    audioplayerService.seekTo(0);
                }
            }
        });

        forward30Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (audioplayerService == null) {
                    return;
                }
                // Jumps ahead 30 s only if that stays before the end: at 280,000 ms of a 300,000
                // ms track the target 310,000 is not below the duration, so nothing happens.
                int newPosition = audioplayerService.getCurrentPosition() + 30 * 1000;
                int duration = audioplayerService.getDuration();

                if (newPosition < duration) {
                    audioplayerService.seekTo(newPosition);
                }
            }
        });

        // update UI
        updateUI();
        updateUIHandler.postDelayed(updateUIRunnable, UI_UPDATE_DELAY);

        return rootView;
    }

    /**
     * Cycles through the images and wraps at the end: with 3 images, index 2 goes to 0 and index 0
     * to 1.
     */
    private void showNextImage() {
        if (imageSlider != null) {
            int maxIndex = imageSlider.getAdapter().getCount();
            int currentIndex = imageSlider.getCurrentItem();

            if (maxIndex > 1) {
                if (currentIndex < maxIndex - 1) {
                    currentIndex++;
                } else {
                    currentIndex = 0;
                }
                imageSlider.setCurrentItem(currentIndex);
            }
            // Re-posted on every run, so the slideshow continues until onDestroyView removes the
            // callback.
            slideShowHandler.postDelayed(slideShow, SLIDESHOW_DELAY);
        }
    }

    @Override
    public void onClick(View v) {
        // Nothing is played before the service is connected or without the loaded asset.
        if (v == playPauseButton && audioplayerService != null && audioAsset != null) {
            // When not playing, video resumes in place, while audio starts the service with the
            // list, playlist and asset it should play.
            if (!audioplayerService.isPlaying()) {
                if (AudioplayerService.mode == AudioplayerService.Mode.VIDEO) {
                    //for video, resume only, don't show notification
                    //and don't start/stop foreground service
                    audioplayerService.resume();
                } else {
                    //for audio, start service using launch intent
                    AudioplayerService.startService(getActivity(), mediaAssetList, playlist, audioAsset);
                }
            } else {
                // stop media playback
                audioplayerService.pause();
                // In audio mode pausing also stops the service that was started for playback;
                // video only pauses.
                if (AudioplayerService.mode != AudioplayerService.Mode.VIDEO) {
                    // stop foreground service
                    AudioplayerService.stopService(getActivity(), mediaAssetList, playlist, audioAsset);
                }
            }
        }
        // The listener is set so the choice comes back through onFragmentInteraction; the old
        // dialog is replaced as for the volume dialog.
        if (v == audioOutputImage) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // remove old dialog, if any
            Fragment previousDialog = getFragmentManager().findFragmentByTag(FRAGMENT_AUDIO_OUTPUT_CHOOSER);
            if (previousDialog != null) {
                transaction.remove(previousDialog);
            }
            transaction.addToBackStack(null);
            // create and display dialog
            AudioOutputChooserDialog newFragment = AudioOutputChooserDialog.newInstance();
            newFragment.setListener(this);
            newFragment.show(transaction, FRAGMENT_AUDIO_OUTPUT_CHOOSER);
        }
    }

    @Override
    public void onStatusChanged(AudioplayerService audioplayerService, AudioplayerService.Status newStatus) {
        Log.v(TAG, "onStatusChanged()");

        // A completed track is stopped at once. The status is then passed on to the hosting
        // activity if it implements the same listener.
        if (newStatus == AudioplayerService.Status.PLAYBACK_COMPLETED) {
            // stop playback
            audioplayerService.stop();
        }

        Activity activity = getActivity();
        if (activity != null && AudioplayerService.OnStatusChangedListener.class.isAssignableFrom(activity.getClass())) {
            ((AudioplayerService.OnStatusChangedListener) activity).onStatusChanged(audioplayerService, newStatus);
        }
    }

    /**
     * Update UI elements
     * <p/>
     * To keep code simple, everything is updated regardless if service is running, also for paused and stopped.
     */
    private void updateUI() {
        // Without a service, the -1 values and ERROR status make the texts show unknown and
        // disable the seek bar.
        int currentPosition = -1;
        int duration = -1;
        AudioplayerService.Status status = AudioplayerService.Status.ERROR;

        if (audioplayerService != null) {
            duration = audioplayerService.getDuration();
            currentPosition = audioplayerService.getCurrentPosition();
            status = audioplayerService.getStatus();
        }

        // duration
        if (durationTextView != null) {
            if (duration > 0) {
                // Splits milliseconds into minutes and seconds: 125,000 ms gives 2 and 5. A
                // duration of 0 counts as unknown, but a position of 0 is valid.
                int minutes = duration / (60 * 1000);
                int seconds = (duration % (60 * 1000)) / 1000;
                durationTextView.setText(String.format(getString(R.string.duration_format), minutes, seconds));
                durationTextView.setContentDescription(String.format(getString(R.string.duration_description_format), minutes, seconds));
            } else {
                durationTextView.setText(getString(R.string.duration_unknown));
                durationTextView.setContentDescription(getString(R.string.duration_description_unknown));
            }
        }

        // current playing position
        if (positionTextView != null) {
            if (currentPosition >= 0) {
                int minutes = currentPosition / (60 * 1000);
                int seconds = (currentPosition % (60 * 1000)) / 1000;
                positionTextView.setText(String.format(getString(R.string.position_format), minutes, seconds));
                positionTextView.setContentDescription(String.format(getString(R.string.position_description_format), minutes, seconds));
            } else {
                positionTextView.setText(getString(R.string.position_unknown));
                positionTextView.setContentDescription(getString(R.string.position_description_unknown));
            }
        }

        // seekbar
        if (positionSeekBar != null) {
            if (duration > 0 && currentPosition >= 0) {
                // Inverse of the seek mapping, again in long: position 50,000 ms with max 1000 and
                // duration 200,000 ms gives progress 250.
                int progress = (int) ((long) currentPosition * positionSeekBar.getMax() / duration);
                positionSeekBar.setProgress(progress);
            }
        }

        // play/pause button
        if (status == AudioplayerService.Status.PREPARING || status == AudioplayerService.Status.STARTED) {
            // PREPARING counts as playing, so the button already offers pause while the media
            // loads.
            playPauseButton.setBackgroundResource(R.drawable.ic_pause_circle_filled_black_48dp);
            playPauseButton.setContentDescription(getString(R.string.text_pause_button));
        } else {
            playPauseButton.setBackgroundResource(R.drawable.ic_play_circle_filled_black_48dp);
            playPauseButton.setContentDescription(getString(R.string.text_play_button));
        }

        // enable/disable buttons as needed
        if (status == AudioplayerService.Status.PREPARING || status == AudioplayerService.Status.STARTED || status == AudioplayerService.Status.PAUSED) {
            // The bar stays usable while paused; in any other status it is reset to 0 and
            // disabled.
            positionSeekBar.setEnabled(true);
        } else {
            positionSeekBar.setProgress(0);
            positionSeekBar.setEnabled(false);
        }
    }

    @Override
    public void onAudioOutputChanged(final AudioplayerService audioService, final AudioplayerService.AudioOutputMode audioOutputMode) {
        // Kept so the volume dialog opens for the active output.
        mAudioOutputMode = audioOutputMode;

        switch (mAudioOutputMode) {
            case INTERNAL:
                // change icon
                audioOutputImage.setBackgroundResource(R.drawable.ic_hearing_black_24dp);
                // use earphone volume stream
                try {
                    // The voice call stream lets the hardware volume keys set earpiece volume
                    // while the internal output is used; a failure is only logged.
                    getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when setting volume control stream: " + e.getMessage());
                }
                break;
            case EXTERNAL:
                // change icon
                audioOutputImage.setBackgroundResource(R.drawable.ic_speaker_black_24dp);
                // use music volume stream
                try {
                    // Music stream, so the volume keys control the speaker or headphone level.
                    getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when setting volume control stream: " + e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onFragmentInteraction(int mode) {
        //Handle interaction events coming from the AudioOutputChooserDialog
        switch (mode) {
            // 0 applies the internal output at once. Both calls pass whether playback is currently
            // STARTED.
            case 0: // internal output
                audioplayerService.setOutputMode(AudioplayerService.AudioOutputMode.INTERNAL, audioplayerService.getStatus() == AudioplayerService.Status.STARTED);
                break;
            case 1: // external output
                // 1 goes through switchToExternalOutput, which changes the mode only after
                // confirmation.
                switchToExternalOutput();
                break;
            default:
                Log.e(TAG, "Received unknown audio output mode from AudioOutputChooserDialog");
        }
    }

    /**
     * Static, so it sets the external output confirmation for all instances; a message id below 0
     * turns the external choice into a no-op.
     */
    public static void setExternalOutputSelectionMessage(int resIdMessage, int resIdTitle){
        resIdExternalOutputMessage = resIdMessage;
        resIdExternalOutputTitle = resIdTitle;
    }

    private void switchToExternalOutput() {
        // With no message id set, choosing external output changes nothing.
        if(resIdExternalOutputMessage >= 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(resIdExternalOutputTitle);
            alertDialogBuilder.setMessage(resIdExternalOutputMessage);

            // Only the ok-labelled button switches to external output; the cancel-labelled button
            // has no listener and just closes the dialog.
            alertDialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // make changes only if we get confirmation dialog
                    audioplayerService.setOutputMode(AudioplayerService.AudioOutputMode.EXTERNAL, audioplayerService.getStatus() == AudioplayerService.Status.STARTED);
                }
            });
            alertDialogBuilder.setPositiveButton(android.R.string.cancel, null);
            alertDialogBuilder.show();
        }
    }

    @Override
    public void onHeadphoneConnectionChanged(AudioplayerService audioplayerService, boolean headphonesConnected) {
        // audio output can only be chosen on a phone without headphones
        if (audioplayerService != null && audioplayerService.isPhone()) {
            // With headphones plugged in there is no choice to make, so the output button is
            // hidden until they are removed.
            audioOutputImage.setVisibility(headphonesConnected ? View.GONE : View.VISIBLE);
        }
    }
}
