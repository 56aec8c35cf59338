/*
 * Runs one fighter in a two-unit duel: it scales its stats from a level, chooses and steps through
 * numbered actions, trades damage with its opponent and draws its sprite, health bar and attack
 * track. The controller calls tick() once per frame, with updateAi() and applyPendingDamage()
 * alongside it, while queueState() takes player choices. An attack runs in three timed phases, 8,
 * 9 and 10, whose lengths come from the controller's levelRows, three entries per lane. The two
 * units read and write each other's fields directly (actionType, lane, stepCount, hitCount,
 * active, pendingDamage), so they must be linked with setOpponent before ticking.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleUnit {
    /**
     * Indexed by lane: the hero's strike damage starts from 2, 4 or 8 and then adds
     * GameScreen.getCoins().
     */
    private static final int[] STEP_SIZES = {2, 4, 8};
    /**
     * Current action code; 0 idles with no end, 8/9/10 are attack phases, 4 ends the fight for
     * this unit, and 6 chains like 10.
     */
    private int actionType;
    private int animIndex;
    private int stepCount;
    private int elapsedTicks;
    private int duration;
    /**
     * Private copy of the base stats; the constructor adds level bonuses to it, so the caller's
     * array is left unchanged.
     */
    private short[] stats;
    private int bonusPoints;
    public int health;
    private int lane;
    private int laneIndex;
    /**
     * Hits this unit has landed on the opponent; it is cleared only when this unit goes back to
     * action 0.
     */
    private int hitCount;
    /**
     * Attacks chained without returning to idle; it is 0 on the first attack, and a nonzero value
     * makes drawCombo leave out the skipped phase 8.
     */
    private int comboCount;
    /**
     * Damage the opponent set during its phase 9; applyPendingDamage consumes it and sets it back
     * to 0.
     */
    private int pendingDamage;
    /**
     * Idle ticks that must pass before a queued state may start; it is counted down in tick()
     * while in action 0.
     */
    private int cooldown;
    private GameScreen2 controller;
    private boolean mirrored;
    private int originX;
    private DataStore renderer;
    public BattleUnit opponent;
    private int paletteMode;
    private boolean defending;
    /**
     * Cleared when input arrives at the wrong moment or after a knockdown; only the default branch
     * of tick() sets it again, when an action ends.
     */
    private boolean active;
    /**
     * Queued choice: -1 means none, 3/6/4 pick lane 0/1/2 and 5 asks for a counter.
     */
    private int nextState;
    private int[] palettePrimary;
    private int[] paletteSecondary;

    protected BattleUnit() {
    }

    /**
     * The level adds fixed steps per stat; with level 3, stats[4] gains 12, stats[3] gains 60,
     * stats[12] gains 6, stats[13] gains 15 and stats[8] drops by 1 (3/2).
     */
    public BattleUnit(short[] baseStats, short level) {
        this.active = true;
        int length = baseStats.length;
        this.stats = new short[length];
        System.arraycopy(baseStats, 0, this.stats, 0, length);
        if (level > 0) {
            this.stats[4] = (short) (this.stats[4] + (level << 2));
            this.stats[1] = (short) (this.stats[1] + level);
            this.stats[2] = (short) (this.stats[2] + level);
            this.stats[3] = (short) (this.stats[3] + level * 20);
            this.stats[8] = (short) (this.stats[8] - level / 2);
            this.stats[11] = (short) (this.stats[11] + 1);
            this.stats[12] = (short) (this.stats[12] + (level << 1));
            this.stats[13] = (short) (this.stats[13] + level * 5);
        }

        this.health = this.stats[3];
        // Below 24, stats[14] also acts as the selector for the color tables in loadPalette.
        if (this.stats[14] < 24) {
            this.paletteMode = 1;
        }

        this.palettePrimary = new int[28];
        this.paletteSecondary = new int[28];
        this.renderer = DataStore.getInstance();
    }

    /**
     * Splits one roll by two weights: with stats[9]=30 and stats[10]=20, a roll of 25 gives 3, a
     * roll of 40 gives 6 (40-30=10 is below 20) and a roll of 70 gives 4.
     */
    private void rollNextState() {
        int roll;
        if ((roll = this.controller.randomInt(100)) < this.stats[9]) {
            this.nextState = 3;
        } else if ((roll -= this.stats[9]) < this.stats[10]) {
            this.nextState = 6;
        } else {
            this.nextState = 4;
        }
    }

    /**
     * Every action restarts elapsedTicks; tick() compares it with duration to move on, so duration
     * sets how long the action lasts.
     */
    public final void setAction(int action) {
        this.actionType = action;
        short[] rows = this.controller.levelRows;
        this.elapsedTicks = 0;
        switch (action) {
            case 0:
                this.animIndex = 0;
                this.hitCount = 0;
                this.stepCount = 0;
                this.elapsedTicks = 0;
                // elapsedTicks counts up from 0 and never equals -1, so idle only ends through
                // advanceState.
                this.duration = -1;
                if (!this.defending && this.mirrored && this.active) {
                    this.controller.onChoice(4, false);
                }
                return;
            case 8:
                this.animIndex = this.lane + 8;
                this.stepCount = 0;
                // Each lane has three rows (laneIndex = lane*3) holding the lengths of phases 8, 9
                // and 10.
                this.duration = rows[this.laneIndex];
                return;
            case 9:
                this.animIndex = this.lane + 8;
                // stepCount jumps to the end of phase 8 so that the frame count runs on across
                // phases, even when phase 8 was skipped by a chain.
                this.stepCount = rows[this.laneIndex];
                this.duration = rows[this.laneIndex + 1];
                return;
            case 10:
                // animIndex and stepCount are kept, so the frames carry on from phase 9.
                this.duration = rows[this.laneIndex + 2];
                return;
            case 11:
                this.animIndex = 5;
                this.stepCount = 1;
                this.duration = this.renderer.frameCount(this.stats[0], this.animIndex) - 1;
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                this.animIndex = action;
                this.stepCount = 0;
                if (action == 5) {
                    // tick() does not advance stepCount in action 5, so this pose holds one frame
                    // for 11 ticks.
                    this.duration = 11;
                } else {
                    this.duration = this.renderer.frameCount(this.stats[0], this.animIndex);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Turns nextState into an action: lane attacks start at phase 8 from idle or at phase 9 when
     * chained from 6 or 10, and in any other action the lane is set but no action starts.
     */
    private void advanceState() {
        if (this.nextState == 5) {
            // With stats[12] at 0 the result is always the plain action 5; otherwise a well-timed
            // counter gives 6.
            this.setAction(this.stats[12] > 0 ? this.opponent.hitResult() : 5);
        } else {
            if (this.nextState == 3) {
                this.lane = 0;
            } else if (this.nextState == 6) {
                this.lane = 1;
            } else {
                this.lane = 2;
            }

            this.laneIndex = this.lane * 3;
            if (this.actionType == 0) {
                this.setAction(8);
            } else if (this.actionType == 10 || this.actionType == 6) {
                this.setAction(9);
            }
        }

        this.nextState = -1;
    }

    /**
     * Gives 6 only on one tick of the opponent's phase 9, two ticks before its end for a mirrored
     * unit and three for the other; on every other tick it gives 5.
     */
    private int hitResult() {
        return this.actionType == 9 && this.duration - this.elapsedTicks == (this.mirrored ? 2 : 3) ? 6 : 5;
    }

    /**
     * stats[8] shifts every cooldown and may be negative after leveling; the result is floored at
     * 0. For example, base 4 with stats[8]=-6 gives 0.
     */
    private void setCooldown(int base) {
        this.cooldown = base + this.stats[8];
        if (this.cooldown < 0) {
            this.cooldown = 0;
        }

    }

    /**
     * Must run before any tick or AI call, because setAction cases 0, 8, 9 and 10 and the random
     * rolls use the controller; it also refills health.
     */
    public final void setup(GameScreen2 controller, int originX, boolean mirrored, boolean defending) {
        this.health = this.stats[3];
        this.controller = controller;
        this.originX = originX;
        this.mirrored = mirrored;
        this.defending = defending;
        this.nextState = -1;
        this.setAction(1);
    }

    public final void setOpponent(BattleUnit opponent) {
        this.opponent = opponent;
    }

    /**
     * The fixed tables below give 28 entries per palette; stats[14] values 0 to 2 choose the
     * secondary table, and any other value below 24 leaves it as it was.
     */
    public final void loadPalette() {
        switch (this.paletteMode) {
            case 1: {
                short spriteId = this.stats[0];
                int refId = this.stats[0] - 1;
                this.palettePrimary[0] = 15713448;
                this.palettePrimary[1] = 12293499;
                this.palettePrimary[2] = 10051384;
                this.palettePrimary[3] = 7619620;
                this.palettePrimary[4] = 6173720;
                this.palettePrimary[5] = 3152396;
                this.palettePrimary[6] = 10314041;
                this.palettePrimary[7] = 8276777;
                this.palettePrimary[8] = 6765341;
                this.palettePrimary[9] = 4594944;
                this.palettePrimary[10] = 8347729;
                this.palettePrimary[11] = 6113342;
                this.palettePrimary[12] = 4601132;
                this.palettePrimary[13] = 2301982;
                this.palettePrimary[14] = 7359307;
                this.palettePrimary[15] = 4727330;
                this.palettePrimary[16] = 2625809;
                this.palettePrimary[17] = 14741503;
                this.palettePrimary[18] = 11386835;
                this.palettePrimary[19] = 9544630;
                this.palettePrimary[20] = 8227222;
                this.palettePrimary[21] = 5796491;
                this.palettePrimary[22] = 5331297;
                this.palettePrimary[23] = 4010042;
                this.palettePrimary[24] = 15004159;
                this.palettePrimary[25] = 10135991;
                this.palettePrimary[26] = 6192748;
                this.palettePrimary[27] = 2372138;
                int paletteSelector = this.stats[14];
                if (paletteSelector == 0) {
                    this.paletteSecondary[0] = 16777121;
                    this.paletteSecondary[1] = 16765729;
                    this.paletteSecondary[2] = 12754432;
                    this.paletteSecondary[3] = 12741907;
                    this.paletteSecondary[4] = 5848608;
                    this.paletteSecondary[5] = 1715282;
                    this.paletteSecondary[6] = 7566186;
                    this.paletteSecondary[7] = 4276790;
                    this.paletteSecondary[8] = 3158057;
                    this.paletteSecondary[9] = 855307;
                    this.paletteSecondary[10] = 16765846;
                    this.paletteSecondary[11] = 11696420;
                    this.paletteSecondary[12] = 6502425;
                    this.paletteSecondary[13] = 2037264;
                    this.paletteSecondary[14] = 7359307;
                    this.paletteSecondary[15] = 4727330;
                    this.paletteSecondary[16] = 2625809;
                    this.paletteSecondary[17] = 16776388;
                    this.paletteSecondary[18] = 16761699;
                    this.paletteSecondary[19] = 13603117;
                    this.paletteSecondary[20] = 10909736;
                    this.paletteSecondary[21] = 7556911;
                    this.paletteSecondary[22] = 4995616;
                    this.paletteSecondary[23] = 1779003;
                    this.paletteSecondary[24] = 14078128;
                    this.paletteSecondary[25] = 10579016;
                    this.paletteSecondary[26] = 7027225;
                    this.paletteSecondary[27] = 3352076;
                } else if (paletteSelector == 1) {
                    this.paletteSecondary[0] = 16755370;
                    this.paletteSecondary[1] = 16746632;
                    this.paletteSecondary[2] = 13395558;
                    this.paletteSecondary[3] = 10044484;
                    this.paletteSecondary[4] = 6693410;
                    this.paletteSecondary[5] = 3342336;
                    this.paletteSecondary[6] = 7566186;
                    this.paletteSecondary[7] = 4276790;
                    this.paletteSecondary[8] = 3158057;
                    this.paletteSecondary[9] = 855307;
                    this.paletteSecondary[10] = 16765846;
                    this.paletteSecondary[11] = 11696420;
                    this.paletteSecondary[12] = 6502425;
                    this.paletteSecondary[13] = 2037264;
                    this.paletteSecondary[14] = 7359307;
                    this.paletteSecondary[15] = 4727330;
                    this.paletteSecondary[16] = 2625809;
                    this.paletteSecondary[17] = 16776388;
                    this.paletteSecondary[18] = 16761699;
                    this.paletteSecondary[19] = 13603117;
                    this.paletteSecondary[20] = 10909736;
                    this.paletteSecondary[21] = 7556911;
                    this.paletteSecondary[22] = 4995616;
                    this.paletteSecondary[23] = 1779003;
                    this.paletteSecondary[24] = 14078128;
                    this.paletteSecondary[25] = 10579016;
                    this.paletteSecondary[26] = 7027225;
                    this.paletteSecondary[27] = 3352076;
                } else if (paletteSelector == 2) {
                    this.paletteSecondary[0] = 15261912;
                    this.paletteSecondary[1] = 10597058;
                    this.paletteSecondary[2] = 5467010;
                    this.paletteSecondary[3] = 4081251;
                    this.paletteSecondary[4] = 3679828;
                    this.paletteSecondary[5] = 2233398;
                    this.paletteSecondary[6] = 11051680;
                    this.paletteSecondary[7] = 8748667;
                    this.paletteSecondary[8] = 6051926;
                    this.paletteSecondary[9] = 4341050;
                    this.paletteSecondary[10] = 9203567;
                    this.paletteSecondary[11] = 5391685;
                    this.paletteSecondary[12] = 3355443;
                    this.paletteSecondary[13] = 986637;
                    this.paletteSecondary[14] = 7359307;
                    this.paletteSecondary[15] = 3550766;
                    this.paletteSecondary[16] = 2625809;
                    this.paletteSecondary[17] = 16776388;
                    this.paletteSecondary[18] = 16761699;
                    this.paletteSecondary[19] = 13603117;
                    this.paletteSecondary[20] = 10909736;
                    this.paletteSecondary[21] = 7556911;
                    this.paletteSecondary[22] = 4995616;
                    this.paletteSecondary[23] = 1779003;
                    this.paletteSecondary[24] = 14078128;
                    this.paletteSecondary[25] = 10579016;
                    this.paletteSecondary[26] = 7027225;
                    this.paletteSecondary[27] = 3352076;
                }

                this.renderer.applyPalette(spriteId, refId, this.palettePrimary, this.paletteSecondary);
                break;
            }
            default:
                // The icon sprite stats[14] is preloaded only for the mirrored unit.
                this.renderer.preload(this.stats[0]);
                if (this.mirrored) {
                    this.renderer.preload(this.stats[14]);
                }
                break;
        }

        // stats[5] and stats[6] are optional layers drawn behind and in front of the body; 0 or
        // less means none.
        if (this.stats[5] > 0) {
            this.renderer.preload(this.stats[5]);
        }

        if (this.stats[6] > 0) {
            this.renderer.preload(this.stats[6]);
        }
    }

    /**
     * Returns the frame count of animation 0 of sprite stats[14], not a measurement in pixels.
     */
    public final int getSpriteWidth() {
        return this.renderer.frameCount(this.stats[14], 0);
    }

    public final int getActionType() {
        return this.actionType;
    }

    /**
     * True only during phase 8, so a lane is reported only while the attack is winding up.
     */
    public final boolean isAttackingLane(int laneId) {
        return this.actionType == 8 && this.lane == laneId;
    }

    /**
     * The mirrored unit's health bar grows right from x=5; the other grows left from 2*originX-5.
     * The bar ignores offsetX and offsetY and is drawn at y=6.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        int drawX;
        int facingSign;
        int renderMode;
        if (this.mirrored) {
            drawX = this.originX - 25;
            facingSign = 5;
            renderMode = 8;
        } else {
            drawX = this.originX + 25;
            facingSign = (this.originX << 1) - 5;
            renderMode = 9;
        }

        drawX -= offsetX;
        if (this.stats[5] > 0) {
            this.renderer.drawFrame(
                    g, this.stats[5], this.animIndex, this.stepCount, drawX, offsetY);
        }

        // The flip is inverted here: the mirrored unit uses the plain drawFrame call.
        if (this.mirrored) {
            this.renderer.drawFrame(g, this.stats[0], this.animIndex, this.stepCount, drawX, offsetY);
        } else {
            this.renderer.drawFrameMirrored(
                    g, this.stats[0], this.animIndex, this.stepCount, drawX, offsetY);
        }

        if (this.stats[6] > 0) {
            this.renderer.drawFrame(
                    g, this.stats[6], this.animIndex, this.stepCount, drawX, offsetY);
        }

        // Health bar: a row of 8-pixel tiles, with a clipped fill marker and two end caps
        boolean mirroredBar = this.mirrored;
        // Rounds down to whole 8-pixel tiles: originX=60 gives (7-3)<<3 = 32 pixels, so 4 tiles.
        int barWidth = (this.originX / 8 - 3) << 3;
        short hpTotal = this.stats[3];
        int hpCurrent = this.health;
        DataStore hud = DataStore.getInstance();
        int fullWidth = (barWidth >> 3) << 3;
        int tileIndex = fullWidth / 8;
        // stats[3] is the divisor, so it must be nonzero; with 32 pixels, 50 of 100 HP gives 16.
        int fillWidth = hpCurrent * fullWidth / hpTotal;
        int fillTiles = fillWidth / 8;
        int remainder = fillWidth % 8;
        // Rounds to the nearest tile: 70 of 100 HP gives 22 pixels, which is 2 tiles plus 6, so 3
        // tiles are lit; 60 HP gives 19 pixels, so only 2.
        if (remainder >= 4) {
            ++fillTiles;
        }

        int barLeft;
        int barRight;
        int fillEdge;
        if (mirroredBar) {
            barLeft = facingSign;
            barRight = facingSign + fullWidth;
            fillEdge = facingSign + fillWidth;
        } else {
            barLeft = facingSign - fullWidth;
            barRight = facingSign;
            fillEdge = facingSign - fillWidth;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        for (int i = 0; i < tileIndex; ++i) {
            hud.drawFrame(g, renderMode, i < fillTiles ? 1 : 0, 0, mirroredBar ? facingSign + (i << 3) : facingSign - (i << 3), 6);
        }

        // Clipping to the bar rectangle keeps the fill marker at fillEdge from being drawn outside
        // the bar.
        g.setClip(barLeft, -4, fullWidth, 20);
        hud.drawFrame(g, renderMode, 2, 0, fillEdge, 6);
        // The caller's clip is restored before the end caps, which sit at the bar's edges and
        // would be cut off otherwise.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        hud.drawFrame(g, renderMode, 3, 0, barLeft, 6);
        hud.drawFrame(g, renderMode, 4, 0, barRight, 6);
    }

    public final void drawIcon(Graphics g, int frame, int y) {
        this.renderer.drawFrame(g, this.stats[14], 0, frame, this.originX - 25, y);
    }

    /**
     * Draws a track of 6-pixel slots with a marker at the current step, shown only while an attack
     * or counter is running.
     */
    public final void drawCombo(Graphics g, int x, int yOffset, int flags) {
        if (this.active
                && (this.actionType == 6
                || this.actionType == 8
                || this.actionType == 9
                || this.actionType == 10)) {

            short[] rows = this.controller.levelRows;

            int current = this.stepCount + 1;
            int total;
            if (this.actionType == 6) {
                // Example rows 4,3,5: a first attack spans 4+3+5-1 = 11 steps, while a chained
                // attack skips phase 8, spans 3+5-1 = 7 and moves current back by 4.
                total = this.duration - 1;
            } else if (this.comboCount == 0) {
                total = rows[this.laneIndex]
                        + rows[this.laneIndex + 1]
                        + rows[this.laneIndex + 2] - 1;
            } else {
                total = rows[this.laneIndex + 1] + rows[this.laneIndex + 2] - 1;
                current -= rows[this.laneIndex];
            }

            // Two extra slots follow the attack's own length; frame 14 marks where they begin.
            total += 2;

            this.renderer.drawFrame(g, 9, 11, 0, 10, yOffset);
            this.renderer.drawFrame(g, 9, 12, 0, 10 + total * 6, yOffset);

            for (int i = 0; i < total; i++) {
                this.renderer.drawFrame(g, 9, 13, 0, 10 + i * 6, yOffset);
            }

            // The marker switches to frame variant 1 once it reaches the two extra slots.
            if (current >= total - 2) {
                this.renderer.drawFrame(g, 9, 15, 1, 10 + current * 6, yOffset);
            } else {
                this.renderer.drawFrame(g, 9, 15, 0, 10 + current * 6, yOffset);
            }

            this.renderer.drawFrame(g, 9, 14, 0, 10 + (total - 2) * 6, yOffset - 10);
        }
    }

    /**
     * While idle with no cooldown, it reacts to the opponent's action; while busy, it only tries
     * to chain near the end of phase 10 or action 6.
     */
    public final void updateAi() {
        int roll = this.controller.randomInt(100);
        if (this.actionType != 0 || this.cooldown != 0) {
            // Exactly two ticks before the end matches the window in which queueState accepts a
            // chain.
            if (this.defending
                    && (this.actionType == 10 || this.actionType == 6)
                    && this.duration - this.elapsedTicks == 2
                    && this.active
                    && roll < this.stats[13]) {
                this.rollNextState();
            }

        } else {
            switch (this.opponent.actionType) {
                case 0:
                case 5:
                case 7:
                    // elapsedTicks grows while idling, so the chance rises each tick: stats[7]=10
                    // after 20 idle ticks needs a roll below 30, and the count restarts once an
                    // action is chosen.
                    if (roll < this.stats[7] + this.elapsedTicks) {
                        this.elapsedTicks = 0;
                        this.rollNextState();
                    }
                    break;
                case 8:
                case 9:
                    if (roll < this.stats[11]) {
                        // Against the opponent's lane 2 attack, it strikes back in lane 0 only
                        // while randomInt(10) is at least the opponent's step count, so the chance
                        // falls as the attack progresses.
                        if (this.stats[9] > 0
                                && this.opponent.lane == 2
                                && this.controller.randomInt(10) >= this.opponent.stepCount) {
                            this.nextState = 3;
                        } else {
                            this.nextState = 5;
                        }
                    } else if (this.opponent.hitResult() == 6 && this.stats[12] > roll) {
                        this.nextState = 5;
                    }
            }

        }
    }

    /**
     * The attack runs 8 to 9 to 10; at the end of 10 or 6 it either chains to a queued lane or
     * falls back through action 7 and then to idle.
     */
    public final void tick() {
        if (this.actionType != 5) {
            ++this.stepCount;
        }

        ++this.elapsedTicks;
        if (this.elapsedTicks == this.duration) {
            switch (this.actionType) {
                case 4:
                    // Action 4 is the defeat action: the opponent receives stats[4] once, because
                    // elapsedTicks then moves past duration and never matches again.
                    this.opponent.bonusPoints += this.stats[4];
                    this.controller.onBattlerFinished(this);
                    break;
                case 6:
                case 10:
                    // A queued counter (5) does not chain here; it ends the run like an empty
                    // queue.
                    if (this.nextState == -1 || this.nextState == 5) {
                        this.comboCount = 0;
                        this.setAction(7);
                    } else {
                        ++this.comboCount;
                        this.advanceState();
                    }
                    break;
                case 8:
                    this.setAction(9);
                    break;
                case 9:
                    this.setAction(10);
                    break;
                default:
                    this.setAction(0);
                    this.nextState = -1;
                    this.active = true;
            }
        } else {
            switch (this.actionType) {
                case 0:
                    if (this.cooldown > 0) {
                        --this.cooldown;
                    } else if (this.nextState != -1) {
                        this.advanceState();
                    }
                    break;
                case 9:
                    // Damage is handed over one tick before phase 9 ends; applyPendingDamage on
                    // the other unit then reacts to it.
                    if (this.elapsedTicks == this.duration - 1) {
                        if (this == GameScreen2.hero) {
                            this.opponent.pendingDamage =
                                    STEP_SIZES[this.lane] + GameScreen.getCoins();
                        } else {
                            this.opponent.pendingDamage = this.stats[1];
                        }
                    }
            }

        }
    }

    public final void applyPendingDamage() {
        // While this unit is on its own strike tick, the incoming damage is left pending and is
        // applied on a later call.
        if (this.pendingDamage > 0 && (this.actionType != 9 || this.elapsedTicks != this.duration - 1)) {
            switch (this.actionType) {
                // Actions 1, 3 and 4 ignore the hit, though the damage is still cleared below.
                case 1:
                case 3:
                case 4:
                    break;
                case 5:
                    this.setAction(11);
                    if (this.mirrored && !this.defending) {
                        this.controller.onChoice(5, true);
                    }
                    break;
                case 6:
                    if (this.mirrored && !this.defending) {
                        this.controller.onChoice(5, true);
                    }
                    break;
                default:
                    ++this.opponent.hitCount;
                    if (this.defending) {
                        // Example: pendingDamage 10 against stats[2]=4 gives 6; for the hero with
                        // the opponent in lane 2 that becomes 18. Any hit takes at least 1.
                        int multiplier = this == GameScreen2.hero ? this.opponent.lane + 1 : 1;
                        int reduction = this.pendingDamage - this.stats[2];
                        if (reduction <= 0) {
                            reduction = 1;
                        }

                        this.health -= reduction * multiplier;
                        this.nextState = -1;
                    } else if (this.mirrored) {
                        this.controller.onChoice(5, false);
                    }

                    // Only defending units lose health above; for the others this test depends on
                    // health as it already was.
                    if (this.health <= 0) {
                        this.setAction(4);
                    } else if (this.opponent.hitCount == 3) {
                        this.opponent.active = false;
                        this.setAction(3);
                    } else {
                        this.setAction(2);
                        this.setCooldown(this.opponent.lane << 1);
                    }
            }

            // Reacts to this unit's resulting action
            switch (this.actionType) {
                // Knockdown, defeat and the hit reaction of action 11 all block the opponent until
                // its next action ends.
                case 3:
                case 4:
                case 11:
                    this.opponent.active = false;
                    break;
                // A successful counter staggers the attacker with a cooldown of 4 plus its
                // stats[8].
                case 6:
                    this.opponent.setAction(2);
                    this.opponent.setCooldown(4);
            }

            this.pendingDamage = 0;
        }

    }

    /**
     * Example for action 3 with duration 10: steps 0, 1 and 2 give 0, 34 and 68, the middle steps
     * hold 102, and step 8 gives 34*(10-8) = 68.
     */
    public final int getSwingOffset() {
        int offset = 0;
        if (this.actionType == 3) {
            if (this.stepCount < 3) {
                offset = 34 * this.stepCount;
            } else if (this.duration - this.stepCount < 3) {
                offset = 34 * (this.duration - this.stepCount);
            } else {
                offset = 102;
            }
        } else if (this.actionType == 4) {
            if (this.stepCount < 3) {
                offset = 34 * this.stepCount;
            } else {
                offset = 102;
            }
        }

        return offset;
    }

    /**
     * Input is accepted while idle or in the last two ticks of phase 10 or action 6, and not while
     * the opponent is in action 1, 3 or 4.
     */
    public final void queueState(int state) {
        if ((this.actionType != 10 && this.actionType != 6 || this.duration - this.elapsedTicks <= 2)
                && this.actionType != 8
                && this.actionType != 9) {
            if (this.active
                    && this.opponent.actionType != 4
                    && this.opponent.actionType != 3
                    && this.opponent.actionType != 1) {
                this.nextState = state;
                if (!this.defending
                        && this.mirrored
                        && this.nextState != 5
                        && this.actionType == 10) {
                    this.controller.onChoice(4, true);
                }
            }

        } else {
            // Input during phases 8 or 9, or too early in 10 or 6, clears active, which blocks
            // chaining and hides the combo track until the current action finishes.
            this.active = false;
        }
    }
}
