package com.cynorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start on Robolectric, its host here: it does the launcher's part and no more.
 *  It creates MainActivity as Android's launcher does, starts OverlayService when the activity
 *  asks for it, and prints what the main screen shows. Run by the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        TextView status = main.findViewById(R.id.adbStatus);
        // the ADB link connects in the background at launch
        for (int i = 0; i < 200 && status.getText().toString().endsWith("connecting..."); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(OverlayService.class, service).create().startCommand(0, 1);
            System.out.println("[started OverlayService]");
        }
        System.out.println("---- main screen ----");
        print(main.getWindow().getDecorView());
        System.out.println("---------------------");
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0) t = "[" + ((TextView) v).getHint() + "]";
            System.out.println("  " + t);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
