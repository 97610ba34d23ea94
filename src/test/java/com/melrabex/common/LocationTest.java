/*
 * Tests LocationMgr and MyLocation under Robolectric. ShadowLocationManager controls which
 * providers are on and what the last known fixes are, and NetworkStandIn.start() runs in setUp.
 * request() turns the callback into a future that records the thread it ran on along with the
 * values. The tests cover the fallback when the network provider is off, delivery of a live fix,
 * country and address lookups, distance text at each bucket boundary, and MyLocation parsing,
 * parcels, E6 values and emptiness.
 */
package com.melrabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;

import com.melrabex.chatroulette.structs.MyLocation;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.NetworkStandIn;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Context context;
    private ShadowLocationManager shadowLm;

    @Before
    public void setUp() throws Exception {
        NetworkStandIn.start();
        context = RuntimeEnvironment.getApplication();
        shadowLm = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Where gotLocation was called, on which thread, with what. */
    private static CompletableFuture<String> request(LocationMgr mgr, Context context) {
        CompletableFuture<String> got = new CompletableFuture<>();
        mgr.getLocation(context, new LocationMgr.LocationResult() {
            @Override
            public void gotLocation(double lat, double lon, String country, String adminArea, String locality) {
                // The thread is recorded because the tests expect the answer to come from a worker
                // thread even when the fix is delivered on the main looper.
                got.complete((Looper.myLooper() == Looper.getMainLooper() ? "main " : "worker ")
                        + lat + " " + lon + " " + country + " " + adminArea + " " + locality);
            }
        });
        return got;
    }

    @Test
    public void networkOffUsesLastKnownFixThenNone() throws Exception {
        // With the network provider off, the last known GPS fix is used. With none, the callback
        // still comes, with -1, -1 and null names.
        shadowLm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowLm.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 51.51, -0.13));
        LocationMgr mgr = new LocationMgr();
        assertEquals("worker 51.51 -0.13 GB England London", request(mgr, context).get(20, TimeUnit.SECONDS));
        shadowLm.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        assertEquals("worker -1.0 -1.0 null null null", request(mgr, context).get(20, TimeUnit.SECONDS));
    }

    @Test
    public void networkOnAnswersFromAWorkerThread() throws Exception {
        shadowLm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationMgr mgr = new LocationMgr();
        CompletableFuture<String> got = request(mgr, context);
        shadowLm.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 34.7, 135.5));
        // Idling the main looper delivers the simulated fix to the registered listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("worker 34.7 135.5 JP Osaka Osaka", got.get(20, TimeUnit.SECONDS));
    }

    @Test
    public void addressFromMapLookupThenGeocoder() throws Exception {
        request(new LocationMgr(), context);
        assertEquals("US", LocationMgr.getCountryCode(40.7, -74.0));
        // Large values are taken as E6 integers: 33590000 and 130400000 mean 33.59 and 130.4.
        assertEquals("JP", LocationMgr.getCountryCode(33590000, 130400000));
        assertEquals("Fukuoka", LocationMgr.getAddress(fix("gps", 33.6, 130.4)).getLocality());
        assertNull(LocationMgr.getAddress(null));

        // With the map host unreachable, the address comes from the static Geocoder instead, read
        // here by reflection so its shadow can return a DE address.
        NetworkStandIn.down.add("maps.google.com");
        Address geo = new Address(Locale.ENGLISH);
        geo.setCountryCode("DE");
        java.lang.reflect.Field shared = LocationMgr.class.getDeclaredField("mGeocoder");
        shared.setAccessible(true);
        shadowOf((Geocoder) shared.get(null)).setFromLocation(Collections.singletonList(geo));
        assertEquals("DE", LocationMgr.getAddress(fix("gps", 52.5, 13.4)).getCountryCode());
        assertEquals("DE", LocationMgr.getCountryCode(52.5, 13.4));
        // An address whose country code is empty is not returned.
        geo.setCountryCode("");
        assertNull(LocationMgr.getAddress(fix("gps", 52.5, 13.4)));
    }

    /** A longitude that puts the point m metres east of (0, 0) along the equator. */
    private static double east(double m) {
        // One degree of longitude on the equator spans 6378137·π/180, about 111319.5 m, so
        // east(1000) is about 0.00899 degrees.
        return (m + 0.4) / (6378137 * Math.PI / 180);
    }

    @Test
    public void distanceStringsAtTheirBounds() {
        // Values below 1 km fall into fixed buckets: 99 m reads "< 0.1 KM" and 999 m reads "< 1
        // KM". From 1000 m a number is shown, 12345 m reads "12.34 KM", and beyond 1000 km the
        // text is "> 1000 KM".
        String[] coarse = {"< 0.1 KM", "< 0.2 KM", "< 0.3 KM", "< 0.5 KM", "< 0.8 KM", "< 1 KM", "1.0 KM", "12.34 KM", "> 1000 KM"};
        double[] coarseMetres = {99, 199, 299, 499, 799, 999, 1000, 12345, 1000001};
        for (int i = 0; i < coarse.length; i++) {
            assertEquals(coarse[i], LocationMgr.calculateDistanceStr(0, 0, 0, east(coarseMetres[i])));
        }
        // In the short format 3000 m drops its fraction to "3km" while 3450 m keeps one digit as
        // "3.4km". 999001 m gives empty text unless the last argument is true, which gives
        // "999km".
        String[] fine = {"0.01km", "0.57km", "3.4km", "3km", "25km", ""};
        double[] fineMetres = {9, 57, 3450, 3000, 25600, 999001};
        for (int i = 0; i < fine.length; i++) {
            assertEquals(fine[i], LocationMgr.calculateDistanceStr(context, 0, 0, 0, east(fineMetres[i]), false));
        }
        assertEquals("999km", LocationMgr.calculateDistanceStr(context, 0, 0, 0, east(999001), true));
        assertEquals(3450, LocationMgr.calculateDistance(new MyLocation(0, 0, "", "", ""), new MyLocation(0, east(3450), "", "", "")));
    }

    @Test
    public void myLocationFromJsonParcelE6GroupsAndEmpty() throws Exception {
        // toString puts longitude first, so MyLocation.toString(1, 2), with lat 1 and lon 2, gives
        // "2.0,1.0".
        MyLocation withCountry = MyLocation.createFromJSON(new JSONObject("{\"lc\":[139.7,35.6],\"c\":\"JP\",\"a\":\"Tokyo\",\"i\":\"Minato\"}"));
        assertEquals("139.7,35.6 JP Tokyo Minato", withCountry + " " + withCountry.country + " " + withCountry.adminArea + " " + withCountry.locality);
        MyLocation noCountry = MyLocation.createFromJSON(new JSONObject("{\"lc\":[1,2],\"a\":\"A\",\"i\":\"I\"}"));
        // A country missing from the JSON gives an empty group list, while an explicit null
        // country still lists the locality.
        assertEquals("[]", noCountry.getGroupInfoList().toString());
        assertEquals("[JP, Minato]", withCountry.getGroupInfoList().toString());
        assertEquals("[X]", new MyLocation(0, 0, null, "A", "X").getGroupInfoList().toString());
        assertEquals("2.0,1.0", MyLocation.toString(1, 2));

        Parcel p = Parcel.obtain();
        withCountry.writeToParcel(p, 0);
        p.setDataPosition(0);
        MyLocation back = MyLocation.CREATOR.createFromParcel(p);
        assertNotSame(withCountry, back);
        assertEquals(withCountry + withCountry.locality, back + back.locality);

        MyLocation e6 = new MyLocation(12.3456789, -12.3456789, "", "", "");
        // E6 values are truncated toward zero: 12.3456789 gives 12345678, not 12345679.
        assertEquals(12345678, e6.getLatE6());
        assertEquals(-12345678, e6.getLonE6());
        // Points close to (-1, -1) count as empty, but 0.01 away on either axis does not.
        assertTrue(new MyLocation(-1.0005, -0.9995, "", "", "").isEmpty());
        assertFalse(new MyLocation(-1.01, -1, "", "", "").isEmpty());
        assertFalse(new MyLocation(-1, -1.01, "", "", "").isEmpty());
    }
}
