/*
 * Draws a rounded outline whose stroke colour comes from a sweep gradient centred on the view,
 * going from accent to edge colour and back twice around the border. The gradient is rebuilt
 * whenever the colours or the size change, because its centre depends on the view's size. While
 * animated, each draw rotates the gradient two degrees and asks for the next frame.
 */
package com.cynorix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.view.View;

/** The window's outline over the card: a rounded border shaded from the accent to the
 *  edge colour; while animated the shading sweeps around the border. */
public class BorderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Matrix rotation = new Matrix();
    private float radius;
    private int accent = 0xFFFF2020, edge = 0xFF000000;
    private boolean animated;
    private float angle;

    public BorderView(Context ctx) {
        super(ctx);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Ui.dp(ctx, 1.5f));
        radius = Ui.dp(ctx, 22);
    }

    public void setRadiusDp(float r) { radius = Ui.dp(getContext(), r); invalidate(); }

    public void setColors(int accent, int edge) {
        this.accent = accent; this.edge = edge;
        shade();
        invalidate();
    }

    /**
     * With null positions the five colours are spread evenly, so the shade runs accent, edge,
     * accent, edge, accent: one full cycle every half turn.
     */
    private void shade() {
        paint.setShader(new SweepGradient(getWidth() / 2f, getHeight() / 2f,
                new int[]{accent, edge, accent, edge, accent}, null));
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); shade(); }

    public void setAnimated(boolean on) { animated = on; invalidate(); }

    @Override
    protected void onDraw(Canvas c) {
        float half = paint.getStrokeWidth() / 2f;
        // Inset by half the stroke width so the stroke is not cut off at the view's edges.
        rect.set(half, half, getWidth() - half, getHeight() - half);
        if (paint.getShader() == null) shade();
        rotation.setRotate(angle, getWidth() / 2f, getHeight() / 2f);
        paint.getShader().setLocalMatrix(rotation);
        c.drawRoundRect(rect, radius, radius, paint);
        if (animated) {
            // Two degrees a frame, so one full turn takes 180 frames.
            angle = (angle + 2f) % 360f;
            postInvalidateOnAnimation();
        }
    }
}
