package de.valvovel.romanische_kirchen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.valvovel.datamanager.DatamanagerApplication;
import de.valvovel.romanische_kirchen.utils.PreferencesUtils;
import de.valvovel.startpage.StartPageFragment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartExtractsTheContentAndShowsTheStartPage() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(new File(app.getFilesDir(), "assets.json").isFile());
        assertTrue(new File(app.getFilesDir(), "assets/startpage/slide1.png").isFile());
        assertEquals(BuildConfig.VERSION_CODE, PreferencesUtils.getVersionCode(app));
        assertEquals("de", DatamanagerApplication.getCurrentLanguage(app));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof StartPageFragment);
    }
}
