/*
 * Checks that the main menu's rows wrap both ways and that Select opens Options and the car stand.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void rowsWrapBothWaysAndSelectOpensThem() {
        Host.startAtMenu(0);
        LanguageTest.shows("|Main menu|New game|Quick race|Options|About|Exit|More games|");
        // Clearing this byte makes the next paint show Continue in place of New game.
        SaveManager.getInstance().settings[10] = 0;
        String menu = "|Main menu|Continue|Quick race|Options|About|Exit|More games|";
        LanguageTest.shows(menu);
        for (int i = 0; i < 4; i++) {
            Host.key(Host.UP); // 5, 4, 3, 2
        }
        Host.key(Host.FIRE);
        LanguageTest.shows("|Reset progress|");
        Host.key(Host.SOFT_LEFT);
        LanguageTest.shows(menu);
        for (int i = 0; i < 4; i++) {
            Host.key(Host.DOWN); // 3, 4, 5, 0
        }
        // Row 0 opens the car stand with raceMode set.
        Host.key(Host.FIRE);
        Host.await(CarViewCanvas.class);
        assertTrue(Street.getInstance().raceMode);
    }
}
