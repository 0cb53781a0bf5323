/*
 * Runs the headset program from stubs/headset as a separate JVM with both ports given as 0. A
 * daemon thread reads its merged output to learn the ADB and pairing ports it bound. Tests inspect
 * the headset in three ways: files in its state directory, such as props and battery_level; the
 * commands it prints with a "$ " prefix; and controller lines appended to the events file. stop
 * must be called to end the process and its children.
 */
package com.cynorix.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The headset stand-in of stubs/headset, started as the README starts it, on free loopback ports. */
final class HeadsetProcess {
    /**
     * The pairing code passed on the command line; the wireless debugging test expects a pairing
     * with any other code to be refused.
     */
    static final String CODE = "246810";
    final int port, pairPort;
    final File state;
    /**
     * Every output line, appended by the reader thread while tests read the list; copy-on-write
     * lets them iterate without locking.
     */
    final List<String> output = new CopyOnWriteArrayList<>();
    private final Process process;

    HeadsetProcess(boolean trustAny) throws Exception {
        state = Files.createTempDirectory("headset").toFile();
        // Uses the java binary of the JVM running the tests, launched directly on the single
        // source file.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/headset/Headset.java", "--port", "0", "--pair-port", "0", "--code", CODE,
                "--state", state.getPath()));
        // Without this flag the headset accepts the app's key only after a pairing with CODE.
        if (trustAny) cmd.add("--trust-any");
        // stderr is merged into stdout so one reader sees every line and neither pipe fills up
        // unread.
        process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        final CountDownLatch started = new CountDownLatch(1);
        // Written by the reader thread before countDown and read after await, which orders the
        // writes before the reads.
        final int[] ports = new int[2];
        Thread t = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                Pattern p = Pattern.compile("adb on .*:(\\d+), pairing on .*:(\\d+)");
                for (String line; (line = r.readLine()) != null; ) {
                    Matcher m = p.matcher(line);
                    // The first line of the form "adb on host:N, pairing on host:M" supplies both
                    // ports. Every line, including that one, is still kept in output.
                    if (m.find()) { ports[0] = Integer.parseInt(m.group(1)); ports[1] = Integer.parseInt(m.group(2)); started.countDown(); }
                    output.add(line);
                }
            } catch (IOException ignored) {}
        });
        // Daemon, so a read blocked on a live process does not keep the test JVM running.
        t.setDaemon(true);
        t.start();
        // On timeout the exception message carries all output so far.
        if (!started.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("headset stand-in did not start: " + output);
        port = ports[0];
        pairPort = ports[1];
    }

    String prop(String name) { return file("props/" + name); }

    String file(String name) {
        // Returns the text trimmed, or null when the file is missing or unreadable, so a waitFor
        // on it keeps polling until the headset writes it.
        try { return new String(Files.readAllBytes(new File(state, name).toPath()), StandardCharsets.UTF_8).trim(); }
        catch (IOException e) { return null; }
    }

    /** the commands that the stand-in ran, in order */
    List<String> commands() {
        List<String> out = new ArrayList<>();
        // A caller can take the size before an action and use subList after it to isolate the
        // commands that action caused.
        for (String l : output) if (l.startsWith("$ ")) out.add(l.substring(2));
        return out;
    }

    /** a controller line, such as "EV_KEY BTN_TR2 DOWN", from a device */
    void event(String device, String what) throws IOException {
        // Appends a line such as "/dev/input/event3: EV_KEY BTN_A DOWN". Per the sync note in the
        // overlay test, only lines written after getevent starts reach the app.
        Files.write(new File(state, "events").toPath(), ("/dev/input/" + device + ": " + what + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }

    void stop() {
        // Descendants are killed too, not only the top JVM process.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }
}
