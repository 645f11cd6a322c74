/*
 * Covers search results and the city screen they lead to, with the CityGeocoder shadow resolving
 * places. seedArtist creates an artist whose profile and event both carry one city, so that city
 * shows up as a search result and its screen lists the artist, audio and event. Each test builds a
 * unique name from nanoTime, so rows match only its own seed. Tests reach the city screen three
 * ways: tapping a search result, the main menu's nearby action, and an intent with an empty city
 * name. beInZurich must run before the city screen needs a position.
 */
package com.teldatia.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.teldatia.AppSupport;
import com.teldatia.CityGeocoder;
import com.teldatia.MainActivity;
import com.teldatia.R;
import com.teldatia.SonikCity.SonikCityActivity;
import com.teldatia.adapter.SearchHeaderListAdapter;
import com.teldatia.adapter.SonikCityHeaderListAdapter;
import com.teldatia.endpoint.EndpointConnector;
import com.teldatia.endpoint.objects.Event;
import com.teldatia.endpoint.objects.Session;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

@Config(shadows = CityGeocoder.class)
public class SearchCityTest extends AppSupport {

    /** An artist with an audio and an event, all located in the city. */
    private void seedArtist(String name, String city) throws Exception {
        Session artist = logIn("Artist " + name);
        // Only the name and city vary between seeds; the same city is given again as the event's
        // location below.
        new EndpointConnector().editUser(artist.getSessionKey(), "Artist " + name, "", "1", city);
        audio(artist, "Song " + name, true).getId();
        new EndpointConnector().createEvent(artist.getSessionKey(), "Gig " + name, "", city, String.valueOf(System.currentTimeMillis()));
    }

    /** Puts the device in Zurich and grants the location permission. */
    private void beInZurich() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.39);
        here.setLongitude(8.52);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static void assertCityShows(Activity city, String name) {
        ListView list = (ListView) city.findViewById(R.id.hottest_artist_newest_audios_list);
        // The city list fills after loading, so each row is awaited rather than read once.
        awaitRow(list, "Artist " + name + " | ");
        awaitRow(list, "Song " + name);
        awaitRow(list, "Gig " + name);
    }

    @Test
    public void searchListsAllKindsInSectionsAndOpensTheCity() throws Exception {
        String word = "Qv" + Long.toString(System.nanoTime(), 36);
        seedArtist(word, word + "ville");
        logIn("Searcher");
        Activity search = search(word);
        ListView list = (ListView) search.findViewById(R.id.search_list);
        // Expected order of the sections: the city first, then artist, audio and event. The city
        // name is the word plus ville, so it is as unique as the word.
        String[] sections = {word + "ville", "Artist " + word + " | ", "Song " + word, "Gig " + word};
        for (String row : sections) awaitRow(list, row);
        String shown = String.join("\n", rows(list));
        // Joins all rows and checks neighbours pairwise: with four sections the loop compares 0
        // with 1, 1 with 2 and 2 with 3, each earlier first occurrence before the next. No index
        // can be -1, since every row was awaited above.
        for (int i = 1; i < sections.length; i++) assertTrue(shown.indexOf(sections[i - 1]) < shown.indexOf(sections[i]));

        tapRow(list, word + "ville");
        Activity city = follow(search);
        // The tapped city name travels in EXTRA_CITY_NAME and becomes the action bar title.
        assertEquals(word + "ville", city.getIntent().getStringExtra(SonikCityActivity.EXTRA_CITY_NAME));
        assertEquals(word + "ville", ((SonikCityActivity) city).getSupportActionBar().getTitle());
        assertCityShows(city, word);
    }

    /** Adds the event to the list's events and picks show artist in its row menu. */
    private static void pickShowArtist(ListView list, List<Event> events, Event event) {
        events.add(event);
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        assertTrue(rowMenu(list, event.getName(), R.id.event_more, R.id.show_artist));
    }

    @Test
    public void showArtistOfAnEventWithoutUserInSearchAndCityOpensNoProfile() throws Exception {
        String word = "Hl" + Long.toString(System.nanoTime(), 36);
        seedArtist(word, word + "burg");
        logIn("Menu searcher");
        Activity search = search(word);
        ListView list = (ListView) search.findViewById(R.id.search_list);
        awaitRow(list, "Gig " + word);
        // The seeded gig is awaited first, so the adapter is filled before the hostless event is
        // appended.
        pickShowArtist(list, ((SearchHeaderListAdapter) list.getAdapter()).getEvents(), eventWithoutUser("Hostless " + word));
        // An event without a user must start no activity from show artist, here in the search list
        // and below in the city list.
        assertNull(shadowOf(search).getNextStartedActivity());

        tapRow(list, word + "burg");
        Activity city = follow(search);
        ListView cityList = (ListView) city.findViewById(R.id.hottest_artist_newest_audios_list);
        awaitRow(cityList, "Gig " + word);
        pickShowArtist(cityList, ((SonikCityHeaderListAdapter) cityList.getAdapter()).getEvents(), eventWithoutUser("Hostless " + word));
        assertNull(shadowOf(city).getNextStartedActivity());
    }

    @Test
    public void nearbyAsksForLocationThenShowsTheCityAroundTheDevice() throws Exception {
        String name = "Near" + Long.toString(System.nanoTime(), 36);
        seedArtist(name, "Zurich");
        logIn("Traveller");
        MainActivity main = launch(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_nearby);
        SonikCityActivity city = (SonikCityActivity) follow(main);
        // Nearby opens the city screen with no city name, and the screen must first request fine
        // location.
        assertEquals(null, city.getIntent().getStringExtra(SonikCityActivity.EXTRA_CITY_NAME));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(city).getLastRequestedPermission().requestedPermissions[0]);

        // The location and the grant come only after the request, and the result is delivered by
        // hand with the shadow's request code, as the framework would after the permission dialog.
        beInZurich();
        city.onRequestPermissionsResult(shadowOf(city).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertCityShows(city, name);
        // The title comes from the device position rather than an extra and is set after loading,
        // so it is awaited.
        await(() -> "Zurich".equals(city.getSupportActionBar().getTitle()));
    }

    @Test
    public void anEmptyCityNameLoadsTheCityAroundTheDevice() throws Exception {
        String name = "Blank" + Long.toString(System.nanoTime(), 36);
        seedArtist(name, "Zurich");
        logIn("Traveller");
        // Location and permission are in place before launch, so the test delivers no permission
        // result; an empty name must still load the city around the device.
        beInZurich();
        assertCityShows(launch(SonikCityActivity.class, new Intent(mApplication, SonikCityActivity.class)
                .putExtra(SonikCityActivity.EXTRA_CITY_NAME, "")), name);
    }
}
