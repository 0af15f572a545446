/*
 * Each test resets all resources, starts level 1 and then steps the paused game clock by hand, so
 * every update sees an exact time. The helpers place units at a pixel offset from the aim point
 * holding one symbol, tap digit keys, and count live nodes by type along the ObjectNode list. The
 * tests cover packed position maths, hits by symbol, stage use, damage and regeneration, wave
 * spawning, linear sound fades, the 64-node cap and the boss fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules of the primary demo, driven through GameEngine and Unit with the game clock held still
 * and moved by hand, one 60 ms frame at a time.
 */
public class PrimaryDemoRulesTest {

    private int time;

    @Before
    public void setUp() {
        ResourceLifecycle.initAll();
        GameEngine.startLevel(1);
        time = 0;
        // frames(0) runs no update. It only pins the clock at 0 and leaves time at 60.
        frames(0);
    }

    @After
    public void tearDown() {
        GameEngine.invincible = false;
        ResourceLifecycle.releaseAll();
    }

    // Holds the clock and runs n frames of play.
    private void frames(int n) {
        // Runs n + 1 passes, updating on every pass except the first. Pausing on each pass stops
        // real time from leaking in. From time 60, frames(5) pins 60, then updates at 120, 180,
        // 240, 300 and 360, leaving time at 420.
        for (int i = 0; i <= n; i++) {
            GameEngine.clock.pause();
            GameEngine.clock.elapsedMillis = time;
            if (i > 0) {
                GameEngine.update();
            }
            time += 60;
        }
    }

    private static void tap(int symbol) {
        GameEngine.keyPressed('0' + symbol);
        GameEngine.keyReleased('0' + symbol);
    }

    /**
     * Converts the pixel offset with cellToWorld and adds it to the aim point, so units sit on one
     * line through it.
     */
    private static Unit enemy(int dxPx, int symbol) {
        Unit unit = new Unit(1);
        unit.setPosition(GameEngine.add(GameEngine.aim, GameEngine.makePos(ObjectNode.cellToWorld(dxPx), 0)));
        unit.addSlot(symbol);
        return unit;
    }

