/*
 * Reads the stored identity string from the app's private shared preferences file named by
 * constants.ident_pref, returning "NONE" when no value was saved; both overloads behave the same,
 * one taking an Activity and one any Context.
 */
package com.obmeren.qr.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obmeren.qr.constants;

public class identifierHelper {


    public static String getIdentifier(Activity activity) {
        SharedPreferences sharedpreferences = activity.getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE);
        return sharedpreferences.getString(constants.identity, "NONE");
    }

    public static String getIdentifier(Context context) {
        SharedPreferences sharedpreferences = context.getSharedPreferences(constants.ident_pref, Context.MODE_PRIVATE);
        return sharedpreferences.getString(constants.identity, "NONE");
    }


}
