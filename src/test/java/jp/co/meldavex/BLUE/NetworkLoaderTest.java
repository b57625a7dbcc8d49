/*
 * Drives the engine's native network loader against servers on the loopback address, then checks
 * the single networkFinished line the engine logs for each loader id. A class-wide setup starts
 * one plain HTTP server and two HTTPS servers on free ports, and all three route to handle, which
 * echoes the request or serves bytes from the shared replies map. The retry test adds raw
 * ServerSocket servers on executor threads to break or stall a transfer. Each test issues load
 * calls, then polls finished, which pumps the main looper until EngineLog holds the line, and
 * compares it with strings built by start and failed. Because replies, range and the servers are
 * static, every test in the class shares them.
 */
package jp.co.meldavex.BLUE;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.meldavex.jet.JetJniLib;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The engine's HTTP fetch (JetJniLib.cppCreateNetworkLoader) against servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
// Conscrypt, which Robolectric puts first among the JVM's providers, breaks the JDK's TLS (its EC parameters
// reject the JDK's binary curves), so the https servers and the client's default factory could not start
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NetworkLoaderTest {
    /**
     * Maps a path to the body handle serves for it, for every path except /echo; tests fill it
     * before their loads, and nothing clears it, so entries stay for later tests.
     */
    static final Map<String, byte[]> replies = new HashMap<>();
    static HttpServer http;
    /**
     * https uses the context's default protocols, while tls11 shares the same context but its
     * configurator restricts the handshake to TLSv1.1.
     */
    static HttpsServer https, tls11;
    /**
     * Temporary directory holding the keystore and every file the loaders save or extract; each
     * test saves under its own subdirectory (z, s, p, f, r) so results cannot mix.
     */
    static File dir;
    /**
     * A new activity for each test; the retry test reads its connectivity service to hide and
     * restore the active network.
     */
    MainActivity activity;

    /** /echo answers what the request carried; other paths answer replies or 404. */
    static void handle(HttpExchange x) throws java.io.IOException {
        String p = x.getRequestURI().getPath();
        Headers h = x.getRequestHeaders();
        // For /echo the body is the method, raw query, Content-Type, Authorization, X-Game and
        // request body joined by '|', and a missing value prints as null, so a bare GET with
        // parameters k=v&x=1 echoes as GET|k=v&x=1|null|null|null| with an empty body at the end.
        byte[] body = !p.equals("/echo") ? replies.get(p) : String.join("|", x.getRequestMethod(),
                x.getRequestURI().getRawQuery(), h.getFirst("Content-Type"), h.getFirst("Authorization"),
                h.getFirst("X-Game"), new String(x.getRequestBody().readAllBytes())).getBytes();
        // Every answer, 404 included, carries this header so the tests can check that response
        // headers reach the engine.
        x.getResponseHeaders().add("X-Reply", "1");
        // A length of -1 tells the JDK server that no body follows, which the 404 needs; a found
        // body is sent with its exact length.
        x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) x.getResponseBody().write(body);
        x.close();
    }

    @BeforeClass
    public static void servers() throws Exception {
        // the JDK's TLS (SunJSSE, Conscrypt off) may speak TLSv1 and TLSv1.1, so only the filter can refuse them
        Security.setProperty("jdk.tls.disabledAlgorithms", "");
        dir = Files.createTempDirectory("net").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // self-signed certificate for 127.0.0.1, made now; the JDK's own TLS (SunJSSE) serves and trusts it
        File ks = new File(dir, "ks.p12");
        // waitFor keeps setup from reading the keystore until keytool has finished writing it.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                ks.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=t", "-ext", "san=ip:127.0.0.1")
                .inheritIO().start().waitFor();
        // The same store is the key source for the servers and the trust source for the client, so
        // the self-signed certificate is both presented and accepted.
        KeyStore store = KeyStore.getInstance(ks, "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(store);
        // Naming SunJSSE keeps the context on the JDK's provider whatever order the providers are
        // in.
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Any client connection that uses HttpsURLConnection's default factory now trusts the
        // self-signed certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        // speaks TLSv1.1 only
        tls11 = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls11.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters p) {
                // httpsGoesThroughFilteringSocket expects a loader pointed at this server to fail
                // with 940.
                p.setProtocols(new String[] {"TLSv1.1"});
            }
        });
        // All three servers share one handler on the root context, so any path reaches handle; the
        // ports chosen for port 0 are read back through getAddress.
        for (HttpServer s : new HttpServer[] {http, https, tls11}) {
            s.createContext("/", NetworkLoaderTest::handle);
            s.start();
        }
    }

    @AfterClass
    public static void stop() {
        // stop(0) closes each server at once without waiting for open exchanges.
        http.stop(0);
        https.stop(0);
        tls11.stop(0);
    }

    @Before
    public void launch() {
        activity = Launcher.start(MainActivity.class).get();
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a URL on the plain HTTP server's port, which is only known after setup.
     */
    static String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** The engine's call; user "user", password "pass", binary parameter name "data", auth header "Bearer t". */
    static void load(int id, int options, int retries, String url, String path, String key, String param,
            String... headers) {
        // Extra headers come flattened as name, value pairs and are split into two parallel arrays
        // of UTF-8 bytes; an odd trailing name is dropped by the integer halving.
        Object[] names = new Object[headers.length / 2], values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = b(headers[2 * i]);
            values[i] = b(headers[2 * i + 1]);
        }
        JetJniLib.cppCreateNetworkLoader(id, options, retries, 5, b(url), b(path), b("user"), b("pass"), b(key),
                b(param), b("data"), b("Bearer t"), names, values);
    }

    /** The engine's networkFinished line for the loader, waiting up to 15 s. */
    static String finished(int id) throws InterruptedException {
        // 1500 rounds of a 10 ms sleep give the 15 s; each round first runs the work posted to the
        // main thread, then returns the first logged networkFinished line for the id if there is
        // one.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : EngineLog.calls("networkFinished " + id)) return line;
            Thread.sleep(10);
        }
        throw new AssertionError("no networkFinished " + id);
    }

    /** Start of a networkFinished line: id, status, type 0, data as text, its length, retry count. */
    static String start(int id, int status, String data, int retries) {
        // An empty payload prints as "" while its length stays 0; for example start(7, 200, "ab",
        // 0) gives networkFinished 7 200 0 ab 2 0 followed by a space.
        return "networkFinished " + id + " " + status + " 0 " + (data.isEmpty() ? "\"\"" : data) + " "
                + data.length() + " " + retries + " ";
    }

    static String failed(int id, int status, int retries) {
        // A failed line is the start with no data followed by 0 and two empty lists, so failed(4,
        // 404, 0) is networkFinished 4 404 0 "" 0 0 0 [] [].
        return start(id, status, "", retries) + "0 [] []";
    }

    static byte[] aes(String text, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are zero-padded or cut to 16, giving AES-128 in ECB with PKCS5
        // padding; key1 has 4 bytes and 12 zeros follow.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(b(key), 16), "AES"));
        return c.doFinal(b(text));
    }

    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // Arguments alternate entry name and content, and the try block finishes the archive
            // before its bytes are taken.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(b(entries[i + 1]));
            }
        }
        return out.toByteArray();
    }

    @Test(timeout = 60000)
    public void getWithParametersReachesEngine() throws Exception {
        // With option 0 the test expects a GET that carries the parameters as the query and sends
        // no body.
        load(7, 0, 0, url("/echo"), "", "", "k=v&x=1");
        String line = finished(7);
        assertTrue(line, line.startsWith(start(7, 200, "GET|k=v&x=1|null|null|null|", 0)));
        // The JDK server stores header names with only the first letter capitalised, so X-Reply
        // arrives as X-reply; the last list must hold the status line.
        assertTrue(line, line.matches(".* \\d+ \\[.*X-reply.*\\] \\[.*HTTP/1.1 200 OK.*\\]"));
    }

    @Test(timeout = 60000)
    public void requestCarriesBodyAuthorizationAndHeaders() throws Exception {
        // POST, JSON, binary parameter name; basic auth wins over the Authorization header option
        load(1, 1 | 16384 | 2048 | 256 | 32768, 0, url("/echo"), "", "", "{\"a\":1}", "X-Game", "blue");
        // Option 32768 alone puts the auth-header argument into Authorization, as item 2 expects.
        load(2, 32768, 0, url("/echo"), "", "", "");
        // body AES-encrypted, then Base64-encoded
        load(3, 1 | 8 | 128, 0, url("/echo"), "", "key1", "hi");
        // Item 1's body is the parameter under the binary parameter name data, and X-Game arrives
        // from the extra header pair.
        assertTrue(finished(1).startsWith(start(1, 200,
                "POST|null|application/json|basic dXNlcjpwYXNz|blue|data={\"a\":1}", 0)));
        assertTrue(finished(2).startsWith(start(2, 200, "GET|null|null|Bearer t|null|", 0)));
        assertTrue(finished(3).startsWith(start(3, 200, "POST|null|application/x-www-form-urlencoded|null|null|"
                + new String(Base64.getEncoder().encode(aes("hi", "key1"))), 0)));
    }

    @Test(timeout = 60000)
    public void answerIsDecodedDecryptedOrUnzipped() throws Exception {
        // /aes is Base64 of the encrypted text; /zip holds the index pack.z, two files to extract
        // and a .c file; /slip has an entry climbing out of its folder; /bad is a lone '=' that
        // does not decode.
        replies.put("/aes", Base64.getEncoder().encode(aes("secret answer", "key1")));
        replies.put("/zip", zip("pack.z", "IDX", "b.txt", "B", "sub/c.txt", "C", "skip.c", "C"));
        replies.put("/plain", zip("d.txt", "D"));
        replies.put("/slip", zip("../evil.txt", "E"));
        replies.put("/bad", b("="));
        load(1, 4 | 64, 0, url("/aes"), "", "key1", "");
        load(2, 4 | 64, 0, url("/aes"), "", "key2", "");
        load(3, 64, 0, url("/bad"), "", "", "");
        // Loads 4, 5 and 7 save the ZIP at the given path and expect extraction into that path's
        // folder; load 6 gives a bare file name with no folder.
        load(4, 2 | 4096, 0, url("/zip"), dir + "/z/pack.zip", "", "");
        load(5, 2 | 4096, 0, url("/slip"), dir + "/s/slip.zip", "", "");
        load(6, 2, 0, url("/echo"), "noFolder", "", "");
        load(7, 2 | 4096, 0, url("/plain"), dir + "/p/plain.zip", "", "");
        assertTrue(finished(1).startsWith(start(1, 200, "secret answer", 0)));
        // wrong key, answer not Base64: no data, but the headers came
        assertTrue(finished(2).startsWith(start(2, 980, "", 0) + "0 [null"));
        // The lone '=' also gives no data but the headers, under its own code.
        assertTrue(finished(3).startsWith(start(3, 960, "", 0) + "0 [null"));
        // the .z index: its length, NUL, its bytes, then each extracted file but .z/.c, NUL-ended
        File txt = new File(dir + "/z", "b.txt"), sub = new File(dir + "/z/sub", "c.txt");
        byte[] index = b("3\0IDX" + txt.getPath() + "\0" + sub.getPath() + "\0");
        // A long binary payload is logged as 0x with its first 16 bytes in hex, then its size;
        // here those bytes are '3', NUL, I, D, X and the first 11 characters of b.txt's path.
        StringBuilder hex = new StringBuilder("0x");
        for (int i = 0; i < 16; i++) hex.append(String.format("%02x", index[i]));
        assertTrue(finished(4).startsWith("networkFinished 4 200 0 " + hex + "...(" + index.length + " bytes) "
                + index.length + " 0 "));
        assertEquals("B", Files.readString(txt.toPath()));
        assertEquals("C", Files.readString(sub.toPath()));
        // skip.c is written to disk but left out of the index, while pack.z serves as the index
        // and is never written.
        assertTrue(new File(dir + "/z", "skip.c").exists());
        assertFalse(new File(dir + "/z", "pack.z").exists());
        // The ../ entry makes load 5 fail with no data, and nothing lands in dir itself.
        assertEquals(failed(5, 920, 0), finished(5));
        assertFalse(new File(dir, "evil.txt").exists());
        assertEquals(failed(6, 970, 0), finished(6));
        // no .z index: extracted, with no data
        assertTrue(finished(7).startsWith(start(7, 200, "", 0)));
        assertEquals("D", Files.readString(new File(dir + "/p", "d.txt").toPath()));
    }

    /**
     * The 20 bytes serveBroken delivers across its two connections; the saved file must equal them
     * in full.
     */
    static final byte[] FILE = b("0123456789abcdefghij");
    /**
     * Range header of serveBroken's second request, written on its server thread and read by the
     * test after finished(3) returns.
     */
    static String range;

    /** First answer breaks (reset) after 8 of 20 bytes; the second serves the rest with 206 in two parts. */
    static void serveBroken(ServerSocket server, File saved) throws Exception {
        // try(server) closes the listening socket once both connections are served.
        try (server) {
            Socket s = server.accept();
            head(s);
            OutputStream out = s.getOutputStream();
            out.write(b("HTTP/1.1 200 OK\r\nContent-Length: 20\r\n\r\n01234567"));
            out.flush();
            // Waiting until 8 bytes are on disk makes the break come after a partial save, so the
            // retry has to resume rather than start over.
            await(saved, 8);
            // Linger on with timeout 0 makes close send a reset instead of a normal end, so the
            // client sees an error rather than a short body.
            s.setSoLinger(true, 0);
            s.close();
            s = server.accept();
            range = head(s);
            out = s.getOutputStream();
            // Content-Length 12 covers bytes 8 to 19, and the pause after 12 bytes are saved
            // splits the rest into two parts.
            out.write(b("HTTP/1.1 206 Partial Content\r\nContent-Length: 12\r\n\r\n89ab"));
            out.flush();
            await(saved, 12);
            Thread.sleep(100);
            out.write(b("cdefghij"));
            s.close();
        }
    }

    /** First answer stalls after half the ZIP; the second serves it whole, or from the Range asked with 206. */
    static void serveStalled(ServerSocket server, byte[] zip) throws Exception {
        // The stalled socket stays open inside the try until the second request has been served,
        // so the first transfer hangs instead of ending.
        try (server; Socket stalled = server.accept()) {
            head(stalled);
            stalled.getOutputStream().write(b("HTTP/1.1 200 OK\r\nContent-Length: " + zip.length + "\r\n\r\n"));
            // Only half the archive is sent and nothing follows, leaving the loader to time out on
            // its read.
            stalled.getOutputStream().write(zip, 0, zip.length / 2);
            Socket s = server.accept();
            String range = head(s);
            // A header like bytes=5- resumes from 5 with 206; with no Range the whole ZIP is sent
            // with 200, which is what test 5 expects.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            s.getOutputStream().write(b("HTTP/1.1 " + (from == 0 ? "200 OK" : "206 Partial Content")
                    + "\r\nContent-Length: " + (zip.length - from) + "\r\n\r\n"));
            s.getOutputStream().write(zip, from, zip.length - from);
            s.close();
        }
    }

    /** Until the loader has written the file up to length (at most 10 s). */
    static void await(File file, long length) throws InterruptedException {
        // 500 rounds of 20 ms give the 10 s; on timeout it returns silently and the caller goes
        // on.
        for (int i = 0; i < 500 && file.length() < length; i++) Thread.sleep(20);
    }

    /**
     * Reads request header lines up to the blank line and returns the text after "Range: ", or
     * null if none; the body is left unread.
     */
    static String head(Socket s) throws Exception {
        BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
        String range = null;
        for (String l; !(l = r.readLine()).isEmpty(); ) if (l.startsWith("Range: ")) range = l.substring(7);
        return range;
    }

    @Test(timeout = 60000)
    public void failuresGiveCodesAndNetworkErrorsRetry() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket broken = new ServerSocket(0, 2, local);
        File saved = new File(dir, "f/saved.bin");
        ExecutorService servers = Executors.newCachedThreadPool();
        servers.submit(() -> {
            serveBroken(broken, saved);
            return null;
        });
        ServerSocket stalled = new ServerSocket(0, 2, local);
        byte[] pack = zip("r.txt", "R");
        servers.submit(() -> {
            serveStalled(stalled, pack);
            return null;
        });
        // Binding a port and closing it at once gives an address where nothing listens, so every
        // connection attempt there fails.
        ServerSocket closed = new ServerSocket(0, 1, local);
        closed.close();

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, load 1 fails at once with retry count 0, even though 3 retries
        // were allowed.
        shadowOf(cm).setActiveNetworkInfo(null);
        load(1, 0, 3, url("/echo"), "", "", "");
        // The network is restored before the next load so that only load 1 sees it missing.
        shadowOf(cm).setActiveNetworkInfo(network);
        load(2, 0, 1, "http://127.0.0.1:" + closed.getLocalPort() + "/", "", "", "");
        load(3, 2, 1, "http://127.0.0.1:" + broken.getLocalPort() + "/f", saved.getPath(), "", "");
        load(4, 0, 0, url("/missing"), "", "", "");
        load(5, 2 | 4096, 1, "http://127.0.0.1:" + stalled.getLocalPort() + "/r", dir + "/r/pack.zip", "", "");

        assertEquals(failed(1, 950, 0), finished(1));
        assertEquals(failed(4, 404, 0), finished(4));
        // unreachable: tried once more after 5 s, then 950 with the retry count
        assertEquals(failed(2, 950, 2), finished(2));
        // broken transfer: after 5 s asks for the rest with Range, appends it to the file
        String line = finished(3);
        // Resuming with a Range request ends with status 206 and no data, because the body goes to
        // the file.
        assertTrue(line, line.startsWith(start(3, 206, "", 0)));
        assertTrue(line, Integer.parseInt(line.split(" ")[7]) >= 5000);
        // The resumed request starts at the 8 bytes already saved.
        assertEquals("bytes=8-20", range);
        assertArrayEquals(FILE, Files.readAllBytes(saved.toPath()));
        // Progress must reach 20 of 20, the whole file, and not only the 12 bytes of the second
        // answer.
        assertTrue(EngineLog.calls("networkProgress").toString(),
                EngineLog.calls("networkProgress").contains("networkProgress 3 20 20"));
        // stalled: the read times out after 5 s, and after 5 s more the ZIP comes again from its start
        assertTrue(finished(5).startsWith(start(5, 200, "", 0)));
        assertEquals("R", Files.readString(new File(dir + "/r", "r.txt").toPath()));
    }

    @Test(timeout = 60000)
    public void httpsGoesThroughFilteringSocket() throws Exception {
        // the platform's HTTPS client asks the socket for TLSv1 to TLSv1.2; the JDK's does so under https.protocols
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
        // Load 1 reaches the default server; load 2 can only negotiate TLSv1.1, and the test
        // expects the loader to refuse it with 940.
        load(1, 0, 0, "https://127.0.0.1:" + https.getAddress().getPort() + "/echo", "", "", "q=1");
        load(2, 0, 0, "https://127.0.0.1:" + tls11.getAddress().getPort() + "/echo", "", "", "");
        String line = finished(1);
        assertTrue(line, line.startsWith(start(1, 200, "GET|q=1|null|null|null|", 0)));
        assertEquals(failed(2, 940, 0), finished(2));
    }
}
