package com.cynorix.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Overlay menu service: a sidebar of tabs and a scrollable content panel,
 * opened and closed with a controller chord.
 */
public class OverlayService extends Service implements InputWatcher.Listener, Mods.Listener {

    public static final String CHANNEL_ID = "delta_overlay";
    public static OverlayService instance;

    private static final int[] TAB_ICONS = {
        R.drawable.ic_move, R.drawable.ic_players, R.drawable.ic_zap,
        R.drawable.ic_stump, R.drawable.ic_settings
    };

    private final Handler ui = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private AdbManager adb;
    private PropManager props;
    private Mods mods;

    private Theme theme;

    private FrameLayout root;
    private RoundedContainer card;
    private BorderView border;
    private LinearLayout sidebar, tabHolder, contentArea;
    private ScrollView tabScroll, contentScroll;
    private TitleView title;
    private ImageView logo;
    private TextView connDot, contentTitle, contentCount;
    private TextView inputText, coordsText, headText, dirText;

    private final List<LinearLayout> tabViews = new ArrayList<>();
    private final List<TextView> tabLabels = new ArrayList<>();
    private final List<ImageView> tabIcons = new ArrayList<>();
    private final Map<String, TextView> infoViews = new HashMap<>();

    private boolean added = false;
    private boolean overlayOpen = false;
    private boolean animatingOut = false;
    private int currentTab = 0;
    private String pendingConfirm = null;
    private long pendingConfirmMs = 0;

    private volatile boolean pulsing = false;
    private Thread pulseThread;

