/*
 * Checks two custom views on a plain AppCompatActivity. The first is the list dialog
 * CustomAlertBuilderList builds: its title, icon, banner, radio rows, selection changes, row
 * clicks and whether a touch outside cancels it. The second is how LoopTransitionDrawable fades
 * its second layer in, holds it and fades it back out. Frames are sampled through Probe, which
 * records the alpha each layer was last drawn with, while the main looper's clock is moved forward
 * by set amounts.
 */
package common.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.renlevik.plugin.shakeshake.base.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Renders each attached row's radio state and label as text, e.g. "[ ]A[x]B[ ]C" when only row
     * B is checked.
     */
    private static String checked(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            RadioButton cb = list.getChildAt(i).findViewById(R.id.cb);
            sb.append(cb.isChecked() ? "[x]" : "[ ]").append(cb.getText());
        }
        return sb.toString();
    }

    @Test
    public void listDialogShowsTitleBannerRowsAndReportsClicks() {
        CustomAlertBuilderList builder = new CustomAlertBuilderList(activity, CustomAlertBuilderList.ANIM_TYPE_NONE);
        builder.setSelectedPosition(1);
        builder.setBanner(R.drawable.dialog_banner_bkg).setTitle(R.string.interest_in);
        builder.setMessage("ignored");
        Drawable icon = new ColorDrawable(0xff00ff00);
        builder.setIcon(icon);
        AlertDialog dialog = builder.showList(false);
        List<Integer> clicks = new ArrayList<>();
        // Items are set after showList, so the rows must reach a dialog that is already showing;
        // the idle lets the list lay them out.
        builder.setItems(new CharSequence[]{"A", "B", "C"}, (d, which) -> clicks.add(which), 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
        // After showList(false), a touch outside doesn't cancel; the last line shows that plain
        // show() on a SHAKE builder gives a dialog that it does cancel.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        TextView title = dialog.findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        assertEquals("Interested in", title.getText().toString());
        // The icon must be the title's left compound drawable, the very instance passed in.
        assertSame(icon, title.getCompoundDrawables()[0]);
        assertEquals(R.drawable.dialog_banner_bkg, shadowOf(dialog.findViewById(R.id.iv_banner).getBackground()).getCreatedFromResId());
        RecyclerView list = dialog.findViewById(R.id.list);
        assertEquals("[ ]A[x]B[ ]C", checked(list));
        // A new selection on the builder re-checks the rows of the list already shown, once the
        // looper idles.
        builder.setSelectedPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ ]A[ ]B[x]C", checked(list));
        list.getChildAt(2).performClick();
        list.getChildAt(0).performClick();
        // Each click reports its row position, in click order.
        assertEquals("[2, 0]", clicks.toString());
        assertTrue(shadowOf(new CustomAlertBuilderList(activity, CustomAlertBuilderList.ANIM_TYPE_SHAKE).show()).isCancelableOnTouchOutside());
    }

    /** Remembers the alpha it was last drawn with; -1 when not drawn since the last reset. */
    private static class Probe extends Drawable {
        int alpha = 255;
        int drawn = -1;

        @Override
        public void draw(Canvas canvas) {
            drawn = alpha;
        }

        @Override
        public void setAlpha(int value) {
            alpha = value;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Moves the main looper forward by afterMillis, clears second.drawn, draws once onto a 4×4
     * bitmap and returns the alpha the second layer was drawn with, or -1 if it wasn't drawn.
     */
    private static int frame(LoopTransitionDrawable d, Probe second, long afterMillis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMillis));
        second.drawn = -1;
        d.draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        return second.drawn;
    }

    @Test
    public void loopTransitionFadesInThenBackOut() throws Exception {
        Probe first = new Probe();
        Probe second = new Probe();
        LoopTransitionDrawable d = new LoopTransitionDrawable(activity, first, second);
        d.startTransition();
        // At time zero only the first layer is drawn, at full alpha.
        assertEquals(-1, frame(d, second, 0));
        assertEquals(255, first.drawn);
        // The numbers fit a 300 ms fade: 255 × 150/300 = 127.5, kept as 127, then 255 once 300 ms
        // have passed.
        assertEquals(127, frame(d, second, 150));
        assertEquals(255, frame(d, second, 150));
        // a redraw during the hold queues no second reversal
        assertEquals(255, frame(d, second, 0));
        // The reversal is queued only after a hold in real time, so poll the real clock, for up to
        // 10 s, until the main looper has a task, then wait 300 ms more.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        // The reverse fade starts from full alpha; 75 ms in, 255 − 255 × 75/300 = 191.25, kept as
        // 191; 300 ms in, the second layer isn't drawn at all and the first stays at 255.
        assertEquals(255, frame(d, second, 0));
        assertEquals(191, frame(d, second, 75));
        assertEquals(-1, frame(d, second, 225));
        assertEquals(255, first.drawn);
    }
}
