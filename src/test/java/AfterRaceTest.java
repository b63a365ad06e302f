import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game: a quick race, then a new game's level race, race against the ghost and drag race in turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AfterRaceTest {
    @BeforeClass
    public static void startAtTheMainMenu() {
        Host.startAtMenu(0);
    }

    /** Puts the standing car on the finish point, in place of the lap a player drives to it. */
    static void finishAt(RaceCanvas r, float x, float y) {
        RaceTest.serially(() -> {
            r.currXpos = x;
            r.currYpos = y;
        });
        Host.until("the finish", () -> r.raceFinished, 5000);
    }

    @Test
    public void a_theQuickRaceSavesNothingAndSelectGoesBackToTheMainMenu() {
        byte[] before = SaveManager.getInstance().settings.clone();
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        RaceCanvas r = RaceTest.start();
        RaceTest.drive(r, () -> r.raceFinished);
        assertTrue(RaceTest.screen().contains("|You win!|")); // under 30 s
        assertArrayEquals(before, SaveManager.getInstance().settings);
        Host.key(Host.FIRE);
        Host.await(MenuCanvas.class);
    }

    @Test
    public void b_eachFinishedRaceSavesTheNextModeAndSelectOpensItsPreRaceScreen() {
        byte[] s = SaveManager.getInstance().settings;
        RaceCanvas r = RaceTest.race(false);
        assertTrue(Street.getInstance().levelMode);
        finishAt(r, 232, -1736); // the level race ends where the race against the ghost starts
        assertTrue(RaceTest.screen().contains("|Stage complete!|Well done.|"));
        assertEquals(0, s[8]);
        Host.key(Host.FIRE);

        r = RaceTest.start();
        assertFalse(Street.getInstance().levelMode || Street.getInstance().arcadeMode);
        finishAt(r, -1531, 1571);
        assertTrue(r.playerWins && RaceTest.screen().contains("|You win!|"));
        assertArrayEquals(new byte[] {1, 1}, new byte[] {s[13], s[14]});
        Host.key(Host.FIRE);

        RaceTest.start();
        assertTrue(Street.getInstance().arcadeMode);
        assertEquals(1, Street.getInstance().trackToLoad);
    }
}
