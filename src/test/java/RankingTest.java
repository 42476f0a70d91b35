/*
 * Tests the ranking screen against a rank server process started from stubs/RankServer.java on a
 * free port. Its output lines are collected into served, and the game runs with Rank-Host,
 * Rank-Direct and Game-Id properties. Tests run in name order and build on each other: the list
 * test fills the server with 40 scores, the upload test expects those scores, the third kills the
 * server to get a network error, and the last binds its own HTTP server on the same port that
 * always answers SUCCESS 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

/** Runs against the stand-in rank server from stubs/, started on a free port of this machine. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {

    private static int port;
    private static Process server;
    /**
     * Lines the server prints. A list that is safe to read while another thread adds to it, since
     * the reader thread appends while tests read.
     */
    private static final List<String> served = new CopyOnWriteArrayList<String>();

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Binds port 0 to get a free port, then closes it so the server process can take it.
        ServerSocket socket = new ServerSocket(0);
        port = socket.getLocalPort();
        socket.close();
        // Runs the single source file with this JVM's java launcher and passes the port as its
        // argument.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/RankServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = lines.readLine()) != null;) {
                    served.add(line);
                }
            } catch (Exception e) {
            }
        });
        // Daemon, so a blocked read does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Waits until the server accepts connections before the game is started against it.
        Emulator.waitFor(() -> {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        Emulator.start("Rank-Host: 127.0.0.1:" + port, "Rank-Direct: true", "Game-Id: 7");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static void openRankingList() throws Exception {
        // Forces the menu; DOWN selects the second item and FIRE opens the ranking screen.
        Emulator.set("AppCanvas", "screenState", 6);
        Emulator.tap(Emulator.DOWN);
        Emulator.tap(Emulator.FIRE);
        Emulator.waitFor(() -> Emulator.get("AppCanvas", "screenState").equals(7));
        // The tests then expect the left soft key on the ranking screen to start a query.
        Emulator.tap(Emulator.LEFT_SOFT);
    }

    private static Vector<?> rows() throws Exception {
        return (Vector<?>) Emulator.get("RankingScreen", "rows");
    }

    /** Types into the open InputDialog and presses one of its commands. */
    private static void answerDialog(String text, String command) throws Exception {
        // Waits for the dialog's form to exist and be current, fills its text field, and fires the
        // named command on it. It then waits until the canvas is current again, so the game has
        // taken back the display.
        Object dialog = Emulator.get("RankingScreen", "keyboard");
        Emulator.waitFor(() -> Emulator.get(dialog, "form") != null);
        Displayable form = (Displayable) Emulator.get(dialog, "form");
        assertSame(form, Emulator.display().getCurrent());
        ((TextField) Emulator.get(dialog, "field")).setString(text);
        Emulator.display().commandAction((Command) Emulator.get(dialog, command), form);
        Emulator.waitFor(() -> Emulator.display().getCurrent() == Emulator.get("GameMidlet", "game"));
    }

    @Test
    public void aQueryPagesThroughEveryScoreOnceAndAnEmptyAnswerSaysSo() throws Exception {
        openRankingList();
        Emulator.waitFor(() -> Emulator.get("RankingScreen", "no_data").equals(true)
                && Emulator.get("RankingScreen", "pageState").equals((byte) 0));
        assertEquals(0, rows().size());
        // Uploads p0 to p39 with scores 10 to 49 straight over HTTP, so p39 with 49 should rank
        // first.
        for (int i = 0; i < 40; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                    + "/integral/?type=upload&realname=p" + i + "&gameid=7&integral=" + (10 + i) + "&pagesize=1").openConnection();
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        }
        Emulator.tap(Emulator.LEFT_SOFT);
        int pageSize = (Integer) Emulator.get("RankingScreen", "pageSize");
        // The first answer fills five pages of rows.
        Emulator.waitFor(() -> rows().size() == pageSize * 5);
        assertEquals(false, Emulator.get("RankingScreen", "no_data"));
        assertEquals(40, Emulator.get("RankingScreen", "totalPages"));
        assertArrayEquals(new String[] {"1", "p39", "49"}, (String[]) rows().get(0));
        // Page count rounded up: 40 scores at 5 a page gives 8.
        int pages = (40 + pageSize - 1) / pageSize;
        // Goes one step past the last page; page must stop at pages.
        for (int page = 2; page <= pages + 1; page++) {
            Emulator.tap(Emulator.DOWN);
            Emulator.waitFor(() -> Emulator.get("RankingScreen", "pageState").equals((byte) 0));
            assertEquals(Math.min(page, pages), Emulator.get("RankingScreen", "page"));
        }
        // After paging, all 40 rows are held once, ranks 1 to 40 in order.
        assertEquals(40, rows().size());
        for (int i = 0; i < 40; i++) {
            assertEquals(String.valueOf(i + 1), ((String[]) rows().get(i))[0]);
        }
        // Rank 36 at index (pages - 1) * pageSize means that index is 35, as with 5 rows a page
        // and 8 pages.
        assertEquals("36", ((String[]) rows().get((pages - 1) * pageSize))[0]);
        // Key '2' steps back one page.
        Emulator.tap('2');
        assertEquals(pages - 1, Emulator.get("RankingScreen", "page"));
        Emulator.tap(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> Emulator.get("AppCanvas", "screenState").equals(6));
        // Reopening starts over at rank 1 rather than at the last page shown.
        openRankingList();
        Emulator.waitFor(() -> rows().size() == pageSize * 5);
        assertEquals("1", ((String[]) rows().get(0))[0]);
    }

    @Test
    public void bUploadReachesTheServerWithNamePhoneAndScoreAndShowsTheRank() throws Exception {
        Emulator.startStage();
        // Makes the score 99, and health 0 ends the game on the next frame.
        Emulator.set("AppCanvas", "stompCounts", new int[] {0, 0, 0, 99});
        Emulator.set(Emulator.player(), "health", 0);
        Emulator.waitFor(() -> Emulator.get("AppCanvas", "screenState").equals(7));
        assertEquals(99, Emulator.get("RankingScreen", "score"));

        Emulator.tap(Emulator.LEFT_SOFT);
        answerDialog("李四", "okCommand");
        // FIRE opens the dialog for the name again; backing out must leave the stored name as it
        // was.
        Emulator.tap(Emulator.FIRE);
        answerDialog("ignored", "backCommand");
        assertEquals("李四", Emulator.get("RankingScreen", "nameInput"));
        // DOWN moves to the phone field and '5' opens its dialog.
        Emulator.tap(Emulator.DOWN);
        Emulator.tap('5');
        answerDialog("13800000000", "okCommand");
        assertEquals("13800000000", Emulator.get("RankingScreen", "phoneInput"));

        // Left soft uploads; pageState 2 shows the result. 99 beats every earlier score, so the
        // rank is 1, and the 41 stored scores give 41 total pages.
        Emulator.tap(Emulator.LEFT_SOFT);
        Emulator.waitFor(() -> Emulator.get("RankingScreen", "pageState").equals((byte) 2));
        assertEquals(1, Emulator.get("RankingScreen", "rank"));
        assertEquals(41, Emulator.get("RankingScreen", "totalPages"));
        assertArrayEquals(new String[] {"1", "李四", "99"}, (String[]) rows().get(0));
        // The server's last printed line is the upload request, which must carry all four values.
        String upload = served.get(served.size() - 1);
        assertTrue(upload, upload.contains("realname=李四") && upload.contains("mobile=13800000000")
                && upload.contains("integral=99") && upload.contains("gameid=7"));
        Emulator.tap(Emulator.RIGHT_SOFT);
        Emulator.waitFor(() -> Emulator.get("AppCanvas", "screenState").equals(6));
    }

    @Test
    public void cUnreachableServerShowsTheNetworkError() throws Exception {
        // Waits for the process to exit so connections are refused before the list opens.
        server.destroy();
        server.waitFor();
        openRankingList();
        Emulator.waitFor(() -> Emulator.get("RankingScreen", "errorCode").equals((byte) 1));
        Emulator.tap('5');
        Emulator.waitFor(() -> Emulator.get("AppCanvas", "screenState").equals(6));
    }

    @Test
    public void dSuccessZeroAnswerShowsTheDataError() throws Exception {
        // Takes the same port, now free, so the game's configured host reaches this server.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "<SUCCESS>0</SUCCESS>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            openRankingList();
            Emulator.waitFor(() -> Emulator.get("RankingScreen", "errorCode").equals((byte) 2));
            Emulator.tap('5');
            Emulator.waitFor(() -> Emulator.get("AppCanvas", "screenState").equals(6));
        } finally {
            // Stopped in finally so the port is freed even if a wait fails.
            failing.stop(0);
        }
    }
}
