/*
 * Starts the app through Host, then waits for a SplashCanvas and after it a MenuCanvas, in that
 * order.
 */
import org.junit.Test;

public class StartTest {
    @Test
    public void splashLeadsToTheMainMenu() {
        Host.start();
        Host.await(SplashCanvas.class);
        Host.await(MenuCanvas.class);
    }
}
