// The start: a runner that plays the phone under Robolectric with the stand-ins; see the class comment.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melrabex.chatroulette.structs.Buddy;
import com.melrabex.chatroulette.structs.MyLocation;
import com.melrabex.common.INTENT_STR;
import com.renlevik.plugin.shakeshake.base.MainActivity;
import com.renlevik.plugin.shakeshake.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The start: plays the phone. Starts the network and companion stand-ins, launches MainActivity as
 * Android launches an app, then performs the actions of -Dphone in order, printing what the screen
 * shows after each and saving it as target/phone-N.png. Actions: shake, settings N, tap; first,
 * optionally, nocompanion or nolocation.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /** Where the phone is, as the companion app reports it. */
    public static final MyLocation HERE = new MyLocation(35.69, 139.70, "JP", "Tokyo", "Shinjuku");

    @Test
    public void run() throws Exception {
        final String[] actions = System.getProperty("phone", "shake").trim().split("\\s+");
        int i = 0;
        final boolean companion = !actions[0].equals("nocompanion");
        final boolean location = !actions[0].equals("nolocation");
        if (!companion || !location) {
            i++;
        }
        final MainActivity activity = start(companion ? new CompanionStandIn(location ? HERE : null, Buddy.GENDER_BOTH) : null);
        System.out.println("== start\n" + screen(activity));
        save(activity, 0);
        for (int step = 1; i < actions.length; i++, step++) {
            final String action = actions[i];
            System.out.println("== " + action + (action.equals("settings") ? " " + actions[i + 1] : ""));
            if (action.equals("shake")) {
                shake(activity);
                System.out.println("request: " + lastApiRequest());
                System.out.println(screen(activity));
            } else if (action.equals("settings")) {
                final AlertDialog dialog = openSettings(activity);
                System.out.println(rows(dialog));
                save(activity, step);
                final int row = Integer.parseInt(actions[++i]);
                ((RecyclerView) dialog.findViewById(R.id.list)).getChildAt(row).performClick();
                idle();
                System.out.println("picked row " + row + ", dialog " + (dialog.isShowing() ? "open" : "closed"));
                continue;
            } else if (action.equals("tap")) {
                activity.findViewById(R.id.card_view).performClick();
                final Intent started = shadowOf(activity).getNextStartedActivity();
                System.out.println(started == null ? "nothing started" : "started " + started
                        + (started.hasExtra(INTENT_STR.DATA) ? " with " + started.getParcelableExtra(INTENT_STR.DATA) : ""));
            } else {
                throw new IllegalArgumentException("unknown action " + action);
            }
            save(activity, step);
        }
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** Starts the network stand-in and, when given, the companion; then launches the app. */
    public static MainActivity start(CompanionStandIn companion) throws Exception {
        NetworkStandIn.start();
        final Application app = RuntimeEnvironment.getApplication();
        final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's sensor manager lists only the sensors added to it, so the accelerometer
        // the app listens to exists only because of this line, whereas a real phone reports its
        // hardware sensors on its own.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        if (companion != null) {
            companion.install(app);
        }
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    /** Readings past the threshold, then a pause; waits for the answer and the avatar. */
    public static void shake(Activity activity) {
        sendShake(activity);
        final TextView prompt = activity.findViewById(R.id.empty_view);
        waitUntil(() -> !prompt.getText().toString().equals(activity.getString(R.string.please_wait)));
        if (activity.findViewById(R.id.card_view).getVisibility() == View.VISIBLE) {
            waitUntil(() -> hasAvatar(activity));
        }
    }

    /** Readings past the threshold, then a pause. */
    public static void sendShake(Activity activity) {
        final SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        final Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 3; i++) {
            // Every reading is the same fixed vector, 25 on x, 3 on y and 9.8 on z, sent three
            // times 40 ms apart on the main looper's clock. A real accelerometer streams varying
            // readings without a break, but here the 150 ms idle after the loop is a stretch with
            // no readings at all.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{25f, 3f, 9.8f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    /** The last request to the API server. */
    public static String lastApiRequest() {
        synchronized (NetworkStandIn.requests) {
            for (int i = NetworkStandIn.requests.size() - 1; i >= 0; i--) {
                if (NetworkStandIn.requests.get(i).contains("/gru?")) {
                    return NetworkStandIn.requests.get(i);
                }
            }
        }
        return null;
    }

    /** Settings in the action bar; returns the dialog it opens. */
    public static AlertDialog openSettings(Activity activity) {
        final ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.settings),
                View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog's rows, the checked one marked with [x]. */
    public static String rows(AlertDialog dialog) {
        final RecyclerView list = dialog.findViewById(R.id.list);
        final StringBuilder sb = new StringBuilder(((TextView) dialog.findViewById(R.id.title)).getText() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            final RadioButton row = list.getChildAt(i).findViewById(R.id.cb);
            sb.append(" [").append(row.isChecked() ? "x" : " ").append("] ").append(row.getText());
        }
        return sb.toString();
    }

    /** What the shake screen shows. */
    public static String screen(Activity a) {
        final StringBuilder sb = new StringBuilder("prompt: " + text(a, R.id.empty_view));
        if (a.findViewById(R.id.card_view).getVisibility() == View.VISIBLE) {
            final View vip = a.findViewById(R.id.vip);
            sb.append("\ncard: ").append(text(a, android.R.id.title))
                    .append("\n  badge: ").append(vip.getVisibility() == View.VISIBLE ? text(a, R.id.vip) : "(none)")
                    .append("\n  status: ").append(text(a, android.R.id.text1))
                    .append("\n  last seen: ").append(text(a, android.R.id.text2))
                    .append("\n  avatar: ").append(hasAvatar(a) ? "loaded" : "not loaded");
        } else {
            sb.append("\ncard: hidden");
        }
        return sb.toString();
    }

    /** The text of the TextView with this id. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static boolean hasAvatar(Activity a) {
        return ((ImageView) a.findViewById(android.R.id.icon)).getDrawable() instanceof BitmapDrawable;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for 20 s at most. */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit uses wall-clock time, while the main looper only moves when idled. A condition
        // that never holds therefore returns quietly after 20 s with no error, and the failure
        // shows only in the printed screen that follows.
        final long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The topmost window (a showing dialog, else the activity) as target/phone-N.png. */
    private static void save(Activity activity, int step) throws Exception {
        final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        final View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File("target/phone-" + step + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }
}
