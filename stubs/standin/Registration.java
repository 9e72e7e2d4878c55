/*
 * Part of the stand-in for the client's backend server, not the real one. The HTTP registration
 * the client's AccountRegistrar uses, on a small hand-written HTTP/1.1 server (one request per
 * connection, every reply with Content-Length, header names sent exactly as written):
 *   GET /r                      -> body: absolute URL of /reg
 *   POST /reg (no "c" header)   -> header "sc: COOKIE", empty body
 *   POST /reg with "c: COOKIE"  -> form a=reg&l=..&e=USER&p=PASSWORD&ae=ALT or a=gen&l=..&d=DOMAIN&p=!
 *                                  (values URL-encoded), answer lines r=0|1|2, e=USER, p=PASSWORD
 * A cookie is good for one registration request; unknown cookie -> r=2.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Registration implements Runnable {
    private static final int MAX_BODY = 64 * 1024;
    private static final int MAX_COOKIES = 1000;
    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz23456789";

    private final Server server;
    private final ServerSocket socket;
    private final Set<String> cookies = new LinkedHashSet<String>();
    private final SecureRandom random = new SecureRandom();

    public Registration(Server server, ServerSocket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void start() {
        Thread t = new Thread(this, "http");
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        while (!this.socket.isClosed()) {
            try {
                final Socket client = this.socket.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        Registration.this.serve(client);
                    }
                }, "http-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!this.socket.isClosed()) {
                    Server.log("http accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = readLine(in)).length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            if (request.length < 2 || length < 0 || length > MAX_BODY) {
                reply(client.getOutputStream(), "400 Bad Request", null, "");
                return;
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            String method = request[0];
            String path = request[1];
            int at = path.indexOf("://");
            if (at >= 0) {
                int slash = path.indexOf('/', at + 3);
                path = slash < 0 ? "/" : path.substring(slash);
            }
            OutputStream out = client.getOutputStream();
            if (method.equals("GET") && path.equals("/r")) {
                String host = headers.get("host");
                if (host == null) {
                    host = client.getLocalAddress().getHostAddress() + ":" + client.getLocalPort();
                }
                Server.log("http GET /r from " + client.getRemoteSocketAddress());
                reply(out, "200 OK", null, "http://" + host + "/reg");
            } else if (method.equals("POST") && path.equals("/reg")) {
                String cookie = headers.get("c");
                if (cookie == null) {
                    reply(out, "200 OK", this.newCookie(), "");
                } else {
                    reply(out, "200 OK", null, this.register(cookie, Wire.utf8(body)));
                }
            } else {
                Server.log("http " + method + " " + path + ": not found");
                reply(out, "404 Not Found", null, "");
            }
        } catch (IOException | RuntimeException e) {
            Server.log("http error: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private String newCookie() {
        String cookie = this.randomText(20);
        synchronized (this.cookies) {
            if (this.cookies.size() >= MAX_COOKIES) {
                this.cookies.remove(this.cookies.iterator().next());
            }
            this.cookies.add(cookie);
        }
        Server.log("http cookie issued");
        return cookie;
    }

    private String register(String cookie, String form) throws IOException {
        synchronized (this.cookies) {
            if (!this.cookies.remove(cookie)) {
                Server.log("http register: unknown cookie");
                return "r=2";
            }
        }
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String action = values.get("a");
        String user;
        String password;
        if ("reg".equals(action)) {
            user = values.get("e") == null ? "" : values.get("e").toLowerCase(Locale.ROOT);
            password = values.get("p");
            if (user.startsWith("!") || user.length() == 0 || password == null || password.length() == 0) {
                Server.log("http register: bad form");
                return "r=2";
            }
            if (this.server.users().exists(user)) {
                Server.log("http register " + user + ": exists");
                return "r=1";
            }
        } else if ("gen".equals(action)) {
            String domain = values.get("d") == null ? "" : values.get("d");
            do {
                user = "!" + this.randomText(10) + domain;
            } while (this.server.users().exists(user));
            password = this.randomText(10);
        } else {
            Server.log("http register: unknown action " + action);
            return "r=2";
        }
        if (!this.server.users().add(user, password)) {
            Server.log("http register " + user + ": refused");
            return this.server.users().exists(user) ? "r=1" : "r=2";
        }
        this.server.users().setAddress(user, values.get("ae"));
        Server.log("http register " + user + ": created");
        return "r=0\r\ne=" + user + "\r\np=" + password;
    }

    private String randomText(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(LETTERS.charAt(this.random.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    /** Header line up to CRLF or LF, as ISO-8859-1; throws at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new IOException("connection closed in header");
            }
            if (line.size() > 8192) {
                throw new IOException("header line too long");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void reply(OutputStream out, String status, String cookie, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(status).append("\r\n");
        head.append("Content-Type: text/plain; charset=UTF-8\r\n");
        head.append("Content-Length: ").append(data.length).append("\r\n");
        if (cookie != null) {
            head.append("sc: ").append(cookie).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(data);
        out.flush();
    }
}
