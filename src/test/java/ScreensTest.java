/*
 * Drives the game's screens through the CarromSession harness: each test calls startUp, then
 * presses keys or chooses items on the shown menu, and checks titles, item lists, selection
 * indices and text-screen contents. A GameState saved between two startUp calls is what the second
 * start-up reads, so resume, sound and high score are checked across a fresh init.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Start-up, the menus, the text screens and the sound setting, behind the licence check. */
public class ScreensTest extends CarromSession {
    @Test
    public void startUpShowsTheMainMenuWithResumeOnlyForAGameInProgress() throws Exception {
        startUp();
        assertEquals("CARROM", menu.title);
        assertEquals(Arrays.asList("NEW GAME", "INFO", "SOUND", "ABOUT US"), items());

        GameState saved = new GameState();
        saved.inProgress = true;
        saved.save(true);
        // The second start-up loads the in-progress state, which puts RESUME first.
        startUp();
        assertEquals(Arrays.asList("RESUME", "NEW GAME", "INFO", "SOUND", "ABOUT US"), items());
    }

    @Test
    public void infoHelpKeysShowsTheKeysAndBackGoesUpOneLevelAtATime() throws Exception {
        startUp();
        menu.keyPressed(-2);
        menu.keyPressed('8');
        // -2 and '8' each move the selection down one, from 0 to 2.
        assertEquals(2, menu.selected);
        menu.keyPressed(-1);
        menu.keyPressed('2');
        menu.keyPressed('2');
        // Three upward presses from 2 end at 0, so the list does not wrap past the top.
        assertEquals(0, menu.selected);
        menu.keyPressed(-2);
        // Index 1 is INFO in the four-item menu, and '5' opens it.
        menu.keyPressed('5');
        assertEquals("INFO", menu.title);
        choose("HELP");
        assertEquals("HELP", menu.title);
        choose("KEYS");
        TextScreen keys = textScreen("KEYS");
        assertEquals(new TextResources("/carrom.txt").lookup("Keys"), text(keys));
        assertTrue(text(keys).contains("FIRE"));
        keys.keyPressed(-2);
        assertTrue("DOWN scrolls", (int) Emulator.field(keys, "scroll") > 0);
        keys.keyPressed(-1);
        assertEquals(0, (int) Emulator.field(keys, "scroll"));

        // OK on the keys text returns to the HELP menu, and each back after that climbs exactly
        // one menu.
        command("okCommand");
        assertEquals("HELP", Emulator.shown(carrom, MenuList.class).title);
        command("backCommand");
        assertEquals("INFO", menu.title);
        command("backCommand");
        assertEquals("CARROM", menu.title);

        choose("ABOUT US");
        assertTrue(text(textScreen("ABOUT US")).length() > 0);
    }

    @Test
    public void soundOffIsKeptThroughANewInitAndStartsNoPlayer() throws Exception {
        startUp();
        assertNotNull("the splash plays the welcome sound", Emulator.field(carrom, "welcomePlayer"));
        choose("SOUND");
        choose("OFF");
        assertEquals("CARROM", menu.title);

        // Restarting shows the OFF choice was saved, not just held in memory.
        startUp();
        GameState state = Emulator.field(carrom, "gameState");
        assertTrue(state.soundDisabled);
        carrom.playSound(0);
        carrom.playSound(3);
        // With sound off, not even the splash's welcome sound gets a player.
        assertNull(Emulator.field(carrom, "welcomePlayer"));
        assertNull(Emulator.field(carrom, "shotPlayer"));
        choose("SOUND");
        assertEquals("OFF is selected", 1, menu.selected);
    }

    @Test
    public void highScoreShowsTheBestScoreKept() throws Exception {
        startUp();
        GameState saved = new GameState();
        saved.highScore = 700;
        saved.save(true);
        startUp();
        choose("INFO");
        choose("HIGH SCORE");
        assertEquals("700", text(textScreen("HIGH SCORE")));
    }
}
