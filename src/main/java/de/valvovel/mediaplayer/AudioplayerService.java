package de.valvovel.mediaplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import de.valvovel.datamanager.MediaAssetList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

public class AudioplayerService extends Service
               implements MediaPlayer.OnPreparedListener,
                          MediaPlayer.OnCompletionListener,
                          MediaPlayer.OnSeekCompleteListener,
						  MediaPlayer.OnErrorListener
{
	// TAG, value of SharedPreferences name and key
	private static final String TAG = AudioplayerService.class.getCanonicalName();
	public static final String SHARED_PREFERENCES_NAME = "valvovel";
	public static final String PREFERENCE_KEY_AUDIOOUTPUT = "audiooutput";

	// Implement the different status of the MediaPlayer state machine
	public enum Status {NO_ASSET, IDLE, PREPARING, STARTED, PAUSED, PLAYBACK_COMPLETED, ERROR}
	private Status status = Status.NO_ASSET;

	public enum Mode {AUDIO, VIDEO}
	public static Mode mode = Mode.AUDIO;

	// Available audio outputs; the selected one is shared by all instances
	public enum AudioOutputMode {INTERNAL, EXTERNAL, HEADPHONE, UNKNOWN};
	/**
	 * Static, so the selected output outlives a single service instance within the process.
	 */
	private static AudioOutputMode audioOutputMode = AudioOutputMode.EXTERNAL;

	// MediaAssetList corresponding to everything
	private MediaAssetList mediaAssetList;
	// Playlist of the currently displayed audio asset
	private MediaAssetList.Playlist playlist;
	// Audio asset corresponding indices
	private MediaAssetList.AudioAsset audioAsset;

	// MediaPlayer - resources get requested at first use (and thus state IDLE)
	// and released in stopAndRelease().
	private MediaPlayer mediaPlayer = null;
	/**
	 * Stays set across stopAndRelease(), so start() can prepare the same file again.
	 */
	private String mediaAssetPath = null;

	// Indicate if playback should start when MediaPlayer is prepared and first
	// SeekComplete was received (see onSeekComplete()).
	// This allows to prevent playback right after preparation, e.g. when the
	// headphones are unplugged before MediaPlayer.onSeekComplete gets
	// invoked.
	private boolean shouldPlayWhenPrepared = true;
	// Indicate if the audioplayer service was once initialised - should be
	// true ever after
	private boolean wasAudioplayerServiceInitialized = false;

	// Indicate if BroadcastReceiver for remote control events and notification actions is registered
	private boolean isRegisteredForRemoteControl = false;
	private boolean isRegisteredForNotificationActions = false;

	// Position to seek to once the MediaPlayer is prepared, used to resume
	// playback after pausing or changing the audio output
	private int lastPlayingPosition = 0;


	/**
	 * Things related to the callbacks on status and audio output changes:
	 * All listeners in those HashSets get invoked in the event changes.
	 */ 
	// Listener - hook to get notified when the status changes
	public interface OnStatusChangedListener {
		void onStatusChanged(AudioplayerService app, Status status);
	}
	// Listener - hook to get notified when Audio output changes
	public interface OnAudioOutputChangedListener {
		void onAudioOutputChanged(AudioplayerService app, AudioOutputMode mode);
	}
	// HashSet to hold registered listeners
	HashSet<OnStatusChangedListener> statusChangedListeners = new HashSet<>();
	// Methods to add/remove OnStatusChangedListener
	public void addOnStatusChangeListener(OnStatusChangedListener listener) {
		// A new listener is called at once with the current value, so it needs no separate query.
		statusChangedListeners.add(listener);
		listener.onStatusChanged(AudioplayerService.this, status);
	}
	public void removeOnStatusChangeListener(OnStatusChangedListener listener) {
		statusChangedListeners.remove(listener);
	}
	// HashSet to hold registered listeners
	HashSet<OnAudioOutputChangedListener> outputChangedListeners =
			new HashSet<>();
	// Methods to add/remove OnAudioOutputChanged
	public void addOnAudioOutputChangeListener (
			OnAudioOutputChangedListener listener) {
		outputChangedListeners.add(listener);
		listener.onAudioOutputChanged(AudioplayerService.this,
				AudioplayerService.this.audioOutputMode);
	}
	public
	void removeOnAudioOutputChangeListener(OnAudioOutputChangedListener listener) {
		outputChangedListeners.remove(listener);
	}


	private final IBinder binder = new AudioplayerBinder();
	/**
	 * Null while no player exists, e.g. after release.
	 */
	public MediaPlayer getMediaPlayer() { return mediaPlayer; }
	public class AudioplayerBinder extends Binder {
		AudioplayerService getService() {
			// Return this instance of AudioplayerService so clients can call public methods
			return AudioplayerService.this;
		}
	}


	/// Set up BroadcastReceiver to get notified when headphones are plugged/unplugged

	// Listener - hook to get notified when headphones are plugged/unplugged
	public interface OnHeadphoneConnectionChangedListener {
		void onHeadphoneConnectionChanged(AudioplayerService app, boolean isConnected);
	}

	// Indicate audioplayer if the headphones are connected or not
	private boolean isHeadphoneConnected = false;

	// Indicate if BroadcastReceiver was initialized
	private boolean wasHeadphoneConnectionReceiverInitialized = false;

	// Saved last audio output to restore last state
	private AudioOutputMode lastAudioOutputMode = audioOutputMode;

	// Intent filter for BroadcastReceiver
	private IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

	// Additional BroadcastReceiver to detect headphone removal
	private boolean isRegisteredForHeadset = false;
	private HeadphoneConnectionIntentReceiver myHeadphoneConnectionIntentReceiver = new HeadphoneConnectionIntentReceiver();
	private class HeadphoneConnectionIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent != null && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
			{
				// 0 means unplugged and 1 means plugged. -1 marks a missing extra and falls to the
				// default branch, which still marks the receiver initialised and notifies
				// listeners.
				switch (intent.getIntExtra("state", -1)) {
					case 0: // Headphones are disconnected
						isHeadphoneConnected = false;

						// ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the
						// current state at once. The flag is set only after the switch, so this
						// first report, whatever its state, never pauses playback.
						if(wasHeadphoneConnectionReceiverInitialized) {
							// Pause only if a headphone state was received before
							AudioplayerService.this.pause();
						}

						// Set audio output to the last selected value (but prevent playback)
						setOutputMode(lastAudioOutputMode, false);

						Log.d(TAG, "Headphone is unplugged");
						break;

					case 1: // Headphones are connected
						// The current output is remembered so that unplugging restores it.
						// Restoring passes false, and setOutputMode() does nothing when that mode
						// is already the current one.
						isHeadphoneConnected = true;

						// Save previous state
						lastAudioOutputMode = audioOutputMode;

						// Switch to EXTERNAL if headphones are plugged in and
						// keep playing if playback was running or being
						// prepared
						setOutputMode(AudioOutputMode.EXTERNAL,
								Status.STARTED == status ||
										Status.PREPARING == status );

						Log.d(TAG, "Headphone is plugged");
						break;

					default:
						Log.d(TAG, "I have no idea what the headphone state is");
				}

				// Set the HeadphoneConnectionReceiver as initialised
				wasHeadphoneConnectionReceiverInitialized = true;

				// Notify all listeners
				for (OnHeadphoneConnectionChangedListener listener : headphoneConnectionChangedListeners) {
					listener.onHeadphoneConnectionChanged(AudioplayerService.this, isHeadphoneConnected);
				}
			}
		}
	}

	// HashSet to hold registered listeners
	HashSet<OnHeadphoneConnectionChangedListener> headphoneConnectionChangedListeners =
			new HashSet<>();

	// Methods to add/remove OnHeadphoneConnectionChangedListener
	public void addOnHeadphoneConnectionChangedListener(
			OnHeadphoneConnectionChangedListener listener) {
		headphoneConnectionChangedListeners.add(listener);
		listener.onHeadphoneConnectionChanged(AudioplayerService.this,
				isHeadphoneConnected);
	}
	public void removeOnHeadphoneConnectionChangedListener(
			OnHeadphoneConnectionChangedListener listener) {
		headphoneConnectionChangedListeners.remove(listener);
	}
	// END OF listener boilerplate code


	// Method to determine if the device is a phone, i.e. has a radio
	// other than none or SIP. Playback through the earpiece (INTERNAL) is
	// only allowed on phones.
	public boolean isPhone() {
		TelephonyManager phoneManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = phoneManager.getPhoneType();

		// Devices with no radio or only SIP count as non-phones, so INTERNAL is refused there.
		return phoneType !=
			   TelephonyManager.PHONE_TYPE_NONE &&
			   phoneType !=
			   TelephonyManager.PHONE_TYPE_SIP;
	}


	/**
	 * Methods to interact with the service
	 */
	// Method to start the service externally
	public static void startService(Context context,
			MediaAssetList mediaAssetList,
			MediaAssetList.Playlist playlist,
			MediaAssetList.AudioAsset audioAsset)
	{
		Intent intent = new Intent(context, AudioplayerService.class);
		intent.putExtras(AudioplayerFragment.serializeArguments(mediaAssetList,
			playlist, audioAsset));
		context.startService(intent);
	}

	// Method to stop the service externally
	public static void stopService(Context context,
			MediaAssetList mediaAssetList,
			MediaAssetList.Playlist playlist,
			MediaAssetList.AudioAsset audioAsset)
	{
		Intent intent = new Intent(context, AudioplayerService.class);
		intent.putExtras(AudioplayerFragment.serializeArguments(mediaAssetList,
			playlist, audioAsset));
		context.stopService(intent);
	}


	/**
	 * After a restart by the system the intent is null. A new instance then has no mediaAssetPath,
	 * so status stays NO_ASSET and nothing plays until an asset is sent again. The same flow with
	 * an existing player resumes it directly through start().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Invoked via startService() (see above) or when the system
		// restarts the service

		Log.v(TAG, "onStartCommand()");

        // Set up BroadcastReceiver to get notified when headphones are
        // plugged/unplugged
		if (!isRegisteredForHeadset) {
			// The flags prevent registering twice, since onStartCommand() runs for every
			// startService() call.
			isRegisteredForHeadset = true;
			registerReceiver(myHeadphoneConnectionIntentReceiver, headsetIntentFilter);
		}

		// Set up support for media button events
		if (!isRegisteredForRemoteControl) {
			isRegisteredForRemoteControl = true;
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			ComponentName mediaButtonReceiver = new ComponentName(this, RemoteControlReceiver.class);
			// The static reference must be set before media button events can arrive. onDestroy()
			// clears it again.
			RemoteControlReceiver.registerAudioplayerService(this);
			am.registerMediaButtonEventReceiver(mediaButtonReceiver);
		}

		// Set up BroadcastReceiver to get notified when notification actions are triggered
		if (!isRegisteredForNotificationActions) {
			isRegisteredForNotificationActions = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_PLAYBACK_PAUSE);
			filter.addAction(ACTION_PLAYBACK_START);
			filter.addAction(ACTION_PLAYBACK_STOP);
			registerReceiver(myNotificationActionReceiver, filter);
		}

		// Select file according to passed parameters
		if(intent != null) {

			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// Get data from Extras and select audio asset
				String pathToMediaAssetList =
						bundle.getString(AudioplayerFragment.EXTRA_PATH_TO_MEDIA_ASSET_LIST);
				int playlistIndex =
						bundle.getInt(AudioplayerFragment.EXTRA_PLAYLIST_INDEX, -1);
				int audioAssetIndex =
						bundle.getInt(AudioplayerFragment.EXTRA_TRACK_INDEX, -1);

				// Get saved audio output mode
				SharedPreferences settings =
						AudioplayerService.this.getSharedPreferences(
													SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				int mode = settings.getInt(PREFERENCE_KEY_AUDIOOUTPUT,
										   AudioOutputMode.EXTERNAL.ordinal());
				// The preference holds the ordinal of AudioOutputMode, so the enum order must stay
				// as it is. A stored value outside 0..3 throws ArrayIndexOutOfBoundsException
				// here.
				lastAudioOutputMode = AudioOutputMode.values()[mode];
				setOutputMode(lastAudioOutputMode, false /* do not start
															 playback*/);

				Log.v(TAG, String.format(
						"onStartCommand() got audio asset index '%d' in " +
						"playlist '%d'",
						audioAssetIndex, playlistIndex));

				// Check if bundle contains something useful from the called
				// activity which allows to select the right audio asset
				// to play
				if (pathToMediaAssetList != null &&
					pathToMediaAssetList.length() > 0 &&
					playlistIndex != -1 &&
					audioAssetIndex != -1)
				{
					// Reached only with all three values present, since -1 is the default for a
					// missing index. Otherwise the asset from an earlier start stays selected.
					try {
						mediaAssetList =
								new MediaAssetList(pathToMediaAssetList);
						playlist = mediaAssetList.playlists.get(playlistIndex);
						audioAsset = (MediaAssetList.AudioAsset)
							playlist.mediaAssets.get(audioAssetIndex);

						// mode is static, so this choice applies to every instance and to every
						// reader of AudioplayerService.mode.
						if(playlist.type != null && playlist.getType() == MediaAssetList.Type.GEBAERDENSPRACHE) {
							this.mode = Mode.VIDEO;
						}
						else {
							this.mode = Mode.AUDIO;
						}
					} catch (IndexOutOfBoundsException e) {
						// Fields assigned before the failure keep their new values while the rest
						// keep the old ones.
						Log.e(TAG, "Got IndexOutOfBoundsException in onCreate(): " + e.getMessage());
					} catch (FileNotFoundException e) {
						Log.e(TAG, String.format("MediaAssetList not found '%s'", pathToMediaAssetList));
					}
				}

				// Handle new audio asset
				if (audioAsset != null) {
					String audioAssetPath = "";
					if (this.mode == Mode.AUDIO) {
						audioAssetPath = audioAsset.getPath();
						// Only a changed audio path releases the player. The same path keeps the
						// current player and its position.
						if (mediaAssetPath == null) {
							Log.v(TAG, "Got path to audio file");
						} else if (mediaAssetPath.equals(audioAssetPath)) {
							Log.v(TAG, "Got path to already known audio file");
						} else {
							Log.v(TAG, "Got path to different audio file");
							stopAndRelease();
						}
					} else if (this.mode == Mode.VIDEO) {
						audioAssetPath = "https://" + audioAsset.getPath().split("https:/")[1];
						stopAndRelease();
					}
					mediaAssetPath = audioAssetPath;
				} else {
					Log.w(TAG, "onStartCommand() invoked without specifying PATH_TO_AUDIO_ASSET");
				}
			}
			else {
				Log.w(TAG, "onStartCommand() got no bundle extras");
			}
		}
		else {
			Log.w(TAG, "onStartCommand() got no intent");
		}

		// Leave NO_ASSET state once a media asset path is known
		if(this.status == Status.NO_ASSET && mediaAssetPath != null)
			setStatus(Status.IDLE);

		// Start media player if an audio asset is available
		if(this.status != Status.NO_ASSET)
			start();

		// Let the system restart the service if it gets killed
		return START_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}


	// This method is invoked when all clients have unbound from the service
	@Override
	public boolean onUnbind(Intent intent) {
		// Ensure audioplayer starts when playback is prepared,
		// see onSeekComplete()
		shouldPlayWhenPrepared = true;
		// The next preparation after all clients have left starts playback on its own.
		return super.onUnbind(intent);
	}


	// Clean up when service is destroyed
	@Override
	public void onDestroy() {
		Log.v(TAG, "Service is being destroyed");

        // Unregister receiver 
        if(isRegisteredForHeadset) {
			// unregisterReceiver() throws IllegalArgumentException for a receiver that is not
			// registered.
			try {
				unregisterReceiver(myHeadphoneConnectionIntentReceiver);
			} catch(IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException occurred when " +
						"unregistering HeadsetIntentReceiver - we were " +
						"probably not registered (anymore): " + e.getMessage());
			}
            isRegisteredForHeadset = false;
        }

		// Unregister remote control receiver
		if(isRegisteredForRemoteControl) {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			am.unregisterMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));
			RemoteControlReceiver.unregisterAudioPlayerService();
			isRegisteredForRemoteControl = false;
		}

		// Unregister notification action receiver
		if (isRegisteredForNotificationActions) {
			try {
				unregisterReceiver(myNotificationActionReceiver);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "IllegalArgumentException occurred when " +
						"unregistering NotificationActionReceiver - we were " +
						"probably not registered (anymore): " + e.getMessage());
			}
			isRegisteredForNotificationActions = false;
		}

		// Free resources
		stopAndRelease();
	}


	// Callback after prepareAsync() - seek to the last position, playback
	// starts in onSeekComplete()
	@Override
	public void onPrepared(MediaPlayer mp) {
		// Seeks even to position 0, because playback is only started from onSeekComplete().
		mp.seekTo(lastPlayingPosition);

		Log.d(TAG, "Seeking to position " + lastPlayingPosition);
	}


	/**
	 * Runs after every completed seek, including the one onPrepared() issues. The first completed
	 * seek in the service's life starts playback even when shouldPlayWhenPrepared is false, so the
	 * initial setOutputMode(..., false) in onStartCommand() does not hold back automatic playback.
	 * The STARTED check keeps a seek during playback from calling start() again. The flag is reset
	 * to true afterwards, so a false value from setOutputMode() applies to one preparation only.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Call start() if shouldPlayWhenPrepared is set or audioplayer service
		// was not properly initialized yet (for playback automatically
		// after start)
		if (status != Status.STARTED &&
				(shouldPlayWhenPrepared ||
				 !wasAudioplayerServiceInitialized)) {
			Log.v(TAG, "Playback starts");
			start();
		} else if (status == Status.PREPARING) {
			// Prepared without playing: ready to be resumed
			setStatus(Status.PAUSED);
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, getNotificationForCurrentStatus());
		}
		// Last reset of shouldPlayWhenPrepared
		shouldPlayWhenPrepared = true;
		// Mark the audioplayer service as properly initialized
		wasAudioplayerServiceInitialized = true;
	}


	// Callback after playback completed, reset to uninitialised state
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.v(TAG, "Playback completed");

		// Set state to user listeners
		setStatus(Status.PLAYBACK_COMPLETED);

		// Status stays PLAYBACK_COMPLETED. stopSelf() then leads to onDestroy(), where
		// stopAndRelease() finds no player.
		stopAndRelease();

		// Stop service on playback completed
		stopSelf();
	}


	// Error handling if MediaPlayer enters the Error state
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// No specific error code is handled, resetting the state suffices
		Log.e(TAG, "Error during playback");

		// Set state to user listeners
		setStatus(Status.ERROR);

		stopAndRelease();

		return false;
	}


	// Provide public access to the current status of the MediaPlayer /
	// AudioplayerService
	public Status getStatus() {
		return status;
	}


	// Control public interactions with MediaPlayer / AudioplayerService
	public void start() {
		Log.v(TAG, "start()");
		
		if (mediaPlayer == null) {
			initializeAndPrepare();
		} else {
			mediaPlayer.start();
			setStatus(Status.STARTED);
			// Create notification
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, getNotificationForCurrentStatus());
		}
	}

	/**
	 * mediaPlayer must not be null here.
	 */
	public void resume() {
		if (!mediaPlayer.isPlaying())
			start();
	}

	/**
	 * Acts only in STARTED. The position is saved so a later re-preparation can resume there.
	 */
	public void pause() {
		if (status == Status.STARTED) {
			mediaPlayer.pause();
			lastPlayingPosition = mediaPlayer.getCurrentPosition();
			setStatus(Status.PAUSED);
			// Update notification
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, getNotificationForCurrentStatus());
		}
	}

	/**
	 * Also needs a non-null mediaPlayer. The player is not released and status does not change.
	 */
	public void stop() {
		mediaPlayer.stop();

		// Remove notification
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

	/**
	 * Milliseconds, or -1 when no player exists.
	 */
	public int getCurrentPosition() {
		if(mediaPlayer != null)
			return mediaPlayer.getCurrentPosition();
		else
			return -1;
	}

	public void seekTo(int position) {
		if(mediaPlayer != null &&
				(status == Status.STARTED || status == Status.PAUSED)) {
			mediaPlayer.seekTo(position);
		}
	}
	
	/**
	 * -1 means no duration is known.
	 */
	public int getDuration() {
		// Duration is only queried when the player is started or paused
		if(mediaPlayer != null &&
				(status == Status.STARTED || status == Status.PAUSED)) {
			return mediaPlayer.getDuration();
		} else
			return -1;
	}

	public boolean isPlaying() {
		if(mediaPlayer != null)
			return mediaPlayer.isPlaying();
		else
			return false;
	}

	/**
	 * Returns true when the mode is unchanged or was switched. Returns false for INTERNAL on a
	 * device without a phone radio, and for HEADPHONE or UNKNOWN.
	 */
	public boolean setOutputMode(AudioOutputMode mode, boolean shouldPlay) {

		// Return immediately if the output mode has not changed
		if (mode == audioOutputMode)
			return true;

		// Do not allow to select INTERNAL as output mode if the device is no
		// phone
		if (mode == AudioOutputMode.INTERNAL && !isPhone())
			return false;

		// Set shouldPlayWhenPrepared so the player starts on being prepared
		shouldPlayWhenPrepared = shouldPlay;

		// Get the current playback position
		int currentPosition;
		// The position is read before stopAndRelease() discards the player. With no player, the
		// new one starts at 0.
		if (mediaPlayer != null)
			currentPosition = mediaPlayer.getCurrentPosition();
		else
			currentPosition = 0;
		Log.d(TAG, "Current playback position: " + currentPosition);

		switch (mode) {
			case EXTERNAL:
			case INTERNAL:
				// Save current listeners
				HashSet<OnStatusChangedListener> listeners =
					new HashSet<>(statusChangedListeners);
				// Status listeners are detached while the player is rebuilt, so they get no IDLE
				// or PREPARING callback from this switch, although status itself still changes.
				// Listeners added in between are dropped when the saved set is restored below.
				statusChangedListeners.clear();

				// stopAndRelease() resets lastPlayingPosition to 0, so the position saved above is
				// stored again after this call. onPrepared() then seeks there, e.g. to 42000 ms
				// into the track.
				stopAndRelease();

				// Change the respective flag
				audioOutputMode = mode;

				// Save last audio output mode
				SharedPreferences settings =
					AudioplayerService.this.getSharedPreferences(
										SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(PREFERENCE_KEY_AUDIOOUTPUT, mode.ordinal());
				editor.apply();

				// Resume at the last position once prepared
				lastPlayingPosition = currentPosition;

				// Prepare and start playback according to shouldPlay
				initializeAndPrepare();

				// Restore listeners
				statusChangedListeners = new HashSet<>(listeners);

				// Notify all listeners
				for (OnAudioOutputChangedListener l : outputChangedListeners)
					l.onAudioOutputChanged(this, mode);
				return true;
			default:
				return false;
		}
	}
	

	// Private functions used by MediaPlayer callbacks to signal status changes to listeners
	private void setStatus(Status status)
	{
		// Notify only if the status has changed
		if (status != this.status) {
			// Setting the same status again notifies nobody.
			this.status = status;
			// Notify all listeners on the status change
			for(OnStatusChangedListener listener: statusChangedListeners)
				listener.onStatusChanged(this, status);
		}
	}


	// Private function to prepare MediaPlayer asynchronously
	private void initializeAndPrepare()
	{
		Log.v(TAG, "Initializing media player");
		
		// Initialize media player
		if (this.mediaPlayer != null) {
			Log.e(TAG, "initializeAndPrepare() called but mediaPlayer != null");
			stopAndRelease();
		}

		// Both a path and an asset are required. The notification built below reads
		// audioAsset.title.
		if (this.mediaAssetPath == null ||
				audioAsset == null) {
			Log.e(TAG, "Initializing media player impossible: no media asset path");
			return;
		}

		
		try {
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setDataSource(this.mediaAssetPath);
			this.mediaPlayer.setOnErrorListener(this);
			this.mediaPlayer.setOnPreparedListener(this);
			this.mediaPlayer.setOnSeekCompleteListener(this);
			this.mediaPlayer.setOnCompletionListener(this);
			// Keep CPU on while playing audio
			this.mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);


			// INTERNAL plays through the earpiece using the voice call
			// stream, every other mode plays through the speaker
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			switch (audioOutputMode) {
				case INTERNAL:
					// The voice call stream with the speakerphone off routes sound to the
					// earpiece. setSpeakerphoneOn() changes device-wide AudioManager state, not
					// only this player.
					this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
					am.setSpeakerphoneOn(false);
					break;
				default:
					this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					am.setSpeakerphoneOn(true);
					break;
			}

			// Use prepareAsync() to be non-blocking
			this.mediaPlayer.prepareAsync();

			// Save state and create notification
			setStatus(Status.PREPARING);
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, getNotificationForCurrentStatus());
		} catch (IOException e) {
			// As in onError(): listeners see ERROR, then IDLE, and the unprepared player is released.
			Log.e(TAG, "Got IOException in when setting up player: " + e.getMessage());
			e.printStackTrace();
			setStatus(Status.ERROR);
			stopAndRelease();
		}
	}


	// Private function to stop and release the MediaPlayer resources
	// Calls stop() unconditionally, an IllegalStateException from it is
	// caught and logged.
	private void stopAndRelease()
	{
		// Every call resets lastPlayingPosition to 0, so a later initializeAndPrepare() starts
		// from the beginning unless the caller sets the position again afterwards, as
		// setOutputMode() does.
		if(this.mediaPlayer != null) {
			// The notification was posted with notify(), so it is cancelled as well
			stopForeground(true);
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);

			// stop() throws IllegalStateException in states such as an unprepared player.
			// release() below still runs in that case.
			try {
				this.mediaPlayer.stop();
			} catch (IllegalStateException e) {
				Log.e(TAG, "Got IllegalStateException during stopAndRelease(): " + e.getMessage());
			}

			// Reset position to avoid reseeking (see onPrepared())
			lastPlayingPosition = 0;

			// Release MediaPlayer and set it to null
			this.mediaPlayer.release();
			// A status of PLAYBACK_COMPLETED set by onCompletion() is kept below. An ERROR set in
			// onError() is not kept, so listeners see ERROR, then IDLE.
			this.mediaPlayer = null;

			// Set MediaPlayer / AudioplayerService state to IDLE indicating
			// that playback has stopped. Only do so if MediaPlayer has not
			// just completed playback
			if (this.status != Status.PLAYBACK_COMPLETED)
				setStatus(Status.IDLE);
		}
	}


	// Receives media button events and toggles playback
	public static class RemoteControlReceiver extends BroadcastReceiver {
		private static AudioplayerService mAudioplayer;

		public static void registerAudioplayerService(AudioplayerService audioplayerService) {
			mAudioplayer = audioplayerService;
		}

		public static void unregisterAudioPlayerService() {
			mAudioplayer = null;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAudioplayer == null) {
				return;
			}

			if (intent == null) {
				return;
			}

			if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
				return;
			}

			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) {
				return;
			}

			// Only the key release toggles, so one press does not pause and then restart.
			if (KeyEvent.ACTION_UP == event.getAction()) {
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_HEADSETHOOK:
					case KeyEvent.KEYCODE_MEDIA_PLAY:
					case KeyEvent.KEYCODE_MEDIA_PAUSE:
						// One button acts as a toggle. NO_ASSET and ERROR ignore it.
						switch (mAudioplayer.getStatus()) {
							case PREPARING:
							case STARTED:
								mAudioplayer.pause();
								break;
							case PAUSED:
							case PLAYBACK_COMPLETED:
							case IDLE:
								mAudioplayer.start();
								break;
							case NO_ASSET:
								break;
							case ERROR:
								break;
							default:
								break;
						}

						break;

					default:
						break;
				}
			}
		}
	}



	// Notification
	private static final int NOTIFICATION_ID = 4711;

	private static final String ACTION_PLAYBACK_START = "de.valvovel.mediaplayer.ACTION_PLAYBACK_START";
	private static final String ACTION_PLAYBACK_PAUSE = "de.valvovel.mediaplayer.ACTION_PLAYBACK_PAUSE";
	private static final String ACTION_PLAYBACK_STOP = "de.valvovel.mediaplayer.ACTION_PLAYBACK_STOP";

	// Build a notification for the current audio asset which offers a
	// pause / play action and leads to the AudioplayerActivity
	private static final int NOTIFICATION_ACTION_REQUEST_CODE = 4712;
	private Notification getNotificationForCurrentStatus()
	{
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setContentText(String.format(
								this.getString(
										R.string.notification_description_format),
								audioAsset.title));

		// Set specific content
		if(status == Status.STARTED)
		{
			mBuilder.setSmallIcon(R.drawable.ic_play_arrow_white_48dp)
					.setContentTitle(this.getString(
							R.string.notification_title_playing));

			// Create intent to pause audio
			Intent pauseIntent =
					new Intent(ACTION_PLAYBACK_PAUSE);
			// Pause and start share a request code. Their PendingIntents stay distinct because the
			// actions differ, and FLAG_UPDATE_CURRENT only refreshes the extras of a matching one.
			PendingIntent pausePendingIntent = PendingIntent.getBroadcast(
					this, NOTIFICATION_ACTION_REQUEST_CODE, pauseIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Add action to the notification
			mBuilder.addAction(R.drawable.ic_pause_black_36dp,
					this.getString(R.string.text_pause_button),
					pausePendingIntent);
		}
		else
		{
			mBuilder.setSmallIcon(R.drawable.ic_pause_white_48dp)
					.setContentTitle(this.getString(
							R.string.notification_title_paused));

			// Create intent to resume audio
			Intent resumeIntent = new Intent(ACTION_PLAYBACK_START);
			PendingIntent resumePendingIntent = PendingIntent.getBroadcast(
					this, NOTIFICATION_ACTION_REQUEST_CODE, resumeIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Add action to the notification
			mBuilder.addAction(R.drawable.ic_play_arrow_black_36dp,
					this.getString(R.string.text_play_button),
					resumePendingIntent);
		}

		// Creates an explicit intent for an Activity in your app
		Intent resultIntent = new Intent(this, AudioplayerActivity.class);
		resultIntent.putExtras(
		AudioplayerFragment.serializeArguments(
		mediaAssetList, playlist, audioAsset));

		// The stack builder object will contain an artificial back stack for
		//  the started Activity.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

		// Adds the back stack for the Intent and the Intent itself
		stackBuilder.addNextIntentWithParentStack(resultIntent);

		// Add intent and set flags
		return mBuilder.setContentIntent(stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT))
				// Add listener for removal of notification
				.setDeleteIntent(PendingIntent.getBroadcast(this, NOTIFICATION_ACTION_REQUEST_CODE,
						new Intent(ACTION_PLAYBACK_STOP), 0))
				.build();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);

		// Remove notification
		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}


	/**
	 * Notification action listener
	 * To get notified when user interacts with the notification (e.g. to
	 * pause / start playback, or stop playback)
	 */
	private NotificationActionReceiver myNotificationActionReceiver =
			new NotificationActionReceiver();
	private class NotificationActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the three actions in the registered filter reach this receiver.
			switch (intent.getAction()) {
				case ACTION_PLAYBACK_START:
					start();
					break;
				case ACTION_PLAYBACK_PAUSE:
					pause();
					break;
				case ACTION_PLAYBACK_STOP:
					// Swiping the notification away releases the player but leaves the service
					// running.
					stopAndRelease();
					break;
			}
		}
	}
}
