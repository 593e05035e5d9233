import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsTheCanvasPaintingItsLoadingState() throws Exception {
        Emulator.start();
        assertEquals(1, GameCanvas.gameState);
        Emulator.waitFor("loading frames", 10000, () -> GameCanvas.animFrame3 > 3);
        assertTrue(GameCanvas.loaderObject != null && GameCanvas.loaderObject.sprite.frames != null);
        Emulator.waitFor("the end of loading", 30000, () -> GameCanvas.gameState != 1);
    }
}
