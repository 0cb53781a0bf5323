/*
 * Builds the overlay's list rows and rounded drawables in code. Every row starts from the same
 * padded, pressable LinearLayout base. Each builder then adds a label column and, depending on the
 * builder, a control slot, a value text or a RUN tag. The static style flags are read only while a
 * view is being built, so views made before a flag changes keep their old look.
 */
package com.cynorix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Shared row builders and drawables of the overlay. */
public final class Ui {

    /**
     * Global style that every builder reads at build time; set these before building rows.
     */
    public static Typeface FONT = Typeface.DEFAULT;
    public static boolean COMPACT = false;
    public static boolean HINTS = true;
    public static boolean CHIPS = true;

    private Ui() {}

    /** One built row: the whole view, its second line, and the slot for its control. */
    public static class Row {
        public final LinearLayout view;
        public final TextView sub;
        public final FrameLayout control;
        Row(LinearLayout view, TextView sub, FrameLayout control) {
            this.view = view; this.sub = sub; this.control = control;
        }
    }

    /**
     * Rounds to the nearest pixel: 1.5 dp at density 2 gives 3 px.
     */
    public static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable roundFillStroke(Context c, int fill, int stroke, float radiusDp, float strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(c, radiusDp));
        // A strokeDp of 0 leaves no stroke; any other stroke is at least 1 px, so a thin stroke on
        // a low-density screen does not round away.
        if (strokeDp > 0) d.setStroke(Math.max(1, dp(c, strokeDp)), stroke);
        return d;
    }

    public static Drawable pressable(Context c, int normal, int pressed, float radiusDp) {
        StateListDrawable s = new StateListDrawable();
        // StateListDrawable uses the first matching state set, and the empty set matches every
        // state, so the pressed entry must come first.
        s.addState(new int[]{android.R.attr.state_pressed}, roundFillStroke(c, pressed, 0, radiusDp, 0));
        s.addState(new int[0], roundFillStroke(c, normal, 0, radiusDp, 0));
        return s;
    }

    private static TextView text(Context c, String s, float size, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setTypeface(FONT);
        return t;
    }

    private static LinearLayout base(Context c, int orientation) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(orientation);
        // Compact rows get 5 dp vertical padding and a 38 dp minimum height, against 9 dp and 50
        // dp otherwise.
        int v = dp(c, COMPACT ? 5 : 9);
        l.setPadding(dp(c, 10), v, dp(c, 10), v);
        l.setMinimumHeight(dp(c, COMPACT ? 38 : 50));
        l.setBackground(pressable(c, 0xFF141418, 0xFF1E1E24, 10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = dp(c, COMPACT ? 3 : 5);
        l.setLayoutParams(lp);
        return l;
    }

    /** name and hint column; the hint only while HINTS is on */
    private static TextView addLabels(Context c, LinearLayout into, String name, String hint, String tag, int accent) {
        LinearLayout top = new LinearLayout(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(c, name, COMPACT ? 11.5f : 12.5f, 0xFFFFFFFF));
        if (tag != null && tag.length() > 0) {
            TextView chip = text(c, tag, 8f, accent);
            chip.setPadding(dp(c, 5), dp(c, 1), dp(c, 5), dp(c, 1));
            chip.setBackground(roundFillStroke(c, 0x00000000, accent, 6, 1));
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            cl.leftMargin = dp(c, 7);
            top.addView(chip, cl);
        }
        into.addView(top);
        // The hint view is added even when it is empty, only hidden, so Row.sub always exists for
        // a caller that fills it in later.
        TextView sub = text(c, hint == null ? "" : hint, 9f, 0xFF7C7C86);
        sub.setVisibility(HINTS && hint != null && hint.length() > 0 ? View.VISIBLE : View.GONE);
        into.addView(sub);
        return sub;
    }

    /** name and hint on the left, the input tag where tags are on, a control slot on the right */
    public static Row row(Context c, String name, String hint, int input, int accent) {
        LinearLayout r = base(c, LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout left = new LinearLayout(c);
        left.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 gives the label column all the space the control does not take.
        r.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        // With chips off no tag is passed; an input of 0 or outside Binds' range gives an empty
        // label, which also adds no chip.
        TextView sub = addLabels(c, left, name, hint, CHIPS ? Binds.label(input) : null, accent);
        FrameLayout control = new FrameLayout(c);
        r.addView(control, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return new Row(r, sub, control);
    }

    /** name and hint above, a full-width control below */
    public static Row stackedRow(Context c, String name, String hint) {
        LinearLayout r = base(c, LinearLayout.VERTICAL);
        // No tag is passed, so the accent of 0 is never used.
        TextView sub = addLabels(c, r, name, hint, null, 0);
        FrameLayout control = new FrameLayout(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(c, COMPACT ? 4 : 7);
        r.addView(control, lp);
        return new Row(r, sub, control);
    }

    /** a read-only row: its value (sub) on the right, in the accent colour */
    public static Row infoRow(Context c, String name, String value, int accent) {
        LinearLayout r = base(c, LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(text(c, name, COMPACT ? 11.5f : 12.5f, 0xFFFFFFFF), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView v = text(c, value, 10.5f, accent);
        v.setGravity(Gravity.END);
        r.addView(v);
        // Here sub is the value text and control is null, so a caller must not add a control to an
        // info row.
        return new Row(r, v, null);
    }

    /** a tappable row that runs something */
    public static View actionRow(Context c, String name, String hint, int accent, View.OnClickListener onClick) {
        // Input 0 adds no chip; the RUN tag is only a label, and the click listener sits on the
        // whole row.
        Row r = row(c, name, hint, 0, accent);
        TextView run = text(c, "RUN", 9.5f, accent);
        run.setPadding(dp(c, 9), dp(c, 4), dp(c, 9), dp(c, 4));
        run.setBackground(roundFillStroke(c, 0x00000000, accent, 8, 1));
        r.control.addView(run);
        r.view.setOnClickListener(onClick);
        return r.view;
    }

    public static View sectionLabel(Context c, String name, int accent) {
        TextView t = text(c, name, 9f, accent);
        t.setTypeface(FONT, Typeface.BOLD);
        t.setLetterSpacing(0.12f);
        t.setPadding(dp(c, 4), dp(c, COMPACT ? 6 : 10), dp(c, 4), dp(c, 4));
        return t;
    }

    public static View spacer(Context c, float heightDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(c, heightDp)));
        return v;
    }
}
