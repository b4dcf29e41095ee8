/*
 * Stand-in for the HTTP gateway that PollHttpIrc talks to (the real gateway can't be had here): a
 * small working relay between HTTP polls and IRC servers, listening on 127.0.0.1 only.
 *
 *   java stubs/HttpGateway.java <port>
 *
 * GET ?command=CONNECT&data=<host>:<port>   opens a connection to that IRC server; answers the
 *                                           session id on the first line, then what the server sent
 * GET ?command=FC&l=..&s=..&j=..&f=..&data=  the same, and the gateway itself sends the login lines
 *                                           l; after the server's 001 the commands of the script s
 *                                           (';'), a JOIN for each channel of j (',') and ISON for f
 * POST "SR\r\n<session id>\r\n<lines>"     sends the lines, answers the lines received since the
 *                                           last poll
 * GET ?command=DISCONNECT&sessionid=..      closes the session
 *
 * A failure answers "$ERROR$" on a line, then the reason. Bytes pass through unchanged.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

public class HttpGateway {

    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public HttpGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        for (Session session : sessions.values()) {
            session.close();
        }
    }

    public static void main(String[] args) throws IOException {
        HttpGateway gateway = new HttpGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HTTP gateway on http://127.0.0.1:" + gateway.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                poll(new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1), answer);
            } else {
                command(query(exchange.getRequestURI().getRawQuery()), answer);
            }
        } catch (IOException | RuntimeException e) {
            answer.reset();
            answer.write(("$ERROR$\n" + e.getMessage() + "\n").getBytes(ISO_8859_1));
        }
        byte[] body = answer.toByteArray();
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), ISO_8859_1));
                }
            }
        }
        return values;
    }

    private void command(Map<String, String> q, ByteArrayOutputStream answer) throws IOException {
        String command = q.getOrDefault("command", "");
        if (command.equals("DISCONNECT")) {
            Session session = sessions.remove(q.getOrDefault("sessionid", ""));
            if (session == null) {
                throw new IOException("unknown session");
            }
            session.close();
            return;
        }
        if (!command.equals("CONNECT") && !command.equals("FC")) {
            throw new IOException("unknown command " + command);
        }
        String data = q.getOrDefault("data", "");
        int colon = data.lastIndexOf(':');
        if (colon < 0) {
            throw new IOException("no server in " + data);
        }
        List<String> afterWelcome = new ArrayList<>();
        if (command.equals("FC")) {
            for (String line : split(q.get("s"), ";")) {
                afterWelcome.add(line);
            }
            for (String channel : split(q.get("j"), ",")) {
                afterWelcome.add("JOIN " + channel);
            }
            List<String> friends = split(q.get("f"), ",");
            if (!friends.isEmpty()) {
                afterWelcome.add("ISON " + String.join(" ", friends));
            }
        }
        Session session = new Session(data.substring(0, colon), Integer.parseInt(data.substring(colon + 1).trim()),
                afterWelcome);
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, session);
        if (command.equals("FC")) {
            session.send(split(q.get("l"), "\n"));
        }
        answer.write((id + "\n").getBytes(ISO_8859_1));
        answer.write(session.take());
    }

    private void poll(String body, ByteArrayOutputStream answer) throws IOException {
        String[] parts = body.split("\r\n", 3);
        if (parts.length < 2 || !parts[0].equals("SR")) {
            throw new IOException("not a poll");
        }
        Session session = sessions.get(parts[1].trim());
        if (session == null) {
            throw new IOException("unknown session " + parts[1].trim());
        }
        try {
            List<String> lines = new ArrayList<>();
            for (String line : (parts.length > 2 ? parts[2] : "").split("\n")) {
                line = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
            session.send(lines);
            answer.write(session.take());
        } catch (IOException e) {
            sessions.remove(parts[1].trim());
            session.close();
            throw e;
        }
    }

    /**
     * The trimmed, non-empty pieces of a text.
     */
    private static List<String> split(String text, String separator) {
        List<String> pieces = new ArrayList<>();
        if (text != null) {
            for (String piece : text.split(separator)) {
                if (!piece.trim().isEmpty()) {
                    pieces.add(piece.trim());
                }
            }
        }
        return pieces;
    }

    /**
     * One relayed connection: what the IRC server sends is kept until the next poll takes it.
     */
    private static class Session {
        private final Socket socket;
        private final OutputStream out;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private List<String> afterWelcome;
        private boolean closed;

        Session(String host, int port, List<String> afterWelcome) throws IOException {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            out = socket.getOutputStream();
            this.afterWelcome = afterWelcome;
            Thread reader = new Thread(this::read, "gateway " + host + ":" + port);
            reader.setDaemon(true);
            reader.start();
        }

        private void read() {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            try {
                InputStream in = socket.getInputStream();
                int b;
                while ((b = in.read()) != -1) {
                    synchronized (this) {
                        received.write(b);
                    }
                    if (b != '\n') {
                        line.write(b);
                        continue;
                    }
                    String[] words = new String(line.toByteArray(), ISO_8859_1).trim().split(" ");
                    line.reset();
                    if (words.length > 1 && words[1].equals("001") && afterWelcome != null) {
                        send(afterWelcome);
                        afterWelcome = null;
                    }
                }
            } catch (IOException e) {
                // the connection ended; the next poll after the last lines reports it
            }
            synchronized (this) {
                closed = true;
            }
        }

        synchronized void send(List<String> lines) throws IOException {
            for (String line : lines) {
                out.write((line + "\r\n").getBytes(ISO_8859_1));
            }
            out.flush();
        }

        /**
         * The complete lines received since the last call; an ended connection with nothing left
         * is an error.
         */
        synchronized byte[] take() throws IOException {
            byte[] all = received.toByteArray();
            int end = all.length;
            while (end > 0 && all[end - 1] != '\n') {
                end--;
            }
            if (end == 0 && closed) {
                throw new IOException("the IRC server closed the connection");
            }
            received.reset();
            received.write(all, end, all.length - end);
            byte[] lines = new byte[end];
            System.arraycopy(all, 0, lines, 0, end);
            return lines;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
