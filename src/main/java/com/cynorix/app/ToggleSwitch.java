/*
 * A custom-drawn switch that flips its state on each click and reports the new state to its one
 * listener. forceState changes only the look, without the callback. The accent is fixed when the
 * switch is built, so a new accent needs a new switch.
 */
package com.cynorix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** The on/off switch: a rounded track, the accent colour while on, and a round thumb. */
public class ToggleSwitch extends View {

    public interface OnToggle { void onToggle(boolean on); }

    private final int accent;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    private OnToggle listener;

    public ToggleSwitch(Context ctx, int accent) {
        super(ctx);
        this.accent = accent;
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) { setChecked(!checked, true); }
        });
    }

    public void setOnToggle(OnToggle l) { listener = l; }
    public boolean isChecked() { return checked; }

    /** set the state without telling the listener */
    public void forceState(boolean on) { checked = on; invalidate(); }

    public void setChecked(boolean on, boolean notify) {
        checked = on;
        invalidate();
        if (notify && listener != null) listener.onToggle(on);
    }

    @Override
    protected void onMeasure(int w, int h) {
        // Always 40 by 22 dp, whatever the parent's measure specs ask for.
        setMeasuredDimension(Ui.dp(getContext(), 40), Ui.dp(getContext(), 22));
    }

    @Override
    protected void onDraw(Canvas c) {
        float h = getHeight(), r = h / 2f;
        track.set(0, 0, getWidth(), h);
        // While off, the track is drawn in a fixed grey instead of the accent.
        paint.setColor(checked ? accent : 0xFF2A2A31);
        c.drawRoundRect(track, r, r, paint);
        paint.setColor(checked ? 0xFFFFFFFF : 0xFF8A8A92);
        // The thumb sits r from the left end when off and r from the right end when on; its radius
        // is r minus 3 dp, so at 22 dp high it is 8 dp.
        c.drawCircle(checked ? getWidth() - r : r, r, r - Ui.dp(getContext(), 3), paint);
    }
}
