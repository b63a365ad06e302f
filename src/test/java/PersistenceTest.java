/*
 * Runs the game twice in child JVMs with a file record store and reads the "language=" line each
 * one prints. The first run starts in language 0 and picks row 2. The second must start in
 * language 2, which shows the choice was saved.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistenceTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    /** One start of the game with its record store on disk: prints the language it starts in, then picks the given row. */
    public static void main(String[] args) {
        // Keeps records in files, so they outlive this process.
        Host.start("--rms", "file");
        Host.await(MenuCanvas.class);
        System.out.println("language=" + Street.getInstance().languageIndex);
        if (args.length > 0) {
            Host.answerPrompt(Integer.parseInt(args[0]));
        }
        // Ends the child while the emulator's thread is still running.
        System.exit(0);
    }

    @Test
    public void theChosenLanguageSurvivesARestart() throws Exception {
        // The row given becomes the child's answer to the language prompt.
        assertEquals("language=0", start("2"));
        assertEquals("language=2", start());
    }

    private String start(String... args) throws Exception {
        String[] command = new String[6 + args.length];
        // Both runs share the test's temporary user.home, which is new and empty for each test,
        // and use the same classpath.
        System.arraycopy(new String[] {new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getRoot(), "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "PersistenceTest"}, 0, command, 0, 6);
        System.arraycopy(args, 0, command, 6, args.length);
        Process process = new ProcessBuilder(command).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String found = null;
        // Reads the child's output to its end and keeps the last language line.
        while ((line = out.readLine()) != null) {
            if (line.startsWith("language=")) {
                found = line;
            }
        }
        process.waitFor();
        // Null if the child printed no such line, which then fails the comparison.
        return found;
    }
}
