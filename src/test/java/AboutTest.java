import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutAndCreditsScrollInTheChosenLanguage() {
        Host.startAtMenu(1); // Russian
        for (int i = 0; i < 3; i++) {
            Host.key(Host.DOWN);
        }
        Host.key(Host.FIRE);
        LanguageTest.shows("|Об игре|Street: уличные гонки|");
        LanguageTest.shows("|Авторы:|Программа, графика и|");
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        assertFalse(LanguageTest.screen(), LanguageTest.screen().contains("|Street:"));
        Host.key(Host.UP);
        LanguageTest.shows("|Street: уличные гонки|");
        Host.key(Host.SOFT_LEFT);
        LanguageTest.shows("|Главное меню|");
    }
}
