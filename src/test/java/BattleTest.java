/*
 * Tests the rules of a bout by building the hero and the soldier from the templates in number
 * table 0 and handing the screen the first row of table 1 as its level rows. The private
 * advanceBattlers of GameScreen2 is called by reflection, one frame per step. Every test starts
 * with both fighters at action type 0, queues states on them and steps until an action type, a
 * tick count or the screen's state reaches a value. It then checks health, action types or state.
 * step caps each test at 2000 steps, so a bout that never settles fails and reports both action
 * types.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of a bout, on the shipped fighter templates: the hero (row 0) against the soldier
 * (row 1), stepped frame by frame as GameScreen2 steps them, with the game waiting on its menu.
 */
public class BattleTest {

    /**
     * Looked up once for the class and made callable, since advanceBattlers is private.
     */
    private static Method advance;
    private GameScreen2 screen;
    private BattleUnit hero;
    private BattleUnit soldier;

    @BeforeClass
    public static void start() throws Exception {
        // Runs once, before any bout, so Phone.game exists when bout builds a screen on it.
        Phone.toMenu("GMIDlet.jad");
        advance = GameScreen2.class.getDeclaredMethod("advanceBattlers");
        advance.setAccessible(true);
    }

    @Before
    public void bout() throws Exception {
        short[][] templates = DataStore.getInstance().readLevel(0);
        GameScreen.scoreDigits[0] = 3;
        hero = new BattleUnit(templates[0], (short) 0);
        // The soldier enters at level 0. The constructor links it to the hero, where the next line
        // picks it up as hero.opponent.
        screen = new GameScreen2(Phone.game, hero, (short) 10, templates[1], (short) 0, true, -1, 3);
        screen.levelRows = DataStore.getInstance().readLevel(1)[0];
        soldier = hero.opponent;
        // Both fighters may still be busy right after the screen is built. Waiting here for action
        // type 0 on each gives every test the same idle start, and these steps count against the
        // same cap as the test's own.
        while (hero.getActionType() != 0 || soldier.getActionType() != 0) {
            step();
        }
    }

    /**
     * JUnit makes a new instance for each test, so this counter and its 2000-step cap cover one
     * test, its setup included.
     */
    private int steps;

    private void step() throws Exception {
        if (++steps > 2000) {
            throw new AssertionError("the bout stalls: hero " + hero.getActionType() + ", soldier " + soldier.getActionType());
        }
        advance.invoke(screen);
    }

    private int ticksLeft(BattleUnit unit) throws Exception {
        return ((Integer) Phone.get(unit, "duration")).intValue() - ((Integer) Phone.get(unit, "elapsedTicks")).intValue();
    }

    /** Steps until both fighters stand idle again. */
    private void settle() throws Exception {
        // The do-while takes at least one step even when both are idle, so a state queued just
        // before the call can start. The soldier's cooldown must also reach zero before the next
        // state is queued.
        do {
            step();
        } while (hero.getActionType() != 0 || soldier.getActionType() != 0 || ((Integer) Phone.get(soldier, "cooldown")).intValue() > 0);
    }

    @Test
    public void heroStrikesByLaneWithItsCoinsLessTheDefence() throws Exception {
        hero.queueState(3);
        settle();
        // State 3 takes 2 + 3 - 1 = 4 from the soldier's 40, leaving 36. State 4 then takes 8 + 3
        // - 1 = 10, leaving 26.
        assertEquals(40 - (2 + 3 - 1), soldier.health);
        hero.queueState(4);
        settle();
        assertEquals(40 - 4 - (8 + 3 - 1), soldier.health);
    }

    @Test
    public void opponentStrikesTheHeroHarderInHigherLanes() throws Exception {
        soldier.queueState(4);
        settle();
        // A state-4 strike by the soldier costs the hero (4 - 1) * 3 = 9 of its 60, leaving 51.
        assertEquals(60 - (4 - 1) * 3, hero.health);
    }

