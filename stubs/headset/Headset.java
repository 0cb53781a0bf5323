/*
 * Stand-in for the VR headset that the app runs on: its adbd (wireless debugging, as after
 * `adb tcpip 5555`), its wireless-debugging pairing port, its shell, its system properties and
 * its controllers. The real device is not rebuilt; this lets the app's code run here.
 *
 *   java stubs/headset/Headset.java [--port 5555] [--pair-port 37000] [--code 123456]
 *        [--trust-any] [--state DIR] [--bin stubs/headset/bin]
 *
 * It listens on loopback only. The ADB port speaks the ADB wire protocol (CNXN, AUTH, OPEN, OKAY,
 * WRTE, CLSE): it trusts a key that paired with the right code, or any key with --trust-any (a
 * user tapping Allow). `shell:CMD` runs CMD under sh, `shell:` alone is an interactive sh fed from
 * the stream. The tools in stubs/headset/bin (setprop, getprop, getevent, am, monkey, svc,
 * dumpsys) come first on that shell's PATH; they keep their state in the state folder, whose
 * file `events` is what getevent streams: append controller lines to it. The pairing port answers
 * the app's pairing stand-in (stubs/java/adbpairing) with a plain line protocol instead of TLS and
 * SPAKE2. Every command that it runs is printed.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class Headset {

    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int VERSION = 0x01000000, MAX_DATA = 4096;
    /** DER prefix of a SHA-1 DigestInfo (PKCS #1): adbd signs the token as if it were a SHA-1 digest */
    static final byte[] SHA1_PREFIX = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    static final SecureRandom RANDOM = new SecureRandom();
    static final Set<String> trusted = ConcurrentHashMap.newKeySet();
    static File state, bin, keysFile;
    static String code;
    static boolean trustAny;

    public static void main(String[] args) throws Exception {
        int port = 5555, pairPort = 37000;
        code = String.format("%06d", RANDOM.nextInt(1000000));
        bin = new File("stubs/headset/bin");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--pair-port": pairPort = Integer.parseInt(args[++i]); break;
                case "--code": code = args[++i]; break;
                case "--trust-any": trustAny = true; break;
                case "--state": state = new File(args[++i]); break;
                case "--bin": bin = new File(args[++i]); break;
                default: System.err.println("unknown option " + args[i]); System.exit(2);
            }
        }
        if (state == null) state = Files.createTempDirectory("headset").toFile();
        new File(state, "props").mkdirs();
        File events = new File(state, "events");
        events.createNewFile();
        keysFile = new File(state, "adb_keys");
        if (keysFile.exists()) trusted.addAll(Files.readAllLines(keysFile.toPath()));

        InetAddress lo = InetAddress.getLoopbackAddress();
        ServerSocket adb = new ServerSocket(port, 50, lo);
        ServerSocket pairing = new ServerSocket(pairPort, 50, lo);
        System.out.println("headset: adb on " + lo.getHostAddress() + ":" + adb.getLocalPort()
                + ", pairing on " + lo.getHostAddress() + ":" + pairing.getLocalPort() + ", pairing code " + code);
        System.out.println("headset: state in " + state + ", controller lines go to " + events);
        System.out.flush();
        new Thread(() -> accept(pairing, true), "pairing").start();
        accept(adb, false);
    }

    static void accept(ServerSocket server, boolean pairing) {
        while (true) {
            try {
                Socket s = server.accept();
                new Thread(() -> {
                    try (s) { if (pairing) pair(s); else new Link(s).run(); }
                    catch (IOException e) { /* the peer went away */ }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** "PAIR <code> <base64 key>" -> OK with the right code, FAIL otherwise */
    static void pair(Socket s) throws IOException {
        String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
        String[] p = line == null ? new String[0] : line.split(" ");
        boolean ok = p.length == 3 && p[0].equals("PAIR") && p[1].equals(code);
        if (ok) trust(new String(Base64.getDecoder().decode(p[2]), StandardCharsets.UTF_8));
        log(ok ? "pairing accepted" : "pairing refused: wrong code");
        s.getOutputStream().write((ok ? "OK\n" : "FAIL\n").getBytes(StandardCharsets.UTF_8));
    }

    static void trust(String key) throws IOException {
        key = key.replace("\0", "").trim();
        if (trusted.add(key)) Files.write(keysFile.toPath(), (key + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static synchronized void log(String s) { System.out.println(s); System.out.flush(); }

    /** "BASE64 user@host": ADB's key layout is 64 little-endian words of the modulus after two
     *  words (length, n0inv), then 64 words of R^2 mod n, then the exponent */
    static boolean verify(String key, byte[] token, byte[] sig) {
        try {
            byte[] raw = Base64.getDecoder().decode(key.split(" ")[0]);
            ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            int words = b.getInt(0);
            byte[] mod = Arrays.copyOfRange(raw, 8, 8 + words * 4);
            for (int i = 0; i < mod.length / 2; i++) { byte t = mod[i]; mod[i] = mod[mod.length - 1 - i]; mod[mod.length - 1 - i] = t; }
            int exponent = b.getInt(8 + words * 8);
            PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, mod), BigInteger.valueOf(exponent)));
            Signature v = Signature.getInstance("NONEwithRSA");
            v.initVerify(pk);
            v.update(SHA1_PREFIX);
            v.update(token);
            return v.verify(sig);
        } catch (Exception e) {
            return false;
        }
    }

    /** One ADB connection. */
    static class Link {
        final DataInputStream in;
        final OutputStream out;
        final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
        int nextId = 1;
        byte[] token;
        boolean online;

        Link(Socket s) throws IOException {
            in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
        }

        synchronized void send(int cmd, int arg0, int arg1, byte[] data) throws IOException {
            int sum = 0;
            for (byte x : data) sum += x & 0xff;
            ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(sum).putInt(~cmd);
            out.write(h.array());
            out.write(data);
            out.flush();
        }

        void newToken() throws IOException {
            token = new byte[20];
            RANDOM.nextBytes(token);
            send(AUTH, 1, 0, token);
        }

        void online() throws IOException {
            online = true;
            log("adb: device online");
            send(CNXN, VERSION, MAX_DATA, "device::ro.product.model=headset;\0".getBytes(StandardCharsets.UTF_8));
        }

        void run() throws IOException {
            try {
                while (true) {
                    byte[] head = new byte[24];
                    in.readFully(head);
                    ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                    int cmd = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt(), len = h.getInt();
                    byte[] data = new byte[len];
                    in.readFully(data);
                    if (cmd == CNXN) newToken();
                    else if (cmd == AUTH && arg0 == 2) {
                        boolean ok = false;
                        for (String k : trusted) ok |= verify(k, token, data);
                        if (ok) online(); else newToken();
                    } else if (cmd == AUTH && arg0 == 3) {
                        String key = new String(data, StandardCharsets.UTF_8).replace("\0", "").trim();
                        if (trustAny || trusted.contains(key)) { trust(key); online(); }
                        else { log("adb: refused an unknown key"); return; }
                    } else if (!online) return;
                    else if (cmd == OPEN) open(arg0, new String(data, StandardCharsets.UTF_8).replace("\0", ""));
                    else if (cmd == OKAY) { Stream s = streams.get(arg1); if (s != null) s.ready.release(); }
                    else if (cmd == WRTE) {
                        Stream s = streams.get(arg1);
                        if (s != null) { s.input(data); send(OKAY, arg1, arg0, new byte[0]); }
                    } else if (cmd == CLSE) { Stream s = streams.remove(arg1); if (s != null) s.kill(); }
                }
            } finally {
                for (Stream s : streams.values()) s.kill();
            }
        }

        void open(int remote, String service) throws IOException {
            if (!service.startsWith("shell:")) { send(CLSE, 0, remote, new byte[0]); return; }
            String cmd = service.substring(6);
            log(cmd.isEmpty() ? "$ sh  (interactive)" : "$ " + cmd);
            ProcessBuilder pb = cmd.isEmpty() ? new ProcessBuilder("sh") : new ProcessBuilder("sh", "-c", cmd);
            pb.redirectErrorStream(true);
            pb.environment().put("PATH", bin.getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
            pb.environment().put("HEADSET_STATE", state.getAbsolutePath());
            Process p = pb.start();
            if (!cmd.isEmpty()) p.getOutputStream().close();
            int local = nextId++;
            Stream s = new Stream(this, local, remote, p, cmd.isEmpty());
            streams.put(local, s);
            send(OKAY, local, remote, new byte[0]);
            new Thread(s::pump).start();
        }
    }

    /** One shell stream: its output goes back in WRTE messages, each waiting for the OKAY. */
    static class Stream {
        final Link link;
        final int local, remote;
        final Process process;
        final boolean interactive;
        final Semaphore ready = new Semaphore(1);
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Stream(Link link, int local, int remote, Process process, boolean interactive) {
            this.link = link; this.local = local; this.remote = remote;
            this.process = process; this.interactive = interactive;
        }

        void input(byte[] data) {
            try {
                if (interactive) {
                    pending.write(data);
                    String text = pending.toString(StandardCharsets.UTF_8);
                    int nl;
                    while ((nl = text.indexOf('\n')) >= 0) { log("$ " + text.substring(0, nl)); text = text.substring(nl + 1); }
                    pending.reset();
                    pending.write(text.getBytes(StandardCharsets.UTF_8));
                }
                process.getOutputStream().write(data);
                process.getOutputStream().flush();
            } catch (IOException e) { /* the shell has ended */ }
        }

        void pump() {
            byte[] buf = new byte[MAX_DATA];
            try (InputStream out = process.getInputStream()) {
                int n;
                while ((n = out.read(buf)) > 0) {
                    ready.acquire();
                    link.send(WRTE, local, remote, Arrays.copyOf(buf, n));
                }
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                // the connection or the process went away
            }
            if (link.streams.remove(local) != null) {
                try { link.send(CLSE, local, remote, new byte[0]); } catch (IOException ignored) {}
            }
        }

        void kill() {
            process.descendants().forEach(ProcessHandle::destroy);
            process.destroy();
        }
    }
}
