/*
 * Parses small string formats: a bucket name split at its first underscore, a comma-separated
 * status turned into a localized sentence, and a date string whose fifth character is a type digit
 * followed by its content. All methods are static; generateStatusShown, getDateType and
 * getDateContent swallow parse errors and return a fallback.
 */
package com.melrabex.common;

import android.content.Context;

import com.melrabex.chatroulette.structs.Buddy;
import com.renlevik.plugin.shakeshake.base.R;

import common.utils.Log;

public class Protocol {
    private static final String TAG = "protocol";

    /**
     * Splits at the first underscore only: "a_b_c" gives ["a", "b_c"]. With no underscore it
     * returns null.
     */
    public static String[] parseBucketName(String bkName) {
        int index = bkName.indexOf("_");
        if (index != -1) {
            String[] ret = new String[2];
            ret[0] = bkName.substring(0, index);
            ret[1] = bkName.substring(index + 1);
            return ret;
        }
        Log.e(TAG, "ERRROR in parseBucketName");
        return null;
    }

    /**
     * Expects "gender,fromAge,toAge,status", where status is everything after the third comma and
     * may contain commas. "1,18,80,hi" omits the age phrase, "1,25,25,hi" uses with_age and
     * "1,30,80,hi" uses with_older. Null or empty input gives the free-to-chat text; malformed
     * input returns the raw string.
     */
    public static String generateStatusShown(final Context context, final String statusReceived) {

        try {
            if (statusReceived == null || statusReceived.length() == 0) {
                return context.getString(R.string.status_free_to_chat);
            }
            // gender,fromAge,toAge,status
            int index = 0;
            int index2 = statusReceived.indexOf(',', index);
            String genderStr = context.getString(
                    getGenderStrTextId(Integer.valueOf(statusReceived.substring(index, index2))));
            index = index2 + 1;

            String with;
            index2 = statusReceived.indexOf(',', index);
            int fromAge = Integer.parseInt(statusReceived.substring(index, index2));
            index = index2 + 1;
            index2 = statusReceived.indexOf(',', index);
            int toAge = Integer.parseInt(statusReceived.substring(index, index2));
            if (fromAge == toAge) {
                with = context.getString(R.string.with_age, fromAge);
            } else if (fromAge == 18) {
                if (toAge == 80) {
                    with = "";
                } else {
                    with = context.getString(R.string.with_from_to, fromAge, toAge);
                }
            } else {
                if (toAge == 80) {
                    with = context.getString(R.string.with_older, fromAge);
                } else {
                    with = context.getString(R.string.with_from_to, fromAge, toAge);
                }
            }
            // status_template takes the status text, gender text and age phrase as its arguments,
            // in that order.
            return context.getString(R.string.status_template,
                    statusReceived.substring(index2 + 1), genderStr, with);
        } catch (Exception e) {
        }
        return statusReceived;
    }

    /**
     * Reads the single digit at index 4: "abcd3xyz" gives 3; shorter, null or non-digit input
     * gives -1.
     */
    public static int getDateType(final String date) {
        try {
            return Integer.parseInt(date.substring(4, 5));
        } catch (Exception e) {// ignore
        }
        return -1;
    }

    /**
     * Everything from index 5: "abcd3xyz" gives "xyz"; shorter or null input gives "".
     */
    public static String getDateContent(String date) {
        try {
            return date.substring(5);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Any value other than male or female maps to the "either" text.
     */
    private static int getGenderStrTextId(final int gender) {
        if (gender == Buddy.GENDER_MALE) {
            return R.string.gender_male_text;
        } else if (gender == Buddy.GENDER_FEMALE) {
            return R.string.gender_female_text;
        } else {
            return R.string.gender_either_text;
        }
    }

}
