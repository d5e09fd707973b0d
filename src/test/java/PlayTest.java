/*
 * Plays Carrom through its canvas and checks the game rules. newGame starts a PUZZLE or PRACTICE
 * game and waits for round 1. Tests then press keys or set state fields such as round, chances and
 * piece positions, and wait for the game to react. Several tests set paused and step the pieces
 * themselves through play, so the board moves only under the test's control. stopGameThread runs
 * after each test, before the next game starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** PUZZLE, PRACTICE and Pause/RESUME through the menus, then the rules the canvas and the pieces keep. */
public class PlayTest extends CarromSession {
    /**
     * Key codes the tests pass to keyPressed as the left, right and pause keys.
     */
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int PAUSE = -7;
    CarromCanvas canvas;
    GameState state;

    @After
    public void stopGameThread() {
        // Skipped when the test never built a canvas, as the save test doesn't.
        if (canvas != null) {
            canvas.state.paused = true;
            canvas.gameThread = null;
        }
    }

    /** NEW GAME, then PUZZLE or PRACTICE, then a key to leave the intro for the aim. */
    void newGame(String mode) throws Exception {
        startUp();
        choose("NEW GAME");
        choose(mode);
        canvas = Emulator.shown(carrom, CarromCanvas.class);
        state = canvas.state;
        // Any key leaves the intro. The wait for round 1 makes sure the aim is up before the test
        // presses anything else.
        canvas.keyPressed(Canvas.KEY_NUM5);
        Emulator.await("aiming", () -> state.round == 1);
    }

    static void pocket(Coin coin, int order) {
        coin.pocketed = true;
        coin.pocketOrder = order;
    }

    /** Frames of one shot until every piece stops; a shot that doesn't end in 200 fails. */
    static int play(Coin[] coins) {
        int frames = 0;
        while (!Coin.allStopped(coins)) {
            // The pre-increment counts the frame about to run, so at most 199 frames of updates
            // pass before the assertion fails.
            assertTrue("the shot ends", ++frames < 200);
            for (Coin coin : coins) {
                // Each piece is stepped once per frame and is given the whole array of pieces.
                coin.update(coins);
            }
        }
        return frames;
    }

    @Test
    public void puzzleShotAtFullPowerFromTheBaselineMovesTheQueen() throws Exception {
        newGame("PUZZLE");
        // The queen's y of 100 is what the final assertion compares against, and the cover is
        // moved out to (150,50).
        state.players[1].setPosition(87, 100);
        state.players[2].setPosition(150, 50);
        // FIRE confirms the aim and moves to round 2, where power is adjusted. Starting from
        // 40000, LEFT and 4 lower it to 40000 - 2*3996 = 32008, and RIGHT and 6 bring it back to
        // 40000.
        canvas.keyPressed(FIRE);
        assertEquals(2, state.round);
        canvas.keyPressed(LEFT);
        canvas.keyPressed(Canvas.KEY_NUM4);
        assertEquals(40000 - 2 * 3996, state.power);
        canvas.keyPressed(RIGHT);
        canvas.keyPressed(Canvas.KEY_NUM6);
        assertEquals(40000, state.power);
        // A user's look at the power bar: long enough for the JIT to compile the game thread's loop.
        Thread.sleep(2000);
        canvas.keyPressed(Canvas.KEY_NUM5);
        // Nothing is pocketed, so the shot counts as a miss and chances fall by one to 9.
        Emulator.await("the miss", () -> state.chances == 9);
        assertNotEquals(100, state.players[1].y);
        assertFalse(state.players[1].pocketed);
    }

    @Test
    public void practiceOnePicksTheQueenAnArrowMovesItAndZeroReturnsToTheAim() throws Exception {
        newGame("PRACTICE");
        Coin queen = state.players[1];
        int x = queen.x;
        // In PRACTICE, 1 selects the queen (piece 1) and 3 the cover (piece 2). An arrow then
        // moves the selected piece instead of the aim, and 0 or FIRE hand the selection back to
        // the striker without taking a shot.
        canvas.keyPressed(Canvas.KEY_NUM1);
        assertEquals(1, state.selectedPiece);
        int aim = state.strikeX;
        canvas.keyPressed(RIGHT);
        // The piece moves after keyPressed returns, so the test waits for the change.
        Emulator.await("the queen moving", () -> queen.x != x);
        canvas.keyReleased(RIGHT);
        assertEquals("the striker stays", aim, state.strikeX);
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(0, state.selectedPiece);
        canvas.keyPressed(Canvas.KEY_NUM3);
        assertEquals(2, state.selectedPiece);
        canvas.keyPressed(FIRE);
        assertEquals(0, state.selectedPiece);
        assertEquals(1, state.round);
    }

