// Stand-in for the game's rank server, which cannot be had here: a plain HTTP server that keeps
// the scores in memory per game id and answers IntegralClient's upload and query requests in the
// form its parser reads. Every request it serves is printed, decoded, on standard output.
// Start: java stubs/RankServer.java 8080   (listens on 127.0.0.1)

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RankServer {

    private static final String FAILED = "<SUCCESS>0</SUCCESS>";
    // game id -> {name, score} rows, best score first
    private static final Map<String, List<String[]>> scores = new HashMap<>();

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/integral/", exchange -> {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            out.println(params);
            byte[] body = answer(params).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(body);
            }
        });
        server.start();
        out.println("rank server on 127.0.0.1:" + args[0]);
    }

    /**
     * upload keeps the score and answers the uploader's rank, the number of scores and the best
     * pagesize rows; query answers pagesize rows from row (page - 1) * 5 + 1 on, with rank 0.
     */
    static synchronized String answer(Map<String, String> params) {
        try {
            String game = params.get("gameid");
            int pageSize = Integer.parseInt(params.get("pagesize"));
            if (game == null || game.isEmpty() || pageSize < 1) {
                return FAILED;
            }
            List<String[]> list = scores.computeIfAbsent(game, key -> new ArrayList<>());
            int rank = 0;
            int first = 0;
            if ("upload".equals(params.get("type"))) {
                int score = Integer.parseInt(params.get("integral"));
                rank = 1;
                while (rank <= list.size() && Integer.parseInt(list.get(rank - 1)[1]) >= score) {
                    rank++;
                }
                list.add(rank - 1, new String[] {params.get("realname"), String.valueOf(score)});
            } else if ("query".equals(params.get("type"))) {
                // IntegralClient sends page = rank / 5 + 1, so a page here is a block of 5 rows.
                first = (Integer.parseInt(params.get("page")) - 1) * 5;
            } else {
                return FAILED;
            }
            StringBuilder answer = new StringBuilder("<SUCCESS>1</SUCCESS><HIGHSCORE>").append(rank).append('|').append(list.size());
            for (int i = first; i < Math.min(list.size(), first + pageSize); i++) {
                answer.append('$').append(i + 1).append('|').append(list.get(i)[0]).append('|').append(list.get(i)[1]);
            }
            return answer.append("</HIGHSCORE>").toString();
        } catch (RuntimeException e) {
            return FAILED;
        }
    }
}
