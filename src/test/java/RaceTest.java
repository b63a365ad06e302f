import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game, three races in turn, each from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void startAtTheMainMenu() {
        Host.startAtMenu(0);
    }

    /** From the main menu into a race as a player goes: New game, car view (LEFT wraps to car 4), pre-race OK. */
    static RaceCanvas race(boolean car4) {
        Host.key(Host.FIRE);
        Host.await(CarViewCanvas.class);
        if (car4) {
            Host.key(Host.LEFT);
            Host.until("car 4", () -> Street.getInstance().selectedCar == 4, 5000);
        }
        Host.key(Host.FIRE);
        return start();
    }

    /** From the main menu into the race's intro: New game, the car shown first, pre-race OK. */
    static RaceCanvas enter() {
        Host.key(Host.FIRE);
        Host.await(CarViewCanvas.class);
        Host.key(Host.FIRE);
        Host.await(MenuCanvas2.class);
        Host.key(Host.FIRE);
        return Host.await(RaceCanvas.class);
    }

    /** OK on the pre-race screen, then waits for the green light. */
    static RaceCanvas start() {
        Host.await(MenuCanvas2.class);
        Host.key(Host.FIRE);
        RaceCanvas r = Host.await(RaceCanvas.class);
        Host.until("the green light", () -> r.racing, 10000);
        return r;
    }

    /** Runs on the display's thread, between the frames the game's timer paints. */
    static void serially(Runnable job) {
        final boolean[] done = {false};
        Display.getDisplay(Street.getInstance()).callSerially(() -> { job.run(); done[0] = true; });
        Host.until("the display thread", () -> done[0], 5000);
    }

    /** The texts the race draws in its next frame, each followed by "|". */
    static String screen() {
        final StringBuilder s = new StringBuilder("|");
        serially(() -> ((RaceCanvas) Host.current()).paint(new Graphics() {
            public void drawString(String t, int x, int y, int a) { s.append(t).append('|'); }
            public void drawImage(Image i, int x, int y, int a) {}
            public void drawRGB(int[] d, int o, int l, int x, int y, int w, int h, boolean b) {}
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void fillTriangle(int a, int b, int c, int d, int e, int f) {}
            public void setColor(int c) {}
            public int getColor() { return 0; }
            public void setFont(Font f) {}
        }));
        return s.toString();
    }

    /** Holds the throttle until the condition holds, shifting up whenever the revs allow (the drag race's gearbox). */
    static void drive(RaceCanvas r, Host.Condition until) {
        Host.display().keyPressed(Host.UP);
        Host.until("the car to get there", () -> {
            if (r.rpm > 900) {
                Host.display().keyPressed(51);
            }
            return until.holds();
        }, 20000);
    }

    /** Pause, then the pause menu's third row: back to the main menu. */
    static void leave() {
        Host.key(Host.SOFT_LEFT);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.await(MenuCanvas.class);
    }

    @Test
    public void a_newGameIsTheLevelRaceThatStartsOnLightsAndDrivesOnTheThrottle() {
        RaceCanvas r = enter();
        assertTrue(Street.getInstance().raceMode && Street.getInstance().levelMode && !Street.getInstance().arcadeMode);
        Host.until("the red lights", () -> r.countdownTicks > 20, 10000);
        assertFalse(r.racing);
        Host.until("the green light", () -> r.racing, 10000);
        assertEquals(0, r.speed, 0);
        Host.hold(Host.UP, 400);
        assertTrue(r.speed > 1 && r.currXpos > -1500 && r.raceTime > 0);
        assertTrue(r.rivalPos[0] > -1435); // the traffic car drives off from its spawn point
        Street.getInstance().debugMode = true; // the FPS figure, with frames drawn back to back
        Graphics g = Image.createImage(240, 320).getGraphics();
        serially(() -> { for (int i = 0; i < 100; i++) r.paint(g); });
        Street.getInstance().debugMode = false;
        leave();
    }

    @Test
    public void b_quickRaceDrivesCar4OnTrack1AndItsWallsHold() {
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        RaceCanvas r = start();
        assertFalse(Street.getInstance().raceMode);
        assertEquals(4, Street.getInstance().selectedCar);
        assertEquals(1, Street.getInstance().trackToLoad);
        drive(r, () -> r.gear > 2);
        Host.display().keyPressed(Host.RIGHT);
        Host.until("the right wall", () -> r.colliding, 5000);
        Host.display().keyReleased(Host.RIGHT);
        for (int i = 0; i < 50; i++) { // throttle still held against the wall at x = 252
            Host.pause(20);
            assertTrue(r.currXpos + " " + r.speed, r.currXpos < 256 && r.speed >= 0);
        }
        Host.display().keyReleased(Host.UP);
        leave();
    }

    @Test
    public void c_dragRaceWonAtTheFinishShowsTheResultAndSavesTheNextRace() {
        byte[] s = SaveManager.getInstance().settings;
        s[14] = 1; // as a saved game after winning the race on track 1, with car 4 open
        s[13] = 1;
        s[6] = 1;
        RaceCanvas r = race(true);
        assertTrue(Street.getInstance().arcadeMode);
        drive(r, () -> r.raceFinished);
        assertTrue(r.playerWins && r.ghostPos[1] > -1800); // the ghost drove too, but came second
        assertTrue(screen().contains("|You win!|"));
        assertArrayEquals(new byte[] {1, 1, 1, 0}, new byte[] {s[4], s[7], s[8], s[14]});
    }
}
