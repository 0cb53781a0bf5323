/*
 * A bold, single-line text view in the accent colour. While animated, it paints its text with a
 * moving accent-white-accent gradient and asks for another frame after each draw.
 */
package com.cynorix.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.widget.TextView;

/** The sidebar wordmark in the accent colour; while animated a shimmer runs across it. */
public class TitleView extends TextView {

    private final Matrix shift = new Matrix();
    private int accent = 0xFFFF2020;
    private boolean animated;
    private float offset;

    public TitleView(Context ctx) {
        super(ctx);
        setText("STRIPESADB");
        setTextSize(13f);
        setTypeface(Typeface.DEFAULT_BOLD);
        setLetterSpacing(0.08f);
        setSingleLine(true);
        setTextColor(accent);
    }

    public void setAccent(int a) { accent = a; setTextColor(a); invalidate(); }

    public void setAnimated(boolean on) {
        animated = on;
        // Clearing the shader lets the text colour show again; otherwise the last gradient would
        // stay on the paint.
        if (!on) getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        if (animated && getWidth() > 0) {
            float w = getWidth();
            LinearGradient g = new LinearGradient(0, 0, w / 2f, 0,
                    new int[]{accent, 0xFFFFFFFF, accent}, null, Shader.TileMode.CLAMP);
            // The white band spans half the width, ending at offset; CLAMP keeps the text
            // accent-coloured outside it.
            shift.setTranslate(offset - w / 2f, 0);
            g.setLocalMatrix(shift);
            getPaint().setShader(g);
            // Steps a ninetieth of the width and wraps at twice the width: at 180 px wide it steps
            // 2 px and wraps at 360, a 180-frame cycle whose last quarter leaves the band past the
            // right edge.
            offset = (offset + w / 90f) % (w * 2f);
            postInvalidateOnAnimation();
        }
        super.onDraw(c);
    }
}
