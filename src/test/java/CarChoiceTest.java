/*
 * Checks the car stand on one game started once for the class, with the tests run in name order.
 * The first test leaves at the main menu, and the second starts there. Frame overrides drawString
 * and drawImage to record their arguments in a list instead of painting them. frame() repaints the
 * view into a new Frame and returns that list. turnTo presses a key and waits until the game's
 * selectedCar is the wanted car.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 6: the car stand, reached from the main menu's New game row. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CarChoiceTest {
    /** A frame of the screen that also keeps the strings and images drawn on it. */
    static final class Frame extends J2SEDisplayGraphics {
        /**
         * Holds the drawn strings and Image objects mixed, in drawing order, so tests can look for
         * a given image or count its copies.
         */
        final List<Object> drawn = new ArrayList<Object>();

        Frame(J2SEMutableImage m) {
            super(screenOf(m), m);
        }

        static Graphics2D screenOf(J2SEMutableImage m) {
            Graphics2D g = ((BufferedImage) m.getImage()).createGraphics();
            // Clips to the full 240x320 frame, the device size the host starts with.
            g.setClip(0, 0, 240, 320);
            return g;
        }

        public void drawString(String s, int x, int y, int a) {
            drawn.add(s);
        }

        public void drawImage(Image i, int x, int y, int a) {
            drawn.add(i);
        }
    }

    /** Paints the car view once more; the game's timer shares the M3G renderer, so a clash is retried. */
    static List<Object> frame(final CarViewCanvas view) {
        // One-element array, so the anonymous Condition can store the frame that is returned after
        // the wait.
        final Frame[] f = new Frame[1];
        Host.until("a frame of the car view", new Host.Condition() {
            public boolean holds() {
                try {
                    // A fresh Frame on each try keeps a failed paint's partial entries out of the
                    // returned list.
                    f[0] = new Frame(new J2SEMutableImage(240, 320));
                    view.paint(f[0]);
                    return true;
                } catch (RuntimeException clash) {
                    return false;
                }
            }
        }, 2000);
        return f[0].drawn;
    }

    static void turnTo(int key, final int car) {
        Host.key(key);
        Host.until("car " + car + " on the stand", new Host.Condition() {
            public boolean holds() {
                return Street.getInstance().selectedCar == car;
            }
        }, 2000);
    }

    @BeforeClass
    public static void startAtMenu() {
        Host.startAtMenu(0);
    }

    @Test
    public void a_lockedCarsShowTheLockAndCannotBeTakenAndTheStandWraps() {
        Host.key(Host.FIRE);
        CarViewCanvas view = Host.await(CarViewCanvas.class);
        // LEFT from the first car wraps round to car 4.
        turnTo(Host.LEFT, 4);
        List<Object> drawn = frame(view);
        assertTrue("lock on car 4", drawn.contains(view.sLockImage));
        // The indicator is drawn once per level point, so levels of 3, 2 and 2 would mean 7
        // copies.
        assertEquals(view.speedLevels[4] + view.handlingLevels[4] + view.brakeLevels[4], Collections.frequency(drawn, view.indikator));
        Host.key(Host.FIRE);
        // Gives a screen change time to happen before checking that the stand is still shown.
        Host.pause(200);
        assertSame("a locked car cannot be taken", view, Host.current());
        // RIGHT from car 4 wraps back to car 0.
        turnTo(Host.RIGHT, 0);
        assertFalse("no lock on car 0", frame(view).contains(view.sLockImage));
        // Leaves at the main menu, where the next test starts.
        Host.key(Host.SOFT_LEFT);
        Host.await(MenuCanvas.class);
    }

    @Test
    public void b_selectTakesTheCarToThePreRaceScreen() {
        Host.key(Host.FIRE);
        Host.await(CarViewCanvas.class);
        turnTo(Host.RIGHT, 1);
        Host.key(Host.FIRE);
        Host.await(MenuCanvas2.class);
        // Taking an open car sets raceMode and keeps the chosen car.
        assertTrue(Street.getInstance().raceMode);
        assertEquals(1, Street.getInstance().selectedCar);
    }
}
