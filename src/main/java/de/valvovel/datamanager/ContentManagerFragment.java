/*
 * Shows a screen for managing downloadable content packages and switching the content language,
 * starting background downloads through UpdateService and reacting to its broadcast results.
 * newInstance packs the URL, OfflineContent and language into arguments that onCreate requires,
 * and onAttach registers a local broadcast receiver that routes results back into
 * onAssetsDownloaded, onProgress and onError. The status field records which request is running,
 * so those callbacks can tell a package download from the two-step language switch. In that switch
 * the asset list is fetched into the cache dir first; after the user confirms the size, the
 * missing files are fetched and moved into the current content. Package rows are rebuilt from
 * OfflineContent after each change, and the nested adapter routes row buttons back to
 * updatePackage and deletePackage.
 */
package de.valvovel.datamanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The receiver created in onAttach calls back into this class through the UpdateServiceListener
 * methods, and results for the host go out through ContentManagerUpdateListener.
 */
public class ContentManagerFragment extends Fragment implements UpdateServiceBroadcastReceiver.UpdateServiceListener
{
    private static final String TAG = ContentManagerFragment.class.getCanonicalName();

    public static final String EXTRA_BASE_URL = "de.valvovel.datamanager.EXTRA_BASE_URL";
    public static final String EXTRA_CONTENT = "de.valvovel.datamanager.EXTRA_CONTENT";
    public static final String EXTRA_LANG = "de.valvovel.datamanager.EXTRA_LANG";
    /**
     * Codes handed to the host's listener; within this class only RESULT_CODE_UPDATED and
     * RESULT_CODE_DELETED are ever sent.
     */
    public static final int RESULT_CODE_NO_UPDATES = 0;
    public static final int RESULT_CODE_UPDATED = 1;
    public static final int RESULT_CODE_DELETED = 2;


    /**
     * onAttach picks this up only when the hosting activity implements it; otherwise listener
     * stays null and result codes are not reported.
     */
    public interface ContentManagerUpdateListener
    {
        void setContentManagerResultCode(int code);
    }

    private ContentManagerUpdateListener listener = null;

    /**
     * Set from the activity in onAttach and used for dialogs, storage directories and service
     * starts, and again in onDetach to unregister the same receiver.
     */
    private Context context;
    /**
     * Non-null only while a wait dialog for a language switch is showing; every dismissal also
     * nulls it, so onProgress can tell whether it must be recreated.
     */
    private ProgressDialog progressDialog;

    /**
     * Set just before each UpdateService request is started, so the callbacks know what a finished
     * download was for.
     */
    private UpdateStatus status = UpdateStatus.UPDATE_NEVER_STARTED;

    /** base url to API */
    private String baseURL = null;

    /** contains remote and local content */
    private OfflineContent offlineContent = null;

    /** currently selected language */
    private String lang = null;
    /**
     * Position of lang in the spinner, computed by setupLanguageSelector; a cancelled or failed
     * switch uses it to put the spinner back, and -1 means not set up yet.
     */
    private int langIndex = -1;

    /**
     * Language picked in the spinner but not yet applied; it becomes lang only after the language
     * data has been downloaded and moved, and is then cleared.
     */
    private String userSelectedLang = null;

    private Spinner languageSelector = null;
    private RecyclerView updatesRecyclerView = null;
    /**
     * Root layout returned by getContentView; setupLanguageSelector searches it for the title
     * view.
     */
    private View mainContent = null;

    /**
     * Created and registered in onAttach and unregistered in onDetach, so results arrive only
     * while the fragment is attached.
     */
    private UpdateServiceBroadcastReceiver receiver = null;

    /**
     * Phases of the current or last service request; onAssetsDownloaded, onProgress and onError
     * each switch on this value.
     */
    private enum UpdateStatus
    {
        UPDATE_NEVER_STARTED,
        UPDATE_IN_PROGRESS,
        UPDATE_SUCCESSFUL,
        UPDATE_FAILED,
        UPDATE_FAILED_NO_INTERNET,
        UPDATE_FAILED_BAD_DATA,
        UPDATE_FAILED_TIMEOUT,
        FETCHING_LANGUAGE_METADATA,
        FETCHING_LANGUAGE_DATA
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, which is why all
     * inputs travel in the arguments bundle built by newInstance.
     */
    public ContentManagerFragment()
    {
    }