    @Test
    public void aBlockTakesNoDamageAndACounterInTimeStaggersTheAttacker() throws Exception {
        // Both are queued before one step, and the hero's 5 shows as its action at once. The hero
        // then comes out of the soldier's state-3 strike with all 60 health.
        soldier.queueState(3);
        hero.queueState(5);
        step();
        assertEquals(5, hero.getActionType());
        settle();
        assertEquals(60, hero.health);
        soldier.queueState(4);
        // Waits for the frame where the soldier is in action 9 with exactly 3 ticks left. Pressing
        // 5 at that frame turns the hero's action into 6 rather than 5, and the soldier leaves
        // action 9 for action 2 without hurting the hero.
        do {
            step();
        } while (soldier.getActionType() != 9 || ticksLeft(soldier) != 3);
        hero.queueState(5);
        step();
        assertEquals(6, hero.getActionType());
        while (soldier.getActionType() == 9) {
            step();
        }
        assertEquals(60, hero.health);
        assertEquals(2, soldier.getActionType());
    }

    @Test
    public void thirdHitOfAComboKnocksBackAndTheLastBlowEndsTheBout() throws Exception {
        hero.queueState(3);
        // After each of the first two hits (hero in action 9), state 3 is queued again once the
        // hero is in action 10 with at most 2 ticks left. The third strike sends the soldier into
        // action 3 at 40 - 3 * 4 = 28 health and leaves the hero inactive.
        for (int hits = 1; hits < 3; hits++) {
            while (hero.getActionType() != 9) {
                step();
            }
            while (hero.getActionType() != 10 || ticksLeft(hero) > 2) {
                step();
            }
            hero.queueState(3);
        }
        while (soldier.getActionType() != 3) {
            step();
        }
        assertEquals(40 - 3 * 4, soldier.health);
        assertFalse(((Boolean) Phone.get(hero, "active")).booleanValue());
        settle();
        // With the soldier at 1 health the next strike is the last. The screen's state leaves 0,
        // the soldier ends in action 4 and the state becomes 2.
        soldier.health = 1;
        hero.queueState(3);
        while (((Integer) Phone.get(screen, "state")).intValue() == 0) {
            step();
        }
        assertEquals(4, soldier.getActionType());
        assertEquals(2, ((Integer) Phone.get(screen, "state")).intValue());
    }

    @Test
    public void anOpponentsLevelRaisesItsStatsButItsBlockChanceByOne() throws Exception {
        short[][] templates = DataStore.getInstance().readLevel(0);
        screen = new GameScreen2(Phone.game, hero, (short) 10, templates[1], (short) 3, true, -1, 3);
        short[] stats = (short[]) Phone.get(hero.opponent, "stats");
        // At level 3 health rises by 20 per level, 40 + 3 * 20 = 100, while stats[11] rises only
        // from 6 to 7.
        assertEquals(40 + 3 * 20, hero.opponent.health);
        assertEquals(6 + 1, stats[11]);
    }

    @Test
    public void bonusPointsAddOnlyTheirHighestPlace() throws Exception {
        // Each case holds bonusPoints, then the expected scoreDigits 0 to 2. 250 sets only digit 2
        // to 2, 45 only digit 1 to 4, 7 only digit 0 to 7, and 0 none.
        int[][] cases = {{250, 0, 0, 2}, {45, 0, 4, 0}, {7, 7, 0, 0}, {0, 0, 0, 0}};
        for (int i = 0; i < cases.length; i++) {
            // Cleared before every case so that each result stands alone rather than adding to the
            // last.
            GameScreen.scoreDigits[0] = GameScreen.scoreDigits[1] = GameScreen.scoreDigits[2] = 0;
            java.lang.reflect.Field bonus = GameScreen.class.getDeclaredField("bonusPoints");
            bonus.setAccessible(true);
            bonus.setInt(Phone.game, cases[i][0]);
            Phone.game.addBonusDigits();
            assertEquals(cases[i][1], GameScreen.scoreDigits[0]);
            assertEquals(cases[i][2], GameScreen.scoreDigits[1]);
            assertEquals(cases[i][3], GameScreen.scoreDigits[2]);
        }
    }
}
