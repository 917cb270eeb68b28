/*
 * Plays trainings, mostly by calling advanceStage and updateThrow with chosen times through
 * Handset.throwAt, so distances and scores are exact. It checks the stages a throw goes through
 * and the score formula, with a foul and a missed throw. It checks that the best of three and the
 * stored high score hold, and that fire is ignored too early or too soon after a landing. It also
 * checks that pausing banks the elapsed stage time and that resuming continues from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ThrowTest {
    /** The colour of the speed bar's fill, 13.png. */
    private static final int SPEED_FILL = 0xf0783c;
    private GameCanvas game;

    @Before
    public void startATraining() {
        game = Handset.start();
        Handset.startTraining();
    }

    @Test
    public void fireTurnsSpeedsUpAndThrowsAndTheHammerLands() {
        assertEquals(0, game.stageIndex);
        // The speed bar's fill is painted only from stage 1 on.
        assertFalse(Handset.shows(SPEED_FILL));
        Handset.press(GameCanvas.KEY_FIRE);
        assertEquals(1, game.stageIndex);
        assertTrue(Handset.shows(SPEED_FILL));
        Handset.press(GameCanvas.KEY_FIRE);
        assertEquals(2, game.stageIndex);
        Handset.press(GameCanvas.KEY_FIRE);
        assertEquals(3, game.stageIndex);
        // Stage 4 comes from the landing itself, with no key pressed.
        Handset.waitFor("the landing", () -> game.stageIndex == 4);
        assertTrue(game.attemptScores[0] >= 0);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }

    @Test
    public void throwsScoreFoulAndTheBestOfThreeCounts() {
        Handset.run(() -> {
            long t = Utils.now();
            Handset.throwAt(game, t, 1000, 1200);
            assertEquals(2394, game.liveValues[0]);
            // The score is (distance - 150) * 100 / 30: (2394 - 150) * 100 / 30 = 7480.
            assertEquals((2394 - 150) * 100 / 30, game.attemptScores[0]);
            game.advanceStage(t + 10000);

            // Letting go with no time at the faster speed scores 0.
            Handset.throwAt(game, t, 1000, 0);
            assertEquals(0, game.attemptScores[1]);
            game.advanceStage(t + 10000);

            // The third attempt starts turning but is never let go; two updates 11 s later end it
            // at stage 4 with score -2.
            game.advanceStage(t);
            game.updateThrow(t + 11000);
            game.updateThrow(t + 11000);
            assertEquals(4, game.stageIndex);
            assertArrayEquals(new int[] {7480, 0, -2}, game.attemptScores);
            assertEquals(7480, game.currentScore);
            assertEquals(7480, game.highScoreScores[0]);
            // The best of three becomes currentScore and high score slot 0, while the rank stays
            // -1.
            assertEquals(-1, game.highScoreRanks[0]);

            game.resetAll();
            // After the reset, three throws at 600 ms score less than 7480, and neither the stored
            // best nor the given rank 3 changes.
            game.highScoreRanks[0] = 3;
            for (int attempt = 0; attempt < 3; attempt++) {
                Handset.throwAt(game, t, 1000, 600);
                if (attempt < 2) {
                    game.advanceStage(t + 10000);
                }
            }
            assertTrue(game.currentScore > 0 && game.currentScore < 7480);
            assertEquals(7480, game.highScoreScores[0]);
            assertEquals(3, game.highScoreRanks[0]);
        });
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(4);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }

    @Test
    public void throwKeysWaitForTheirMomentAndBackLeaves() {
        int fire = GameCanvas.keyCodes[GameCanvas.KEY_FIRE * 3];
        Handset.run(() -> {
            // With stateStartTime set to now, fire falls inside the 300 ms in which it is ignored.
            GameCanvas.stateStartTime = Utils.now();
            game.keyPressed(fire);
            assertEquals(0, game.stageIndex);
        });
        Handset.sleep(400);

        Handset.run(() -> {
            // The throw is backdated by 7200 ms so the hammer has already landed, and a fire at
            // once does not start the next attempt.
            Handset.throwAt(game, Utils.now() - 7200, 1000, 1200);
            game.keyPressed(fire);
            assertEquals(4, game.stageIndex);
            assertEquals(0, game.attemptIndex);
        });
        Handset.sleep(600);
        // 600 ms later, fire starts attempt 1 at stage 0.
        Handset.press(GameCanvas.KEY_FIRE);
        assertEquals(1, game.attemptIndex);
        assertEquals(0, game.stageIndex);
        for (int attempt = 1; attempt < 3; attempt++) {
            Handset.sleep(400);
            Handset.run(() -> Handset.throwAt(game, Utils.now() - 10000, 1000, 1200));
            Handset.press(GameCanvas.KEY_FIRE);
        }
        // After the third landing, fire leaves the training at attempt 2, stage 4; back goes to
        // state 4 and writes the high score store.
        assertEquals(2, game.attemptIndex);
        assertEquals(4, game.stageIndex);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(4);
        assertTrue(Utils.recordStoreExists("HIGHSCORESH"));

        Handset.press(GameCanvas.KEY_BACK);
        Handset.startTraining();
        Handset.press(GameCanvas.KEY_FIRE);
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }

    @Test
    public void hidingPausesTheClockUntilFireAndLeavesThePauseOut() {
        Handset.press(GameCanvas.KEY_FIRE);
        // Hiding after 200 ms of stage 1 banks that time in stageElapsed[1] and stops the timer.
        Handset.sleep(200);
        Handset.run(() -> game.hideNotify());
        assertTrue(game.paused);
        assertTrue(game.timerPaused);
        long banked = game.stageElapsed[1];
        assertTrue(banked >= 200);
        assertTrue(Handset.shows(0xffff00));

        Handset.sleep(600);
        // Down does not end the pause; SELECT does, and the stage clock resumes from the banked
        // time, so the 600 ms spent paused is left out.
        Handset.press(GameCanvas.KEY_DOWN);
        assertTrue(game.paused);
        Handset.run(() -> {
            game.keyPressed(GameCanvas.keyCodes[GameCanvas.KEY_SELECT * 3]);
            assertFalse(game.paused);
            assertFalse(game.timerPaused);
            assertTrue(game.stageElapsedAt(1, Utils.now()) < banked + 300);
        });
        Handset.press(GameCanvas.KEY_BACK);
        Handset.enters(0);
    }
}
