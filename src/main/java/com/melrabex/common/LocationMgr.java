/*
 * Finds the device position and turns it into a country code, admin area and locality, delivered
 * through a LocationResult callback. getLocation either requests a network-provider update or,
 * with that provider off, reads a last known fix; both paths move to a new thread, resolve the
 * address via getAddress (web lookup first, then the platform Geocoder), call gotLocation and
 * remove the listener. Static helpers also give country codes and the distance between two points
 * in metres or as display strings. The static Geocoder is created by the first getLocation call
 * and shared by the static lookups.
 */
package com.melrabex.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.melrabex.chatroulette.structs.MyLocation;

import common.utils.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationMgr {
    private static final String TAG = "LocationMgr";

    /**
     * Shared by all instances and the static methods; null until the first getLocation call
     * creates it.
     */
    private static Geocoder mGeocoder;

    /**
     * On no fix at all it receives -1, -1 and nulls; when the address lookup fails it gets the
     * coordinates with empty strings on the network path or nulls on the last-known path.
     */
    public abstract static class LocationResult {
        public abstract void gotLocation(double latitude, double longitude,
                                         String country, String adminArea, String locality);
    }

    LocationManager lm;
    /**
     * Overwritten on each getLocation call, so only the latest caller is notified.
     */
    LocationResult locationResult;
    boolean gps_enabled = false;
    boolean network_enabled = false;

    public LocationMgr() {
    }

    /**
     * With the network provider off, this falls back at once to a last known fix. Either way the
     * callback comes from a worker thread, since the address lookup does network I/O.
     */
    public void getLocation(Context context, LocationResult result) {
        locationResult = result;
        if (lm == null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mGeocoder == null) mGeocoder = new Geocoder(context, Locale.ENGLISH);

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            network_enabled = false;
        }

        if (!network_enabled) {
            Log.i(TAG, "network not enabled!!!!!!");
            new Thread() {
                @Override
                public void run() {
                    _getLastKnownLocation();
                }
            }.start();
        } else {
            Log.i(TAG, "network enabled!!!!!!");
            // Minimum interval 80,000 ms and distance 0; the listener removes itself after the
            // first fix, so this works as a single request.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 80000, 0, locationListenerNetwork);
            Log.i(TAG, "requestLocation called!");
        }
    }

    /**
     * Walks the enabled providers from last to first and returns the first non-null fix, or null
     * if none has one.
     */
    public static Location getLastKnownLocation(Context context) {
        final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = lm.getProviders(true);
        Location l = null;
        for (int i = providers.size() - 1; i >= 0; --i) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) {
                break;
            }
        }

        return l;
    }

    final LocationListener locationListenerNetwork = new LocationListener() {
        // Work moves to a new thread because getAddress performs blocking network and Geocoder
        // calls.
        public void onLocationChanged(final Location location) {

            new Thread() {
                @Override
                public void run() {

                    if (location != null) {
                        Log.i(TAG, "location: " + location.getLatitude());
                        Address address = getAddress(location);
                        if (address != null) {
                            locationResult.gotLocation(location.getLatitude(),
                                    location.getLongitude(),
                                    address.getCountryCode(), address.getAdminArea(), address.getLocality());
                        } else {
                            locationResult.gotLocation(location.getLatitude(),
                                    location.getLongitude(), "", "", "");
                        }
                        // Unregistering after the first fix turns the periodic request into a
                        // one-shot.
                        lm.removeUpdates(locationListenerNetwork);
                    } else {
                        _getLastKnownLocation();
                        lm.removeUpdates(locationListenerNetwork);
                    }
                }
            }.start();
        }

        public void onProviderDisabled(String provider) {
            Log.i(TAG, "onProviderDisabled");
        }

        public void onProviderEnabled(String provider) {
            Log.i(TAG, "onProviderEnabled");
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "onStatusChanged");
        }
    };

    /**
     * Tries GPS, then network, then passive last known fixes, stopping at the first non-null one.
     */
    private void _getLastKnownLocation() {
        Log.i(TAG, "_getLastKnownLocation()!");
        Location last_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last_loc == null) {
            Log.i(TAG, "gps null!");
            last_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last_loc == null) {
                Log.i(TAG, "netowrk null!");
                last_loc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
            if (last_loc == null) {
                Log.i(TAG, "passive null!!");
                locationResult.gotLocation(-1, -1, null, null, null);
                return;
            }
        }

        Address address = getAddress(last_loc);
        if (address != null) {
            locationResult.gotLocation(last_loc.getLatitude(),
                    last_loc.getLongitude(),
                    address.getCountryCode(), address.getAdminArea(), address.getLocality());
            lm.removeUpdates(locationListenerNetwork);
        } else {
            locationResult.gotLocation(last_loc.getLatitude(), last_loc.getLongitude(), null, null, null);
            lm.removeUpdates(locationListenerNetwork);
        }
    }

    /**
     * Accepts any non-empty country from the web lookup even when parseLocationV2 returned false;
     * otherwise asks the Geocoder for one address. The second Geocoder attempt runs only when an
     * unchecked exception escapes the first block.
     */
    public static String getCountryCode(double latitude, double longitude) {
        try {
            final GoogleMapAPI gma = new GoogleMapAPI();
            gma.parseLocationV2(latitude, longitude);
            if (gma.getCountry() != null && gma.getCountry().length() > 0) {
                return gma.getCountry();
            }
            try {
                List<Address> addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
                if (addresses.size() > 0) {
                    return addresses.get(0).getCountryCode();
                }
            } catch (IOException e) {
            }
            return null;
        } catch (Exception e) {
        }

        try {
            List<Address> addresses = mGeocoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0) {
                return addresses.get(0).getCountryCode();
            }
        } catch (IOException e1) {
        }
        return null;
    }

    public static String getCountryCode(int latitude, int longitude) {
        // Micro-degree input: 51500000 / 1E6 gives 51.5 degrees.
        return getCountryCode(latitude / 1E6, longitude / 1E6);
    }

    /**
     * Returns an English-locale Address built from the web lookup when it yields a country;
     * otherwise the first Geocoder result, but only if it has a non-empty country code. Any
     * failure gives null.
     */
    public static Address getAddress(Location location) {
        if (location == null) return null;

        try {
            final GoogleMapAPI gma = new GoogleMapAPI();
            gma.parseLocationV2(location.getLatitude(), location.getLongitude());
            Log.i(TAG, "!!!!!!parse from google map api:"
                    + gma.getCountry() + " " + gma.getAdminArea() + " " + gma.getLocality());
            if (gma.getCountry() != null && gma.getCountry().length() > 0) {
                Address addr = new Address(Locale.ENGLISH);
                addr.setCountryCode(gma.getCountry());
                addr.setAdminArea(gma.getAdminArea());
                addr.setLocality(gma.getLocality());
                return addr;
            }
            try {
                List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() > 0) {
                    final Address addr = addresses.get(0);
                    if (addr.getCountryCode() != null && addr.getCountryCode().length() > 0) {
                        return addr;
                    }
                }
            } catch (IOException e) {
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Under 1 km it returns fixed bucket labels; above that it truncates to tens of metres and
     * shows km with up to two decimals, e.g. 12345.6 m gives 1234, then 12.34 KM; beyond 1,000,000
     * m it shows "> 1000 KM".
     */
    public static String calculateDistanceStr(double fromLat, double fromLon, double toLat, double toLon) {
        float[] distance = new float[2];
        Location.distanceBetween(fromLat, fromLon, toLat, toLon, distance);

        if (distance[0] < 500) {
            if (distance[0] < 300) {
                if (distance[0] < 200) {
                    if (distance[0] < 100) {
                        return "< 0.1 KM";
                    } else {
                        return "< 0.2 KM";
                    }
                } else {
                    return "< 0.3 KM";
                }
            } else {
                return "< 0.5 KM";
            }
        } else if (distance[0] < 1000) {
            if (distance[0] < 800) {
                return "< 0.8 KM";
            } else {
                return "< 1 KM";
            }
        }
        if (distance[0] > 1000000) {
            return "> 1000 KM";
        } else {
            return String.valueOf(((int) distance[0] / 10) / 100f) + " KM";
        }
    }

    /**
     * Scratch array for the private calculateDistance, whose result is read right after each call.
     */
    private final static float[] TMP_DIS = new float[2];

    private static float calculateDistance(double fromLat, double fromLon, double toLat, double toLon) {
        Location.distanceBetween(fromLat, fromLon, toLat, toLon, TMP_DIS);
        return TMP_DIS[0];
    }

    /**
     * Metres between the two points, truncated to int.
     */
    public static int calculateDistance(MyLocation fromLocation, MyLocation toLocation) {
        return (int) calculateDistance(fromLocation.lat, fromLocation.lon, toLocation.lat, toLocation.lon);
    }

    /**
     * Under 100 m it gives km with two decimals and a 0.01km floor, e.g. 75.4 m gives 75*100/10000
     * = 0.75km; beyond 999,000 m it is blank unless show1m; under 10 km one decimal, dropping ".0"
     * (2300 m gives 2.3km, 3000 m gives 3km); otherwise whole km, e.g. 45678 m gives 45km.
     */
    public static String calculateDistanceStr(Context context, double fromLat, double fromLon,
                                              double toLat, double toLon, boolean show1m) {
        float[] distance = new float[2];

        try {
            Location.distanceBetween(fromLat, fromLon, toLat, toLon, distance);
        } catch (NoSuchMethodError e) {
            distance[0] = _calculateDistance((int) (fromLat * 1E6), (int) (fromLon * 1e6),
                    (int) (toLat * 1e6), (int) (toLon * 1e6));
        }
        if (distance[0] < 100) {
            if (distance[0] < 10) {
                return "0.01km";
            }
            return ((int) distance[0] * 100 / 10000f) + "km";
        } else if (distance[0] > 999000 && !show1m) {
            return "";
        } else if (distance[0] < 10000) {
            int delta = (int) distance[0] / 100;
            if (delta % 10 == 0) {
                return String.valueOf(delta / 10) + "km";
            }
            return String.valueOf(delta / 10f) + "km";
        } else {
            return (int) distance[0] / 1000 + "km";
        }
    }

    /**
     * Haversine form with a radius of 6,376,500 m, taking micro-degrees and returning whole metres.
     */
    private static int _calculateDistance(int latitude, int longitude,
                                          int latitude2, int longitude2) {
        final double lat = latitude / 1E6;
        final double lng = longitude / 1E6;

        final double latitudeA = toRadians(lat);
        final double longitudeA = toRadians(lng);

        final double latitudeB = toRadians(latitude2 / 1E6);
        final double longitudeB = toRadians(longitude2 / 1E6);

        // sum is the haversine term sin²(Δlat/2) + cos(latA)·cos(latB)·sin²(Δlon/2); d =
        // 2·atan2(√sum, √(1−sum)) is the central angle in radians.
        final double cosAB = Math.cos(latitudeA) * Math.cos(latitudeB)
                * Math.pow(Math.sin((longitudeB - longitudeA) / 2), 2);
        final double sinAB = Math.pow(Math.sin((latitudeB - latitudeA) / 2), 2);
        final double sum = sinAB + cosAB;
        final double d = 2 * Math.atan2(Math.sqrt(sum),
                Math.sqrt(1 - sum));

        return (int) (6376500 * d);
    }

    private static double toRadians(double angdeg) {
        // The factor is π/180.
        return angdeg * 0.017453292519943295;
    }
}
