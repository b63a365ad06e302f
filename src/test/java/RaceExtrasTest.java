import static org.junit.Assert.*;

import org.junit.Test;

public class RaceExtrasTest {
    @Test
    public void turningRoundAtAStandstillShiftingUpAndTheCarCamera() {
        Host.startAtMenu(0);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE); // the quick race, with the drag race's gearbox
        Host.await(MenuCanvas2.class);
        Host.key(Host.FIRE);
        RaceCanvas r = Host.await(RaceCanvas.class);
        Host.key(Host.SOFT_RIGHT); // no camera change and no turning round before the start
        Host.key(Host.DOWN);
        assertFalse(r.cameraLocked || r.offRoad);
        Host.until("the green light", () -> r.racing, 10000);

        Host.key(Host.DOWN); // standing: turn round, then down drives that way, slowly
        assertTrue(r.offRoad && r.hDir == 270);
        Host.hold(Host.DOWN, 300);
        assertTrue(r.currYpos < -1843 && r.speed < 1);
        Host.key(51); // no shift at low revs
        assertEquals(1, r.gear);
        Host.display().keyPressed(Host.UP); // brakes; once standing, up turns back
        Host.until("a standstill", () -> r.speed == 0, 5000);
        Host.display().keyReleased(Host.UP);
        Host.key(Host.UP);
        assertTrue(!r.offRoad && r.hDir == 450);

        Host.display().keyPressed(Host.UP);
        Host.until("high revs", () -> r.rpm > 900, 5000);
        Host.key(51);
        assertEquals(2, r.gear);
        Host.key(Host.DOWN); // moving: down brakes and does not turn round
        assertEquals(450, r.hDir, 0);

        Host.key(Host.SOFT_RIGHT); // the view from the car
        assertTrue(r.cameraLocked && r.cameraDistance == 0);
        Host.key(Host.SOFT_RIGHT);
        assertTrue(!r.cameraLocked && r.cameraDistance > 0);
    }
}
