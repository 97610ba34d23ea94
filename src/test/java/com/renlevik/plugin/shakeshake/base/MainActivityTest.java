/*
 * Drives MainActivity under Robolectric through the Phone helpers and checks the prompt, the card
 * a shake fills, the settings dialog and where a tap on the card leads. CompanionStandIn answers
 * the location and interest-gender requests, and NetworkStandIn serves and records every HTTP
 * request. Every test begins with Phone.start, given either a CompanionStandIn or null. Later
 * steps read what the API was asked through NetworkStandIn.requests and Phone.lastApiRequest.
 * Graphics run in native mode.
 */
package com.renlevik.plugin.shakeshake.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Phone.text;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.melrabex.chatroulette.structs.Buddy;
import com.melrabex.chatroulette.structs.MyLocation;
import com.melrabex.common.INTENT_STR;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.CompanionStandIn;
import stubs.NetworkStandIn;
import stubs.Phone;

/** What the shake screen does, through MainActivity with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * The location the companion reports; its country code GB is what appears as c=GB in the API
     * requests below.
     */
    private static final MyLocation LONDON = new MyLocation(51.50, -0.12, "GB", "England", "London");

    /**
     * Glide keeps a process-wide singleton; tearing it down after every test keeps one test's
     * image loads and caches out of the next.
     */
    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /**
     * Counts only API calls, whose URLs hold "/gru?", so avatar downloads recorded in the same
     * list don't inflate the count.
     */
    private static long apiRequests() {
        return NetworkStandIn.requests.stream().filter(r -> r.contains("/gru?")).count();
    }

    @Test
    public void opensWithPromptHandSettingsAndBoundPlugIn() throws Exception {
        MainActivity a = Phone.start(new CompanionStandIn(LONDON, Buddy.GENDER_FEMALE));
        assertEquals("Shake your phone to meet someone", text(a, R.id.empty_view));
        assertTrue(a.findViewById(R.id.iv_hand).getAnimation().hasStarted());
        assertEquals(View.GONE, a.findViewById(R.id.card_view).getVisibility());
        // Exactly one bound connection shows the plug-in service was bound once, at start.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertEquals("Interested in", ((TextView) Phone.openSettings(a).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void shakeShowsServedUserThenHidesCardOnFailedOrEmptyAnswer() throws Exception {
        MainActivity a = Phone.start(new CompanionStandIn(LONDON, Buddy.GENDER_FEMALE));
        Phone.shake(a);
        // g=1 follows the GENDER_FEMALE the companion reports (compare g=0 for GENDER_MALE later),
        // and c=GB comes from LONDON's country code.
        assertEquals("GET http://api.example/gru?c=GB&g=1", Phone.lastApiRequest());
        assertEquals(View.VISIBLE, a.findViewById(R.id.card_view).getVisibility());
        assertEquals("Emma", text(a, android.R.id.title));
        assertEquals("VIP2", text(a, R.id.vip));
        assertEquals("Tea and travel (looking for anyone aged 30 or older)", text(a, android.R.id.text1));
        assertEquals("0.01km · 2 days ago", text(a, android.R.id.text2));
        assertTrue(Phone.hasAvatar(a));
        // The avatar is fetched from the host the served user's image link names.
        assertTrue(NetworkStandIn.requests.contains("GET https://cdn.example/u2001.png"));

        // Listing the API host makes it answer 503, so this shake fails; the card must hide and
        // the retry prompt show.
        NetworkStandIn.down.add("api.example");
        Phone.shake(a);
        assertEquals(View.GONE, a.findViewById(R.id.card_view).getVisibility());
        assertEquals("Nobody found this time. Shake again!", text(a, R.id.empty_view));

        NetworkStandIn.down.clear();
        // With no users left, the API server answers {"r":99}, and the screen must treat that like
        // a failure.
        NetworkStandIn.users = new JSONArray();
        Phone.shake(a);
        // Three shakes, three API calls: the failed one counts too, because the server records a
        // request before it decides to answer 503.
        assertEquals(3, apiRequests());
        assertEquals(View.GONE, a.findViewById(R.id.card_view).getVisibility());
        assertEquals("Nobody found this time. Shake again!", text(a, R.id.empty_view));

        // an icon link with no underscore gets the default icon
        NetworkStandIn.users = new JSONArray("[{\"h\":\"3002\",\"n\":\"Sofia\",\"g\":1,\"img\":\"u3001.png\"}]");
        Phone.shake(a);
        assertEquals("Sofia", text(a, android.R.id.title));
        assertTrue(NetworkStandIn.requests.contains("GET https://avatars.example/avatar12"));
    }

    @Test
    public void shakesDuringARequestSendNothing() throws Exception {
        MainActivity a = Phone.start(null);
        // A closed latch makes the API server hold its answer, so the first request is still in
        // flight when the second shake arrives.
        NetworkStandIn.hold = new CountDownLatch(1);
        Phone.sendShake(a);
        assertEquals("Please wait…", text(a, R.id.empty_view));
        Phone.sendShake(a);
        // Opening the latch lets the held answer through; waiting for the card means that request
        // is done before the count shows the second shake sent nothing.
        NetworkStandIn.hold.countDown();
        Phone.waitUntil(() -> a.findViewById(R.id.card_view).getVisibility() == View.VISIBLE);
        assertEquals(1, apiRequests());
    }

    @Test
    public void settingsSavesPickedGenderForTheNextRequest() throws Exception {
        MainActivity a = Phone.start(new CompanionStandIn(LONDON, Buddy.GENDER_BOTH));
        AlertDialog dialog = Phone.openSettings(a);
        // The companion's GENDER_BOTH preselects the Either row.
        assertEquals("Interested in: [ ] Male [ ] Female [x] Either", Phone.rows(dialog));
        ((RecyclerView) dialog.findViewById(R.id.list)).getChildAt(0).performClick();
        // Clicking the first row (Male) must save it and close the dialog; idling first lets what
        // the click queued on the main looper run.
        Phone.idle();
        assertEquals(Buddy.GENDER_MALE, Option.getInterestGender(a));
        assertTrue(!dialog.isShowing());
        Phone.shake(a);
        // g=0 now: the saved choice, not the companion's GENDER_BOTH, goes into the next request.
        assertEquals("GET http://api.example/gru?c=GB&g=0", Phone.lastApiRequest());
        assertEquals("Oliver", text(a, android.R.id.title));
        assertEquals("Interested in: [x] Male [ ] Female [ ] Either", Phone.rows(Phone.openSettings(a)));
    }

    @Test
    public void tapOpensCompanionWithTheShownBuddy() throws Exception {
        MainActivity a = Phone.start(new CompanionStandIn(LONDON, Buddy.GENDER_FEMALE));
        Phone.shake(a);
        a.findViewById(R.id.card_view).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CompanionStandIn.PACKAGE, started.getComponent().getPackageName());
        // The launch intent targets the companion's package and carries the shown user as a
        // parcelable Buddy under INTENT_STR.DATA.
        assertEquals("2001", ((Buddy) started.getParcelableExtra(INTENT_STR.DATA)).getAddress());
    }

    @Test
    public void withoutCompanionTapOpensStoreLinkAndNothingBeforeAUser() throws Exception {
        MainActivity a = Phone.start(null);
        a.findViewById(R.id.card_view).performClick();
        // Before any shake there is no user, so a tap starts nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        Phone.shake(a);
        a.findViewById(R.id.card_view).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // Without the companion, the tap opens a VIEW link whose id parameter is the companion's
        // package, the same link CompanionStandIn.PACKAGE is parsed from.
        assertEquals(CompanionStandIn.PACKAGE, started.getData().getQueryParameter("id"));
    }
}
