/*
 * Runs one battle between the hero and a single opponent as a small state machine that the owning
 * canvas drives by calling onKey, update and paint, while the battlers call back into
 * onBattlerFinished and onChoice. loadAssets must run before the first paint, because it builds
 * the background image, the score labels and, in state 1, the dialog text. The int state selects
 * the behavior: 0 and 1 are fighting (1 with the dialog bubble), 2 animates the hero icon, 3 shows
 * the score, 5 shows an artifact blurb, 4 and 6 lead to a retry prompt, and 7 and 8 lead out of
 * the level. The hero and the level id are static, so every instance shares them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen.
 *
 * Shows the hero and the current opponent over a scrolling background, with optional story
 * dialog, and the score, artifact and retry screens at the end of the battle.
 */
public final class GameScreen2 {

    // Back-buffer background for the track.
    private Image backgroundImage;
    /**
     * Only live inside loadAssets; it is set to null once the tiles are drawn, and the image keeps
     * the pixels.
     */
    private Graphics backBuffer;

    // Background fill color.
    private int backColor;

    // Owning canvas and data source.
    private GameScreen canvas;
    private DataStore assets;

    // Battlers.
    public static BattleUnit hero;
    /**
     * Holds one opponent; racerIndex selects the current one and onBattlerFinished advances it.
     */
    private BattleUnit[] racers;
    private int racerIndex;

    // Level and layout.
    private static short levelId;
    private int centerX, centerY;
    /**
     * baseY is 44 pixels above the bottom and hudY is 26 below that, so on a 208-pixel screen they
     * are 164 and 190.
     */
    private int baseY, hudY;

    // Text content.
    public short[] levelRows;
    /**
     * Dialog strings, indexed by the message number passed to showBubble.
     */
    private String[] menuItems;

    // State.
    protected int state;
    /**
     * Set when a key reaches the hero while the bubble is closed or the hero is busy; update
     * consumes it to check the hero's result.
     */
    private boolean pendingAction;
    /**
     * Dialog step. Step n shows message 2n-1 when the hero succeeds and message 2n otherwise.
     */
    private int selection;
    /**
     * Starts as the string bank id from the constructor, which loadAssets reads; after that it
     * holds the shown message index, negative while the bubble is closed.
     */
    private int selectedIndex;
    private String[] hudLabels;

    // UI.
    private SpeechBubble bubble;

    // Anim frames.
    private Random random;
    private int frameCounter;
    /**
     * State 2 counts frameCounter up to frameLimit, one per update.
     */
    private int frameLimit;

    // Timing / scoring.
    private int score;
    private long endTime, startTime;
    /**
     * Bonus from the last finished battle, shown in state 3 and subtracted again by
     * undoScoreBonus.
     */
    private int scoreDelta;

    // Stage number (decides the artifact reward).
    private int stageNumber;

    // Artifact unlock description.
    private String[] bubbleLines;

    /**
     * messageIndex names the dialog string bank, and stageNumber picks the artifact reward in
     * state 3.
     */
    public GameScreen2(GameScreen canvas, BattleUnit hero, short levelId, short[] oppStats, short aiMode, boolean showDialog, int messageIndex, int stageNumber) {
        this.canvas = canvas;
        GameScreen2.levelId = levelId;
        GameScreen2.hero = hero;
        this.stageNumber = stageNumber;
        this.random = new Random();
        this.assets = DataStore.getInstance();
        this.selectedIndex = messageIndex;

        // Layout.
        this.centerX = canvas.screenWidth2 >> 1;
        this.centerY = canvas.screenHeight2 >> 1;
        this.baseY = canvas.screenHeight2 - 44;

        // Setup hero.
        hero.setup(this, this.centerX, true, showDialog);

        // Setup the single opponent.
        this.racers = new BattleUnit[1];
        // Runs once, because the array has one slot; each opponent targets the hero.
        for (int i = 0; i < this.racers.length; i++) {
            this.racers[i] = new BattleUnit(oppStats, aiMode);
            this.racers[i].setup(this, this.centerX, false, showDialog);
            this.racers[i].setOpponent(hero);
        }
        hero.setOpponent(this.racers[0]);

        // State start.
        this.state = showDialog ? 0 : 1;

        // Background color.
        if (levelId == 10) {
            this.backColor = 11861758;
        } else if (levelId == 12) {
            this.backColor = 11376248;
        } else if (levelId == 25) {
            this.backColor = 11861758;
        } else {
            this.backColor = 0;
        }

        // HUD row.
        this.hudY = this.baseY + 26;
    }

