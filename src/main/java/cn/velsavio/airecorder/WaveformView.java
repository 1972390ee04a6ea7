/*
 * Draws 36 rounded bars centered on the view's midline. Their heights come from a rolling buffer
 * of levels, with the newest value entering at the right. setActive(true) starts a self-reposting
 * tick that feeds a synthetic level every 90 ms. setActive(false) stops the tick and flattens
 * every bar to the 0.08 floor.
 */
package cn.velsavio.airecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Audio level visualizer.
 * While active it runs a simulated capture animation; levels can also be
 * pushed in via {@link #addLevel(float)}.
 */
public class WaveformView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] bars = new float[36];
    private boolean active = false;
    private final Random random = new Random();
    private long phase = 0;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            phase++;
            // Smooth dominant sway plus light jitter => capture-style motion.
            float base = (float) (0.25 + 0.20 * Math.sin(phase / 3.0));
            float jitter = 0.22f * random.nextFloat();
            float v = Math.min(0.95f, base + jitter);
            addLevel(v);
            postDelayed(this, 90);
        }
    };

    public WaveformView(Context c) { super(c); init(); }
    public WaveformView(Context c, AttributeSet a) { super(c, a); init(); }
    public WaveformView(Context c, AttributeSet a, int s) { super(c, a, s); init(); }

    private void init() {
        paint.setColor(0xFF7DD3FC);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(dp(4));
    }

    public void setActive(boolean on) {
        active = on;
        if (on) {
            startIdle();
        } else {
            removeCallbacks(tick);
            for (int i = 0; i < bars.length; i++) bars[i] = 0.08f;
            invalidate();
        }
    }

    /** Pushes a level (clamped to 0.08..1); shifts the buffer. */
    public void addLevel(float level) {
        float v = Math.max(0.08f, Math.min(1f, level));
        // Drops the oldest value at index 0. Call on the main thread, since this invalidates the
        // view.
        System.arraycopy(bars, 1, bars, 0, bars.length - 1);
        bars[bars.length - 1] = v;
        invalidate();
    }

    private void startIdle() {
        // Removing before posting keeps a single tick chain running, because each run reposts
        // itself.
        removeCallbacks(tick);
        post(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float gap = dp(3);
        // The 36 slots and 35 gaps fill the width, e.g. w 1080 at density 3 gives a gap of 9 px
        // and a slot of (1080 - 315) / 36 = 21.25 px.
        float slot = (w - gap * (bars.length - 1)) / bars.length;
        float x = 0;
        for (float b : bars) {
            // Bars use up to 85% of the height and never drop below 4 dp, so bars still show
            // before any level arrives.
            float barH = Math.max(dp(4), h * b * 0.85f);
            float left = x + gap / 2f;
            float right = left + Math.max(dp(2), slot - gap);
            float top = (h - barH) / 2f;
            float bottom = (h + barH) / 2f;
            canvas.drawRoundRect(left, top, right, bottom, dp(3), dp(3), paint);
            x += slot + gap;
        }
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
