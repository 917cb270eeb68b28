/*
 * Runs the game against a fresh ScoreServer on a free local port for each test, and points
 * GameMidlet.baseUrl at it. The tests fill the high score table by request and check each slot and
 * the record store. They send a competition score with a confirmed name and parse replies by hand.
 * They also walk the error screen through a refused connection, an "ERROR" reply and a retry that
 * succeeds. ask queries the server directly, to seed other phones or read back what it keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import scores.ScoreServer;

public class ScoresTest {
    private HttpServer server;
    private String serverUrl;
    private GameCanvas game;

    @Before
    public void startServerAndGame() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into serverUrl.
        server = ScoreServer.start(0);
        serverUrl = "http://localhost:" + server.getAddress().getPort() + "/score?";
        game = Handset.start();
        GameMidlet.baseUrl = serverUrl;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String ask(String query) throws Exception {
        try (InputStream in = new URL(serverUrl + query).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the whole reply one token.
            return s.useDelimiter("\\A").next();
        }
    }

    @Test
    public void updateFromTheTableFillsAndSavesIt() throws Exception {
        // Another phone is seeded with 900, so the table holds two entries.
        ask("phone=111&score=900&name=" + Utils.toHex("ANNA"));
        Handset.choose(2);
        Handset.enters(4);
        // SELECT in the table sends the request; the game passes through state 9 and returns to 4.
        Handset.press(GameCanvas.KEY_SELECT);
        Handset.enters(9);
        Handset.enters(4);

        assertEquals(1, GameCanvas.requestStatus);
        // Slot 0 is this handset's own entry (rank 2, score 0), slot 1 is ANNA at rank 1 with 900,
        // slot 2 repeats this handset at rank 2, and slot 3 stays empty with rank -1.
        assertEquals(2, game.highScoreRanks[0]);
        assertEquals(0, game.highScoreScores[0]);
        assertEquals("ANNA", game.highScoreNames[1]);
        assertEquals(900, game.highScoreScores[1]);
        assertEquals(2, game.highScoreRanks[2]);
        assertEquals(-1, game.highScoreRanks[3]);
        // Clearing the name and reloading proves the table was written to the record store.
        Handset.run(() -> {
            game.highScoreNames[1] = "";
            game.loadHighScores();
        });
        assertEquals("ANNA", game.highScoreNames[1]);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }

    @Test
    public void aCompetitionSendsItsScoreAndTheConfirmedName() throws Exception {
        Handset.choose(3);
        Handset.enters(5);
        Handset.press(GameCanvas.KEY_DOWN);
        Handset.press(GameCanvas.KEY_FIRE);
        Handset.enters(10);
        // Up then left reaches the delete cell, so repeated fire empties the name; down then fire
        // enters the letter the URL check expects, "G".
        Handset.press(GameCanvas.KEY_UP);
        Handset.press(GameCanvas.KEY_LEFT);
        while (game.highScoreNames[0].length() > 0) {
            Handset.press(GameCanvas.KEY_FIRE);
        }
        Handset.press(GameCanvas.KEY_DOWN);
        Handset.press(GameCanvas.KEY_FIRE);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(5);
        Handset.press(GameCanvas.KEY_BACK);

        Handset.choose(0);
        Handset.enters(2);
        assertTrue(game.gameFinished);
        Handset.run(() -> {
            for (int attempt = 0; attempt < 3; attempt++) {
                // Each throw at 1000 and 1200 ms scores 7480, so the best of three is 7480;
                // advancing 10 s after an attempt starts the next one.
                Handset.throwAt(game, Utils.now(), 1000, 1200);
                if (attempt < 2) {
                    game.advanceStage(Utils.now() + 10000);
                }
            }
            assertTrue(game.buildScoreUrl().contains("&score=7480&name=" + Utils.toHex("G") + "&c=1&"));
        });
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(9);
        Handset.enters(0);

        // Sending the score clears nameConfirmed.
        assertFalse(game.nameConfirmed);
        // The query with score 0 does not lower the best, since the server keeps the maximum; the
        // reply holds own slot then the one-entry top ten, both rank 1.
        assertEquals("OK|1|" + Utils.toHex("G") + "|7480|1|" + Utils.toHex("G") + "|7480", ask("phone=5550100&score=0"));
    }

    @Test
    public void aReplyIsReadTripleByTripleAndTheRestCleared() {
        Handset.run(() -> {
            // Three triples are read: "4", "BO", "500", then "1", "", "900"; the trailing "7|"
            // does not fill slot 2, which keeps rank -1, and the last slot's name is reset to "-".
            game.parseHighScores("4|" + Utils.toHex("BO") + "|500|1||900|7|");
            assertEquals(4, game.highScoreRanks[0]);
            assertEquals("BO", game.highScoreNames[0]);
            assertEquals("", game.highScoreNames[1]);
            assertEquals(900, game.highScoreScores[1]);
            assertEquals(-1, game.highScoreRanks[2]);
            assertEquals("-", game.highScoreNames[10]);
            try {
                game.parseHighScores("x|00|1");
                fail("a rank that is not a number");
            } catch (NumberFormatException expected) {
            }
        });
    }

    @Test
    public void aFailedRequestShowsTheErrorWithRetryAndBack() throws Exception {
        int closedPort;
        // The port was free a moment ago, so nothing should be listening and the connection is
        // refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        GameMidlet.baseUrl = "http://localhost:" + closedPort + "/score?";
        Handset.choose(2);
        Handset.enters(4);
        Handset.press(GameCanvas.KEY_SELECT);
        Handset.waitFor("the failed request", () -> game.state == 9 && GameCanvas.requestStatus == -1);

        GameMidlet.baseUrl = serverUrl;
        // With an empty phone the server answers "ERROR"; a later stateStartTime shows the retry
        // really ran.
        GameMidlet.phone = "";
        long firstTry = GameCanvas.stateStartTime;
        Handset.press(GameCanvas.KEY_SELECT);
        Handset.waitFor("the reply that is not OK", () -> GameCanvas.stateStartTime > firstTry && GameCanvas.requestStatus == -1);
        assertEquals(9, game.state);

        // This fresh server knows only this phone, so the retry succeeds with rank 1.
        GameMidlet.phone = "5550100";
        Handset.press(GameCanvas.KEY_SELECT);
        Handset.enters(4);
        assertEquals(1, game.highScoreRanks[0]);

        GameMidlet.baseUrl = "http://localhost:" + closedPort + "/score?";
        Handset.press(GameCanvas.KEY_SELECT);
        Handset.waitFor("the failed request", () -> game.state == 9 && GameCanvas.requestStatus == -1);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(4);
        Handset.press(GameCanvas.KEY_BACK);
        try {
            Utils.httpGet("http://localhost:" + closedPort + "/score?");
            fail("nothing listens on the port");
        } catch (IOException expected) {
        }
        // loadingNetwork is false again even though httpGet threw.
        assertFalse(Utils.loadingNetwork);

        Handset.startTraining();
        Handset.press(GameCanvas.KEY_FIRE);
        // Hiding and then showing during a training leaves the game paused with a 0xffff00 pixel
        // painted; fire resumes it.
        Handset.run(() -> {
            game.hideNotify();
            game.showNotify();
        });
        assertTrue(game.paused);
        assertTrue(Handset.shows(0xffff00));
        Handset.press(GameCanvas.KEY_FIRE);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }
}
