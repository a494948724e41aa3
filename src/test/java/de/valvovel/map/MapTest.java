/*
 * Drives the map screen of the main activity under Robolectric and checks what the map shows and
 * where taps on it lead. Each test opens the map fragment with St. Aposteln downloaded and hands
 * it a MapRenderer's map through onMapReady. The renderer's recorded markers, overlays, camera
 * moves and info windows are then inspected. The controller, activity and renderer fields must be
 * set, by showMap or by the test itself, before the answer helper or the renderer is used.
 */
package de.valvovel.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import de.valvovel.cards.CardsFragment;
import de.valvovel.datamanager.AssetList;
import de.valvovel.mediaplayer.MedialistFragment;
import de.valvovel.romanische_kirchen.AppTest;
import de.valvovel.romanische_kirchen.MainActivity;
import de.valvovel.romanische_kirchen.R;
import de.valvovel.webview.WebviewActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Replaced by each test that readies a map; its lists fill as the fragment draws, so
     * assertions on it cover what happened after onMapReady.
     */
    private MapRenderer renderer;

    /**
     * Opens the map from the menu with St. Aposteln downloaded; the stand-in renderer gets ready.
     */
    private GoogleMapsFragment showMap() throws Exception {
        controller = AppTest.startWithSite("st_aposteln");
        activity = controller.get();
        AppTest.menu(activity, R.id.menu_map);
        // The menu tap swaps the map fragment into fragment_container, so the cast fails if that
        // item opens anything else.
        GoogleMapsFragment fragment = (GoogleMapsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        renderer = new MapRenderer();
        // Calling onMapReady by hand makes the fragment add its markers, overlay and first camera
        // move to the renderer's map.
        fragment.onMapReady(renderer.map);
        AppTest.idle();
        return fragment;
    }

    @Test
    public void mapShowsTheLocationsAndSelectsASiteFromItsInfoWindow() throws Exception {
        showMap();
        // Four places are expected: the churches St. Aposteln and St. Gereon, the museum and
        // Altstadt, each named in the checks that follow.
        assertEquals(4, renderer.markers.size());
        // Colour tells sites from other places: both churches are red whether or not their guide
        // is downloaded, and the museum is azure; the 0f delta demands an exact hue.
        assertEquals("a downloaded site", BitmapDescriptorFactory.HUE_RED, renderer.hue("St. Aposteln"), 0f);
        assertEquals("a site not downloaded", BitmapDescriptorFactory.HUE_RED, renderer.hue("St. Gereon"), 0f);
        assertEquals("a place that is no site", BitmapDescriptorFactory.HUE_AZURE, renderer.hue("Museum Schnütgen"), 0f);
        assertEquals(1, renderer.overlays.size());
        // Each recorded camera move is the list of its arguments, and the first must be a
        // LatLngBounds, so the map opens framed to bounds rather than on one point.
        assertTrue(((List<?>) renderer.cameraMoves.get(0)).get(0) instanceof LatLngBounds);

        View info = renderer.infoContents("St. Aposteln");
        assertEquals("St. Aposteln", AppTest.text(info, R.id.infowindow_title));
        assertEquals("Dreikonchenanlage am Neumarkt", AppTest.text(info, R.id.infowindow_description));
        assertEquals("Neumarkt 30, 50667 Köln", AppTest.text(info, R.id.infowindow_address));
        assertEquals(View.VISIBLE, info.findViewById(R.id.infowindow_thumb).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.infowindow_audioguide_button).getVisibility());
        assertEquals("Gefördert von", AppTest.text(info, R.id.infowindow_label_sponsor));
        assertEquals(View.VISIBLE, info.findViewById(R.id.infowindow_logo_sponsor).getVisibility());

        renderer.clickInfoWindow("St. Aposteln");
        AppTest.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MedialistFragment);
    }

    @Test
    public void otherPlacesOpenTheirPageOrAppLink() throws Exception {
        showMap();
        // Clears activities queued while the map opened, so the later null check sees only what
        // the St. Gereon tap started.
        shadowOf(activity).clearNextStartedActivities();
        View gereon = renderer.infoContents("St. Gereon");
        // When no guide can be played, the sponsor label holds the reason instead and the guide
        // button is hidden.
        assertEquals("Der Audioguide ist noch nicht geladen.", AppTest.text(gereon, R.id.infowindow_label_sponsor));
        assertEquals(View.GONE, gereon.findViewById(R.id.infowindow_audioguide_button).getVisibility());
        View museum = renderer.infoContents("Museum Schnütgen");
        assertEquals("Für diesen Ort gibt es keinen Audioguide.", AppTest.text(museum, R.id.infowindow_label_sponsor));
        assertEquals(View.GONE, museum.findViewById(R.id.infowindow_audioguide_button).getVisibility());
        renderer.clickInfoWindow("St. Gereon");
        AppTest.idle();
        // Tapping a site whose guide isn't downloaded starts no activity and leaves the map in
        // place.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GoogleMapsFragment);

        renderer.clickInfoWindow("Museum Schnütgen");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());

        // Altstadt's info window leads through an app link, which AppTest.deliverLink hands to the
        // activity; it ends on the cards screen.
        renderer.clickInfoWindow("Altstadt");
        AppTest.deliverLink(controller);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof CardsFragment);
    }

    /**
     * Plays the system's answer to a permission request.
     */
    private void answer(ShadowActivity.PermissionsRequest request, int result) {
        // Activity keeps this flag set while a permission request is outstanding and turns away
        // new requests meanwhile; clearing it, as a real answer would, lets the later request go
        // out.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void aLegendAskedForBeforeTheMapIsReadyIsShownOnce() throws Exception {
        controller = AppTest.startWithSite("st_aposteln");
        activity = controller.get();
        AppTest.menu(activity, R.id.menu_map);
        GoogleMapsFragment fragment = (GoogleMapsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The legend arrives before the fragment has a map, so it has to be held and shown once
        // the map is ready.
        fragment.addLegend(new ArrayList<>(Arrays.asList(R.drawable.legend_with_audio)), Color.RED);
        fragment.onMapReady(new MapRenderer().map);
        // Counts direct children of the fragment's root only; two buttons would mean the legend
        // was added early and again on onMapReady.
        int buttons = 0;
        ViewGroup root = (ViewGroup) fragment.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            buttons += root.getChildAt(i) instanceof FloatingActionButton ? 1 : 0;
        }
        assertEquals(1, buttons);
    }

    @Test
    public void myLocationIsShownOnlyOnceThePermissionIsGranted() throws Exception {
        GoogleMapsFragment fragment = showMap();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Opening the map asks for fine location at once; until an answer comes the renderer's
        // flag stays null, never set on the map.
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertNull(renderer.myLocationEnabled);

        answer(request, PackageManager.PERMISSION_DENIED);
        assertNull(renderer.myLocationEnabled);

        fragment.setMyLocationEnabled(true);
        request = shadowOf(activity).getLastRequestedPermission();
        // Granting on the application as well makes a permission check agree with the granted
        // result passed to the callback.
        shadowOf(AppTest.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertTrue(renderer.myLocationEnabled);
    }

    @Test
    public void centerMapAtMarkerMovesTheCameraToTheLocationsNearTheGeofence() throws Exception {
        controller = AppTest.startWithSite("st_aposteln");
        activity = controller.get();
        // Written before newInstance so the geofence list holds one fence, neumarkt, with radius
        // 300 at the given point.
        FileUtils.writeStringToFile(AppTest.files("assets/geofences.json"), "{\"modified\": \"2026-12-01T10:00:00+01:00\", \"assets\": {},"
                + " \"geofences\": {\"neumarkt\": {\"coordinates\": {\"latitude\": 50.9361, \"longitude\": 6.9400}, \"radius\": 300}}}",
                StandardCharsets.UTF_8);
        GoogleMapsFragment fragment = GoogleMapsFragment.newInstance(new AssetList(AppTest.files("assets/map").getPath()),
                new AssetList(AppTest.files("assets/sites/st_aposteln").getPath()),
                new AssetList(AppTest.files("assets/geofences").getPath()), R.layout.map_infowindow);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
        renderer = new MapRenderer();
        fragment.onMapReady(renderer.map);

        // An unknown marker id adds no move: the one recorded move is the initial framing from
        // onMapReady.
        fragment.centerMapAtMarker("unknown");
        assertEquals(1, renderer.cameraMoves.size());
        fragment.centerMapAtMarker("neumarkt");
        // The expected target is 50.9361, 6.9395 at zoom 14, not the fence centre at longitude
        // 6.9400, so the camera goes to a location near the fence.
        assertEquals(Arrays.asList(new LatLng(50.9361, 6.9395), 14f), renderer.cameraMoves.get(1));
    }
}
