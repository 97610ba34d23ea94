/*
 * Covers the helpers in Util on a plain Robolectric activity. They fill a list row's ViewHolder
 * from a Buddy, read a captured or picked photo and fetch user icons through NetworkStandIn. They
 * also format durations, times and last-seen texts, play a sound, create the app's folders, make
 * the status bar translucent and detect right-to-left layout. Rows are built in code from bare
 * views with the expected ids, so no layout file is needed. Graphics run in native mode, so
 * bitmaps are really compressed and decoded.
 */
package common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrabex.chatroulette.structs.Buddy;
import com.melrabex.chatroulette.structs.MyLocation;
import com.melrabex.common.Config;
import com.renlevik.plugin.shakeshake.base.R;

import common.customview.LoopTransitionDrawable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.NetworkStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Builds one child per id: id 0 is a ProgressBar, icon and fever are ImageViews, the rest
     * TextViews. It then checks that initItem stores the holder as the row's tag and takes the
     * child at position 1 as holder.pb. The distance text must be colored 0x88000000, black at
     * 136/255 alpha, about 53%, with a typeface set.
     */
    private ViewHolder row() {
        LinearLayout row = new LinearLayout(activity);
        int[] ids = {android.R.id.icon, 0, android.R.id.text1, android.R.id.text2, android.R.id.title, android.R.id.message, R.id.fever, R.id.vip};
        for (int id : ids) {
            View child = id == 0 ? new ProgressBar(activity) : id == android.R.id.icon || id == R.id.fever ? new ImageView(activity) : new TextView(activity);
            child.setId(id);
            row.addView(child);
        }
        ViewHolder holder = Util.initItem(activity, row);
        assertSame(holder, row.getTag());
        assertSame(row.getChildAt(1), holder.pb);
        assertEquals(0x88000000, holder.distance.getCurrentTextColor());
        assertNotNull(holder.distance.getTypeface());
        return holder;
    }

    @Test
    public void bindItemFillsTheRow() throws Exception {
        ViewHolder holder = row();
        long now = System.currentTimeMillis();
        Buddy vip = Buddy.createFromJSON(new JSONObject("{\"h\":\"1\",\"n\":\"Ann\",\"g\":1,\"ut\":2,\"nn\":2048,\"v\":5,"
                + "\"ls\":" + (now - 3 * 3600_000L) + ",\"sm\":\"0,18,80,hi\",\"lc\":[0.1,0],\"c\":\"X\"}"));
        Util.bindItem(activity, new MyLocation(0, 0, "", "", ""), vip, holder, now);
        // ut 2 shows as "VIP2", ls three hours before now as "3 hours ago" and sm as "hi (looking
        // for a man)"; lc [0.1,0] against a location at 0,0 comes to "11.13 KM".
        assertEquals("Ann VIP2 3 hours ago hi (looking for a man) 11.13 KM", holder.name.getText() + " " + holder.vip.getText() + " "
                + holder.last_seen.getText() + " " + holder.status.getText() + " " + holder.distance.getText());
        // A VIP badge gets a looping transition background, and this buddy also gets the fever
        // icon.
        assertTrue(holder.vip.getBackground() instanceof LoopTransitionDrawable);
        assertEquals(R.drawable.zfever, shadowOf(holder.fever.getDrawable()).getCreatedFromResId());

        Buddy plain = Buddy.createFromJSON(new JSONObject("{\"h\":\"2\",\"n\":\"Bo\",\"g\":0,\"ls\":0,\"v\":4,\"lc\":[0.1,0]}"));
        Util.bindItem(activity, new MyLocation(-1, -1, "", "", ""), plain, holder, now);
        assertEquals(View.GONE, holder.vip.getVisibility());
        assertNull(holder.fever.getDrawable());
        // ls 0 lies far more than 168 hours back, so it reads "Seen recently"; with no sm the
        // status falls back to "Free to chat", and the distance stays empty for a location of
        // -1,-1.
        assertEquals("Seen recently Free to chat ", holder.last_seen.getText() + " " + holder.status.getText() + " " + holder.distance.getText());
        Util.bindItem(activity, null, Buddy.createFromJSON(new JSONObject("{\"h\":\"3\",\"n\":\"Cy\",\"g\":0,\"ut\":1,\"lc\":[0.1,0]}")), holder, now);
        assertEquals(View.VISIBLE, holder.vip.getVisibility());
        // A null location leaves distance empty; ut 1 still shows the badge, but on the plain
        // vip_diamond_normal_long background rather than the looping one.
        assertEquals(R.drawable.vip_diamond_normal_long, shadowOf(holder.vip.getBackground()).getCreatedFromResId());
        assertEquals("", holder.distance.getText().toString());
        // Setting "x" first proves the next bind clears the distance for a Buddy made by the
        // constructor, rather than leaving the old text.
        holder.distance.setText("x");
        Util.bindItem(activity, new MyLocation(0, 0, "", "", ""), new Buddy("4", "Di", 0), holder, now);
        assertEquals("", holder.distance.getText().toString());
    }

    /**
     * A size×size PNG filled blue, as bytes, for the content resolver to serve.
     */
    private static byte[] png(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void loadPicFromCameraExtraOrContentUri() {
        // A camera result's "data" bitmap comes back as encoded bytes at its own 30 px width.
        byte[] taken = Util.loadPic(activity, new Intent().putExtra("data", Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888)));
        assertEquals(30, BitmapFactory.decodeByteArray(taken, 0, taken.length).getWidth());
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(40)));
        byte[] picked = Util.loadPic(activity, new Intent().setData(uri));
        // A 40 px image read through a content Uri comes back 10 px wide, so loadPic scales this
        // path down.
        assertEquals(10, BitmapFactory.decodeByteArray(picked, 0, picked.length).getWidth());
        // An intent with neither the extra nor data gives null.
        assertNull(Util.loadPic(activity, new Intent()));
        assertNull(Util.getRoundedCornerBitmap(null));
    }

    /**
     * Calls fetchUserIcon on the default CDN and blocks up to 20 s for its callback, returning
     * {code, data}.
     */
    private static Object[] fetch(String name) throws Exception {
        CompletableFuture<Object[]> result = new CompletableFuture<>();
        Util.fetchUserIcon(Config.ADDRESS_DEFAULT_CDN_ICON, name, (code, data) -> result.complete(new Object[]{code, data}));
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void iconsFromTheAvatarHosts() throws Exception {
        NetworkStandIn.start();
        Object[] found = fetch("v1_u1001.png");
        assertEquals(0, found[0]);
        // Code 0 and exactly the bytes of stubs/avatars/u1001.png, so the request for
        // "v1_u1001.png" named u1001.png without the "v1_" part.
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File("stubs/avatars/u1001.png").toPath()), (byte[]) found[1]);
        Object[] missing = fetch("v1_nobody.png");
        // An icon no host has gives code 128 and no data.
        assertEquals(128, missing[0]);
        assertNull(missing[1]);
        assertEquals("https://avatars.example/avatar15", Util.generateDefaultIconHttpLink("12345", 1));
        assertEquals("https://avatars.example/avatar00", Util.generateDefaultIconHttpLink("abc", 0));
        // The built default link is served by the avatar host, so the response isn't null.
        assertNotNull(Util.getWebResponseForBitmap(Util.generateDefaultIconHttpLink("1003", 1)));
    }

    @Test
    public void durationTimeAndLastSeenTexts() {
        // Seconds become mm:ss, and minutes keep counting past 59: 3725 s is 62 min 5 s, shown as
        // "62:05".
        String[] texts = {"00:00", "00:09", "00:10", "00:59", "01:00", "01:05", "10:00", "62:05"};
        int[] seconds = {0, 9, 10, 59, 60, 65, 600, 3725};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], Util.formatDurationText(seconds[i]));
        }
        long now = 1_700_000_000_000L;
        // A minute back shows as the short time and two days back (172,800,000 ms) as the short
        // date, both in the default locale's format.
        assertEquals(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(now - 60_000)), Util.parseTime(now - 60_000, now).toString());
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(now - 172_800_000)), Util.parseTime(now - 172_800_000, now).toString());
        long hour = 3600_000L;
        // Under an hour is "Online", exactly one hour is "1 hour ago", 144 hours is "6 days ago",
        // and anything past 168 hours (a week) is "Seen recently".
        assertEquals("Online", Util.getLastSeenStr(activity, now, now - hour + 1));
        assertEquals("1 hour ago", Util.getLastSeenStr(activity, now, now - hour));
        assertEquals("6 days ago", Util.getLastSeenStr(activity, now, now - 144 * hour));
        assertEquals("Seen recently", Util.getLastSeenStr(activity, now, now - 168 * hour - 1));
        // FEVER_LIMIT itself counts as fever; one below does not.
        assertFalse(Config.isFeverUser(Config.FEVER_LIMIT - 1));
        assertTrue(Config.isFeverUser(Config.FEVER_LIMIT));
    }

    @Test
    public void playSoundOnceUntilCompletion() {
        AtomicInteger created = new AtomicInteger();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.incrementAndGet());
        // Without media info, each call creates a player, so two so far.
        Util.playSound(activity);
        Util.playSound(activity);
        assertEquals(2, created.get());
        // With a 100 ms clip, a call made while one still plays creates nothing (3 in all); after
        // 200 ms playback is done and the next call creates one again (4).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Util.playSound(activity);
        Util.playSound(activity);
        assertEquals(3, created.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Util.playSound(activity);
        assertEquals(4, created.get());
    }

    @Test
    public void appDirsStatusBarAndLayoutDirection() {
        // initAppDirs points Config.PATH_CACHE at a cache folder under the app's files dir, ending
        // in a slash, and creates it.
        Util.initAppDirs(activity);
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/SayHi/cache/", Config.PATH_CACHE);
        assertTrue(new File(Config.PATH_CACHE).isDirectory());

        // The translucent flag is added first, so the checks show that
        // setStatusBarTranslucent(true) clears it. It must instead draw system bar backgrounds,
        // lay out fullscreen and stable, and make the status bar transparent.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertTrue(Util.setStatusBarTranslucent(activity, true));
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());

        assertFalse(Util.isRtlLayout(activity));
        android.content.res.Configuration rtl = new android.content.res.Configuration(activity.getResources().getConfiguration());
        rtl.setLayoutDirection(new java.util.Locale("ar"));
        // The default locale lays out left to right, while a context configured with Arabic's
        // layout direction is right to left.
        assertTrue(Util.isRtlLayout(activity.createConfigurationContext(rtl)));
    }
}
