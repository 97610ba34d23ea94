/*
 * Base for server requests. Each instance owns a fresh HttpRequester and, when asked, puts the
 * process-wide session id in as its first parameter at construction time. The session id and
 * timestamp offset are static fields shared by all requests and set through setSessionId or
 * setSessionIdAndTimeStamp. They must be set before a session-bound request is built, because the
 * id is copied into the parameters then and later changes do not reach existing requests. JSType
 * holds the short wire keys and numeric result codes used in requests and responses, and
 * subclasses supply the endpoint URL through getRequestURL.
 */
package com.melrabex.chatroulette.request;

import common.utils.Log;

public abstract class IRequest {
    private static final String TAG = "IRequest";

    /**
     * Holds the timeStamp last given to setSessionIdAndTimeStamp; 0 until then.
     */
    public static long sTSOffset = 0;
    /**
     * null means no session. IRequestLine checks it to return RESULT_ERROR_NOT_CONNECTED before
     * sending.
     */
    public static String sSessionId = null;

    protected final HttpRequester request;
    /**
     * Kept so IRequestLine can refuse a request that needed the id but was built while it was
     * null.
     */
    protected final boolean mAddSessionId;

    /**
     * Base address ending in a slash; subclasses append endpoint names such as "gru" directly.
     */
    protected static final String URL = "https://api.server.example/";

    protected IRequest(boolean addSessionId) {
        request = new HttpRequester();
        mAddSessionId = addSessionId;
        // Added first, so the id leads the query, e.g. "s=abc&c=US&g=1". When it is null the
        // request is only logged and built without it.
        if (addSessionId) {
            if (sSessionId != null) {
                request.add(JSType.SESSION_ID, sSessionId);
            } else {
                Log.e(TAG, "ERROR!!! sessionId shouldn't be null here!!!!!!!!!!!");
            }
        }
    }

    /**
     * Replaces the offset rather than adding to it, and sets the id through setSessionId.
     */
    public static void setSessionIdAndTimeStamp(final String sId, final long timeStamp) {
        setSessionId(sId);
        sTSOffset = timeStamp;
    }

    /**
     * Affects only requests constructed afterwards.
     */
    public static void setSessionId(final String sId) {
        Log.i(TAG, "set sessionId!!!!!!");
        IRequest.sSessionId = sId;
    }

    /**
     * Returns the full address; IRequestLine passes it to HttpRequester for every send.
     */
    protected abstract String getRequestURL();

    /**
     * Short keys used as both query parameter names and JSON field names, so COUNTRY "c" with "US"
     * becomes "c=US". RESULT "r" is the field getJSONResult reads as the result code.
     */
    public static class JSType {
        // keys
        public static final String RESULT = "r";
        public static final String EVENT = "e";
        public static final String FROM = "f";
        public static final String TO = "t";
        public static final String TYPE = "gt";
        public static final String DATA = "d";
        public static final String PWD = "pwd";
        public static final String KEY = "k";
        public static final String DISPLAY_NAME = "n";
        public static final String PROFILE_PHOTO = "pho";
        public static final String LOCALITY = "i";
        public static final String LOCATION = "lc";
        public static final String RETURN_LOCATION = "rl";
        public static final String ADMIN_AREA = "a";
        public static final String COUNTRY = "c";
        public static final String GENDER = "g";
        public static final String PROFILE_ASTRO = "ast";
        public static final String PROFILE_BIRTHDAY = "bir";
        public static final String PROFILE_BLOOD = "blo";
        public static final String PROFILE_BODY = "bod";
        public static final String PROFILE_CHARACTER = "cha";
        public static final String PROFILE_DESCRIPTION = "des";
        public static final String PROFILE_FASHION = "fas";
        public static final String PROFILE_HEIGHT = "hei";
        public static final String PROFILE_HOBBY = "hob";
        public static final String PROFILE_JOB = "job";
        public static final String GIFT_RECEIVED = "gr";
        public static final String NUMBER_GIFT_RECEIVED = "ngr";
        public static final String INTERESTED_IN = "ii";
        public static final String MSG_ID = "m";
        public static final String USER_TYPE = "ut";
        public static final String LAST_SEEN = "ls";
        public static final String RETURN_BUDDY_LIST = "rb";
        public static final String POINTS = "pts";
        public static final String HI_NO = "h";
        public static final String STATUS_MSG = "sm";
        public static final String EMAIL = "em";
        public static final String TIME_STAMP = "ts";
        public static final String LOGIN_TYPE = "lt";
        public static final String FEVER = "v";
        public static final String IMG_LINK = "img";
        public static final String DEVICE_TYPE = "type";
        public static final String SESSION_ID = "s";
        public static final String SIGNATURE = "u";
        public static final String OFFSET = "of";
        public static final String NEAR_NOTI = "nn";
        public static final String VERSION = "vn";
        public static final String FETCH_URL = "l";
        public static final String DURATION = "du";

