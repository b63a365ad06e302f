/*
 * Goes through the options screen in English with sound on. It toggles music and vibration, opens
 * Help and scrolls it, then resets progress. Two changed settings bytes must return to their
 * defaults both in memory and in the store's newest record.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void togglesHelpAndResetWork() throws Exception {
        Host.start();
        Host.await(MenuCanvas.class);
        Host.key(Host.FIRE); // English
        Host.key(Host.FIRE); // sound: yes
        Host.key(Host.FIRE); // new game, then back: a fresh menu while the music is on
        Host.await(CarViewCanvas.class);
        Host.key(Host.SOFT_LEFT);
        Host.await(MenuCanvas.class);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        LanguageTest.shows("|Reset progress|Music: On|Vibration: On|Language|Help|");
        Host.key(Host.DOWN);
        // On the music row LEFT turns it off and RIGHT back on.
        Host.key(Host.LEFT);
        assertFalse(Street.getInstance().musicEnabled);
        LanguageTest.shows("|Music: Off|");
        Host.key(Host.RIGHT);
        assertTrue(Street.getInstance().musicEnabled);
        LanguageTest.shows("|Music: On|");
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        // A vibrationMode of 1 is shown as Off.
        assertEquals(1, Street.getInstance().vibrationMode);
        LanguageTest.shows("|Vibration: Off|");

        // Two DOWN presses pass Language and reach Help.
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        LanguageTest.shows("|2/Up: ");
        Host.key(Host.DOWN);
        assertFalse(LanguageTest.screen(), LanguageTest.screen().contains("|2/Up: "));
        Host.key(Host.SOFT_LEFT);
        LanguageTest.shows("|Reset progress|");

        byte[] settings = SaveManager.getInstance().settings;
        // Moves two saved bytes away from their defaults, so the reset has something to undo.
        settings[3] = 0;
        settings[7] = 2;
        Host.key(Host.DOWN); // wraps to "Reset progress"
        Host.key(Host.FIRE);
        LanguageTest.shows("|Main menu|");
        // False opens the existing store without creating one, so a missing store throws.
        RecordStore store = RecordStore.openRecordStore("sydftfh", false);
        byte[] saved = store.getRecord(store.getNumRecords());
        for (int i : new int[] {3, 7}) {
            assertEquals(SaveManager.getInstance().defaultSettings[i], settings[i]);
            assertEquals(settings[i], saved[i]);
        }
    }
}
