/*
 * Holds one chat user's profile, keyed by an address string that alone decides equality and
 * hashing. Profiles are built from server JSON through createFromJSON, later patched field by
 * field through update, and passed between Android components through the Parcel constructor and
 * writeToParcel, which must read and write fields in the same order. Packed bit fields in the user
 * type and the near-noti value yield the role, ban flag and VIP level. Helpers turn gender codes
 * and last-seen times into display strings and put avatars onto views.
 */
package com.melrabex.chatroulette.structs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import com.melrabex.chatroulette.request.IRequest;
import com.renlevik.plugin.shakeshake.base.R;

import common.utils.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Buddy implements Parcelable, Serializable {
    public static final String TAG = "Buddy";
    public static final String TAG_LIST = "BuddyList";
    public static final long serialVersionUID = 19811011L;
    
    public final static int GENDER_MALE = 0;
    public final static int GENDER_FEMALE = 1;
    public final static int GENDER_BOTH = 2;
    
    public final static int USER_TYPE_NORMAL = 0;
    public final static int USER_TYPE_VIP = 1;
    public final static int USER_TYPE_SUPER_VIP = 2;
    
    private final String mHiNo;
    private String mDisplayName = "";
    private int mGender;
    private String mIconLink = "";
    private MyLocation mLocation = null;
    private String mCustomStatus = "";
    private long mUserType;
    private int mFever;
    /**
     * Packed VIP levels: bits 0-9 hold the level for VIP users and bits 10-19 the level for super
     * VIP users, as read by getVIPLevelInt.
     */
    private long mNearNoti;
    
    private long mLastSeen;
    private int mPoints;
    private long mScore;
    
    public static final Parcelable.Creator<Buddy> CREATOR = new Creator<Buddy>() {
        @Override
        public synchronized Buddy createFromParcel(Parcel source) {
            return new Buddy(source);
        }
        @Override
        public synchronized Buddy[] newArray(int size) {
            return new Buddy[size];
        }
    };
    
    public Buddy(String address, String displayName, int gender) {
        mHiNo = address;
        mDisplayName = displayName;
        mGender = gender;
    }

    /**
     * The low two bits of the user type give the role; for example a stored value of 6 returns 2
     * (super VIP), while its 0x04 bit is the ban flag that isBanned reads.
     */
    public int getUserType(){
    	return (int)mUserType & 0x03;
    }
    
    /**
     * Picks the level bits by role: role 1 with nearNoti 5 gives "VIP5", role 2 with nearNoti 3072
     * (3 shifted left by 10) gives "VIP3", and role 0 or 3 gives an empty string.
     */
    private static String getVIPLevelInt(long userType, long nearNoti){
    	
    	int role = (int)userType & 0x03;
    	
    	if(role == USER_TYPE_VIP || role == USER_TYPE_SUPER_VIP){
    		int level = 0;
    		if(role == USER_TYPE_VIP){
    			level = (int)nearNoti & 0x03FF;
    		}else if(role == USER_TYPE_SUPER_VIP){
    			level = (int)(nearNoti >> 10) & 0x03FF;
    		}
    		return "VIP" + level;
    	}
    	return "";
    }
    
    public String getVIPLevel(){
    	return Buddy.getVIPLevelInt(mUserType, mNearNoti);
    }

    public boolean isBanned(){
    	return ((int) mUserType & 0x04) != 0;
    }
    
    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int value) {
        mPoints = value;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. If the first string is null the
     * rest is skipped, and the name and gender fall back to empty and female.
     */
    private Buddy(Parcel source) {
        mHiNo = source.readString();
        if(mHiNo == null){
        	Log.e(TAG, "null address read!!!!!!");
        	mDisplayName = "";
        	mGender = GENDER_FEMALE;
        	return;
        }
        mDisplayName = source.readString();
        mIconLink = source.readString();
        mGender = source.readInt();
        mCustomStatus = source.readString();
        mLastSeen = source.readLong();
        mUserType = source.readLong();
        mFever = source.readInt();
        
        // A 1 or 0 flag written before the location says whether a MyLocation follows.
        if(source.readInt() > 0)
        	mLocation = source.readParcelable(MyLocation.class.getClassLoader());

        // Points, score and near-noti are read only while the parcel still has data, so a parcel
        // that ends before them leaves them at 0 instead of reading past the end.
        try{
        	if(source.dataAvail() > 0){
        		mPoints = source.readInt();
        	}else{
        		mPoints = 0;
        	}
        }catch(Exception e){
        }
        try{
        	if(source.dataAvail() > 0){
        		mScore = source.readLong();
        	}else{
        		mScore = 0;
        	}
        }catch(Exception e){
        }
        try{
        	if(source.dataAvail() > 0){
        		mNearNoti = source.readLong();
        	}else{
        		mNearNoti = 0;
        	}
        }catch(Exception e){
        }
    }
    
    public void setLastSeen(long value){
    	mLastSeen = value;
    }
    public long getLastSeen(){
    	return mLastSeen;
    }
    
    public void setLocation(MyLocation location){
    	mLocation = location;
    }
    
    public MyLocation getLocation(){
    	return mLocation;
    }

    public String getDisplayName() {
        return mDisplayName;
    }
    
    public String getAddress() {
        return mHiNo;
    }

    public String getStrCustomStatus() {
        return mCustomStatus;
    }

    public void setStrCustomStatus(String value) {
        mCustomStatus = value;
    }

    /**
     * Equality and hashing use only the address, so two profiles with the same address but
     * different names are equal.
     */
    @Override
    public int hashCode() {
        return mHiNo.hashCode();
    }
    @Override
    public boolean equals(Object o) {
        try {
            // Any exception while comparing yields false rather than propagating.
            return o instanceof Buddy && mHiNo.equals(((Buddy) o).mHiNo);
        }
        catch (Exception e) {
            return false;
        }
    }

    public int getGender() {
        return mGender;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing at all when the address is null; otherwise this write order is the read order
     * the Parcel constructor depends on.
     */
    public synchronized void writeToParcel(Parcel dest, int flags) {
        if(mHiNo != null){
            dest.writeString(mHiNo);
            dest.writeString(mDisplayName);
            dest.writeString(mIconLink);
            dest.writeInt(mGender);
            // A null custom status goes out as an empty string.
            if(mCustomStatus == null){
            	dest.writeString("");
            }else{
            	dest.writeString(mCustomStatus);
            }
            dest.writeLong(mLastSeen);
            dest.writeLong(mUserType);
            dest.writeInt(mFever);

            if(mLocation != null){
            	dest.writeInt(1);
            	dest.writeParcelable(mLocation, 0);
            }else{
            	dest.writeInt(0);
            }
            
            dest.writeInt(mPoints);
            
            /*
             * never forget to modify the Parcel constructor while adding more fields
             */
            dest.writeLong(mScore);
            dest.writeLong(mNearNoti);
        }
    }

    @Override
    public String toString() {
        return mDisplayName + " " + mHiNo;
    }

    /**
     * @return the icon
     */
    public String getIconLink() {
        return mIconLink;
    }

    public void setFever(int remoteVal) {
        mFever = remoteVal;
    }

    public int getFever() {
        return mFever;
    }

    public void setIconLink(String icon) {
        mIconLink = icon;
    }
    
    /**
     * Entries that are not objects or lack a required key are logged and skipped, so the result
     * may be shorter than the input array.
     */
    public static ArrayList<Buddy> createFromJSONArray(JSONArray array){
    	ArrayList<Buddy> rList = new ArrayList<Buddy>();
    	int size = array.length();
    	for(int i = 0; i < size; i++){
			try {
				JSONObject buddyObj = array.getJSONObject(i);
				Buddy buddy = createFromJSON(buddyObj);
				rList.add(buddy);
			} catch (Exception e) {
				Log.e(TAG, "ERROR in createFromJSONArray", e);
			} 
    	}
    	return rList;
    }
    
    public static Buddy createFromJSON(JSONObject buddyObj) throws Exception{
    	// Keys h, n and g are required, and getString or getInt throws when any is missing; every
    	// other key is optional.
    	Buddy buddy = new Buddy(buddyObj.getString("h"), 
				buddyObj.getString("n"), 
				buddyObj.getInt("g"));
		
		if(buddyObj.has("img")){
			buddy.setIconLink(buddyObj.getString("img"));
		}
		
		// Without an lc array the location is the (-1, -1) placeholder that MyLocation.isEmpty
		// reports as empty, so mLocation is never null after this method.
		if(buddyObj.has("lc")){
			buddy.mLocation = MyLocation.createFromJSON(buddyObj);
		}else{
			//-1,-1 marks an empty location
			buddy.mLocation = new MyLocation(-1, -1, "", "", "");
		}
		
		if(buddyObj.has("ls")){
			// Server timestamps are shifted by IRequest.sTSOffset; a missing ls counts as seen
			// now, which getLastSeenString then reports as online.
			buddy.setLastSeen(buddyObj.getLong("ls") + IRequest.sTSOffset);
		}else{
			buddy.setLastSeen(System.currentTimeMillis());
		}
		
		if(buddyObj.has("v")){
			buddy.setFever(buddyObj.getInt("v"));
		}
		
		if(buddyObj.has("ut")){
			buddy.mUserType = buddyObj.getLong("ut");
		}

		if(buddyObj.has("sm")){
			buddy.setStrCustomStatus(buddyObj.getString("sm"));
		}
		
		if(buddyObj.has("p")){
	    	buddy.setPoints(buddyObj.getInt("p"));
		}
		
		if(buddyObj.has("nn")){
			buddy.mNearNoti = buddyObj.getLong("nn");
		}
		
		return buddy;
    }
    
    public BitmapDrawable mIconDrawable = null;
    /**
     * The first decoded, rounded drawable is cached in mIconDrawable and reused on later calls
     * whatever data is passed. When no bitmap results, the default avatar is shown and nothing is
     * cached, so a later call can still decode.
     */
    public void fillAvatar(byte[] data, View view){
    	if(mIconDrawable != null){
        	view.setBackgroundDrawable(mIconDrawable);
        	return;
    	}

    	Bitmap bitmap = null;
		if(data != null){
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			bitmap = Util.getRoundedCornerBitmap(bitmap);
		}
    	
		if(bitmap != null){
			mIconDrawable = new BitmapDrawable(view.getResources(), bitmap);
			view.setBackgroundDrawable(mIconDrawable);
		}else{
        	view.setBackgroundResource(R.drawable.avatar_unknown_default);
    	}
    }
    /**
     * Shows the given drawable, or the default avatar when it is null.
     */
    public static void fillAvatar(View view,Drawable drawable,int resId){
    	if(drawable != null){
        	view.setBackgroundDrawable(drawable);
    	}else{
        	view.setBackgroundResource(R.drawable.avatar_unknown_default);
    	}
    }
    
    public static String getGenderStr(Context context, int gender){
    	return context.getString(getGenderStrId(gender));
    }
    
    /**
     * Codes other than 0 and 1, GENDER_BOTH included, map to the either string.
     */
    private static int getGenderStrId(int gender){
    	if(gender == GENDER_MALE){
    		return R.string.gender_male;
    	}else if(gender == GENDER_FEMALE){
    		return R.string.gender_female;
    	}else{
    		return R.string.gender_either;
    	}
    }
    
    public CharSequence getLastSeenString(Context context, long curTime){
    	return getLastSeenString(context, mLastSeen, curTime);
    }

    /**
     * Under one hour (3,600,000 ms) counts as online, which also covers a lastSeen later than
     * curTime. Over seven days (604,800,000 ms, still within int range) gives the recently string.
     * In between, for example three hours, DateUtils builds a relative span rounded to minutes.
     */
    public static String getLastSeenString(Context context, long lastSeen, long curTime){
    	String statusStr = "";
    	long diff = curTime - lastSeen;
    	if(diff < 60 * 60 * 1000){
    		statusStr = context.getString(R.string.last_seen_online);
    	}else if(diff > 7 * 24 * 60 * 60 * 1000){
    		statusStr = context.getString(R.string.last_seen_recently);
    	}else{
    		statusStr =
    				DateUtils.getRelativeTimeSpanString(lastSeen, curTime, DateUtils.MINUTE_IN_MILLIS).toString();
    	}
    	return statusStr;
    }
    
    /**
     * Applies one server-sent field named by key, and keys other than those listed are ignored. A
     * missing or mistyped value is logged and leaves the field unchanged. The key j sets the
     * score, and ls gets the same offset as in createFromJSON.
     */
    public void update(String key, JSONObject data){
    	try{
	    	if(key.equals("n")){
	    		mDisplayName = data.getString(key);
	    	}else if(key.equals("g")){
	    		mGender = data.getInt(key);
	    	}else if(key.equals("img")){
	    		mIconLink = data.getString(key);
	    	}else if(key.equals("sm")){
	    		mCustomStatus = data.getString(key);
	    	}else if(key.equals("v")){
	    		mFever = data.getInt(key);
	    	}else if(key.equals("ls")){
	    		mLastSeen = data.getLong(key) + IRequest.sTSOffset;
	    	}else if(key.equals("p")){
	    		mPoints = data.getInt("p");
	    	}else if(key.equals("j")){
	    		mScore = data.getLong("j");
	    	}
    	}catch(Exception e){
    		Log.e(TAG, "ERROR in update!!! field:" + key, e);
    	}
    }
}
