/*
 * Drives a shake-to-match screen by listening for shake events and, when a shake stops, fetching
 * one random user in the background and showing them on a card. Shake callbacks hop to the UI
 * thread, where mRequestBuddy keeps one request in flight at a time; the network call runs on
 * Util.THREAD_POOL and its result is bound back on the UI thread. The optional UIHelper supplies
 * the request URL, avatar base URL and own location, and receives card clicks. A settings menu
 * item opens a single-choice dialog that stores the preferred gender used by later requests.
 */
package com.renlevik.plugin.shakeshake.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.melrabex.chatroulette.request.GetRandomUserReq;
import com.melrabex.chatroulette.request.IRequest;
import com.melrabex.chatroulette.structs.Buddy;
import com.melrabex.chatroulette.structs.MyLocation;
import com.melrabex.common.LocationMgr;
import com.melrabex.common.Protocol;

import common.customview.CustomAlertBuilderList;
import common.customview.LoopTransitionDrawable;
import common.utils.Log;
import common.utils.Util;

import java.util.Locale;

public class UIWrap implements Shaker.Callback {

    public static final int DIALOG_SETTINGS = 0;
    private static final String TAG = "ShakeUIWrap";

    private final Activity mActivity;
    private final Shaker mShaker;
    private final ViewGroup mItemView;
    private final TextView mEmptyView;
    private final Animation mHandAnim;
    private final View mHandView;
    /**
     * Last user parsed from an OK response; it changes only on an OK result, and becomes null if
     * that response fails to parse.
     */
    private Buddy mCurrentBuddy;
    /**
     * True from the start of a request until its result is handled on the UI thread; further
     * shakes are ignored meanwhile.
     */
    private boolean mRequestBuddy = false;
    /**
     * May be null; each getter below then falls back to its own default.
     */
    private final UIHelper mHelper;

    public interface UIHelper{
        public void gotoSayHiProfile(Buddy buddy);
        public String getRequestUrl();
        public MyLocation getSelfLocation();
        public String getAvatarUrl();
    }

