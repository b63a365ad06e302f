import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game: the pause menu in a quick race, then a level race ended by crashes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void startAtTheMainMenu() {
        Host.startAtMenu(0);
    }

    @Test
    public void a_pauseMenuContinuesRestartsLeavesAndTogglesTheOptionsVibration() {
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        RaceCanvas r = RaceTest.start();
        Host.hold(Host.UP, 300);
        Host.key(Host.SOFT_LEFT);
        assertTrue(r.menuShown && !r.racing && r.speed == 0);
        assertTrue(RaceTest.screen().contains("|Continue|Restart|Main menu|Vibration: On|"));
        Host.key(Host.UP); // wraps from continue to the last row, vibration
        Host.key(Host.RIGHT);
        assertEquals(1, Street.getInstance().vibrationMode);
        assertTrue(RaceTest.screen().contains("|Vibration: Off|"));
        int time = r.raceTime;
        Host.key(Host.SOFT_LEFT); // continue: the clock goes on from where it stopped
        assertTrue(!r.menuShown && r.racing && r.speed > 0 && r.raceTime - time < 300);

        Host.key(Host.SOFT_LEFT); // the cursor is still on vibration
        Host.key(Host.UP);
        Host.key(Host.UP); // restart: the pre-race screen, then a new race
        Host.key(Host.FIRE);
        assertNotSame(r, RaceTest.start());
        RaceTest.leave();
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        LanguageTest.shows("|Vibration: Off|");
        Host.key(Host.SOFT_LEFT);
        Host.key(Host.UP);
        Host.key(Host.UP); // back on new game
    }

    @Test
    public void b_tenCountedCrashesEndTheLevelRaceInItsKnockOutMenu() {
        RaceCanvas r = RaceTest.enter();
        Host.key(Host.SOFT_LEFT); // not before the lights have run a while
        assertFalse(r.menuShown);
        Host.until("the green light", () -> r.racing, 10000);
        Host.display().keyPressed(Host.UP);
        Host.until("speed", () -> r.speed > 3, 5000);
        Host.display().keyPressed(Host.LEFT);
        Host.until("the left wall", () -> r.colliding, 5000);
        Host.display().keyReleased(Host.LEFT);
        Host.until("the knock-out", () -> r.knockedOut, 20000); // pressed on the wall: a crash a second
        Host.display().keyReleased(Host.UP);
        assertEquals(10, r.hitCount);
        assertTrue(r.menuShown && !r.racing);
        assertTrue(RaceTest.screen().contains("|Too many crashes!|Race over.|Restart|Main menu|"));
        Host.key(Host.SOFT_LEFT); // no pause here
        Host.key(Host.UP); // the cursor stays on restart
        assertTrue(r.menuShown && r.menuIndex == 0);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.await(MenuCanvas.class);
    }
}
