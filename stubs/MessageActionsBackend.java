/*
 * Stand-in for the messaging backend that takes the message notifications' actions: Like, Reply
 * and Mark as read, as MessageNotificationReceiver posts them. It is not the real backend. It
 * checks each action's fields, prints one line per accepted action and answers as a backend
 * would: 204 for an accepted action, 400 for a malformed one, 404 off its path.
 *
 * Start: java stubs/MessageActionsBackend.java <port>   (listens on 127.0.0.1 only)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MessageActionsBackend {
    private static final String PATH = "/api/native/message-actions";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                exchange.sendResponseHeaders(answer(exchange), -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + port);
    }

    private static int answer(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath())) return 404;
        if (!"POST".equals(exchange.getRequestMethod())) return 400;
        Map<String, String> body;
        try {
            body = parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException malformed) {
            return 400;
        }
        String action = body.getOrDefault("action", "");
        String token = body.getOrDefault("token", "");
        String reply = body.getOrDefault("reply", "");
        boolean accepted = !token.isEmpty()
                && (action.equals("like") || action.equals("read") || action.equals("reply") && !reply.isEmpty());
        if (!accepted) return 400;
        System.out.println(action + " " + token + (reply.isEmpty() ? "" : " " + reply));
        System.out.flush();
        return 204;
    }

    /** Reads a flat JSON object whose values are all strings. */
    private static Map<String, String> parseObject(String text) {
        Map<String, String> fields = new HashMap<>();
        int[] at = {0};
        expect(text, at, '{');
        if (peek(text, at) == '}') {
            at[0]++;
        } else {
            while (true) {
                String key = parseString(text, at);
                expect(text, at, ':');
                fields.put(key, parseString(text, at));
                if (peek(text, at) == '}') {
                    at[0]++;
                    break;
                }
                expect(text, at, ',');
            }
        }
        if (skipSpace(text, at[0]) != text.length()) throw new IllegalArgumentException("trailing text");
        return fields;
    }

    private static String parseString(String text, int[] at) {
        expect(text, at, '"');
        StringBuilder value = new StringBuilder();
        while (true) {
            if (at[0] >= text.length()) throw new IllegalArgumentException("unterminated string");
            char c = text.charAt(at[0]++);
            if (c == '"') return value.toString();
            if (c != '\\') {
                value.append(c);
                continue;
            }
            if (at[0] >= text.length()) throw new IllegalArgumentException("unterminated escape");
            char escaped = text.charAt(at[0]++);
            switch (escaped) {
                case 'b': value.append('\b'); break;
                case 'f': value.append('\f'); break;
                case 'n': value.append('\n'); break;
                case 'r': value.append('\r'); break;
                case 't': value.append('\t'); break;
                case 'u':
                    if (at[0] + 4 > text.length()) throw new IllegalArgumentException("short escape");
                    try {
                        value.append((char) Integer.parseInt(text.substring(at[0], at[0] + 4), 16));
                    } catch (NumberFormatException bad) {
                        throw new IllegalArgumentException("bad escape");
                    }
                    at[0] += 4;
                    break;
                default: value.append(escaped);
            }
        }
    }

    private static char peek(String text, int[] at) {
        at[0] = skipSpace(text, at[0]);
        if (at[0] >= text.length()) throw new IllegalArgumentException("unexpected end");
        return text.charAt(at[0]);
    }

    private static void expect(String text, int[] at, char wanted) {
        if (peek(text, at) != wanted) throw new IllegalArgumentException("expected " + wanted);
        at[0]++;
    }

    private static int skipSpace(String text, int at) {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        return at;
    }
}
