/*
 * Walks PermissionHelper's location-permission flow on a Robolectric activity. A callback logs
 * each outcome as "request:result" and supplies the rationale and prompt texts. Each case calls
 * checkPermission, then feeds in the answer the system would give through
 * onRequestPermissionsResult and, on the settings path, onActivityResult. These return true only
 * for an answer the helper was waiting on, and each pending request is claimed at most once. The
 * logged results are 0 when granted, 1 when refused after the rationale, 2 when cancelled and 3
 * when still denied after a visit to settings.
 */
package common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String[] PERMS = {FINE};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};
    /**
     * RC_LOCATION is 107, as the logged "107:" entries show.
     */
    private static final int RC = PermissionHelper.RC_LOCATION;

    private AppCompatActivity activity;
    private ShadowActivity shadow;
    private PermissionHelper helper;
    private final List<String> results = new ArrayList<>();
    /**
     * Logs every outcome in call order; getExplain's text becomes the rationale dialog's message
     * and getPromptString's text the toast shown on the way to settings.
     */
    private final PermissionHelper.PermissionResultCallback callback = new PermissionHelper.PermissionResultCallback() {
        @Override
        public void onResult(int request, int result) {
            results.add(request + ":" + result);
        }

        @Override
        public String getExplain(int request) {
            return "explain " + request;
        }

        @Override
        public String getPromptString(int request) {
            return "prompt " + request;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadow = shadowOf(activity);
        helper = new PermissionHelper(activity);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(FINE);
    }

    @Test
    public void grantedAtOnceOrAskedAndGranted() {
        // Not yet granted: checkPermission returns false, asks the system with RC and logs nothing
        // until the answer comes.
        assertFalse(helper.checkPermission(FINE, RC, callback));
        assertEquals(RC, shadow.getLastRequestedPermission().requestCode);
        assertTrue(results.isEmpty());
        grant();
        // The granted answer is claimed and logged as 0; the next check finds the permission held,
        // returns true at once and logs 0 again.
        assertTrue(helper.onRequestPermissionsResult(RC, PERMS, new int[]{PackageManager.PERMISSION_GRANTED}));
        assertTrue(helper.checkPermission(FINE, RC, callback));
        assertEquals("[107:0, 107:0]", results.toString());
        // The request was already claimed, so a repeated answer is not.
        assertFalse(helper.onRequestPermissionsResult(RC, PERMS, new int[]{PackageManager.PERMISSION_GRANTED}));
    }

    private AlertDialog rationale() {
        // With the rationale flag set, checkPermission shows an AlertDialog carrying getExplain's
        // text before it asks the system.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        assertFalse(helper.checkPermission(FINE, RC, callback));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("explain 107", ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void rationaleThenRefusedOrCancelled() {
        // Accepting the rationale asks the system; the denial that follows is logged as 1.
        rationale().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(RC, shadow.getLastRequestedPermission().requestCode);
        assertTrue(helper.onRequestPermissionsResult(RC, PERMS, DENIED));
        // Declining the rationale logs 2 without asking.
        rationale().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("[107:1, 107:2]", results.toString());
        // With a null callback the check still returns false while the permission is denied, and
        // the answer that follows is not claimed.
        assertFalse(helper.checkPermissionWithoutExplain(FINE, RC, null));
        assertFalse(helper.onRequestPermissionsResult(RC, PERMS, DENIED));
    }

    @Test
    public void permanentlyDeniedGoesThroughSettings() {
        // With no rationale flag, a denial means the user chose not to be asked again, so the
        // helper opens the app's details settings for result and toasts the prompt text instead of
        // logging.
        helper.checkPermission(FINE, RC, callback);
        assertTrue(helper.onRequestPermissionsResult(RC, PERMS, DENIED));
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getData().toString());
        assertEquals(PermissionHelper.RC_ACTIVITY_SETTINGS, settings.requestCode);
        assertEquals("prompt 107", ShadowToast.getTextOfLatestToast());
        assertFalse(helper.onRequestPermissionsResult(RC, PERMS, DENIED));
        // Coming back from settings is claimed; the permission is still denied, which is the 3 in
        // the final log.
        assertTrue(helper.onActivityResult(PermissionHelper.RC_ACTIVITY_SETTINGS, 0, null));

        helper.checkPermission(FINE, RC, callback);
        helper.onRequestPermissionsResult(RC, PERMS, DENIED);
        grant();
        // An unrelated request code isn't claimed; the settings result is, now granted (logged 0),
        // and only once.
        assertFalse(helper.onActivityResult(1, 0, null));
        assertTrue(helper.onActivityResult(PermissionHelper.RC_ACTIVITY_SETTINGS, 0, null));
        assertFalse(helper.onActivityResult(PermissionHelper.RC_ACTIVITY_SETTINGS, 0, null));

        shadowOf(activity.getApplication()).denyPermissions(FINE);
        helper.checkPermission(PERMS, RC, callback);
        // The array overload with false as its extra argument logs 2 for this denial.
        assertTrue(helper.onRequestPermissionsResult(RC, PERMS, DENIED, false));
        assertEquals("[107:3, 107:0, 107:2]", results.toString());
    }

    @Test
    public void emptyResultCancels() {
        helper.checkPermission(FINE, RC, callback);
        // Per the Android contract, empty arrays mean the request was interrupted; it counts as a
        // cancel, logged 2 and claimed once.
        assertTrue(helper.onRequestPermissionsResult(RC, new String[0], new int[0]));
        assertFalse(helper.onRequestPermissionsResult(RC, new String[0], new int[0]));
        assertEquals("[107:2]", results.toString());
    }
}