    /**
     * OfflineContent is stored as a Serializable, so onCreate works on the object read back from
     * the bundle.
     */
    public static ContentManagerFragment newInstance(String url, OfflineContent offlineContent, String lang)
    {
        ContentManagerFragment fragment = new ContentManagerFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_BASE_URL, url);
        args.putSerializable(EXTRA_CONTENT, offlineContent);
        args.putString(EXTRA_LANG, lang);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Without an arguments bundle none of the three checks run and baseURL, offlineContent and
        // lang keep their null defaults.
        if (args != null)
        {
            if (args.containsKey(EXTRA_BASE_URL))
            {
                baseURL = args.getString(EXTRA_BASE_URL);
            }

            // Each of the three values is required: a missing key or a null value throws here and
            // creation of the fragment fails.
            if (baseURL == null)
            {
                throw new RuntimeException("ContentManagerFragment was started with <null> URL, which should never happen in production code");
            }
            Log.d(TAG, "Started with URL: " + baseURL);

            if (args.containsKey(EXTRA_CONTENT))
            {
                offlineContent = (OfflineContent) args.getSerializable(EXTRA_CONTENT);
            }

            if (offlineContent == null)
            {
                throw new RuntimeException("No valid AppAssetList was passed to ContentManagerFragment!");
            }

            if (args.containsKey(EXTRA_LANG))
            {
                lang = args.getString(EXTRA_LANG);
            }

            if (lang == null)
            {
                throw new RuntimeException("No language was passed to ContentManagerFragment!");
            }
        }
    }

    /**
     * Registering here and unregistering in onDetach ties the receiver's lifetime to the
     * attachment, so service results for UpdateService.INTENT_RESULT only reach an attached
     * fragment.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        context = activity;

        if (activity instanceof ContentManagerUpdateListener)
        {
            listener = (ContentManagerUpdateListener) activity;
        }

        receiver = new UpdateServiceBroadcastReceiver(activity, this);

        // Register to receive update service results.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter(UpdateService.INTENT_RESULT));
    }

    @Override
    public void onDetach()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        super.onDetach();
    }

    /**
     * setupViewForStatus relies on offlineContent from onCreate and on context from onAttach, both
     * of which the fragment lifecycle runs before this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_content_manager, container, false);

        languageSelector = view.findViewById(R.id.spinner);
        updatesRecyclerView = view.findViewById(R.id.list_updates);
        mainContent = view.findViewById(R.id.content_manager_fragment_layout);

        setupViewForStatus(status);

        return view;
    }

    /**
     * Rebuilds both the language spinner and the package list from offlineContent.
     */
    void setupViewForStatus(UpdateStatus status)
    {
        setupLanguageSelector();
        setupPackageList();
    }