        // Error codes
        public static final int RESULT_DEAD_PID = 44;
        /**
         * Codes in this group come back in the r field. IRequestLine also produces
         * RESULT_ERROR_NOT_CONNECTED (103) and RESULT_ERROR_NULL_OBJECT (128) itself.
         */
        public static final int RESULT_ERROR_SEND_TO_FEVER = 98;
        public static final int RESULT_ERROR_FIND_NO_MORE = 99;
        public static final int RESULT_ERROR_NO_USER_FOR_PID = 101;
        public static final int RESULT_ERROR_NO_USER_FOR_HINO = 102;
        public static final int RESULT_ERROR_NOT_CONNECTED = 103;
        public static final int RESULT_ERROR_LOGIN_VERIFICATION_FAILED = 119;
        public static final int RESULT_ERROR_NOT_ENOUGH_POINTS = 120;
        public static final int RESULT_ERROR_ALREADY_IN_LIST = 121;
        public static final int RESULT_ERROR_SIZE_EXCEED = 122;
        public static final int RESULT_ERROR_OFFLINE_MSG_SEND_FAILED = 124;
        public static final int RESULT_ERROR_OFFLINE_GIFT_SEND_FAILED = 125;
        public static final int RESULT_ERROR_LOGIN_DIFF_HINO_BY_DEVICE = 126;
        public static final int RESULT_ERROR_BUY_POINTS_FAILED = 127;
        public static final int RESULT_ERROR_NULL_OBJECT = 128;
        public static final int RESULT_ERROR_WRONG_FETCHING_URL = 129;
        public static final int RESULT_ERROR_NO_GIFT_FOR_TYPE = 151;
        public static final int RESULT_ERROR_WRONG_OFFSET = 152;
        public static final int RESULT_ERROR_DEAD_COUNTRY = 153;
        public static final int RESULT_ERROR_REGISTER_EMAIL_EXIST = 154;
        public static final int RESULT_ERROR_VERIFY_EMIAL_NOT_FOUND = 155;
        public static final int RESULT_ERROR_VERIFY_ALREADY_VERIFIED = 156;
        public static final int RESULT_ERROR_VERIFY_HINO_NOT_MATCH = 157;
        public static final int RESULT_ERROR_VERIFY_DB_ERROR = 158;
        public static final int RESULT_ERROR_EXCEPTION = 159;

        /**
         * These two are declared out of numeric order: 192 before 191, both after 159.
         */
        public static final int RESULT_ERROR_ACTION_TOO_FAST = 192;
        public static final int RESULT_ERROR_REGISTER_VERIFICATION_FAILED = 191;

        // Result codes
        public static final int RESULT_CODE_OK = 0;
        public static final int RESULT_CODE_ITERATOR_NULL = 886;
        /**
         * getJSONResult returns this when anything throws, e.g. a reply lacking an integer r
         * field.
         */
        public static final int RESULT_CODE_UNKNOWN_ERROR = 888;


    }
}
