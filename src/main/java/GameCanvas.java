/*
 * Runs a three-attempt throwing game on an MIDP canvas, along with its menu, settings, name-entry,
 * help, about, high-score and score-submission screens. The constructor starts a thread whose loop
 * keeps calling repaint and serviceRepaints, so paint works as the game loop. Each call applies a
 * pending nextState through enterScreen, advances the current screen with updateScreen unless
 * paused, and redraws through renderScreen when redrawNeeded is set. Key handlers only change
 * flags or nextState, and the screen switch happens on a later paint. A throw runs through
 * stageIndex 0 to 4 with cumulative per-stage times, and distance, speed, height and animation
 * frame are recomputed from those times on every frame. Settings and high scores are kept in
 * record stores, and each save rewrites its store as a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The only instance is built into the static field instance during class initialisation, because
 * the constructor is private. Screen code reads and writes the public fields directly, and the
 * menu, settings and name-grid cursors are static.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * A value of -1 means no switch is pending. Any other value is applied by paint on the next
     * frame, which also resets stateStartTime. It starts at STATE_LOGO, so the first paint enters
     * the logo screen.
     */
    public int nextState = STATE_LOGO;
    /**
     * Codes handled by the dispatch methods are 0, 2, 4, 5, 6, 7 and 10 for screens, 8 and 11 for
     * the two logo images, 9 for score submission, 1 to start a game, and -3, which makes paint
     * destroy the app. The value -1 holds until the first switch.
     */
    public int state = -1;

    static final int KEY_LEFT = 0;
    static final int KEY_RIGHT = 1;
    static final int KEY_UP = 2;
    static final int KEY_DOWN = 3;
    static final int KEY_FIRE = 4;
    static final int KEY_SELECT = 5;
    static final int KEY_BACK = 6;

    /**
     * Only these four states have names; every other state appears as a bare number in the
     * dispatch methods.
     */
    private static final int STATE_THROW = 2;
    private static final int STATE_SCORE_REQUEST = 9;
    private static final int STATE_LOGO = 8;
    private static final int STATE_LOGO2 = 11;

    // Three key codes per logical key: the primary code followed by two alternatives
    public static final int[] keyCodes = {
        2, KEY_NUM4, 0,
        5, KEY_NUM6, 0,
        1, KEY_NUM2, 0,
        6, KEY_NUM8, 0,
        20, KEY_NUM5, 0,
        21, 0, 0,
        22, 0, 0
    };

    /**
     * Each entry is a string id for Utils.drawStringById. handleMenuKey takes its wrap bounds from
     * menuItems.length and indexes menuTargets with the same index, so menuTargets must be at
     * least as long as menuItems.
     */
    public static short menuItems[] = GameData.menuStrings;
    public static short menuTargets[] = GameData.menuStates;
    /**
     * Entries 2 and 3 serve as screen width and height, 176 by 208, and their halves give the
     * centre used throughout (88, 104). The whole array is also passed as the clip for most
     * drawing calls.
     */
    public static final int[] screenBounds = {0, 0, 176, 208};
    /**
     * paused stops the whole game and is set from hideNotify. timerPaused only stops the throw
     * clock, and advanceStage also sets it briefly while it snapshots a stage.
     */
    public boolean paused = false;
    public boolean timerPaused = false;
    /**
     * Static and reset on every state change by paint, and again by resetThrow at the start of
     * each attempt. Handlers measure input delays against it: 300 ms in the throw and 20 s on the
     * score request screen.
     */
    public static long stateStartTime;
    /**
     * Stages run from 0 to 4, and this count sizes the per-stage arrays and bounds the stage test
     * in drawThrowHud.
     */
    public final int maxStages = 5;
    /**
     * Index into attemptScores, from 0 to 2. advanceStage moves it on from stage 4, and
     * handleThrowKey refuses to do that once it reaches 2.
     */
    public int attemptIndex = 0;
    /**
     * Per-attempt result. -1 means not scored yet, -2 is set by updateThrow when distance passes
     * 150 during stage 1 or 2, and any other value is the score in hundredths. resetAll sets all
     * three back to -1.
     */
    public final int[] attemptScores = new int[3];
    public int[] pendingScores = new int[3];
    // Distance, height and animation frame of the current attempt, refreshed by updateThrow.
    public int[] liveValues = new int[3];

    /**
     * stageElapsed[i] is the banked time in ms from the start of stage 1 to the end of stage i,
     * and it is cumulative. For example, 2000 ms in stage 1 and then 800 ms in stage 2 leave
     * stageElapsed[2] at 2800. stageStartTimes[i] is when the live, unbanked part of stage i
     * began.
     */
    public long[] stageElapsed = new long[5];
    public long[] stageStartTimes = new long[5];
    public int stageIndex = 0;
    /**
     * Snapshots taken by advanceStage as each stage is left: distance, speed and frame. Flight
     * math reads the stage-2 entries, and stage 4 reads stageDistances[3].
     */
    public int[] stageDistances = new int[5];
    public int[] stageSpeeds = new int[5];
    public int[] stageFrames = new int[5];
    /**
     * Only zeroed, in resetThrow.
     */
    public int[] stageLevels = new int[5];
    public final int attemptLimit = 3;

    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font scoreFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static final Font boldTinyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font tableFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font badgeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font buttonFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font lineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Set from the height of image 22 and frame 28 in the static block below. drawFlightView uses
     * them to place the ground tiles and the stands above them.
     */
    public static final int footerHeight;
    public static final int tileHeight;

    static {
        // Runs during class initialisation, so Utils must be able to supply images at that point.
        footerHeight = Utils.getImage(22).getHeight();
        tileHeight = Utils.getFrameHeight(28);
    }

    /**
     * Top of the content area: the title font's height plus 3 px above and below it.
     */
    public static final int topMargin = 3 + titleFont.getHeight() + 3;
    /**
     * Bottom of the content area: it leaves one small-font line for the soft-key labels, plus 1
     * px, at the bottom of the 208 px screen.
     */
    public static final int bottomLimit = 208 - smallFont.getHeight() - 1;
    
    /**
     * Eleven parallel slots of rank, name and score. Slot 0 is drawn apart from the others, and it
     * is the one that name entry edits and that advanceStage updates. Slots 1 to 10 fill the
     * scrolling table.
     */
    public final int[] highScoreRanks = new int[11];
    public final String[] highScoreNames = new String[11];

    public final int[] highScoreScores = new int[11];
    
    /**
     * Set when name entry is left with a changed name. It is stored in the settings record and
     * decides whether buildScoreUrl sends the name.
     */
    public boolean nameConfirmed = false;
    /**
     * Best of the three attempts, computed when the third attempt reaches stage 4. drawScoreBadge
     * shows it, and buildScoreUrl sends it after a game.
     */
    public int currentScore = 0;
    /**
     * Latch that makes updateThrow play the landing sound only once per attempt. advanceStage
     * clears it on each entry to stage 4.
     */
    public boolean stageFinished = false;
    /**
     * Cleared by resetAll when a throw starts, and set again only after saveHighScores has added
     * its record.
     */
    public boolean highScoresSaved = true;

    /**
     * Guards the one-time loading of settings, high scores and help text inside paint.
     */
    public boolean initialized = false;
    /**
     * Each cursor has a previous copy, and the handlers compare the two to decide whether a redraw
     * is needed.
     */
    public static int previousMenuIndex = 1;
    public static int menuIndex = 1;
    public static int previousSettingIndex = 0;
    public static int settingIndex = 0;
    public static int previousCharColumn = 0;
    public static int previousCharRow = 0;
    public static int charColumn = 0;
    public static int charRow = 0;
    /**
     * Long.MIN_VALUE makes System.currentTimeMillis() - soundToggleTime overflow to a negative
     * number, so paint's 500 ms icon test fails until the first toggle.
     */
    public static long soundToggleTime = Long.MIN_VALUE;
    /**
     * At 0 the score request screen shows a waiting animation and ignores select. Any other value
     * enables select and back, and -1 also shows the error text.
     */
    public static int requestStatus = 0;
    /**
     * Set by handlers and update methods; paint calls renderScreen only while it is true and
     * clears it afterwards.
     */
    public boolean redrawNeeded = true;
    /**
     * Static initialisers run in textual order, so the static fields declared below this line are
     * assigned only after this constructor has run and started the thread.
     */
    public static final GameCanvas instance = new GameCanvas();
    /**
     * Set by keyPressed, which clears the opposite direction, and cleared by keyReleased.
     * repeatHeldKeys and the text-scrolling update methods read them each frame.
     */
    public boolean upHeld = false;
    public boolean downHeld = false;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    /**
     * Time of the last cursor move in name entry. repeatHeldKeys waits until 200 ms have passed
     * since it before repeating.
     */
    public long lastKeyTime = Long.MIN_VALUE;
    /**
     * Appended after every score that drawAttemptScores, drawBestScores and drawScoreBadge format.
     */
    public static final String scoreSuffix;
    /**
     * Set by state 1 just before the throw starts, and cleared by enterMenu. It decides where back
     * leads after the last attempt and which text and score the score request screen shows and
     * sends.
     */
    public boolean gameFinished = false;
    public int pendingAction = 0;

    static {
        scoreSuffix = Utils.getString(24);
    }

    public boolean bonusShown = false;

    public int scrollTop = 0;

    public int scrollRow = 0;
    public int lastIndex = 0;
    public int[] sampleBuffer = new int[200];
    public int sampleCount = 0;
    /**
     * Box height is rounded down to a whole multiple of 140, the step updateScoreRequest scrolls
     * by: a 180 px area gives 140.
     */
    public short[] updateErrorLayout = Utils.wrapText(Utils.getString(32), textFont, Utils.makeRect(12, topMargin, 164, topMargin + (140 * ((bottomLimit - topMargin) / 140))));
    /**
     * Same box as updateErrorLayout, filled with string 35. updateScoreRequest and
     * drawScoreRequest use it instead when gameFinished is set.
     */
    public short[] submitErrorLayout = Utils.wrapText(Utils.getString(35), textFont, Utils.makeRect(12, topMargin, 164, topMargin + (140 * ((bottomLimit - topMargin) / 140))));

    /**
     * First table row shown under slot 0, clamped to 0..5 by handleHighScoresKey. Being static, it
     * keeps its value across visits to the screen.
     */
    public static int tableScroll = 0;
    public static int initialState = 1;
    /**
     * Loaded lazily by renderScreen. The references are dropped in enterScreen, updateScreen and
     * enterMenu before System.gc, so the image memory can be reclaimed.
     */
    public Image logoImage;

    public Image logo2Image;

    /**
     * Slot 0's name captured when name entry opens. handleNameKey compares against it on back to
     * decide whether to save.
     */
    public String previousName;
    /**
     * Alternates 0 and 1 every 100 ms in drawMenu to bob the arrows by a pixel, and keeps its
     * value while paused.
     */
    public static int pulseFrame = 0;
    /**
     * drawMenu plays the intro on the first menu draw and then clears this. enterMenu and
     * resetThrow play their sounds only once it is false.
     */
    public static boolean firstRun = true;

    /**
     * Starts the repaint thread before switching to full-screen mode. The thread only calls
     * repaint and serviceRepaints, so paint does all the work.
     */
    private GameCanvas() {
        this.nameConfirmed = false;
        this.stageFinished = false;
        this.highScoresSaved = true;
        new Thread(this).start();
        setFullScreenMode(true);
    }

    /**
     * Resumes automatically only while Utils.loadingNetwork is set. Otherwise the game stays
     * paused until keyPressed sees fire or select.
     */
    public void showNotify() {
        if (Utils.loadingNetwork) {
            instance.resumeGame();
        }
    }

    /**
     * Any time the canvas is hidden the game pauses, which stops music and, in the throw, banks
     * the stage clock.
     */
    public void hideNotify() {
        pauseGame();
    }

    /**
     * Guarded so repeated calls don't stop music or bank time twice; only the throw has a clock to
     * freeze.
     */
    public final void pauseGame() {
        if (!paused) {
            redrawNeeded = true;
            MusicPlayer.stopPlaying();
            paused = true;

            if (state == STATE_THROW) {
                // Banks the live part of the current stage into stageElapsed, so the time spent
                // paused is not counted.
                pauseSegment(Utils.now());
            }
        }
    }

    /**
     * resumeSegment restarts the stage clock at now, which leaves the paused interval out of every
     * stage total.
     */
    public final void resumeGame() {
        if (paused) {
            redrawNeeded = true;
            paused = false;

            if (state == STATE_THROW) {
                resumeSegment(Utils.now());
            }
        }
    }

    /**
     * Moves the throw on by one stage. From stages 0 to 3 it stops the clock, snapshots distance,
     * speed and frame, moves to the next stage and restarts the clock there. From stage 4 it
     * starts the next attempt.
     */
    public final void advanceStage(long now) {
        // Zeroes the shown animation frame on every transition except the one out of stage 1.
        // updateThrow recomputes it on the next frame anyway.
        if (stageIndex != 1) {
            liveValues[2] = 0;
        }

        if (stageIndex < 4) {
            // Banking first means the compute calls below read only fixed totals, so distance,
            // speed and frame are all snapshotted at the same instant.
            pauseSegment(now);

            // Stage 0 has no clock: pauseSegment skips it and stageElapsedAt returns 0 while
            // stageIndex is 0. Its slots are zeroed so the copy below starts stage 1 from 0 ms.
            if (stageIndex == 0) {
                stageElapsed[stageIndex] = 0L;
                stageStartTimes[stageIndex] = 0L;
            }

            // Frozen results of the stage just left: stageDistances gets its distance, stageSpeeds
            // its speed and stageFrames its animation frame. Later stages read the stage-2 and
            // stage-3 entries.
            stageDistances[stageIndex] = computeDistance(now);
            stageSpeeds[stageIndex] = computeSpeed(now);
            stageFrames[stageIndex] = computeFrame(now);
            stageIndex += 1;
            // Carries the cumulative total forward, so subtracting one stage's total from the next
            // gives the length of that one stage.
            stageElapsed[stageIndex] = stageElapsed[stageIndex - 1];
            switch (stageIndex) {
                case 4:
                    // -1 means not yet scored, and a -2 set by updateThrow is kept. The score
                    // counts hundredths beyond distance 150: distance 450 gives 300 * 100 / 30 =
                    // 1000, shown as 10.00.
                    if (attemptScores[attemptIndex] == -1) {
                        attemptScores[attemptIndex] = Math.max(0, liveValues[0] - 150) * 100 / 30;
                    }

                    // After the third attempt the best of three becomes currentScore, and -2
                    // entries lose to the starting 0. It replaces slot 0 only when strictly
                    // higher, and the rank there becomes -1.
                    if (attemptIndex == 2) {
                        currentScore = 0;
                        for (int i = 0; i < 3; i++) {
                            currentScore = Math.max(currentScore, attemptScores[i]);
                        }
                        if (currentScore > highScoreScores[0]) {
                            highScoreRanks[0] = -1;
                            highScoreScores[0] = currentScore;
                        }
                    }

                    stageFinished = false;
                    break;
            }
            // Clears timerPaused and starts the new stage's live clock at the same now that the
            // snapshots used.
            resumeSegment(now);
        } else if (attemptIndex < 3) {
            // Starts the next attempt at stage 0. resetThrow leaves attemptScores alone, so
            // earlier results stay on screen.
            attemptIndex += 1;
            resetThrow();
        }
    }

    /**
     * While paused only fire or select do anything, and they resume the game. Every other key,
     * including the star toggle, is swallowed.
     */
    public void keyPressed(int keyCode) {
        if (paused) {
            if (isKeyOf(keyCode, KEY_SELECT) || isKeyOf(keyCode, KEY_FIRE)) {
                resumeGame();
            }
            return;
        }

        // The star key toggles music from any unpaused screen; playback stops except in state 8.
        if (keyCode == KEY_STAR) {
            MusicPlayer.setEnabled(!MusicPlayer.enabled);
            soundToggleTime = System.currentTimeMillis();
            if (instance.state != STATE_LOGO) {
                MusicPlayer.stopPlaying();
            }
        }

        // Only the most recent direction on each axis is kept as held, because pressing one side
        // clears the other.
        if (isKeyOf(keyCode, KEY_UP)) {
            upHeld = true;
            downHeld = false;
        } else if (isKeyOf(keyCode, KEY_DOWN)) {
            downHeld = true;
            upHeld = false;
        } else if (isKeyOf(keyCode, KEY_LEFT)) {
            leftHeld = true;
            rightHeld = false;
        } else if (isKeyOf(keyCode, KEY_RIGHT)) {
            rightHeld = true;
            leftHeld = false;
        }

        // Dispatch by state. States 1, 8 and 11 have no handler, so only the star toggle and the
        // held flags react to keys there.
        if (state == 0) {
            handleMenuKey(keyCode);
        } else if (state == STATE_THROW) {
            handleThrowKey(keyCode);
        } else if (state == STATE_SCORE_REQUEST) {
            handleScoreRequestKey(keyCode);
        } else if (state == 4) {
            handleHighScoresKey(keyCode);
        } else if (state == 5) {
            handleSettingsKey(keyCode);
        } else if (state == 6) {
            handleHelpKey(keyCode);
        } else if (state == 7) {
            handleAboutKey(keyCode);
        } else if (state == 10) {
            handleNameKey(keyCode);
        }
    }

    /**
     * Up and down wrap around the list: with five items, up from index 0 goes to 4. Fire or select
     * sets nextState from menuTargets, and the screen changes on the next paint.
     */
    public void handleMenuKey(int keyCode) {
        if (isKeyOf(keyCode, KEY_UP)) {
            previousMenuIndex = menuIndex;
            if (menuIndex > 0) {
                menuIndex -= 1;
            } else {
                menuIndex = menuItems.length - 1;
            }
        } else if (isKeyOf(keyCode, KEY_DOWN)) {
            previousMenuIndex = menuIndex;
            if (menuIndex < menuItems.length - 1) {
                menuIndex += 1;
            } else {
                menuIndex = 0;
            }
        } else if (isKeyOf(keyCode, KEY_FIRE) | isKeyOf(keyCode, KEY_SELECT)) {
            nextState = menuTargets[menuIndex];
            MusicPlayer.fire.play();
        }

        // previousMenuIndex is updated only on up or down, so a fire press leaves both values
        // equal and asks for no redraw.
        if (previousMenuIndex != menuIndex) {
            redrawNeeded = true;
        }
    }

    /**
     * Back after the final landing (stage 4 of attempt 2) saves the high scores and goes to score
     * submission if gameFinished, or to state 4 otherwise. At any earlier point it returns to
     * state 0 without saving.
     */
    public void handleThrowKey(int keyCode) {
        if (isKeyOf(keyCode, KEY_BACK)) {
            if (stageIndex == 4 && attemptIndex == 2) {
                saveHighScores();
                if (gameFinished) {
                    nextState = STATE_SCORE_REQUEST;
                } else {
                    nextState = 4;
                }
            } else {
                nextState = 0;
            }
        }
        // Fire and select are ignored for 300 ms after entering the throw. Stage 3 can't be skipped
        // by key, since it ends in updateThrow. At stage 4 a press starts the next attempt, but not
        // after the third and not within 500 ms of landing.
        if (Utils.now() - stateStartTime > 300L) {
            if (isKeyOf(keyCode, KEY_FIRE) || isKeyOf(keyCode, KEY_SELECT)) {
                if (stageIndex != 3) {
                    if (stageIndex == 4) {
                        if (attemptIndex >= 2) {
                            return;
                        }
                        long nowTime = Utils.now();
                        // Difference of cumulative totals, giving how long stage 4 has lasted for
                        // this attempt.
                        if (stageElapsedAt(4, nowTime) - stageElapsedAt(3, nowTime) < 500L) {
                            return;
                        }
                    }
                    // Depending on the stage this starts the clock (0 to 1), moves 1 to 2,
                    // releases the throw (2 to 3), or starts the next attempt from stage 4.
                    advanceStage(Utils.now());
                }
            }
        }
    }

    public void handleScoreRequestKey(int keyCode) {

        // Setting nextState to the current state makes paint run enterScoreRequest again, so
        // select restarts loading once a result has arrived.
        if (requestStatus != 0 && isKeyOf(keyCode, KEY_SELECT)) {
            nextState = STATE_SCORE_REQUEST;
        }

        // With requestStatus 0, back is accepted only 20 s after entering; drawScoreRequest shows
        // its hint from the same moment.
        if (!(requestStatus != 0 || Utils.now() - stateStartTime > 20000L) || !isKeyOf(keyCode, KEY_BACK)) {
            return;
        }

        // Back leads to state 0 after a game played from state 1, and to the table (state 4)
        // otherwise.
        if (gameFinished) {
            nextState = 0;
        } else {
            nextState = 4;
        }
    }

    public void handleHighScoresKey(int keyCode) {
        if (isKeyOf(keyCode, KEY_BACK)) {
            nextState = 0;
        }
        // Opens score submission for slot 0's score. gameFinished decides which score
        // buildScoreUrl sends.
        if (isKeyOf(keyCode, KEY_SELECT)) {
            nextState = STATE_SCORE_REQUEST;
        }
        // Scrolls the five visible rows over slots 1 to 10. The redraw is requested even when the
        // clamp stops the scroll.
        if (isKeyOf(keyCode, KEY_UP) | isKeyOf(keyCode, KEY_LEFT)) {
            if (tableScroll > 0) {
                tableScroll -= 1;
            }
            redrawNeeded = true;
        }
        if (isKeyOf(keyCode, KEY_DOWN) | isKeyOf(keyCode, KEY_RIGHT)) {
            if (tableScroll < 5) {
                tableScroll += 1;
            }
            redrawNeeded = true;
        }
    }

    /**
     * The grid has 7 columns and 5 rows, and each cell maps to a character of string 46 at
     * charColumn + 7 * charRow. Column 2 of row 3, for example, is index 23. Names hold at most 6
     * characters.
     */
    public void handleNameKey(int keyCode) {
        if (isKeyOf(keyCode, KEY_BACK)) {
            // Saves and marks the name confirmed only when it differs from the value captured on
            // entry. It then returns to settings (state 5).
            if (!highScoreNames[0].equals(previousName)) {
                nameConfirmed = true;
                saveHighScores();
            }
            nextState = 5;
            MusicPlayer.fire.play();
        }
        if (isKeyOf(keyCode, KEY_LEFT)) {
            // Cursor moves wrap on both axes: left from column 0 goes to 6, and up from row 0 goes
            // to 4.
            previousCharColumn = charColumn;
            if (charColumn > 0) {
                charColumn -= 1;
            } else {
                charColumn = 6;
            }
        } else if (isKeyOf(keyCode, KEY_RIGHT)) {
            previousCharColumn = charColumn;
            if (charColumn < 6) {
                charColumn += 1;
            } else {
                charColumn = 0;
            }
        } else if (isKeyOf(keyCode, KEY_UP)) {
            previousCharRow = charRow;
            if (charRow > 0) {
                charRow -= 1;
            } else {
                charRow = 4;
            }
        } else if (isKeyOf(keyCode, KEY_DOWN)) {
            previousCharRow = charRow;
            if (charRow < 4) {
                charRow += 1;
            } else {
                charRow = 0;
            }
        } else if (isKeyOf(keyCode, KEY_FIRE) | isKeyOf(keyCode, KEY_SELECT)) {
            // Fire and select apply to the cell under the cursor. A full name ignores new
            // characters, and an empty name ignores the delete cell.
            String charset = Utils.getString(46);
            final int charIndex = charColumn + (charRow * 7);
            // The last cell of the grid deletes a character
            if (charIndex == 34) {
                if (highScoreNames[0].length() > 0) {
                    redrawNeeded = true;
                    highScoreNames[0] = highScoreNames[0].substring(0, highScoreNames[0].length() -1);
                }
            } else if (highScoreNames[0].length() < 6) {
                redrawNeeded = true;
                highScoreNames[0] = (new StringBuffer()).append(highScoreNames[0]).append(charset.charAt(charIndex)).toString();
            }
        }

        // The raw key code -8 deletes the last character at any cursor position, separately from
        // the grid's delete cell.
        if (keyCode == -8 && highScoreNames[0].length() > 0) {
            redrawNeeded = true;
            highScoreNames[0] = highScoreNames[0].substring(0, highScoreNames[0].length() - 1);
        }

        // Only cursor moves refresh lastKeyTime, so the 200 ms auto-repeat gate in repeatHeldKeys
        // restarts after each repeated move.
        if (charColumn != previousCharColumn || charRow != previousCharRow) {
            redrawNeeded = true;
            lastKeyTime = System.currentTimeMillis();
        }
    }

    /**
     * Two rows: row 0 toggles music, and row 1 opens name entry (state 10). Fire, select, left and
     * right all act on the current row, and back returns to state 0.
     */
    public void handleSettingsKey(int keyCode) {
        if (isKeyOf(keyCode, KEY_BACK)) {
            nextState = 0;
        }
        if (isKeyOf(keyCode, KEY_UP)) {
            previousSettingIndex = settingIndex;
            if (settingIndex > 0) {
                settingIndex -= 1;
            } else {
                settingIndex = 1;
            }
        } else if (isKeyOf(keyCode, KEY_DOWN)) {
            previousSettingIndex = settingIndex;
            if (settingIndex < 1) {
                settingIndex += 1;
            } else {
                settingIndex = 0;
            }
        } else if (isKeyOf(keyCode, KEY_FIRE) | isKeyOf(keyCode, KEY_SELECT) | isKeyOf(keyCode, KEY_LEFT) | isKeyOf(keyCode, KEY_RIGHT)) {
            if (settingIndex == 0) {
                // Same toggle as the star key in keyPressed, with a confirming fire sound added at
                // the end.
                MusicPlayer.setEnabled(!MusicPlayer.enabled);
                soundToggleTime = System.currentTimeMillis();
                if (instance.state != STATE_LOGO) {
                    MusicPlayer.stopPlaying();
                }
                MusicPlayer.fire.play();
            } else {
                nextState = 10;
            }
        }

        if (previousSettingIndex != settingIndex) {
            redrawNeeded = true;
        }
    }

    public void handleHelpKey(int keyCode) {
        if (isKeyOf(keyCode, KEY_BACK)) {
            nextState = 0;
        }
    }

    public void handleAboutKey(int keyCode) {
        if (isKeyOf(keyCode, KEY_BACK)) {
            nextState = 0;
        }
    }

    /**
     * Clears only the released direction's flag. Flags cleared this way are not repeated by
     * repeatHeldKeys or scrolled by the update methods.
     */
    public void keyReleased(int keyCode) {
        if (isKeyOf(keyCode, KEY_UP)) {
            upHeld = false;
        } else if (isKeyOf(keyCode, KEY_DOWN)) {
            downHeld = false;
        } else if (isKeyOf(keyCode, KEY_LEFT)) {
            leftHeld = false;
        } else if (isKeyOf(keyCode, KEY_RIGHT)) {
            rightHeld = false;
        }
    }

    /**
     * Draws the whole screen for the current state. The first logo state loads both logo images so
     * the second one is ready for state 11, and an IOException leaves that frame undrawn.
     */
    public final void renderScreen(Graphics g, long now) {
        if (state == 0) {
            drawMenu(g, now);
        } else if (state == STATE_THROW) {
            drawThrowScreen(g, now);
        } else if (state == STATE_SCORE_REQUEST) {
            drawScoreRequest(g, now);
        } else if (state == 4) {
            drawHighScores(g, now);
        } else if (state == 5) {
            drawSettings(g, now);
        } else if (state == 6) {
            drawHelp(g, now);
        } else if (state == 7) {
            drawAbout(g, now);
        } else if (state == 10) {
            drawNameEntry(g, now);
        } else if (state == STATE_LOGO) {
            try {
                if (logo2Image == null) {
                    logo2Image = Image.createImage("/logo2.png");
                }
                if (logoImage == null) {
                    logoImage = Image.createImage("/logo.png");
                }
                Utils.setClipRect(g, screenBounds);
                g.drawImage(logoImage, 0, 0, 0);
            } catch (IOException e) {
            }
        } else if (state == STATE_LOGO2) {
            try {
                if (logo2Image == null) {
                    logo2Image = Image.createImage("/logo2.png");
                }
                Utils.setClipRect(g, screenBounds);
                g.drawImage(logo2Image, 0, 0, 0);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Tiles image 11 from the top-left across the 176 by 208 screen. Callers set a clip first, so
     * only that region is repainted.
     */
    public final void drawBackdrop(Graphics g) {
        Image img = Utils.getImage(11);
        for (int y = 0; y < 208; y += img.getHeight()) {
            for (int x = 0; x < 176; x += img.getWidth()) {
                g.drawImage(img, x, y, 0);
            }
        }
    }

    public final void paint(Graphics g) {
        long now = Utils.now();
        // Loading waits until nextState is -1. The first paint applies STATE_LOGO, so this runs on
        // the second paint, while the logo is already showing.
        if (!initialized && nextState == -1) {
            initialized = true;
            loadSettings();
            loadHighScores();
            // keyCodes[13] is the second code of KEY_FIRE (4 * 3 + 1). Its key name replaces %s in
            // help string 31 in the shared string table, once, before the help text is wrapped.
            GameData.strings[31] = Utils.replaceAll(GameData.strings[31], "%s", instance.getKeyName(keyCodes[13]));
            helpLayout = Utils.wrapText(Utils.getString(31), textFont, Utils.makeRect(22, topMargin + 10, 154, topMargin + 10 + (lineFont.getHeight() * 7)));
            // Draw every image once off-screen so it is loaded before use
            Graphics warmup = Image.createImage(1, 1).getGraphics();
            for (int i = 0; i < 23; ++i) {
                warmup.drawImage(Utils.getImage(i), 0, 0, 0);
            }
        }
        // enterScreen runs with state and stateStartTime already set to the new screen, and
        // nextState is cleared only after it returns.
        if (nextState != -1) {
            redrawNeeded = true;
            state = nextState;
            stateStartTime = now;
            enterScreen(now, g);
            nextState = -1;
        }
        // Exit request: the MIDlet is destroyed and nothing more is drawn.
        if (state == -3) {
            GameMidlet.instance.destroyApp(false);
            return;
        }
        if (!paused) {
            // Nothing advances while paused, so throw timing and logo timers resume where they
            // stopped.
            updateScreen(now);
        }
        if (redrawNeeded) {
            renderScreen(g, now);
            redrawNeeded = false;
        }
        // Overlay drawn every frame while paused or while the throw clock is stopped, except during
        // a network load.
        if (paused || timerPaused && state == STATE_THROW) {
            if (!Utils.loadingNetwork) {
                Utils.setClipRect(g, screenBounds);
                drawBackdrop(g);
                Utils.setClipRect(g, screenBounds);
                // The black box is the pause text's width plus 10 px, by the font height plus 10
                // px, centred on the screen's centre point.
                int width = largeFont.stringWidth(Utils.getString(0)) + 10;
                int height = largeFont.getHeight();
                g.setColor(0);
                g.fillRect((screenBounds[2] / 2) - width / 2, (screenBounds[3] / 2) - height / 2 - 5 - (height - largeFont.getBaselinePosition()) / 2, width, height + 10);
                Utils.drawStringById(g, 0, screenBounds[2] / 2, screenBounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER, screenBounds, largeFont, 16776960, 0);
                Utils.drawStringById(g, 13, 2, screenBounds[3] - 1, Graphics.BOTTOM, screenBounds, smallFont, 16777215, 0);
            }
        }
        // Shows the music on or off icon for 500 ms after a toggle. Setting redrawNeeded makes the
        // following frames repaint the screen, which clears the icon once the window ends.
        long toggleDelta = System.currentTimeMillis() - soundToggleTime;
        if (toggleDelta > 0L && toggleDelta < 500L) {
            if (MusicPlayer.enabled) {
                Utils.drawFrame(g, 46, screenBounds[2] - 3, 3, Graphics.RIGHT, screenBounds);
            } else {
                Utils.drawFrame(g, 47, screenBounds[2] - 3, 3, Graphics.RIGHT, screenBounds);
            }
            redrawNeeded = true;
        }
        // Flushes pending paints and then queues another, so frames keep coming alongside the run
        // loop.
        serviceRepaints();
        repaint();
    }

    /**
     * Per-frame logic for the current state, which paint skips while paused. Several states have
     * no work here.
     */
    public final void updateScreen(long now) {
        if (state == 0) {
            updateMenu(now);
        } else if (state == STATE_THROW) {
            updateThrow(now);
        } else if (state == 1) {
            // State 1 starts a game with gameFinished set, which changes where back leads and what
            // the score request screen shows.
            gameFinished = true;
            nextState = STATE_THROW;
        } else if (state == 4) {
            updateHighScores(now);
        } else if (state == STATE_SCORE_REQUEST) {
            updateScoreRequest(now);
        } else if (state == 5) {
            updateSettings(now);
        } else if (state == 6) {
            updateHelp(now);
        } else if (state == 7) {
            updateAbout(now);
        } else if (state == STATE_LOGO) {
            // The first logo stays for 1 s and the second for 3 s, and then the menu opens.
            if (now - stateStartTime >= 1000L) {
                nextState = STATE_LOGO2;
            }
        } else if (state == STATE_LOGO2) {
            if (now - stateStartTime >= 3000L) {
                nextState = 0;
                logoImage = null;
                System.gc();
            }
        } else if (state == 10) {
            repeatHeldKeys(now);
        }
    }

    /**
     * While a direction is held in name entry, it replays that direction's primary key code
     * through handleNameKey once 200 ms have passed since the last cursor move. Indices 0, 3, 6
     * and 9 are the first codes of left, right, up and down.
     */
    public final void repeatHeldKeys(long now) {
        if (System.currentTimeMillis() - lastKeyTime <= 200L) {
            return;
        }
        if (leftHeld) {
            handleNameKey(keyCodes[0]);
        }
        if (rightHeld) {
            handleNameKey(keyCodes[3]);
        }
        if (upHeld) {
            handleNameKey(keyCodes[6]);
        }
        if (downHeld) {
            handleNameKey(keyCodes[9]);
        }
    }

    /**
     * One-time setup when a screen is entered. The up and down held flags are cleared so a held
     * key doesn't carry over into scrolling on the new screen.
     */
    public final void enterScreen(long now, Graphics g) {
        upHeld = false;
        downHeld = false;
        
        if (state == STATE_LOGO2) {
            logoImage = null;
            System.gc();
        } else if (state == 0) {
            enterMenu(now, g);
        } else if (state == STATE_THROW) {
            resetGame(now, g);
        } else if (state == STATE_SCORE_REQUEST) {
            enterScoreRequest(now, g);
        } else if (state == 4) {
            enterHighScores(now, g);
        } else if (state == 10) {
            // Captured so handleNameKey can tell on back whether the name changed.
            previousName = highScoreNames[0];
        } else if (state == 6) {
            // The help text is rewrapped each time the help screen opens, using the string after
            // paint's key-name substitution.
            helpLayout = Utils.wrapText(Utils.getString(31), textFont, Utils.makeRect(22, topMargin + 10, 154, topMargin + 10 + (lineFont.getHeight() * 7)));
        }
    }

    /**
     * Drops both logo images and clears gameFinished, so anything opened from here counts as not
     * coming from a game.
     */
    public final void enterMenu(long now, Graphics g) {
        logo2Image = null;
        logoImage = null;
        System.gc();
        gameFinished = false;

        // On the first visit the intro is played by drawMenu instead, which then clears firstRun.
        if (!firstRun) {
            MusicPlayer.intro.play();
        }
    }

    /**
     * Each entry into the throw starts a fresh three-attempt game.
     */
    public final void resetGame(long now, Graphics g) {
        resetAll();
    }

    public final void enterScoreRequest(long now, Graphics g) {
        // Score submission begins loading as soon as the screen opens. The screen then reflects
        // requestStatus.
        GameMidlet.instance.startLoading();
    }

    public final void enterHighScores(long now, Graphics g) {
    }

    public final void updateMenu(long now) {
        redrawNeeded = true;
    }

    /**
     * Per-frame throw logic. It runs only while the throw clock is running.
     */
    public final void updateThrow(long now) {
        redrawNeeded = true;
        if (timerPaused) {
            return;
        }

        // Passing distance 150 before release scores the attempt -2 and calls advanceStage until
        // stage 4, skipping the flight. The check uses the distance stored on the previous frame.
        if ((stageIndex == 1 || stageIndex == 2) && liveValues[0] > 150) {
            attemptScores[attemptIndex] = -2;
            while (stageIndex < 4) {
                advanceStage(now);
            }
        } else {
            // Live values are recomputed from the stage clock on every frame rather than
            // accumulated, so a dropped frame doesn't change the result.
            liveValues[0] = computeDistance(now);
            liveValues[1] = computeHeight(now);
            liveValues[2] = computeFrame(now);
            if (stageIndex == 3) {
                long flightDuration = stageElapsedAt(3, now) - stageElapsedAt(2, now);
                // The flight ends at the same landing time computeHeight uses. With stageSpeeds[2]
                // at 60: 60 * 13 / 2 = 390, and 390 * 1000 / 294 = 1326 ms.
                if (flightDuration > 0L && flightDuration >= stageSpeeds[2] * 13 / 2 * 1000 / 294) {
                    advanceStage(now);
                }
            }
            // 500 ms into stage 4 it picks the landing sound once. Victory needs the attempt to be
            // at least slot 0's score and at least 2.
            if (stageIndex == 4 && !stageFinished && stageElapsedAt(4, now) - stageElapsedAt(3, now) > 500L) {
                stageFinished = true;
                if (attemptScores[attemptIndex] >= highScoreScores[0] && attemptScores[attemptIndex] >= 2) {
                    MusicPlayer.victory.play();
                    bonusShown = true;
                } else {
                    MusicPlayer.defeat.play();
                    bonusShown = true;
                }
            }
        }
    }

    /**
     * While up or down is held, entry [7] of the wrapped text moves 140 per frame, kept between 0
     * and [8]. gameFinished picks which text is scrolled, as in drawScoreRequest.
     */
    public final void updateScoreRequest(long now) {
        if (gameFinished) {
            if (upHeld && submitErrorLayout[7] > 0) {
                submitErrorLayout[7] = (short) Math.max(0, submitErrorLayout[7] - 140);
            }
            // Scrolls by one 140 px step per frame while a key is held. The Math.min keeps the
            // position from passing entry [8].
            if (downHeld && submitErrorLayout[7] < submitErrorLayout[8] + 140) {
                submitErrorLayout[7] = (short) Math.min(submitErrorLayout[8], submitErrorLayout[7] + 140);
            }
        } else {
            if (upHeld && updateErrorLayout[7] > 0) {
                updateErrorLayout[7] = (short) Math.max(0, updateErrorLayout[7] - 140);
            }
            if (downHeld && updateErrorLayout[7] < updateErrorLayout[8] + 140) {
                updateErrorLayout[7] = (short) Math.min(updateErrorLayout[8], updateErrorLayout[7] + 140);
            }
        }
        redrawNeeded = true;
    }

    public final void updateHighScores(long now) {

    }

    public final void updateSettings(long now) {
    }

    /**
     * Same held-key scrolling as updateScoreRequest, for helpLayout.
     */
    public final void updateHelp(long now) {
        if (upHeld && helpLayout[7] > 0) {
            helpLayout[7] = (short) Math.max(0, helpLayout[7] - 140);
        }
        if (downHeld && helpLayout[7] < helpLayout[8] + 140) {
            helpLayout[7] = (short) Math.min(helpLayout[8], helpLayout[7] + 140);
        }
        redrawNeeded = true;
    }

    public final void updateAbout(long now) {

    }

    /**
     * Shows a cycling wait message while requestStatus is 0. Once it changes, the select hint
     * appears and, for -1, the wrapped error text.
     */
    public final void drawScoreRequest(Graphics g, long now) {
        Utils.drawSprite(g, 15, 0, 0, 0, screenBounds);
        Utils.setClipRect(g, new int[] {5, topMargin, 171, bottomLimit});
        drawBackdrop(g);
        Utils.drawStringById(g, 7, screenBounds[2] / 2, 3, Graphics.HCENTER, screenBounds, titleFont, 16777168, 0);
        if (requestStatus != 0 || now - stateStartTime > 20000L) {
            Utils.drawStringById(g, 34, screenBounds[2] - 3, screenBounds[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, screenBounds, smallFont, 16777215, 0);
        }
        if (requestStatus != 0) {
            Utils.drawStringById(g, 33, 2, screenBounds[3] - 1, Graphics.BOTTOM | Graphics.LEFT, screenBounds, smallFont, 16777215, 0);

            if (requestStatus == -1) {
                int id = 32;
                short[] item = updateErrorLayout;
                if (gameFinished) {
                    id = 35;
                    item = submitErrorLayout;
                }
                Utils.drawWrapped(g, (item[5] - item[3] - item[2]) / 2, 0, Utils.getString(id), item, 16777215, Graphics.HCENTER);
            }
        } else {
            final Font font = textFont;
            // (ms / 100) & 3 steps through strings 36 to 39, one every 100 ms, and then repeats.
            switch ((int)(System.currentTimeMillis() / 100) & 0x3) {
                case 0: {
                    Utils.drawStringById(g, 36, screenBounds[2] / 2, screenBounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER, screenBounds, font, 16777136, 0);
                    break;
                }
                case 1: {
                    Utils.drawStringById(g, 37, screenBounds[2] / 2, screenBounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER, screenBounds, font, 16777136, 0);
                    break;
                }
                case 2: {
                    Utils.drawStringById(g, 38, screenBounds[2] / 2, screenBounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER, screenBounds, font, 16777136, 0);
                    break;
                }
                case 3: {
                    Utils.drawStringById(g, 39, screenBounds[2] / 2, screenBounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER, screenBounds, font, 16777136, 0);
                    break;
                }
            }
            // After a game the best score is shown under the waiting text.
            if (gameFinished) {
                drawScoreBadge(g);
            }
        }
    }

    /**
     * Draws slot 0 under heading 27, then five rows under heading 26 starting at slot tableScroll
     * + 1. Scores print as whole and two-digit parts: 1234 shows as 12.34.
     */
    public final void drawHighScores(Graphics g, long now) {
        Utils.drawSprite(g, 15, 0, 0, 0, screenBounds);
        Utils.setClipRect(g, new int[] {5, topMargin, 171, bottomLimit});
        drawBackdrop(g);
        Utils.drawStringById(g, 7, screenBounds[2] / 2, 3, Graphics.HCENTER, screenBounds, titleFont, 16777168, 0);
        Utils.drawStringById(g, 28, 2, screenBounds[3] - 1, Graphics.BOTTOM | Graphics.LEFT, screenBounds, smallFont, 16777215, 0);
        Utils.drawStringById(g, 4, screenBounds[2] - 3, screenBounds[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, screenBounds, smallFont, 16777215, 0);
        int y = topMargin;
        final Font font = tableFont;
        final int rowHeight = font.getHeight() - 2;
        Utils.drawStringById(g, 27, screenBounds[2] / 2, y, Graphics.HCENTER, screenBounds, headingFont, 16777136, 0);
        int dy = y + (headingFont.getHeight() + 1);
        Utils.setClipRect(g, screenBounds);
        g.setColor(0);
        g.drawLine(0, (dy + rowHeight) - 1, 176, (dy + rowHeight) - 1);
        int n = 0;
        int hasName = highScoreNames[n] != null ? 1 : 0;
        // A negative rank, which loading and parsing use for an empty slot, prints as "-".
        String rank = highScoreRanks[n] >= 0 ? new StringBuffer().append(highScoreRanks[n]).toString() : "-";
        Utils.drawShadowedText(g, rank, 8, dy, Graphics.LEFT, screenBounds, font, 8421584, 0);
        Utils.drawShadowedText(g, highScoreNames[n], 88, dy, Graphics.HCENTER, screenBounds, font, 12632319, 0);
        Utils.drawShadowedText(g, (new StringBuffer()).append(highScoreScores[n] / 100).append(".").append(Utils.formatNumber(highScoreScores[n] % 100, 2)).toString(), 168, dy, Graphics.RIGHT, screenBounds, font, 8421584, 0);
        dy += rowHeight + 5;
        // Scroll arrows appear only when more rows exist above (tableScroll above 0) or below
        // (tableScroll below 5).
        if (tableScroll > 0) {
            Utils.drawFrame(g, 44, 12, 88, Graphics.HCENTER | Graphics.VCENTER, screenBounds);
        }
        if (tableScroll < 5) {
            Utils.drawFrame(g, 45, 12, 185, Graphics.HCENTER | Graphics.VCENTER, screenBounds);
        }
        Utils.drawStringById(g, 26, screenBounds[2] / 2, dy, Graphics.HCENTER, screenBounds, headingFont, 16777136, 0);
        dy += headingFont.getHeight() + 1;
        for (int row = 1; row < 6; row++) {
            Utils.setClipRect(g, screenBounds);
            g.setColor(0);
            g.drawLine(0, (dy + rowHeight) - 1, 176, (dy + rowHeight) - 1);
            // tableScroll stays within 0..5, so slot spans 1..10 and stays inside the 11-entry
            // tables.
            int slot = row + tableScroll;
            hasName = highScoreNames[slot] != null ? 1 : 0;
            String rankText = highScoreRanks[slot] >= 0 ? new StringBuffer().append(highScoreRanks[slot]).toString() : "-";
            Utils.drawShadowedText(g, rankText, 8, dy, Graphics.LEFT, screenBounds, font, 8421584, 0);
            Utils.drawShadowedText(g, highScoreNames[slot], 88, dy, Graphics.HCENTER, screenBounds, font, 12632319, 0);
            String scoreText = "-";
            if (hasName != 0) {
                scoreText = (new StringBuffer()).append(highScoreScores[slot] / 100).append(".").append(Utils.formatNumber(highScoreScores[slot] % 100, 2)).toString();
            }
            Utils.drawShadowedText(g, scoreText, 168, dy, Graphics.RIGHT, screenBounds, font, 8421584, 0);
            dy += rowHeight;
        }
    }

    /**
     * Two rows, music on or off and the player name. The selected row gets a lighter fill and a
     * double outline.
     */
    public final void drawSettings(Graphics g, long now) {
        Utils.drawSprite(g, 15, 0, 0, 0, screenBounds);
        Utils.setClipRect(g, new int[] {5, topMargin, 171, bottomLimit});
        drawBackdrop(g);
        Utils.drawStringById(g, 9, screenBounds[2] / 2, 3, Graphics.HCENTER, screenBounds, titleFont, 16777168, 0);
        Utils.drawStringById(g, 45, 2, screenBounds[3] - 1, Graphics.BOTTOM | Graphics.LEFT, screenBounds, smallFont, 16777215, 0);
        Utils.drawStringById(g, 4, screenBounds[2] - 3, screenBounds[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, screenBounds, smallFont, 16777215, 0);
        int y = topMargin + 20;
        Utils.setClipRect(g, screenBounds);
        if (settingIndex == 0) {
            g.setColor(4210816);
        } else {
            g.setColor(2105408);
        }
        g.fillRect(12, y - 3, 152, buttonFont.getHeight() + 6);
        Utils.drawStringById(g, 40, 15, y, 0, screenBounds, buttonFont, 16777215, 0);
        if (MusicPlayer.enabled) {
            Utils.drawStringById(g, 41, screenBounds[2] - 15, y, Graphics.RIGHT, screenBounds, buttonFont, 16777215, 0);
        } else {
            Utils.drawStringById(g, 42, screenBounds[2] - 15, y, Graphics.RIGHT, screenBounds, buttonFont, 16777215, 0);
        }
        if (settingIndex == 0) {
            g.setColor(4210816);
            g.drawRect(10, y - 5, 156, buttonFont.getHeight() + 10);
            g.setColor(6316240);
            g.drawRect(8, y - 7, 160, buttonFont.getHeight() + 14);
        }
        // The second row sits one button height plus 30 px below the first.
        y += buttonFont.getHeight() + 30;
        Utils.setClipRect(g, screenBounds);
        if (settingIndex == 1) {
            g.setColor(4210816);
        } else {
            g.setColor(2105408);
        }
        g.fillRect(12, y - 3, 152, buttonFont.getHeight() + 6);
        Utils.drawStringById(g, 43, 15, y, 0, screenBounds, buttonFont, 16777215, 0);
        Utils.drawShadowedText(g, highScoreNames[0], screenBounds[2] - 15, y, Graphics.RIGHT, screenBounds, buttonFont, 16777215, 0);
        if (settingIndex == 1) {
            g.setColor(4210816);
            g.drawRect(10, y - 5, 156, buttonFont.getHeight() + 10);
            g.setColor(6316240);
            g.drawRect(8, y - 7, 160, buttonFont.getHeight() + 14);
        }
    }

    /**
     * Draws the current name in a box above a 7 by 5 character grid and outlines the cursor cell.
     * The grid is rebuilt from string 46 on every redraw.
     */
    public final void drawNameEntry(Graphics g, long now) {
        Utils.drawSprite(g, 15, 0, 0, 0, screenBounds);
        Utils.setClipRect(g, new int[] {5, topMargin, 171, bottomLimit});
        drawBackdrop(g);
        Utils.drawStringById(g, 43, screenBounds[2] / 2, 3, Graphics.HCENTER, screenBounds, titleFont, 16777168, 0);
        Utils.drawStringById(g, 44, screenBounds[2] - 3, screenBounds[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, screenBounds, smallFont, 16777215, 0);
        int y = topMargin + 50;
        if (redrawNeeded) {
            Utils.setClipRect(g, screenBounds);
            g.setColor(0);
            g.fillRect(10, topMargin + 5, 156, 20);
            Utils.drawShadowedText(g, highScoreNames[0], screenBounds[2] / 2, topMargin + 15, Graphics.HCENTER | Graphics.VCENTER, screenBounds, textFont, 13684991, 2105408);
            String charset = Utils.getString(46);
            int charsetIndex = 0;
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 7; col++) {
                    String ch = new StringBuffer().append(charset.charAt(charsetIndex++)).toString();
                    Utils.setClipRect(g, screenBounds);
                    // Cell centres are 20 px apart: column 0 is at 8 + 160 / 8 = 28, and column 6
                    // is at 8 + 140 = 148.
                    int cx = 8 + (((col + 1) * 160) / 8);
                    if (col == charColumn && row == charRow) {
                        g.setColor(6316240);
                        g.drawRect(cx - 10, y - 10, 20, 18);
                        g.setColor(4210816);
                    } else {
                        g.setColor(2105408);
                    }
                    g.fillRect(cx - 9, y - 9, 18, 16);
                    Utils.drawShadowedText(g, ch, cx, y, Graphics.HCENTER | Graphics.VCENTER, screenBounds, textFont, 16777215, 0);
                }
                y += bodyFont.getHeight() + 5;
            }
            // Draws the "<" label on the last row, where cell 34 in handleNameKey deletes a
            // character.
            Utils.drawShadowedText(g, "<", 145, y - (bodyFont.getHeight() + 5), Graphics.HCENTER | Graphics.VCENTER, screenBounds, textFont, 16777215, 0);
        }
    }

    public final void drawHelp(Graphics g, long now) {
        Utils.drawSprite(g, 15, 0, 0, 0, screenBounds);
        Utils.setClipRect(g, new int[] {5, topMargin, 171, bottomLimit});
        drawBackdrop(g);
        Utils.drawStringById(g, 10, screenBounds[2] / 2, 3, Graphics.HCENTER, screenBounds, titleFont, 16777168, 0);
        Utils.drawStringById(g, 4, screenBounds[2] - 3, screenBounds[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, screenBounds, smallFont, 16777215, 0);
        // Draws the help text inside helpLayout, scrolled by updateHelp.
        Utils.drawWrapped(g, (helpLayout[5] - helpLayout[3] - helpLayout[2]) / 2, 0, Utils.getString(31), helpLayout, 16777215, 0);
    }

    /**
     * Four credit lines sit at one and two line heights above and below the content centre, which
     * leaves the middle line empty.
     */
    public final void drawAbout(Graphics g, long now) {
        Utils.drawSprite(g, 15, 0, 0, 0, screenBounds);
        Utils.setClipRect(g, new int[] {5, topMargin, 171, bottomLimit});
        drawBackdrop(g);
        Utils.drawStringById(g, 11, screenBounds[2] / 2, 3, Graphics.HCENTER, screenBounds, titleFont, 16777168, 0);
        Utils.drawStringById(g, 4, screenBounds[2] - 3, screenBounds[3] - 1, Graphics.BOTTOM | Graphics.RIGHT, screenBounds, smallFont, 16777215, 0);
        Font font = labelFont;
        int lineHeight = font.getHeight() + 1;
        int startY = ((topMargin + bottomLimit) - lineHeight) / 2;
        Utils.drawStringById(g, 16, screenBounds[2] / 2, startY - (2 * lineHeight), Graphics.HCENTER | Graphics.VCENTER, screenBounds, font, 12632319, 0);
        Utils.drawStringById(g, 17, screenBounds[2] / 2, startY - lineHeight, Graphics.HCENTER | Graphics.VCENTER, screenBounds, font, 12632319, 0);
        Utils.drawStringById(g, 18, screenBounds[2] / 2, startY + lineHeight, Graphics.HCENTER | Graphics.VCENTER, screenBounds, font, 12632319, 0);
        Utils.drawStringById(g, 19, screenBounds[2] / 2, startY + (2 * lineHeight), Graphics.HCENTER | Graphics.VCENTER, screenBounds, font, 12632319, 0);
    }

    /**
     * Draws the menu as a wheel: the selected item sits in a highlighted band at centerY, and its
     * neighbours wrap around above and below with colours blended by distance. With 7 items
     * pairCount is 4, and visibleRows is the smaller of that and the rows fitting in half the
     * content height.
     */
    public final void drawMenu(Graphics g, long now) {
        Utils.drawSprite(g, 15, 0, 0, 0, screenBounds);
        Utils.drawStringById(g, 14, screenBounds[2] / 2, 5, Graphics.HCENTER, screenBounds, titleFont, 16777168, 0);
        Font font = menuFont;
        int itemHeight = font.getHeight() + 5;
        int itemCount = menuItems.length;
        int pairCount = (itemCount + 1) / 2;
        int visibleRows = Math.min(pairCount, ((bottomLimit - topMargin) / 2) / itemHeight);
        int centerY = (screenBounds[3] / 2) + (itemHeight / 4);
        if (!paused) {
            pulseFrame = (int)(System.currentTimeMillis() / 100) & 1;
        }
        g.setColor(255);
        int topLine = centerY - (itemHeight * visibleRows);
        Utils.setClipRect(g, screenBounds);
        g.fillRect(0, topLine - 1, 176, 2);
        Utils.drawFrame(g, 44, screenBounds[2] / 2, (topLine - 8) - pulseFrame, Graphics.HCENTER | Graphics.VCENTER, screenBounds);
        int bottomLine = centerY + (itemHeight * visibleRows);
        Utils.setClipRect(g, screenBounds);
        g.fillRect(0, bottomLine - 1, 176, 2);
        Utils.drawFrame(g, 45, screenBounds[2] / 2, bottomLine + 8 + pulseFrame, Graphics.HCENTER | Graphics.VCENTER, screenBounds);
        g.setColor(64);
        // The clip is the band around the selected item, so the backdrop is drawn only behind it.
        g.setClip(0, centerY - itemHeight / 2, 176, itemHeight);
        drawBackdrop(g);
        Utils.drawStringById(g, menuItems[menuIndex], screenBounds[2] / 2, centerY, Graphics.HCENTER | Graphics.VCENTER, screenBounds, font, 14737663, 0);
        for (int row = 1; row < visibleRows; row++) {
            Utils.drawStringById(g, menuItems[Utils.positiveMod(menuIndex - row, itemCount)], screenBounds[2] / 2, centerY - (itemHeight * row), Graphics.HCENTER | Graphics.VCENTER, screenBounds,
                    font, Utils.blendColor(12632319, 8421631, row, visibleRows), Utils.blendColor(0, 0, row, visibleRows));
            Utils.drawStringById(g, menuItems[Utils.positiveMod(menuIndex + row, itemCount)], screenBounds[2] / 2, centerY + (itemHeight * row), Graphics.HCENTER | Graphics.VCENTER, screenBounds,
                    font, Utils.blendColor(12632319, 8421631, row, visibleRows), Utils.blendColor(0, 0, row, visibleRows));
        }
        // The intro plays on the first draw, and firstRun is cleared so later visits play it from
        // enterMenu instead.
        if (firstRun) {
            MusicPlayer.intro.play();
        }
        firstRun = false;
    }

    /**
     * Top 17 px bar with three cells for the attempt results. The loop stops at the first -1, so
     * attempts not yet taken stay blank, and scores of 0 or less (including -2) show "-".
     */
    public final void drawAttemptScores(Graphics g) {
        Utils.setClipRect(g, new int[] {0, 0, 176, 17});
        g.setColor(128);
        g.fillRect(0, 0, 176, 17);
        g.setColor(11579647);
        g.drawRect(0, 0, 175, 16);
        g.drawRect(58, 0, 58, 16);
        for (int i = 0; i < 3 && attemptScores[i] != -1; i++) {
            String label;
            if (attemptScores[i] <= 0) {
                label = "-";
            } else {
                int whole = attemptScores[i] / 100;
                int fraction = attemptScores[i] % 100;
                label = new StringBuffer().append(whole).append(".").append(Utils.formatNumber(fraction, 2)).append(scoreSuffix).toString();
            }
            // Centres fall at (i + 1) * 176 / 3 - 29, which gives 29, 88 and 147 px.
            Utils.drawShadowedText(g, label, (((i + 1) * 176) / 3) - 29, 10, Graphics.HCENTER | Graphics.VCENTER, screenBounds, scoreFont, 13697023, 0);
        }
    }

    /**
     * Shows slot 0's score on the left under string 21 and slot 1's on the right under string 22.
     * Each appears only when above 0.
     */
    public final void drawBestScores(Graphics g) {
        Font font = scoreFont;
        int textHeight = font.getHeight();
        int best = highScoreScores[0];
        if (best > 0) {
            int labelWidth = font.stringWidth(Utils.getString(21)) + 6;
            g.setClip(3, 20, labelWidth, (2 * textHeight) + 6);
            drawBackdrop(g);
            Utils.drawStringById(g, 21, 3 + (labelWidth / 2), 23, Graphics.HCENTER, screenBounds, font, 16777215, 0);
            String scoreText = (new StringBuffer()).append(best / 100).append(".").append(Utils.formatNumber(best % 100, 2)).append(scoreSuffix).toString();
            Utils.drawShadowedText(g, scoreText, 3 + (labelWidth / 2), 23 + textHeight, Graphics.HCENTER, screenBounds, font, 16777215, 0);
        }
        int record = highScoreScores[1];
        if (record > 0) {
            int labelWidth = font.stringWidth(Utils.getString(22)) + 6;
            int height = (2 * textHeight) + 6;
            int x = 176 - labelWidth - 3;
            g.setClip(x, 20, labelWidth, height);
            drawBackdrop(g);
            Utils.drawStringById(g, 22, x + (labelWidth / 2), 23, Graphics.HCENTER, screenBounds, font, 16777215, 0);
            String scoreText = (new StringBuffer()).append(record / 100).append(".").append(Utils.formatNumber(record % 100, 2)).append(scoreSuffix).toString();
            Utils.drawShadowedText(g, scoreText, x + (labelWidth / 2), 23 + textHeight, Graphics.HCENTER, screenBounds, font, 16777215, 0);
        }
    }

    /**
     * Centred box just above bottomLimit with string 23 over currentScore. It is used after the
     * last attempt and on the score request screen.
     */
    public final void drawScoreBadge(Graphics g) {
        Font font = badgeFont;
        int lineHeight = font.getHeight() + 1;
        int badgeWidth = font.stringWidth(Utils.getString(23)) + 10;
        int badgeHeight = (2 * lineHeight) + 10;
        int x = (screenBounds[2] / 2) - (badgeWidth / 2);
        int y = bottomLimit - badgeHeight - 2;
        g.setClip(x, y, badgeWidth, badgeHeight);
        drawBackdrop(g);
        Utils.drawStringById(g, 23, x + (badgeWidth / 2), y + 5, Graphics.HCENTER, screenBounds, font, 16777215, 4210752);
        int score = currentScore;
        String scoreText = (new StringBuffer()).append(score / 100).append(".").append(Utils.formatNumber(score % 100, 2)).append(scoreSuffix).toString();
        Utils.drawShadowedText(g, scoreText, x + (badgeWidth / 2), y + 5 + lineHeight, Graphics.HCENTER, screenBounds, font, 16777215, 4210752);
    }

    /**
     * The flight view is drawn from release onward (stages 3 and 4). An attempt scored -2 stays on
     * the circle view, since it never flew.
     */
    public final void drawThrowScreen(Graphics g, long now) {
        if (stageIndex > 2 && attemptScores[attemptIndex] != -2) {
            drawFlightView(g, now);
        } else {
            drawCircleView(g, now);
        }
    }

    /**
     * Draws the circle scene: the thrower slides with distance and, before release or after a -2,
     * a line and sprite 17 swing around it.
     */
    public final void drawCircleView(Graphics g, long now) {
        int[] viewport = {0, 17, 176, 208};
        Utils.drawSprite(g, 21, 0, 0, 0, viewport);
        Utils.drawSprite(g, 19, screenBounds[2] / 2, screenBounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER, viewport);
        Utils.drawSprite(g, 20, (screenBounds[2] / 2) - 45, screenBounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER, viewport);
        int circleWidth = Utils.getImage(19).getWidth();
        // Distance 0..150 slides the thrower across one circle width around the centre.
        int throwerX = (screenBounds[2] / 2) + Utils.lerp(-circleWidth / 2, circleWidth / 2, throwerDistance(now), 150L);
        if ((stageIndex >= 1 && stageIndex <= 2) || attemptScores[attemptIndex] == -2) {
            int distance = Math.min(150, throwerDistance(now));
            // Distance 0 to 150 covers three full 36000 cycles. Distance 50 gives exactly 36000,
            // which the wrap brings back to phase 0.
            int phase = (36000 * 3) * distance / 150;
            phase = Utils.positiveMod(phase, 36000);
            Utils.setClipRect(g, viewport);
            g.setColor(0x204020);
            int lineEndX, lineEndY;
            // For a -2 attempt the line hangs 10 px straight down instead of swinging.
            if (attemptScores[attemptIndex] == -2) {
                lineEndX = throwerX;
                lineEndY = (screenBounds[3] / 2) + 10;
            } else {
                // The two sinScaled calls use offsets of a quarter and a half of the 36000 cycle,
                // with radius 45.
                lineEndX = throwerX - Utils.sinScaled(phase + 9000, 45);
                lineEndY = (screenBounds[3] / 2) - Utils.sinScaled(phase + 9000 + 9000, 45);
            }
            g.drawLine(throwerX, screenBounds[3] / 2, lineEndX, lineEndY);
            Utils.drawSprite(g, 17, lineEndX, lineEndY, Graphics.HCENTER | Graphics.VCENTER, viewport);
        }
        final short animationId = GameData.stageAnimations[stageIndex];
        final short animation[] = GameData.animations[animationId];
        int pos = computeFrame(now);
        short frame;
        if (attemptScores[attemptIndex] == -2) {
            // A -2 attempt always shows frame 4. Otherwise entries from index 3 of the animation
            // are frame ids, picked by computeFrame.
            frame = 4;
        } else {
            frame = animation[3 + pos];
        }
        Utils.drawFrame(g, frame, throwerX, screenBounds[3] / 2, Graphics.HCENTER | Graphics.VCENTER, viewport);
        drawThrowHud(g, now);
    }

    /**
     * Draws the flight scene scrolled left by the live distance, so distance 0 sits at centerX and
     * the release line at centerX + 150. Posts, signs, ground tiles and stands repeat at their own
     * spacings.
     */
    public final void drawFlightView(Graphics g, long now) {
        int[] viewport = {0, 17, 176, 208};
        int distance = liveValues[0];
        // The 176 px background repeats: distance 200 gives an offset of 152, and the second copy
        // at -24 fills the gap on the left.
        int scrollOffset = Utils.positiveMod(-distance, 176);
        Utils.drawSprite(g, 22, scrollOffset, 208, Graphics.BOTTOM, viewport);
        if (scrollOffset > 0) {
            Utils.drawSprite(g, 22, scrollOffset - 176, 208, Graphics.BOTTOM, viewport);
        }
        int centerX = (screenBounds[2] / 2) - distance;
        int lineX = centerX + 150;
        short postHeight = Utils.getFrameHeight(32);
        int postY = (208 - footerHeight) + postHeight + 5;
        // Posts are moved sideways by half the gap between y 160 and the post top.
        int postOffset = (160 - postY) / 2;
        short postWidth = Utils.getFrameWidth(32);
        int x = (lineX - postWidth) + postOffset;
        int post = -1;
        // Posts stand every 300 px from the line's offset, at most 13 of them (frames 32 to 44),
        // until past the right edge.
        while (x + postWidth < 176 && post < 12) {
            post++;
            x += 300;
            if (x + postWidth >= 0) {
                Utils.drawFrame(g, 32 + post, x, postY, Graphics.TOP | Graphics.HCENTER, viewport);
            }
        }
        int signWidth = Utils.getImage(9).getWidth();
        // Signs start 24 px before the line and repeat every 300 px, like the posts.
        x = lineX - 24;
        while (x + signWidth < 176) {
            x += 300;
            if (x + signWidth >= 0) {
                Utils.drawSprite(g, 9, x, 207, Graphics.BOTTOM | Graphics.LEFT, viewport);
            }
        }
        int tileY = 208 - footerHeight;
        int tileWidth = Utils.getFrameWidth(28);
        // Tiling starts at the tile containing the current distance. The tile index is passed as
        // the seed, which picks one of frames 28 to 31.
        int tileIndex = distance / tileWidth;
        int tileX = (tileIndex * tileWidth) - distance;
        while (tileX < 176) {
            Utils.drawFrame(g, 28 + Utils.seededRandom(tileIndex++, 4), tileX, tileY, Graphics.BOTTOM, viewport);
            tileX += tileWidth;
        }
        int standWidth = Utils.getImage(5).getWidth();
        int standSpacing = standWidth / 3 + Utils.getImage(6).getWidth();
        int standY = (208 - footerHeight) - tileHeight;
        // Stands and walls share one spacing of a third of a stand's width plus a wall's width,
        // and three of each are drawn from the current index.
        int standIndex = distance / standSpacing;
        int standX = (standIndex * standSpacing) - distance;
        for (int n = standIndex; n < standIndex + 3; n++) {
            Utils.drawSprite(g, 5, standX, standY, Graphics.BOTTOM | Graphics.HCENTER, viewport);
            standX += standSpacing;
        }
        int wallY = (208 - footerHeight) - tileHeight;
        int wallIndex = distance / standSpacing;
        int wallX = (wallIndex * standSpacing) - distance;
        for (int n = wallIndex; n < wallIndex + 3; n++) {
            Utils.drawSprite(g, 6 + Utils.seededRandom(n, 3), wallX, wallY, Graphics.BOTTOM, viewport);
            wallX += standSpacing;
        }

        int startY = 0, endY = 60, startH = 0, endH = 0;
        // Same flight numbers as computeHeight. verticalSpeed falls by 2 * 294 per second of air
        // time from liftSpeed and sets the angle of each trailing line.
        int flightSpeed = stageSpeeds[2] * 13;
        int liftSpeed = flightSpeed / 2;
        long flightDuration = stageElapsedAt(3, now) - stageElapsedAt(2, now);
        long halfTime = (liftSpeed * 1000 / 294) / 2;
        long airTime = Math.min(flightDuration, (liftSpeed * 1000 / 294));
        int verticalSpeed = (int)(liftSpeed - (294L * airTime * 2L / 1000L));
        if (attemptScores[attemptIndex] != -2) {
            // Sprite 18 is drawn at one fifth of the height, with a trailing line whose horizontal
            // part is scaled by 3/2 and vertical part by 1/3.
            int fallX = centerX + computeDistance(now);
            int impactGroundY = 164;
            int fallY = impactGroundY - computeHeight(now) / 5;
            Utils.setClipRect(g, viewport);
            g.setColor(0x304030);
            int hypot = (int)Utils.sqrt(flightSpeed * flightSpeed * 9 / 4 + verticalSpeed * verticalSpeed / 9);
            g.drawLine(fallX, fallY, fallX - (30 * (flightSpeed * 3 / 2) / hypot), fallY + (30 * (verticalSpeed / 3) / hypot));
            Utils.drawSprite(g, 18, fallX, fallY, Graphics.HCENTER | Graphics.VCENTER, viewport);
        }
        if (attemptScores[attemptIndex] != -2) {
            int fallX = centerX + computeDistance(now);
            int impactGroundY = 164;
            int fallY = impactGroundY - computeHeight(now);
            // During the first half of the rise the drawn height goes through Utils.lerp, starting
            // 30 px above the ground line, instead of using the raw height.
            if (flightDuration < halfTime) {
                fallY = Utils.lerp(30 + fallY - impactGroundY, fallY, flightDuration, halfTime);
            }
            Utils.setClipRect(g, viewport);
            g.setStrokeStyle(0);
            g.setColor(0);
            int hypot = (int)Utils.sqrt((flightSpeed * flightSpeed) + (verticalSpeed * verticalSpeed));
            g.drawLine(fallX, fallY, fallX - (30 * flightSpeed / hypot), fallY + (30 * verticalSpeed / hypot));
            Utils.drawSprite(g, 17, fallX, fallY, Graphics.HCENTER | Graphics.VCENTER, viewport);
        }

        drawThrowHud(g, now);
    }

    /**
     * Draws the soft-key labels and the stage hint, the speed bar before and just after release,
     * the attempt bar, and the best scores or final badge.
     */
    public final void drawThrowHud(Graphics g, long now) {
        if (!paused && stageIndex >= 0 && stageIndex < maxStages) {
            long timerDelta = stageElapsedAt(4, now) - stageElapsedAt(3, now);
            // After the final landing the right label switches from string 4 to string 25.
            if (stageIndex == 4 && attemptIndex == 2) {
                Utils.drawStringById(g, 25, 173, screenBounds[3] - 3, Graphics.BOTTOM | Graphics.RIGHT, screenBounds, smallFont, 16777215, 0);
            } else {
                Utils.drawStringById(g, 4, 173, screenBounds[3] - 3, Graphics.BOTTOM | Graphics.RIGHT, screenBounds, smallFont, 16777215, 0);
            }
            // The stage hint is hidden during the first 500 ms of stage 4 and after the last
            // attempt.
            if (stageIndex != 4 || (timerDelta >= 500L && attemptIndex < 2)) {
                Utils.drawStringById(g, GameData.stageLabels[stageIndex], 2, screenBounds[3] - 3, Graphics.BOTTOM, screenBounds, smallFont, 16777215, 0);
            }
        }

        long flightDuration = stageElapsedAt(3, now) - stageElapsedAt(2, now);
        // The speed bar shows in stages 1 and 2 and for the first 330 ms of flight, which uses the
        // speed frozen at release.
        if ((stageIndex >= 1 && stageIndex <= 2) || (stageIndex == 3 && flightDuration < 330L)) {
            Utils.drawSprite(g, 12, screenBounds[2] / 2, 207 - smallFont.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER, screenBounds);
            int barWidth = Utils.getImage(12).getWidth();
            int fillWidth = Utils.getImage(13).getWidth();
            int barHeight = Utils.getImage(12).getHeight();
            int fillHeight = Utils.getImage(13).getHeight();
            int speedValue;
            if (stageIndex == 3) {
                speedValue = stageSpeeds[2];
            } else {
                speedValue = computeSpeed(now);
            }
            // Speed 15 fills a tenth of the bar and speed 90 fills all of it. With fillWidth 100,
            // speed 90 gives 10 + 100 * 75 * 9 / 10 / 75 = 100.
            int width = (fillWidth / 10) + (((fillWidth * (speedValue - 15)) * 9) / 10) / 75;
            int[] fillClip = Utils.makeRectSized(g.getClipX() + ((barWidth - fillWidth) / 2), g.getClipY() + ((barHeight - fillHeight) / 2), width, fillHeight);
            Utils.drawSprite(g, 13, fillClip[0], fillClip[1], Graphics.TOP | Graphics.LEFT, fillClip);
        }
        drawAttemptScores(g);
        if (!gameFinished && stageIndex == 4) {
            drawBestScores(g);
        }
        if (stageIndex == 4 && attemptIndex == 2) {
            drawScoreBadge(g);
        }
    }

    /**
     * Starts a new game: all three attempts unscored, attempt 0, and high scores marked unsaved
     * until the next save.
     */
    public final void resetAll() {
        highScoresSaved = false;
        bonusShown = false;
        attemptIndex = 0;
        for (int i = 0; i < 3; i++) {
            attemptScores[i] = -1;
        }
        resetThrow();
    }

    /**
     * Returns the throw to stage 0 and zeroes the banked times. liveValues[0] is zeroed so
     * updateThrow's over-150 test starts fresh.
     */
    public final void resetThrow() {
        stateStartTime = Utils.now();
        stageIndex = 0;
        liveValues[0] = 0;
        for (int i = 0; i < maxStages; i++) {
            stageElapsed[i] = 0L;
            stageLevels[i] = 0;
        }
        if (!firstRun) {
            MusicPlayer.crowd.play();
        }
    }

    /**
     * The guard keeps time from being banked twice. Stage 0 has no clock, so nothing is banked
     * there.
     */
    public final void pauseSegment(long now) {
        if (!timerPaused) {
            timerPaused = true;
            if (stageIndex > 0) {
                stageElapsed[stageIndex] += now - stageStartTimes[stageIndex];
            }
        }
    }

    /**
     * Clears timerPaused even if it was already clear, and restarts only the current stage's
     * clock.
     */
    public final void resumeSegment(long now) {
        timerPaused = false;
        stageStartTimes[stageIndex] = now;
    }

    /**
     * Input to the 0..150 scales for thrower offset and phase: live distance through stage 2, then
     * the distance frozen when stage 2 ended.
     */
    public final int throwerDistance(long now) {
        // After release this returns the stage-2 snapshot, so the circle view holds the pose at
        // release.
        if (stageIndex <= 2) {
            return computeDistance(now);
        } else {
            return stageDistances[2];
        }
    }

    /**
     * Distance for the current stage. Stage 1 runs at 15 per second, so 2000 ms gives 30. Stage 2
     * adds 15 per second of total time, 62 * t² for up to 1.2 s, and a slowing term for up to 400
     * ms after that. Stage 3 adds flight distance after release, and stage 4 returns the landed
     * distance.
     */
    public final int computeDistance(long now) {
        int distance = 0;

        switch (stageIndex) {
            case 1: {
                distance += 15L * (int)stageElapsedAt(1, now) / 1000L;
                break;
            }
            case 2: {
                long stage1End = stageElapsedAt(1, now);
                long stage2Duration = stageElapsedAt(2, now) - stage1End;

                // With 2000 ms in stage 1 and 1000 ms in stage 2: 15 * 3000 / 1000 = 45, the
                // squared term adds 62 * 1 * 1 = 62, and there is no slowing time yet, for 107 in
                // all.
                distance += 15 * (stage1End + stage2Duration) / 1000;

                long speedUpDuration = Math.min(1200L, stage2Duration);
                distance += 62L * speedUpDuration / 1000L * speedUpDuration / 1000L;

                long slowDownDuration = Math.min(400L, stage2Duration - speedUpDuration);
                int speedGain = (int)(62L * speedUpDuration / 1000L);
                long threshold = Math.min(speedUpDuration, (speedGain - 15) / 187);
                distance += (speedGain - 187L * threshold / 1000L) * slowDownDuration / 1000L;
                break;
            }
            case 3: {
                int releaseDistance = stageDistances[2];
                int flightSpeed = stageSpeeds[2] * 13;
                int liftSpeed = flightSpeed / 2;
                long flightDuration = stageElapsedAt(3, now) - stageElapsedAt(2, now);
                int landingTime = liftSpeed * 1000 / 294;
                long airTime = Math.min(landingTime, flightDuration);
                distance += releaseDistance;
                // Only an unscored attempt moves in flight. Otherwise the distance stays at
                // release.
                if (attemptScores[attemptIndex] == -1) {
                    distance += (int)(flightSpeed * airTime / 1000L);
                }
                break;
            }
            case 4: {
                distance = stageDistances[3];
                break;
            }
        }
        return distance;
    }

    /**
     * Speed for the current stage. In stage 2 it rises by 62 per second for 1.2 s and then falls
     * by 187 per second, never below 15. 1200 ms gives 15 + 74 = 89, and 1600 ms gives 89 - 74 =
     * 15. Stage 3 returns the frozen speed times 13.
     */
    public final int computeSpeed(long now) {
        int speed = 0;
        switch (stageIndex) {
            case 1: {
                speed = 15;
                break;
            }
            case 2: {
                int startSpeed = 15;
                long stage1End = stageElapsedAt(1, now);
                long stage2Duration = stageElapsedAt(2, now) - stage1End;
                long speedUpDuration = Math.min(1200L, stage2Duration);
                speed = startSpeed + (int)(62L * speedUpDuration / 1000L - 187L * (stage2Duration - speedUpDuration) / 1000L);
                if (speed < 15) {
                    speed = 15;
                }
                break;
            }
            case 3: {
                if (attemptScores[attemptIndex] == -1) {
                    speed = stageSpeeds[2] * 13;
                }
                break;
            }
        }
        return speed;
    }

    /**
     * Height is nonzero only in stage 3 for an unscored attempt. It follows (liftSpeed - 294 * t)
     * * t, so lift 390 at 663 ms gives (390 - 194) * 663 / 1000 = 129.
     */
    public final int computeHeight(long now) {
        int height = 0;
        switch (stageIndex) {
            case 3: {
                if (attemptScores[attemptIndex] == -1) {
                    int liftSpeed = stageSpeeds[2] * 13 / 2;
                    long flightDuration = stageElapsedAt(3, now) - stageElapsedAt(2, now);
                    int landingTime = liftSpeed * 1000 / 294;
                    long airTime = Math.min(landingTime, flightDuration);
                    // At the landing time height comes back to about 0. Lift 390 at 1326 ms gives
                    // (390 - 389) * 1326 / 1000 = 1.
                    if (airTime > 0L) {
                        height = (int)((liftSpeed - 294L * airTime / 1000L) * airTime / 1000L);
                    }
                }
                break;
            }
        }
        return height;
    }

    /**
     * Length of one stage: its cumulative total minus the previous stage's total.
     */
    public final long segmentElapsed(int stage, long now) {
        long start = stageElapsedAt(stage, now);
        if (stage > 0) {
            start -= stageElapsedAt(stage - 1, now);
        }
        return start;
    }

    /**
     * Animation frame index. Stage 0 steps one frame every animation[1] ms over animation[2]
     * frames, and stages 3 and 4 hold the frame frozen at the end of stage 2.
     */
    public final int computeFrame(long now) {
        int frame = 0;
        switch (stageIndex) {
            case 0: {
                short animationId = GameData.stageAnimations[stageIndex];
                short[] animation = GameData.animations[animationId];
                frame = (int)(segmentElapsed(stageIndex, now) / animation[1] % animation[2]);
                break;
            }
            case 1:
            case 2: {
                // Before release the frame follows distance rather than time, so the pose matches
                // the swing.
                int distance = Math.min(150, throwerDistance(now));
                short animationId = GameData.stageAnimations[stageIndex];
                short[] animation = GameData.animations[animationId];
                // Distance 0..150 maps onto three full wraps of a 36000 phase, shifted by 1125,
                // then onto animation[2] frames. Distance 50 gives 36000 - 1125 = 34875, which is
                // frame 15 of 16.
                int phase = (36000 * 3) * distance / 150 - 1125;
                phase = Utils.positiveMod(phase, 36000);
                frame = (int)((long) phase * animation[2] / 36000L);
                break;
            }
            case 3:
            case 4: {
                frame = stageFrames[2];
                break;
            }
        }
        return frame;
    }

    /**
     * Returns running time in ms from the start of stage 1 to the end of the given stage, with the
     * stage capped at 4. Banked totals are cumulative, so the difference of two stages is one
     * segment's length. While stageIndex is 0 the result is always 0. The live part of the current
     * stage is added only when neither the throw clock nor the game is paused.
     */
    public final long stageElapsedAt(int stage, long now) {
        long total = 0L;
        if (stageIndex > 0) {
            // Stages above 4 read stage 4's total.
            int limit = Math.min(4, stage);

            total += stageElapsed[limit];
            if (!timerPaused && !paused && limit == stageIndex) {
                total += now - stageStartTimes[limit];
            }
        }
        return total;
    }

    /**
     * Reads record 1 as two booleans, music on and name confirmed. A read error is printed and
     * leaves the current values in place.
     */
    public final void loadSettings() {
        if (Utils.recordStoreExists("SETTINGSH")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("SETTINGSH", false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                boolean musicOn = in.readBoolean();
                // setEnabled is called only when the stored value differs from the current one.
                if (MusicPlayer.enabled != musicOn) {
                    MusicPlayer.setEnabled(musicOn);
                }
                nameConfirmed = in.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes music on and name confirmed, in the order loadSettings reads them. The store is
     * deleted and recreated, so the new record becomes the only one.
     */
    public final void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(MusicPlayer.enabled);
            out.writeBoolean(nameConfirmed);
            Utils.deleteRecordStore("SETTINGSH");
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("SETTINGSH", true);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the submission URL. It sends currentScore after a game or slot 0's score otherwise,
     * the hex-encoded name only when confirmed, and c=1 after a game. A checksum and the timestamp
     * are appended.
     */
    public final String buildScoreUrl() {
        long now = System.currentTimeMillis();
        // The game id "3" appears here and in the checksum seed, and the two must match.
        String url = (new StringBuffer()).append("phone=").append(GameMidlet.phone).append("&game=").append("3").toString();

        int scoreToSubmit = gameFinished ? currentScore : highScoreScores[0];
        url = (new StringBuffer()).append(url).append("&score=").append(scoreToSubmit).toString();
        if (nameConfirmed) {
            url = (new StringBuffer()).append(url).append("&name=").append(Utils.toHex(highScoreNames[0])).toString();
        }
        if (gameFinished) {
            url = (new StringBuffer()).append(url).append("&c=1").toString();
        }
        int checksum = 0;

        // Checksum over phone, game id, score and timestamp
        String seed = (new StringBuffer()).append(GameMidlet.phone).append("3").append(scoreToSubmit).append(now).toString();
        // Each seed character times its index is XORed with a byte of GameData.blob, which repeats
        // as needed, and the results are summed. The same now is sent as t, so the sum can be
        // recomputed from the URL.
        for (int i = 0; i < seed.length(); i++) {
            checksum += seed.charAt(i) * i ^ Utils.unsignedByte(GameData.blob[i % GameData.blob.length]);
        }
        return GameMidlet.baseUrl + url + "&tms=" + checksum + "&t=" + now;
    }

    /**
     * Reads up to 11 rank|name|score triples, and a trailing partial triple is dropped. Unused
     * slots get rank -1, name "-" and score 0. A non-numeric field lets Integer.parseInt throw
     * NumberFormatException out of here.
     */
    public final void parseHighScores(String data) {
        Vector parts = Utils.split(data, '|');
        // Three fields per entry, so 10 fields give 3 entries and the tenth field is ignored.
        int highScoreCount = Math.min(parts.size() / 3, 11);
        int index = 0;
        for (int i = 0; i < highScoreCount; ++i) {
            String rankValue = (String)parts.elementAt(index++);
            String nameValue = (String)parts.elementAt(index++);
            String scoreValue = (String)parts.elementAt(index++);
            // A parsed rank of -1 shows as "-" in drawHighScores.
            instance.highScoreRanks[i] = Integer.parseInt(rankValue);
            instance.highScoreNames[i] = Utils.fromHex(nameValue);
            instance.highScoreScores[i] = Integer.parseInt(scoreValue);
        }
        for (int i = highScoreCount; i < 11; ++i) {
            instance.highScoreRanks[i] = -1;
            instance.highScoreNames[i] = "-";
            instance.highScoreScores[i] = 0;
        }
    }

    /**
     * Record 1 is read because saves delete and rebuild the store with a single record. Slot 0's
     * rank keeps the higher of stored and current. A read error leaves the entries read so far in
     * place.
     */
    public final void loadHighScores() {
        if (Utils.recordStoreExists("HIGHSCORESH")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("HIGHSCORESH", false);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                // Read order must match saveHighScores: rank, name and score for each of the 11
                // slots.
                highScoreRanks[0] = Math.max(in.readInt(), highScoreRanks[0]);
                highScoreNames[0] = in.readUTF();
                highScoreScores[0] = in.readInt();
                for (int i = 1; i < 11; i++) {
                    highScoreRanks[i] = in.readInt();
                    highScoreNames[i] = in.readUTF();
                    highScoreScores[i] = in.readInt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } else {
            // With no store, ranks become -1 and names "-"; scores keep their current values.
            for (int i = 0; i < 11; i++) {
                highScoreRanks[i] = -1;
                highScoreNames[i] = "-";
            }
            // Slot 0's rank is already covered by the loop above.
            highScoreRanks[0] = -1;
        }
    }

    /**
     * Layout must match loadHighScores: 11 entries of int rank, UTF name, int score.
     * highScoresSaved becomes true only once the record has been added.
     */
    public final void saveHighScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // A null name would make writeUTF throw, which skips the save and leaves
            // highScoresSaved false.
            for (int i = 0; i < 11; i++) {
                out.writeInt(highScoreRanks[i]);
                out.writeUTF(highScoreNames[i]);
                out.writeInt(highScoreScores[i]);
            }
            // Deleting first means the reopened store gets this data as its only record.
            Utils.deleteRecordStore("HIGHSCORESH");
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("HIGHSCORESH", true);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
                highScoresSaved = true;
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wrapped help text, built in paint's one-time setup and again on each entry to help.
     * updateHelp scrolls it through entries [7] and [8].
     */
    public short helpLayout[];

    /**
     * Matches any of the logical key's three codes.
     */
    public static final boolean isKeyOf(int keyEvent, int key) {
        return isKeyOf(keyEvent, key, true);
    }

    // Each logical key owns three consecutive entries in keyCodes
    public static final boolean isKeyOf(int keyEvent, int key, boolean numpad) {
        // With numpad false only the primary code is checked. isKeyOf(KEY_NUM6, KEY_RIGHT) checks
        // indices 3, 4 and 5 and matches at 4.
        key *= 3;
        return keyCodes[key++] == keyEvent || numpad && (keyCodes[key++] == keyEvent || keyCodes[key] == keyEvent);
    }
    
    /**
     * Loops without sleeping. serviceRepaints waits for the pending paint, so the frame rate is
     * set by how long paint takes.
     */
    public void run() {
        while (true) {
            repaint();
            
            serviceRepaints();
        }
    }
}