    /**
     * Builds the spinner from the languages in offlineContent and keeps the current language in
     * it. Example: available languages de and en with lang fr give the list fr, de, en and
     * langIndex 0.
     */
    private void setupLanguageSelector()
    {
        List<String> languageList = offlineContent.getLanguages();
        if (languageList == null)
        {
            Log.e(TAG, "We got NULL instead of List<String> of available languages - will use current language");
            languageList = new ArrayList<>();
        }

        // Putting the current language into the list guarantees that indexOf below finds it, so
        // setSelection always gets a valid position.
        if (!languageList.contains(lang))
            languageList.add(0, lang);

        List<String> languageDisplayNames = new ArrayList<>();

        for (String language : languageList)
        {
            // Each name is shown in its own language, so de appears as Deutsch whatever the device
            // language is.
            Locale locale = new Locale(language);
            String langName = locale.getDisplayLanguage(locale);
            languageDisplayNames.add(langName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, languageDisplayNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSelector.setAdapter(adapter);
        langIndex = languageList.indexOf(lang);
        // If the spinner reports this programmatic selection, getContentListForLanguage receives
        // the current language and returns at once, so no download starts.
        languageSelector.setSelection(langIndex);

        // Spinner positions match indexes in languageCodes because the display names were built
        // from this list in the same order.
        final List<String> languageCodes = languageList;

        languageSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
            {
                String selectedLanguage = languageCodes.get(position);
                // Saved because the confirmation dialog and the final download step run later in
                // service callbacks and need the chosen code.
                userSelectedLang = selectedLanguage;
                getContentListForLanguage(selectedLanguage);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                Log.e(TAG, "onNothingSelected() was called on languageSelector");
            }
        });

        // With only the current language there is nothing to choose, so the spinner and its title
        // are hidden; getContentView must already be set, which onCreateView ensures.
        if (languageDisplayNames.size() < 2)
        {
            languageSelector.setVisibility(View.GONE);
            TextView title = getContentView().findViewById(R.id.textView);
            if (title != null)
            {
                title.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Classifies each package and fills four parallel lists, so index i in each of them describes
     * the same package. Sizes are the bytes still to download: e.g. a package with two missing
     * files of 1 MiB each gets status MISSING and a size of 2 MiB.
     */
    private void setupPackageList()
    {
        // find packages and their statuses

        Map<String, String> packages = offlineContent.getPackages();
        List<String> packagePaths = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();
        List<PackageStatus> packageStatuses = new ArrayList<>();
        List<Long> packageSizes = new ArrayList<>();

        for (Map.Entry<String, String> entry : packages.entrySet())
        {
            packageNames.add(entry.getValue());
            packagePaths.add(entry.getKey());

            // Missing files are checked first, so a package with both missing and outdated files
            // is shown as MISSING and its size counts only the missing files.
            Map<String, AssetList.Asset> missingAssets = offlineContent.getFilesMissingLocallyToMatchJsonMetadata(entry.getKey(), false, true);
            if (!missingAssets.isEmpty())
            {
                packageSizes.add(offlineContent.getSize(missingAssets));
                packageStatuses.add(PackageStatus.PACKAGE_STATUS_MISSING);
                Log.d(TAG, String.format("Package '%s' has %d missing items", entry.getValue(), missingAssets.size()));
                continue;
            }

            Map<String, AssetList.Asset> outdatedAssets = offlineContent.getOutdatedFiles(entry.getKey());
            if (!outdatedAssets.isEmpty())
            {
                packageSizes.add(offlineContent.getSize(outdatedAssets));
                packageStatuses.add(PackageStatus.PACKAGE_STATUS_OUTDATED);
                Log.d(TAG, String.format("Package '%s' has %d outdated items", entry.getValue(), outdatedAssets.size()));
                continue;
            }

            Log.d(TAG, String.format("Package '%s' is up-to-date", entry.getValue()));
            // Up-to-date packages need nothing downloaded, so their size is 0.
            packageSizes.add(0L);
            packageStatuses.add(PackageStatus.PACKAGE_STATUS_CURRENT);
        }

        // A fresh adapter on every call makes the list show the latest state after an update or
        // delete.
        updatesRecyclerView.setLayoutManager(new LinearLayoutManager(updatesRecyclerView.getContext()));
        updatesRecyclerView.setAdapter(new CustomUpdateManagerRecyclerViewAdapter(
                this, packagePaths, packageNames, packageStatuses, packageSizes));
    }

    /**
     * Collects missing and outdated files into one map; putAll overwrites a missing entry whose
     * key is also outdated. The package's own JSON asset list is added as well, then the whole set
     * is downloaded into the files dir.
     */
    void updatePackage(String packagePath)
    {
        HashMap<String, AssetList.Asset> missingAssets = offlineContent.getFilesMissingLocallyToMatchJsonMetadata(packagePath, false, true);
        missingAssets.putAll(offlineContent.getOutdatedFiles(packagePath));

        // assetlist is not in the offlineContent, therefore add also assetlist for package
        missingAssets.put(packagePath, new AssetList.Asset(packagePath + ".json", "", 0));

        // Free space is checked in both the cache and files dirs, and the smaller value is
        // reported. Sizes are bytes shown as MiB by dividing twice by 1024, e.g. 3145728 bytes
        // shows as 3.0.
        long packageSize = offlineContent.getSize(missingAssets);
        long freeSpaceCache = FileUtils.getAvailableMemorySizeForDirectory(context.getCacheDir());
        long freeSpaceFiles = FileUtils.getAvailableMemorySizeForDirectory(context.getFilesDir());

        // check if we have enough free space
        if (packageSize > freeSpaceCache || packageSize > freeSpaceFiles)
        {
            (new AlertDialog.Builder(context))
                    .setTitle(R.string.content_manager_dialog_title_not_enough_free_space)
                    .setMessage(getString(R.string.content_manager_dialog_not_enough_free_space,
                            packageSize / 1024.0f / 1024.0f,
                            Math.min(freeSpaceCache, freeSpaceFiles) / 1024.0f / 1024.0f))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
            // Leaves status unchanged and starts no download.
            return;
        }

        // update package
        status = UpdateStatus.UPDATE_IN_PROGRESS;
        // status is set to UPDATE_IN_PROGRESS just before this call, so the finished download
        // takes that branch in onAssetsDownloaded. Files go to the files dir under the current
        // language.
        UpdateService.startDownloadAssets(context, baseURL, lang, context.getFilesDir(), missingAssets);
    }

    /**
     * Only keys of offlineContent.getPackages() are deleted; no service call is made, so status
     * stays as it is while the list is rebuilt.
     */
    void deletePackage(String packagePath)
    {
        if (offlineContent.getPackages().containsKey(packagePath))
        {
            offlineContent.deletePath(packagePath);
            if (listener != null) {
                listener.setContentManagerResultCode(RESULT_CODE_DELETED);
            }
            setupPackageList();
        }
        else
        {
            Log.e(TAG, String.format("trying to delete path '%s' which is not a package", packagePath));
        }
    }

    /**
     * First step of a language switch. The case-insensitive check makes the spinner's own
     * selections of the current language, such as the initial one or a revert after cancel, do
     * nothing.
     */
    void getContentListForLanguage(String language)
    {
        if (language.equalsIgnoreCase(lang))
            return;

        HashMap<String, AssetList.Asset> assetsList = new HashMap<>();

        // delete asset list in cache dir
        try
        {
            // forceDelete throws when the path does not exist, as on a first switch, so failures
            // are ignored. Clearing the cached list and assets folder means the content later read
            // from the cache holds only the new language.
            org.apache.commons.io.FileUtils.forceDelete(new File(context.getCacheDir(), "assets.json"));
        }
        catch (IOException e)
        {
            // i guess we don't care
        }

        // delete assets folder in cache to force downloading
        try
        {
            org.apache.commons.io.FileUtils.forceDelete(new File(context.getCacheDir(), "assets"));
        }
        catch (IOException e)
        {
            // i guess we don't care
        }

        // A one-entry map keyed by the empty root path asks the service only for the asset list,
        // stamped with the current time via AssetUtils.format.
        assetsList.put("", new AssetList.Asset("../assets.json", AssetUtils.format(new Date()), 0));

        // The wait dialog and status are set before the service starts, so early onProgress or
        // onAssetsDownloaded calls already see FETCHING_LANGUAGE_METADATA. The download targets
        // the cache dir, leaving the current content untouched.
        createProgressDialog(true, getString(R.string.content_manager_dialog_please_wait), getString(R.string.content_manager_dialog_fetching_content_list));
        status = UpdateStatus.FETCHING_LANGUAGE_METADATA;
        UpdateService.startDownloadAssets(context, baseURL, language, context.getCacheDir(), assetsList);
    }

    @Override
    public void onUpdatedAssetsAvailable(HashMap<String, AssetList.Asset> assets)
    {
    }

    /**
     * Dispatches on status; only the metadata step returns true.
     */
    @Override
    public boolean onAssetsDownloaded(boolean updateWasSuccessful)
    {
        switch (status)
        {
            // updateWasSuccessful is not checked here: whatever asset list reached the cache is
            // read into a new OfflineContent, and the user is asked to confirm the size still to
            // fetch.
            case FETCHING_LANGUAGE_METADATA:
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                OfflineContent newOfflineContent = new OfflineContent(context.getCacheDir());
                final HashMap<String, AssetList.Asset> missingItems = newOfflineContent.getFilesMissingLocallyToMatchJsonMetadata("", true, true);
                long requiredSize = newOfflineContent.getSize(missingItems);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.content_manager_title_confirm_language);
                // The required size is shown in MiB, bytes divided twice by 1024.
                builder.setMessage(getString(R.string.content_manager_confirm_language_selection, requiredSize / 1024.0f / 1024.0f));

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Set before the second download starts, so its completion lands in the
                        // FETCHING_LANGUAGE_DATA branch.
                        status = UpdateStatus.FETCHING_LANGUAGE_DATA;
                        // Uses the chosen language and the cache dir again, so the data files land
                        // beside the asset list read above.
                        UpdateService.startDownloadAssets(context, baseURL, userSelectedLang, context.getCacheDir(), missingItems);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Putting the spinner back to the current language fires a selection that
                        // getContentListForLanguage ignores.
                        if (langIndex > -1)
                            languageSelector.setSelection(langIndex);
                        dialog.dismiss();
                    }
                });

                builder.show();

                // builder.show() returns at once, so this reset runs before the user answers;
                // status becomes FETCHING_LANGUAGE_DATA only if OK is pressed.
                status = UpdateStatus.UPDATE_NEVER_STARTED;

                return true;
            }

