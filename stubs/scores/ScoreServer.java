/*
 * Stand-in for the online score server, which is not to be had. Not part of the game JAR.
 * It answers the game's score request (BaseUrl + phone=...&score=...[&name=...]) on localhost, at the port that the
 * system property score.port names: it keeps the best score for each phone and the name when one is sent, and
 * answers "OK|" followed by rank|name|score triples, slot 0 for the calling phone and then the top ten. A request
 * without a phone or a score gets "ERROR". Nothing is kept across runs.
 * main starts it, then hands its arguments on to MicroEmulator's window (org.microemu.app.Main).
 */
package scores;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer {

    /** Each phone's best score, in the order the phones first submitted, so that equal scores keep that order. */
    private final Map<String, Integer> bestScores = new LinkedHashMap<String, Integer>();
    private final Map<String, String> names = new HashMap<String, String>();

    public static HttpServer start(int port) throws IOException {
        final ScoreServer scores = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/score", exchange -> scores.reply(exchange));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("score.port", 8642));
        org.microemu.app.Main.main(args);
    }

    private void reply(HttpExchange exchange) throws IOException {
        byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    synchronized String answer(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String phone = params.get("phone");
        int score;
        try {
            score = Integer.parseInt(params.get("score"));
        } catch (NumberFormatException e) {
            return "ERROR";
        }
        if (phone == null || phone.length() == 0) {
            return "ERROR";
        }

        bestScores.merge(phone, score, Math::max);
        if (params.containsKey("name")) {
            names.put(phone, params.get("name"));
        }

        List<String> ranking = new ArrayList<String>(bestScores.keySet());
        ranking.sort((a, b) -> bestScores.get(b) - bestScores.get(a));
        StringBuilder reply = new StringBuilder("OK");
        appendEntry(reply, ranking, phone);
        for (int i = 0; i < Math.min(10, ranking.size()); i++) {
            appendEntry(reply, ranking, ranking.get(i));
        }
        return reply.toString();
    }

    private void appendEntry(StringBuilder reply, List<String> ranking, String phone) {
        reply.append('|').append(ranking.indexOf(phone) + 1).append('|').append(names.getOrDefault(phone, "")).append('|').append(bestScores.get(phone));
    }
}