    @Test
    public void resumeAfterAPauseGoesOnAndAfterANewInitContinuesWithThePiecesWhereTheyWere() throws Exception {
        newGame("PUZZLE");
        int[] queen = {state.players[1].x, state.players[1].y};
        int[] cover = {state.players[2].x, state.players[2].y};
        canvas.keyPressed(PAUSE);
        // Pause brings back the main menu titled CARROM, and while a game is in progress its first
        // item is RESUME.
        Emulator.await("the main menu", () -> "CARROM".equals(menu.title));
        Emulator.shown(carrom, MenuList.class);
        assertEquals("RESUME", items().get(0));
        // A user's pause: long enough for the JIT to compile the paused game thread's loop.
        Thread.sleep(2000);
        choose("RESUME");
        Emulator.shown(carrom, CarromCanvas.class);
        canvas.keyPressed(RIGHT);
        int aim = state.strikeX;
        Emulator.await("the held key moving the aim", () -> state.strikeX > aim);
        canvas.keyReleased(RIGHT);
        canvas.keyPressed(PAUSE);
        Emulator.shown(carrom, MenuList.class);
        // Stops the first canvas before a fresh Carrom is started, as when the MIDlet is launched
        // again.
        stopGameThread();

        // The new Carrom must find the saved game and offer RESUME with the same round and piece
        // positions.
        startUp();
        choose("RESUME");
        CarromCanvas resumed = Emulator.shown(carrom, CarromCanvas.class);
        assertNotSame(canvas, resumed);
        // Reassigned so that stopGameThread stops the resumed canvas after the test.
        canvas = resumed;
        assertFalse(resumed.state.paused);
        assertEquals(1, resumed.state.round);
        assertEquals(queen[0], resumed.state.players[1].x);
        assertEquals(queen[1], resumed.state.players[1].y);
        assertEquals(cover[0], resumed.state.players[2].x);
        assertEquals(cover[1], resumed.state.players[2].y);
    }

    @Test
    public void everyPieceFlagAndMotionValueIsSavedAndRestored() throws Exception {
        GameState saved = new GameState();
        // A first save without the game on a fresh store, as the sound setting makes.
        saved.save(false);
        for (int i = 0; i < 3; i++) {
            Coin coin = saved.players[i];
            // Arguments and flags vary with the index, so a field swapped between coins or left at
            // its default makes the comparison fail.
            coin.strike(40 + i, 50 + i, 90, 10 + i, 30000 + i);
            coin.posX += 7;
            coin.pocketOrder = 4 + i;
            coin.rebounded = i == 0;
            coin.pocketed = i == 1;
            coin.behindLine = i == 2;
            coin.foul = i != 0;
        }
        saved.save(true);
        RecordStore store = RecordStore.openRecordStore("Carrom", false);
        // Two saves leave three records, and the test reads record 3 as the saved game.
        assertEquals(3, store.getNumRecords());
        GameState restored = new GameState();
        restored.deserialize(store.getRecord(3));
        store.closeRecordStore();
        for (int i = 0; i < 3; i++) {
            Coin a = saved.players[i];
            Coin b = restored.players[i];
            // Comparing lists of boxed values checks every field at once and shows both sides on
            // failure.
            assertEquals(Arrays.asList(a.x, a.y, a.radius, a.posX, a.posY, a.step, a.slope, a.direction, a.pocketOrder,
                    a.moving, a.rebounded, a.pocketed, a.behindLine, a.foul),
                    Arrays.asList(b.x, b.y, b.radius, b.posX, b.posY, b.step, b.slope, b.direction, b.pocketOrder,
                    b.moving, b.rebounded, b.pocketed, b.behindLine, b.foul));
        }
    }

    @Test
    public void queenThenCoverIsAGoodShotAndCoverFirstIsAFoul() throws Exception {
        newGame("PUZZLE");
        // Setting round 3 hands the pocketed pieces to the game's scoring. The queen pocketed
        // before the cover scores 100 and adds a chance, taking chances from 10 to 11.
        pocket(state.players[1], 1);
        pocket(state.players[2], 2);
        state.round = 3;
        Emulator.await("the good shot", () -> state.score == 100);
        assertEquals(11, state.chances);
        assertEquals("the best score", 100, state.highScore);
        Emulator.await("both back on the board", () -> state.round == 1);
        assertFalse(state.players[1].pocketed || state.players[2].pocketed);

        // This time the cover goes first (order 3 before 4), which is a foul: chances fall from 11
        // to 10 and the score stays at 100.
        pocket(state.players[1], 4);
        pocket(state.players[2], 3);
        state.round = 3;
        Emulator.await("the foul", () -> state.chances == 10);
        assertEquals(100, state.score);
    }

    @Test
    public void aMissCostsAChanceAndAtNoneTheGameEndsKeepingTheBestScore() throws Exception {
        newGame("PUZZLE");
        // With one chance left, a round-3 check with nothing pocketed ends the game at round 8.
        // The score of 300 is below 500, so highScore stays at 500.
        state.chances = 1;
        state.score = 300;
        state.highScore = 500;
        state.round = 3;
        Emulator.await("the game over", () -> state.round == 8);
        assertEquals(0, state.chances);
        // Once the game has ended, NEW GAME rather than RESUME heads the menu.
        Emulator.await("the main menu", () -> !state.inProgress && items().get(0).equals("NEW GAME"));
        assertEquals(500, state.highScore);
    }