            // Second step of the switch; if the download failed, only the wait dialog is removed
            // here.
            case FETCHING_LANGUAGE_DATA:
            {
                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (updateWasSuccessful)
                {
                    // delete old content
                    offlineContent.delete();

                    // move downloaded files from the cache into the current content
                    OfflineContent newOfflineContent = new OfflineContent(context.getCacheDir());
                    // The old content is deleted before the move, so files from the previous
                    // language cannot mix with the new ones.
                    offlineContent.moveContentFrom(newOfflineContent, "");

                    status = UpdateStatus.UPDATE_SUCCESSFUL;

                    // update language preferences
                    DatamanagerApplication.updateLanguage(context, userSelectedLang);
                    // The stored language preference changes only after the new files are in
                    // place.
                    if (listener != null) {
                        listener.setContentManagerResultCode(RESULT_CODE_UPDATED);
                    }

                    // update view
                    lang = userSelectedLang;
                    // lang must be updated before setupLanguageSelector so langIndex points at the
                    // new language; clearing userSelectedLang ends the switch.
                    userSelectedLang = null;
                    setupLanguageSelector();
                    setupPackageList();
                }

                return false;
            }

            // Package download from updatePackage. The list is rebuilt even on failure so statuses
            // show whatever arrived, and status becomes UPDATE_SUCCESSFUL in both cases.
            case UPDATE_IN_PROGRESS:
            {
                if (listener != null && updateWasSuccessful)
                {
                    listener.setContentManagerResultCode(RESULT_CODE_UPDATED);
                }

                setupPackageList();
                status = UpdateStatus.UPDATE_SUCCESSFUL;

                return false;
            }

