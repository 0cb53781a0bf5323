package com.cynorix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.FrameLayout;

/** A rounded "card": clips its children to a rounded rect and paints a body
 *  fill. */
public class RoundedContainer extends FrameLayout {

    private float radius;
    private final Path clip = new Path();
    private final RectF rect = new RectF();
    private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundedContainer(Context ctx) {
        super(ctx);
        setWillNotDraw(false);
        radius = Ui.dp(ctx, 22);
        bg.setStyle(Paint.Style.FILL);
        bg.setColor(0xFF0D0D0F);
    }

    public void setRadiusDp(float r) { radius = Ui.dp(getContext(), r); rebuild(); invalidate(); }
    public void setBodyColor(int c)  { bg.setColor(c); invalidate(); }

    private void rebuild() {
        clip.reset();
        rect.set(0, 0, getWidth(), getHeight());
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); rebuild(); }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int c = canvas.save();
        canvas.clipPath(clip);
        canvas.drawRoundRect(rect, radius, radius, bg);
        super.dispatchDraw(canvas);           // children clipped to the rounded shape
        canvas.restoreToCount(c);
    }
}
