// Part of the stand-in for the shop's API server, which can't be had here (see stubs/server/README.md).
package com.melvorio.stub;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

/**
 * Stand-in for the shop's API servers. The app reaches it as an HTTP proxy: plain requests arrive
 * with an absolute URI, https ones as CONNECT host:443, after which it speaks TLS with its own
 * certificate (shop.p12) and serves the same routes. Runs alone: java -cp DIR com.melvorio.stub.ShopServer [port].
 */
public final class ShopServer {
    static final String KEY_PASS = "melvorio";
    private static ShopServer forTests;

    private final ServerSocket socket;
    private final SSLContext tls;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "shop-stub");
        t.setDaemon(true);
        return t;
    });
    private final Store store;
    private final Api api;

    public ShopServer(int port, InetAddress bind) throws Exception {
        Path dir = dataDir();
        store = new Store(dir);
        api = new Api(store);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("shop.p12"))) { ks.load(in, KEY_PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASS.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        socket = new ServerSocket(port, 50, bind);
        Thread t = new Thread(this::acceptLoop, "shop-stub-accept");
        t.setDaemon(true);
        t.start();
    }

    /** The folder holding seed.json, shop.p12 and img/: property melvorio.stub.dir, else stubs/server below the working or a parent folder. */
    static Path dataDir() {
        String p = System.getProperty("melvorio.stub.dir");
        if (p != null) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            if (Files.exists(d.resolve("stubs/server/seed.json"))) return d.resolve("stubs/server");
            if (Files.exists(d.resolve("seed.json"))) return d;
        }
        throw new IllegalStateException("stubs/server/seed.json not found; set -Dmelvorio.stub.dir");
    }

    public int port() { return socket.getLocalPort(); }
    public Store store() { return store; }
    /** The last SMS code "sent" to this phone, or null. */
    public String lastSmsCode(String phone) { return store.lastSmsCode(phone); }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        ShopServer s = new ShopServer(port, null);
        System.out.println("Shop stand-in listening on port " + s.port() + " (use it as HTTP proxy: http://127.0.0.1:" + s.port() + ")");
        Thread.currentThread().join();
    }

    /**
     * Starts the stand-in once (per class loader) on a free loopback port and points this JVM at it:
     * proxy properties for http and https, and a default SSL socket factory that trusts exactly its certificate.
     */
    public static synchronized ShopServer startForTests() {
        if (forTests != null) { forTests.pointJvmHere(); return forTests; }
        try {
            setUpJsse();
            forTests = new ShopServer(0, InetAddress.getLoopbackAddress());
            forTests.pointJvmHere();
            return forTests;
        } catch (Exception e) {
            throw new IllegalStateException("shop stand-in did not start", e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes cannot
     * initialise through it (EC parameters of binary curves): they are initialised once without it.
     */
    private static void setUpJsse() throws Exception {
        Provider[] all = Security.getProviders();
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < all.length; i++)
            if (all[i].getClass().getName().toLowerCase(Locale.ROOT).contains("conscrypt")) { at.add(i); Security.removeProvider(all[i].getName()); }
        try {
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(null, null, null);
            c.createSSLEngine().closeOutbound();
        } finally {
            for (int i : at) Security.insertProviderAt(all[i], i + 1);
        }
    }

    private void pointJvmHere() {
        String port = String.valueOf(port());
        for (String s : new String[]{"http", "https"}) {
            System.setProperty(s + ".proxyHost", "127.0.0.1");
            System.setProperty(s + ".proxyPort", port);
        }
        System.setProperty("http.nonProxyHosts", "");
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(dataDir().resolve("shop.p12"))) { ks.load(in, KEY_PASS.toCharArray()); }
            X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("shop-stub", cert);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            Set<String> names = new HashSet<>();
            for (List<?> san : cert.getSubjectAlternativeNames()) names.add(String.valueOf(san.get(1)));
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> names.contains(host));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                pool.execute(() -> serve(c));
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    public void stop() throws IOException { socket.close(); pool.shutdownNow(); }

    /** One client connection: plain requests, or a CONNECT followed by TLS. */
    private void serve(Socket c) {
        try (Socket sock = c) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            String tlsHost = null;
            while (true) {
                String line = readLine(in);
                if (line == null || line.isEmpty()) return;
                String[] rl = line.split(" ");
                Map<String, String> h = new HashMap<>();
                for (String l; (l = readLine(in)) != null && !l.isEmpty(); ) {
                    int k = l.indexOf(':');
                    if (k > 0) h.put(l.substring(0, k).trim().toLowerCase(Locale.ROOT), l.substring(k + 1).trim());
                }
                if (rl[0].equals("CONNECT")) {
                    out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    String host = rl[1].replaceAll(":\\d+$", "");
                    SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(sock, host, sock.getPort(), false);
                    ssl.setUseClientMode(false);
                    ssl.startHandshake();
                    in = new BufferedInputStream(ssl.getInputStream());
                    out = ssl.getOutputStream();
                    tlsHost = host;
                    continue;
                }
                if ("100-continue".equalsIgnoreCase(h.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, h);
                String target = rl.length > 1 ? rl[1] : "/";
                String host = h.getOrDefault("host", tlsHost == null ? "" : tlsHost).replaceAll(":\\d+$", "");
                if (target.matches("(?i)https?://.*")) {
                    int p = target.indexOf('/', target.indexOf("//") + 2);
                    host = target.substring(target.indexOf("//") + 2, p < 0 ? target.length() : p).replaceAll(":\\d+$", "");
                    target = p < 0 ? "/" : target.substring(p);
                }
                if (tlsHost == null) store.plainPaths.add(target.replaceAll("\\?.*", "").replaceAll("/+", "/"));
                Api.Reply r = api.handle(rl[0], host, target, h.getOrDefault("content-type", ""), body);
                boolean close = "close".equalsIgnoreCase(h.get("connection")) || "close".equalsIgnoreCase(h.get("proxy-connection"));
                String head = "HTTP/1.1 " + r.status + (r.status == 200 ? " OK" : " Error") + "\r\nAccess-Control-Allow-Origin: *\r\nContent-Type: " + r.type
                        + "\r\nContent-Length: " + r.body.length + "\r\nConnection: " + (close ? "close" : "keep-alive") + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                if (!rl[0].equals("HEAD")) out.write(r.body);
                out.flush();
                if (close) return;
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int ch;
        while ((ch = in.read()) != -1 && ch != '\n') if (ch != '\r') b.write(ch);
        return ch == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> h) throws IOException {
        if ("chunked".equalsIgnoreCase(h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes(n));
            while (!readLine(in).isEmpty()) { }
            return b.toByteArray();
        }
        String len = h.get("content-length");
        return len == null ? new byte[0] : in.readNBytes(Integer.parseInt(len.trim()));
    }
}
