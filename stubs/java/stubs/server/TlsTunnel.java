// Stand-in for the app's back end (which cannot be had here): HTTPS for the hosts the code names (https://tutoring.example/...), as a proxy.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * An HTTPS proxy: answers CONNECT, ends TLS with the build's key or one made at start (keytool; a certificate for *.example), and passes the
 * plain requests on to the HTTP server. The app trusts that certificate through javax.net.ssl.trustStore (see
 * {@link StubServer#pointAppAtIt}).
 */
public final class TlsTunnel {
    static final String PASSWORD = "stubstore";
    /** One key for all tunnels of this JVM: a client that read the trust store once trusts each of them. */
    private static Path sharedKeyStore;
    final Path keyStore;
    private final ServerSocket server;
    private final SSLContext tls;
    private final int httpPort;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** The hosts (host:port) that clients asked to reach through this proxy. */
    final Set<String> reached = ConcurrentHashMap.newKeySet();

    public TlsTunnel(int httpPort) throws Exception {
        this.httpPort = httpPort;
        keyStore = keyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) { ks.load(in, PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = new ServerSocket();
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        pool.execute(this::accept);
    }

    private static synchronized Path keyStore() throws Exception {
        if (sharedKeyStore != null) return sharedKeyStore;
        String trusted = System.getProperty("javax.net.ssl.trustStore");   // the build's key (pom.xml), when there is one
        if (trusted != null && Files.exists(Path.of(trusted))) return sharedKeyStore = Path.of(trusted);
        Path keyStore = Files.createTempDirectory("stub-tls").resolve("stub.p12");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=stub.example",
                "-ext", "SAN=dns:tutoring.example,dns:*.example,dns:*.playback.example,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool: " + out);
        return sharedKeyStore = keyStore;
    }

    int port() { return server.getLocalPort(); }

    /** Points the app's HTTPS at this proxy and trusts its key. */
    public void pointAppAtIt() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(port()));
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                try {
                    pool.execute(() -> tunnel(s));
                } catch (RejectedExecutionException stopped) {
                    s.close();   // stopped meanwhile: the client hears so at once instead of waiting
                    return;
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String head = readHead(in);
            if (!head.startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Only CONNECT\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            reached.add(head.split(" ")[1]);
            c.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            c.getOutputStream().flush();
            try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(c, "127.0.0.1", c.getPort(), false);
                 Socket plain = new Socket("127.0.0.1", httpPort)) {
                secure.setUseClientMode(false);
                secure.startHandshake();
                pool.execute(() -> pump(plain, secure));
                pump(secure, plain);
            }
        } catch (IOException e) {
            System.out.println("[stub tls] " + e);
        }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) break;
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other side closed
        }
    }
}