    private final Runnable infoTicker = new Runnable() {
        @Override public void run() {
            try {
                if (added && !infoViews.isEmpty()) {
                    for (Map.Entry<String, TextView> e : infoViews.entrySet()) {
                        TextView tv = e.getValue();
                        if (tv != null) tv.setText(infoValue(e.getKey()));
                    }
                }
                if (added) {
                    updateConn();
                    inputText.setText(mods.lastInput());
                }
            } catch (Exception ignored) {}
            ui.postDelayed(this, 350);
        }
    };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        theme = Theme.get(this);
        applyUiPrefs();
        adb = AdbManager.getInstance(this);
        props = new PropManager(adb, theme);
        mods = new Mods(adb, theme);
        mods.setListener(this);
        head = new HeadTracker(this);
        if (theme.headTracking()) head.start();
        startForegroundNotification();
        buildOverlay();
        InputWatcher.get().addListener(this);
        startInfoTicker();
    }

    /** Sync the global UI flags from saved prefs. */
    private void applyUiPrefs() {
        Ui.FONT = Theme.typeface(theme.font());
        Ui.COMPACT = theme.compact();
        Ui.HINTS = theme.hintsVisible();
        Ui.CHIPS = theme.inputChips();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The overlay is gated behind the toggle. While off, remove the window
        // and stop the service so nothing draws over the game.
        if (!theme.overlayEnabled()) {
            shutdown();
            return START_NOT_STICKY;
        }
        InputWatcher.get().start(adb);
        return START_STICKY;
    }

    /** Tear the overlay down and stop the service entirely. */
    public void shutdown() {
        ui.post(new Runnable() { @Override public void run() {
            try { pulsing = false; detach(); if (mods != null) mods.resetAllMods(); } catch (Exception ignored) {}
            try { stopForeground(true); } catch (Exception ignored) {}
            try { stopSelf(); } catch (Exception ignored) {}
        }});
    }

    private void startForegroundNotification() {
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "STRIPESADB", NotificationManager.IMPORTANCE_MIN);
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(ch);
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("STRIPESADB")
                .setContentText("LT + RT TO OPEN / CLOSE")
                .setSmallIcon(R.drawable.ic_launcher)
                .build();
        startForeground(1, n);
    }

    private int dp(float dp) { return Ui.dp(this, dp); }

    private void buildOverlay() {
        root = new FrameLayout(this);

        card = new RoundedContainer(this);
        card.setRadiusDp(22);
        card.setBodyColor(theme.body());
        card.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.HORIZONTAL);
        inner.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        inner.addView(buildSidebar());
        inner.addView(buildContent());
        card.addView(inner);

        border = new BorderView(this);
        border.setRadiusDp(22);
        border.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        root.addView(card);
        root.addView(border);

        buildTabs();
        applyTheme();
        selectTab(0);
    }

    /* ───────────────────────────── sidebar ───────────────────────────── */

    private LinearLayout buildSidebar() {
        sidebar = new LinearLayout(this);
        sidebar.setOrientation(LinearLayout.VERTICAL);
        sidebar.setLayoutParams(new LinearLayout.LayoutParams(dp(150), -1));
        sidebar.setPadding(dp(9), dp(11), dp(9), dp(8));
        sidebar.setBackgroundColor(theme.sidebar());

        // Slim brand row — small icon + title, kept out of the way.
        LinearLayout titleRow = new LinearLayout(this);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.setPadding(dp(3), 0, 0, 0);

        logo = new ImageView(this);
        logo.setLayoutParams(new LinearLayout.LayoutParams(dp(16), dp(16)));
        logo.setImageResource(R.drawable.ic_delta);
        logo.setVisibility(View.GONE);

        title = new TitleView(this);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tlp.leftMargin = dp(7);
        title.setLayoutParams(tlp);

        titleRow.addView(logo);
        titleRow.addView(title);
        sidebar.addView(titleRow);

        // Live ADB connection state.
        connDot = new TextView(this);
        connDot.setTextSize(8.5f);
        connDot.setTypeface(Ui.FONT);
        connDot.setSingleLine(true);
        connDot.setPadding(dp(4), dp(3), dp(4), dp(2));
        sidebar.addView(connDot);

        View div = new View(this);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(MATCH_PARENT, 1);
        dlp.topMargin = dp(8); dlp.bottomMargin = dp(7);
        div.setLayoutParams(dlp);
        div.setBackgroundColor(0xFF1E1E24);
        sidebar.addView(div);

        // Tabs — scrollable, so every category is reachable however many there are.
        tabScroll = new ScrollView(this);
        tabScroll.setVerticalScrollBarEnabled(false);
        tabScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tabScroll.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        tabHolder = new LinearLayout(this);
        tabHolder.setOrientation(LinearLayout.VERTICAL);
        tabHolder.setLayoutParams(new android.view.ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        tabScroll.addView(tabHolder);
        sidebar.addView(tabScroll);

        // Status block
        View div2 = new View(this);
        LinearLayout.LayoutParams d2 = new LinearLayout.LayoutParams(MATCH_PARENT, 1);
        d2.topMargin = dp(7); d2.bottomMargin = dp(5);
        div2.setLayoutParams(d2);
        div2.setBackgroundColor(0xFF1E1E24);
        sidebar.addView(div2);

        inputText = small("—", theme.accent());
        inputText.setTypeface(android.graphics.Typeface.MONOSPACE);
        coordsText = small("0.00, 0.00, 0.00", 0xFF5C5C64);
        coordsText.setTypeface(android.graphics.Typeface.MONOSPACE);
        headText = small("y 0  p 0  r 0", 0xFF4E4E56);
        headText.setTypeface(android.graphics.Typeface.MONOSPACE);
        dirText = small("Idle", theme.accent());

        coordsText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { copyCoords(false); }
        });

        sidebar.addView(inputText);
        sidebar.addView(coordsText);
        sidebar.addView(headText);
        sidebar.addView(dirText);
        return sidebar;
    }

    private LinearLayout buildContent() {
        LinearLayout area = new LinearLayout(this);
        area.setOrientation(LinearLayout.VERTICAL);
        area.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        area.setPadding(dp(14), dp(11), dp(14), dp(10));

        contentTitle = new TextView(this);
        contentTitle.setTextSize(15f);
        contentTitle.setTextColor(0xFFFFFFFF);
        contentTitle.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        contentTitle.setSingleLine(true);
        area.addView(contentTitle);

        contentCount = new TextView(this);
        contentCount.setTextSize(8.5f);
        contentCount.setTextColor(0xFF7C7C86);
        contentCount.setTypeface(Ui.FONT);
        contentCount.setSingleLine(true);
        area.addView(contentCount);

        contentScroll = new ScrollView(this);
        contentScroll.setVerticalScrollBarEnabled(false);
        contentScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
        sl.topMargin = dp(7);
        contentScroll.setLayoutParams(sl);

        contentArea = new LinearLayout(this);
        contentArea.setOrientation(LinearLayout.VERTICAL);
        contentArea.setLayoutParams(new android.view.ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        contentScroll.addView(contentArea);
        area.addView(contentScroll);
        return area;
    }

    private TextView small(String text, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(8.5f);
        tv.setTextColor(color);
        tv.setTypeface(Ui.FONT);
        tv.setSingleLine(true);
        tv.setPadding(dp(4), dp(2), dp(4), dp(2));
        return tv;
    }

    private void buildTabs() {
        tabHolder.removeAllViews();
        tabViews.clear(); tabLabels.clear(); tabIcons.clear();

        for (int i = 0; i < Feature.TAB_NAMES.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(9), 0, dp(7), 0);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(30));
            rlp.bottomMargin = dp(3);
            row.setLayoutParams(rlp);

            ImageView icon = new ImageView(this);
            icon.setLayoutParams(new LinearLayout.LayoutParams(dp(14), dp(14)));
            icon.setImageResource(TAB_ICONS[i]);

            TextView label = new TextView(this);
            label.setText(Feature.TAB_NAMES[i]);
            label.setTextSize(10.5f);
            label.setTypeface(Ui.FONT);
            label.setSingleLine(true);
            label.setEllipsize(android.text.TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
            llp.leftMargin = dp(8);
            label.setLayoutParams(llp);

            row.addView(icon);
            row.addView(label);

            final int index = i;
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { selectTab(index); }
            });

            tabHolder.addView(row);
            tabViews.add(row); tabLabels.add(label); tabIcons.add(icon);
        }
    }

    /* ───────────────────────────── theme ───────────────────────────── */

    /** Re-apply every Settings value to the live overlay instantly. */
    private void applyTheme() {
        final int a = theme.accent();
        applyUiPrefs();
        card.setBodyColor(theme.body());
        sidebar.setBackgroundColor(theme.sidebar());

        // Perimeter border
        int edgeStart = (theme.index() == 15) ? 0xFF303036 : 0xFF000000;
        border.setColors(a, edgeStart);
        border.setAnimated(theme.outlineAnimated());
        border.setVisibility(theme.outlineVisible() ? View.VISIBLE : View.GONE);

        title.setAccent(a);
        title.setAnimated(theme.titleAnimated());
        logo.setColorFilter(a);
        dirText.setTextColor(a);
        inputText.setTextColor(a);
        int vis = theme.coordsVisible() ? View.VISIBLE : View.GONE;
        coordsText.setVisibility(vis);
        dirText.setVisibility(vis);
        headText.setVisibility((theme.headTracking() && theme.coordsVisible()) ? View.VISIBLE : View.GONE);
        updateConn();
        refreshTabStyles();
    }

    /** Paint the real live connection state into the sidebar dot. */
    private void updateConn() {
        if (connDot == null) return;
        boolean on = adb.isConnected();
        connDot.setText(on ? "● connected" : "○ offline");
        connDot.setTextColor(on ? theme.accent() : 0xFF6A6A72);
    }

    private void refreshTabStyles() {
        int a = theme.accent();
        for (int i = 0; i < tabViews.size(); i++) {
            boolean sel = (i == currentTab);
            tabViews.get(i).setBackground(sel
                    ? Ui.roundFillStroke(this, 0x1E000000 | (a & 0x00FFFFFF), a, 10, 1.2f)
                    : Ui.pressable(this, 0x00000000, 0xFF1A1A20, 10));
            tabLabels.get(i).setTextColor(sel ? a : 0xFF83838B);
            tabIcons.get(i).setColorFilter(sel ? a : 0xFF55555C);
        }
    }

    /* ───────────────────────────── window ───────────────────────────── */

    private WindowManager.LayoutParams params() {
        int sz = theme.sizeIndex();
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                dp(Theme.SIZE_W[sz]), dp(Theme.SIZE_H[sz]),
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                flags, PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.CENTER;
        return p;
    }

    /* ───────────────────────────── tabs ───────────────────────────── */

    private void selectTab(int index) {
        if (index < 0 || index >= Feature.tabCount()) return;
        currentTab = index;
        refreshTabStyles();
        contentTitle.setText(Feature.TAB_NAMES[index]);
        renderTab();
        playTransition();
        contentScroll.scrollTo(0, 0);
    }

    private void renderTab() {
        contentArea.removeAllViews();
        infoViews.clear();
        List<Feature> feats = Feature.tab(currentTab);
        int a = theme.accent();
        int toggles = 0;

        for (int i = 0; i < feats.size(); i++) {
            final Feature f = feats.get(i);
            switch (f.type) {
                case Feature.TOGGLE_PROP:
                    toggles++;
                    addToggle(f, props.isOn(f), new Act() {
                        @Override public void run(boolean on) {
                            // A mod can't be armed until a hotkey is chosen;
                            // block it and jump to Settings.
                            if (on && !f.id.startsWith("new_")
                                    && theme.featureChoice("st_mod_button", 1) == 0) {
                                toast("Please select a hotkey first");
                                selectTab(3);
                                return;
                            }
                            props.applyToggle(f, on);
                        }
                    });
                    break;
                case Feature.CHOICE_PROP:
                    toggles++;
                    addPicker(f, props.choiceOf(f), new SegmentedPicker.OnSelect() {
                        @Override public void onSelect(int value) { props.applyChoice(f, value); }
                    });
                    break;
                case Feature.ACTION:
                    toggles++;
                    contentArea.addView(Ui.actionRow(this,
                            f.confirm ? f.name + "  (tap twice)" : f.name, f.hint(), a,
                            new View.OnClickListener() {
                                @Override public void onClick(View v2) { fireAction(f); }
                            }));
                    break;
                case Feature.MOD_TOGGLE:
                    toggles++;
                    addToggle(f, mods.isOn(f.id), new Act() {
                        @Override public void run(boolean on) {
                            if (on && theme.featureChoice("st_mod_button", 1) == 0) {
                                toast("Please select a hotkey first");
                                selectTab(3);
                                return;
                            }
                            mods.set(f.id, on);
                        }
                    });
                    break;
                case Feature.MOD_CHOICE:
                    toggles++;
                    addPicker(f, mods.getChoice(f.id, f.def), new SegmentedPicker.OnSelect() {
                        @Override public void onSelect(int value) { mods.setChoice(f.id, value); }
                    });
                    break;
                case Feature.SECTION:
                    contentArea.addView(Ui.sectionLabel(this, f.name, a));
                    break;
                case Feature.INFO: // live info row
                    Ui.Row ir = Ui.infoRow(this, f.name, infoValue(f.id), a);
                    infoViews.put(f.id, ir.sub);
                    contentArea.addView(ir.view);
                    break;
                case Feature.UI_TOGGLE:
                    toggles++;
                    addToggle(f, uiToggleState(f), new Act() {
                        @Override public void run(boolean on) { setUiToggle(f, on); }
                    });
                    break;
                case Feature.UI_CHOICE:
                    toggles++;
                    addPicker(f, uiChoiceState(f), new SegmentedPicker.OnSelect() {
                        @Override public void onSelect(int value) { setUiChoice(f, value); }
                    });
                    break;
                case Feature.UI_ACTION:
                    toggles++;
                    contentArea.addView(Ui.actionRow(this, f.name, f.hint(), a,
                            new View.OnClickListener() {
                                @Override public void onClick(View v2) { fireUiAction(f); }
                            }));
                    break;
            }
        }
        contentCount.setText(toggles + " option" + (toggles == 1 ? "" : "s"));
        contentArea.addView(Ui.spacer(this, 12));
    }

    private interface Act { void run(boolean on); }

    private void addToggle(final Feature f, boolean on, final Act act) {
        int a = theme.accent();
        int ts = theme.featureChoice("st_mod_button", 1);
        if (ts == 5) ts = 12;
        if (f.id.startsWith("new_")) ts = 12;
        Ui.Row r = Ui.row(this, f.name, f.hint(), ts, a);
        final ToggleSwitch sw = new ToggleSwitch(this, a);
        sw.forceState(on);
        sw.setOnToggle(new ToggleSwitch.OnToggle() {
            @Override public void onToggle(boolean state) { act.run(state); }
        });
        r.control.addView(sw);
        r.view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { sw.setChecked(!sw.isChecked(), true); }
        });
        contentArea.addView(r.view);
    }

    private void addPicker(Feature f, int value, SegmentedPicker.OnSelect handler) {
        // A picker without labels has nothing to show; skip the row.
        if (f.labels == null || f.labels.length == 0) return;
        int a = theme.accent();
        Ui.Row r = Ui.stackedRow(this, f.name, f.hint());
        SegmentedPicker p = new SegmentedPicker(this, f.labels, value, a);
        p.setOnSelect(handler);
        r.control.addView(p);
        contentArea.addView(r.view);
    }

    private void fireAction(Feature f) {
        if (!adb.isConnected()) { toast("ADB not connected"); return; }
        // Confirmed actions need a second tap within 3 seconds.
        if (f.confirm) {
            long now = System.currentTimeMillis();
            if (!f.id.equals(pendingConfirm) || now - pendingConfirmMs > 3000) {
                pendingConfirm = f.id;
                pendingConfirmMs = now;
                toast("Tap again to confirm");
                return;
            }
            pendingConfirm = null;
        }
        props.runAction(f.cmd);
        toast(f.name);
    }

    /** Runs a built-in UI action by its feature id. */
    private void fireUiAction(Feature f) {
        String id = f.id;
        if ("sp_copy".equals(id)) { copyCoords(false); return; }
        if ("sp_copy_precise".equals(id)) { copyCoords(true); return; }
        if ("sp_reset".equals(id)) { mods.resetPosition(); head.reset(); toast("Coordinates zeroed"); return; }
        if ("st_reset_scale_x".equals(id)) {
            mods.resetWorldScale();
            toast("World scale normal");
            renderTab();
            return;
        }
        if ("op_ping_micro".equals(id)) { mods.sleepWifi(250); toast("Blip 250ms"); return; }
        if ("op_ping_short".equals(id)) { mods.sleepWifi(1000); toast("Blip 1s"); return; }
        if ("op_ping_med".equals(id)) { mods.sleepWifi(3000); toast("Blip 3s"); return; }
        if ("op_ping_long".equals(id)) { mods.sleepWifi(6000); toast("Blip 6s"); return; }
        if ("op_ping_pulse".equals(id)) { startPulse(); return; }
        if ("op_ping_stop".equals(id)) { stopPulse(); return; }

        if ("st_reset_pos".equals(id)) { mods.resetPosition(); head.reset(); toast("Position reset"); return; }
        if ("st_reset_scale".equals(id)) {
            mods.resetWorldScale();
            toast("Scale reset");
            renderTab();
            return;
        }
        if ("st_reset_mods".equals(id)) {
            mods.resetAllMods();
            toast("All mods disarmed");
            renderTab();
            return;
        }
        if ("st_reset_all".equals(id)) {
            mods.resetAllMods();
            props.resetAll();
            head.reset();
            toast("Full reset");
            renderTab();
            return;
        }
        if ("st_relearn".equals(id)) { InputWatcher.get().relearn(); toast("Press A then X"); return; }
        if ("st_overlay_off".equals(id)) {
            theme.setOverlayEnabled(false);
            toast("Overlay closed · LT + RT to reopen");
            shutdown();
            return;
        }
        if ("st_reconnect".equals(id)) { reconnect(); return; }
        if ("st_disconnect".equals(id)) { mods.resetAllMods(); adb.disconnect(); toast("Disconnected"); updateConn(); return; }
    }

    private void copyCoords(boolean precise) {
        String s = precise ? mods.coordStringPrecise() : mods.coordString();
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("STRIPESADB", s));
            toast("Copied " + s);
        }
    }

    /* ───────────────────────────── pulse ping ───────────────────────────── */

    private void startPulse() {
        if (pulsing) { toast("Already pulsing"); return; }
        pulsing = true;
        toast("Pulse mode on");
        pulseThread = new Thread(new Runnable() {
            @Override public void run() {
                for (int i = 0; i < 10 && pulsing; i++) {
                    mods.sleepWifi(700);           // cut Wi-Fi for 0.7s
                    try { Thread.sleep(2200); } catch (InterruptedException e) { break; }
                }
                pulsing = false;
            }
        }, "delta-pulse");
        pulseThread.setDaemon(true);
        pulseThread.start();
    }

    private void stopPulse() {
        pulsing = false;
        if (pulseThread != null) pulseThread.interrupt();
        if (adb.isConnected()) adb.executeFast("svc wifi enable");
        toast("Pulse stopped");
    }

    /* ───────────────────────────── reconnect ───────────────────────────── */

    private void reconnect() {
        toast("Reconnecting");
        adb.disconnect();
        ui.postDelayed(new Runnable() { @Override public void run() {
            adb.connect(new AdbManager.ConnectionCallback() {
                @Override public void onConnected() {
                    ui.post(new Runnable() { @Override public void run() {
                        toast("ADB connected");
                        updateConn();
                        InputWatcher.get().reset();
                        InputWatcher.get().start(adb);
                        props.reapplyAll();
                        mods.reapplyWorldScale();
                    }});
                }
                @Override public void onDisconnected(String reason) {
                    ui.post(new Runnable() { @Override public void run() {
                        toast("ADB failed");
                        updateConn();
                    }});
                }
            });
        }}, 450);
    }

    /* ───────────────────────────── settings backends ───────────────────────────── */

    private boolean uiToggleState(Feature f) {
        String id = f.id;
        if ("st_onehand".equals(id)) return theme.featureOn(id, false);
        if ("st_compact".equals(id)) return theme.compact();
        if ("st_chips".equals(id))   return theme.inputChips();
        if ("st_outline".equals(id)) return theme.outlineVisible();
        if ("st_outline_anim".equals(id)) return theme.outlineAnimated();
        if ("st_title_anim".equals(id)) return theme.titleAnimated();
        if ("st_coords".equals(id))  return theme.coordsVisible();
        return theme.featureOn(id, f.defOn);
    }

    private void setUiToggle(Feature f, boolean on) {
        String id = f.id;
        if ("st_onehand".equals(id)) { theme.setFeatureOn(id, on); renderTab(); return; }
        if ("st_compact".equals(id)) { theme.setCompact(on); applyUiPrefs(); renderTab(); return; }
        if ("st_chips".equals(id))   { theme.setInputChips(on); applyUiPrefs(); renderTab(); return; }
        if ("st_outline".equals(id)) { theme.setOutlineVisible(on); applyTheme(); return; }
        if ("st_outline_anim".equals(id)) { theme.setOutlineAnimated(on); applyTheme(); return; }
        if ("st_title_anim".equals(id)) { theme.setTitleAnimated(on); applyTheme(); return; }
        if ("st_coords".equals(id))  { theme.setCoordsVisible(on); applyTheme(); return; }
        theme.setFeatureOn(id, on);
    }

    private int uiChoiceState(Feature f) {
        String id = f.id;
        if ("st_mod_button".equals(id)) {
            int c = theme.featureChoice(id, 1);
            if (c > 5) c = 1;
            return c;
        }
        if ("st_onehand_hand".equals(id)) return theme.featureChoice(id, 0);
        if ("st_theme".equals(id))        return theme.index();
        if ("st_font".equals(id))         return theme.font();
        if ("st_size".equals(id))         return theme.sizeIndex();
        if ("st_open".equals(id))         return theme.openAnim();
        if ("st_close".equals(id))        return theme.closeAnim();
        if ("st_trans".equals(id))        return theme.transition();
        if ("st_speed".equals(id))        return theme.speedIndex();
        return theme.featureChoice(id, f.def);
    }

    private void setUiChoice(Feature f, int v) {
        String id = f.id;
        if ("st_onehand_hand".equals(id)) { theme.setFeatureChoice(id, v); renderTab(); return; }
        if ("st_theme".equals(id))        { theme.setIndex(v); applyTheme(); renderTab(); return; }
        if ("st_font".equals(id))         { theme.setFont(v); applyUiPrefs(); rebuildAll(); return; }
        if ("st_size".equals(id))         { theme.setSizeIndex(v);
                                            if (added) try { wm.updateViewLayout(root, params()); } catch (Exception ignored) {} return; }
        if ("st_open".equals(id))         { theme.setOpenAnim(v); return; }
        if ("st_close".equals(id))        { theme.setCloseAnim(v); return; }
        if ("st_trans".equals(id))        { theme.setTransition(v); playTransition(); return; }
        if ("st_speed".equals(id))        { theme.setSpeedIndex(v); return; }
        theme.setFeatureChoice(id, v);
    }

    /** Rebuild all the sidebar and content so font and layout changes flow in. */
    private void rebuildAll() {
        int keep = currentTab;
        buildTabs();
        applyTheme();
        currentTab = keep;
        refreshTabStyles();
        contentTitle.setText(Feature.TAB_NAMES[keep]);
        renderTab();
    }

    /* ───────────────────────────── info ───────────────────────────── */

    private String infoValue(String key) {
        if ("st_i_conn".equals(key))     return adb.isConnected() ? "connected" : "offline";
        if ("st_i_firing".equals(key))   return mods.firingNow();
        if ("st_i_headlock".equals(key)) return mods.headlockActive() ? "ON (mod firing)" : "off";
        if ("st_i_input".equals(key))    return mods.lastInput();
        if ("st_i_armed".equals(key))    return mods.activeSummary();
        if ("sp_i_coords".equals(key))    return mods.coordString();
        if ("sp_i_precise".equals(key))   return mods.coordStringPrecise();
        if ("sp_i_dir".equals(key))       return mods.directionLabel();
        if ("sp_i_state".equals(key))     return mods.firing("stumpsim") ? ("walking " + mods.directionLabel()) : "hold RT or LT";
        if ("pl_i_scale".equals(key))     return mods.scaleStatus();
        if ("pl_i_how".equals(key))       return "shrinks world, no headlock";
        if ("op_i_net".equals(key))       return "drops YOUR link, they see lag";
        if ("op_i_pulse".equals(key))     return pulsing ? "pulsing" : "idle";
        if ("st_i_count".equals(key))    return Feature.featureCount() + " features";
        if ("st_i_build".equals(key))    return "STRIPESADB // GT MENU";
        return "";
    }

    private HeadTracker head;

    @Override public void onPosition(final float x, final float y, final float z) {
        if (!added || !theme.coordsVisible()) return;
        ui.post(new Runnable() { @Override public void run() {
            if (!added) return;
            float hx = 0, hy = 0, hz = 0;
            if (theme.headTracking() && head.isRunning()) { hx = head.getX(); hy = head.getY(); hz = head.getZ(); }
            coordsText.setText(String.format(Locale.US, "%.2f, %.2f, %.2f", x + hx, y + hy, z + hz));
            if (theme.headTracking() && head.isRunning())
                headText.setText(head.headString());
            dirText.setText(mods.directionLabel());
        }});
    }

    @Override public void onModsChanged() {}
    @Override public void onNotice(final String msg) { ui.post(new Runnable() { @Override public void run() { toast(msg); }}); }
    @Override public void onStick(float lx, float ly, float rx, float ry) {}

    private void startInfoTicker() { ui.postDelayed(infoTicker, 350); }

    /* ───────────────────────────── transitions ───────────────────────────── */

    private void playTransition() {
        int dur = theme.durationMs();
        contentArea.animate().cancel();
        resetContent();
        switch (theme.transition()) {
            case 1: // fade
                contentArea.setAlpha(0f);
                contentArea.animate().alpha(1f).setDuration(dur).start();
                break;
            case 2: // slide
                contentArea.setAlpha(0f);
                contentArea.setTranslationX(dp(26));
                contentArea.animate().alpha(1f).translationX(0).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(1.8f)).start();
                break;
            case 3: // zoom
                contentArea.setAlpha(0f);
                contentArea.setScaleX(0.94f); contentArea.setScaleY(0.94f);
                contentArea.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(1.8f)).start();
                break;
            case 4: // flip up, tilt back then drop into place
                contentArea.setAlpha(0f);
                contentArea.setRotationX(-40f);
                contentArea.setCameraDistance(8000 * getResources().getDisplayMetrics().density);
                contentArea.animate().alpha(1f).rotationX(0f).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(1.8f)).start();
                break;
            case 5: // flip turn, swing the page around its spine
                contentArea.setAlpha(0f);
                contentArea.setRotationY(-32f);
                contentArea.setCameraDistance(8000 * getResources().getDisplayMetrics().density);
                contentArea.animate().alpha(1f).rotationY(0f).setDuration(dur)
                        .setInterpolator(new OvershootInterpolator(1.1f)).start();
                break;
            case 6: // drop, falls from above and settles with a little bounce
                contentArea.setAlpha(0f);
                contentArea.setTranslationY(dp(-22));
                contentArea.animate().alpha(1f).translationY(0).setDuration(dur)
                        .setInterpolator(new OvershootInterpolator(1.3f)).start();
                break;
            case 7: // stagger, settings flow in one by one
                contentArea.setAlpha(1f);
                stagger(dur);
                break;
            case 8: // push, the page surges in to fill the panel
                contentArea.setAlpha(0f);
                contentArea.setScaleX(1.08f); contentArea.setScaleY(1.08f);
                contentArea.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(2.0f)).start();
                break;
            case 9: // none, instant swap, no motion
                contentArea.setAlpha(1f);
                break;
            case 0: default: // rise
                contentArea.setAlpha(0f);
                contentArea.setTranslationY(dp(9));
                contentArea.animate().alpha(1f).translationY(0).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(1.8f)).start();
                break;
        }
    }

    /** Lift the first rows into place one after another. */
    private void stagger(int dur) {
        int n = contentArea.getChildCount(),
            cap = Math.min(n, 14);
        for (int i = 0; i < n; i++) {
            View c = contentArea.getChildAt(i);
            c.animate().cancel();
            if (i >= cap) { c.setAlpha(1f); c.setTranslationY(0); continue; }
            c.setAlpha(0f);
            c.setTranslationY(dp(11));
            c.animate().alpha(1f).translationY(0)
                    .setStartDelay(i * 20L)
                    .setDuration(dur)
                    .setInterpolator(new DecelerateInterpolator(1.7f)).start();
        }
    }

    private void resetContent() {
        contentArea.setTranslationX(0); contentArea.setTranslationY(0);
        contentArea.setScaleX(1); contentArea.setScaleY(1);
        contentArea.setRotationX(0); contentArea.setRotationY(0);
        contentArea.setAlpha(1f);
        for (int i = 0; i < contentArea.getChildCount(); i++) {
            View c = contentArea.getChildAt(i);
            c.animate().cancel();
            c.setAlpha(1f); c.setTranslationY(0);
        }
    }

    /* ───────────────────────────── open / close ───────────────────────────── */

    /** Put the card back to rest so the next open animates from a clean slate. */
    private void resetCard() {
        card.setTranslationX(0);
        card.setTranslationY(0);
        card.setRotation(0);
        card.setRotationX(0);
        card.setRotationY(0);
        card.setScaleX(1f);
        card.setScaleY(1f);
        card.setAlpha(1f);
    }

    public void show() {
        if (root == null || !Settings.canDrawOverlays(this)) return;
        if (!theme.overlayEnabled()) return;   // stays silent while the toggle is off
        card.animate().cancel();
        animatingOut = false;
        if (!added) {
            try {
                wm.addView(root, params());
                added = true;
            } catch (Exception e) {
                return;
            }
        }
        int dur = theme.durationMs();
        float dens = getResources().getDisplayMetrics().density;

        // Always settle the card back to rest before animating in, otherwise a
        // previous transform interpolates into the new one and the open looks
        // wrong/uneven. Every path below starts from this identity state.
        resetCard();

        switch (theme.openAnim()) {
            case 13: // bounce, flick open with a little overshoot
                card.setAlpha(0f);
                card.setScaleX(0.55f); card.setScaleY(0.55f);
                card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(dur + 90)
                        .setInterpolator(new OvershootInterpolator(3.2f)).setListener(null).start();
                break;
            case 11: // spin, twist in with a reel of the card
                card.setAlpha(0f);
                card.setRotation(-40f);
                card.setScaleX(0.7f); card.setScaleY(0.7f);
                card.animate().alpha(1f).rotation(0f).scaleX(1f).scaleY(1f).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(2f)).setListener(null).start();
                break;
            case 12: // compress, squeeze in from a narrow sliver
                card.setAlpha(0f);
                card.setScaleX(0.2f);
                card.animate().alpha(1f).scaleX(1f).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(2f)).setListener(null).start();
                break;
            case 6: // sweep right, swipe in from the left edge
                card.setAlpha(0f);
                card.setTranslationX(dp(-120));
                card.animate().alpha(1f).translationX(0).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(2f)).setListener(null).start();
                break;
            case 10: // fall, drop from above with a little soft landing
                card.setAlpha(0f);
                card.setTranslationY(dp(-130));
                card.animate().alpha(1f).translationY(0).setDuration(dur)
                        .setInterpolator(new OvershootInterpolator(1.2f)).setListener(null).start();
                break;
            case 14: // none, pop straight in
                card.setAlpha(1f);
                break;
            case 8: // flip up, spin up from horizontal on the x axis
                card.setCameraDistance(9000 * dens);
                card.setAlpha(0f);
                card.setRotationX(90f);
                card.animate().alpha(1f).rotationX(0f).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(1.7f)).setListener(null).start();
                break;
            case 9: // flip turn, spin in from edge-on on the y axis like a door
                card.setCameraDistance(9000 * dens);
                card.setAlpha(0f);
                card.setRotationY(-90f);
                card.animate().alpha(1f).rotationY(0f).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(1.7f)).setListener(null).start();
                break;
            case 7: // grow, scale up from half size
                card.setAlpha(0f);
                card.setScaleX(0.55f); card.setScaleY(0.55f);
                card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(2f)).setListener(null).start();
                break;
            case 3: // rise, swing up from the bottom edge
                card.setAlpha(0f);
                card.setTranslationY(dp(80));
                card.animate().alpha(1f).translationY(0).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(2f)).setListener(null).start();
                break;
            case 4: // drop, swing down from the top edge
                card.setAlpha(0f);
                card.setTranslationY(dp(-80));
                card.animate().alpha(1f).translationY(0).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(2f)).setListener(null).start();
                break;
            case 5: // sweep, sweep in from the right
                card.setAlpha(0f);
                card.setTranslationX(dp(120));
                card.animate().alpha(1f).translationX(0).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(2f)).setListener(null).start();
                break;
            case 1: // flip up, tilt in on the x axis
                card.setCameraDistance(8000 * dens);
                card.setAlpha(0f);
                card.setRotationX(-55f);
                card.animate().alpha(1f).rotationX(0f).setDuration(dur)
                        .setInterpolator(new DecelerateInterpolator(1.8f)).setListener(null).start();
                break;
            case 2: // fade, ease in with no motion at all
                card.setAlpha(0f);
                card.animate().alpha(1f).setDuration(dur).setListener(null).start();
                break;
            case 0: // zoom, scale up with a slight overshoot
            default:
                card.setAlpha(0f);
                card.setScaleX(0.9f); card.setScaleY(0.9f);
                card.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(dur)
                        .setInterpolator(new OvershootInterpolator(1.4f)).setListener(null).start();
                break;
        }
    }

    public void hideAnimated() {
        if (!added || root == null || animatingOut) return;
        animatingOut = true;
        int dur = theme.durationMs();
        float dens = getResources().getDisplayMetrics().density;

        android.animation.AnimatorListenerAdapter end = new android.animation.AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(android.animation.Animator a) { detach(); }
            @Override public void onAnimationCancel(android.animation.Animator a) { detach(); }
        };

        switch (theme.closeAnim()) {
            case 1: // flips over, fold up onto itself
                card.setCameraDistance(8000 * dens);
                card.animate().alpha(0f).scaleX(0.86f).scaleY(0.86f).rotationX(-60f).translationY(dp(55)).setDuration(dur)
                        .setInterpolator(new AnticipateInterpolator(0.9f)).setListener(end).start();
                break;
            case 2: // fades away completely
                card.animate().alpha(0f).setDuration(dur).setListener(end).start();
                break;
            case 3: // rises off the top, up and away
                card.animate().alpha(0f).translationY(dp(-110)).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.6f)).setListener(end).start();
                break;
            case 4: // drops off the bottom
                card.animate().alpha(0f).translationY(dp(110)).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.6f)).setListener(end).start();
                break;
            case 5: // slides off to the left side of the screen
                card.animate().alpha(0f).translationX(dp(-140)).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.6f)).setListener(end).start();
                break;
            case 6: // slides off to the right side of the screen
                card.animate().alpha(0f).translationX(dp(140)).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.6f)).setListener(end).start();
                break;
            case 8: // drop, lay it over flat on its top edge
                card.setCameraDistance(9000 * dens);
                card.animate().alpha(0f).rotationX(90f).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.6f)).setListener(end).start();
                break;
            case 9: // flip, spin it around and away on the y axis
                card.setCameraDistance(9000 * dens);
                card.animate().alpha(0f).rotationY(90f).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.6f)).setListener(end).start();
                break;
            case 10: // fall, drop away with a slight tilt
                card.animate().alpha(0f).translationY(dp(170)).rotation(6f).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.9f)).setListener(end).start();
                break;
            case 11: // spin, reel away on a rotation
                card.animate().alpha(0f).rotation(40f).scaleX(0.6f).scaleY(0.6f).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.5f)).setListener(end).start();
                break;
            case 12: // compress, collapse into a vanishing sliver
                card.animate().alpha(0f).scaleX(0.15f).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.6f)).setListener(end).start();
                break;
            case 13: // bounce, flinch away with a little overshoot
                card.animate().alpha(0f).scaleX(1.15f).scaleY(1.15f).setDuration(dur)
                        .setInterpolator(new AnticipateInterpolator(1.2f)).setListener(end).start();
                break;
            case 14: // none, pop straight off
                detach();
                break;
            case 0: // shrink back slightly, then fade out
                card.animate().alpha(0f).scaleX(0.88f).scaleY(0.88f).setDuration(dur)
                        .setInterpolator(new AnticipateInterpolator(1.0f)).setListener(end).start();
                break;
            case 7: // shrink away to half size
            default:
                card.animate().alpha(0f).scaleX(0.5f).scaleY(0.5f).setDuration(dur)
                        .setInterpolator(new AccelerateInterpolator(1.5f)).setListener(end).start();
                break;
        }
    }

    private void detach() {
        animatingOut = false;
        if (!added) return;
        try { wm.removeView(root); } catch (Exception ignored) {}
        added = false;
        resetCard();
    }

    private void toast(String msg) {
        try { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); } catch (Exception ignored) {}
    }

    @Override public void onDestroy() {
        InputWatcher.get().removeListener(this);
        ui.removeCallbacks(infoTicker);
        pulsing = false;
        if (mods != null) mods.resetAllMods();
        if (head != null) head.stop();
        detach();
        instance = null;
        super.onDestroy();
    }

    /* ───────────────────────────── chord ───────────────────────────── */

    private boolean chordL, chordR, chordLG, chordRG;
    private boolean chordLatched;

    @Override
    public void onButton(String action, boolean down) {
        if ("left_trigger".equals(action)) chordL = down;
        else if ("right_trigger".equals(action)) chordR = down;
        else if ("left_grip".equals(action)) chordLG = down;
        else if ("right_grip".equals(action)) chordRG = down;
        else return;

        boolean both;
        if (theme.featureOn("st_onehand", false)) {
            // One whole side chords the menu on its own.
            boolean left = theme.featureChoice("st_onehand_hand", 0) == 0;
            both = left ? (chordL && chordLG) : (chordR && chordRG);
        } else {
            // Otherwise both triggers and both grips must be held at once.
            both = chordL && chordR && chordLG && chordRG;
        }

        if (both) {
            if (!chordLatched) {
                chordLatched = true;
                if (!overlayOpen) {
                    overlayOpen = true;
                    ui.post(new Runnable() { @Override public void run() { show(); overlayOpen = added; } });
                } else {
                    overlayOpen = false;
                    ui.post(new Runnable() { @Override public void run() { hideAnimated(); } });
                }
            }
        } else {
            chordLatched = false;
        }
    }
}
