/*
 * Binds an activity to a plug-in service in another app and, once connected, asks it for the
 * user's location and interest gender. init creates the instance and starts the bind;
 * onServiceConnected stores the service stub and, when no location with a country is held, sends a
 * location request, falling back to Util.parseLocationByIP when the reply lacks DATA, then sends
 * an interest-gender request and saves the reply through Option. sendRequest returns null whenever
 * the service is not connected or the call throws. Static helpers open the store page for the
 * companion app or check whether it is installed.
 */
package com.melrabex.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.melrabex.chatroulette.plugin.IPlugInService;
import com.melrabex.chatroulette.request.IRequest;
import com.melrabex.chatroulette.structs.MyLocation;
import com.renlevik.plugin.shakeshake.base.Option;

import common.utils.Util;

public class PlugIn implements ServiceConnection {

    private final static String TAG = "PlugIn";

    private MyLocation mLocation;
    private IPlugInService mService;
    private final Activity mContext;

    private PlugIn(final Activity context) {
        this.mContext = context;
    }

    /**
     * Binding is asynchronous: getMyLocation stays null until onServiceConnected has run. Call
     * unbind with the same context when done.
     */
    public static PlugIn init(Activity activity) {
        final PlugIn plugIn = new PlugIn(activity);
        plugIn.bindService(activity);
        return plugIn;
    }

    public void unbind(Context activity) {
        activity.unbindService(this);
    }

    private boolean bindService(Context activity) {

        try {
            final Intent i = new Intent(Config.INTENT_BIND_SERVICE_PLUG);
            // Service intents must be explicit on newer Android; setting the package also pins the
            // bind to the companion app.
            i.setPackage("com.unearby.sayhi");

            // BIND_AUTO_CREATE starts the service if needed; false means no matching service was
            // found, e.g. when the companion app is missing.
            if (!activity.bindService(i, this, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "Could not bind to service.");
                return false;
            }
            return true;
        } catch (SecurityException e) {
            Log.e(TAG, "Security exception: " + e);
        }
        return false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onService Connected");
        mService = IPlugInService.Stub.asInterface(service);
        // Both requests are skipped when a location with a non-empty country is already held, as
        // on a reconnect.
        if (mLocation == null || mLocation.country == null
                || mLocation.country.length() < 1) {
            try {
                // get location first
                Bundle bd = new Bundle();
                bd.putString(INTENT_STR.ACTION, INTENT_STR.ACTION_GET_LOCATION);
                bd = sendRequest(bd);

                // MyLocation belongs to this app, so its class loader must be set before
                // getParcelable can unmarshal it.
                bd.setClassLoader(MyLocation.class.getClassLoader());
                if (bd.containsKey(INTENT_STR.DATA)) {
                    // directly get location from service
                    mLocation = bd.getParcelable(INTENT_STR.DATA);
                    Log.i(TAG, "got location from remote! country:"
                            + mLocation.country);
                } else {
                    // The listener replaces mLocation only on RESULT_CODE_OK.
                    Util.parseLocationByIP(new Util.UpdateListener() {
                        @Override
                        public void onUpdate(int state, Object object) {
                            if (state == IRequest.JSType.RESULT_CODE_OK) {
                                mLocation = (MyLocation) object;
                            }
                        }
                    });
                }

                // get interest gender

                bd = new Bundle();
                bd.putString(INTENT_STR.ACTION, INTENT_STR.ACTION_GET_INTEREST_GENDER);
                bd = sendRequest(bd);
                // Without DATA the stored interest gender is left unchanged.
                if (bd.containsKey(INTENT_STR.DATA)) {
                    int interest_gender = bd.getInt(INTENT_STR.DATA);
                    Option.setInterestGender(mContext, interest_gender);
                }

            } catch (Exception e) {
                Log.e(TAG, "ERROR in onCreate()!!!", e);
            }
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onService Disconnected");
        // Clearing the stub makes sendRequest return null until the service reconnects.
        mService = null;
    }

    public Bundle sendRequest(Bundle data) {
        try {
            if (mService != null) {
                Log.i(TAG, "service not null!");
                return mService.sendRequest(data);
            }
            Log.i(TAG, "service null!!");
        } catch (Exception e) {
            Log.e(TAG, "ERROR in sendRequest!!!", e);
        }
        return null;
    }

    /**
     * Does nothing when no activity can open the store link.
     */
    public static void gotoInstallSayHi(Activity activity) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri
                    .parse(Config.SAYHI_LINK));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {

        }
    }

    /**
     * Probes installation by asking the package manager for the app's info; NameNotFoundException
     * means it is absent.
     */
    public static boolean isSayHiInstalled(Activity activity) {
        try {
            activity.getPackageManager().getApplicationInfo("com.unearby.sayhi", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    public MyLocation getMyLocation() {
        return mLocation;
    }
}
