/*
 * Reverse-geocodes a latitude/longitude by fetching JSON from a maps web service, keeping the
 * country code, administrative area and locality in instance fields for the getters.
 * parseLocationV2 builds the query, reads the whole response as UTF-8 text and passes the parsed
 * object to _parseAddrV2, which walks Placemark[0].AddressDetails.Country. Fields start null and
 * are only ever overwritten, so a reused instance keeps values from an earlier lookup.
 */
package com.melrabex.common;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMapAPI {

    private static final String TAG = "WebAPI";

    private String countryName;
    private String adminArea;
    private String locality;

    public GoogleMapAPI() {
        countryName = null;
        adminArea = null;
        locality = null;
    }

    public boolean parseLocationV2(double latitude, double longitude) {
        // %s on a double uses its plain string form, e.g. 51.5 and -0.12 give q=51.5,-0.12.
        final String urlStr = String.format(
                "http://maps.google.com/maps/geo?output=json&hl=en&key=abcdef&q=%s,%s", latitude, longitude);

        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }

        InputStreamReader iStream = null;
        try {
            URLConnection connection = url.openConnection();
            // Connect timeout of 7 seconds; no read timeout is set here.
            connection.setConnectTimeout(7000);

            if (connection != null) {
                iStream = new InputStreamReader(connection.getInputStream(), "UTF-8");

                final BufferedReader sreader = new BufferedReader(iStream);

                String line;
                String jsonString = "";
                // Lines are joined with no separator, which JSON parsing tolerates.
                while ((line = sreader.readLine()) != null) {
                    jsonString += line;
                }
                iStream.close();
                return _parseAddrV2(new JSONObject(jsonString));
            }
        } catch (IOException e) {
            Log.e(TAG, "ERROR in parseLocaiton", e);
            e.printStackTrace();
        } catch (JSONException e) {
            return false;
        } finally {
            try {
                if (iStream != null) iStream.close();
            } catch (IOException e) {
            }
        }

        return false;
    }

    public boolean _parseAddrV2(JSONObject jsonObj) {

        try {
            final JSONObject countryObj = jsonObj.getJSONArray("Placemark")
                    .getJSONObject(0)
                    .getJSONObject("AddressDetails")
                    .getJSONObject("Country");
            // Returning false here leaves all three fields untouched.
            if (countryObj == null || !countryObj.has("CountryNameCode")) return false;

            // From here the country stays set even if the method later returns false; LocationMgr
            // checks getCountry() rather than the boolean result.
            countryName = countryObj.getString("CountryNameCode");

                // A missing AdministrativeArea or Locality object throws and is swallowed below,
                // giving false.
                final JSONObject adminAreaObj = countryObj.getJSONObject("AdministrativeArea");
                if (adminAreaObj.has("AdministrativeAreaName")) {
                    adminArea = adminAreaObj.getString("AdministrativeAreaName");
                }
                final JSONObject localityObj = adminAreaObj.getJSONObject("Locality");
                if (localityObj != null && localityObj.has("LocalityName")) {
                    locality = localityObj.getString("LocalityName");
                    // True only when both country and locality were found; the admin area is
                    // optional.
                    return true;
                }
        } catch (Exception e) {
        }

        return false;
    }

    public String getCountry() {
        return countryName;
    }

    public String getAdminArea() {
        return adminArea;
    }

    public String getLocality() {
        return locality;
    }

}
