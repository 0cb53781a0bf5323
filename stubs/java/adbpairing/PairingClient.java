/* Stand-in, app side, for the wireless-debugging pairing client: the real one speaks TLS with
 * SPAKE2, which no served package provides. This one speaks a plain line protocol with the
 * headset stand-in's pairing port (stubs/headset): "PAIR <code> <base64 public key>", answered
 * "OK" when the code is right and "FAIL" when it is not. */
package adbpairing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PairingClient {

    private PairingClient() {}

    /** Hand the public key and the pairing code to the pairing port; throws when refused. */
    public static void pair(String host, int port, String code, byte[] publicKey) throws IOException {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 4000);
            s.setSoTimeout(8000);
            OutputStream out = s.getOutputStream();
            out.write(("PAIR " + code + " " + Base64.getEncoder().encodeToString(publicKey) + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (!"OK".equals(answer)) throw new IOException("pairing refused");
        }
    }
}
