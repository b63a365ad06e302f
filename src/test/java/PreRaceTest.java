/*
 * Checks the pre-race screen (MenuCanvas2) by painting it into a recording Frame and keeping only
 * its texts. The setup makes track 2 the next track. The first test follows New game and OK,
 * expects Track 2 as the title and the race to load track 2, and leaves that race running. The
 * second test leaves that race through the pause menu, then opens the quick race and expects car 4
 * on track 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job 7: the pre-race screen, after the car stand in a race and straight from the menu in a quick race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PreRaceTest {
    static List<Object> texts(MenuCanvas2 screen) {
        CarChoiceTest.Frame f = new CarChoiceTest.Frame(new J2SEMutableImage(240, 320));
        screen.paint(f);
        // Drops the images, leaving the strings in drawing order.
        f.drawn.removeIf(o -> !(o instanceof String));
        return f.drawn;
    }

    @BeforeClass
    public static void startWithTrack2Next() {
        Host.startAtMenu(0);
        // Byte 7 of 1 makes the next track number 2, as the title and trackToLoad then show.
        SaveManager.getInstance().settings[7] = 1;
    }

    @Test
    public void a_raceShowsTrackTitleAndListThenOkShowsTheRace() {
        Host.key(Host.FIRE);
        Host.await(CarViewCanvas.class);
        Host.key(Host.FIRE);
        MenuCanvas2 screen = Host.await(MenuCanvas2.class);
        // OK, the chosen track's title, then the list of the three tracks.
        assertEquals(Arrays.asList("OK", "Track 2", "Track 1", "Track 2", "Track 3"), texts(screen));
        Host.key(Host.FIRE);
        RaceCanvas race = Host.await(RaceCanvas.class);
        // Street.gameScreen must be the very race the display shows.
        assertSame("the race built is the one shown", Street.gameScreen, race);
        assertEquals(2, Street.getInstance().trackToLoad);
    }

    @Test
    public void b_quickRaceHasItsTitleAndRunsCar4OnTrack1() {
        if (Host.current() instanceof RaceCanvas) { // back to the menu through the race's pause menu
            final RaceCanvas race = (RaceCanvas) Host.current();
            Host.until("the start lights", new Host.Condition() {
                public boolean holds() {
                    // The pause key is not taken early in the countdown, so this waits until the
                    // lights have run a while.
                    return race.countdownTicks > 40;
                }
            }, 10000);
            RaceTest.leave();
        }
        // DOWN reaches the Quick race row.
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        MenuCanvas2 screen = Host.await(MenuCanvas2.class);
        assertFalse(Street.getInstance().raceMode);
        assertEquals(Arrays.asList("OK", "Quick race"), texts(screen));
        Host.key(Host.FIRE);
        Host.await(RaceCanvas.class);
        // Car 4 on track 1, although the first test raced the first car on track 2.
        assertEquals(4, Street.getInstance().selectedCar);
        assertEquals(1, Street.getInstance().trackToLoad);
    }
}
