/*
 * Starts the game twice. The first start picks Exit and checks that the game stops. The second
 * swaps the emulator for a wrapper that hands every call to the original and logs link requests
 * and the end notice. Picking More games must log the link before "end", and the game must stop.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
    @Test
    public void exitEndsTheGameAndMoreGamesOpensTheLinkFirst() {
        Host.startAtMenu(0);
        // UP wraps from New game (row 0) to More games (row 5), then Exit (row 4).
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.FIRE); // Exit
        assertFalse(Host.running());

        Host.startAtMenu(0);
        // Keeps the real emulator, so the record store, resources and launcher still work through
        // the wrapper.
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final StringBuffer calls = new StringBuffer();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
            public Launcher getLauncher() { return host.getLauncher(); }
            public String getAppProperty(String key) { return host.getAppProperty(key); }
            public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
            public void destroyMIDletContext(MIDletContext c) { host.destroyMIDletContext(c); }
            public int checkPermission(String permission) { return host.checkPermission(permission); }
            public boolean platformRequest(String url) {
                // Each requested link is followed by a space, so the logged text shows the order
                // of the two calls.
                calls.append(url).append(' ');
                // False tells the game it need not exit for the request to be served.
                return false;
            }
            public void notifyDestroyed(MIDletContext c) {
                calls.append("end");
                // Passing on the end lets the real host stop the game, which running() then
                // reports.
                host.notifyDestroyed(c);
            }
        });
        Host.key(Host.UP);
        Host.key(Host.FIRE); // More games
        assertEquals("http://www.example.com/ end", calls.toString());
        assertFalse(Host.running());
    }
}
