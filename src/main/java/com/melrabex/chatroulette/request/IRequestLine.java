/*
 * Runs one request synchronously and reduces it to an int code. It checks the session id, sends
 * through HttpRequester as GET or POST, keeps the parsed JSON in response for subclass getters,
 * and returns the server's r field or a local error code.
 */
package com.melrabex.chatroulette.request;

import common.utils.Log;

import org.json.JSONObject;

public abstract class IRequestLine extends IRequest {
    private final boolean mIsGet;

    protected JSONObject response;

    public IRequestLine(boolean addSessionId, boolean isGet) {
        super(addSessionId);
        mIsGet = isGet;
    }

    protected JSONObject getJSON() {
        return request.getJSON(getRequestURL(), mIsGet);
    }

    /**
     * Without a required session id it gives 103 and sends nothing. A reply that failed or did not
     * parse gives 128, and a missing or non-integer r gives 888.
     */
    public int getJSONResult() {
        try {
            if (mAddSessionId && sSessionId == null) {
                return JSType.RESULT_ERROR_NOT_CONNECTED;
            }
            // Overwritten on each call, so after a failed send subclasses see null rather than an
            // older reply.
            response = getJSON();
            if (response == null) {
                return JSType.RESULT_ERROR_NULL_OBJECT;
            }
            return response.getInt(JSType.RESULT);
        } catch (Exception ex) {
            Log.e(getClass(), "ERROR in getJSONResult()", ex);
            return JSType.RESULT_CODE_UNKNOWN_ERROR;
        }
    }
}