    /**
     * Switches between high-level screen states (fight, score, game-over, etc).
     */
    private void setState(int state) {
        // Only state 2 needs extra setup here; other code assigns state directly and skips this
        // switch.
        this.state = state;
        switch (state) {
            case 2:
                this.frameCounter = 0;
                // The icon animation lasts as many ticks as the hero sprite is wide; states 3 and
                // 5 then draw frame frameLimit - 1.
                this.frameLimit = hero.getSpriteWidth();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the opponent and hero sprites in proper animation order.
     */
    private void drawBattlers(Graphics g, int parallaxX) {
        // The battler with the higher action type is drawn second, so it appears on top; on a tie
        // the hero is on top.
        if (hero.getActionType() >= this.racers[this.racerIndex].getActionType()) {
            this.racers[this.racerIndex].draw(g, parallaxX, this.hudY);
            hero.draw(g, parallaxX, this.hudY);
        } else {
            hero.draw(g, parallaxX, this.hudY);
            this.racers[this.racerIndex].draw(g, parallaxX, this.hudY);
        }
        hero.drawCombo(g, 10, this.canvas.screenHeight2 - 10, 6);
    }

    /**
     * Opens the dialog bubble for the given story step.
     * Passing a negative index closes the dialog.
     */
    private void showBubble(int messageIndex) {
        // The index is stored even when negative, so onKey, update and paint can test
        // selectedIndex < 0 for a closed bubble.
        this.selectedIndex = messageIndex;
        if (messageIndex < 0) {
            this.bubble = null;
            return;
        }
        // Needs menuItems, which loadAssets fills only in state 1.
        this.bubble = new SpeechBubble(0, this.menuItems[messageIndex], this.canvas.screenWidth2, this.canvas.screenHeight2, 1, true);
        this.bubble.setStyle(0);
    }

    /**
     * Sends an "action" key to the currently controlled battler.
     * Only the specific gameplay keys are forwarded.
     */
    private static void forwardKey(int keyCode) {
        // Only codes 3 to 6 reach the hero; every other key is dropped.
        if (keyCode == 3 || keyCode == 4 || keyCode == 5 || keyCode == 6) {
            hero.queueState(keyCode);
        }
    }

    /**
     * Updates movement/logic for battlers and applies pending hits.
     */
    private void advanceBattlers() {
        // Both battlers move before any damage is applied, so hits from this tick land on the new
        // positions.
        hero.tick();
        this.racers[this.racerIndex].tick();
        hero.applyPendingDamage();
        this.racers[this.racerIndex].applyPendingDamage();
    }

    /**
     * Drops the background image.
     */
    public final void releaseBackground() {
        this.backgroundImage = null;
    }

    /**
     * Loads level/UI assets and prepares the first frame.
     */
    public final void loadAssets() {
        // Drop the big cached screens to free RAM.
        GameScreen.menuBackground = null;
        // Large cached images are released and a collection is requested before the full-screen
        // image is allocated.
        Settings.cache[0] = null;
        GameScreen.artifactsImage = null;
        System.gc();

        // Load the current level bank.
        this.assets.select(levelId);
        this.assets.reload();

        // Build background buffer.
        this.backgroundImage = Image.createImage(this.canvas.screenWidth2, this.canvas.screenHeight2);
        this.backBuffer = this.backgroundImage.getGraphics();
        this.backBuffer.setColor(this.backColor);
        this.backBuffer.fillRect(0, 0, this.canvas.screenWidth2, this.canvas.screenHeight2);

        // Upper tile.
        this.assets.drawTile(this.backBuffer, levelId, 0, 0, this.centerX, 0);

        // Lower tile, at the base line.
        this.assets.drawTile(this.backBuffer, levelId, 1, 0, this.centerX, this.baseY);
        this.backBuffer = null;
        // The level bank is unloaded once its tiles are in the image.
        this.assets.unload(levelId);

        this.assets.setMode(1);
        this.assets.select(8);

        hero.loadPalette();
        for (int i = 0; i < this.racers.length; i++) {
            this.racers[i].loadPalette();
        }

        // Prepare dialog UI.
        if (this.state == 1) {
            this.assets.preload(this.selectedIndex);
            this.assets.select(6);
            this.assets.select(7);
            this.assets.select(23);
        }

        // Score labels.
        this.assets.preload(35);
        this.assets.reload();
        this.levelRows = this.assets.readLevel(1)[0];

        if (this.state == 1) {
            // Must read with selectedIndex before showBubble(0) overwrites it with 0.
            this.menuItems = this.assets.readStrings(this.selectedIndex);
            showBubble(0);
        }

        // Score labels, each with a trailing " +".
        this.hudLabels = this.assets.readStrings(35);
        // State 8 strips these two trailing characters again to get the bare label.
        for (int i = 0; i < this.hudLabels.length; i++) {
            this.hudLabels[i] = new StringBuffer().append(this.hudLabels[i]).append(" +").toString();
        }

        // Taken after loading, so the load time does not count toward the elapsed battle time.
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Convenience wrapper for a local RNG.
     */
    public final int randomInt(int upperBound) {
        // Masking keeps the low 16 bits, giving 0 to 65535, so the result lies in [0, upperBound);
        // for example, -1 becomes 65535, and 65535 % 10 is 5. An upperBound of 0 throws
        // ArithmeticException.
        return (random.nextInt() & 65535) % upperBound;
    }

    /**
     * Routes input keys to the correct gameplay mode.
     */
    public final void onKey(int key) {
        switch (this.state) {
            case 0:
                forwardKey(key);
                return;
            case 1:
                // While the bubble is closed or the hero is mid-action, keys go to the hero, and
                // update later checks the result.
                if (this.selectedIndex < 0 || hero.getActionType() != 0) {
                    this.pendingAction = true;
                    forwardKey(key);
                    return;
                }
                // advancePage returns true only on the last page, so the step logic runs only once
                // the text is finished; earlier presses just turn the page.
                if ((key == 7 || key == 15 || key == 1 || key == 4)
                        && this.bubble.advancePage()) {
                    // Step 0 moves to step 1 and shows message 1, and step 6 ends the level; any
                    // other step closes the bubble so the player can act.
                    if (this.selection == 0) {
                        this.selection = 1;
                        showBubble(1);
                        return;
                    }
                    if (this.selection == 6) {
                        this.canvas.nextLevel(true);
                        return;
                    }
                    showBubble(-1);
                    return;
                }
                // Pages back; the first-page result is ignored.
                if (key == 3) {
                    this.bubble.retreatPage();
                    return;
                }
                break;
            case 3:
                if (key == 1) {
                    this.canvas.addBonusDigits();
                    // Map the current story stop to an artifact slot.
                    int unlockIndex = -1;
                    // Stages 9, 11, 13, 27, 39 and 49 map to artifact slots 0 to 5; any other
                    // stage gives -1.
                    switch (this.stageNumber) {
                        case 9:
                            unlockIndex = 0;
                            break;
                        case 11:
                            unlockIndex = 1;
                            break;
                        case 13:
                            unlockIndex = 2;
                            break;
                        case 27:
                            unlockIndex = 3;
                            break;
                        case 39:
                            unlockIndex = 4;
                            break;
                        case 49:
                            unlockIndex = 5;
                            break;
                    }
                    // Unlocks only a slot above the best one so far; with a threshold of 2, stage
                    // 27 (slot 3) unlocks, but stage 11 (slot 1) goes to state 7.
                    if (unlockIndex > GameScreen.unlockThreshold) {
                        if (GameScreen.artifactsImage == null) {
                            // Loaded on demand, because loadAssets released the cached image.
                            GameScreen.artifactsImage = ImageLoader.load("/artifacts.png");
                        }
                        GameScreen.unlockThreshold = (short) unlockIndex;
                        String[] blurbs = this.assets.readStrings(36);
                        // Blurbs for slots 0 to 5 sit at entries 9 to 14 of bank 36, and each must
                        // contain '#', since only the text before it is shown.
                        short blurbIndex = (short) (unlockIndex + 9);
                        String artifactText = blurbs[blurbIndex].substring(0, blurbs[blurbIndex].indexOf("#"));
                        // The text width leaves room for one of the six artifact slices plus
                        // margins of 3 and 6 pixels.
                        int textWidth = GameCanvas.screenWidth - (3 + GameScreen.artifactsImage.getWidth() / 6 + 6);
                        this.bubbleLines = ImageLoader.wrapText(artifactText, textWidth, 1);
                        this.state = 5;
                        break;
                    } else {
                        // State 7 is painted immediately, before nextLevel runs, so its message
                        // appears during the switch.
                        this.state = 7;
                        GameCanvas.getInstance().repaintNow();
                        this.canvas.nextLevel(true);
                        return;
                    }
                }
                break;
            case 5:
                if (key == 1) {
                    this.canvas.nextLevel(true);
                    return;
                }
                break;
            case 6:
                if (key == 1) {
                    // Retry resets both battlers with the dialog flag on and returns to state 0;
                    // score and racerIndex are kept.
                    hero.setup(this, this.centerX, true, true);
                    this.racers[0].setup(this, this.centerX, false, true);
                    setState(0);
                    return;
                }
                if (key == 2) {
                    // Records the score and moves to state 8, which shows the final score.
                    GameScreen.insertScore(this.score);
                    this.state = 8;
                    return;
                }
                break;
            case 8:
                if (key == 1) {
                    this.canvas.nextLevel(false);
                    break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called when a battler is out of the fight: the hero ends the battle,
     * the last opponent scores it.
     */
    public final void onBattlerFinished(BattleUnit who) {
        // The hero going out leads to state 4, which update turns into the state 6 prompt on the
        // next tick.
        if (who == hero) {
            setState(4);
            return;
        }
        // With one opponent, this branch always runs for index 0.
        if (this.racerIndex == this.racers.length - 1) {
            this.endTime = System.currentTimeMillis();
            int level = this.racerIndex + 1;
            // The elapsed time excludes the canvas's totalPlayTime and is truncated to seconds.
            long elapsedSeconds = (this.endTime - this.startTime - this.canvas.totalPlayTime) / 1000L;
            // The bonus is |200 x level - seconds|; at level 1, 50 seconds gives 150 and 260
            // seconds gives 60.
            this.scoreDelta = (int) Math.abs(200 * level - elapsedSeconds);
            this.score += this.scoreDelta;
            GameScreen.currentScore = this.score;

            setState(2);
            return;
        }
        // Otherwise the next opponent takes over as the hero's target.
        this.racerIndex++;
        hero.setOpponent(this.racers[this.racerIndex]);
    }

    /**
     * Reports whether the given dialog step was completed.
     */
    public final void onChoice(int choiceIndex, boolean firstPick) {
        // Acts only for the current step. A first pick advances, so step 2 becomes 3 and shows
        // message 5; otherwise step 2 shows message 4.
        if (this.selection == choiceIndex) {
            if (firstPick) {
                this.selection++;
                showBubble((this.selection << 1) - 1);
                return;
            }
            showBubble(this.selection << 1);
        }
    }

    /**
     * Main loop tick.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                this.racers[this.racerIndex].updateAi();
                advanceBattlers();
                return;
            case 1:
                // The opponent's AI runs in state 1 only after step 4 and while the bubble is
                // closed.
                if (this.selection > 4 && this.selectedIndex < 0) {
                    this.racers[this.racerIndex].updateAi();
                }
                advanceBattlers();
                // Steps 1 to 3 wait for a forwarded key, then branch on whether the hero hit the
                // lane for that step.
                if (this.pendingAction && this.selection >= 1 && this.selection <= 3) {
                    this.pendingAction = false;
                    // Pick the next dialog page from the hero's result.
                    if (hero.isAttackingLane(this.selection - 1)) {
                        this.selection++;
                        showBubble((this.selection << 1) - 1);
                        return;
                    }
                    showBubble(this.selection << 1);
                    return;
                }
                break;
            case 2:
                // Step the icon animation.
                this.frameCounter++;
                // setState(2) reset the counter, so after frameLimit ticks the score box (state 3)
                // appears.
                if (this.frameCounter == this.frameLimit) {
                    this.state = 3;
                    return;
                }
                break;
            case 4:
                // Move on to the prompt screen.
                this.state = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Draws everything that belongs to the current battle state.
     */
    public final void paint(Graphics g) {
        // The gap between the two battlers' swing offsets scrolls the background.
        int parallaxGap = this.racers[this.racerIndex].getSwingOffset() - hero.getSwingOffset();

        // Scrolling tiles for parallax.
        g.drawImage(this.backgroundImage, -parallaxGap, 0, 0);
        if (parallaxGap != 0) {
            // A second copy fills the strip that the shift uncovers; with a width of 176 and a gap
            // of 20, the copies sit at -20 and 156.
            g.drawImage(this.backgroundImage, (parallaxGap > 0 ? this.canvas.screenWidth2 : -this.canvas.screenWidth2) - parallaxGap, 0, 0);
        }

        switch (this.state) {
            case 0:
            case 4:
                drawBattlers(g, parallaxGap);
                this.canvas.drawHints(g, -1, 5);
                return;
            case 1:
                drawBattlers(g, parallaxGap);
                // The bubble is drawn under the same condition onKey uses to route keys to it.
                if (this.selectedIndex >= 0 && hero.getActionType() == 0) {
                    this.bubble.paint(g, this.assets);
                    this.canvas.drawHints(g, 4, 5);
                    return;
                }
                this.canvas.drawHints(g, -1, 5);
                return;
            case 2:
                hero.drawIcon(g, this.frameCounter, this.hudY);
                this.canvas.drawHints(g, -1, 5);
                return;
            case 3: {
                hero.drawIcon(g, this.frameLimit - 1, this.hudY);
                // The box grows from 30 to 50 pixels when a bonus line is added.
                int boxH = 30;
                if (this.canvas.getBonusCount() > 0) {
                    boxH = 50;
                }

                g.setColor(3670016);
                g.fillRect(this.centerX - 50, this.centerY - 15, 100, boxH);
                g.setColor(16776960);
                g.drawRect(this.centerX - 50, this.centerY - 15, 100, boxH);

                ImageLoader.drawText(g, new StringBuffer().append(this.hudLabels[0]).append(this.scoreDelta).toString(), this.centerX, this.centerY, 3, 1);
                if (this.canvas.getBonusCount() > 0) {
                    String bonusLine;
                    // The bonus is shown by magnitude: 250 uses label 1 and shows 2, 47 uses label
                    // 2 and shows 4, and 7 uses label 3 and shows 7.
                    if (this.canvas.getBonusCount() >= 100) {
                        int hundreds = this.canvas.getBonusCount() / 100;
                        bonusLine = new StringBuffer().append(this.hudLabels[1]).append(hundreds).toString();
                    } else if (this.canvas.getBonusCount() >= 10) {
                        int tens = this.canvas.getBonusCount() / 10;
                        bonusLine = new StringBuffer().append(this.hudLabels[2]).append(tens).toString();
                    } else {
                        bonusLine = new StringBuffer().append(this.hudLabels[3]).append(this.canvas.getBonusCount()).toString();
                    }
                    ImageLoader.drawText(g, bonusLine, this.centerX, this.centerY + 15, 3, 1);
                }

                this.canvas.drawHints(g, 6, 5);
                return;
            }
            case 5: {
                hero.drawIcon(g, this.frameLimit - 1, this.hudY);
                this.canvas.drawHints(g, 6, 5);

                // Artifact art slice.
                int artifactH = GameScreen.artifactsImage.getHeight();
                // The artifact image is a strip of six equal slices.
                int artifactW = GameScreen.artifactsImage.getWidth() / 6;
                int boxY = (this.canvas.screenHeight2 - artifactH) / 2;

                g.setColor(3670016);
                int rightEdge = this.canvas.screenWidth2;
                int boxTop = boxY - 5;
                int boxH = artifactH + 10;
                g.fillRect(0, boxTop, rightEdge, boxH);
                g.setColor(16776960);
                g.drawRect(0, boxY - 5, this.canvas.screenWidth2 - 1, artifactH + 10);

                // Artifact strip (6 slices).
                ImageLoader.drawFrame(g, GameScreen.artifactsImage, 3, boxY, 6, 1, GameScreen.unlockThreshold, 0);

                // Artifact blurb text.
                int lineHeight = Settings.fontHeight(1);
                int textY = boxY;
                for (int i = 0; i < this.bubbleLines.length; i++) {
                    // The text starts 3 pixels to the right of the slice.
                    int textX = 3 + artifactW + 3;
                    Settings.drawText(g, 1, this.bubbleLines[i], textX, textY, 20);
                    textY += lineHeight;
                }

                this.canvas.drawHints(g, 6, 5);
                return;
            }
            case 6:
            case 7:
            case 8: {
                // Entry 16 of bank 36 is the state 6 prompt; state 7 shows entry 17.
                String prompt = this.assets.readStrings(36)[16];
                int textHeight = Settings.fontHeight(1);
                int boxY = (this.canvas.screenHeight2 - textHeight) / 2;

                g.setColor(3670016);
                g.fillRect(0, boxY - 5, this.canvas.screenWidth2, textHeight + 10);
                g.setColor(16776960);
                g.drawRect(0, boxY - 5, this.canvas.screenWidth2 - 1, textHeight + 10);

                if (this.state == 6) {
                    Settings.drawText(g, 1, prompt, this.canvas.screenWidth2 / 2, boxY, 17);
                    this.canvas.drawHints(g, 2, 3);
                    return;
                } else if (this.state == 7) {
                    Settings.drawText(g, 1, this.assets.readStrings(36)[17], this.canvas.screenWidth2 / 2, boxY, 17);
                    return;
                } else {

                    String label;
                    label = this.hudLabels[0];
                    // Removes the " +" that loadAssets appended.
                    String labelTrunc = label.substring(0, label.length() - 2);
                    Settings.drawText(g, 1, new StringBuffer().append(labelTrunc).append(": ").append(this.score).toString(), this.canvas.screenWidth2 / 2, boxY, 17);
                    this.canvas.drawHints(g, 4, -1);
                    break;
                }
            }
            default:
                break;
        }
    }

    /**
     * Sets the running score.
     */
    public final void setScore(int score) {
        this.score = score;
    }

    /**
     * Rolls back the last score bonus.
     */
    public final void undoScoreBonus() {
        // Changes only the shared GameScreen.currentScore; this.score keeps the bonus.
        GameScreen.currentScore -= this.scoreDelta;
    }
}
