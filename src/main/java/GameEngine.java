import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Engine of the primary demo, all static: packed positions, the game clock, input, the levels
 * and waves, sounds, and the drawing of one frame. Unit and Renderer hold the rules of the nodes
 * and effects; this class starts levels, runs each frame and decides when the demo ends.
 */
public final class GameEngine {

    // ---- Packed positions: x in the high 32 bits, y added as a signed low part, so +, - and
    // unary - work on both parts at once. World units have 12 fractional bits (ObjectNode).

    public static long makePos(int x, int y) {
        return ((long) x << 32) + y;
    }

    public static int unpackX(long p) {
        return (int) ((p - (long) (int) p) >> 32);
    }

    public static int unpackY(long p) {
        return (int) p;
    }

    public static long add(long a, long b) {
        return a + b;
    }

    public static long diff(long a, long b) {
        return a - b;
    }

    /**
     * Vector along v of length n * 256 world units (n / 16 px). A zero vector stays zero.
     */
    public static long scale(long v, int n) {
        long x = unpackX(v);
        long y = unpackY(v);
        long length = sqrt(x * x + y * y);
        if (length == 0) {
            return 0L;
        }
        return makePos((int) (x * n * 256 / length), (int) (y * n * 256 / length));
    }

    private static long sqrt(long s) {
        long root = 0;
        long bit = 1L << 62;
        while (bit > s) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (s >= root + bit) {
                s -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    // Moves p by dist world units toward angle (512 steps a turn, 128 = down the screen).
    public static long step(long p, int angle, int dist) {
        return p + makePos(AppTHQTemplate.scaleSine(angle + 128, dist), AppTHQTemplate.scaleSine(angle, dist));
    }

    /**
     * Angle 0..511 of v. The angle within a quadrant is found by halving: the first a at which
     * |y| cos a - |x| sin a is no longer positive.
     */
    public static int toIndex(long v) {
        int x = unpackX(v);
        int y = unpackY(v);
        int ax = Math.abs(x);
        int ay = Math.abs(y);
        int lo = 0;
        int hi = 128;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (AppTHQTemplate.scaleSine(mid + 128, ay) - AppTHQTemplate.scaleSine(mid, ax) > 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        if (x < 0) {
            lo = y < 0 ? 256 + lo : 256 - lo;
        } else if (y < 0) {
            lo = 512 - lo;
        }
        return lo & 511;
    }

    public static boolean withinDistance(long v, int d) {
        long x = unpackX(v);
        long y = unpackY(v);
        return x * x + y * y < (long) d * d;
    }

    // Both easings return from at t 0 and exactly to once t reaches dur.
    public static int easeIn(int from, int to, int t, int dur) {
        long p = AppTHQTemplate.clamp(t, 0, dur);
        return from + (int) ((to - from) * p * p / ((long) dur * dur));
    }

    public static int easeOut(int from, int to, int t, int dur) {
        long p = AppTHQTemplate.clamp(t, 0, dur);
        return from + (int) ((to - from) * (2 * dur - p) * p / ((long) dur * dur));
    }

    // A quarter of the gap per frame, at least one unit, so a shown value always arrives.
    public static int stepToward(int delta) {
        int step = delta / 4;
        if (step == 0 && delta != 0) {
            step = delta > 0 ? 1 : -1;
        }
        return step;
    }

    // ---- Time, frames and random numbers.

    // Game clock; it stands still while the demo is paused.
    public static StopWatch clock;
    public static int frameCount;

    public static int now() {
        return clock.elapsedMillis;
    }

    public static int randInt(int n) {
        return n > 0 ? Renderer.nextRandom(n) : 0;
    }

    // A random point of a span, as a percentage kept between lo and hi.
    public static int randRange(int span, int hi, int lo) {
        return AppTHQTemplate.clamp(randInt(span) * 100 / span, lo, hi);
    }

    // A random index below n whose bit is set in mask; the callers make sure one is.
    public static int pickBits(int mask, int n) {
        int count = 0;
        for (int i = 0; i < n; i++) {
            if ((mask & 1 << i) != 0) {
                count++;
            }
        }
        int pick = randInt(count);
        for (int i = 0; i < n; i++) {
            if ((mask & 1 << i) != 0 && pick-- == 0) {
                return i;
            }
        }
        return 0;
    }

    // ---- Input. Digits 0-9 tap that symbol; while paused, up/down choose, fire or the left
    // soft key selects and the right soft key leaves the demo. In play the right soft key leaves;
    // while play is held for landscape, fire or the left soft key turns the page.

    public static StringBuffer textBuffer;
    private static final Object lock = new Object();
    private static int keyDirection;
    private static int pressTime;
    private static int releaseTime;
    public static int menuState;
    public static int menu;

    public static void keyPressed(int key) {
        synchronized (lock) {
            if (!running) {
                return;
            }
            pressTime = now();
            keyDirection |= direction(key);
            if (key >= 48 && key <= 57 && rotateText == null) {
                Unit.handleTap(key - 48);
            } else if (key == -7) {
                running = false;
            } else if (paused && (key == -1 || key == -2)) {
                menuState = 1 - menuState;
            } else if (paused && (key == -5 || key == -6)) {
                if (menuState == 0) {
                    resumeGame();
                    showMenu(67);
                } else {
                    running = false;
                }
            } else if (rotateText != null && (key == -5 || key == -6) && PagedTextRendererSmall.isActive()) {
                rotateText.advance();
            }
        }
    }

    public static void keyReleased(int key) {
        synchronized (lock) {
            if (!running) {
                return;
            }
            releaseTime = now();
            keyDirection &= ~direction(key);
        }
    }

    // Game keys -1 up, -4 right, -2 down, -3 left as the bits 1, 2, 4, 8.
    private static int direction(int key) {
        switch (key) {
            case -1:
                return 1;
            case -4:
                return 2;
            case -2:
                return 4;
            case -3:
                return 8;
            default:
                return 0;
        }
    }

    public static int getKeyDirection() {
        return keyDirection;
    }

    /**
     * The press time for a new press, or for a press held interval ms; otherwise its negation.
     */
    public static int pollRepeat(int lastTick, int interval) {
        return lastTick == pressTime && (pressTime < releaseTime || now() - pressTime < interval) ? -pressTime : pressTime;
    }

    public static void flushInput() {
        keyDirection = 0;
    }

    // ---- Pause. Hiding the canvas pauses; a tap at menu state 0 or the menu resumes.

    public static boolean running;
    private static boolean paused;

    public static void pauseOnHide() {
        synchronized (lock) {
            if (!running || paused) {
                return;
            }
            paused = true;
            menuState = 0;
            menu = 0;
            clock.pause();
        }
    }

    // The frame loop draws every frame, paused or not, so showing the canvas needs nothing more.
    public static void refreshScreen() {
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void resumeGame() {
        if (paused) {
            paused = false;
            clock.update();
        }
    }

    public static void clearPauseMenu() {
        menuState = 0;
    }

    // Menu 67 is the play screen; any other menu shows the pause panel.
    public static void showMenu(int id) {
        menu = id;
    }

    // ---- World and view: the 7x9 cell map is 448x576 px, the screen shows 240x320 of it.

    public static int gridOriginX;
    public static int gridOriginY;
    public static int viewLeft;
    public static int viewRight;
    public static int viewTop;
    public static int viewBottom;
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    public static int fieldWidth;
    public static long aim;
    public static int[] laneLayout = {20, 20, 15, 25};
    public static int layoutIndex;

    public static void initGrid() {
        ObjectNode.cellHandles = new byte[7 * 9];
        gridOriginX = 104;
        gridOriginY = 128;
        minX = viewLeft = ObjectNode.cellToWorld(gridOriginX);
        maxX = viewRight = ObjectNode.cellToWorld(gridOriginX + 240);
        minY = viewTop = ObjectNode.cellToWorld(gridOriginY);
        maxY = viewBottom = ObjectNode.cellToWorld(gridOriginY + 320);
        fieldWidth = maxX - minX;
        // The player stands at screen (120, 190); the enemies close in on it.
        aim = makePos(ObjectNode.cellToWorld(gridOriginX + 120), ObjectNode.cellToWorld(gridOriginY + 190));
    }

    // ---- Player and boss.

    public static Unit playerUnit;
    public static Unit bossUnit;
    public static boolean facingRight;
    public static boolean lastFacingRight;
    public static boolean idleFlip;
    public static int pose;
    public static int poseSpeed;
    private static int scheduledState;

    public static void setPose(int p) {
        pose = p;
    }

    public static void beginTurn() {
        scheduledState = 0;
    }

    public static void scheduleTurn(int state) {
        scheduledState = state;
    }

    public static boolean shouldIdle() {
        return scheduledState == 0;
    }

    public static int nextIdleState() {
        int state = scheduledState;
        scheduledState = 0;
        return state;
    }

    // Tables of the one boss kind this demo has (kind 0).
    public static int bossKind = -1;
    public static int[] bossKinds = {8};
    public static byte[] bossStates = {22};
    public static int[] bossOffsets = {0, -40};
    public static int[] bossAttackRates = {40};
    public static int[] bossDamage = {8};
    public static int[] extraKinds = {3};
    public static int[] bossUnitLimits = {2, 3, 4};
    public static int[] unitLimits = {4, 5, 6};
    public static int bossTimer;
    public static int bossFrames;
    public static int bossHeight;
    public static int bossWidth;
    public static int slotBaseHeight;
    public static boolean energyChanged;
    private static int hintTick = -1;
    private static long hintPos;

    public static int bossState() {
        return bossStates[bossKind];
    }

    // State 21 (after the wait of level 18) hands the boss to its base state.
    public static void advanceBoss() {
        if (bossUnit.state == 21) {
            bossUnit.setState(bossStates[bossKind]);
        }
    }

    // Shows a marker at the boss for 500 ms.
    public static void showHint(long pos) {
        hintTick = now();
        hintPos = pos;
    }

    // Only a boss with orbiters (spawnCount > 0) calls this; the boss here has none.
    public static void releaseSlot(int slotIndex) {
    }

    // ---- Levels and waves. Each level row: first wave, last wave, boss kind (-1 none), layout.

    private static final int[][] LEVELS = {{0, 1, -1, 0}, {2, 2, 0, 1}};
    public static int levelNo;
    private static int wave;
    public static int difficultyLevel = 1;
    public static boolean alertRaised;
    public static boolean alertCleared;
    public static boolean holdSpawns;
    public static boolean invincible;
    public static int[] kindPoints = {5, 8, 10, 12, 15};
    public static int flySpeed = ObjectNode.cellToWorld(4);
    public static int specialStart;
    public static int specialDuration;
    public static int gaugeLevel;
    public static int gaugeTarget;
    public static int gaugeFill;
    public static boolean gaugeChanged;
    public static boolean pendingRelease;
    public static int tutorialStep;
    public static boolean tutorialLaneUsed;
    public static boolean tutorialHint;
    private static int[] boostEnd = new int[3];
    private static int[][][] tables;

    public static int currentWave() {
        return wave;
    }

    // No level of this demo runs endless, restricts the lanes or is a bonus stage.
    public static boolean isEasy() {
        return false;
    }

    public static boolean isHard() {
        return false;
    }

    public static boolean isBonusStage() {
        return false;
    }

    public static boolean isBossLevel() {
        return bossUnit != null;
    }

    public static int tableValue(int table, int row, int col) {
        return tables[table][row][col];
    }

    // A symbol 2..7 that the unit does not show first already.
    public static int pickSymbol(int kind, int current) {
        int symbol;
        do {
            symbol = 2 + randInt(6);
        } while (symbol == current);
        return symbol;
    }

    // Boosts 0 (no damage), 1 (faster enemies) and 2 (more combo) last 10 s.
    public static boolean hasBoost(int i) {
        return boostEnd[i] > now();
    }

    // Items 0..2 start their boost; item 3 heals fully.
    public static void collectItem(int item) {
        if (item < 3) {
            boostEnd[item] = now() + 10000;
        } else {
            Unit.hp = Unit.maxHp;
        }
    }

    // A unit row with drop origin 1..4 leaves an item of type 1 + origin.
    public static void spawnDrop(int origin, long pos, int slot) {
        if (origin <= 0) {
            return;
        }
        Unit item = new Unit(1 + origin);
        item.setPosition(pos);
        item.addSlot(slot != -1 ? slot : pickSymbol(item.kind, -1));
    }

    // A killed or stopped unit leaves by itself (retreatPhase, stopPhase); update() removes the
    // ones that retreated out of view.
    public static void removeUnit(Unit unit) {
    }

    // Props (types 13, 14) come with no level of this demo.
    public static void onNodeRemoved(ObjectNode node) {
    }

    public static void startLevel(int level) {
        int[] row = LEVELS[level - 1];
        levelNo = level;
        wave = row[0];
        bossKind = row[2];
        layoutIndex = row[3];
        running = true;
        paused = false;
        menu = 67;
        ObjectNode.destroyAll();
        Renderer.reset();
        Renderer.setSeed(StopWatch.nextRandomInt());
        for (int i = 19; i >= 0; i--) {
            textSlots[i] = null;
            textUnits[i] = null;
        }
        clock.update();
        hintTick = -1;
        boostEnd = new int[3];
        alertRaised = false;
        playerUnit = null;
        bossUnit = null;
        facingRight = true;
        lastFacingRight = true;
        scheduledState = 0;
        Unit.resetStats();
        Unit.clearMessage();
        Unit.resetCombo();
        Unit.setStage(0);
        Unit.difficulty = 0;
        Unit.maxHp = Unit.hp = Unit.displayHp = 100;
        Unit.hitCooldown = 1000;
        Unit.pendingTick = Unit.pendingLane = Unit.lastComboTick = -1;
        Unit.layoutBoard(layoutIndex, aim);
        (playerUnit = new Unit(0)).setPosition(aim);
        playerUnit.addSlot(2);
        if (bossKind >= 0) {
            Unit.maxEnergy = Unit.energy = Unit.displayEnergy = 120;
            bossTimer = -1;
            bossFrames = 10;
            slotBaseHeight = bossHeight = 80;
            bossWidth = 64;
            (bossUnit = new Unit(8)).setPosition(makePos(unpackX(aim), ObjectNode.cellToWorld(gridOriginY + 110)));
        } else {
            // A level without a boss has the gauge: tapping its symbol 1 banks the stage in it.
            new Unit(17).setPosition(add(aim, makePos(ObjectNode.cellToWorld(72), 0)));
        }
        Unit.loadWave(wave);
    }

    /**
     * One frame of play. The demo ends when hp is gone or the last level is done; a level is done
     * when its boss is gone, or when its last wave is done and no unit still fights.
     */
    static void update() {
        if (paused || !running) {
            return;
        }
        clock.updateElapsed();
        frameCount++;
        ObjectNode.tickAll();
        Unit.tickWave();
        Unit.regen();
        Unit.smoothValues();
        Renderer.advanceTime(now());
        // The sound channels move their fades on and take up a new catalog volume.
        for (int i = channels.length - 1; i >= 0; i--) {
            if (channels[i] != null) {
                channels[i].update();
            }
        }
        // The player's symbol flies off, then counts 300 ms later.
        if (Unit.pendingLane != -1 && now() - Unit.stageTick > 300) {
            Unit.releaseLane();
        }
        // As many stalled units as the stage show the release symbol 0.
        Unit.showReleaseSymbols(Unit.stage);
        boolean fighting = false;
        ObjectNode next;
        for (ObjectNode node = ObjectNode.head; node != null; node = next) {
            next = node.getNextAlive();
            Unit unit = (Unit) node;
            // Rising trails past the lane edge (66) and units retreated out of view are gone.
            if (unit.state == 66 || unit.state == 52 && !ObjectNode.isInBounds(unit.position, 0)) {
                unit.destroy(false);
            } else if (unit.type == 1 && unit.state != 52 && unit.state != 15) {
                fighting = true;
            }
        }
        if (Unit.hp == 0) {
            running = false;
        } else if (bossUnit != null ? !bossUnit.active : Unit.waveDone && wave == LEVELS[levelNo - 1][1] && !fighting) {
            if (levelNo < LEVELS.length) {
                startLevel(levelNo + 1);
            } else {
                running = false;
            }
        } else if (bossUnit == null && Unit.waveDone && wave < LEVELS[levelNo - 1][1]) {
            Unit.loadWave(++wave);
        }
    }

    // ---- Score pop-ups.

    public static String[] textSlots;
    public static Unit[] textUnits;
    public static int score;

    public static void addScore(int points) {
        score += points;
    }

    public static int freeTextSlot() {
        for (int i = 0; i < 20; i++) {
            if (textSlots[i] == null) {
                return i;
            }
        }
        return -1;
    }

    // ---- Sounds: one channel per sound id, read from /primary/<id>.mid on channel 1.

    private static final int[] SOUND_IDS = {146, 148, 149, 150, 151, 152, 153};
    public static Object[] soundBytes;
    private static MediaPlayerChannel[] channels;

    /**
     * Plays the sound while the catalog's sound is on. Without restart a sound still playing is
     * left alone.
     */
    public static void playSound(int id, int p, boolean restart) {
        int i = SOUND_IDS.length - 1;
        while (i >= 0 && SOUND_IDS[i] != id) {
            i--;
        }
        if (i < 0 || !AppTHQTemplate.isChannel1Enabled()) {
            return;
        }
        MediaPlayerChannel channel = channels[i];
        if (channel == null) {
            channel = channels[i] = new MediaPlayerChannel();
        } else if (!restart && channel.isActive(false)) {
            return;
        }
        channel.setSource(new AudioFormatInfo(i, 1, 1, 100, false, 0, 0));
        channel.play(0, 100);
    }

    // The audio device is back: what played on that channel starts again.
    public static void restartChannel(int channel) {
        for (int i = channels.length - 1; i >= 0; i--) {
            if (channels[i] != null && channels[i].source.volumeChannel == channel) {
                channels[i].restart();
            }
        }
    }

    // ---- Data and lifecycle.

    private static boolean initialized = false;

    public static void initStatics() {
        if (initialized) {
            return;
        }
        initialized = true;
        clock = new StopWatch(null);
        textBuffer = new StringBuffer();
        textSlots = new String[20];
        textUnits = new Unit[20];
        channels = new MediaPlayerChannel[SOUND_IDS.length];
        frameCount = 0;
        score = 0;
    }

    public static void releaseStatics() {
        for (int i = channels.length - 1; i >= 0; i--) {
            if (channels[i] != null) {
                channels[i].halt(true);
            }
        }
        running = false;
        paused = false;
        clock = null;
        rotateText = null;
        textBuffer = null;
        textSlots = null;
        textUnits = null;
        channels = null;
        soundBytes = null;
        tables = null;
        playerUnit = null;
        bossUnit = null;
        initialized = false;
    }

    public static void initResources() {
        soundBytes = new Object[SOUND_IDS.length];
        for (int i = SOUND_IDS.length - 1; i >= 0; i--) {
            soundBytes[i] = read("/primary/" + SOUND_IDS[i] + ".mid");
        }
        tables = readTables(read("/primary/tables.txt"));
    }

    private static byte[] read(String name) {
        try {
            InputStream in = GameEngine.class.getResourceAsStream(name);
            byte[] data = new byte[in.available()];
            int done = 0;
            while (done < data.length) {
                done += in.read(data, done, data.length - done);
            }
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Each line holds the table number and then the row's values; rows of a table come in order.
     * Lines starting with '#' are comments.
     */
    private static int[][][] readTables(byte[] text) {
        Vector[] rows = new Vector[21];
        int[] values = new int[16];
        int count = 0;
        int value = -1;
        for (int i = 0; i <= text.length; i++) {
            int c = i < text.length ? text[i] : '\n';
            if (c == '#' && count == 0 && value < 0) {
                while (i < text.length && text[i] != '\n') {
                    i++;
                }
            } else if (c >= '0' && c <= '9') {
                value = (value < 0 ? 0 : value * 10) + c - '0';
                continue;
            }
            if (value >= 0) {
                values[count++] = value;
                value = -1;
            }
            if (c == '\n' && count > 0) {
                int[] row = new int[count - 1];
                System.arraycopy(values, 1, row, 0, count - 1);
                if (rows[values[0]] == null) {
                    rows[values[0]] = new Vector();
                }
                rows[values[0]].addElement(row);
                count = 0;
            }
        }
        int[][][] result = new int[21][][];
        for (int t = 20; t >= 0; t--) {
            if (rows[t] != null) {
                rows[t].copyInto(result[t] = new int[rows[t].size()][]);
            }
        }
        return result;
    }

    // ---- Drawing. Art the project lacks is drawn as plain shapes.

    private static Graphics graphics;
    private static final int[] KIND_COLORS = {0xd08030, 0x60b040, 0x3090c0, 0xc04060, 0x8060d0};

    public static void paintScreen(Graphics g, int w, int h) {
        synchronized (lock) {
            graphics = g;
            if (w > h != (rotateText != null)) {
                holdPlay(w > h, w, h);
            }
            if (rotateText != null) {
                drawRotateText(g, w, h);
                return;
            }
            update();
            g.setClip(0, 0, w, h);
            g.setColor(0x203040);
            g.fillRect(0, 0, w, h);
            for (ObjectNode node = ObjectNode.head; node != null; node = node.getNextAlive()) {
                drawUnit(g, (Unit) node);
            }
            Renderer.stopLayer(0);
            Renderer.stopLayer(1);
            if (hintTick != -1 && now() - hintTick < 500 && bossUnit != null) {
                g.setColor(0xffffff);
                g.drawRect(ObjectNode.gridX(hintPos) - bossWidth / 2 - 3, ObjectNode.gridY(hintPos) - bossHeight - 3, bossWidth + 6, bossHeight + 6);
            }
            drawHud(g, w, h);
            if (menu != 67) {
                drawPause(g, w, h);
            }
        }
    }

    private static void drawUnit(Graphics g, Unit u) {
        if (!u.visible) {
            return;
        }
        int x = ObjectNode.gridX(u.position);
        int y = ObjectNode.gridY(u.position) - u.yPos;
        switch (u.type) {
            case 0:
                g.setColor(u.state == 5 ? 0xff4040 : 0x40a0ff);
                g.fillRect(x - 10, y - 40, 20, 40);
                g.setColor(0xffffff);
                g.fillRect(facingRight ? x + 4 : x - 8, y - 36 + pose * 4, 4, 4);
                break;
            case 1:
                g.setColor(KIND_COLORS[(u.kind - 3) % 5]);
                if (u.state == 52 || u.state == 15) {
                    g.drawRect(x - 10, y - 36, 20, 36);
                } else {
                    g.fillRect(x - 10, y - 36, 20, 36);
                }
                break;
            case 7:
                g.setColor(0xff3030);
                g.fillRect(x - 3, y - 3, 6, 6);
                break;
            case 8:
                g.setColor(u.state == 24 ? 0xff60ff : 0xa040c0);
                g.fillRect(x - bossWidth / 2, y - bossHeight, bossWidth, bossHeight);
                break;
            case 10:
            case 11:
                drawSymbol(g, x, y, u.timer);
                break;
            case 18:
                String text = textSlots[u.timer >> 16];
                if (text != null) {
                    g.setColor(0xffff80);
                    g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
                break;
            default:
                g.setColor(0x40c080);
                g.fillRect(x - 8, y - 16, 16, 16);
                break;
        }
        int k = 0;
        for (int i = 2; i >= 0; i--) {
            if (u.slotStates[i] != -1) {
                drawSymbol(g, x, y + u.getSlotOffset(k++), u.slotStates[i]);
            }
        }
        if (u.renderer != null) {
            u.renderer.dispatch(true);
        }
    }

    private static void drawSymbol(Graphics g, int x, int y, int symbol) {
        g.setColor(symbol == 0 ? 0xffd000 : 0xffffff);
        g.fillRect(x - 7, y - 7, 14, 14);
        g.setColor(0);
        g.drawString(String.valueOf(symbol), x, y - 7, Graphics.TOP | Graphics.HCENTER);
    }

    private static void drawBar(Graphics g, int x, int y, int w, int value, int max, int color) {
        g.setColor(0x404040);
        g.fillRect(x, y, w, 6);
        g.setColor(color);
        g.fillRect(x, y, max > 0 ? w * AppTHQTemplate.clamp(value, 0, max) / max : 0, 6);
    }

    // HUD: hp, score, level and stage on top, boss energy below, gauge at the bottom, and the
    // combo message with its reason flags while it is fresh.
    private static void drawHud(Graphics g, int w, int h) {
        drawBar(g, 4, 4, 80, Unit.displayHp, Unit.maxHp, now() - Unit.hpTick < 300 ? 0xff4040 : 0x40e040);
        g.setColor(0xffffff);
        g.drawString(String.valueOf(score), w - 4, 0, Graphics.TOP | Graphics.RIGHT);
        g.drawString("L" + levelNo + " S" + Unit.stageText, w / 2, 0, Graphics.TOP | Graphics.HCENTER);
        if (isBossLevel()) {
            drawBar(g, 4, 14, w - 8, Unit.displayEnergy, Unit.maxEnergy, 0xc040ff);
        }
        drawBar(g, 4, h - 10, w - 8, gaugeFill, 119, 0xffd000);
        if (Unit.message != null && now() - Unit.messageTick < 1500) {
            g.drawString(Unit.message + (Unit.hasFlag(2) ? " +" : ""), w / 2, 24, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawPause(Graphics g, int w, int h) {
        int lang = languageIndex();
        g.setColor(0x000000);
        g.fillRect(20, h / 2 - 50, w - 40, 100);
        g.setColor(0xffffff);
        g.drawString(AppTHQTemplate.getNthField(LocalizedStrings.pausedLabels, lang, ','), w / 2, h / 2 - 44, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 2; i++) {
            g.setColor(menuState == i ? 0xffd000 : 0xa0a0a0);
            g.drawString(AppTHQTemplate.getNthField(i == 0 ? LocalizedStrings.resumeLabels : LocalizedStrings.exitLabels, lang, ','), w / 2, h / 2 - 14 + i * 20, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.drawString(AppTHQTemplate.getNthField(LocalizedStrings.selectLabels, lang, ','), 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
    }

    // ---- Landscape. The demo is laid out for a portrait screen: while the canvas is wider than
    // tall, play is held on its paused clock and a text view, timed by a clock of its own, asks
    // to rotate the display back. Select and the arrows page it as in the secondary demo.

    private static PagedTextRendererSmall rotateText;
    private static StopWatch heldClock;

    private static void holdPlay(boolean hold, int w, int h) {
        if (hold) {
            heldClock = clock;
            if (!paused) {
                heldClock.pause();
            }
            clock = new StopWatch(null);
            clock.update();
            int bar = lineHeight(0) + 4;
            rotateText = new PagedTextRendererSmall(0);
            rotateText.pageBreaks = true;
            rotateText.open(AppTHQTemplate.pack(4, 4, w - 8, h - bar - 8), 0, 1, bar);
            rotateText.setText("{h}" + LocalizedStrings.demoTitle + "{p}|"
                    + AppTHQTemplate.getNthField(LocalizedStrings.unplayableMessages, languageIndex(), ','));
        } else {
            rotateText = null;
            clock = heldClock;
            if (!paused) {
                clock.update();
            }
        }
    }

    // The text with an up arrow while text lies above and a down arrow while more follows, and
    // the Select and Exit labels; paused, the pause panel on top.
    private static void drawRotateText(Graphics g, int w, int h) {
        if (!paused) {
            clock.updateElapsed();
            rotateText.update();
        }
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        rotateText.render(g);
        int lang = languageIndex();
        g.setColor(0xffffff);
        g.drawString(AppTHQTemplate.getNthField(LocalizedStrings.selectLabels, lang, ','), 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(AppTHQTemplate.getNthField(LocalizedStrings.exitLabels, lang, ','), w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        int y = h - (lineHeight(0) + 4) / 2;
        if (PagedTextRendererSmall.hasMore()) {
            g.fillTriangle(w / 2 - 12, y + 3, w / 2 - 4, y + 3, w / 2 - 8, y - 4);
        }
        if (PagedTextRendererSmall.isActive()) {
            g.fillTriangle(w / 2 + 4, y - 3, w / 2 + 12, y - 3, w / 2 + 8, y + 4);
        }
        if (menu != 67) {
            drawPause(g, w, h);
        }
    }

    // Position of the catalog's language among LocalizedStrings' codes, English if absent.
    private static int languageIndex() {
        String code = AppTHQTemplate.getCurrentLanguage();
        for (int i = 4; i > 0; i--) {
            if (AppTHQTemplate.getNthField(LocalizedStrings.languageCodes, i, ',').equals(code)) {
                return i;
            }
        }
        return 0;
    }

    // ---- Effects, one pool entry each (Renderer.dispatch). With a target, x and y are offsets
    // from it; beams (type 1) run in screen px from (width, height) to (x, y).

    private static int effectX(Renderer r) {
        return r.target == null ? r.x : ObjectNode.gridX(r.target.position) + r.x;
    }

    private static int effectY(Renderer r) {
        return r.target == null ? r.y : ObjectNode.gridY(r.target.position) - r.target.yPos + r.y;
    }

    public static void handleType1(Renderer r) {
        int p = r.getProgress();
        graphics.setColor(0xffff60);
        graphics.drawLine(r.width, r.height, r.x, r.y);
        graphics.fillRect(r.width + (r.x - r.width) * p / 1023 - 2, r.height + (r.y - r.height) * p / 1023 - 2, 4, 4);
    }

    public static void handleType2(Renderer r) {
        int grow = r.getProgress() >> 6;
        graphics.setColor(0x80ffff);
        graphics.drawRect(effectX(r) - r.width - grow, effectY(r) - r.height * 2 - grow, r.width * 2 + grow * 2, r.height * 2 + grow * 2);
    }

    // Sparks: width dots between the angles height and angle, flying out over the lifetime.
    public static void handleType3(boolean flipped, Renderer r) {
        int dist = r.getProgress() * 30 >> 10;
        int count = AppTHQTemplate.min(r.width, 20);
        graphics.setColor(flipped ? 0xff8000 : 0xffff00);
        for (int i = 0; i < count; i++) {
            int angle = r.height + (r.angle - r.height) * i / AppTHQTemplate.max(1, count - 1);
            graphics.fillRect(r.x + AppTHQTemplate.scaleSine(angle + 128, dist), r.y + AppTHQTemplate.scaleSine(angle, dist), 2, 2);
        }
    }

    public static void handleType4(Renderer r) {
        int radius = 8 + (r.getProgress() * 24 >> 10);
        graphics.setColor(0xff8040);
        graphics.drawArc(effectX(r) - radius, effectY(r) - 20 - radius, radius * 2, radius * 2, 0, 360);
    }

    public static void handleType5(Renderer r) {
        graphics.setColor(0xc0e0ff);
        graphics.drawLine(effectX(r), 0, effectX(r), effectY(r) - 20);
    }

    public static void handleType6(Renderer r) {
        if ((r.getProgress() >> 7 & 1) == 0) {
            graphics.setColor(0xffffff);
            graphics.drawRect(effectX(r) - 14, effectY(r) - 44, 28, 48);
        }
    }

    public static void handleType7(Renderer r) {
        int radius = r.width * r.getProgress() >> 11;
        graphics.setColor(0x808080);
        graphics.fillArc(r.x - radius, r.y - radius, radius * 2, radius * 2, 0, 360);
    }

    public static void handleType8(Renderer r) {
        graphics.setColor(0xff0000);
        graphics.drawLine(r.x - 5, r.y - 5, r.x + 5, r.y + 5);
        graphics.drawLine(r.x - 5, r.y + 5, r.x + 5, r.y - 5);
    }

    public static void handleType9(Renderer r) {
        graphics.setColor(0x606060);
        graphics.drawRect(r.x, r.y, r.width, 4);
    }

    // ---- Text areas for PagedTextRendererSmall, drawn with the device fonts. A rect packs x, y,
    // width and height in 16 bits each.

    public static int scrollInterval = 50;
    private static int[] saved = new int[6];

    public static void beginTextArea(long rect, int x, int y) {
        Graphics g = graphics;
        saved[0] = g.getTranslateX();
        saved[1] = g.getTranslateY();
        saved[2] = g.getClipX();
        saved[3] = g.getClipY();
        saved[4] = g.getClipWidth();
        saved[5] = g.getClipHeight();
        g.translate((int) (rect >> 48 & 0xffff) + x, (int) (rect >> 32 & 0xffff) + y);
        g.clipRect(0, 0, AppTHQTemplate.getMiddle16(rect), AppTHQTemplate.getLow16(rect));
    }

    public static void endTextArea() {
        Graphics g = graphics;
        g.translate(saved[0] - g.getTranslateX(), saved[1] - g.getTranslateY());
        g.setClip(saved[2], saved[3], saved[4], saved[5]);
    }

    public static boolean showsRevealedLines() {
        return true;
    }

    // Every frame is drawn whole, so no repaint needs asking for.
    public static void requestRepaint(boolean full) {
    }

    public static void setDirty() {
    }

    // The line measuring and drawing are those of the secondary demo's text areas.
    public static int lineHeight(int style) {
        return GameEngine2.lineHeight(style);
    }

    public static int measureLine(int style, int width, String text, int pos) {
        return GameEngine2.measureLine(style, width, text, pos);
    }

    public static void drawTextLines(Graphics g, int x, int y, String text, int start, short[] widths, int maxChars,
            int firstLine, int lineCount, int styleA, int styleB, int anchor, boolean wrapped) {
        GameEngine2.drawTextLines(g, x, y, text, start, widths, maxChars, firstLine, lineCount, styleA, styleB, anchor,
                wrapped);
    }
}
