/*
 * Runs backend operations on the IntentService worker thread, one queued intent at a time, and
 * reports every stage as a local broadcast. onHandleIntent checks the base URL, reads a Command
 * from the intent and dispatches to one of five handlers. Each handler broadcasts STATUS_RUNNING,
 * builds a fresh Backend, and then broadcasts STATUS_FINISHED with its result, or STATUS_ERROR or
 * STATUS_CANCELED. The service is also the Backend's progress listener, so download progress is
 * rebroadcast as STATUS_PROGRESS, tagged with the command stored in receivedCommand. onDestroy
 * asks the current backend to stop, which is how stopping the service cancels running work.
 */
package de.valvovel.datamanager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CancellationException;

/**
 * Android Service that wraps the backend
 */
public class UpdateService extends IntentService implements Backend.DownloadProgressListener {

    private static final String TAG = UpdateService.class.getCanonicalName();
    /**
     * Action set on every result broadcast built in sendIntent, so receivers must register a
     * filter for this action to get any status.
     */
    public static final String INTENT_RESULT = "de.valvovel.datamanager.updateservice.result";
    /**
     * Bundle keys below are read from the EXTRA_BUNDLE payload, not from the result intent's own
     * extras.
     */
    public static final String BUNDLE_KEY_ERROR_TEXT = "de.valvovel.datamanager.updateservice.errortext";
    public static final String BUNDLE_KEY_UPDATED_FILES = "de.valvovel.datamanager.updateservice.updated_files";
    public static final String BUNDLE_KEY_UPDATED_ASSETS = "de.valvovel.datamanager.updateservice.updated_assets";
    public static final String BUNDLE_KEY_AVAILABLE_ASSETS = "de.valvovel.datamanager.updateservice.available_assets";
    public static final String BUNDLE_KEY_AVAILABLE_LANGUAGES = "de.valvovel.datamanager.updateservice.available_languages";
    public static final String BUNDLE_KEY_SELECTED_LANGUAGE = "de.valvovel.datamanager.updateservice.selected_language";
    public static final String BUNDLE_KEY_PROGRESS_FILE = "de.valvovel.datamanager.updateservice.progress.file";
    public static final String BUNDLE_KEY_PROGRESS_CURRENT_FILE = "de.valvovel.datamanager.updateservice.progress.current_file";
    public static final String BUNDLE_KEY_PROGRESS_TOTAL_FILES = "de.valvovel.datamanager.updateservice.progress.files";
    /**
     * The status code and the payload bundle are the only two extras every result intent carries.
     */
    public static final String EXTRA_STATUS_CODE = "de.valvovel.datamanager.updateservice.statuscode";
    public static final String EXTRA_BUNDLE = "de.valvovel.datamanager.updateservice.bundle";
    /**
     * Besides keying the incoming command, this key is reused inside every result bundle to tell
     * receivers which command the broadcast belongs to.
     */
    public static final String INTENT_KEY_COMMAND = "de.valvovel.datamanager.updateservice.command";
    public static final String INTENT_KEY_URL = "de.valvovel.datamanager.updateservice.url";
    public static final String INTENT_KEY_LANGUAGE = "de.valvovel.datamanager.updateservice.language";
    public static final String INTENT_KEY_DOWNLOAD_DIR = "de.valvovel.datamanager.updateservice.download_dir";
    public static final String INTENT_KEY_DOWNLOAD_ASSETS = "de.valvovel.datamanager.updateservice.selected_assets";
    /**
     * Status codes are plain ints sent in EXTRA_STATUS_CODE; receivers compare them against these
     * constants.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_PROGRESS = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_CANCELED = 4;
    /**
     * Written on the worker thread by each handler and read in onDestroy on the main thread, hence
     * volatile; it always refers to the Backend of the most recently started command.
     */
    protected volatile Backend backend;
    /**
     * Overwritten for each handled intent and read by progressUpdate, so progress broadcasts carry
     * the command that is currently running.
     */
    protected Command receivedCommand;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public UpdateService(String name) {
        super(name);
    }

