/*
 * Runs a single-player carrom shot game on a MIDP Canvas. A background thread in run() drives a
 * numbered round state machine held in the shared GameState, and the key and command callbacks
 * change that same state from the event side. Pieces live in state.players: index 0 is the
 * striker, which always launches from y 153, and indices 1 and 2 are the two coins. A turn goes
 * from round 0 (score screen) to 1 (aiming), 2 (power), 3 (pieces moving) and 4 (judging), which
 * branches to a miss, foul, good shot or prompt round before returning to 0 or ending in round 8.
 * inputPending and state.paused let key presses and pausing cut timed waits short, and paint draws
 * the board plus the overlay for the current round.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CarromCanvas
extends Canvas
implements Runnable, CommandListener {
    /**
     * MIDlet used for sounds and for returning to the main menu.
     */
    private Carrom carrom;
    /**
     * Shared game data: pieces, round, aim, power, score and chances. run() persists it with
     * save(true) whenever a game is left.
     */
    GameState state;
    /**
     * Captured once, because field initializers run before the constructor body; paint centres its
     * overlays with these values rather than the live size.
     */
    private int screenWidth = this.getWidth();
    private int screenHeight = this.getHeight();
    /**
     * run() keeps looping only while the current thread is the one stored here; startGame creates
     * it only when it is still null.
     */
    Thread gameThread;
    private Random random;
    private Image boardImage;
    private Image coverImage;
    private Image queenImage;
    private Image strikerImage;
    private Image aasanImage;
    /**
     * Set at the end of every key press and cleared by changeState and at the top of each run()
     * pass; sleepInterruptibly stops waiting once it sees it set.
     */
    private boolean inputPending = false;
    /**
     * Asks run() to save and go back to the main menu once it leaves the unpaused loop; set by
     * pause() and when the game ends in round 8.
     */
    private boolean restartPending = false;
    /**
     * Held-key flags set by keyPressed in round 1, cleared by any key release or by showNotify,
     * and read each frame by run() and moveCoin to repeat a motion.
     */
    private boolean movingDown;
    private boolean movingUp;
    private boolean movingRight;
    private boolean movingLeft;
    /**
     * Commands the platform refused in addCommand, split by type; removeCommand forgets them.
     */
    private Command miscCommand;
    private Command backCommand;
    private Command exitCommand = new Command("", Command.OK, 2);
    /**
     * commandAction treats this command as if key -7 were pressed.
     */
    private Command pauseCommand = new Command("Pause", Command.CANCEL, 1);

    /**
     * Loops until the value lies in the range. A value above maxInclusive is reduced modulo
     * maxInclusive, so 1000 with range 17..159 becomes 1000 % 159 = 46; a remainder below the
     * minimum becomes minInclusive + 10, so 5 becomes 27.
     */
    private int randomInRange(int minInclusive, int maxInclusive) {
        int normalized = Math.abs(this.random.nextInt());
        while (normalized < minInclusive || normalized > maxInclusive) {
            if (normalized < minInclusive && (normalized += 2 * (normalized - minInclusive)) > maxInclusive) {
                normalized = maxInclusive - 10;
            }
            if (normalized > maxInclusive && (normalized %= maxInclusive) < minInclusive) {
                normalized = minInclusive + 10;
            }
        }
        return normalized;
    }

    /**
     * Drops the coin at random spots until one is accepted: clear of the striker baseline band,
     * clear of the other pieces, and not over a pocket.
     */
    private void placeCoin(int coinIndex) {
        boolean clear;
        // reset() runs once; each attempt below only rewrites x and y.
        this.state.players[coinIndex].reset();
        // findPocket() returning -1 is what counts as not over a pocket here.
        do {
            // These ranges are the same limits moveCoin wraps within.
            this.state.players[coinIndex].x = this.randomInRange(17, 159);
            this.state.players[coinIndex].y = this.randomInRange(35, 175);
            clear = true;
            // The test box is the centre plus or minus 10 on each axis. A coin at (100, 140) spans
            // x 90..110 and y 130..150, which meets the band x 40..135, y 148..158, so it is
            // rejected.
            int coinMaxX = this.state.players[coinIndex].x + 5 + 5;
            int coinMinX = this.state.players[coinIndex].x - 5 - 5;
            int coinMaxY = this.state.players[coinIndex].y + 5 + 5;
            int coinMinY = this.state.players[coinIndex].y - 5 - 5;
            // Keep coins clear of the striker's baseline area.
            if (coinMaxX > 40 && coinMinX < 135 && coinMaxY > 148 && coinMinY < 158) {
                clear = false;
            } else {
                // All three pieces are checked, the striker included, skipping the coin itself.
                for (int otherIndex = 0; otherIndex < 3; ++otherIndex) {
                    if (otherIndex == coinIndex || !this.state.players[coinIndex].overlaps(this.state.players[otherIndex], false)) continue;
                    clear = false;
                    break;
                }
            }
        } while (!clear || this.state.players[coinIndex].findPocket() != -1);
    }

    /**
     * Practice-mode coin nudge, called every round-1 frame while a coin is selected. The direction
     * comes from the held-key flags with priority down, up, right, left, and with none held it
     * returns at once. The coin then steps one pixel at a time in that direction until it overlaps
     * no other piece and no pocket lies under it, so it hops past anything in its path.
     */
    private void moveCoin(int coinIndex) {
        boolean clear = false;
        int direction = 0;
        if (this.movingDown) {
            direction = 1;
        } else if (this.movingUp) {
            direction = 2;
        } else if (this.movingRight) {
            direction = 3;
        } else if (this.movingLeft) {
            direction = 4;
        } else {
            return;
        }
        do {
            switch (direction) {
                case 1: {
                    this.state.players[coinIndex].y = this.state.players[coinIndex].y + 1;
                    break;
                }
                case 2: {
                    this.state.players[coinIndex].y = this.state.players[coinIndex].y - 1;
                    break;
                }
                case 3: {
                    this.state.players[coinIndex].x = this.state.players[coinIndex].x + 1;
                    break;
                }
                case 4: {
                    this.state.players[coinIndex].x = this.state.players[coinIndex].x - 1;
                }
            }
            // Leaving the 17..159 by 35..175 area wraps to the opposite side instead of stopping,
            // so a coin can travel right round the board.
            if (this.state.players[coinIndex].x < 17) {
                this.state.players[coinIndex].x = 159;
            } else if (this.state.players[coinIndex].x > 159) {
                this.state.players[coinIndex].x = 17;
            }
            if (this.state.players[coinIndex].y < 35) {
                this.state.players[coinIndex].y = 175;
            } else if (this.state.players[coinIndex].y > 175) {
                this.state.players[coinIndex].y = 35;
            }
            clear = true;
            for (int otherIndex = 0; otherIndex < 3; ++otherIndex) {
                if (otherIndex == coinIndex || !this.state.players[coinIndex].overlaps(this.state.players[otherIndex], false)) continue;
                clear = false;
                break;
            }
        } while (!clear || this.state.players[coinIndex].findPocket() != -1);
    }

    /**
     * Puts coin 1 or 2 back where changeState(2) recorded it before the shot. Coin 1's position is
     * kept in queenX/queenY and coin 2's in coverX/coverY; other indices only get
     * reset().
     */
    private void resetCoin(int coinIndex) {
        this.state.players[coinIndex].reset();
        if (coinIndex == 1) {
            this.state.players[coinIndex].x = this.state.queenX;
            this.state.players[coinIndex].y = this.state.queenY;
        } else {
            if (coinIndex != 2) {
                return;
            }
            this.state.players[coinIndex].x = this.state.coverX;
            this.state.players[coinIndex].y = this.state.coverY;
        }
    }

    /**
     * Slides the striker right along baselineY from strikerX until it overlaps neither coin,
     * writing every trial into players[0]; callers copy players[0].x back into strikeX. Each pass
     * adds 1 per coin hit, so touching both moves it 2. Only a blocked pass at 130 or beyond
     * restarts the search from 45; an unblocked stop keeps its x even at 130.
     */
    private void advanceAim(int strikerX, int baselineY) {
        boolean blocked = true;
        while (blocked) {
            blocked = false;
            this.state.players[0].setPosition(strikerX, baselineY);
            for (int i = 1; i < 3; ++i) {
                if (!this.state.players[0].overlaps(this.state.players[i], false)) continue;
                blocked = true;
                ++strikerX;
            }
            if (strikerX < 130) continue;
            strikerX = 45;
        }
    }

    /**
     * Mirror of advanceAim: steps left past blocking coins, and a blocked pass at 45 or below
     * resumes from 130.
     */
    private void retreatAim(int strikerX, int baselineY) {
        boolean blocked = true;
        while (blocked) {
            blocked = false;
            this.state.players[0].setPosition(strikerX, baselineY);
            for (int i = 1; i < 3; ++i) {
                if (!this.state.players[0].overlaps(this.state.players[i], false)) continue;
                blocked = true;
                --strikerX;
            }
            if (strikerX > 45) continue;
            strikerX = 130;
        }
    }

    /**
     * Does the setup for the new round first and writes state.round last. Being synchronized, two
     * transitions never run at the same time. Clearing inputPending means only presses made after
     * this call can cut the next wait short.
     */
    private synchronized void changeState(int newState) {
        this.inputPending = false;
        // Round 1: repaint, wait half a second (a key press ends it early), select the aim point
        // again and set the striker on the baseline at the first free spot at or right of strikeX.
        if (newState == 1) {
            this.repaint();
            this.sleepInterruptibly(500);
            this.state.selectedPiece = 0;
            this.state.players[0].reset();
            this.state.players[0].moving = false;
            this.advanceAim(this.state.strikeX, 153);
            this.state.strikeX = this.state.players[0].x;
        } else if (newState == 2) {
            // Positions are recorded as the shot is set up so that resetCoin can restore them
            // after a foul in round 9; a pocketed coin keeps its earlier record.
            if (!this.state.players[1].pocketed) {
                this.state.queenX = this.state.players[1].x;
                this.state.queenY = this.state.players[1].y;
            }
            if (!this.state.players[2].pocketed) {
                this.state.coverX = this.state.players[2].x;
                this.state.coverY = this.state.players[2].y;
            }
            // behindLine marks coins whose lower edge, y + radius, reaches y 148 or below, the top
            // of the striker band; a coin at y 145 with radius 5 reaches 150 and is flagged.
            for (int i = 1; i <= 2; ++i) {
                this.state.players[i].behindLine = false;
                if (this.state.players[i].y + this.state.players[i].radius < 148) continue;
                this.state.players[i].behindLine = true;
            }
            this.repaint();
        } else if (newState == 3) {
            // Frame delay in ms from power. Full power, 40000, gives 20 ms; one step
            // lower, 36004, gives 23 ms. Run() adds 2 ms per frame, so motion visibly slows down.
            this.state.frameDelay = (40000 - this.state.power) / 1000 + 20;
            // The shot adds 5000 to power, so the weakest level, 4036, still strikes with 9036.
            this.state.players[0].strike(this.state.strikeX, 153, this.state.aimX, this.state.aimY, this.state.power + 5000);
        }
        this.state.round = newState;
    }

    /**
     * Fresh game: 10 chances, 0 points, full power. The game thread is created
     * only once and reused on later restarts.
     */
    public final void startGame() {
        this.state.inProgress = true;
        // changeState(0) also clears inputPending; round 0 is the score screen that run() leaves
        // after 3 s or at the next key.
        this.changeState(0);
        this.state.strikeX = 87;
        this.state.aimX = 87;
        // Aim starts at the top edge centre, the same top limit, 30 + radius, that the aim keys
        // use.
        this.state.aimY = 30 + this.state.players[0].radius;
        // Coin 2 is placed after coin 1, so its overlap test already sees coin 1's new spot.
        this.placeCoin(1);
        this.placeCoin(2);
        this.state.power = 40000;
        this.state.chances = 10;
        this.state.score = 0;
        this.state.coverOwed = false;
        this.state.selectedPiece = 0;
        this.state.paused = false;
        // On a restart the existing thread keeps running, because run()'s outer loop continues
        // after the menu is shown.
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }
    }

    /**
     * Only the first call while unpaused has any effect; run() then leaves its inner loop, saves
     * and shows the main menu. Reached from key -7, the Pause command and hideNotify.
     */
    public final void pause() {
        if (!this.state.paused) {
            this.restartPending = true;
            this.state.paused = true;
        }
    }

    public CarromCanvas(Carrom midlet, GameState state) {
        this.random = new Random();
        this.carrom = midlet;
        this.state = state;
        // A static field, so every Coin shares the MIDlet set by the latest canvas.
        Coin.midlet = midlet;
        // Loading stops at the first image that fails; that one and the ones after it stay null.
        try {
            this.boardImage = Image.createImage("/board.png");
            this.coverImage = Image.createImage("/cover.png");
            this.queenImage = Image.createImage("/queen.png");
            this.strikerImage = Image.createImage("/striker.png");
            this.aasanImage = Image.createImage("/aasan.png");
        }
        catch (Exception exception) {
        }
        this.setCommandListener(this);
        // These go through the overriding addCommand below, which keeps commands the platform
        // refuses.
        this.addCommand(this.exitCommand);
        this.addCommand(this.pauseCommand);
    }

    /**
     * Pause goes through keyPressed(-7), which pauses and also sets inputPending.
     */
    public final void commandAction(Command command, Displayable s) {
        if (command == this.pauseCommand) {
            this.keyPressed(-7);
        }
    }

    /**
     * Any key release stops every held motion, whichever key it was.
     */
    public final void keyReleased(int keyCode) {
        this.movingDown = false;
        this.movingUp = false;
        this.movingRight = false;
        this.movingLeft = false;
    }

    /**
     * Platform exceptions are ignored; a remembered fallback command is forgotten either way.
     */
    public final void removeCommand(Command command) {
        try {
            super.removeCommand(command);
        }
        catch (Exception exception) {
        }
        if (command == this.miscCommand) {
            this.miscCommand = null;
        } else if (command == this.backCommand) {
            this.backCommand = null;
        }
    }

    /**
     * If the platform refuses the command, it is remembered instead. BACK, CANCEL and EXIT types
     * go to backCommand, others to miscCommand.
     */
    public final void addCommand(Command command) {
        try {
            super.addCommand(command);
        }
        catch (Exception exception) {
            int commandType = command.getCommandType();
            if (commandType == Command.BACK || commandType == Command.CANCEL || commandType == Command.EXIT) {
                this.backCommand = command;
            } else {
                this.miscCommand = command;
            }
        }
    }

    /**
     * Platform exceptions are ignored, in which case no listener is set.
     */
    public final void setCommandListener(CommandListener l) {
        try {
            super.setCommandListener(l);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Key -7 pauses from any round. Round 0 skips straight to aiming, round 1 moves the aim, the
     * striker or a practice coin, and round 2 adjusts power, shoots or goes back. inputPending is
     * set last, after any changeState call has cleared it, so the game thread's current wait ends
     * early.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            this.pause();
        } else if (this.state.round == 0) {
            this.changeState(1);
        } else if (this.state.round == 1) {
            // Aim controls. In practice, selectedPiece chooses what moves: 0 the aim point, 1 or 2
            // a coin to reposition. The moving* flags let run() repeat the action while the key is
            // held.
            switch (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? keyCode : this.getGameAction(keyCode)) {
                case Canvas.UP: 
                case Canvas.KEY_NUM2: {
                    // From the right edge UP climbs to the top, runs left along it, then descends
                    // the left edge down to y 143.
                    if (!this.state.practice || this.state.selectedPiece == 0) {
                        // The aim point travels along the board edge: aimY is
                        // stepped first, then aimX, so one key walks it around a corner.
                        if (this.state.aimY > 30 + this.state.players[0].radius && this.state.aimX > 12 + this.state.players[0].radius) {
                            --this.state.aimY;
                        } else if (this.state.aimX > 12 + this.state.players[0].radius) {
                            --this.state.aimX;
                        } else if (this.state.aimY < 143) {
                            ++this.state.aimY;
                        }
                    }
                    this.movingUp = true;
                    break;
                }
                case Canvas.LEFT: 
                case Canvas.KEY_NUM4: {
                    // strikeX stays at 45 or above before the step; retreatAim may then move it
                    // further left past a coin, or wrap it to 130.
                    if ((!this.state.practice || this.state.selectedPiece == 0) && this.state.strikeX > 45) {
                        --this.state.strikeX;
                        this.retreatAim(this.state.strikeX, 153);
                        this.state.strikeX = this.state.players[0].x;
                    }
                    this.movingLeft = true;
                    break;
                }
                case Canvas.RIGHT: 
                case Canvas.KEY_NUM6: {
                    // strikeX stays at 130 or below before the step; advanceAim may then move it
                    // further right past a coin, or wrap it to 45.
                    if ((!this.state.practice || this.state.selectedPiece == 0) && this.state.strikeX < 130) {
                        ++this.state.strikeX;
                        this.advanceAim(this.state.strikeX, 153);
                        this.state.strikeX = this.state.players[0].x;
                    }
                    this.movingRight = true;
                    break;
                }
                case Canvas.DOWN: 
                case Canvas.KEY_NUM8: {
                    if (!this.state.practice || this.state.selectedPiece == 0) {
                        // DOWN walks UP's path in reverse: up the left edge, right along the top,
                        // then down the right edge to y 143.
                        if (this.state.aimX <= 12 + this.state.players[0].radius && this.state.aimY > 30 + this.state.players[0].radius) {
                            --this.state.aimY;
                        } else if (this.state.aimX < 164 - this.state.players[0].radius) {
                            ++this.state.aimX;
                        } else if (this.state.aimY < 143) {
                            ++this.state.aimY;
                        }
                    }
                    this.movingDown = true;
                    break;
                }
                case Canvas.FIRE: 
                case Canvas.KEY_NUM5: {
                    // With the aim point selected, FIRE moves on to choosing power; with a coin
                    // selected it only hands the selection back to the aim point.
                    if (this.state.selectedPiece == 0) {
                        this.changeState(2);
                        break;
                    }
                    this.state.selectedPiece = 0;
                    break;
                }
                case Canvas.KEY_NUM0: {
                    this.state.selectedPiece = 0;
                    break;
                }
                case Canvas.KEY_NUM1: {
                    // A pocketed coin cannot be selected.
                    if (this.state.players[1].pocketed) break;
                    this.state.selectedPiece = 1;
                    break;
                }
                case Canvas.KEY_NUM3: {
                    if (this.state.players[2].pocketed) break;
                    this.state.selectedPiece = 2;
                }
            }
        } else if (this.state.round == 2) {
            // Power has 10 levels, 3996 apart, from 40000 down to 4036; the step down to 40 is
            // refused because the result would not exceed 1998.
            switch (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 ? keyCode : this.getGameAction(keyCode)) {
                case Canvas.LEFT: 
                case Canvas.KEY_NUM4: {
                    if (this.state.power - 3996 <= 1998) break;
                    this.state.power -= 3996;
                    break;
                }
                case Canvas.RIGHT: 
                case Canvas.KEY_NUM6: {
                    if (this.state.power + 3996 > 40000) break;
                    this.state.power += 3996;
                    break;
                }
                case Canvas.FIRE: 
                case Canvas.KEY_NUM5: {
                    this.changeState(3);
                    break;
                }
                // Key 0 returns to aiming without shooting.
                case Canvas.KEY_NUM0: {
                    this.changeState(1);
                }
            }
            // run() does not redraw in round 2, so the power bar is repainted here.
            this.repaint();
        }
        this.inputPending = true;
    }

    /**
     * Losing the screen pauses the game, which sends it back to the main menu.
     */
    public final void hideNotify() {
        this.pause();
    }

    /**
     * Waits in 100 ms slices and stops early once a key press or a pause is seen. 1500 ms gives 15
     * slices and no remainder; 250 gives 2 slices then 50 ms. A wait of 100 ms or less is a single
     * plain sleep that nothing shortens, and any exception just ends the wait.
     */
    private void sleepInterruptibly(int millis) {
        try {
            if (millis <= 100) {
                Thread.sleep(millis);
                return;
            }
            int ticks = millis / 100;
            int i = 0;
            while (!this.inputPending && !this.state.paused && i < ticks) {
                Thread.sleep(100L);
                ++i;
            }
            if (!(this.inputPending || this.state.paused)) {
                Thread.sleep(millis % 100);
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Releases that happen while hidden may never arrive, so held motion is cleared on return.
     */
    public final void showNotify() {
        this.movingDown = false;
        this.movingUp = false;
        this.movingRight = false;
        this.movingLeft = false;
    }

    /**
     * Game loop on gameThread. While unpaused, each pass handles one step of the current round;
     * while paused, the only work is the save and return to the menu that restartPending asks for.
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        while (thisThread == this.gameThread) {
            while (!this.state.paused) {
                // Cleared on each pass, so only presses made during this pass's wait can end it
                // early.
                this.inputPending = false;
                switch (this.state.round) {
                    case 0: {
                        this.repaint();
                        this.sleepInterruptibly(3000);
                        // A key press during the wait may already have entered round 1; checking
                        // the round keeps it from being entered twice.
                        if (!this.state.paused && this.state.round == 0) {
                            this.changeState(1);
                            continue;
                        }
                        continue;
                    }
                    case 5: {
                        // Miss: after 1.5 s, back to the score screen. Pocketed or fouled coins
                        // are placed afresh, and outside practice one chance is used, with the
                        // game ending when none are left.
                        this.repaint();
                        this.carrom.playSound(2);
                        this.sleepInterruptibly(1500);
                        if (!this.state.paused) {
                            this.state.coverOwed = false;
                            this.changeState(0);
                            // A queen pocketed on an earlier shot, with the cover missed now, is
                            // placed back on the board here, since coverOwed was just dropped.
                            if (this.state.players[1].foul || this.state.players[1].pocketed) {
                                this.placeCoin(1);
                            }
                            if (this.state.players[2].foul || this.state.players[2].pocketed) {
                                this.placeCoin(2);
                            }
                            if (!this.state.practice && --this.state.chances <= 0) {
                                this.changeState(8);
                            }
                        }
                        continue;
                    }
                    case 6: {
                        // Good shot: both coins are placed afresh, whether or not they moved.
                        this.repaint();
                        this.state.coverOwed = false;
                        this.carrom.playSound(3);
                        this.sleepInterruptibly(1500);
                        if (!this.state.paused) {
                            // A good shot scores 100 and returns a chance. highScore keeps the
                            // best score reached outside practice.
                            this.state.score += 100;
                            ++this.state.chances;
                            if (!this.state.practice && this.state.score > this.state.highScore) {
                                this.state.highScore = this.state.score;
                            }
                            this.changeState(0);
                            this.placeCoin(1);
                            this.placeCoin(2);
                        }
                        continue;
                    }
                    case 7: {
                        // Queen pocketed: after 3 s, back to aiming without using a chance, with
                        // coverOwed still set for the next shot.
                        this.repaint();
                        this.carrom.playSound(4);
                        this.sleepInterruptibly(3000);
                        if (!this.state.paused) {
                            this.changeState(1);
                            continue;
                        }
                        continue;
                    }
                    case 9: {
                        // Foul: coins go back to the positions recorded when power selection
                        // began, and outside practice a chance is used.
                        this.repaint();
                        this.carrom.playSound(1);
                        this.sleepInterruptibly(1500);
                        if (!this.state.paused) {
                            this.state.coverOwed = false;
                            this.changeState(0);
                            this.resetCoin(1);
                            this.resetCoin(2);
                            if (!this.state.practice && --this.state.chances <= 0) {
                                this.changeState(8);
                            }
                        }
                        continue;
                    }
                    case 8: {
                        // After 3 s the game ends; setting paused and restartPending makes run()
                        // leave the inner loop, save and show the menu.
                        this.repaint();
                        this.sleepInterruptibly(3000);
                        if (!this.state.paused) {
                            this.state.inProgress = false;
                            this.restartPending = true;
                            this.state.paused = true;
                        }
                        continue;
                    }
                    case 1: {
                        // Repeats the held key's action about every 50 ms, with the same rules as
                        // keyPressed; a selected practice coin takes priority over the aim.
                        if (this.state.practice && this.state.selectedPiece != 0) {
                            if (this.state.selectedPiece == 1) {
                                this.moveCoin(1);
                            } else if (this.state.selectedPiece == 2) {
                                this.moveCoin(2);
                            }
                        } else if (this.movingDown) {
                            if (this.state.aimX <= 12 + this.state.players[0].radius && this.state.aimY > 30 + this.state.players[0].radius) {
                                --this.state.aimY;
                            } else if (this.state.aimX < 164 - this.state.players[0].radius) {
                                ++this.state.aimX;
                            } else if (this.state.aimY < 143) {
                                ++this.state.aimY;
                            }
                        } else if (this.movingUp) {
                            if (this.state.aimY > 30 + this.state.players[0].radius && this.state.aimX > 12 + this.state.players[0].radius) {
                                --this.state.aimY;
                            } else if (this.state.aimX > 12 + this.state.players[0].radius) {
                                --this.state.aimX;
                            } else if (this.state.aimY < 143) {
                                ++this.state.aimY;
                            }
                        } else if (this.movingRight) {
                            if (this.state.strikeX < 130) {
                                ++this.state.strikeX;
                                this.advanceAim(this.state.strikeX, 153);
                                this.state.strikeX = this.state.players[0].x;
                            }
                        } else if (this.movingLeft && this.state.strikeX > 45) {
                            --this.state.strikeX;
                            this.retreatAim(this.state.strikeX, 153);
                            this.state.strikeX = this.state.players[0].x;
                        }
                        this.repaint();
                        this.sleepInterruptibly(50);
                        continue;
                    }
                    case 2: {
                        // Power changes and the shot happen in keyPressed; this round only waits
                        // for them.
                        continue;
                    }
                    case 3: {
                        // While anything moves, every piece is updated against the whole array
                        // once per frame. The delay grows 2 ms per frame, so at full power frames
                        // take 20, 22, 24 ms and so on.
                        if (!Coin.allStopped(this.state.players)) {
                            for (int s = 0; this.state.players != null && s < this.state.players.length; ++s) {
                                this.state.players[s].update(this.state.players);
                            }
                            this.repaint();
                            try {
                                Thread.sleep(this.state.frameDelay);
                                this.state.frameDelay += 2;
                            }
                            catch (Exception exception) {}
                            continue;
                        }
                        // Once everything has stopped, a fouled coin sends the turn to round 9;
                        // otherwise round 4 judges the result.
                        for (int i = 1; i <= 2; ++i) {
                            if (!this.state.players[i].foul) continue;
                            this.changeState(9);
                        }
                        if (this.state.round != 3) continue;
                        this.changeState(4);
                        continue;
                    }
                    // Pocketing the striker is a foul. coverOwed: queen pocketed, cover still owed.
                    // The cover counts only if pocketed after the queen (lower
                    // pocketOrder first); otherwise it is a foul. A shot that changes nothing is a
                    // miss (round 5).
                    case 4: {
                        if (this.state.players[0].pocketed) {
                            this.state.coverOwed = false;
                            this.changeState(9);
                        } else if (this.state.players[1].pocketed || this.state.players[2].pocketed) {
                            // Queen pocketed with no cover owed yet: the cover becomes owed and
                            // round 7 is chosen, but if the cover went in too, the check below
                            // replaces round 7.
                            if (!this.state.coverOwed && this.state.players[1].pocketed) {
                                this.state.coverOwed = true;
                                this.changeState(7);
                            }
                            if (this.state.players[2].pocketed) {
                                if (this.state.coverOwed) {
                                    // Both pocketed with the cover owed: a smaller queen
                                    // pocketOrder is a good shot, so orders 1 and 2 give round 6,
                                    // while the cover going first is a foul.
                                    if (this.state.players[1].pocketOrder < this.state.players[2].pocketOrder) {
                                        this.changeState(6);
                                    } else {
                                        this.changeState(9);
                                    }
                                } else {
                                    this.changeState(9);
                                }
                            }
                        }
                        // Also reached when the queen went in on an earlier shot and the cover did
                        // not follow now; round 5 then returns the queen to the board.
                        if (this.state.round != 4) continue;
                        this.changeState(5);
                    }
                }
            }
            // Done once per pause: save, show the menu, then keep looping until startGame
            // unpauses.
            if (this.restartPending) {
                this.state.save(true);
                this.carrom.showMainMenu();
                this.restartPending = false;
            }
        }
    }

    /**
     * Fixed-point line y = offset + x * slope / 1000; with offset -134 and slope 2000, x 150 gives
     * -134 + 300 = 166.
     */
    private static int mapValue(int value, int offset, int slope1000) {
        return offset + value * slope1000 / 1000;
    }

    /**
     * Inverse of mapValue, x = (y - offset) * 1000 / slope, so y 166 on the same line gives back
     * 150; integer division truncates, so round trips can lose a pixel.
     */
    private static int unmapValue(int value, int offset, int slope1000) {
        return (value - offset) * 1000 / slope1000;
    }

    // Slopes are scaled by 1000; a magnitude of 10000000 marks a vertical line.
    private void computeShotPath(int slope, int aimX, int aimY, int[] outXY) {
        // Negating the slope mirrors the line, which is the rebound from either a vertical or a
        // horizontal edge; the rebound line passes through the aim point.
        int lineSlope = -slope;
        // const_y is that line's y at x 0: for aim (87, 40) and lineSlope 2000 it is 40 - 174 =
        // -134. For a vertical line it simply holds aimY.
        int const_y = Math.abs(lineSlope) == 10000000 ? aimY : aimY - lineSlope * aimX / 1000;
        // The edge the aim point lies on picks the opposite edge as the target: right to left,
        // left to right, bottom to top, top to bottom. Side edges are tested first, so a corner
        // counts as a side.
        if (aimX >= 164 - this.state.players[0].radius) {
            outXY[0] = 12 + this.state.players[0].radius;
            if (Math.abs(lineSlope) != 10000000) {
                outXY[1] = CarromCanvas.mapValue(outXY[0], const_y, lineSlope);
            } else {
                outXY[1] = const_y;
            }
        } else if (aimX <= 12 + this.state.players[0].radius) {
            outXY[0] = 164 - this.state.players[0].radius;
            if (Math.abs(lineSlope) != 10000000) {
                outXY[1] = CarromCanvas.mapValue(outXY[0], const_y, lineSlope);
            } else {
                outXY[1] = const_y;
            }
        } else if (aimY >= 180 - this.state.players[0].radius) {
            outXY[1] = 30 + this.state.players[0].radius;
            if (Math.abs(lineSlope) < 10000000) {
                // A horizontal line meets no top or bottom edge, so the end point goes to the
                // right edge.
                if (lineSlope != 0) {
                    outXY[0] = CarromCanvas.unmapValue(outXY[1], const_y, lineSlope);
                } else {
                    outXY[0] = 164 - this.state.players[0].radius;
                }
            } else {
                outXY[0] = aimX;
            }
        } else if (aimY <= 30 + this.state.players[0].radius) {
            outXY[1] = 180 - this.state.players[0].radius;
            if (Math.abs(lineSlope) < 10000000) {
                if (lineSlope != 0) {
                    outXY[0] = CarromCanvas.unmapValue(outXY[1], const_y, lineSlope);
                } else {
                    outXY[0] = 164 - this.state.players[0].radius;
                }
            } else {
                outXY[0] = aimX;
            }
        }
        // The end point is then pulled back inside the play area, sliding along the line; each
        // loop body runs at most once because it sets the coordinate to the very bound it tested.
        while (outXY[0] < 12 + this.state.players[0].radius) {
            outXY[0] = 12 + this.state.players[0].radius;
            outXY[1] = CarromCanvas.mapValue(outXY[0], const_y, lineSlope);
        }
        while (outXY[0] > 164 - this.state.players[0].radius) {
            outXY[0] = 164 - this.state.players[0].radius;
            outXY[1] = CarromCanvas.mapValue(outXY[0], const_y, lineSlope);
        }
        while (outXY[1] < 30 + this.state.players[0].radius) {
            outXY[1] = 30 + this.state.players[0].radius;
            outXY[0] = CarromCanvas.unmapValue(outXY[1], const_y, lineSlope);
        }
        while (outXY[1] > 180 - this.state.players[0].radius) {
            outXY[1] = 180 - this.state.players[0].radius;
            outXY[0] = CarromCanvas.unmapValue(outXY[1], const_y, lineSlope);
        }
    }

    /**
     * Loads the image again on every call; if loading fails, nothing is drawn.
     */
    private static void drawImageFromResource(Graphics g, String resourcePath, int anchorX, int anchorY, int anchor) {
        try {
            g.drawImage(Image.createImage(resourcePath), anchorX, anchorY, anchor);
        }
        catch (Exception exception) {
        }
    }

    public final void paint(Graphics g) {
        // Receives the rebound end point from computeShotPath.
        int[] shotXY = new int[2];
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // In MIDP an anchor of 0 counts as TOP|LEFT; 3 below is HCENTER|VCENTER, so pieces are
        // centred on their x, y, and 17 is TOP|HCENTER for text.
        g.drawImage(this.boardImage, 0, 0, 0);
        g.setColor(0, 0, 0);
        // Black bands over the top 17 px and everything from y 190 down frame the board.
        g.fillRect(0, 0, this.getWidth(), 17);
        g.fillRect(0, 190, this.getWidth(), this.getHeight());
        // Pocketed pieces are not drawn.
        if (!this.state.players[0].pocketed) {
            g.drawImage(this.strikerImage, this.state.players[0].x, this.state.players[0].y, 3);
        }
        if (!this.state.players[1].pocketed) {
            g.drawImage(this.queenImage, this.state.players[1].x, this.state.players[1].y, 3);
        }
        if (!this.state.players[2].pocketed) {
            g.drawImage(this.coverImage, this.state.players[2].x, this.state.players[2].y, 3);
        }
        switch (this.state.round) {
            case 0: {
                // Four text rows spaced by gap over the centred aasanImage; an 80 px image with a
                // 12 px font gives 15 + (80 - 48) / 4 = 23 px.
                int gap = 15 + (this.aasanImage.getHeight() - (g.getFont().getHeight() << 2)) / 4;
                int drawY = 10 + (this.screenHeight - this.aasanImage.getHeight()) / 2;
                g.drawImage(this.aasanImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                // Practice shows a two-line label in place of score and chances.
                if (!this.state.practice) {
                    g.drawString("Score", this.screenWidth / 2, drawY - 8, 17);
                    g.drawString(String.valueOf(this.state.score), this.screenWidth / 2, drawY + gap - 8, 17);
                    g.drawString("Chance", this.screenWidth / 2, drawY + gap * 2 - 8, 17);
                    g.drawString(String.valueOf(this.state.chances), this.screenWidth / 2, drawY + gap * 3 - 8, 17);
                    break;
                }
                g.drawString("Practice", this.screenWidth / 2, drawY + gap - 15, 17);
                g.drawString("Session", this.screenWidth / 2, drawY + gap * 2 - 15, 17);
                break;
            }
            case 1: {
                // With the aim selected in practice, the predicted rebound from the aim point to
                // the opposite edge is drawn as well.
                if (this.state.practice) {
                    if (this.state.selectedPiece == 0) {
                        g.setColor(255, 0, 0);
                        g.drawLine(this.state.strikeX, 153, this.state.aimX, this.state.aimY);
                        int slope = Coin.slope(this.state.strikeX, 153, this.state.aimX, this.state.aimY);
                        Coin.direction(this.state.strikeX, 153, this.state.aimX, this.state.aimY);
                        this.computeShotPath(slope, this.state.aimX, this.state.aimY, shotXY);
                        g.drawLine(this.state.aimX, this.state.aimY, shotXY[0], shotXY[1]);
                        break;
                    }
                    // A selected practice coin gets a 16 px crosshair centred on it.
                    g.setColor(255, 0, 0);
                    g.drawLine(this.state.players[this.state.selectedPiece].x - 8, this.state.players[this.state.selectedPiece].y, this.state.players[this.state.selectedPiece].x + 8, this.state.players[this.state.selectedPiece].y);
                    g.drawLine(this.state.players[this.state.selectedPiece].x, this.state.players[this.state.selectedPiece].y - 8, this.state.players[this.state.selectedPiece].x, this.state.players[this.state.selectedPiece].y + 8);
                    break;
                }
                // Outside practice only the aim line is shown.
                g.setColor(255, 0, 0);
                g.drawLine(this.state.strikeX, 153, this.state.aimX, this.state.aimY);
                break;
            }
            case 2: {
                // Power bar: a 46 px white frame with a fill of 1 + (power / 1998) * 2, so 40000
                // fills 41 px and 4036 fills 5 px.
                int prWidth = 42;
                int prX = (this.screenWidth - prWidth) / 2;
                g.setColor(255, 255, 255);
                g.fillRect(prX - 2, this.screenHeight / 2 - 5, prWidth + 4, 18);
                g.setColor(255, 0, 0);
                g.fillRect(prX, this.screenHeight / 2 - 3, 1 + (this.state.power / 1998) * 2, 14);
                g.setColor(0, 0, 255);
                g.drawString("Power", this.screenWidth / 2, this.screenHeight / 2 - 3, 17);
                break;
            }
            case 5: {
                // Result banners for rounds 5, 7, 9 and 6 are loaded from resources on every
                // repaint.
                CarromCanvas.drawImageFromResource(g, "/missedtxt.png", this.screenWidth / 2, this.screenHeight / 2, 3);
                break;
            }
            case 7: {
                CarromCanvas.drawImageFromResource(g, "/pickcovertxt.png", this.screenWidth / 2, this.screenHeight / 2, 3);
                break;
            }
            case 9: {
                CarromCanvas.drawImageFromResource(g, "/faultext.png", this.screenWidth / 2, this.screenHeight / 2, 3);
                break;
            }
            case 6: {
                CarromCanvas.drawImageFromResource(g, "/goodshottxt.png", this.screenWidth / 2, this.screenHeight / 2, 3);
                break;
            }
            case 8: {
                // Same layout as round 0, showing the final score.
                int gap = 15 + (this.aasanImage.getHeight() - (g.getFont().getHeight() << 2)) / 4;
                int drawY = 10 + (this.screenHeight - this.aasanImage.getHeight()) / 2;
                g.drawImage(this.aasanImage, this.screenWidth / 2, this.screenHeight / 2, 3);
                g.drawString("Game", this.screenWidth / 2, drawY - 8, 17);
                g.drawString("Over", this.screenWidth / 2, drawY + gap - 8, 17);
                g.drawString("Points", this.screenWidth / 2, drawY + gap * 2 - 8, 17);
                g.drawString(String.valueOf(this.state.score), this.screenWidth / 2, drawY + gap * 3 - 8, 17);
            }
        }
    }
}