    /**
     * Expects the activity's layout to contain card_view, empty_view and iv_hand, since each is
     * looked up here and used without null checks.
     */
    public UIWrap(Activity context, UIHelper helper){
        mActivity = context;
        mHelper = helper;

        mShaker = new Shaker(context,2.0d,100L,this);
        mItemView = context.findViewById(R.id.card_view);
        mEmptyView = mActivity.findViewById(R.id.empty_view);

        mItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads mCurrentBuddy at click time, so the card always opens whichever user was
                // bound last.
                onBuddyClick(mCurrentBuddy);
            }
        });

        Log.i(TAG, "onUIWrap create");

        mHandView = context.findViewById(R.id.iv_hand);
        mHandAnim = AnimationUtils.loadAnimation(context, R.anim.shake);
        mHandView.startAnimation(mHandAnim);
    }

    /**
     * Any exception from closing the shaker is caught and printed so teardown continues.
     */
    public void closeSensor(){
        try {
            if(mShaker != null){
                mShaker.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Items are ordered male, female, either, so a stored gender of 0, 1 or 2 selects and checks
     * that row; tapping a row saves its index, e.g. tapping "either" stores 2.
     */
    private void showDialog() {
        final Context context = mActivity;
        final CharSequence[] items = {context.getString(R.string.gender_male),context.getString(R.string.gender_female), context.getString(R.string.gender_either)};
        int gender = Option.getInterestGender(context);
        final CustomAlertBuilderList builder = new CustomAlertBuilderList(mActivity, CustomAlertBuilderList.ANIM_TYPE_NONE).setBanner(R.drawable.dialog_banner_bkg);
        builder.setTitle(context.getString(R.string.interest_in));
        final AlertDialog diag = builder.show();
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                Option.setInterestGender(context,which);
                // The builder's adapter passes null as the dialog to this listener, so the
                // captured dialog is dismissed instead of the parameter.
                diag.dismiss();
            }
        }, gender);
    }



    @Override
    public void onShakeStarted() {
        Log.i(TAG,"Shaking started!");
    }

    @Override
    public void onShakeContinuing() {
        Log.i(TAG, "Shaking continuing!");
    }

    @Override
    public void onShakeStopped() {
        // Moves onto the UI thread so mRequestBuddy and the views are touched only there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG,"Shaking stopped!");
                if(!mRequestBuddy){
                    Log.i(TAG,"send...");
                    startRequestBuddy();
                }
            }
        });
    }

    private void startRequestBuddy(){
        // Clearing first restarts the hand animation from its beginning rather than leaving it
        // mid-cycle.
        mHandView.clearAnimation();
        mHandView.startAnimation(mHandAnim);
        mEmptyView.setText(R.string.please_wait);
        mRequestBuddy = true;

        // Gender and location are read on the UI thread and captured as finals before the work
        // moves to the pool thread.
        final int gender = Option.getInterestGender(mActivity);
        final MyLocation myLoc = getSelfLocation();
        Util.THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                final GetRandomUserReq req;
                // Without a usable own location the device locale's country is sent, e.g. "US" for
                // en_US; a locale with no country, such as plain "en", falls back to "JP".
                if(myLoc == null || myLoc.isEmpty()){
                    req = new GetRandomUserReq((TextUtils.isEmpty(Locale.getDefault().getCountry())? "JP" :Locale.getDefault().getCountry()), gender, getRequestUrl());
                }
                else{
                    req = new GetRandomUserReq(myLoc.country, gender, getRequestUrl());
                }
                // Blocking network call, which is why this runs on the pool thread.
                final int result = req.getJSONResult();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have closed while the request ran; its views are then
                        // left alone.
                        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) return;

                        Buddy buddy = null;
                        if(result == IRequest.JSType.RESULT_CODE_OK){
                            mEmptyView.setText(R.string.shake_phone);
                            Util.playSound(mActivity);

                            Log.i(TAG, "result ok!!");
                            try {
                                buddy = Buddy.createFromJSON(req.getResponse());
                            } catch (Exception e) {
                                Log.e(TAG, "ERROR in createBuddyFromJSON!", e);
                                buddy = null;
                            }
                            mCurrentBuddy = buddy;
                        }

                        // A non-OK result and an OK result that failed to parse both end here with
                        // buddy null, hiding the card and asking for another shake.
                        if(buddy != null){
                            mItemView.setVisibility(View.VISIBLE);
                            bindBuddyCardView(mActivity, mItemView, buddy);
                            Log.i(TAG, "have user returned");
                        }
                        else{
                            mItemView.setVisibility(View.GONE);
                            Log.i(TAG, "no user returned");
                            mEmptyView.setText(R.string.shake_again);
                        }
                        // Cleared only after the result is shown, so the next stopped shake can
                        // start a new request.
                        mRequestBuddy = false;
                    }
                });
            }
        });
    }

    /**
     * A null URL from the helper also falls back to the built-in address.
     */
    protected String getRequestUrl(){
        if(mHelper != null){
            final String url = mHelper.getRequestUrl();
            if(url != null){
                return url;
            }
        }
        return "http://shake-api.example/";
    }

    /**
     * Unlike the request URL, the helper's value is returned even when null.
     */
    protected String getUsrIconUrl() {
        if(mHelper != null){
            return mHelper.getAvatarUrl();
        }
        return "http://shake-avatars.example/";
    }
    protected MyLocation getSelfLocation(){
        if(mHelper != null){
            return mHelper.getSelfLocation();
        }
        return null;

    }

    /**
     * Ignored with no helper or before any user has been bound.
     */
    protected void onBuddyClick(Buddy buddy){
        if(mHelper != null && buddy != null){
            mHelper.gotoSayHiProfile(buddy);
        }
    }

    public void onCreateOptionsMenu(Menu menu){
        menu.add(0, Menu.FIRST, 0, R.string.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Returns true only for the settings item added above, telling the activity the event was
     * handled.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case Menu.FIRST:
                showDialog();
                return true;
            default:
                return false;
        }
    }

    private void bindBuddyCardView(final Activity activity, ViewGroup itemView, Buddy buddy){

        final String iconId = buddy.getIconLink();
        final ImageView icon = itemView.findViewById(android.R.id.icon);

        final String url;
        // With no icon link, or one that parseBucketName can't split, a default icon is built from
        // address and gender; otherwise the second element of the parsed bucket name is appended
        // to the avatar base URL.
        final String[] versionAndBucketName = TextUtils.isEmpty(iconId) ? null : Protocol.parseBucketName(iconId);
        if(versionAndBucketName == null){
            url = Util.generateDefaultIconHttpLink(buddy.getAddress(), buddy.getGender());
        }
        else{
            url = getUsrIconUrl()+versionAndBucketName[1];
        }

        // Spinner shown while the avatar loads; 2dp stroke and 20dp radius are converted to
        // pixels, e.g. 6px and 60px on a density of 3.0.
        final CircularProgressDrawable progressDrawable = new CircularProgressDrawable(mActivity);
        progressDrawable.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, mActivity.getResources().getDisplayMetrics()));
        progressDrawable.setCenterRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, mActivity.getResources().getDisplayMetrics()));
        progressDrawable.start();

        // Glide swaps the spinner for the loaded image, cropped to a circle.
        GlideApp.with(activity).load(url).placeholder(progressDrawable).circleCrop().into(icon);


        final TextView name = itemView.findViewById(android.R.id.title);
        name.setText(buddy.getDisplayName());

        final TextView vip = itemView.findViewById(R.id.vip);
        final int type = buddy.getUserType();
        // Normal users hide the badge; VIP gets a fixed background, super VIP a drawable that
        // loops between two images, and any other type keeps whatever background the badge already
        // had.
        if(type == Buddy.USER_TYPE_NORMAL){
            vip.setVisibility(View.GONE);
        }
        else{
            vip.setVisibility(View.VISIBLE);
            vip.setText(buddy.getVIPLevel());
            if(type == Buddy.USER_TYPE_VIP){
                vip.setBackgroundResource(R.drawable.vip_diamond_normal_long);
            }
            else if(type == Buddy.USER_TYPE_SUPER_VIP){
                final LoopTransitionDrawable drawable = new LoopTransitionDrawable(mActivity, ContextCompat.getDrawable(mActivity, R.drawable.vip_diamond_super_1_long),ContextCompat.getDrawable(mActivity, R.drawable.vip_diamond_super_2_long));
                vip.setBackgroundDrawable(drawable);
                drawable.startTransition();

            }
        }

        final TextView status = itemView.findViewById(android.R.id.text1);
        status.setText(Protocol.generateStatusShown(activity,buddy.getStrCustomStatus()));

        final TextView lastSeen = itemView.findViewById(android.R.id.text2);
        CharSequence sDate;
        long current = System.currentTimeMillis();
        final String distance = getDistanceStr(mActivity, getSelfLocation(), buddy.getLocation());

        // A last-seen time of zero or less is shown as "recently" instead of a formatted time.
        if (buddy.getLastSeen()>0) {
            sDate = buddy.getLastSeenString(activity, current).toString();
        } else {
            sDate = activity.getText(R.string.last_seen_recently).toString();
        }
        // An empty distance means a location was missing, so only the time is shown; otherwise
        // dot_split joins distance and time, distance first.
        if(distance.length()==0){
            lastSeen.setText(sDate);
        }
        else{
            sDate = activity.getString(R.string.dot_split,distance, sDate);
            lastSeen.setText(sDate);
        }
    }

    /**
     * Returns an empty string unless both locations are present and non-empty.
     */
    private static String getDistanceStr(Context context,MyLocation myLoc, MyLocation buddyLoc){
        String distance = "";
        if((myLoc != null && buddyLoc!=null)
                &&
                (!myLoc.isEmpty() && !buddyLoc.isEmpty())
                ){
            distance = LocationMgr.calculateDistanceStr(context,myLoc.lat,myLoc.lon, buddyLoc.lat, buddyLoc.lon,false);
        }
        return distance;
    }

}
