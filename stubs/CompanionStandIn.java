// Stand-in for the companion chat app (plug-in service and launcher); see the class comment.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IInterface;

import com.melrabex.chatroulette.plugin.IPlugInService;
import com.melrabex.chatroulette.structs.MyLocation;
import com.melrabex.common.Config;
import com.melrabex.common.INTENT_STR;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the companion chat app: its plug-in service, answered as from another process
 * (queryLocalInterface gives null, so the app talks through IPlugInService.Stub.Proxy and real
 * Parcels), and the package with a launcher activity in Robolectric's package manager.
 */
public class CompanionStandIn extends IPlugInService.Stub {
    /** The companion's package, as its store link names it. */
    public static final String PACKAGE = Uri.parse(Config.SAYHI_LINK).getQueryParameter("id");

    private final MyLocation mLocation;
    private final int mInterestGender;

    /** location may be null: the companion has none. */
    public CompanionStandIn(MyLocation location, int interestGender) {
        mLocation = location;
        mInterestGender = interestGender;
    }

    /** Installs the package with its launcher activity and registers this service for the bind. */
    public void install(Application app) throws Exception {
        final ShadowPackageManager pm = shadowOf(app.getPackageManager());
        final PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        pm.installPackage(info);
        final ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".Launcher");
        pm.addActivityIfNotPresent(launcher);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(Config.INTENT_BIND_SERVICE_PLUG).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".PlugInService"), this);
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    public Bundle sendRequest(Bundle param) {
        final Bundle reply = new Bundle();
        final String action = param.getString(INTENT_STR.ACTION);
        if (INTENT_STR.ACTION_GET_LOCATION.equals(action) && mLocation != null) {
            reply.putParcelable(INTENT_STR.DATA, mLocation);
        } else if (INTENT_STR.ACTION_GET_INTEREST_GENDER.equals(action)) {
            reply.putInt(INTENT_STR.DATA, mInterestGender);
        }
        return reply;
    }

    /** Nothing in the app asks for icons through the plug-in. */
    @Override
    public byte[] getIcon(String url) {
        return null;
    }
}
