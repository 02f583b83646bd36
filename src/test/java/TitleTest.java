import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
    @Test
    public void startShowsSplashThenSoundQuestionThenLoadsTheTitleMenu() throws Exception {
        GameDriver d = new GameDriver();
        d.frames(2);
        assertEquals(0, MenuScreen.current.mode);
        d.press('0');
        assertEquals(1, MenuScreen.current.mode);
        d.press(GameDriver.FIRE);
        assertTrue(d.game.isSoundEnabled());
        assertTrue(Game.forceRestart);
        int steps = 0;
        while (Game.forceRestart) {
            d.frame();
            ++steps;
        }
        assertEquals(7, steps);
        assertEquals(2, MenuScreen.current.mode);
    }
}
