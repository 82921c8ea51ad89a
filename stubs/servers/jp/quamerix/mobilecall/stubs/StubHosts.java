/*
 * Hosting for the stand-in servers (ApiServer for api.example, StringsServer for strings.example)
 * under the app's own URLs, from the JVM side only: one loopback HTTPS server holds both, with a
 * certificate for both names made by the JDK's keytool and trusted by this JVM, and a loopback
 * CONNECT proxy, set as the default ProxySelector for just those two hosts, tunnels to it.
 * start() must run before the app first builds its OkHttpClient.
 */
package jp.quamerix.mobilecall.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubHosts {

    private static final String PASSWORD = "stubhosts";
    public static final ApiServer api = new ApiServer();
    public static final StringsServer strings = new StringsServer();
    private static final ExecutorService threads = Executors.newCachedThreadPool();
    private static int serverPort;

    public static synchronized void start() throws Exception {
        if (serverPort != 0) {
            return;
        }
        File store = new File("target/stub-hosts.p12");
        if (!store.isFile()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-storetype", "PKCS12", "-keyalg", "EC", "-alias", "stubhosts", "-dname", "CN=api.example",
                    "-ext", "SAN=dns:api.example,dns:strings.example", "-validity", "3650",
                    "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Under Robolectric this puts Conscrypt first among the providers before the JDK's TLS runs.
        ssl.createSSLEngine();

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/", api);
        server.createContext("/api/message/", strings);
        server.setExecutor(threads);
        server.start();
        serverPort = server.getAddress().getPort();

        final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        threads.execute(() -> {
            while (true) {
                try {
                    Socket client = proxy.accept();
                    threads.execute(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        final SocketAddress proxyAddress = proxy.getLocalSocketAddress();
        final ProxySelector original = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if ("api.example".equals(host) || "strings.example".equals(host)) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, proxyAddress));
                }
                return original != null ? original.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Answers one CONNECT request and pipes the tunnel to the HTTPS server both ways. */
    private static void tunnel(Socket client) {
        try (Socket c = client; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), serverPort)) {
            InputStream in = c.getInputStream();
            int last4 = 0;
            while (last4 != 0x0d0a0d0a) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                last4 = (last4 << 8) | b;
            }
            OutputStream out = c.getOutputStream();
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            threads.execute(() -> pipe(upstream, c));
            pipe(c, upstream);
        } catch (IOException e) {
            // the tunnel ends with either side
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed
        } finally {
            try {
                to.shutdownOutput();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
