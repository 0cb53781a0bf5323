package com.cynorix.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PropManager {

    private final AdbManager adb;
    private final Theme theme;

    public PropManager(AdbManager adb, Theme theme) {
        this.adb = adb;
        this.theme = theme;
    }

    public boolean isOn(Feature f) {
        return theme.featureOn(f.id, f.defOn);
    }

    public int choiceOf(Feature f) {
        return theme.featureChoice(f.id, f.def);
    }

    /** Save a bool feature and send its command; the headlock features run
     *  their own scripts instead of a single setprop. */
    public void applyToggle(Feature f, boolean on) {
        theme.setFeatureOn(f.id, on);
        if ("new_long_arms".equals(f.id)) {
            if (on) {
                send("setprop debug.oculus.headlock.translation.z 0; setprop debug.oculus.headlock 0");
            } else {
                send("setprop debug.oculus.headlock -1; i=1; while [ $i -lt 125 ]; do setprop debug.oculus.headlock.translation.z -$(awk -v i=$i 'BEGIN {print i * 0.5}'); i=$((i + 1)); done; setprop debug.oculus.headlock.translation.z 1; setprop debug.oculus.headlock 3");
            }
            return;
        }
        if ("new_pull_fast".equals(f.id) || "new_pull_legit".equals(f.id)) {
            if (on) {
                send("setprop debug.oculus.headlock 1; i=1; while [ $i -lt 10 ]; do setprop debug.oculus.headlock.translation.z -$(awk -v i=$i 'BEGIN {print i * 0.75}'); i=$((i + 1)); done; setprop debug.oculus.headlock.translation.z 0; setprop debug.oculus.headlock 0");
            } else {
                send("setprop debug.oculus.headlock.translation.z 0; setprop debug.oculus.headlock 0");
            }
            return;
        }
        send("setprop " + f.prop + " " + (on ? f.onVal : f.offVal));
    }

    public void applyChoice(Feature f, int idx) {
        if (idx < 0 || f.values == null || idx >= f.values.length) return;
        theme.setFeatureChoice(f.id, idx);
        send("setprop " + f.prop + " " + f.values[idx]);
    }

    /** Fire a one-shot action command. */
    public void runAction(String command) {
        if (command != null) send(command);
    }

    private void send(String cmd) {
        if (!adb.isConnected()) return;   // ignored while disconnected
        adb.executeFast(cmd);
    }

    /** Re-apply every currently-active feature. */
    public void reapplyAll() {
        List<String> cmds = new ArrayList<String>();
        Set<String> done = new HashSet<String>();
        for (int t = 0; t < Feature.tabCount(); t++) {
            for (Feature f : Feature.tab(t)) {
                if ("new_long_arms".equals(f.id) && theme.featureOn(f.id, f.defOn)) {
                    cmds.add("setprop debug.oculus.headlock -1; i=1; while [ $i -lt 125 ]; do setprop debug.oculus.headlock.translation.z -$(awk -v i=$i 'BEGIN {print i * 0.5}'); i=$((i + 1)); done; setprop debug.oculus.headlock.translation.z 1; setprop debug.oculus.headlock 3");
                    continue;
                }
                // each toggle or choice id is handled once
                if (f.type == Feature.TOGGLE_PROP || f.type == Feature.CHOICE_PROP) {
                    if (!done.add(f.id)) continue;
                }
                if (f.type == Feature.TOGGLE_PROP) {
                    if (theme.featureOn(f.id, f.defOn)) cmds.add("setprop " + f.prop + " " + f.onVal);
                } else if (f.type == Feature.CHOICE_PROP) {
                    int c = theme.featureChoice(f.id, f.def);
                    if (c != f.def && f.values != null && c < f.values.length) {
                        cmds.add("setprop " + f.prop + " " + f.values[c]);
                    }
                }
            }
        }
        flush(cmds);
    }

    /** Neutralise EVERY feature regardless of saved state. */
    public void resetAll() {
        List<String> cmds = new ArrayList<String>();
        Set<String> done = new HashSet<String>();
        for (int t = 0; t < Feature.tabCount(); t++) {
            for (Feature f : Feature.tab(t)) {
                if (f.type == Feature.TOGGLE_PROP || f.type == Feature.CHOICE_PROP) {
                    if (!done.add(f.id)) continue;
                }
                if (f.type == Feature.TOGGLE_PROP) {
                    theme.setFeatureOn(f.id, false);
                    cmds.add("setprop " + f.prop + " " + f.offVal);
                } else if (f.type == Feature.CHOICE_PROP) {
                    theme.setFeatureChoice(f.id, f.def);
                    if (f.values != null && f.def < f.values.length)
                        cmds.add("setprop " + f.prop + " " + f.values[f.def]);
                }
            }
        }
        cmds.add("setprop debug.oculus.headlock.translation.x 0");
        cmds.add("setprop debug.oculus.headlock.translation.y 0");
        cmds.add("setprop debug.oculus.headlock.translation.z 0");
        cmds.add("setprop debug.oculus.headlock.rotation.x 0");
        cmds.add("setprop debug.oculus.headlock.rotation.y 0");
        cmds.add("setprop debug.oculus.headlock.rotation.z 0");
        cmds.add("setprop debug.oculus.headlock 0");
        cmds.add("setprop debug.oculus.ipd 0.0640");
        cmds.add("setprop debug.oculus.vertOffsetMeters 0.0000");
        cmds.add("setprop debug.oculus.horizOffsetMeters 0.0000");
        flush(cmds);
    }

    /** Send the batch joined with ';', at most 12 commands per call. */
    private void flush(List<String> cmds) {
        if (!adb.isConnected() || cmds.isEmpty()) return;
        StringBuilder joined = new StringBuilder();
        int count = 0;
        for (int i = 0; i < cmds.size(); i++) {
            if (count > 0) joined.append(';');
            joined.append(cmds.get(i));
            count++;
            if (count >= 12) {
                adb.executeFast(joined.toString());
                joined.setLength(0);
                count = 0;
            }
        }
        if (count > 0) adb.executeFast(joined.toString());
    }
}
