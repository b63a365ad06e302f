/*
 * Drives the Russian game from the main menu to the about screen and checks its title and credits
 * texts. It checks that two DOWN presses scroll the title off, UP brings it back and SOFT_LEFT
 * returns to the main menu. It then calls MenuCanvas's wrapText by reflection on a 132-pixel line
 * in small bold monospace.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class AboutTest {
    @Test(timeout = 60000)
    public void aboutAndCreditsScrollInTheChosenLanguage() throws Exception {
        Host.startAtMenu(1); // Russian
        // Three presses from row 0 (New game, Quick race, Options) land on About.
        for (int i = 0; i < 3; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        LanguageTest.shows("|Об игре|Street: уличные гонки|");
        LanguageTest.shows("|Авторы:|Программа, графика и|");
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        // The drawn screen is the failure message, so a failing run shows what the menu painted.
        assertFalse(LanguageTest.screen(), LanguageTest.screen().contains("|Street:"));
        Host.key(Host.UP);
        LanguageTest.shows("|Street: уличные гонки|");
        Host.key(Host.SOFT_LEFT);
        LanguageTest.shows("|Главное меню|");

        // the about, credits and help paragraphs are wrapped so; a word wider than the line gets one of its own
        Method wrap = MenuCanvas.class.getDeclaredMethod("wrapText", String.class, int.class, Font.class);
        // Lets the reflective call through even where wrapText is not public.
        wrap.setAccessible(true);
        assertArrayEquals(new String[] {"Go to", "www.street-racing-games.com", "now"},
                (String[]) wrap.invoke(Host.current(), "Go to www.street-racing-games.com now ", 132, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL)));
    }
}
