package standin;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the web server software in front of the app's servers (its backend and the
 * speed-test server): HTTP/1.1 on 127.0.0.1, plain or over TLS, one request per connection, and a
 * record of every request it was sent. It is written on plain sockets, not on
 * com.sun.net.httpserver, because the backend acknowledges an uploaded row range in the reason
 * phrase of the status line (CEHTTPUtils reads getReasonPhrase()), which com.sun.net.httpserver
 * always writes as "OK".
 */
public class Http implements Closeable {

    public interface Handler {
        void handle(Exchange x) throws IOException;
    }

    /** One request as received: the body is its text, or its size when it was only counted. */
    public static final class Received {
        public final String method, path, query, body;

        Received(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    public static final class Exchange {
        public final String method, path, query;
        final Map<String, String> headers;
        final InputStream body;
        final OutputStream out;
        String recorded = "";
        boolean sent;

        Exchange(String method, String target, Map<String, String> headers, InputStream body, OutputStream out) {
            int q = target.indexOf('?');
            this.method = method;
            this.path = q < 0 ? target : target.substring(0, q);
            this.query = q < 0 ? null : target.substring(q + 1);
            this.headers = headers;
            this.body = body;
            this.out = out;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** The first value of a query parameter, decoded; a parameter with no "=" gives "". */
        public String param(String name) {
            return formValue(query, name);
        }

        public String bodyText() throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = body.read(b)) != -1; ) {
                buf.write(b, 0, n);
            }
            recorded = buf.toString("UTF-8");
            return recorded;
        }

        /** Reads the body without keeping it and returns its size. */
        public long countBody() throws IOException {
            long total = 0;
            byte[] b = new byte[65536];
            try {
                for (int n; (n = body.read(b)) != -1; ) {
                    total += n;
                }
            } finally {
                recorded = total + " bytes";
            }
            return total;
        }

        public void respond(int status, String reason, String contentType, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            OutputStream o = respond(status, reason, contentType, bytes.length);
            o.write(bytes);
            o.flush();
        }

        public void json(int status, String json) throws IOException {
            respond(status, null, "application/json", json);
        }

        /** Sends the status line and headers; the caller writes exactly length bytes to the stream. */
        public OutputStream respond(int status, String reason, String contentType, long length) throws IOException {
            if (reason == null) {
                reason = REASONS.getOrDefault(status, "Status");
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
            if (contentType != null) {
                head.append("Content-Type: ").append(contentType).append("\r\n");
            }
            head.append("Content-Length: ").append(length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            sent = true;
            return !"HEAD".equals(method) ? out : new OutputStream() {
                @Override
                public void write(int b) {
                }

                @Override
                public void write(byte[] b, int off, int len) {
                }
            };
        }
    }

    private static final Map<Integer, String> REASONS = new HashMap<>();

    static {
        String[] reasons = {"200 OK", "400 Bad Request", "401 Unauthorized", "402 Payment Required", "403 Forbidden",
                "404 Not Found", "406 Not Acceptable"};
        for (String r : reasons) {
            REASONS.put(Integer.parseInt(r.substring(0, 3)), r.substring(4));
        }
    }

    private final ServerSocket server;
    private final Handler handler;
    private final List<Received> received = new ArrayList<>();

    public Http(int port, SSLContext tls, Handler handler) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        this.server = tls == null ? new ServerSocket(port, 50, local)
                : tls.getServerSocketFactory().createServerSocket(port, 50, local);
        this.handler = handler;
        Thread accept = new Thread(this::acceptLoop, "standin-http-" + server.getLocalPort());
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every request received so far, oldest first. */
    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "standin-conn-" + server.getLocalPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            InputStream body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                body = new Chunked(in);
            } else {
                body = new Limited(in, headers.containsKey("content-length") ? Long.parseLong(headers.get("content-length")) : 0);
            }
            Exchange x = new Exchange(requestLine[0], requestLine[1], headers, body, out);
            try {
                try {
                    handler.handle(x);
                } catch (RuntimeException e) {
                    // a body or query the handler could not read
                    if (!x.sent) {
                        x.respond(400, "Bad Request", "text/plain", String.valueOf(e));
                    }
                }
                if (!x.sent) {
                    x.respond(404, null, "text/plain", "Not found");
                }
                out.flush();
            } finally {
                synchronized (received) {
                    received.add(new Received(x.method, x.path, x.query, x.recorded));
                }
            }
        } catch (IOException e) {
            // the client went away (a speed test stops on its timer) or the TLS handshake failed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                break;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /** A value of an application/x-www-form-urlencoded string (a query or a form body). */
    static String formValue(String form, String name) {
        if (form == null) {
            return null;
        }
        try {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    private static final class Limited extends FilterInputStream {
        private long left;

        Limited(InputStream in, long length) {
            super(in);
            left = length;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) {
                left -= n;
            }
            return n;
        }
    }

    private static final class Chunked extends FilterInputStream {
        private long left;
        private boolean done;

        Chunked(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left == 0 && !done) {
                String size = readLine(in);
                int semi = size.indexOf(';');
                left = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (left == 0) {
                    done = true;
                    while (!readLine(in).isEmpty()) {
                        // trailers
                    }
                }
            }
            if (done) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n == -1) {
                throw new IOException("chunked body cut short");
            }
            left -= n;
            if (left == 0) {
                readLine(in);
            }
            return n;
        }
    }
}
