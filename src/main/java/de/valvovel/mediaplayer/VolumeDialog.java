/*
 * Shows a dialog with one slider that sets the volume of the audio stream matching the player's
 * output mode. newInstance stores the mode in the arguments, onCreate maps it to an AudioManager
 * stream, and onAttach gets the AudioManager. onCreateView then loads the stream's maximum and
 * current volume into the slider and writes every change back. The AudioManager must already be
 * set by onAttach when onCreateView runs.
 */
package de.valvovel.mediaplayer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

public class VolumeDialog extends DialogFragment {

    private AudioManager mAudioManager;
    private int mOutputStreamId;

    private static final String EXTRA_OUTPUT_MODE = "de.valvovel.mediaplayer.EXTRA_OUTPUT_MODE";

    public static VolumeDialog newInstance(AudioplayerService.AudioOutputMode mode) {
        VolumeDialog fragment = new VolumeDialog();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_OUTPUT_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Integer.MIN_VALUE remains when no mode is passed or the mode matches neither case below.
        mOutputStreamId = Integer.MIN_VALUE;

        if (getArguments() != null) {
            AudioplayerService.AudioOutputMode audioOutputMode = (AudioplayerService.AudioOutputMode)(getArguments().getSerializable(EXTRA_OUTPUT_MODE));
            if (audioOutputMode != null)
            {
                switch (audioOutputMode) {
                    case INTERNAL:
                        // Internal output is controlled through the voice-call stream, external
                        // output through the music stream.
                        mOutputStreamId = AudioManager.STREAM_VOICE_CALL;
                        break;
                    case EXTERNAL:
                        mOutputStreamId = AudioManager.STREAM_MUSIC;
                        break;
                }
            }
        }
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_volume_dialog, container, false);

        // Any exception while setting up the slider is printed, and the inflated layout is still
        // returned.
        try {

            // Set up the output volume slider
            SeekBar volumeSeekbar = view.findViewById(R.id.seekbar_volume);

            volumeSeekbar.setMax(mAudioManager.getStreamMaxVolume(mOutputStreamId));
            volumeSeekbar.setProgress(mAudioManager.getStreamVolume(mOutputStreamId));
            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Flags 0 means no system volume panel or sound is shown. Every progress
                    // change is written straight to the stream.
                    mAudioManager.setStreamVolume(mOutputStreamId, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                  /* Ignore this event */
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                  /* Ignore this event */
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Set here because onAttach runs before onCreateView, where the slider reads the stream
        // volumes.
        mAudioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }
}
