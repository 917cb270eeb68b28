import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the MIDlet in MicroEmulator's Headless launcher on the handset stand-in, once for each test JVM, and hands
 * it keys on the emulator's event thread, between two paints, as the handset does.
 */
final class Handset {
    /** Every state the game passed through while start() waited for the menu. */
    static final List<Integer> statesSeen = new ArrayList<Integer>();

    static GameCanvas start() {
        if (GameMidlet.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                    "--device", "handset/device.xml", "GameMidlet", "--propertiesjad", "target/hammer-throw.jad"});
        }
        waitFor("the main menu", () -> {
            GameCanvas game = GameCanvas.instance;
            if (statesSeen.isEmpty() || statesSeen.get(statesSeen.size() - 1) != game.state) {
                statesSeen.add(game.state);
            }
            return game.initialized && game.state == 0 && game.nextState == -1;
        });
        return GameCanvas.instance;
    }

    /** Moves the menu to the item and opens it, with the handset's keys. */
    static void choose(int menuIndex) {
        enters(0);
        while (GameCanvas.menuIndex != menuIndex) {
            press(GameCanvas.KEY_DOWN);
        }
        press(GameCanvas.KEY_FIRE);
    }

    /** Opens a training from the menu and waits out the 300 ms in which the throw ignores fire. */
    static void startTraining() {
        choose(1);
        enters(2);
        sleep(400);
    }

    /**
     * One attempt at chosen times, from stage 0: turning starts at t, speeds up after turnMs, the hammer is let go
     * fasterMs later and lands within 5 s. 1000 and 1200 ms throw at the peak speed, 89, to distance 2394.
     */
    static void throwAt(GameCanvas game, long t, long turnMs, long fasterMs) {
        game.advanceStage(t);
        game.advanceStage(t + turnMs);
        game.advanceStage(t + turnMs + fasterMs);
        game.updateThrow(t + turnMs + fasterMs + 5000);
    }

    /** A short press and release of one of the game's keys (GameCanvas.KEY_*), by its handset code. */
    static void press(int key) {
        pressCode(GameCanvas.keyCodes[key * 3]);
    }

    static void pressCode(int keyCode) {
        run(() -> {
            GameCanvas.instance.keyPressed(keyCode);
            GameCanvas.instance.keyReleased(keyCode);
        });
    }

    /** Whether the screen has a pixel of the colour (0xRRGGBB), as painted after the code run before this. */
    static boolean shows(int rgb) {
        boolean[] found = new boolean[1];
        run(() -> {
            BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay()
                    .getDisplayImage()).getImage();
            for (int y = 0; y < screen.getHeight(); y++) {
                for (int x = 0; x < screen.getWidth(); x++) {
                    found[0] |= (screen.getRGB(x, y) & 0xffffff) == rgb;
                }
            }
        });
        return found[0];
    }

    /** Waits until the game has entered the state. */
    static void enters(int state) {
        waitFor("state " + state, () -> GameCanvas.instance.state == state && GameCanvas.instance.nextState == -1);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        boolean[] met = new boolean[1];
        while (true) {
            run(() -> met[0] = condition.getAsBoolean());
            if (met[0]) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the code on MicroEmulator's event thread, where the game paints and takes keys, and waits for it. */
    static void run(Runnable code) {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            try {
                code.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            if (!done.await(15, TimeUnit.SECONDS)) {
                fail("the event thread did not run the code");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }
}
