package com.renlevik.plugin.shakeshake.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void opensShakeScreen() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        assertEquals("Shake your phone to meet someone", ((TextView) a.findViewById(R.id.empty_view)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.card_view).getVisibility());
        shadowOf(a.getMainLooper()).idle();
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, "Settings", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, out.size());
        out.get(0).performClick();
        shadowOf(a.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView rv = d.findViewById(R.id.list);
        System.out.println("rows " + rv.getChildCount() + " " + rv.getAdapter().getItemCount());
        c.destroy();
    }
}