    @Test
    public void thePocketedStrikerIsAFoulThatPutsTheCoinsBack() throws Exception {
        newGame("PUZZLE");
        // These are the positions when FIRE confirms the aim. After the pieces are moved and the
        // striker is pocketed, the foul must put them back at (60,80) and (120,90).
        state.players[1].setPosition(60, 80);
        state.players[2].setPosition(120, 90);
        canvas.keyPressed(FIRE);
        state.players[1].setPosition(100, 100);
        state.players[2].setPosition(40, 120);
        pocket(state.players[0], 1);
        state.round = 3;
        Emulator.await("the foul", () -> state.chances == 9);
        assertEquals(Arrays.asList(60, 80, 120, 90),
                Arrays.asList(state.players[1].x, state.players[1].y, state.players[2].x, state.players[2].y));
    }

    @Test
    public void theStrikerHittingACoinBehindTheLineBeforeAnEdgeIsAFoul() throws Exception {
        newGame("PUZZLE");
        Coin[] coins = state.players;
        // Paused so that only the test's play calls move the pieces.
        state.paused = true;
        coins[1].setPosition(150, 40);
        coins[2].setPosition(70, 146);
        coins[2].behindLine = true;
        // The first shot reaches the cover behind the line with no edge in between, so the cover
        // moves and is marked a foul. The second shot aims at the bottom edge (y 175) first, so
        // the cover still moves but is not a foul.
        coins[0].strike(87, 153, 17, 140, 45000);
        play(coins);
        assertTrue(coins[2].foul);
        assertNotEquals(70, coins[2].x);

        // Both pieces are reset and placed again, so nothing from the first shot carries into the
        // second.
        coins[2].reset();
        coins[2].setPosition(42, 160);
        coins[2].behindLine = true;
        coins[0].reset();
        coins[0].strike(87, 153, 60, 175, 45000);
        play(coins);
        assertNotEquals("the cover hit after the bottom edge", Arrays.asList(42, 160), Arrays.asList(coins[2].x, coins[2].y));
        assertFalse("an edge first", coins[2].foul);
    }

    @Test
    public void aPieceDrivenIntoACornerIsPocketedAfterTheOthers() throws Exception {
        newGame("PRACTICE");
        Coin[] coins = state.players;
        state.paused = true;
        // With the cover already at order 3, the queen driven into pocket 0 must get the next
        // order, 4.
        coins[2].pocketOrder = 3;
        coins[2].setPosition(120, 90);
        coins[1].setPosition(40, 60);
        coins[1].strike(40, 60, 16, 34, 20000);
        play(coins);
        assertTrue(coins[1].pocketed);
        assertEquals(0, coins[1].findPocket());
        assertEquals(4, coins[1].pocketOrder);
    }

    @Test(timeout = 30000)
    public void shotsStayOnTheBoardEndAndGoFartherWithMorePower() throws Exception {
        newGame("PUZZLE");
        Coin[] coins = state.players;
        state.paused = true;
        // Both coins count as pocketed, so the striker travels alone.
        coins[1].pocketed = true;
        coins[2].pocketed = true;
        int[] stops = new int[2];
        // Two straight shots up the middle at 9036 and 20000 power; the stronger one must stop
        // higher on the board, at a smaller y.
        int[] powers = {9036, 20000};
        for (int i = 0; i < 2; i++) {
            coins[0].reset();
            coins[0].strike(87, 153, 87, 35, powers[i]);
            play(coins);
            stops[i] = coins[0].y;
        }
        assertTrue(stops[1] < stops[0]);
        // Aims at x = 40, 85 and 130 along y = 35 at 45000 power. Each shot must rebound, stay
        // unpocketed and end inside x 17..159 and y 35..175.
        for (int aim = 40; aim <= 130; aim += 45) {
            coins[0].reset();
            coins[0].strike(50, 153, aim, 35, 45000);
            play(coins);
            assertTrue(coins[0].rebounded && !coins[0].pocketed);
            assertTrue(coins[0].x >= 17 && coins[0].x <= 159 && coins[0].y >= 35 && coins[0].y <= 175);
        }
        // a rebound here once gave a speed whose square plus one is a square, and sqrt never ended
        coins[0].reset();
        coins[0].strike(47, 153, 17, 69, 24016 + 5000);
        play(coins);
    }

    @Test
    public void slopeAndDirectionFollowTheLineAndMarkAVerticalOne() {
        // From (10,20) to (30,10) the slope is -10/20 scaled by 1000, giving -500. A vertical line
        // such as x = 5 gives magnitude 10000000, and its direction is the sign of the y change.
        assertEquals(-500, Coin.slope(10, 20, 30, 10));
        assertEquals(10000000, Math.abs(Coin.slope(5, 20, 5, 90)));
        assertEquals(-1, Coin.direction(30, 0, 10, 50));
        assertEquals(1, Coin.direction(5, 20, 5, 90));
        assertEquals(-1, Coin.direction(5, 90, 5, 20));
    }
}
