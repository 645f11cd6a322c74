/*
 * Answers Robolectric's Geocoder calls from a city list that every call re-reads from the
 * classpath resource /backend/cities.txt, so no state is kept between calls. A name lookup returns
 * the cities whose locality matches the trimmed name, ignoring case. A point lookup returns the
 * cities ordered by straight-line distance in degrees.
 */
package com.teldatia;

import android.location.Address;
import android.location.Geocoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder in the tests: it knows the cities of the backend stand-in's cities.txt. */
@Implements(Geocoder.class)
public class CityGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        // Only the query is trimmed, not the stored locality, and a null name throws
        // NullPointerException; matches keep file order up to maxResults.
        return cities().stream().filter(city -> city.getLocality().equalsIgnoreCase(name.trim()))
                .limit(maxResults).collect(Collectors.toList());
    }

    /** The nearest city. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // The distance is planar, not great-circle: from (0, 0), a city at (3, 4) scores 5; ties
        // keep file order.
        return cities().stream().sorted(Comparator.comparingDouble(city ->
                Math.hypot(city.getLatitude() - latitude, city.getLongitude() - longitude)))
                .limit(maxResults).collect(Collectors.toList());
    }

    private static List<Address> cities() {
        List<Address> cities = new ArrayList<>();
        // A missing resource makes the reader constructor throw, which surfaces as the
        // IllegalStateException below.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(CityGeocoder.class.getResourceAsStream("/backend/cities.txt"), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                // split drops trailing empty fields, so "A;1;" yields two fields and is skipped
                // below; fields past the third are ignored.
                String[] city = line.split(";");
                if (line.startsWith("#") || city.length < 3) continue;
                Address address = new Address(Locale.getDefault());
                address.setLocality(city[0]);
                // A non-numeric coordinate throws NumberFormatException and aborts the whole read.
                address.setLatitude(Double.parseDouble(city[1]));
                address.setLongitude(Double.parseDouble(city[2]));
                cities.add(address);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return cities;
    }
}
