/*
 * Runs the Android runtime-permission flow for one Activity and reports each request's outcome as
 * one of four result codes. checkPermission finds the permissions not yet granted, can show an
 * explanation dialog, and then asks the system; the callback waits in mCallbacks under the request
 * code until an answer arrives. The Activity must forward its onRequestPermissionsResult and
 * onActivityResult calls here. The first dispatches OK or REFUSE, or sends the user to the app's
 * settings screen when a denial is permanent; the second rechecks the permissions when that screen
 * returns. mCurrentRequest and mCurrentPermissions carry that settings round trip between the two
 * calls.
 */
package common.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renlevik.plugin.shakeshake.base.R;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /**
     * Request codes passed to the system prompt and echoed back in onRequestPermissionsResult.
     * Callers may pass their own, but only positive codes can finish the settings round trip,
     * because onActivityResult requires mCurrentRequest to be above zero.
     */
    public static final int RC_CAMERA = 105;
    public static final int RC_AUDIO = 106;
    public static final int RC_LOCATION = 107;
    public static final int RC_STORAGE = 104;
    public static final int RC_SEND_SMS = 120;
    public static final int RC_READ_CONTACTS = 119;

    /**
     * Request code for the app-details settings screen; onActivityResult reacts only to this code.
     */
    public static final int RC_ACTIVITY_SETTINGS = 789;

    /**
     * Result codes handed to PermissionResultCallback.onResult. OK means all are granted and
     * REFUSE is a plain denial. CANCEL covers a dismissed dialog, an interrupted prompt or
     * settings not wanted. SETTINGS_FAILED means a permission is still missing after the settings
     * screen.
     */
    public static final int PERMISSION_RESULT_OK = 0;
    public static final int PERMISSION_RESULT_REFUSE = 1;
    public static final int PERMISSION_RESULT_CANCEL = 2;
    public static final int PERMISSION_RESULT_SETTINGS_FAILED= 3;
    final private Activity mActivity;
    /**
     * Pending callbacks keyed by request code; dispatchResult removes an entry before calling it,
     * so each stored callback fires at most once.
     */
    final private SparseArray<PermissionResultCallback> mCallbacks=new SparseArray<>(10);
    /**
     * Request code and permissions sent to the settings screen; -1 and null mean no round trip is
     * pending.
     */
    private int mCurrentRequest = -1;
    private String[] mCurrentPermissions;

    public PermissionHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * getExplain supplies the dialog text shown before the prompt; getPromptString supplies the
     * toast shown when the settings screen opens.
     */
    public interface PermissionResultCallback{
        void onResult(int request,int result);

        String getExplain(int request);

        String getPromptString(int request);
    }

    /**
     * Same check without the explanation dialog, so the system prompt is shown directly.
     */
    public boolean checkPermissionWithoutExplain(String permission,int request,PermissionResultCallback callback){
        return checkPermission(new String[]{permission},request,callback,false);
    }

    public boolean checkPermission(String permission,int request,PermissionResultCallback callback){
        return checkPermission(new String[]{permission},request,callback,true);
    }

    public boolean checkPermission(String[] permissions,int request,PermissionResultCallback callback){
        return checkPermission(permissions,request,callback,true);
    }

    private boolean checkPermission(String[] permissions,final int request,PermissionResultCallback callback,boolean needExplain){
        // Below Android M, permissions are granted at install time, so the callback gets OK at
        // once and nothing is stored.
        if (ROMInfo.sdkVersion() < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onResult(request, PERMISSION_RESULT_OK);
            }
            return true;
        }

        Activity context=mActivity;
        boolean needRationale=false;
        ArrayList<String> missPermissionList=new ArrayList<>(1+permissions.length);
        // Collects only the ungranted permissions; one of them having a rationale is enough to
        // show the dialog for the whole batch.
        for (String permission : permissions) {
            if(ContextCompat.checkSelfPermission(context, permission)==PackageManager.PERMISSION_GRANTED){
                continue;
            }
            missPermissionList.add(permission);
            if (needExplain && ActivityCompat.shouldShowRequestPermissionRationale(context, permission)){
                needRationale=true;
            }
        }

        if(missPermissionList.size()>0){
            if (callback != null) {
                // Stored only when the answer will come later, and a later request with the same
                // code replaces this callback. Without a callback no result is ever reported and
                // the settings screen never opens.
                mCallbacks.put(request,callback);
            }
            final String[] request_permission=new String[missPermissionList.size()];
            for (int i = 0; i < missPermissionList.size(); i++) {
                request_permission[i]=missPermissionList.get(i);
            }

            // With a rationale, the system prompt waits until the user taps OK in the dialog;
            // Cancel reports CANCEL without asking the system.
            if(needRationale){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(callback == null ? "" :
                        callback.getExplain(request));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ActivityCompat.requestPermissions(context,request_permission, request);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dispatchResult(request,PERMISSION_RESULT_CANCEL);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
                // Back or an outside tap reports CANCEL too, so the callback always gets a result.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dispatchResult(request,PERMISSION_RESULT_CANCEL);
                    }
                });
                builder.show();
            }else{
                ActivityCompat.requestPermissions(context,request_permission, request);
            }
            // False means the answer will come later through onResult, not that permission was
            // refused.
            return false;
        }else{
            // Everything is already granted, so the callback is called synchronously and never
            // stored.
            if (callback != null) {
                callback.onResult(request, PERMISSION_RESULT_OK);
            }
            return true;
        }
    }

    /**
     * Removes the callback before calling it, so a callback that issues a new request with the
     * same code can register again. Returns false when nothing was waiting for this code.
     */
    private boolean dispatchResult(int request,int type){
        PermissionResultCallback callback=mCallbacks.get(request);
        if(callback!=null){
            mCallbacks.remove(request);
            callback.onResult(request,type);
            return true;
        }
        return false;
    }

    /**
     * Uses needSettings true, so a permanent denial opens the settings screen.
     */
    public boolean onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults){
        return onRequestPermissionsResult(requestCode,permissions,grantResults,true);
    }
    public boolean onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults,boolean needSettings) {
        // Empty arrays mean the prompt was interrupted before the user answered, and this is
        // reported as CANCEL.
        int len = Math.min(permissions.length, grantResults.length);
        if (len == 0) {
            return dispatchResult(requestCode, PERMISSION_RESULT_CANCEL);
        }

        ArrayList<String> missPermissionList = new ArrayList<>(1 + permissions.length);
        // Example: permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] leave only
        // RECORD_AUDIO as missing.
        for (int i = 0; i < len; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                missPermissionList.add(permissions[i]);
            }
        }

        if(missPermissionList.size()>0){
            PermissionResultCallback callback =mCallbacks.get(requestCode);
            if(callback==null){
                return false;
            }

            // If every denied permission can still show a rationale, the user can be asked again
            // later, so this counts as a plain REFUSE.
            if (!somePermissionPermanentlyDenied(mActivity,missPermissionList)) {
                dispatchResult(requestCode, PermissionHelper.PERMISSION_RESULT_REFUSE);
                return true;
            }

            final Activity context = mActivity;
            // Settings were already opened for this request; returns false and keeps the callback
            // for onActivityResult.
            if(mCurrentRequest==requestCode){
                return false;
            }
            if(!needSettings){
                return dispatchResult(requestCode, PERMISSION_RESULT_CANCEL);
            }

            // Keeps every permission from the result, granted ones included; onActivityResult
            // rechecks each of them.
            mCurrentRequest=requestCode;
            mCurrentPermissions=permissions;
            Intent it = new Intent();
            it.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            it.setData(uri);
            context.startActivityForResult(it, RC_ACTIVITY_SETTINGS);

            // The toast text comes from the stored callback, not from the caller.
            Util.makeText(context,callback.getPromptString(requestCode),Toast.LENGTH_SHORT);
            return true;
        }else{
            return dispatchResult(requestCode, PERMISSION_RESULT_OK);
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen's result counts, and only while a round trip is pending. The
        // state is cleared before the recheck so a later request starts fresh. resultCode and data
        // are ignored because the grant state is read directly.
        if(requestCode==RC_ACTIVITY_SETTINGS && mCurrentRequest>0&& mCurrentPermissions != null && mCurrentPermissions.length>0){
            int request=mCurrentRequest;
            String[] permissions=mCurrentPermissions;
            mCurrentPermissions=null;
            mCurrentRequest=-1;
            PermissionResultCallback callback=mCallbacks.get(request);
            if(callback==null){
                return false;
            }

            // The first permission that is still not granted ends the loop with SETTINGS_FAILED.
            for (String permission : permissions) {
                if(ContextCompat.checkSelfPermission(mActivity,permission)!= PackageManager.PERMISSION_GRANTED){
                    return dispatchResult(request,PermissionHelper.PERMISSION_RESULT_SETTINGS_FAILED);
                }
            }

            return dispatchResult(request,PermissionHelper.PERMISSION_RESULT_OK);
        }

        // False tells the Activity that this result belongs to some other request.
        return false;
    }

    /**
     * True when any listed permission has no rationale to show, which after a denial means the
     * system will not prompt for it again. An empty list gives false.
     */
    public static boolean somePermissionPermanentlyDenied(Activity context, List<String> deniedPermissions) {
        for (String deniedPermission : deniedPermissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(context,deniedPermission)) {
                return true;
            }
        }

        return false;
    }
}
