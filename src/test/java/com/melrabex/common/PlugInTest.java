/*
 * Tests the plug-in link by starting MainActivity through Phone, with a CompanionStandIn that
 * hands over a location and an interest gender, or with no service at all. The tests check that
 * the location arrives as a copy, that the gender is stored in Option, the order and caching of
 * the IP lookup, and that shaking still sends a request without a location. forgetIpLocation
 * clears Util's static cached result so that a lookup really goes to the network.
 */
package com.melrabex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.melrabex.chatroulette.structs.Buddy;
import com.melrabex.chatroulette.structs.MyLocation;
import com.renlevik.plugin.shakeshake.base.MainActivity;
import com.renlevik.plugin.shakeshake.base.Option;

import common.utils.Util;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.CompanionStandIn;
import stubs.NetworkStandIn;
import stubs.Phone;

/** The plug-in link: what the companion hands over, and the IP lookup when it has no location. */
@RunWith(RobolectricTestRunner.class)
public class PlugInTest {

    private static void forgetIpLocation() throws Exception {
        Field cached = Util.class.getDeclaredField("mLocationIPGot");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @Test
    public void companionHandsOverLocationAndGenderThroughParcels() throws Exception {
        MainActivity a = Phone.start(new CompanionStandIn(Phone.HERE, Buddy.GENDER_MALE));
        MyLocation got = a.getSelfLocation();
        // The location crosses a parcel, so a distinct object arrives with equal values.
        assertNotSame(Phone.HERE, got);
        assertEquals("JP Tokyo Shinjuku 35.69 139.7", got.country + " " + got.adminArea + " " + got.locality + " " + got.lat + " " + got.lon);
        assertEquals(Buddy.GENDER_MALE, Option.getInterestGender(a));
    }

    @Test
    public void companionWithoutLocationLeadsToTheIpLookup() throws Exception {
        forgetIpLocation();
        MainActivity a = Phone.start(new CompanionStandIn(null, Buddy.GENDER_FEMALE));
        // The IP lookup finishes asynchronously, so the test polls until a location appears.
        Phone.waitUntil(() -> a.getSelfLocation() != null);
        assertEquals("JP Tokyo Shinjuku", a.getSelfLocation().country + " " + a.getSelfLocation().adminArea + " " + a.getSelfLocation().locality);
        assertEquals(Buddy.GENDER_FEMALE, Option.getInterestGender(a));
    }

    private static Object[] lookUp() throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        Util.parseLocationByIP((code, data) -> result.complete(new Object[]{code, data}));
        return result.get(30, TimeUnit.SECONDS);
    }

    @Test
    public void ipLookupFallsBackToTheSecondServiceThenFails() throws Exception {
        NetworkStandIn.start();
        forgetIpLocation();
        NetworkStandIn.down.add("ipinfo.io");
        // With the first service down, the second one answers with code 0 after exactly two
        // requests.
        Object[] second = lookUp();
        assertEquals(0, second[0]);
        assertEquals(35.69, ((MyLocation) second[1]).lat, 1e-9);
        assertEquals(2, NetworkStandIn.requests.size());
        assertEquals("GET https://freegeoip.net/json/", NetworkStandIn.requests.get(1));

        NetworkStandIn.down.clear();
        // The cached result is returned without a new request: the count stays at 2.
        assertEquals(second[1], lookUp()[1]);
        assertEquals(2, NetworkStandIn.requests.size());

        forgetIpLocation();
        NetworkStandIn.down.add("ipinfo.io");
        NetworkStandIn.down.add("freegeoip.net");
        Object[] none = lookUp();
        // When both services are down the result is code 128 with no location.
        assertEquals(128, none[0]);
        assertNull(none[1]);
    }

    @Test
    public void withoutServiceLocationStaysNullAndShakeStillWorks() throws Exception {
        MainActivity a = Phone.start(null);
        assertNull(a.getSelfLocation());
        Phone.shake(a);
        assertEquals("GET http://api.example/gru?c=US&g=2", Phone.lastApiRequest());
        Locale locale = Locale.getDefault();
        // The expected country in the request follows the default locale, which is restored so
        // later tests see the original.
        Locale.setDefault(new Locale("en"));
        Phone.shake(a);
        Locale.setDefault(locale);
        assertEquals("GET http://api.example/gru?c=JP&g=2", Phone.lastApiRequest());
    }
}