            // Any other status, such as UPDATE_NEVER_STARTED after a declined confirmation, logs
            // and falls through to the code below. That code reports and refreshes like a package
            // update but leaves status unchanged.
            default:
                Log.e(TAG, "Download of assets finished, but we are in unknwon state");
        }

        if (listener != null && updateWasSuccessful)
        {
            listener.setContentManagerResultCode(RESULT_CODE_UPDATED);
        }

        setupPackageList();
        return false;
    }

    /**
     * During the metadata fetch this recreates the wait dialog if it is missing and returns true;
     * in every other phase it returns false.
     */
    @Override
    public boolean onProgress(int currentFileCompletionPercent, int totalFiles, int currentFile)
    {
        switch (status)
        {
            case FETCHING_LANGUAGE_METADATA:
            {
                if (progressDialog == null)
                {
                    createProgressDialog(true, getString(R.string.content_manager_dialog_please_wait), getString(R.string.content_manager_dialog_fetching_content_list));
                }
                return true;
            }

            default:
                return false;
        }
    }

    @Override
    public boolean onError(UpdateService.Command cmd)
    {
        // A failed language switch ends here: its dialog goes and the current language is
        // selected again, so the content stays as it was.
        if (status == UpdateStatus.FETCHING_LANGUAGE_METADATA || status == UpdateStatus.FETCHING_LANGUAGE_DATA)
        {
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            status = UpdateStatus.UPDATE_NEVER_STARTED;
            // Selecting langIndex fires a selection of the current language, which
            // getContentListForLanguage ignores.
            if (langIndex > -1)
                languageSelector.setSelection(langIndex);
        }
        return false;
    }

    @Override
    public boolean onCancel(UpdateService.Command cmd)
    {
        return false;
    }

    /**
     * Overwrites progressDialog without dismissing an earlier one; onProgress calls it only when
     * the field is null.
     */
    private void createProgressDialog(boolean indeterminate, String title, String message)
    {
        progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(indeterminate);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    @Override
    public View getContentView()
    {
        // Null until onCreateView has run.
        return mainContent;
    }

    /**
     * Computed in setupPackageList; the adapter uses it to decide which row buttons are enabled.
     */
    private enum PackageStatus
    {
        PACKAGE_STATUS_MISSING,
        PACKAGE_STATUS_OUTDATED,
        PACKAGE_STATUS_CURRENT
    }

    /**
     * Holds the four parallel lists from setupPackageList. Rows are counted from packageNames, so
     * all lists must be the same length, which holds because setupPackageList adds to each once
     * per package.
     */
    public static class CustomUpdateManagerRecyclerViewAdapter extends RecyclerView.Adapter<CustomUpdateManagerRecyclerViewAdapter.ViewHolder>
    {
        private final ContentManagerFragment fragment;
        private final List<String> packagePaths;
        private final List<String> packageNames;
        private final List<PackageStatus> packageStatuses;
        private final List<Long> packageSizes;

        public CustomUpdateManagerRecyclerViewAdapter(ContentManagerFragment fragment, List<String> packagePaths, List<String> packageNames, List<PackageStatus> packageStatuses, List<Long> packageSizes)
        {
            this.fragment = fragment;
            this.packagePaths = packagePaths;
            this.packageNames = packageNames;
            this.packageStatuses = packageStatuses;
            this.packageSizes = packageSizes;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.updatelist_defaultitem, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position)
        {
            final String packageName = packageNames.get(position);
            // Bytes are shown as MiB, e.g. 1572864 bytes shows as 1.5.
            String subtitle = holder.itemView.getContext().getString(R.string.content_manager_text_package_size, packageSizes.get(position) / 1024.0f / 1024.0f);
            holder.mTitleView.setText(packageName);
            holder.mSubtitleView.setText(subtitle);

            // MISSING enables only the get button; OUTDATED and CURRENT enable update and delete.
            switch (packageStatuses.get(position))
            {
                case PACKAGE_STATUS_MISSING:
                    showButton(holder.mButtonGet, true);
                    showButton(holder.mButtonUpdate, false);
                    showButton(holder.mButtonDelete, false);
                    break;
                case PACKAGE_STATUS_OUTDATED:
                    showButton(holder.mButtonGet, false);
                    showButton(holder.mButtonUpdate, true);
                    showButton(holder.mButtonDelete, true);
                    break;
                case PACKAGE_STATUS_CURRENT:
                    showButton(holder.mButtonGet, false);
                    showButton(holder.mButtonUpdate, true);
                    showButton(holder.mButtonDelete, true);
                    break;
            }

            // Listeners are set again on every bind, so a recycled holder always acts on the path
            // of the row it now shows.
            final String path = packagePaths.get(position);

            // Get and update both call updatePackage, which fetches missing and outdated files
            // together.
            holder.mButtonGet.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fragment.updatePackage(path);
                }
            });

            holder.mButtonUpdate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fragment.updatePackage(path);
                }
            });

            holder.mButtonDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    fragment.deletePackage(path);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return packageNames.size();
        }

        /**
         * Disabled buttons are tinted gray and enabled ones black. mutate() gives this button its
         * own drawable state, so the tint does not spread to other buttons sharing the same image.
         */
        void showButton(ImageButton button, boolean show)
        {
            button.setEnabled(show);

            if (show)
            {
                Drawable drawable = button.getDrawable();
                Drawable wrapDrawable = DrawableCompat.wrap(drawable).mutate();
                DrawableCompat.setTint(wrapDrawable, Color.BLACK);
                button.setImageDrawable(wrapDrawable);
            }
            else
            {
                Drawable drawable = button.getDrawable();
                Drawable wrapDrawable = DrawableCompat.wrap(drawable).mutate();
                DrawableCompat.setTint(wrapDrawable, Color.GRAY);
                button.setImageDrawable(wrapDrawable);
            }
        }

        /**
         * Caches the views of one updatelist_defaultitem row so binding does not search the layout
         * again.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder
        {
            public final TextView mTitleView;
            public final TextView mSubtitleView;
            public final ImageButton mButtonGet;
            public final ImageButton mButtonUpdate;
            public final ImageButton mButtonDelete;

            public ViewHolder(View view)
            {
                super(view);
                mTitleView = view.findViewById(R.id.text_title);
                mSubtitleView = view.findViewById(R.id.text_subtitle);
                mButtonGet = view.findViewById(R.id.button_get);
                mButtonUpdate = view.findViewById(R.id.button_update);
                mButtonDelete = view.findViewById(R.id.button_delete);
            }

            @Override
            public String toString()
            {
                // Adds the row title to the default text, which makes log output identify the row.
                return String.format("%s '%s'", super.toString(), mTitleView.getText());
            }
        }
    }
}
