// Stand-in for the app's server (http:// + Options.getWebsite()), which can't be had here.
// It answers the app's requests on the JDK's own HTTP server from the catalogue in
// stubs/server/catalogue.txt, speaking the app's DES-framed protocol. The app reaches it
// through the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=<its port>.
// Run alone: java -cp target/test-classes shop.ShopServer [port]
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.imageio.ImageIO;

/**
 * Reads a pipe-separated catalogue into kinds, ranges, parts and picture colours, then answers
 * requests on a loopback JDK HttpServer once start has run, which stop needs first. The /msg1 path
 * returns the notice as plain text. The /reg-c1 path decrypts a registration ending in "99" and
 * keeps it under its third line. The /webcode-c1 path returns a four-digit code taken from a
 * counter for a matching part. The /supply-c1/ path lists a kind's ranges, or one range's parts.
 * Each known .jpg name gets a plain 64 by 64 picture in its colour. Bodies are DES-framed with a
 * key drawn from the encrypted length. Unmatched paths give 404, and decryption or runtime
 * failures give 400.
 */
public class ShopServer {
    public static final Path CATALOGUE = Paths.get("stubs/server/catalogue.txt");

    // what the catalogue holds; a test may change it as the shop's stock changes
    public String notice = "";
    public boolean chunked;  // a test may have the replies sent in chunks, with no length given
    public final Map<String, List<String>> ranges = new LinkedHashMap<>();  // kind -> range names
    public final Map<String, List<String[]>> parts = new HashMap<>();      // range short -> 9 fields each
    private final Map<String, Color> colours = new HashMap<>();            // picture name -> colour

    // the latest registration of each install id, as its lines
    public final Map<String, List<String>> registrations = new ConcurrentHashMap<>();

    private final AtomicInteger webCodes = new AtomicInteger(1000);
    private HttpServer http;

    public ShopServer(Path catalogue) throws IOException {
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "notice":
                    notice = f[1];
                    break;
                case "kind":
                    ranges.put(f[1], new ArrayList<>());
                    colours.put(f[1], Color.decode(f[2]));
                    break;
                case "range":
                    ranges.get(f[1]).add(f[2]);
                    parts.put(shortName(f[2]), new ArrayList<>());
                    colours.put(shortName(f[2]), Color.decode(f[3]));
                    break;
                case "part":
                    parts.get(shortName(f[1])).add(Arrays.copyOfRange(f, 2, 11));
                    break;
            }
        }
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static String shortName(String range) {
        return range.toLowerCase().replaceAll(" ", "");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
            if (answer == null) {
                status = 404;
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            answer = null;
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer == null || answer.length == 0 ? -1 : chunked ? 0 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer != null) {
                out.write(answer);
            }
        }
    }

    private byte[] answer(String path, byte[] body) throws GeneralSecurityException, IOException {
        if (path.equals("/msg1")) {
            return (notice + "\n").getBytes(StandardCharsets.UTF_8);
        }
        if (path.equals("/reg-c1")) {
            List<String> lines = Arrays.asList(decode(body));
            if (!lines.get(lines.size() - 1).equals("99")) {
                throw new IllegalArgumentException("no end marker");
            }
            registrations.put(lines.get(2), lines);
            System.out.println("registration: " + String.join(" | ", lines));
            return new byte[0];
        }
        if (path.equals("/webcode-c1")) {
            String[] asked = decode(body); // "", range, store, partNum
            for (String[] part : parts.getOrDefault(shortName(asked[1]), new ArrayList<>())) {
                if (part[2].equals(asked[2]) && part[3].equals(asked[3])) {
                    String code = String.format("%04d", webCodes.incrementAndGet() % 10000);
                    return encode(Arrays.asList(code, part[0], part[1], part[8]));
                }
            }
            return null;
        }
        if (path.startsWith("/supply-c1/")) {
            String[] asked = path.substring("/supply-c1/".length()).split("/");
            List<String> names = ranges.get(asked[0]);
            if (names == null) {
                return null;
            }
            List<String> lines = new ArrayList<>();
            if (asked.length == 1) {
                for (String name : names) {
                    lines.add(name);
                    lines.add(shortName(name));
                }
                return encode(lines);
            }
            for (String name : names) {
                if (shortName(name).equals(asked[1])) {
                    for (String[] part : parts.get(asked[1])) {
                        lines.addAll(Arrays.asList(part));
                    }
                    return encode(lines);
                }
            }
            return null;
        }
        if (path.endsWith(".jpg") && colours.containsKey(path.substring(1, path.length() - 4))) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(colours.get(path.substring(1, path.length() - 4)));
            graphics.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        }
        return null;
    }

    // the app's framing: DES keyed by the last 8 characters of "d!d!d!d!" and the encrypted length
    private static Cipher cipher(int mode, int encryptedLength) throws GeneralSecurityException {
        String keyText = "d!d!d!d!" + encryptedLength;
        keyText = keyText.substring(keyText.length() - 8);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(mode, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(keyText.getBytes(StandardCharsets.UTF_8))));
        return cipher;
    }

    static byte[] encode(List<String> lines) throws GeneralSecurityException {
        byte[] plain = (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);
        return cipher(Cipher.ENCRYPT_MODE, (plain.length / 8 + 1) * 8).doFinal(plain);
    }

    static String[] decode(byte[] body) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE, body.length).doFinal(body), StandardCharsets.UTF_8).split("\n");
    }

    public static void main(String[] args) throws IOException {
        int port = new ShopServer(CATALOGUE).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("shop server stand-in listening on 127.0.0.1:" + port);
    }
}
