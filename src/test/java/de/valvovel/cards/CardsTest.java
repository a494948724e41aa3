package de.valvovel.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.valvovel.datamanager.AssetList;
import de.valvovel.mediaplayer.MedialistFragment;
import de.valvovel.romanische_kirchen.AppTest;
import de.valvovel.romanische_kirchen.MainActivity;
import de.valvovel.romanische_kirchen.R;
import de.valvovel.webview.WebviewActivity;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Test
    public void eventsListTheCardsFilterByCategoryAndOpenTheirPages() {
        MainActivity activity = AppTest.start().get();
        AppTest.menu(activity, R.id.menu_events);
        RecyclerView list = activity.findViewById(R.id.list_events);
        assertEquals(3, list.getAdapter().getItemCount());

        Spinner categories = activity.findViewById(R.id.category_spinner);
        int music = 1;
        while (!"Musik".equals(categories.getItemAtPosition(music))) {
            music++;
        }
        categories.setSelection(music);
        AppTest.idle();
        assertEquals(1, list.getAdapter().getItemCount());

        View concert = AppTest.row(list, 0);
        assertEquals("MUSIK", ((TextView) concert.findViewById(R.id.card_category)).getText().toString());
        assertEquals("Orgelkonzert", ((TextView) concert.findViewById(R.id.card_title)).getText().toString());
        assertTrue(((TextView) concert.findViewById(R.id.card_date)).getText().toString().contains("Uhr - "));
        concert.performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://www.example.org/konzert", page.getStringExtra("de.valvovel.webview.EXTRA_URL_OF_WEBCONTENT"));
    }

    @Test
    public void eventsWhoseListIsGoneShowNoCards() throws Exception {
        MainActivity activity = AppTest.start().get();
        CardsFragment events = CardsFragment.newInstance(new AssetList(AppTest.files("assets/events").getPath()));
        assertTrue(AppTest.files("assets/events.json").delete());
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, events).commitNow();
        assertEquals(null, ((RecyclerView) activity.findViewById(R.id.list_events)).getAdapter());
    }

    @Test
    public void aCardUnderTheBaseUrlIsHandedToTheApplication() throws Exception {
        ActivityController<MainActivity> controller = AppTest.startWithSite("st_aposteln");
        MainActivity activity = controller.get();
        AppTest.menu(activity, R.id.menu_events);
        RecyclerView list = activity.findViewById(R.id.list_events);

        int guide = 0;
        while (!"Kirchenführer".equals(((TextView) AppTest.row(list, guide).findViewById(R.id.card_title)).getText().toString())) {
            guide++;
        }
        AppTest.row(list, guide).performClick();
        AppTest.deliverLink(controller);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MedialistFragment);
    }
}
