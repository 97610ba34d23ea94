/*
 * Builds a GET request without a session id that sends country and gender to the gru endpoint and
 * exposes the parsed JSON reply once getJSONResult has run.
 */
package com.melrabex.chatroulette.request;

import android.text.TextUtils;

import org.json.JSONObject;

public class GetRandomUserReq extends IRequestLine {
    // GET RANDOM USER
    private final String url;

    public GetRandomUserReq(String country, int gender, String url) {
        // false leaves out the session id; true sends the parameters as a GET query.
        super(false, true);
        this.url = url;
        // c={country}&g={gender}
        request.add(JSType.COUNTRY, country);
        request.add(JSType.GENDER, gender);
    }

    @Override
    protected String getRequestURL() {
        return (TextUtils.isEmpty(url) ? URL : url) + "gru";
    }

    public JSONObject getResponse() {
        return response;
    }
}