    /**
     * The no-argument constructor is the one Android uses when it instantiates the service from
     * the manifest.
     */
    public UpdateService() {
        super(UpdateService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "service started...");
        String baseUrl = intent.getStringExtra(INTENT_KEY_URL);

        // A missing or empty URL is reported at once, without creating a Backend and without a
        // preceding RUNNING broadcast; this error bundle carries no command key.
        if (baseUrl == null || baseUrl.isEmpty()) {
            Log.e(TAG, String.format("No base url supplied to UpdateService using Extra '%s'", INTENT_KEY_URL));
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, String.format("No base url supplied to UpdateService using Extra '%s'", INTENT_KEY_URL));
            sendIntent(STATUS_ERROR, bundle);
        } else {
            // Stored before dispatch so that progressUpdate, called during the handler, can tag
            // its broadcasts with this command.
            this.receivedCommand = (Command)intent.getSerializableExtra(INTENT_KEY_COMMAND);
            switch (receivedCommand) {
                case StartUpdate:
                    startFullUpdate(baseUrl, intent);
                    break;
                case QueryUpdatedAssets:
                    queryUpdatedAssets(baseUrl, intent);
                    break;
                case DownloadSelectedAssets:
                    downloadSelectedAssets(baseUrl, intent);
                    break;
                case QueryAvailableAssets:
                    queryAllAssets(baseUrl, intent);
                    break;
                case GetAvailableLanguages:
                    getAvailableLanguages(baseUrl);
                    break;
            }
        }
        // IntentService stops itself once no command is queued any more.
        Log.d(TAG, "service stopping...");
    }

    /**
     * Uses the app's internal files directory as the Backend directory and returns every asset the
     * backend lists, under BUNDLE_KEY_AVAILABLE_ASSETS.
     */
    private void queryAllAssets(String baseUrl, Intent intent) {
        Bundle bundle = new Bundle();
        // The same bundle is used for the RUNNING broadcast and the final one, so the command key
        // travels with every broadcast from this handler.
        bundle.putSerializable(INTENT_KEY_COMMAND, Command.QueryAvailableAssets);
        sendIntent(STATUS_RUNNING, bundle);

        try {
            String selectedLanguage = intent.getStringExtra(INTENT_KEY_LANGUAGE);
            backend = new Backend(this, new URL(baseUrl), this.getFilesDir());
            backend.setRequestedLanguageCode(selectedLanguage);

            bundle.putSerializable(BUNDLE_KEY_AVAILABLE_ASSETS, backend.getListOfAllAvailableAssets());
            // The requested language is echoed back so the receiver knows which language the
            // result belongs to.
            bundle.putString(BUNDLE_KEY_SELECTED_LANGUAGE, selectedLanguage);
            sendIntent(STATUS_FINISHED, bundle);
        } catch (MalformedURLException urlex) {
            Log.e(TAG, "URL was malformed: " + baseUrl);
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, urlex.getLocalizedMessage());
            sendIntent(STATUS_ERROR, bundle);
        } catch(CancellationException cex) {
            Log.d(TAG, "Update was cancelled");
            sendIntent(STATUS_CANCELED, bundle);
        } catch(Exception ex) {
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, ex.getLocalizedMessage());
            Log.e(TAG, "Exception while querying for all assets", ex);
            sendIntent(STATUS_ERROR, bundle);
        }
    }

    /**
     * Needs no language or directory from the intent; the language codes are returned as a string
     * list under BUNDLE_KEY_AVAILABLE_LANGUAGES.
     */
    private void getAvailableLanguages(String baseUrl) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_KEY_COMMAND, Command.GetAvailableLanguages);
        sendIntent(STATUS_RUNNING, bundle);

        try {
            backend = new Backend(this, new URL(baseUrl), this.getFilesDir());
            ArrayList<String> languages = backend.getAvailableLanguages();
            bundle.putStringArrayList(BUNDLE_KEY_AVAILABLE_LANGUAGES, languages);
            sendIntent(STATUS_FINISHED, bundle);
        } catch (MalformedURLException urlex) {
            Log.e(TAG, "URL was malformed: " + baseUrl);
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, urlex.getLocalizedMessage());
            sendIntent(STATUS_ERROR, bundle);
        } catch(CancellationException cex) {
            Log.d(TAG, "Update was cancelled");
            sendIntent(STATUS_CANCELED, bundle);
        } catch(Exception ex) {
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, ex.getLocalizedMessage());
            sendIntent(STATUS_ERROR, bundle);
        }
    }

    /**
     * Unlike the other handlers, this one stores files in a directory taken from the intent and
     * passes this service as progress listener, so progressUpdate fires while downloading.
     */
    private void downloadSelectedAssets(String baseUrl, Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_KEY_COMMAND, Command.DownloadSelectedAssets);
        sendIntent(STATUS_RUNNING, bundle);

        try {
            String selectedLanguage = intent.getStringExtra(INTENT_KEY_LANGUAGE);
            // Filled by startDownloadAssets from its assetDownloadDir argument; the File travels
            // as a Serializable extra.
            File targetDir = (File)intent.getSerializableExtra(INTENT_KEY_DOWNLOAD_DIR);
            backend = new Backend(this, new URL(baseUrl), targetDir);
            backend.setRequestedLanguageCode(selectedLanguage);
            // Unchecked cast of the map put in by startDownloadAssets; a missing extra yields null
            // here, which is handed straight to the backend.
            HashMap<String, AssetList.Asset> assetsToDownload = (HashMap<String, AssetList.Asset>)intent.getSerializableExtra(INTENT_KEY_DOWNLOAD_ASSETS);

            // The download result goes under BUNDLE_KEY_UPDATED_FILES, the same key that
            // startFullUpdate uses for its boolean.
            bundle.putSerializable(BUNDLE_KEY_UPDATED_FILES, backend.downloadRequestedAssets(assetsToDownload, this));
            bundle.putString(BUNDLE_KEY_SELECTED_LANGUAGE, selectedLanguage);
            sendIntent(STATUS_FINISHED, bundle);
        } catch (MalformedURLException urlex) {
            Log.e(TAG, "URL was malformed: " + baseUrl);
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, urlex.getLocalizedMessage());
            sendIntent(STATUS_ERROR, bundle);
        } catch(CancellationException cex) {
            Log.d(TAG, "Update was cancelled");
            sendIntent(STATUS_CANCELED, bundle);
        } catch(Exception ex) {
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, ex.getLocalizedMessage());
            sendIntent(STATUS_ERROR, bundle);
        }
    }

    /**
     * Only queries which assets need an update and downloads nothing; the map is returned under
     * BUNDLE_KEY_UPDATED_ASSETS, to which the receiver adds an entry for assets.json when it is
     * non-empty.
     */
    private void queryUpdatedAssets(String baseUrl, Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_KEY_COMMAND, Command.QueryUpdatedAssets);
        sendIntent(STATUS_RUNNING, bundle);

        try {
            String selectedLanguage = intent.getStringExtra(INTENT_KEY_LANGUAGE);
            backend = new Backend(this, new URL(baseUrl), this.getFilesDir());
            backend.setRequestedLanguageCode(selectedLanguage);

            HashMap<String, AssetList.Asset> updatedAssets = backend.getFilesRequiringUpdate("");
            bundle.putSerializable(BUNDLE_KEY_UPDATED_ASSETS, updatedAssets);
            bundle.putString(BUNDLE_KEY_SELECTED_LANGUAGE, selectedLanguage);
            sendIntent(STATUS_FINISHED, bundle);
        } catch (MalformedURLException urlex) {
            Log.e(TAG, "URL was malformed: " + baseUrl);
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, urlex.getLocalizedMessage());
            sendIntent(STATUS_ERROR, bundle);
        } catch(CancellationException cex) {
            Log.d(TAG, "Update was cancelled");
            sendIntent(STATUS_CANCELED, bundle);
        } catch(Exception ex) {
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, ex.getLocalizedMessage());
            sendIntent(STATUS_ERROR, bundle);
        }
    }

    /**
     * Runs the whole update in one backend call with this service as progress listener, reporting
     * only whether it succeeded.
     */
    private void startFullUpdate(String baseUrl, Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_KEY_COMMAND, Command.StartUpdate);
        sendIntent(STATUS_RUNNING, bundle);

        try {
            String selectedLanguage = intent.getStringExtra(INTENT_KEY_LANGUAGE);
            backend = new Backend(this, new URL(baseUrl), this.getFilesDir());
            backend.setRequestedLanguageCode(selectedLanguage);

            boolean updateSuccess = backend.performUpdate("", this);
            // Stored as a boolean under the same key the download command uses, so a receiver must
            // know the command to read it with the right type.
            bundle.putBoolean(BUNDLE_KEY_UPDATED_FILES, updateSuccess);
            bundle.putString(BUNDLE_KEY_SELECTED_LANGUAGE, selectedLanguage);
            sendIntent(STATUS_FINISHED, bundle);
        } catch (MalformedURLException mex) {
            Log.e(TAG, "URL was malformed: " + baseUrl);
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, mex.getLocalizedMessage());
            sendIntent(STATUS_ERROR, bundle);
        }  catch(CancellationException cex) {
            Log.d(TAG, "Update was cancelled");
            sendIntent(STATUS_CANCELED, bundle);
        } catch(Exception ex) {
            bundle.putString(BUNDLE_KEY_ERROR_TEXT, ex.getLocalizedMessage());
            sendIntent(STATUS_ERROR, bundle);
        }
    }

    /**
     * Called when the service is stopped, for example by stopService from the receiver's progress
     * dialog cancel. Signalling the backend here is what lets a running handler end with a
     * CancellationException.
     */
    @Override
    public void onDestroy() {
        if (backend != null) {
            // Only the latest backend is signalled; backends of earlier, already finished commands
            // are no longer referenced.
            backend.shouldStop(true);
        }
        super.onDestroy();
    }

    /**
     * LocalBroadcastManager delivers only to receivers registered in this app's process. It is
     * fetched with the application context, so the shared instance does not depend on this
     * service's lifetime.
     */
    protected void sendIntent(int code, Bundle dataBundle) {
        LocalBroadcastManager broadcaster =  LocalBroadcastManager.getInstance(this.getApplicationContext());
        Intent intent = new Intent();
        intent.setAction(INTENT_RESULT);
        intent.putExtra(EXTRA_STATUS_CODE, code);
        intent.putExtra(EXTRA_BUNDLE, dataBundle);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Provides this service with an asset download progress information. Please keep in mind that this method is most
     * likely not called on the main thread.
     *
     * @param totalFiles Current number of files to download
     * @param currentFileNumber Number of the file that is currently downloaded
     * @param currentFileCompletionPercent Percentage of the current file that has been downloaded
     */
    @Override
    public void progressUpdate(int totalFiles, int currentFileNumber, int currentFileCompletionPercent) {
        // A new bundle per call, so progress broadcasts never share state with the handler's
        // bundle. For example, totalFiles 4, currentFileNumber 1 and 50 percent lead the receiver
        // to show 1/4*100 + 50/4 = 37 percent.
        Bundle bundle = new Bundle();
        bundle.putSerializable(INTENT_KEY_COMMAND, receivedCommand);
        bundle.putInt(BUNDLE_KEY_PROGRESS_TOTAL_FILES, totalFiles);
        bundle.putInt(BUNDLE_KEY_PROGRESS_CURRENT_FILE, currentFileNumber);
        bundle.putInt(BUNDLE_KEY_PROGRESS_FILE, currentFileCompletionPercent);
        sendIntent(STATUS_PROGRESS, bundle);
    }

    /**
     * Static helper method that properly fills the intent that is send to the UpdateService
     *
     * @param context Usually the application context
     * @param baseUrl Base url where all the resources are located. All file paths in the remote assets.json will be
     *                resolved against this url.
     * @param language The language code (e.g. 'de' or 'en') that should be used if querying or downloading updates
     * @param assetDownloadDir Directory where all the downloaded assets should be stored
     * @param requestedAssets Subset of all available assets that should be downloaded
     */
    public static void startDownloadAssets(Context context, String baseUrl, String language, File assetDownloadDir, HashMap<String, AssetList.Asset> requestedAssets) {
        // Builds the intent that onHandleIntent routes to downloadSelectedAssets; the asset map
        // and directory are sent as Serializable extras.
        Intent serviceIntent = new Intent(context, UpdateService.class);
        serviceIntent.putExtra(INTENT_KEY_COMMAND, Command.DownloadSelectedAssets);
        serviceIntent.putExtra(INTENT_KEY_URL, baseUrl);
        serviceIntent.putExtra(INTENT_KEY_DOWNLOAD_DIR, assetDownloadDir);
        serviceIntent.putExtra(INTENT_KEY_DOWNLOAD_ASSETS, requestedAssets);
        serviceIntent.putExtra(INTENT_KEY_LANGUAGE, language);
        // startService queues the intent; if a command is already running, this one waits until it
        // finishes.
        context.startService(serviceIntent);
    }

    /**
     * Static helper method that properly fills the intent that is send to the UpdateService
     *
     * @param context Usually the application context
     * @param baseUrl Base url where all the resources are located. All file paths in the remote assets.json will be
     *                resolved against this url.
     * @param language The language code (e.g. 'de' or 'en') that should be used if querying for updates
     */
    public static void startQueryUpdatedAssets(Context context, String baseUrl, String language) {
        // Builds the intent routed to queryUpdatedAssets; no download directory is needed because
        // that handler uses the app's files directory.
        Intent serviceIntent = new Intent(context, UpdateService.class);
        serviceIntent.putExtra(INTENT_KEY_URL, baseUrl);
        serviceIntent.putExtra(INTENT_KEY_LANGUAGE, language);
        serviceIntent.putExtra(INTENT_KEY_COMMAND, Command.QueryUpdatedAssets);
        context.startService(serviceIntent);
    }

    /**
     * Sent through intents and bundles as a Serializable value; each constant also carries one of
     * the string values kept in Constants.
     */
    public enum Command {
        DownloadSelectedAssets(Constants.COMMAND_DOWNLOAD_SELECTED_ASSETS),
        GetAvailableLanguages(Constants.COMMAND_GET_AVAILABLE_LANGUAGES),
        StartUpdate(Constants.COMMAND_START_UPDATE),
        QueryAvailableAssets(Constants.COMMAND_QUERY_AVAILABLE_ASSETS),
        QueryUpdatedAssets(Constants.COMMAND_QUERY_UPDATED_ASSETS);
        private final String value;

        Command(String value) {
            this.value = value;
        }

        /**
         * Maps a string from Constants back to its constant, e.g. COMMAND_START_UPDATE gives
         * StartUpdate. An unknown string throws EnumConstantNotPresentException, and a null string
         * throws NullPointerException from the string switch.
         */
        public static Command commandFromString(String text) {
            switch (text) {
                case Constants.COMMAND_DOWNLOAD_SELECTED_ASSETS:
                    return DownloadSelectedAssets;
                case Constants.COMMAND_START_UPDATE:
                    return StartUpdate;
                case Constants.COMMAND_GET_AVAILABLE_LANGUAGES:
                    return GetAvailableLanguages;
                case Constants.COMMAND_QUERY_AVAILABLE_ASSETS:
                    return QueryAvailableAssets;
                case Constants.COMMAND_QUERY_UPDATED_ASSETS:
                    return QueryUpdatedAssets;
                default:
                    throw new EnumConstantNotPresentException(Command.class, text);
            }
        }
    }

    /**
     * Keeps values of supported Commands as final strings.
     */
    private final class Constants {
        /**
         * These values are compile-time constants, which commandFromString needs in order to use
         * them as case labels; each string must stay distinct, or the switch will not compile.
         */
        static final String COMMAND_DOWNLOAD_SELECTED_ASSETS = "de.valvovel.datamanager.updateservice.update.download_assets";
        static final String COMMAND_GET_AVAILABLE_LANGUAGES = "de.valvovel.datamanager.updateservice.get_available_languages";
        static final String COMMAND_START_UPDATE = "de.valvovel.datamanager.updateservice.update.start";
        static final String COMMAND_QUERY_AVAILABLE_ASSETS = "de.valvovel.datamanager.updateservice.query_all_assets";
        static final String COMMAND_QUERY_UPDATED_ASSETS = "de.valvovel.datamanager.updateservice.update.query_assets";
    }
}