    private static int count(int type) {
        int n = 0;
        for (ObjectNode node = ObjectNode.head; node != null; node = node.getNextAlive()) {
            if (node.type == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void packedPositionsAreLinearAndAnglesRunClockwiseFromRight() {
        // Packing is linear, so negating the long negates both halves, and add and diff work on
        // packed values directly.
        long p = GameEngine.makePos(-70000, -123456);
        assertEquals(-70000, GameEngine.unpackX(p));
        assertEquals(-123456, GameEngine.unpackY(p));
        assertEquals(70000, GameEngine.unpackX(-p));
        assertEquals(123456, GameEngine.unpackY(-p));
        long q = GameEngine.makePos(5, 9);
        assertEquals(GameEngine.makePos(-69995, -123447), GameEngine.add(p, q));
        assertEquals(q, GameEngine.diff(GameEngine.add(p, q), p));

        // toIndex uses 512 steps per turn: 0 along +x, 128 along +y, 256 along -x and 384 along
        // -y. The diagonal (d, d) gives 64, within 1.
        int d = ObjectNode.cellToWorld(10);
        assertEquals(0, GameEngine.toIndex(GameEngine.makePos(d, 0)));
        assertEquals(128, GameEngine.toIndex(GameEngine.makePos(0, d)));
        assertEquals(256, GameEngine.toIndex(GameEngine.makePos(-d, 0)));
        assertEquals(384, GameEngine.toIndex(GameEngine.makePos(0, -d)));
        assertEquals(64, GameEngine.toIndex(GameEngine.makePos(d, d)), 1);
        // step from the origin at angle 384 moves a distance d toward -y, within a rounding of 2.
        long moved = GameEngine.step(0L, 384, d);
        assertEquals(-d, GameEngine.unpackY(moved), 2);
        assertEquals(0, GameEngine.unpackX(moved), 2);

        // (3, 4) lies 5 away, so it counts as within 6 but not within 5.
        assertTrue(GameEngine.withinDistance(GameEngine.makePos(3, 4), 6));
        assertFalse(GameEngine.withinDistance(GameEngine.makePos(3, 4), 5));
        // scale sets a vector's length with x scaled by 256: a vector of length d pointing along
        // -x scaled to 100 gives x = -25600. The zero vector stays zero.
        long v = GameEngine.scale(GameEngine.makePos(-d, 0), 100);
        assertEquals(-100 * 256, GameEngine.unpackX(v));
        assertEquals(0L, GameEngine.scale(0L, 100));
    }

    @Test
    public void tapHitsOnlyTheUnitsHoldingTheSymbol() {
        Unit far = enemy(100, 5);
        Unit tough = enemy(-100, 5);
        tough.addSlot(6);
        Unit near = enemy(30, 5);
        int hp = Unit.hp;

        // tap(4) matches no unit, so far keeps state 10 and no type 18 nodes appear.
        tap(4);
        assertEquals(10, far.state);
        assertEquals(0, count(18));

        // tap(5) takes symbol 5 from every holder. far, left with no slot (-1), goes to 52, tough
        // keeps 6 and goes to 13, and near goes to 15. Type 18 nodes appear and the player's hp is
        // unchanged.
        tap(5);
        assertEquals(52, far.state);
        assertEquals(-1, far.firstSlot());
        assertEquals(13, tough.state);
        assertEquals(6, tough.firstSlot());
        assertEquals(15, near.state);
        assertTrue(count(18) > 0);
        assertEquals(hp, Unit.hp);

        int score = GameEngine.score;
        frames(20);
        assertTrue(GameEngine.score > score);
    }

    @Test
    public void playerSymbolRaisesTheStageAndReleaseTapSpendsIt() {
        // tap(2) on the player's symbol queues lane 2. Six frames later the stage is 1 and the
        // player's first slot is 3.
        tap(2);
        assertEquals(2, Unit.pendingLane);
        frames(6);
        assertEquals(1, Unit.stage);
        assertEquals(3, GameEngine.playerUnit.firstSlot());

        // At stage 3 with hp 50, tapping 0 hits the unit holding 0, raises hp by 40 to 90, drops
        // the stage to 0 and sets the player's first slot to 2.
        Unit.setStage(3);
        Unit.hp = 50;
        Unit unit = enemy(100, 0);
        tap(0);
        assertEquals(59, unit.state);
        assertEquals(90, Unit.hp);
        assertEquals(0, Unit.stage);
        assertEquals(2, GameEngine.playerUnit.firstSlot());
    }

    @Test
    public void damageRegenBoostAndEnd() {
        // 10 damage takes hp from 100 to 90. With regenTick set to the current time, five frames
        // restore 1 hp.
        Unit.applyDamage(true, 10, false);
        assertEquals(90, Unit.hp);
        Unit.regenTick = time;
        frames(5);
        assertEquals(91, Unit.hp);

        // After item 0, a further 10 damage leaves hp at 91. After 180 frames (10.8 s), 200 damage
        // brings hp to 0, not below, and one more frame stops play.
        GameEngine.collectItem(0);
        Unit.applyDamage(true, 10, false);
        assertEquals(91, Unit.hp);
        frames(180);
        Unit.applyDamage(true, 200, false);
        assertEquals(0, Unit.hp);
        frames(1);
        assertFalse(GameEngine.running);
    }

    @Test
    public void wavesSpawnAlongTheLanesAndLeadToTheBossLevel() {
        GameEngine.invincible = true;
        frames(120);
        assertTrue(count(1) > 0);
        for (ObjectNode node = ObjectNode.head; node != null; node = node.getNextAlive()) {
            if (node.type == 1) {
                Unit unit = (Unit) node;
                assertTrue(ObjectNode.isOnMap(unit.position));
                assertTrue(unit.lane >= 0 && unit.lane < 4);
            }
        }
        int wave = 0;
        // Every 10 frames, each type 1 unit is made to hold only symbol 7, and 7 is tapped. This
        // repeats up to 200 times until level 2 begins, and only wave 1 is seen before that.
        for (int i = 0; i < 200 && GameEngine.levelNo == 1; i++) {
            frames(10);
            if (GameEngine.levelNo == 1) {
                wave = Math.max(wave, GameEngine.currentWave());
            }
            for (ObjectNode node = ObjectNode.head; node != null; node = node.getNextAlive()) {
                if (node.type == 1) {
                    ((Unit) node).resetSlots(false, -1);
                    ((Unit) node).addSlot(7);
                }
            }
            tap(7);
        }
        assertEquals(1, wave);
        assertEquals(2, GameEngine.levelNo);
        assertNotNull(GameEngine.bossUnit);
    }

    // A channel's state (1 fading in, 2 playing, 3 fading out, 0 stopped) or its level.
    private static int channel(GameCanvasHost channel, String name) throws Exception {
        java.lang.reflect.Field f = GameCanvasHost.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(channel);
    }

    @Test
    public void theFramesFadeASoundInToPlayingAndOutToStopped() throws Exception {
        GameEngine.playSound(146, 0, true);
        java.lang.reflect.Field f = GameEngine.class.getDeclaredField("channels");
        f.setAccessible(true);
        GameCanvasHost sound = ((GameCanvasHost[]) f.get(null))[0];
        // Fades are linear in clock time. The fade-in started at clock 0 reads 80 × 360 / 600 = 48
        // at 360 ms and 80 from 600 ms on. The pause at 720 leaves 80 − 48 = 32 at 1080 and 0 by
        // 1440.
        sound.play(600, 80);
        frames(5);
        assertEquals(1, channel(sound, "state"));
        assertEquals(48, channel(sound, "currentVolume"));
        frames(5);
        assertEquals(2, channel(sound, "state"));
        assertEquals(80, channel(sound, "currentVolume"));
        sound.pause(600);
        frames(5);
        assertEquals(3, channel(sound, "state"));
        assertEquals(32, channel(sound, "currentVolume"));
        frames(5);
        assertEquals(0, channel(sound, "state"));
        assertEquals(0, channel(sound, "currentVolume"));
    }

    @Test(timeout = 5000)
    public void anExpiringEffectLeavesTheUnitsLinkToItsLiveOneAndAFullNodeTableMakesRoom() {
        Unit unit = enemy(0, 1);
        // The first spawn links a 5000 ms effect to unit.renderer. After the second, expiring
        // spawn and 13 frames, that link must still point to the first effect.
        Renderer.spawn(unit, false, 0, 0, 4, 4, 6, 5000);
        Renderer live = unit.renderer;
        assertNotNull(live);
        Renderer.spawn(unit, 0, 0, 8);
        frames(13);
        assertTrue(live == unit.renderer);
        // Past 64 nodes, each new node takes the place of the first one in depth order.
        for (int i = 0; i < 70; i++) {
            enemy(i % 7, 1);
        }
        // More than 64 nodes were created in all, yet the table ends holding exactly 64.
        assertEquals(64, ObjectNode.count);
    }

    @Test
    public void bossOffersItsSymbolAttacksAndFalls() {
        GameEngine.startLevel(2);
        // No waves here, so only the boss deals damage.
        Unit.waveDone = true;
        frames(1);
        Unit boss = GameEngine.bossUnit;
        // At level 2 the boss waits in state 22 with 120 energy, and it offers symbol 1 only once
        // the stage reaches 2.
        assertEquals(22, boss.state);
        assertEquals(120, Unit.energy);
        assertFalse(boss.hasSlotValue(1));

        Unit.setStage(2);
        frames(1);
        assertTrue(boss.hasSlotValue(1));
        // Tapping 1 takes 12 energy (120 to 108) and removes the symbol.
        tap(1);
        assertEquals(108, Unit.energy);
        assertFalse(boss.hasSlotValue(1));

        int hp = Unit.hp;
        boolean attacked = false;
        // The boss has up to 80 frames to reach attack state 24. Six frames after that, hp has
        // fallen by bossDamage[0] plus difficulty, and ten more frames bring the boss back to 22.
        for (int i = 0; i < 80 && !attacked; i++) {
            frames(1);
            attacked = boss.state == 24;
        }
        assertTrue(attacked);
        frames(6);
        assertEquals(hp - GameEngine.bossDamage[0] - Unit.difficulty, Unit.hp);
        frames(10);
        assertEquals(22, boss.state);

        // applyDamage with false and 500 puts the boss in state 120. Twenty frames later it is
        // inactive and play has stopped.
        Unit.applyDamage(false, 500, false);
        frames(1);
        assertEquals(120, boss.state);
        frames(20);
        assertFalse(boss.active);
        assertFalse(GameEngine.running);
    }
}
