package common.customview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import common.utils.Util;

/**
 * An extension of LayerDrawable that keeps fading back and forth between
 * the two layers it contains.
 */
public class LoopTransitionDrawable extends LayerDrawable {

    /**
     * A transition is about to start.
     */
    private static final int TRANSITION_STARTING = 0;

    /**
     * The transition has started and the animation is in progress
     */
    private static final int TRANSITION_RUNNING = 1;

    /**
     * No transition will be applied
     */
    private static final int TRANSITION_NONE = 2;

    /**
     * Alpha endpoints of the current fade leg, each 0 or 255.
     */
    private int mFrom;
    private int mTo;

    private int mDuration;
    /**
     * The alpha value used to draw the second layer.
     */
    private int mAlpha = 0;

    /**
     * Never set here, so it stays false: layer 0 is always drawn opaque and only layer 1 fades
     * over it.
     */
    private boolean mCrossFade;

    private int mTransitionState = TRANSITION_NONE;

    private long mStartTimeMillis;
    private final Interpolator DEFAULT_INTERPOLATOR = new LinearInterpolator();
    private Interpolator mInterpolator = DEFAULT_INTERPOLATOR;

    private final Activity mContext;

    /**
     * Create a new transition drawable with the two given layers.
     */
    public LoopTransitionDrawable(Activity context, Drawable first, Drawable second) {
        super(new Drawable[]{first, second});
        mContext = context;
    }


    /**
     * Begin the second layer on top of the first layer.
     */
    public void startTransition() {

        mFrom = 0;
        mTo = 255;
        mAlpha = 0;

        mDuration = 300;
        mTransitionState = TRANSITION_STARTING;
        mInterpolator = DEFAULT_INTERPOLATOR;

        // Make sure we get invalidated
        invalidateSelf();
    }

    /**
     * Holds the finished state for 800 ms off the UI thread, then flips direction on the UI
     * thread, giving an endless 300 ms fade and 800 ms hold cycle.
     */
    private void reverseTransition(){
        Util.THREAD_POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(800L);
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mTo == 0 means the last leg faded out, so the next one fades in from
                            // 0; otherwise it fades out from 255.
                            if(mTo == 0){
                                mFrom = 0;
                                mTo = 255;
                                mAlpha = 0;
                            }
                            else{
                                mFrom = 255;
                                mTo = 0;
                                mAlpha = 255;
                            }
                            mTransitionState = TRANSITION_STARTING;
                            invalidateSelf();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        // With no transition, done stays true but the state check below sends drawing through the
        // normal path using mAlpha.
        boolean done = true;
        switch (mTransitionState) {
            case TRANSITION_STARTING:
                // The start time is taken at the first draw, not in startTransition, so the fade
                // is measured from its first frame.
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;

            case TRANSITION_RUNNING:
                if (mStartTimeMillis >= 0) {
                    // E.g. 150 ms into a 0-to-255 leg: normalized 0.5, alpha (int) 127.5 = 127.
                    // The clamp makes the final frame land exactly on mTo.
                    float normalized = (float) (SystemClock.uptimeMillis() - mStartTimeMillis)
                            / mDuration;
                    done = normalized >= 1.0f;
                    normalized = Math.min(normalized, 1.0f);
                    final float alphaNorm = mInterpolator
                            .getInterpolation(normalized);
                    mAlpha = (int) (mFrom + (mTo - mFrom) * alphaNorm);
                }
                break;
        }

        final int alpha = mAlpha;
        final boolean crossFade = mCrossFade;

        // At the end, alpha equals mTo (0 or 255), so exactly the final layers are drawn without
        // setAlpha calls, and the next leg is queued once: redraws during the hold take the
        // normal path.
        if (done && mTransitionState!=TRANSITION_NONE) {
            // the setAlpha() calls below trigger invalidation and redraw. If we're done, just draw
            // the appropriate drawable[s] and return
            if (!crossFade || alpha==0) {
                getDrawable(0).draw(canvas);
            }
            if (alpha == 0xFF) {
                getDrawable(1).draw(canvas);
            }

            mTransitionState = TRANSITION_NONE;
            reverseTransition();
            return;
        }

        Drawable d = getDrawable(0);
        if (crossFade) {
            d.setAlpha(0xFF - alpha);
        }
        d.draw(canvas);
        if (crossFade) {
            // Restores full alpha so the drawable's own alpha is not left changed after this
            // frame.
            d.setAlpha(0xFF);
        }

        // Layer 1 is skipped entirely while fully transparent.
        if (alpha > 0) {
            d = getDrawable(1);
            d.setAlpha(alpha);
            d.draw(canvas);
            d.setAlpha(0xFF);
        }

        // Keeps requesting frames until the leg completes.
        if (!done) {
            invalidateSelf();
        }
    }
}
