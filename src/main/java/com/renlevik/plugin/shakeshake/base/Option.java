package com.renlevik.plugin.shakeshake.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrabex.chatroulette.structs.Buddy;

/**
 * Settings kept in SharedPreferences. The interest gender is a Buddy gender code (0 male, 1 female,
 * 2 either); nothing set yet means Buddy.GENDER_BOTH.
 */
public class Option {
    private static final String PREFS_NAME = "option";
    private static final String KEY_INTEREST_GENDER = "interest_gender";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getInterestGender(Context context) {
        return getPrefs(context).getInt(KEY_INTEREST_GENDER, Buddy.GENDER_BOTH);
    }

    public static void setInterestGender(Context context, int gender) {
        getPrefs(context).edit().putInt(KEY_INTEREST_GENDER, gender).apply();
    }
}
