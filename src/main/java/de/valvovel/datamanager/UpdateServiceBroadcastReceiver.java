package de.valvovel.datamanager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

/**
 * Shows progress and result messages for UpdateService broadcasts of QueryUpdatedAssets and
 * DownloadSelectedAssets, and ignores all other commands. Register it with LocalBroadcastManager
 * for UpdateService.INTENT_RESULT.
 */
public class UpdateServiceBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = UpdateServiceBroadcastReceiver.class.getCanonicalName();
    private Context mContext;
    /**
     * Created lazily on the first progress update that the listener does not handle. It is reset
     * to null after a cancel, finish or error, so the next download gets a new dialog.
     */
    private ProgressDialog mDialog;
    private UpdateServiceListener mListener;

    public interface UpdateServiceListener {

        /**
         * Callback that indicates that the query for updated assets has finished.
         *
         * @param availableAssets Assets that require an update.
         */
        void onUpdatedAssetsAvailable(HashMap<String, AssetList.Asset> availableAssets);

        /**
         * Callback to notify that the asset download process was cancelled.
         *
         * @param cmd Command that was used to start the asset downloading process.
         * @return <b>true</b> if the event was fully handled, otherwise <b>false</b>.
         */
        boolean onCancel(UpdateService.Command cmd);

        /**
         * Callback to notify that the asset download process finished.
         *
         * @param updatesAvailable Boolean indicating if there were updates available.
         * @return <b>true</b> if the event was fully handled and no message needs to be displayed, otherwise <b>false</b>.
         */
        boolean onAssetsDownloaded(boolean updatesAvailable);

        /**
         * Callback to notify that the asset download process encountered an error.
         *
         * @param cmd Command that was used to start the asset downloading process.
         * @return <b>true</b> if the event was fully handled, otherwise <b>false</b>.
         */
        boolean onError(UpdateService.Command cmd);

        /**
         * Callback to inform the current listener about a progress intent
         *
         * @param currentFileCompletionPercent Completion progress (%) of the current file
         * @param totalFiles Total number of files to download
         * @param currentFile # of the current file that is currently downloading
         * @return <b>true</b> if the event was fully handled and no further progress updates need to be handled by the {@link UpdateServiceBroadcastReceiver}
         */
        boolean onProgress(int currentFileCompletionPercent, int totalFiles, int currentFile);

        /**
         * Should return the content view
         *
         * @return {@link View} used to show snackbars
         */
        View getContentView();
    }

    public UpdateServiceBroadcastReceiver(Context context, UpdateServiceListener listener) {
        super();
        mContext = context;
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status code is handled as an error.
        int code = intent.getIntExtra(UpdateService.EXTRA_STATUS_CODE, UpdateService.STATUS_ERROR);
        Bundle bundle = intent.getBundleExtra(UpdateService.EXTRA_BUNDLE);
        UpdateService.Command cmd = (UpdateService.Command)bundle.getSerializable(UpdateService.INTENT_KEY_COMMAND);

        // Error broadcasts sent for a missing base url carry no command and end here.
        if (cmd == null) {
            return;
        }

        switch(cmd) {
            case QueryUpdatedAssets:
                this.handleQueryUpdatedAssetsBroadcast(code, bundle);
                break;
            case DownloadSelectedAssets:
                this.handleDownloadAssetsBroadcast(code, bundle);
                break;
        }
    }

    /**
     * True only while a dialog exists and is on screen, so dismiss is never called on a dialog
     * that was not shown.
     */
    private boolean shouldDismissProgressDialog() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Tells the listener of the command's error and shows the error snackbar unless the listener
     * handled it.
     */
    private void reportError(UpdateService.Command cmd) {
        // If listener callback returns true, the event was fully handled and no snackbar needs to be shown
        if (mListener != null && !mListener.onError(cmd)) {
            View contentView = mListener.getContentView();

            if (contentView != null) {
                Snackbar.make(contentView, R.string.content_manager_error_download_error, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void handleDownloadAssetsBroadcast(int code, Bundle bundle) {
        // Read before anything else is handled, because the finished and error paths set mDialog
        // to null.
        boolean isDismissable = shouldDismissProgressDialog();

        switch(code) {
            case UpdateService.STATUS_PROGRESS:
                // Progress is applied only when all three values are present.
                if (bundle.containsKey(UpdateService.BUNDLE_KEY_PROGRESS_TOTAL_FILES) &&
                        bundle.containsKey(UpdateService.BUNDLE_KEY_PROGRESS_CURRENT_FILE) &&
                        bundle.containsKey(UpdateService.BUNDLE_KEY_PROGRESS_FILE)) {
                    int totalFiles = bundle.getInt(UpdateService.BUNDLE_KEY_PROGRESS_TOTAL_FILES);
                    int currentFileNumber = bundle.getInt(UpdateService.BUNDLE_KEY_PROGRESS_CURRENT_FILE);
                    int currentFileCompletion = bundle.getInt(UpdateService.BUNDLE_KEY_PROGRESS_FILE);

                    // If listener callback returns true, the event was fully handled and no progress dialog needs to be shown
                    if (!mListener.onProgress(currentFileCompletion, totalFiles, currentFileNumber)) {
                        // Progress values are int, thus the normalization to 100 (decimal precision)
                        float completionProgress = (currentFileNumber / (float) totalFiles) * 100f;
                        // Example: with 4 files, file number 1 and 50 % of it done, this gives 25
                        // + 12.5 = 37.5, shown as 37.
                        float singleFileContribution = currentFileCompletion / (float) totalFiles;

                        if (mDialog == null) {
                            createProgressDialog();
                        }

                        if (!mDialog.isShowing()) {
                            mDialog.show();
                        }

                        // The cast truncates toward zero. The scale tops out at the max of 100 set
                        // in createProgressDialog.
                        mDialog.setProgress((int) (completionProgress + singleFileContribution));
                    }
                }
                break;
            case UpdateService.STATUS_CANCELED:
                // The dialog is dropped so that a later download creates a fresh one.
                if (mDialog != null) {
                    mDialog.dismiss();
                    mDialog = null;
                }

                // If listener callback returns true, the event was fully handled and no snackbar needs to be shown
                if (mListener == null || !mListener.onCancel(UpdateService.Command.DownloadSelectedAssets)) {
                    View contentView = mListener != null ? mListener.getContentView() : null;

                    if (contentView != null) {
                        Snackbar.make(mListener.getContentView(), R.string.content_manager_update_cancelled, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case UpdateService.STATUS_FINISHED:
                boolean didDownload = bundle.getBoolean(UpdateService.BUNDLE_KEY_UPDATED_FILES);

                // If listener callback returns true, the event was fully handled and no snackbar needs to be shown
                if (mListener == null || !mListener.onAssetsDownloaded(didDownload)) {
                    View contentView = mListener != null ? mListener.getContentView() : null;

                    if (contentView != null) {
                        Snackbar.make(mListener.getContentView(),
                                didDownload ? R.string.content_manager_update_success : R.string.content_manager_already_uptodate,
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            // STATUS_FINISHED falls through to here so that both cases share the dialog dismissal
            // below. The code check limits the error snackbar and logging to real errors.
            case UpdateService.STATUS_ERROR:
                if (code == UpdateService.STATUS_ERROR) {
                    String localizedMessage = bundle.getString(UpdateService.BUNDLE_KEY_ERROR_TEXT);

                    reportError(UpdateService.Command.DownloadSelectedAssets);
                    Log.e(TAG, String.valueOf(localizedMessage));
                }

                if (isDismissable) {
                    // dismiss can throw IllegalArgumentException when the dialog's window is no
                    // longer attached. The exception is caught so that the reset below still runs.
                    try {
                        mDialog.dismiss();
                    } catch (IllegalArgumentException ex) {
                        Log.e(TAG, "ProgressDialog was not correctly attached to window manager, so we could not dismiss it.", ex);
                    }
                }

                // Cleared even when the dialog was not showing, so progress after a finish or
                // error opens a new dialog.
                mDialog = null;
                break;
        }
    }

    private void handleQueryUpdatedAssetsBroadcast(int code, Bundle bundle) {
        switch(code) {
            case UpdateService.STATUS_FINISHED:
                // Without this key the listener is not called at all.
                if (!bundle.containsKey(UpdateService.BUNDLE_KEY_UPDATED_ASSETS)) {
                    break;
                }

                HashMap<String, AssetList.Asset> updatedAssets = (HashMap<String, AssetList.Asset>)bundle.getSerializable(UpdateService.BUNDLE_KEY_UPDATED_ASSETS);

                // assets.json is downloaded along with any updated assets
                if (updatedAssets != null && updatedAssets.size() > 0) {
                    // Added only when the map already has entries, so an empty result stays empty.
                    // Its key is the empty string.
                    updatedAssets.put("", new AssetList.Asset("../assets.json", "", 0));
                }

                if (mListener != null) {
                    mListener.onUpdatedAssetsAvailable(updatedAssets);
                }

                break;
            case UpdateService.STATUS_ERROR:
                reportError(UpdateService.Command.QueryUpdatedAssets);
                break;
            default:
                // STATUS_RUNNING and STATUS_CANCELED end up here.
                Log.d(TAG, "Received status code " + code + " from backend. Ignoring it...");
                break;
        }
    }

    /**
     * Uses a determinate 0 to 100 scale to match the percentage computed in
     * handleDownloadAssetsBroadcast. Touching outside the dialog does not cancel it, but the back
     * key does. Cancelling stops UpdateService, whose onDestroy calls backend.shouldStop(true).
     */
    private void createProgressDialog() {
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage(mContext.getString(R.string.content_manager_updating));
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setIndeterminate(false);
        mDialog.setProgress(0);
        mDialog.setMax(100);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopUpdateService();
            }
        });
        mDialog.setSecondaryProgress(0);
    }

    /**
     * stopService returns false when no matching service was running, for example when the
     * download has already ended.
     */
    private void stopUpdateService() {
        Intent serviceIntent = new Intent(this.mContext, UpdateService.class);
        boolean didStop = this.mContext.stopService(serviceIntent);

        if (!didStop) {
            Log.e(TAG, "UpdateService was not stopped!");
        }
    }
}
