/*
 * Tests Buddy: parsing it from JSON (h, n and g are required, the other keys optional), last-seen
 * times shifted by the static IRequest.sTSOffset, user type, VIP text and ban state taken from ut
 * and nn, parcel round trips including truncated and null-id parcels, updates key by key,
 * last-seen and gender text, and avatar decoding with caching. Tests that change sTSOffset put it
 * back to 0 so later tests read unshifted times.
 */
package com.melrabex.chatroulette.structs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.view.View;

import com.melrabex.chatroulette.request.IRequest;
import com.renlevik.plugin.shakeshake.base.R;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuddyTest {
    /**
     * lc is given as [longitude, latitude]: [2.5, 48.5] is read back as lat 48.5 and lon 2.5.
     */
    private static final String FULL = "{\"h\":\"7\",\"n\":\"Ann\",\"g\":1,\"img\":\"v1_a.png\",\"lc\":[2.5,48.5],\"c\":\"FR\","
            + "\"a\":\"IDF\",\"i\":\"Paris\",\"ls\":1000,\"v\":5,\"ut\":6,\"sm\":\"s\",\"p\":9,\"nn\":3077}";

    @Test
    public void createFromJsonReadsRequiredAndOptionalKeys() throws Exception {
        // The offset is added to ls: 1000 + 500 gives the expected last seen of 1500.
        IRequest.sTSOffset = 500;
        Buddy b = Buddy.createFromJSON(new JSONObject(FULL));
        IRequest.sTSOffset = 0;
        assertEquals("Ann 7", b.toString());
        assertEquals("v1_a.png 48.5 2.5 FR Paris 1500 5 s 9", b.getIconLink() + " " + b.getLocation().lat + " "
                + b.getLocation().lon + " " + b.getLocation().country + " " + b.getLocation().locality + " "
                + b.getLastSeen() + " " + b.getFever() + " " + b.getStrCustomStatus() + " " + b.getPoints());
        assertEquals(Buddy.USER_TYPE_SUPER_VIP, b.getUserType());
        assertEquals("VIP3", b.getVIPLevel());
        assertTrue(b.isBanned());

        // With no ls the last-seen time comes from the current clock, so it is at least the time
        // taken before parsing.
        long before = System.currentTimeMillis();
        Buddy bare = Buddy.createFromJSON(new JSONObject("{\"h\":\"8\",\"n\":\"Bo\",\"g\":0}"));
        assertTrue(bare.getLocation().isEmpty());
        assertTrue(bare.getLastSeen() >= before);
        assertEquals("", bare.getVIPLevel());
        try {
            // Leaving out n makes parsing throw.
            Buddy.createFromJSON(new JSONObject("{\"h\":\"8\",\"g\":0}"));
            fail();
        } catch (Exception expected) {
        }
        // Elements that fail to parse, such as the one with only h, are skipped instead of failing
        // the whole array.
        JSONArray array = new JSONArray("[" + FULL + ",{\"h\":\"9\"},{\"h\":\"10\",\"n\":\"Cy\",\"g\":2}]");
        assertEquals("[Ann 7, Cy 10]", Buddy.createFromJSONArray(array).toString());
    }

    @Test
    public void userTypeVipLevelAndBanBits() throws Exception {
        // nn stays fixed while ut changes. The VIP text depends on ut too, and ut 4 comes back as
        // user type 0 and banned.
        assertEquals("VIP5 1 false", level(1, 3077));
        assertEquals("VIP3 2 false", level(2, 3077));
        assertEquals(" 3 false", level(3, 3077));
        assertEquals(" 0 true", level(4, 3077));
    }

    private static String level(long type, long nearNoti) throws Exception {
        Buddy b = Buddy.createFromJSON(new JSONObject("{\"h\":\"1\",\"n\":\"x\",\"g\":0,\"ut\":" + type + ",\"nn\":" + nearNoti + "}"));
        return b.getVIPLevel() + " " + b.getUserType() + " " + b.isBanned();
    }

    @Test
    public void parcelRoundTripShortParcelAndNullAddress() throws Exception {
        Buddy b = Buddy.createFromJSON(new JSONObject(FULL));
        Parcel p = Parcel.obtain();
        b.writeToParcel(p, 0);
        p.setDataPosition(0);
        // Here sTSOffset is 0, so ls 1000 comes back as 1000 after the round trip.
        Buddy back = Buddy.CREATOR.createFromParcel(p);
        assertEquals(b, back);
        assertEquals("Ann v1_a.png 1 s 1000 VIP3 5 9 FR", back.getDisplayName() + " " + back.getIconLink() + " "
                + back.getGender() + " " + back.getStrCustomStatus() + " " + back.getLastSeen() + " "
                + back.getVIPLevel() + " " + back.getFever() + " " + back.getPoints() + " " + back.getLocation().country);

        // This parcel ends after nine values. The fields past its end come back as defaults:
        // points 0, VIP0 and no location.
        Parcel shortParcel = Parcel.obtain();
        shortParcel.writeString("3");
        shortParcel.writeString("Cy");
        shortParcel.writeString("");
        shortParcel.writeInt(0);
        shortParcel.writeString("");
        shortParcel.writeLong(5L);
        shortParcel.writeLong(1L);
        shortParcel.writeInt(0);
        shortParcel.writeInt(0);
        shortParcel.setDataPosition(0);
        Buddy cut = Buddy.CREATOR.createFromParcel(shortParcel);
        assertEquals("Cy 0 VIP0", cut.getDisplayName() + " " + cut.getPoints() + " " + cut.getVIPLevel());
        assertNull(cut.getLocation());

        Parcel empty = Parcel.obtain();
        // A buddy with a null id writes nothing at all. Reading a single null string then gives an
        // empty display name and gender female.
        new Buddy(null, "x", 0).writeToParcel(empty, 0);
        assertEquals(0, empty.dataSize());
        empty.writeString(null);
        empty.setDataPosition(0);
        Buddy nobody = Buddy.CREATOR.createFromParcel(empty);
        assertEquals("", nobody.getDisplayName());
        assertEquals(Buddy.GENDER_FEMALE, nobody.getGender());
    }

    @Test
    public void updateByKey() throws Exception {
        Buddy b = new Buddy("1", "x", 0);
        JSONObject data = new JSONObject("{\"n\":\"Neo\",\"g\":1,\"img\":\"v_i\",\"sm\":\"hey\",\"v\":7,\"ls\":99,\"p\":3,\"ut\":2}");
        // An offset of 1 turns ls 99 into 100. The later g update with a non-integer value leaves
        // gender at 1.
        IRequest.sTSOffset = 1;
        for (String key : new String[]{"n", "g", "img", "sm", "v", "ls", "p", "ut"}) {
            b.update(key, data);
        }
        IRequest.sTSOffset = 0;
        b.update("g", new JSONObject("{\"g\":\"bad\"}"));
        assertEquals("Neo 1 v_i hey 7 100 3 0", b.getDisplayName() + " " + b.getGender() + " " + b.getIconLink() + " "
                + b.getStrCustomStatus() + " " + b.getFever() + " " + b.getLastSeen() + " " + b.getPoints() + " " + b.getUserType());
    }

    @Test
    public void lastSeenTextBounds() {
        Context c = RuntimeEnvironment.getApplication();
        // A fixed now makes each boundary exact: anything newer than one hour, including future
        // times, is Online.
        long now = 1_700_000_000_000L;
        long hour = 3600_000L;
        assertEquals("Online", Buddy.getLastSeenString(c, now + hour, now));
        assertEquals("Online", Buddy.getLastSeenString(c, now - hour + 1, now));
        assertEquals("1 hour ago", Buddy.getLastSeenString(c, now - hour, now));
        assertEquals("6 days ago", Buddy.getLastSeenString(c, now - 144 * hour, now));
        // Exactly 168 hours is still shown as a count, and one millisecond more turns it into
        // "Seen recently".
        assertFalse(Buddy.getLastSeenString(c, now - 168 * hour, now).equals("Seen recently"));
        assertEquals("Seen recently", Buddy.getLastSeenString(c, now - 168 * hour - 1, now));
        assertEquals("Female", Buddy.getGenderStr(c, Buddy.GENDER_FEMALE));
        assertEquals("Either", Buddy.getGenderStr(c, Buddy.GENDER_BOTH));
    }

    @Test
    public void fillAvatarDecodesCachesAndFallsBack() {
        Context c = RuntimeEnvironment.getApplication();
        // An opaque green 110 by 110 image is encoded as PNG to feed fillAvatar real bytes.
        Bitmap bitmap = Bitmap.createBitmap(110, 110, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00ff00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        Buddy b = new Buddy("1", "x", 0);
        View view = new View(c);
        // Null bytes show the default avatar resource and cache nothing.
        b.fillAvatar(null, view);
        assertEquals(R.drawable.avatar_unknown_default, shadowOf(view.getBackground()).getCreatedFromResId());
        assertNull(b.mIconDrawable);
        b.fillAvatar(png.toByteArray(), view);
        BitmapDrawable first = b.mIconDrawable;
        assertSame(first, view.getBackground());
        // The decoded corner is fully transparent while the centre keeps the source colour, so the
        // avatar is cut to a shape, not copied square.
        assertEquals(0, first.getBitmap().getPixel(0, 0) >>> 24);
        assertEquals(0xff00ff00, first.getBitmap().getPixel(55, 55));
        View other = new View(c);
        // Once a drawable is cached, even bytes that cannot be decoded show the cached one.
        b.fillAvatar(new byte[]{1, 2}, other);
        assertSame(first, other.getBackground());

        Drawable given = new BitmapDrawable(c.getResources(), bitmap);
        Buddy.fillAvatar(view, given, 0);
        assertSame(given, view.getBackground());
        // A null drawable replaces the given one with a different background.
        Buddy.fillAvatar(view, null, 0);
        assertFalse(view.getBackground() == given);
    }
}
