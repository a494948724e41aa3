package de.valvovel.datamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import de.valvovel.mediaplayer.MedialistFragment;
import de.valvovel.mediaplayer.MedialistTest;
import de.valvovel.romanische_kirchen.AppTest;
import de.valvovel.romanische_kirchen.MainActivity;
import de.valvovel.romanische_kirchen.R;
import de.valvovel.romanische_kirchen.RomanischeKirchenApplication;
import de.valvovel.startpage.StartPageFragment;

import java.net.URL;

/**
 * The content manager against the content server stand-in, which the base URL setting points at.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerServerTest {

    private ContentServerProcess server;
    private ActivityController<MainActivity> main;
    private ShadowActivity.IntentForResult request;
    private ContentManagerActivity manager;

    @Before
    public void startServerAndApp() throws Exception {
        assertEquals(System.getProperty("de.valvovel.baseURL"), DatamanagerApplication.getBaseURL());
        server = new ContentServerProcess(new URL(DatamanagerApplication.getBaseURL()).getPort(), "src/main/assets", "stubs/content");
        main = AppTest.start();
        // the device's storage: plenty of room in both folders
        ShadowStatFs.registerStats(AppTest.app().getFilesDir(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(AppTest.app().getCacheDir(), 100000, 100000, 100000);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private void openContentManager(String baseUrl) {
        AppTest.menu(main.get(), R.id.menu_content_manager);
        request = shadowOf(main.get()).getNextStartedActivityForResult();
        if (baseUrl != null) {
            request.intent.putExtra(ContentManagerFragment.EXTRA_BASE_URL, baseUrl);
        }
        manager = Robolectric.buildActivity(ContentManagerActivity.class, request.intent).setup().get();
        AppTest.idle();
    }

    private void closeContentManager() {
        manager.onBackPressed();
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        AppTest.idle();
    }

    private View row(String title) {
        RecyclerView list = manager.findViewById(R.id.list_updates);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = AppTest.row(list, i);
            if (title.equals(((TextView) row.findViewById(R.id.text_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("No package " + title);
    }

    private static int tint(ImageButton button) {
        ColorStateList tint = ReflectionHelpers.getField(button.getDrawable().getConstantState(), "mTint");
        return tint.getDefaultColor();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean snackbar(String text) {
        return shows(manager.getWindow().getDecorView(), text);
    }

    @Test
    public void aPackageIsDownloadedMadeSelectableAndDeleted() {
        openContentManager(null);
        View aposteln = row("St. Aposteln");
        assertTrue(aposteln.findViewById(R.id.button_get).isEnabled());
        assertFalse(aposteln.findViewById(R.id.button_delete).isEnabled());
        assertTrue(row("St. Gereon").findViewById(R.id.button_get).isEnabled());

        aposteln.findViewById(R.id.button_get).performClick();
        AppTest.runUpdateService();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue("a progress dialog was shown", progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertTrue(snackbar("Die Inhalte wurden aktualisiert."));
        assertEquals(120044, AppTest.files("assets/sites/st_aposteln/apsis.wav").length());
        assertFalse(row("St. Aposteln").findViewById(R.id.button_get).isEnabled());
        assertTrue(row("St. Aposteln").findViewById(R.id.button_delete).isEnabled());
        assertEquals("each row keeps its own tint", Color.GRAY, tint(row("St. Aposteln").findViewById(R.id.button_get)));
        assertEquals(Color.BLACK, tint(row("St. Gereon").findViewById(R.id.button_get)));

        closeContentManager();
        MedialistTest.selectSite("st_aposteln");
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MedialistFragment);

        openContentManager(null);
        row("St. Aposteln").findViewById(R.id.button_delete).performClick();
        assertFalse(AppTest.files("assets/sites/st_aposteln").exists());
        assertTrue(row("St. Aposteln").findViewById(R.id.button_get).isEnabled());
        closeContentManager();
        assertTrue("the deleted site's screen is left", main.get().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof StartPageFragment);
        MedialistTest.selectSite("st_aposteln");
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof StartPageFragment);
    }

    @Test
    public void aPackageLargerThanTheFreeSpaceIsNotDownloaded() {
        openContentManager(null);
        ShadowStatFs.registerStats(AppTest.app().getFilesDir(), 100, 1, 1);
        row("St. Aposteln").findViewById(R.id.button_get).performClick();
        AppTest.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertTrue(shows(dialog.getWindow().getDecorView(), "Nicht genug Speicherplatz"));
        assertNull(shadowOf(AppTest.app()).getNextStartedService());
    }

    @Test
    public void switchingToEnglishDownloadsAndReplacesTheContent() {
        openContentManager(null);
        Spinner languages = manager.findViewById(R.id.spinner);
        assertEquals("English", languages.getItemAtPosition(1));
        languages.setSelection(1);
        AppTest.idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        AppTest.runUpdateService();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(confirm.getWindow().getDecorView(), "Sprache wechseln"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTest.idle();
        AppTest.runUpdateService();
        assertEquals("en", DatamanagerApplication.getCurrentLanguage(AppTest.app()));

        closeContentManager();
        assertEquals("en", shadowOf(manager).getResultIntent().getStringExtra(ContentManagerActivity.RESULT_INTENT_LANGUAGE));
        assertEquals("en", ((RomanischeKirchenApplication) AppTest.app()).getLoadedAssets().getLang());
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.fragment_container) instanceof StartPageFragment);
    }

    @Test
    public void cancellingTheLanguageSwitchKeepsGerman() {
        openContentManager(null);
        Spinner languages = manager.findViewById(R.id.spinner);
        languages.setSelection(1);
        AppTest.idle();
        AppTest.runUpdateService();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTest.idle();
        assertNull(shadowOf(AppTest.app()).getNextStartedService());
        assertEquals(0, languages.getSelectedItemPosition());
        assertEquals("de", DatamanagerApplication.getCurrentLanguage(AppTest.app()));
        assertEquals("de", new OfflineContent(AppTest.app().getFilesDir()).getLanguage());
    }

    @Test
    public void aServerThatDoesNotAnswerGivesTheErrorSnackbar() throws Exception {
        openContentManager("http://127.0.0.1:" + ContentServerProcess.freePort() + "/api/");
        row("St. Aposteln").findViewById(R.id.button_get).performClick();
        AppTest.runUpdateService();
        assertTrue(snackbar("Beim Herunterladen ist ein Fehler aufgetreten."));
        assertTrue(row("St. Aposteln").findViewById(R.id.button_get).isEnabled());

        Spinner languages = manager.findViewById(R.id.spinner);
        languages.setSelection(1);
        AppTest.idle();
        AppTest.runUpdateService();
        assertFalse("a failed language list ends the switch", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, languages.getSelectedItemPosition());
        assertEquals("de", new OfflineContent(AppTest.app().getFilesDir()).getLanguage());
    }
}
