/*
 * Key and action strings placed in Bundles exchanged with the plug-in service: ACTION names the
 * request kind, and the DATA keys carry the reply, as PlugIn's location and interest-gender
 * requests show.
 */
package com.melrabex.common;

public class INTENT_STR {
    public static final String ACTION = "com.melrabex.action";
    public static final String RETURN_TYPE = "return-type";
    public static final String ACTION_BUDDY_STATUS_UPDATED = "bdy.s.up";
    public static final String ACTION_GET_LOCATION = "aglocion";
    public static final String ACTION_GET_INTEREST_GENDER = "agigender";
    public static final String ACTION_HTTP_REQUEST = "http";
    public static final String RESULT_CODE = "rc";

    public static final String DATA = "chrl.dt";
    public static final String DATA2 = "chrl.dt2";
    public static final String DATA3 = "chrl.dt3";
    public static final String RESULT = "result";
}
