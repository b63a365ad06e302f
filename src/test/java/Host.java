import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Street as MicroEmulator's headless host starts it (240x320, RMS in memory unless the
 * arguments say otherwise) and drives the screen that is shown, as a player's keys would.
 */
final class Host {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    static void start(final String... extra) {
        final String[] args = new String[extra.length + 6];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "Street"}, 0,
                args, extra.length, 6);
        new Thread() {
            public void run() {
                Headless.main(args);
            }
        }.start();
        until("the host to show a screen", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof Street && display() != null && display().getCurrent() != null;
            }
        }, 20000);
    }

    /** Starts the game and answers the start-up prompt: language (row of the list), then sound off. */
    static void startAtMenu(int languageRow) {
        start();
        await(MenuCanvas.class);
        answerPrompt(languageRow);
    }

    /** Answers the start-up prompt: language (row of the list), then sound off. */
    static void answerPrompt(int languageRow) {
        for (int i = 0; i < languageRow; i++) {
            key(DOWN);
        }
        key(FIRE);
        key(DOWN);
        key(FIRE);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof Street;
    }

    static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        pause(150);
    }

    /** Holds a key down for the given time while the game runs its frames. */
    static void hold(int code, long millis) {
        display().keyPressed(code);
        pause(millis);
        display().keyReleased(code);
    }

    static <T> T await(final Class<T> screen) {
        until(screen.getName() + " to be shown", new Condition() {
            public boolean holds() {
                return screen.isInstance(current());
            }
        }, 30000);
        return screen.cast(current());
    }

    static void until(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("waited in vain for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
