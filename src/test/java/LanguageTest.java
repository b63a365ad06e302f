import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LanguageTest {
    /** The texts the shown MenuCanvas draws now, in order, each followed by "|" (the menu tests read the screen so). */
    static String screen() {
        final StringBuilder s = new StringBuilder("|");
        ((MenuCanvas) Host.current()).paint(new Graphics() {
            public void drawString(String t, int x, int y, int a) { s.append(t).append('|'); }
            public void drawImage(Image i, int x, int y, int a) {}
            public void drawRGB(int[] r, int o, int l, int x, int y, int w, int h, boolean b) {}
            public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
            public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
            public void fillRect(int x, int y, int w, int h) {}
            public void setColor(int c) {}
            public void setFont(Font f) {}
        });
        return s.toString();
    }

    /** Fails unless the shown menu draws these texts one after another, as "|A|B|". */
    static void shows(String texts) {
        String screen = screen();
        assertTrue(screen, screen.contains(texts));
    }

    @Test
    public void chosenLanguageIsSavedAndItsTextsAreShown() {
        Host.start();
        Host.await(MenuCanvas.class);
        shows("|Language|English|Russian|Czech|Deutsch|Spanish|Polish|");
        Host.key(Host.UP); // wraps to the last row: Polish
        Host.key(Host.FIRE);
        assertEquals(5, Street.getInstance().languageIndex);
        assertEquals(5, SaveManager.getInstance().settings[0]);
        shows("|Sound enable?|Tak|Nie|");
        Host.key(Host.FIRE);
        assertFalse(Street.getInstance().languagePrompt);
        assertTrue(Street.getInstance().musicEnabled);
        shows("|Menu główne|Nowa gra|");

        // each of the six text files: options, language row, then left down to English (and no further)
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        Host.key(Host.UP);
        Host.key(Host.UP);
        for (String word : new String[] {"Język", "Idioma", "Sprache", "Jazyk", "Язык", "Language"}) {
            shows("|" + word + "|");
            Host.key(Host.LEFT);
        }
        assertEquals(0, SaveManager.getInstance().settings[0]);
    }
}
