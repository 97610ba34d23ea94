/*
 * Static helpers shared by the app's screens: toasts, picture loading and rounding, time and
 * duration text, list-row setup and binding through ViewHolder, a one-at-a-time effect sound,
 * window and status-bar tweaks, and default avatar links. Network work runs on the shared
 * THREAD_POOL. parseLocationByIP caches its first successful location in mLocationIPGot, and
 * fetchUserIcon downloads bytes through getWebResponseForBitmap. Both report through
 * UpdateListener with an IRequest.JSType code. Except for the cached location, that call happens
 * on a pool thread, so listeners that touch views have to move to the main thread themselves.
 */
package common.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melrabex.chatroulette.request.IRequest;
import com.melrabex.chatroulette.structs.Buddy;
import com.melrabex.chatroulette.structs.MyLocation;
import com.melrabex.common.Config;
import com.melrabex.common.LocationMgr;
import com.melrabex.common.Protocol;
import com.renlevik.plugin.shakeshake.base.R;

import common.customview.LoopTransitionDrawable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Util {

	/**
	 * Shows the toast immediately; the other two forms take a string resource id, and the
	 * two-argument form always uses LENGTH_LONG.
	 */
	public static void makeText(Context context, String text, int Toast_State) {
		Toast.makeText(context, text,Toast_State).show();
	}

	public static void makeText(Context context, int id) {
		Toast.makeText(context,id,Toast.LENGTH_LONG).show();
	}

	public static void makeText(Context context, int id,int Toast_State) {
		Toast.makeText(context,id,Toast_State).show();
	}

	private static final String TAG = "Util";

	/**
	 * Returns PNG bytes of a picked or captured picture, or null when anything throws.
	 */
	public static byte[] loadPic(Activity activity, Intent data) {
		Bitmap bitmap = null;
		byte[] streamByte = null;
		// Extras를 가지고 있지 않으면, picturePath를 가지고 있는 Uri이다.
			try {
				Bundle extras = data.getExtras();

				if (extras != null) {
					bitmap = extras.getParcelable("data");

					ByteArrayOutputStream stream = new ByteArrayOutputStream();

					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

					streamByte = stream.toByteArray();
					android.util.Log.i(TAG, "icon length:" + streamByte.length);
					stream.close();
					return streamByte;
				}

				Uri photoUri = data.getData();
				ContentResolver cr = activity.getContentResolver();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 4 decodes every fourth pixel in each direction, so a 4000x3000
				// photo becomes 1000x750.
				options.inSampleSize = 4;
				InputStream is = cr.openInputStream(photoUri);
				bitmap = BitmapFactory.decodeStream(is, null, options);
				is.close();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				streamByte = stream.toByteArray();
				stream.close();
				return streamByte;
			} catch (Exception e) {
				android.util.Log.e(TAG, "ERROR in getting pictures!!", e);
				return null;
			}
	}

	/**
	 * Timestamps on the same day as now show only the time, others only the date, both in the
	 * locale's short style.
	 */
	public static CharSequence parseTime(long when,long now) {
		return android.text.format.DateUtils.formatSameDayTime(when,
			now,
			java.text.DateFormat.SHORT,
			java.text.DateFormat.SHORT);
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		 
		// ARGB_4444 keeps an alpha channel for the transparent corners at half the memory of
		// ARGB_8888.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(output);
 
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// Integer division: a bitmap 220 pixels wide gets 20-pixel corners, and one under 11
		// pixels wide gets none.
		final float roundPx = bitmap.getWidth() / 11;
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps source pixels only where the rounded rectangle was drawn, which clips the
		// corners.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;		 
	}

	/**
	 * @param duration in second
	 * @return
	 */
	public static String formatDurationText(int duration){
		// Pads minutes and seconds to two digits and has no hour field: 5 gives "00:05", 125 gives
		// "02:05" and 6000 gives "100:00".
		if(duration<10){
			return "00:0"+duration;
		}else if(duration<60){
			return "00:"+duration;
		}else{
			int minute=duration/60;
			int second=duration%60;
			String secondText=second<10?"0"+second:""+second;
			if(minute<10){
				return "0"+minute+":"+secondText;
			}else{
				return ""+minute+":"+secondText;
			}
		}
	}

	public static byte[] getWebResponseForBitmap(String urlString){
		InputStream is = null;
		try {
			android.util.Log.i(TAG, "url:"+urlString);
			URL url = new URL(urlString);
			is = url.openStream();
			// Reads in 1 KB chunks until read returns -1. Any exception gives null, and the stream
			// is closed in every case.
			byte[] byteArray = new byte[1024];
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int length;
			while ((length = is.read(byteArray, 0, 1024)) > -1) {
				bos.write(byteArray, 0, length);
			}
			bos.flush();
			android.util.Log.i(TAG, bos.toByteArray().length+"");
			return bos.toByteArray();
		}catch (Exception e){
			android.util.Log.e(TAG, "ERROR in getWebResponse for bitmap",e);
			return null;
		}finally {
			try{
				if(is!=null) is.close();
			}catch (Exception e){
			}
		}
	}

	/**
	 * Expects the row's second child to be the progress view and finds the rest by id. The holder
	 * is stored as the view's tag so bindItem can reuse it.
	 */
	public static ViewHolder initItem(Context context, ViewGroup view) {
		ViewHolder holder = new ViewHolder();
		holder.iv = view.findViewById(android.R.id.icon);
		holder.pb = view.getChildAt(1);
		holder.name = view.findViewById(android.R.id.text1);
		holder.distance = view.findViewById(android.R.id.text2);
		// The font asset is loaded again on every call.
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "font_location.ttf");
		holder.distance.setTypeface(typeface);
		// Black with alpha 0x88, so the distance text is semi-transparent.
		holder.distance.setTextColor(0x88000000);
		holder.status = view.findViewById(android.R.id.title);
		holder.last_seen = view.findViewById(android.R.id.message);
		holder.fever=view.findViewById(R.id.fever);
		holder.vip=view.findViewById(R.id.vip);
		view.setTag(holder);
		return holder;
	}

	/**
	 * A resId of 0 means no drawable and gives null.
	 */
	public static Drawable getDefaultDrawable(Context context,int resId){
		if(resId==0){
			return null;
		}else {
			return context.getResources().getDrawable(resId);
		}
	}

	public static void bindItem(Context context, MyLocation myLocation, Buddy buddy,ViewHolder holder, long currentTime) {
		holder.name.setText(buddy.getDisplayName());
		int userType=buddy.getUserType();
		// Normal users hide the badge. VIP users get a static background and super VIP users an
		// animated one, which needs context to be an Activity because of the cast.
		if(userType==Buddy.USER_TYPE_NORMAL){
			holder.vip.setVisibility(View.GONE);
		}else{
			holder.vip.setVisibility(View.VISIBLE);
			holder.vip.setText(buddy.getVIPLevel());
			if(userType==Buddy.USER_TYPE_VIP){
				holder.vip.setBackgroundResource(R.drawable.vip_diamond_normal_long);
			}else if(userType==Buddy.USER_TYPE_SUPER_VIP){
				LoopTransitionDrawable loopTransitionDrawable = new LoopTransitionDrawable((Activity) context,
						ContextCompat.getDrawable(context,R.drawable.vip_diamond_super_1_long),
						ContextCompat.getDrawable(context,R.drawable.vip_diamond_super_2_long));
				holder.vip.setBackgroundDrawable(loopTransitionDrawable);
				loopTransitionDrawable.startTransition();
			}
		}
		if(Config.isFeverUser(buddy.getFever())) {
			holder.fever.setImageResource(R.drawable.zfever);
		}else{
			holder.fever.setImageDrawable(null);
		}
		// A last-seen time of zero or less shows the generic "recently" text.
		if (buddy.getLastSeen() > 0) {
			holder.last_seen.setText(buddy.getLastSeenString(context, currentTime));
		}
		else {
			holder.last_seen.setText(context.getText(R.string.last_seen_recently));
		}
		holder.status.setText(Protocol.generateStatusShown(context, buddy.getStrCustomStatus()));
		if (!(buddy.getLocation()==null)) {
			MyLocation buddyLocation = buddy.getLocation();
			if ((myLocation == null) || (buddyLocation == null)) {
				holder.distance.setText("");
			}
			else {
				// Distance is blank when my latitude or longitude is within 0.001 of -1. For
				// example, a latitude of -1.0005 leaves a gap of 0.0005, so no distance is shown.
				if ((Math.abs(myLocation.lat + 1) > 0.001f) && (Math.abs(myLocation.lon + 1) > 0.001f)) {
					holder.distance.setText(LocationMgr.calculateDistanceStr(buddyLocation.lat, buddyLocation.lon, myLocation.lat, myLocation.lon));
				}
				else {
					holder.distance.setText("");
				}
			}
		}
		else {
			holder.distance.setText("");
		}
	}

	public static String getLastSeenStr(Context context, long currentTime, long lastSeen) {
		String str = null;
		// Under one hour reads as online, and over 604,800,000 ms (seven days) reads as recently.
		// Anything between becomes a relative span at minute granularity, such as "3 hours ago". A
		// lastSeen in the future also reads as online.
		if (currentTime - lastSeen < 1000*60*60) {
			str = context.getString(R.string.last_seen_online);
		}
		else if (currentTime - lastSeen > 1000*60*60*24*7) {
			str = context.getString(R.string.last_seen_recently);
		}
		else {
			str = DateUtils.getRelativeTimeSpanString(lastSeen, currentTime, DateUtils.MINUTE_IN_MILLIS).toString();
		}
		return str;
	}

	/**
	 * Set before the player is created and cleared on failure or completion, so a second call
	 * while the effect plays does nothing.
	 */
	private static boolean isPlaying=false;
	public static void playSound(Context context){
		if(!isPlaying) {
			android.util.Log.i(TAG,"into play!!!");
			isPlaying = true;
			final MediaPlayer mp=MediaPlayer.create(context, R.raw.effect);
			if(mp==null){
				isPlaying = false;
				return;
			}
			mp.start();
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer arg0) {
					isPlaying = false;
					// The player is released once playback finishes, so each sound creates a fresh
					// one.
					mp.release();
				}
			});
		}
	}

	public static boolean isRtlLayout(Context context){
		// getLayoutDirection needs API 17, hence the version check; older releases always report
		// left-to-right.
		return (ROMInfo.sdkVersion() > Build.VERSION_CODES.JELLY_BEAN)
				&& context.getResources().getConfiguration().getLayoutDirection() ==
				View.LAYOUT_DIRECTION_RTL;
	}

	// Calls the hidden Activity.convertToTranslucent via reflection
	public static void convertActivityToTranslucent(Activity activity){
		try {
			// Takes the last nested class of Activity whose name contains
			// TranslucentConversionListener and passes a null listener. Any failure is swallowed,
			// so where the method cannot be found or called, the activity is left unchanged.
			Class<?>[] classes = Activity.class.getDeclaredClasses();
			Class<?> translucentConversionListenerClazz = null;
			for (Class clazz : classes) {
				if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
					translucentConversionListenerClazz = clazz;
				}
			}
			Method method = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz);
			method.setAccessible(true);
			method.invoke(activity, (Object) null);
		} catch (Throwable t) {
		}
	}

	public interface UpdateListener {
		/**
		 * data is a MyLocation for the location lookup and a byte array for icons; it is null on
		 * errors.
		 */
		public void onUpdate(int error_code,Object data);
	}

	/**
	 * Set only after a successful lookup and never cleared, so later calls return it at once.
	 */
	private static MyLocation mLocationIPGot;
	/**
	 * Looks up the location by IP on THREAD_POOL and caches the first result;
	 * falls back to a second service when the first one fails.
	 */
	public static void parseLocationByIP(final UpdateListener listener){
		if (mLocationIPGot != null) {
			// On a cache hit the listener runs synchronously on the caller's thread.
			listener.onUpdate(IRequest.JSType.RESULT_CODE_OK,mLocationIPGot);
			return;
		}
		THREAD_POOL.execute(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn;

					URL url = new URL("https://ipinfo.io/json");
					conn = (HttpURLConnection) url.openConnection();
					// Timeouts are in milliseconds: 6.8 s to connect and 7 s to read here, and 7.8
					// s and 9.5 s for the second service.
					conn.setConnectTimeout(6800);
					conn.setReadTimeout(7000);
					/* 服务器返回的响应码 */
					conn.getResponseCode();
					// The request is sent by getResponseCode; an error status makes getInputStream
					// throw, which moves on to the second service.
					conn.getResponseMessage();
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder sb = new StringBuilder();
					String lineStr;
					while ((lineStr = reader.readLine()) != null) {
						sb.append(lineStr);
					}
					String result = sb.toString();
					Log.i(TAG, "got loc ipinfo:"+result);
					// 解析json
					JSONObject obj = new JSONObject(result);
					String country = obj.getString("country");
					String region=obj.getString("region");
					String city=obj.getString("city");
					// loc是一个以逗号分隔经纬度的字符串
					String loc = obj.getString("loc");
					// For example, "12.5,-3.25" splits into latitude 12.5 and longitude -3.25.
					String[] latAndLongStr = loc.split(",");
					try{
						conn.disconnect();
					}catch (Exception e){
					}
					// The cache is written before the listener is called, so a call made from
					// inside onUpdate already gets the cached value.
					mLocationIPGot = new MyLocation(Double.parseDouble(latAndLongStr[0]),
							Double.parseDouble(latAndLongStr[1]), country,region,city);
					listener.onUpdate(IRequest.JSType.RESULT_CODE_OK,mLocationIPGot);
				} catch (Exception e) {
					// Any failure of the first service, including a missing JSON field, falls
					// through to the second. If that also fails, the listener gets
					// RESULT_ERROR_NULL_OBJECT and null.
					e.printStackTrace();
					try{
						HttpURLConnection conn;

						URL url = new URL("https://freegeoip.net/json/");
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(7800);
						conn.setReadTimeout(9500);
						/* 服务器返回的响应码 */
						conn.getResponseCode();
						conn.getResponseMessage();
						BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						StringBuilder sb = new StringBuilder();
						String lineStr;
						while ((lineStr = reader.readLine()) != null) {
							sb.append(lineStr);
						}
						String result = sb.toString();
						Log.i(TAG, "got loc freegeoip:"+result);
						// 解析json
						JSONObject obj = new JSONObject(result);
						String country = obj.getString("country_code");
						// This service requires only country_code, latitude and longitude; region
						// and city default to empty strings.
						String region = obj.has("region_name")?obj.getString("region_name"):"";
						String city=obj.has("city")?obj.getString("city"):"";
						try{
							conn.disconnect();
						}catch (Exception ex){
						}
						mLocationIPGot = new MyLocation(obj.getDouble("latitude"),
								obj.getDouble("longitude"), country,region,city);
						listener.onUpdate(IRequest.JSType.RESULT_CODE_OK,mLocationIPGot);
					} catch (Exception e2) {
						e2.printStackTrace();
						listener.onUpdate(IRequest.JSType.RESULT_ERROR_NULL_OBJECT, null);
					}
				}
			}
		});
	}

	/**
	 * A cached pool starts threads on demand and reuses idle ones, so concurrent lookups and
	 * downloads run in parallel.
	 */
	public static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();

	public static void fetchUserIcon(final String sourceStr,final String fileName,final UpdateListener callback) {
		THREAD_POOL.execute(new Runnable() {
			@Override
			public void run() {
				String[] versionAndBucketName = Protocol.parseBucketName(fileName);
				// Only the second element of parseBucketName's result is appended to the URL. A
				// name it can't split, or a null or empty download, reports
				// RESULT_ERROR_NULL_OBJECT.
				final byte[] icon=versionAndBucketName==null?null:getWebResponseForBitmap(sourceStr + versionAndBucketName[1]);
				// callback may be null; the download still runs and the result is dropped.
				if(callback!=null){
					callback.onUpdate((icon==null || icon.length <=0 )?IRequest.JSType.RESULT_ERROR_NULL_OBJECT:IRequest.JSType.RESULT_CODE_OK,icon);
				}
			}
		});
	}

	public static void initAppDirs(Context context){
		File file=context.getFilesDir();
		if(file==null){
			file=context.getFilesDir();
		}
		// Both paths end with a slash so callers can append file names directly; mkdirs creates
		// missing parents and leaves existing directories alone.
		Config.FILE_DIR =file.getAbsolutePath()+"/SayHi/";
		Config.PATH_CACHE=Config.FILE_DIR+"cache/";
		new File(Config.FILE_DIR).mkdirs();
		new File(Config.PATH_CACHE).mkdirs();
	}

	public static boolean setStatusBarTranslucent(Activity activity, boolean isHideStatusBar) {
		// From Lollipop on, content is laid out under the status bar, which is painted
		// transparent. isHideStatusBar only decides whether the translucent-status flag is cleared
		// first. Earlier releases just get that flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (isHideStatusBar) {
				//注意：clear FLAG_TRANSLUCENT_STATUS flag.
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			}
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
		} else {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		// Always returns true.
		return true;
	}

	public static String generateDefaultIconHttpLink(String userId,int gender){
		String httpLink;
		try{
			// The last digit of the numeric id picks one of ten avatars, so id 12345 with gender 1
			// ends in avatar15. Java's remainder keeps the sign, so -7 ends in avatar1-7. A null
			// or non-numeric id falls back to digit 0.
			httpLink="https://avatars.example/"+"avatar"+gender+(Long.parseLong(userId) % 10);
		}catch (NumberFormatException e){
			httpLink="https://avatars.example/"+"avatar"+gender+"0";
		}
		return httpLink;
	}
}
