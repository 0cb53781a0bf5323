package com.cynorix.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of choice options on a shared styled background.
 * With more than four options it becomes a horizontally-scrolling row that
 * auto-centres the selection; otherwise the options share the width equally.
 */
public class SegmentedPicker extends HorizontalScrollView {

    public interface OnSelect { void onSelect(int index); }

    private final boolean scrollMode;
    private final TextView[] segs;
    private final int accent;
    private int selected = 0;
    private OnSelect listener;

    public SegmentedPicker(Context ctx, String[] labels, int initial, int accent) {
        super(ctx);
        this.accent = accent;

        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setClipToPadding(false);
        setFillViewport(true);

        scrollMode = labels.length > 4;

        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        segs = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            TextView t = new TextView(ctx);
            t.setText(labels[i]);
            t.setGravity(Gravity.CENTER);
            t.setTextSize(10f);
            t.setTypeface(Ui.FONT);
            t.setSingleLine(true);
            t.setMinHeight(Ui.dp(ctx, 30));
            t.setMinWidth(Ui.dp(ctx, scrollMode ? 48 : 40));
            int h = Ui.dp(ctx, scrollMode ? 12 : 9), v = Ui.dp(ctx, 7);
            t.setPadding(h, v, h, v);

            LinearLayout.LayoutParams lp = scrollMode
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.rightMargin = Ui.dp(ctx, 5);
            t.setLayoutParams(lp);

            t.setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { select(idx, true); } });
            segs[i] = t;
            row.addView(t);
        }
        addView(row, new LayoutParams(scrollMode ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        selected = (initial < 0 || initial >= labels.length) ? 0 : initial;
        render();
    }

    public void setOnSelect(OnSelect l) { this.listener = l; }
    public int getSelected() { return selected; }

    public void select(int i, boolean notify) {
        if (i < 0 || i >= segs.length) return;
        selected = i;
        render();
        scrollIntoView();
        if (notify && listener != null) listener.onSelect(i);
    }

    private void scrollIntoView() {
        if (!scrollMode) return;
        final TextView t = segs[selected];
        post(new Runnable() { @Override public void run() {
            int target = t.getLeft() - getWidth() / 2 + t.getWidth() / 2;
            if (target < 0) target = 0;
            smoothScrollTo(target, 0);
        }});
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) scrollIntoView();
    }

    private void render() {
        for (int i = 0; i < segs.length; i++) {
            boolean on = i == selected;
            segs[i].setBackground(on
                    ? Ui.roundFillStroke(getContext(), (accent & 0x00FFFFFF) | 0x22000000, accent, 9f, 1.3f)
                    : Ui.pressable(getContext(), 0xFF1A1A20, 0xFF25252D, 9f));
            segs[i].setTextColor(on ? accent : 0xFF9A9AA2);
        }
    }
}
