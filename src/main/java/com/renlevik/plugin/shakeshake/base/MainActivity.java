/*
 * Hosts the shake screen. onCreate sets the layout, gets a PlugIn from PlugIn.init and builds a
 * UIWrap with this activity as both its context and its UIHelper, so UIWrap calls back here for
 * the request URL, its own location, the avatar base address and profile jumps. Menu creation and
 * selection are passed on to UIWrap, and onDestroy closes UIWrap's sensor before unbinding the
 * PlugIn.
 */
package com.renlevik.plugin.shakeshake.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.melrabex.chatroulette.structs.Buddy;
import com.melrabex.chatroulette.structs.MyLocation;
import com.melrabex.common.Config;
import com.melrabex.common.INTENT_STR;
import com.melrabex.common.PlugIn;

/**
 * The shake screen: binds the companion's plug-in service and lets UIWrap drive the views.
 */
public class MainActivity extends AppCompatActivity implements UIWrap.UIHelper {

    private static final String COMPANION_PACKAGE = "com.unearby.sayhi";

    private PlugIn mPlugIn;
    private UIWrap mUIWrap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // getSelfLocation reads mPlugIn, so it is assigned before UIWrap is handed this activity
        // as its helper.
        mPlugIn = PlugIn.init(this);
        mUIWrap = new UIWrap(this, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mUIWrap.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When UIWrap does not handle the item, the superclass gets it.
        return mUIWrap.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        mUIWrap.closeSensor();
        mPlugIn.unbind(this);
        super.onDestroy();
    }

    @Override
    public void gotoSayHiProfile(Buddy buddy) {
        // The intent is null when the companion is not installed or has no launch intent, and both
        // cases lead to the install page.
        final Intent intent = PlugIn.isSayHiInstalled(this)
                ? getPackageManager().getLaunchIntentForPackage(COMPANION_PACKAGE) : null;
        if (intent == null) {
            PlugIn.gotoInstallSayHi(this);
            return;
        }
        // The cast picks the Parcelable overload of putExtra, so the buddy travels as a parcel.
        intent.putExtra(INTENT_STR.DATA, (Parcelable) buddy);
        startActivity(intent);
    }

    @Override
    public String getRequestUrl() {
        return Config.URL;
    }

    @Override
    public MyLocation getSelfLocation() {
        return mPlugIn.getMyLocation();
    }

    @Override
    public String getAvatarUrl() {
        return Config.ADDRESS_DEFAULT_CDN_ICON;
    }
}
