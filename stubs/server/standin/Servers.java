package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts on 127.0.0.1 what stands in for the app's servers, and stops them: the backend over HTTP
 * (url_address = http://127.0.0.1:&lt;backendPort&gt;) and over HTTPS (https://ip_address for delivery
 * reports, and https url_address alike), and the speed-test server on 5551. HTTPS uses a
 * self-signed certificate for 127.0.0.1 made with the JDK's keytool at the first start;
 * {@link #trustCertificate()} makes this JVM trust it, as a device would once its CA is installed.
 */
public class Servers implements Closeable {

    private static final char[] PASSWORD = "standin".toCharArray();
    private static File keyStore;

    public final Backend backend = new Backend();
    public final Http backendHttp, backendHttps, speed;

    /**
     * backendPort 0 takes a free port; httpsPort 443 (needs root) lets ip_address be "127.0.0.1",
     * any other port makes it "127.0.0.1:&lt;port&gt;", and -1 starts no HTTPS; speedPort is 5551 for
     * the app, -1 for none.
     */
    public static Servers start(int backendPort, int httpsPort, int speedPort) throws IOException {
        return new Servers(backendPort, httpsPort, speedPort);
    }

    private Servers(int backendPort, int httpsPort, int speedPort) throws IOException {
        backendHttp = new Http(backendPort, null, backend);
        backendHttps = httpsPort < 0 ? null : new Http(httpsPort, tls(), backend);
        speed = speedPort < 0 ? null : new Http(speedPort, null,
                new SpeedServer(new File(System.getProperty("standin.videos", "stubs/server/videos")).getAbsoluteFile()));
    }

    /** http://127.0.0.1:port, the url_address for the backend over plain HTTP. */
    public String backendUrl() {
        return "http://127.0.0.1:" + backendHttp.port();
    }

    /** The ip_address (and secondary_ip) under which the app reaches https://&lt;it&gt;/service/deliveryreports. */
    public String deliveryReportHost() {
        return backendHttps.port() == 443 ? "127.0.0.1" : "127.0.0.1:" + backendHttps.port();
    }

    /** Every request the backend received, over HTTP and HTTPS, one a line. */
    public void writeReceived(PrintStream out) {
        for (Http server : new Http[] {backendHttp, backendHttps, speed}) {
            if (server != null) {
                for (Http.Received r : server.received()) {
                    out.println(server.port() + " " + r);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        for (Http server : new Http[] {backendHttp, backendHttps, speed}) {
            if (server != null) {
                server.close();
            }
        }
    }

    /**
     * Makes this JVM trust the stand-in's certificate, as a device does once its CA is installed:
     * the default trust store (read by TrustManagerFactory.init(null), as in
     * HTTPUtils.SSLSocketFactoryEx) becomes one holding only it, HttpsURLConnection's default socket
     * factory (HTTPUtils, and Apache's SSLSocketFactory.getSocketFactory()) trusts it, and the
     * device's AndroidCAStore (JSONParser) holds it.
     */
    public static void trustCertificate() throws IOException {
        try {
            KeyStore keys = load();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("standin", keys.getCertificate("standin"));
            File file = new File(keyStore.getPath() + ".trust");
            try (OutputStream out = new FileOutputStream(file)) {
                trust.store(out, PASSWORD);
            }
            file.deleteOnExit();
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            DeviceCaStore.install("standin", keys.getCertificate("standin"));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static SSLContext tls() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(load(), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The key and self-signed certificate for 127.0.0.1, made once per JVM. */
    private static synchronized KeyStore load() throws IOException, GeneralSecurityException {
        if (keyStore == null) {
            File file = File.createTempFile("standin", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost").redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = keytool.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) != -1; ) {
                    output.write(b, 0, n);
                }
            }
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keyStore = file;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD);
        }
        return keys;
    }

    /**
     * Runs the servers until standard input ends: [backendPort [httpsPort [speedPort]]], by
     * default a free port, 443 and 5551; then prints what they received.
     */
    public static void main(String[] args) throws IOException {
        int backendPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        int speedPort = args.length > 2 ? Integer.parseInt(args[2]) : 5551;
        try (Servers servers = start(backendPort, httpsPort, speedPort)) {
            System.out.println("url_address = " + servers.backendUrl());
            if (servers.backendHttps != null) {
                System.out.println("ip_address = secondary_ip = " + servers.deliveryReportHost()
                        + " (or url_address = https://" + servers.deliveryReportHost() + ")");
            }
            if (servers.speed != null) {
                System.out.println("speed test on http://127.0.0.1:" + servers.speed.port());
            }
            while (System.in.read() != -1) {
                // runs until end of input
            }
            servers.writeReceived(System.out);
        }
    }
}
