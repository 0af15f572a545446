/**
 * Runs the play logic for every moving object and keeps the game-wide counters as static state.
 * Each object is a node whose `type` picks its start state in `onActivate`. `update` then sends it
 * each frame to one phase method for its `state`, and `setState` moves it between phases.
 * `handleTap` gathers the live nodes that carry the tapped slot value and hands them to
 * `resolveHits`, which applies hits by type, builds the combo and rewrites pending score texts.
 * `loadWave` and `runWave` read rows of the wave tables and spawn type 1 units through
 * `configureSlot` and `addUnit`. `init` must run before use; `reset` nulls the arrays again.
 */
public final class Unit extends ObjectNode {
    /**
     * Probe offset used by `inRange`: the point tested lies `cellToWorld(56)` along negative Y
     * from the unit, before its height is also subtracted.
     */
    public static final long RANGE_OFFSET = GameEngine.makePos(0, -ObjectNode.cellToWorld(56));
    /**
     * Distance of one player step, used by `walkLeft`, `walkRight` and `crossLane`.
     */
    public static final int WALK_STEP = ObjectNode.cellToWorld(18);
    /**
     * `getSize` returns this for type 0, `TRAIL_SIZE` for type 7 and `UNIT_SIZE` for every other
     * type.
     */
    public static final long PLAYER_SIZE = GameEngine.makePos(ObjectNode.cellToWorld(26), ObjectNode.cellToWorld(18));
    public static final long TRAIL_SIZE = GameEngine.makePos(ObjectNode.cellToWorld(5), ObjectNode.cellToWorld(5));
    public static final long UNIT_SIZE = GameEngine.makePos(ObjectNode.cellToWorld(26), ObjectNode.cellToWorld(18));
    /**
     * Step length per frame given to type 7 trails in `onActivate` and used by `dashPhase`.
     */
    public static final int TRAIL_SPEED = ObjectNode.cellToWorld(14);
    /**
     * Type 14 props move at `-PROP_SPEED * 9 / 6`, so negative X at one and a half times this.
     */
    public static final int PROP_SPEED = ObjectNode.cellToWorld(3);
    /**
     * Distances in cells, picked by table 10 column 7 (1-based) and later turned into world units
     * by `hasTarget`. Not final: `init` rebuilds the array and `reset` sets it to null.
     */
    public static int[] RANGE_LEVELS = {61, 79, 101};
    /**
     * `min(240, 320) * 6 / 16` is 90, so `BOARD_OFFSET` is `cellToWorld(90)`; `stopPhase` uses it
     * as the distance from the aim point at which a stopped unit jumps back.
     */
    public static final int BOARD_SIZE = AppTHQTemplate.min(240, 320) * 6 / 16;
    public static final int BOARD_OFFSET = ObjectNode.cellToWorld(Unit.BOARD_SIZE);
    /**
     * This is cellToWorld(70): the midpoint of the first two RANGE_LEVELS values, taken when the class
     * loads.
     */
    public static final int STOP_RANGE = ObjectNode.cellToWorld(Unit.RANGE_LEVELS[0] + (Unit.RANGE_LEVELS[1] - Unit.RANGE_LEVELS[0]) / 2);
    /**
     * Passed negated to `isInBounds`, so `approachPhase` and `stopPhase` test the bounds with a
     * margin of this size.
     */
    public static final int MARGIN = ObjectNode.cellToWorld(16);
    /**
     * `pickupPhase` collects an item once the player is within this distance.
     */
    public static final int PICKUP_RANGE = ObjectNode.cellToWorld(8);
    /**
     * Movement speeds, picked by table 10 column 2 (1-based).
     */
    public static int[] SPEED_LEVELS = {140, 120, 100, 80, 60};
    /**
     * Speed given to type 16 nodes in `onActivate`.
     */
    public static final int EXTRA_SPEED = ObjectNode.cellToWorld(1);
    /**
     * Row counts of the wave tables 11 to 20, indexed by `wave / 2` in `loadWave`.
     */
    public static int[] TABLE_ROWS = {26, 25, 17, 30, 27, 27, 27, 23, 19, 10};
    /**
     * Wave clock state. `frozenClock` is -1 while the clock runs and otherwise holds its frozen
     * value. `holdSince` and `holdDelay` time the freeze, and `holdBase` is subtracted from the
     * current time to give the running clock.
     */
    public static int frozenClock;
    public static int holdSince;
    public static int holdDelay;
    public static int holdBase;
    /**
     * Per-type counters raised in `onActivate`. In this class they only increase, and only
     * `resetStats` and `reset` clear them. `addUnit` compares `spawnedCount` with its unit limit.
     */
    public static int spawnedCount;
    public static int trailCount;
    public static int flyerCount;
    public static int propCount;
    public static int unitCount;
    /**
     * Counts type 1 units created with the bonus flag. `checkExit` sends bonus units away once
     * this equals `spawnedCount`.
     */
    public static int bonusUnitCount;
    /**
     * Read by `showReleaseSymbols` as its base count. In this class only `reset` writes it.
     */
    public static int releaseCount;
    /**
     * Source of unit ids, advanced by the constructor.
     */
    public static int idSeq;
    public int id;
    /**
     * -1 until `update` first sees the unit in range, then the time of that frame.
     */
    public int inRangeSince = -1;
    /**
     * `setState` resets `stateTicks` to 0 and `stateStart` to the current time. `update` counts
     * frames in `stateTicks`, and `ticksSinceState` measures time from `stateStart`.
     */
    public int state;
    public int stateTicks;
    public int stateStart;
    public int speed;
    /**
     * Height of the object, subtracted from its grid Y where effects are placed. For score text it
     * is the rising offset, and for units it is animated by `moveTimed`.
     */
    public int yPos;
    public int seed;
    /**
     * Score text keeps its packed slot and start height here. Type 15 flyers keep their hover time
     * here, in milliseconds.
     */
    public int timer;
    /**
     * Score text packs `points << 16 | combo` here. A trail stores its height here on entering
     * state 66, and `symbolPhase` rises from this base.
     */
    public int lastY;
    /**
     * Set through `setKind`. `pointValue` reads kinds 3 to 7 and treats any other kind as 3.
     */
    public int kind;
    public boolean visible = true;
    /**
     * Lane index 0 to 3. `slot` is the position inside the lane; lanes 0 and 1 have 3 positions
     * and lanes 2 and 3 have 4 (see `laneCoord`).
     */
    public int lane;
    public int slot;
    /**
     * Reach in cells within which `hasTarget` treats the aim point as reachable.
     */
    public int range;
    /**
     * Passed to `GameEngine.spawnDrop` when the unit is hit.
     */
    public int origin;
    /**
     * Wait and hold times in milliseconds. `approachPhase` overwrites the wait pair with the hold
     * pair once the target is in reach, so later waits use the hold values.
     */
    public int minWait;
    public int waitRange;
    public int minHold;
    public int holdRange;
    public boolean bonusFlag;
    public boolean exiting;
    /**
     * Counts entries into states 13 or 54. `setState` pays its bonus only on the first.
     */
    public int visits;
    /**
     * Time of the last trail fired. `retreat` may set it up to 1 s ahead.
     */
    public int lastShot;
    /**
     * Time of the stage 4 tap that flagged the unit. `waitPhase` clears the flag 15 s later.
     */
    public int lastVisit;
    /**
     * Uid returned by `Renderer.spawn`, kept so `Renderer.removeByUid` can remove the effect
     * later.
     */
    public int effectUid;
    /**
     * Trail direction in the 0 to 511 units used by `GameEngine.step`.
     */
    public int heading;
    /**
     * Id of the unit that fired this trail. `pushBack` never hits the owner.
     */
    public int ownerId;
    /**
     * Set by a stage 4 tap. A flagged unit aims its trails at another in-range unit, and its
     * trails can knock units back in `pushBack`.
     */
    public boolean flagged;
    /**
     * `runBossTimer` restarts the boss timer only while this is 0. `onActivate` sets it to 0 for
     * type 8.
     */
    public static int waveTick;
    /**
     * Added to the orbit angle in `orbitPhase` in thirds of a full turn.
     */
    public int spawnCount;
    /**
     * Entries 0 to 3 hold the start angle index of each lane, and entries 4 to 7 the end index.
     * `setLaneBounds` fills them and `laneCoord` reads them.
     */
    public static int[] laneBounds = new int[8];
    /**
     * Scratch list for `addReleaseSymbols`.
     */
    public static Unit[] stalledUnits = new Unit[10];
    /**
     * `tapCounts` is rebuilt on each tap. `laneCounts` counts units added per lane.
     */
    public static int[] tapCounts = new int[4];
    public static int[] laneCounts = new int[4];
    /**
     * Table row of the oldest unfinished spawn row, or -1 when the wave has no rows.
     */
    private static int waveIndex;
    private static int waveTable;
    private static int waveRows;
    /**
     * Ring of five spawn slots. Slot `(slotCursor + offset) % 5` tracks row `waveIndex + offset`,
     * and `advanceSlot` moves both together so the ring stays aligned.
     */
    private static int slotCursor;
    private static byte[] slotCounts = new byte[5];
    private static int[] slotTimes = new int[5];
    /**
     * Set when the wave's rows run out, when no row matches in `loadWave`, or when the boss dies
     * on a bonus stage. `runWave` then does nothing.
     */
    public static boolean waveDone;
    /**
     * Rises by one each time `runWave` loops a finished wave in easy or alert mode. It shortens
     * start times and waits and adds spawns per row.
     */
    public static int difficulty;
    public Renderer renderer;
    /**
     * Set when a boss attack starts. `flushAlert` applies the player damage once and clears it.
     */
    public static boolean damageQueued;
    /**
     * Copy of the `bonusFlag` argument from the last player damage.
     */
    public static boolean bonus;
    /**
     * `displayHp` and `displayEnergy` follow `hp` and `energy` through `smoothValues`. `energy` is
     * set to -1 once the boss death has been handled.
     */
    public static int maxHp;
    public static int hp;
    public static int displayHp;
    /**
     * `regen` adds a point only more than 250 ms after `regenTick`. `attack` pushes `regenTick`
     * ahead by `hitCooldown`.
     */
    public static int hpTick;
    public static int regenTick;
    public static int hitCooldown;
    public static int maxEnergy;
    public static int energy;
    public static int displayEnergy;
    public static int energyTick;
    /**
     * Time of the last combo message or flag change. `resetCombo` sets it to -1.
     */
    public static int messageTick;
    /**
     * Score multiplier, kept between 1 and 30 by `bumpCombo`.
     */
    public static int combo;
    public static String message;
    /**
     * Bit set of bonus flags for the current tap, cleared at the start of each `resolveHits`.
     */
    public static int flags;
    /**
     * Time of the last tap that scored hits, and the growing amount added to the combo by
     * consecutive fast taps.
     */
    public static int lastComboTick;
    public static int comboStep;
    /**
     * Compared with the pending lane in `releaseLane`. In this class only `reset` writes it.
     */
    public static int lastAction;
    /**
     * Current stage, kept between 0 and 5 by `setStage`. `stageText` is built from the value
     * passed in, before clamping.
     */
    public static int stage;
    public static int stageTick;
    public static String stageText;
    public static int lastStage;
    /**
     * Lane saved by `tapLaneAt`. -1 means nothing is pending for `releaseLane`.
     */
    public static int pendingLane;
    /**
     * Set on a tap that hit something. The player's `idleUpdate` consumes it by setting it back to
     * -1, and `tapPending` tests it.
     */
    public static int pendingTick;
    public static int actionLane;
    /**
     * Time of the last tap that hit nothing handled directly. A handled hit sets it to -1.
     */
    public static int lastTick = -1;
    private static boolean initialized = false;

    /**
     * The type number goes to `ObjectNode`. Ids count up from 1 and wrap to 0 after 1073741822,
     * because `idSeq` is taken modulo 1073741823.
     */
    public Unit(int t) {
        super(t);
        idSeq = (idSeq + 1) % 1073741823;
        this.id = idSeq;
    }

    /**
     * While paused, a tap only resumes the game, and only when `menuState` is 0. Otherwise the
     * tapped nodes are sorted by type. A type 0 node records the lane through `tapLaneAt`. An item
     * is sent to state 71 and gives up the slot. Types 1, 8 and 13 to 17 mark a hit, and any other
     * type is skipped.
     */
    public static final void handleTap(int tapLane) {
        if (GameEngine.isPaused()) {
            if (GameEngine.menuState == 0) {
                GameEngine.resumeGame();
                GameEngine.clearPauseMenu();
                GameEngine.showMenu(67);
            }
            return;
        }
        int hit = 0;
        // tapCounts are rebuilt per tap. They count tapped type 1 units per lane, with type 8
        // counted as lane 1, and idleUpdate and attackHold read them.
        clearCounts();
        lastTick = GameEngine.now();
        for (ObjectNode node = head; node != null; node = node.getNextAlive()) {
            if (node.active && node.hasSlotValue(tapLane)) {
                if (node.type == 1) {
                    Unit unit = (Unit) node;
                    tapCounts[unit.lane]++;
                } else {
                    if (node.type == 0) {
                        tapLaneAt(tapLane);
                        lastTick = -1;
                        continue;
                    }
                    if (node.isItem()) {
                        Unit unit = (Unit) node;
                        ObjectNode target = unit;
                        unit.setState(71);
                        target.consumeSlot(tapLane, true, false);
                        lastTick = -1;
                        continue;
                    }
                    if (node.type == 8) {
                        tapCounts[1]++;
                    } else if (node.type != 15 && node.type != 13 && node.type != 16 && node.type != 17 && node.type != 14) {
                        continue;
                    }
                }
                hit = 1;
            }
        }
        // `resolveHits` runs once for all hit nodes. For lanes 0 and 1 its result then lowers the
        // stage. For example, stage 3 with result 1 gives stage 2, and the player gets slot 4. A
        // result of 5 always drops the stage to 0, and `setStage` then releases every unit.
        if (hit != 0) {
            pendingTick = GameEngine.now();
            actionLane = tapLane;
            int result = resolveHits(actionLane);
            if (tapLane == 0 || tapLane == 1) {
                Renderer.spawn(GameEngine.playerUnit, false, 0, 0, 4, 4, 6, 1000);
                if (tapLane == 0) {
                    // `stage` is read here before `setStage` lowers it. At stage 3 a lane 0 tap
                    // heals 40 % of `maxHp`: with a maximum of 100 and 50 hp, the player goes to
                    // 90.
                    if (stage == 3) {
                        hp = AppTHQTemplate.clamp(hp + maxHp * 40 / 100, 0, maxHp);
                    } else if (stage == 5) {
                        // `frozenClock` of -1 means no hold is running, so a second tap cannot
                        // stack holds.
                        if (GameEngine.isBonusStage() && frozenClock == -1) {
                            startHold(1500);
                        }
                        Renderer.spawn(GameEngine.playerUnit, 0, 0);
                    }
                }
                GameEngine.playerUnit.resetSlots(false, -1);
                setStage(AppTHQTemplate.max(0, stage - result));
                GameEngine.playerUnit.addSlot(2 + stage);
                lastStage = stage;
            }
        }
        // Called on every path past the pause check.
        GameEngine.flushInput();
    }

    /**
     * Stamps the tap time without resolving any hit.
     */
    public static final void makeRoom() {
        lastTick = GameEngine.now();
        GameEngine.flushInput();
    }

    /**
     * `lastStage` becomes `pendingLane - 1` and the flag set is `pendingLane + 6`. For example,
     * lane 4 gives `lastStage` 3 and flag 10. The 20 points are boosted.
     */
    private static void tapLaneAt(int lane) {
        pendingLane = lane;
        GameEngine.playerUnit.releaseSlots(false);
        int offset;
        lastStage = (offset = pendingLane - 2) + 1;
        stageTick = GameEngine.now();
        Unit player = GameEngine.playerUnit;
        spawnScore(20, player.position, player.yPos + 34, true);
        addFlag(8 + offset);
    }

    /**
     * Every unit releases slot 0 when the stage drops to 0 or rises. For example, `setStage(7)`
     * from stage 4 stores stage 5 with text "7" and releases, while a drop from 4 to 2 does not
     * release.
     */
    public static final void setStage(int i) {
        int previous = stage;
        stage = AppTHQTemplate.clamp(i, 0, 5);
        stageText = String.valueOf(i);
        if (stage == 0 || stage > previous) {
            releaseAllUnits();
        }
    }

    /**
     * `laneIndex` is `pendingLane - 1`. If it equals `lastAction`, the stage goes up. If it is the
     * next stage, the stage goes up and the player gets slot `2 + laneIndex`. For example,
     * `pendingLane` 3 at stage 1 with `lastAction` 0 gives slot 4 and stage 2. Otherwise only a
     * slot is swapped and `lastStage` set.
     */
    public static final void releaseLane() {
        if (pendingLane == -1) {
            return;
        }
        int laneIndex;
        if ((laneIndex = pendingLane - 1) == lastAction) {
            GameEngine.playerUnit.consumeSlot(pendingLane, true, false);
            setStage(stage + 1);
        } else if (laneIndex == stage + 1) {
            GameEngine.playerUnit.consumeSlot(pendingLane, true, false);
            GameEngine.playerUnit.addSlot(2 + laneIndex);
            setStage(stage + 1);
        } else {
            GameEngine.playerUnit.consumeSlot(pendingLane, true, false);
            GameEngine.playerUnit.addSlot(pendingLane + 1);
            lastStage = laneIndex + 1;
        }
        pendingLane = -1;
        GameEngine.pendingRelease = true;
    }

    /**
     * Combo returns to 1, the neutral multiplier.
     */
    public static final void clearMessage() {
        combo = 1;
        message = null;
    }

    /**
     * Clamped to 1 to 30. For example, combo 29 plus 3 gives 30, shown as "*30".
     */
    private static void bumpCombo(int i) {
        combo = AppTHQTemplate.clamp(combo + i, 1, 30);
        GameEngine.textBuffer.setLength(0);
        GameEngine.textBuffer.append("*");
        GameEngine.textBuffer.append(combo);
        message = GameEngine.textBuffer.toString();
        messageTick = GameEngine.now();
    }

    /**
     * Clears the bonus flags and leaves the combo value as it is.
     */
    public static final void resetCombo() {
        flags = 0;
        messageTick = -1;
    }

    /**
     * The shift amount is taken modulo 32 by Java, so flags above 31 reuse low bits.
     */
    public static final void addFlag(int i) {
        flags |= 1 << i;
        messageTick = GameEngine.now();
    }

    public static final boolean hasFlag(int i) {
        if ((flags & 1 << i) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the amount the stage drops by. It starts at 5, types 13 to 16 set it to 1 and type
     * 17 sets it to the stage, and the last such node in list order wins. `hits` adds up type 1
     * scores plus one per type 15. The combo is rebuilt from 1 for this tap.
     */
    private static int resolveHits(int lane) {
        int currentTime = GameEngine.now();
        clearMessage();
        resetCombo();
        int hits = 0;
        int result = 5;
        for (ObjectNode node = head; node != null; node = node.getNextAlive()) {
            if (node.active && node.hasSlotValue(lane)) {
                if (node.type == 1) {
                    Unit unit = (Unit) node;
                    int score;
                    if ((score = scoreUnit(lane, node)) > 0) {
                        hits += score;
                        awardHit(currentTime, unit, 56);
                    }
                    // Any tapped type 1 unit marks the tap handled, even one that scored 0.
                    lastTick = -1;
                } else if (node.type == 8) {
                    lastTick = -1;
                    Unit unit;
                    (unit = (Unit) node).consumeSlot(lane, false, false);
                    if (lane == 1) {
                        if (GameEngine.bossKind == 0) {
                            Renderer.spawn(GameEngine.bossUnit, false, 0, 0, 12, 3, 4, 1000);
                            applyDamage(false, 6 * stage, false);
                        } else if (GameEngine.bossKind == 1) {
                            Renderer.spawn(GameEngine.bossUnit, 0, 0, stage);
                        } else if (GameEngine.bossKind == 2) {
                            Renderer.spawn(GameEngine.bossUnit, 0, 0, 0, 0, 15);
                            applyDamage(false, 6 * stage, false);
                        } else {
                            Renderer.spawnLinked(GameEngine.bossUnit, 0, 0, GameEngine.randInt(240), 0, 20);
                            applyDamage(false, 6 * stage, false);
                        }
                        // State 25 adds a spark at a random height in the upper part of the boss,
                        // with an angle from 128 up to just under 384.
                        if (unit.state == 25) {
                            int angle = 128 + GameEngine.randInt(256);
                            Renderer.spawn(false, ObjectNode.gridX(unit.position), ObjectNode.gridY(unit.position) - GameEngine.randInt(GameEngine.bossHeight >> 1), 15, angle - 16, angle + 16, 650);
                        }
                        if (energy > 0) {
                            spawnScore(10 * stage, unit.position, unit.yPos + GameEngine.bossHeight * 3 / 4, true);
                        }
                    }
                } else if (node.type == 15) {
                    // A tapped flyer counts as one hit. Its speed is zeroed so that `turnPhase`
                    // picks a new direction from its side of the field.
                    lastTick = -1;
                    Unit unit;
                    (unit = (Unit) node).releaseSlots(false);
                    awardHit(currentTime, unit, 56);
                    result = 1;
                    hits++;
                    unit.speed = 0;
                    unit.setState(118);
                    if (GameEngine.levelNo == 16) {
                        GameEngine.specialStart = currentTime;
                        GameEngine.specialDuration = 3000;
                    }
                    long pos;
                    Renderer.spawn(null, false, ObjectNode.gridX(pos = unit.position), ObjectNode.gridY(pos) - 18, 20, 20, 7, 1000);
                } else if (node.type == 13) {
                    lastTick = -1;
                    Unit unit;
                    (unit = (Unit) node).releaseSlots(false);
                    unit.setState(120);
                    long pos = unit.position;
                    spawnScore(unit.pointValue(), pos, unit.yPos + 24, false);
                    Renderer.spawn(ObjectNode.gridX(pos), ObjectNode.gridY(pos) - 24, 40);
                    Renderer.spawnLinked(unit, 0, 0, GameEngine.randInt(240), 0, 10);
                    result = 1;
                } else if (node.type == 16) {
                    lastTick = -1;
                    if (GameEngine.tutorialStep != 0 && !GameEngine.tutorialLaneUsed && lane == 9) {
                        GameEngine.tutorialLaneUsed = true;
                    }
                    Unit unit;
                    (unit = (Unit) node).releaseSlots(true);
                    unit.destroy(false);
                    spawnScore(unit.pointValue(), unit.position, unit.yPos + 24, false);
                    result = 1;
                } else if (node.type == 14) {
                    lastTick = -1;
                    Unit unit;
                    (unit = (Unit) node).releaseSlots(false);
                    ((Unit) node).setState(116);
                    long pos = unit.position;
                    spawnScore(unit.pointValue(), pos, unit.yPos + 54, false);
                    int x = ObjectNode.gridX(pos);
                    int y = ObjectNode.gridY(pos);
                    Renderer.spawn(x, y - 36, 20);
                    Renderer.spawn(null, false, x, y - 36, 20, 20, 7, 1000);
                    result = 1;
                } else if (node.type == 17) {
                    lastTick = -1;
                    Unit unit;
                    (unit = (Unit) node).releaseSlots(false);
                    GameEngine.gaugeTarget = AppTHQTemplate.min(10, AppTHQTemplate.max(GameEngine.gaugeTarget, GameEngine.gaugeLevel) + stage);
                    result = stage;
                    long pos;
                    Renderer.spawn(null, false, ObjectNode.gridX(pos = unit.position), ObjectNode.gridY(pos), 20, 20, 7, 1000);
                    int points = 0;
                    for (int level = GameEngine.gaugeLevel + 1; level <= GameEngine.gaugeTarget; level++) {
                        points += level * 100;
                    }
                    spawnScore(points, pos, unit.yPos, false);
                }
            }
        }
        // The multiplier grows in three ways. Boost 2 adds 1. A scoring tap within 2.5 s of the
        // last one adds `comboStep`, which grows 1, 2, 3… over a run of fast taps. Each extra hit
        // beyond the first adds 1.
        if (hits > 0) {
            if (GameEngine.hasBoost(2)) {
                bumpCombo(1);
                addFlag(1);
            }
            // A non-short-circuit `&`. Both sides are always evaluated, and the result is the same
            // as `&&`.
            if ((lastComboTick != -1) & (currentTime - lastComboTick < 2500)) {
                addFlag(2);
                bumpCombo(comboStep);
                comboStep++;
            } else {
                comboStep = 1;
            }
            lastComboTick = GameEngine.now();
        }
        if (hits > 1) {
            addFlag(1);
            bumpCombo(hits - 1);
        }
        // multiply the pending score texts by the final combo
        for (int index = 19; index >= 0; index--) {
            Unit scoreText;
            if ((scoreText = GameEngine.textUnits[index]) != null) {
                // The upper 16 bits hold the base points. The low bits are replaced by the final
                // combo, and the slot's text becomes points × combo. For example, 30 points with
                // combo 2 shows "60". Clearing `textUnits` keeps a text from being multiplied
                // again on a later tap.
                int points = AppTHQTemplate.clamp(scoreText.lastY >> 16, 0, 65535);
                scoreText.lastY = points << 16 | combo;
                GameEngine.textUnits[index] = null;
                GameEngine.textSlots[index] = new StringBuffer().append(points * combo).append("").toString();
            }
        }
        // The sound plays only when some bonus raised the combo above 1.
        if (combo > 1 && GameEngine.tutorialStep == 0) {
            GameEngine.playSound(146, -1, false);
        }
        return result;
    }

    /**
     * Scores the unit at three quarters of `height` above its base, then adds a speed bonus or a
     * long-wait bonus.
     */
    private static void awardHit(int currentTime, Unit unit, int height) {
        spawnScore(unit.pointValue(), unit.position, unit.yPos + height * 3 / 4, false);
        int enteredAt = unit.inRangeSince;
        int elapsed;
        // inRangeSince holds the time the unit came into range. A kill within 2 s earns a quick bonus
        // (flag 5).
        if ((elapsed = currentTime - enteredAt) < 2000) {
            bumpCombo(1);
            addFlag(5);
            return;
        }
        // A unit that was never in range (`enteredAt` -1) gets no slow bonus. Otherwise every 15 s
        // beyond 30 s adds one more. For example, 50 s adds 1 + 1 = 2 and sets flag 3.
        if (enteredAt != -1 && elapsed > 30000) {
            bumpCombo(1 + (elapsed - 30000) / 15000);
            addFlag(3);
        }
    }

    /**
     * Difficulty 2 doubles the points and difficulty 1 adds half (integer math: 25 becomes 37). A
     * boosted score doubles again under boost 2. With no free text slot nothing is created.
     */
    private static void spawnScore(int points, long pos, int height, boolean boosted) {
        if (GameEngine.difficultyLevel == 2) {
            points *= 2;
        } else if (GameEngine.difficultyLevel == 1) {
            points = points * 3 / 2;
        }
        if (boosted && GameEngine.hasBoost(2)) {
            points *= 2;
        }
        int textSlot;
        if ((textSlot = GameEngine.freeTextSlot()) == -1) {
            return;
        }
        Unit scoreText;
        (scoreText = new Unit(18)).yPos = height;
        // The timer packs the text slot into the upper 16 bits and the starting height into the
        // lower 16. scoreTextPhase reads the height back with timer & 0xffff, so the height must stay
        // below 65536.
        scoreText.timer = textSlot << 16 | scoreText.yPos;
        // The combo starts at 1 in the low bits until `resolveHits` rewrites it.
        scoreText.lastY = points << 16 | 1;
        int inset = ObjectNode.cellToWorld(13);
        // X is kept `cellToWorld(13)` inside the field edges. Y is kept between `minY` and `maxY`
        // plus three quarters of the height.
        scoreText.setPosition(GameEngine.makePos(AppTHQTemplate.clamp(GameEngine.unpackX(pos), GameEngine.minX + inset, GameEngine.maxX - inset), AppTHQTemplate.clamp(GameEngine.unpackY(pos), GameEngine.minY, GameEngine.maxY + ObjectNode.cellToWorld(height * 3 / 4))));
        GameEngine.textSlots[textSlot] = String.valueOf(points);
        GameEngine.textUnits[textSlot] = scoreText;
    }

    /**
     * Returns 1 when the tap kills the unit and 0 when it only changes its state. In lane 0,
     * stages 1 to 5 pick special effects, and stage 0 falls through to the general rules below.
     */
    private static int scoreUnit(int lane, ObjectNode node) {
        Unit unit;
        (unit = (Unit) node).consumeSlot(lane, true, false);
        if (lane == 0) {
            int currentStage = stage;
            int previousState = unit.state;
            switch (currentStage) {
                // The first tap stuns the unit (state 54). A tap on a unit already in 13 or 54
                // kills it.
                case 1:
                    unit.effectUid = Renderer.spawn(unit, false, 0, 0, 15, 20, 8, 10000);
                    if (previousState != 13 && previousState != 54) {
                        unit.setState(54);
                        return 0;
                    }
                    unit.setState(52);
                    GameEngine.spawnDrop(unit.origin, unit.position, -1);
                    return 1;
                // State 56 starts the chain `fallPhase`, `riseLate`, `retreat` that brings the
                // unit back as kind 3 about 5.3 s later.
                case 2:
                    Renderer.spawn(unit, 0, 0, stage);
                    Renderer.removeByUid(unit.effectUid);
                    unit.yPos = 0;
                    unit.setState(56);
                    return 0;
                // State 59 hovers the unit for 2 s, then `moveTimed` removes the effect and moves
                // it on to hit state 14.
                case 3:
                    Renderer.spawn(unit, 0, 0, 0, 0, 15);
                    Renderer.removeByUid(unit.effectUid);
                    unit.setState(59);
                    unit.effectUid = Renderer.spawn(unit, true, 0, -28, 5, 5, 2, 4000);
                    return 1;
                // Flags the unit so its trails aim at another in-range unit, and stamps the time
                // for the 15 s limit in `waitPhase`.
                case 4:
                    Renderer.spawn(ObjectNode.gridX(GameEngine.playerUnit.position) + effectOffsetX(), ObjectNode.gridY(GameEngine.playerUnit.position) + effectOffsetY());
                    unit.flagged = true;
                    unit.lastVisit = GameEngine.now();
                    return 0;
                case 5:
                    {
                        int x = ObjectNode.gridX(unit.position);
                        Renderer.spawnLinked(unit, x, 0, x, ObjectNode.gridY(unit.position) - 34, 20);
                        unit.setState(55);
                        return 1;
                    }
                default:
                    break;
            }
        }
        if (GameEngine.tutorialStep != 0) {
            unit.setState(52);
            return 1;
        }
        // countSlots fills occupiedSlots and freeSlots, which are read right after.
        unit.countSlots();
        // With occupied slots left, the unit is only stunned (state 13, a 5 s hover that schedules
        // a new action). A unit already stunned stays as it is.
        if (ObjectNode.occupiedSlots > 0) {
            if (unit.state != 13 && unit.state != 54) {
                unit.setState(13);
                unit.effectUid = Renderer.spawn(unit, false, 0, 0, 15, 20, 4, 5000);
            }
            return 0;
        }
        if (ObjectNode.freeSlots > 0) {
            unit.setState(52);
            GameEngine.spawnDrop(unit.origin, unit.position, -1);
            GameEngine.removeUnit(unit);
            return 1;
        }
        // A unit close to the aim point that has not been stunned is sent away in state 15 without
        // scoring.
        if (unit.state != 13 && unit.state != 54 && GameEngine.withinDistance(GameEngine.diff(node.position, GameEngine.aim), STOP_RANGE)) {
            unit.setState(15);
            Renderer.removeByUid(unit.effectUid);
            GameEngine.removeUnit(unit);
            return 0;
        }
        unit.setState(52);
        GameEngine.spawnDrop(unit.origin, unit.position, -1);
        Renderer.removeByUid(unit.effectUid);
        GameEngine.removeUnit(unit);
        return 1;
    }

    /**
     * toPlayer selects the player's hp. It is skipped under boost 0 or invincibility. Otherwise the
     * boss's energy takes the damage.
     */
    public static final void applyDamage(boolean toPlayer, int damageAmount, boolean bonusFlag) {
        // Player damage grows by `difficulty` in easy or unresolved-alert play, and is five times
        // larger in the full-gauge level 18 bonus stage. `hp` and `energy` never go below 0.
        int currentTime = GameEngine.now();
        if (toPlayer) {
            if (!GameEngine.hasBoost(0) && !GameEngine.invincible) {
                if (GameEngine.isEasy() || GameEngine.alertRaised && !GameEngine.alertCleared) {
                    damageAmount += difficulty;
                }
                if (GameEngine.isBonusStage() && GameEngine.levelNo == 18 && GameEngine.gaugeLevel == 10) {
                    damageAmount *= 5;
                }
                hp = AppTHQTemplate.max(0, hp - damageAmount);
                hpTick = currentTime;
                bonus = bonusFlag;
                return;
            }
            return;
        }
        energy = AppTHQTemplate.max(0, energy - damageAmount);
        energyTick = currentTime;
        byte bossState;
        // While the boss still has energy and its base state is 22 or 23, each hit shows the
        // hint marker at the boss.
        if (energy > 0 && ((bossState = GameEngine.bossStates[GameEngine.bossKind]) == 22 || bossState == 23)) {
            GameEngine.showHint(GameEngine.bossUnit.position);
        }
    }

    /**
     * Adds one hp at most every 250 ms while hp is between 0 and the maximum, exclusive. It pauses
     * while the boss is in state 24 and is off in the full-gauge level 18 bonus stage. At 0 hp it
     * never restores.
     */
    public static final void regen() {
        if (GameEngine.isBonusStage() && GameEngine.levelNo == 18 && GameEngine.gaugeLevel == 10) {
            return;
        }
        int currentTime = GameEngine.now();
        if (hp > 0 && hp < maxHp && currentTime - regenTick > 250 && (!GameEngine.isBossLevel() || GameEngine.bossUnit.state != 24)) {
            hp = AppTHQTemplate.min(maxHp, hp + 1);
            regenTick = currentTime;
        }
    }

    /**
     * `stepToward` gives the step toward the real value. The energy bar shows -1 as 0.
     */
    public static final void smoothValues() {
        displayHp += GameEngine.stepToward(hp - displayHp);
        if (GameEngine.isBossLevel()) {
            displayEnergy += GameEngine.stepToward(AppTHQTemplate.max(0, energy) - displayEnergy);
        }
    }

    /**
     * X offset from the player's grid position where the stage 4 effect appears, by facing.
     */
    public static final int effectOffsetX() {
        if (GameEngine.facingRight) {
            return 7;
        }
        return -5;
    }

    /**
     * Matching Y offset for the stage 4 effect, by facing.
     */
    public static final int effectOffsetY() {
        if (GameEngine.facingRight) {
            return -65;
        }
        return -60;
    }

    /**
     * Clears only the per-type counters; wave and combo state stay.
     */
    public static final void resetStats() {
        spawnedCount = 0;
        trailCount = 0;
        flyerCount = 0;
        propCount = 0;
        unitCount = 0;
        bonusUnitCount = 0;
        releaseCount = 0;
    }

    /**
     * Freezes the wave clock for `delay` ms and adds the delay to `holdBase`, so the clock resumes
     * where it stopped. For example, at time 10000 with `holdBase` 2000 the clock reads 8000.
     * `startHold(1500)` freezes it there and moves `holdBase` to 3500. After `runWave` clears the
     * hold at 11501, the clock reads 8001.
     */
    private static void startHold(int delay) {
        frozenClock = holdElapsed();
        holdSince = GameEngine.now();
        holdDelay = delay;
        holdBase += delay;
    }

    private static void clearHold() {
        frozenClock = -1;
        holdSince = -1;
        holdDelay = 0;
    }

    /**
     * Milliseconds since the wave started, minus any holds, or the frozen value during a hold.
     */
    private static int holdElapsed() {
        if (frozenClock != -1) {
            return frozenClock;
        }
        return GameEngine.now() - holdBase;
    }

    /**
     * Called when the oldest row has spawned all its units. Its slot is recycled for the row five
     * ahead.
     */
    private static void advanceSlot() {
        slotCounts[slotCursor] = 0;
        slotTimes[slotCursor] = 0;
        slotCursor = (slotCursor + 1) % 5;
        waveIndex++;
    }

    /**
     * Starts a wave. `waveIndex` becomes the first row whose column 0 equals the wave, the five
     * spawn slots are cleared and the clock starts from 0 at `holdBase`.
     */
    public static final void loadWave(int wave) {
        waveIndex = -1;
        // Two consecutive waves share one table: table 11 + wave / 2, with its row count taken
        // from TABLE_ROWS. That table has ten entries, so waves 0 through 19 are covered.
        Unit.waveTable = 11 + wave / 2;
        Unit.waveRows = TABLE_ROWS[wave / 2];
        int table = Unit.waveTable;
        int length = Unit.waveRows;
        for (int row = 0; row < length; row++) {
            if (wave == GameEngine.tableValue(table, row, 0)) {
                waveIndex = row;
                break;
            }
        }
        for (int index = 4; index >= 0; index--) {
            slotCounts[index] = 0;
            slotTimes[index] = 0;
        }
        waveDone = waveIndex == -1;
        frozenClock = -1;
        holdDelay = 0;
        holdBase = GameEngine.now();
    }

    /**
     * No wave spawns during the tutorial.
     */
    public static final void tickWave() {
        if (GameEngine.tutorialStep != 0) {
            return;
        }
        runWave();
    }

    private static void runWave() {
        if (waveDone) {
            return;
        }
        // A hold ends once more than `holdDelay` ms have passed since it started.
        if (frozenClock != -1 && GameEngine.now() - holdSince > holdDelay) {
            clearHold();
        }
        int length = waveRows;
        int table = waveTable;
        int currentWave = GameEngine.currentWave();
        int holdNow = holdElapsed();
        // Looks at up to five rows ahead of `waveIndex`. It stops at the end of the table, at a
        // row of a later wave, or at a row whose start time has not come yet, so later rows wait
        // for earlier ones.
        for (int offset = 0; offset < 5; offset++) {
            int row = waveIndex + offset;
            if (row > length - 1 || GameEngine.tableValue(table, row, 0) > currentWave) {
                // When the oldest row is already past the wave, the wave is over. In easy or alert
                // mode it restarts with `difficulty` one higher; otherwise spawning stops.
                if (offset == 0) {
                    if (GameEngine.isEasy() || GameEngine.alertRaised) {
                        loadWave(currentWave);
                        difficulty++;
                        return;
                    }
                    waveDone = true;
                }
                return;
            }
            // Column 2 is the start time in seconds. In easy or unresolved-alert play it is
            // divided by `difficulty + 1`; for example, 12 s at difficulty 2 gives 4000 ms.
            int startTime = 1000 * GameEngine.tableValue(table, row, 2);
            if (GameEngine.isEasy() || GameEngine.alertRaised && !GameEngine.alertCleared) {
                startTime /= difficulty + 1;
            }
            if (startTime > holdNow) {
                return;
            }
            int unitRow = GameEngine.tableValue(table, row, 1);
            int maxSpawns = GameEngine.tableValue(table, row, 3);
            if (GameEngine.isEasy() || GameEngine.alertRaised && !GameEngine.alertCleared) {
                maxSpawns += difficulty;
            }
            int slotIndex = (slotCursor + offset) % 5;
            byte spawned = slotCounts[slotIndex];
            // Only the oldest row is retired when full. A full later row just waits for its turn.
            if (offset == 0 && spawned == maxSpawns) {
                advanceSlot();
                return;
            }
            // Table 10 columns 0 and 1 give the minimum and maximum gap between spawns, in units
            // of 100 ms. For example, 5 and 8 give 500 plus `randInt(301)`.
            if (spawned < maxSpawns) {
                int minGap = 100 * GameEngine.tableValue(10, unitRow, 0);
                int gap = minGap + GameEngine.randInt(1 + 100 * GameEngine.tableValue(10, unitRow, 1) - minGap);
                if (holdNow - slotTimes[slotIndex] > gap) {
                    // Column 4 is a lane mask and column 5 equal to 1 marks bonus units.
                    int laneMask = GameEngine.tableValue(table, row, 4);
                    int freeLanes;
                    if ((freeLanes = openLanes() & laneMask) > 0) {
                        configureSlot(unitRow, freeLanes, GameEngine.tableValue(table, row, 5) == 1);
                    }
                    // The attempt is counted and timed even when no lane is free, so a blocked
                    // spawn uses up one of the row's spawns.
                    slotCounts[slotIndex]++;
                    slotTimes[slotIndex] = holdNow;
                }
            }
        }
    }

    /**
     * Returns a 16-bit mask of free lane positions, with bit `lane * 4 + slot`. For example, a
     * unit in lane 2 at slot 1 occupies bit 9. On boss levels bits 0 to 3 (lane 0) are never free,
     * and on hard only bits 0 to 7 (lanes 0 and 1) can be.
     */
    private static int openLanes() {
        int used = 0;
        for (ObjectNode node = head; node != null; node = node.getNextAlive()) {
            if (node.type == 1) {
                Unit unit;
                used |= 1 << (unit = (Unit) node).lane * 4 + unit.slot;
            }
        }
        int free = ~used & 0xffff;
        if (GameEngine.isBossLevel()) {
            free &= 0xfff0;
        }
        if (GameEngine.isHard()) {
            free &= 0xff;
        }
        return free;
    }

    private static void clearCounts() {
        for (int i = 3; i >= 0; i--) {
            tapCounts[i] = 0;
        }
    }

    /**
     * True when lane 0 has more taps than lanes 1 to 3 together.
     */
    private static boolean playerLeads() {
        if (tapCounts[0] > tapCounts[1] + tapCounts[2] + tapCounts[3]) {
            return true;
        }
        return false;
    }

    /**
     * True when lane 0 has fewer taps than lanes 1 to 3 together. Ties make both tests false.
     */
    private static boolean enemyLeads() {
        if (tapCounts[0] < tapCounts[1] + tapCounts[2] + tapCounts[3]) {
            return true;
        }
        return false;
    }

    /**
     * Builds the four lanes on a 240 by 320 grid around `center`. The layout percentages become
     * edge heights: 28 gives (28 + 2) × 320 / 100 = 96. The random `spread` moves both edges the
     * same share of the way toward 320. Lane 0 runs along x = 0, lane 1 along x = 240, and lanes 2
     * and 3 along the bottom.
     */
    public static final void layoutBoard(int layout, long center) {
        int leftEdge = (GameEngine.laneLayout[layout * 2] + 2) * 320 / 100;
        int rightEdge = (GameEngine.laneLayout[layout * 2 + 1] + 2) * 320 / 100;
        int spread;
        int leftY = leftEdge + (spread = GameEngine.randRange(320, 81, 21)) * (320 - leftEdge) / 100;
        int rightY = rightEdge + spread * (320 - rightEdge) / 100;
        int x = ObjectNode.gridX(center);
        int y = ObjectNode.gridY(center);
        long pos = GameEngine.makePos(x, y);
        int bottomY = 320 - (320 - y) * 70 / 100;
        setLaneBounds(0, pos, 0, leftY + (y - leftY) * 80 / 100, 0, leftY);
        setLaneBounds(1, pos, 240, rightY, 240, rightY + (y - rightY) * 80 / 100);
        setLaneBounds(2, pos, 240, bottomY, 240 - (240 - x) * 70 / 100, 320);
        setLaneBounds(3, pos, x * 70 / 100, 320, 0, bottomY);
    }

    /**
     * Each bound is stored as the angle index of the direction from `center`, not as a position.
     */
    private static void setLaneBounds(int lane, long center, int fromX, int fromY, int toX, int toY) {
        laneBounds[lane] = GameEngine.toIndex(GameEngine.diff(GameEngine.makePos(fromX, fromY), center));
        laneBounds[4 + lane] = GameEngine.toIndex(GameEngine.diff(GameEngine.makePos(toX, toY), center));
    }

    /**
     * The picked bit 0 to 15 gives lane `picked / 4` and slot `picked % 4`. A column 9 of 0 picks
     * any of kinds 3 to 7 at random. In easy or alert play, waits and holds are divided by
     * `difficulty + 1` with a floor of 10 ms, and the kind is rotated by `difficulty`: kind 5 at
     * difficulty 3 becomes 3 + (2 + 3) % 5 = 3.
     */
    private static void configureSlot(int unitRow, int freeLanes, boolean leaves) {
        int picked;
        int lane = (picked = GameEngine.pickBits(freeLanes, 16)) / 4;
        int laneSlot = picked % 4;
        int kindBits = GameEngine.tableValue(10, unitRow, 9);
        int unitKind = 3 + (kindBits == 0 ? GameEngine.randInt(5) : GameEngine.pickBits(kindBits, 5));
        // Columns 2 and 7 are 1-based indexes into SPEED_LEVELS and RANGE_LEVELS.
        int unitSpeed = SPEED_LEVELS[GameEngine.tableValue(10, unitRow, 2) - 1];
        int waitMin = 100 * GameEngine.tableValue(10, unitRow, 3);
        int waitMax = 100 * GameEngine.tableValue(10, unitRow, 4);
        int wait = waitMin;
        int waitSpread = waitMax - waitMin;
        int holdMin = 100 * GameEngine.tableValue(10, unitRow, 5);
        int holdMax = 100 * GameEngine.tableValue(10, unitRow, 6);
        int hold = holdMin;
        int holdSpread = holdMax - holdMin;
        int unitRange = RANGE_LEVELS[GameEngine.tableValue(10, unitRow, 7) - 1];
        int sequence = GameEngine.tableValue(10, unitRow, 8);
        int unitOrigin = GameEngine.tableValue(10, unitRow, 10);
        if (GameEngine.isEasy() || GameEngine.alertRaised && !GameEngine.alertCleared) {
            wait = AppTHQTemplate.max(10, wait / (difficulty + 1));
            waitSpread = AppTHQTemplate.max(10, waitSpread / (difficulty + 1));
            hold = AppTHQTemplate.max(10, hold / (difficulty + 1));
            holdSpread = AppTHQTemplate.max(10, holdSpread / (difficulty + 1));
            if (difficulty > 3 && GameEngine.randInt(3) == 0) {
                sequence = 2;
            }
            unitKind = 3 + (unitKind - 3 + difficulty) % 5;
            if (difficulty > 3) {
                leaves = false;
            }
        }
        addUnit(unitSpeed, wait, waitSpread, hold, holdSpread, unitRange, sequence, unitKind, -1, lane, laneSlot, leaves, unitOrigin);
    }

    public static final void addUnit(int newSpeed, int newMinWait, int newWaitRange, int newMinHold, int newHoldRange,
            int newRange, int sequence, int newKind, int firstSymbol, int newLane, int newSlot, boolean withBonus, int newOrigin) {
        // The limit is the table value for the difficulty, but at least 2; the `100 * … / 100`
        // leaves the value unchanged. At or above it no unit is added.
        byte limit = (byte) AppTHQTemplate.max(2, 100 * (GameEngine.isBossLevel() ? GameEngine.bossUnitLimits[GameEngine.difficultyLevel] : GameEngine.unitLimits[GameEngine.difficultyLevel]) / 100);
        if (spawnedCount >= limit) {
            return;
        }
        // On boss levels, units in lanes 0 and 3 always get the middle range.
        if (GameEngine.isBossLevel() && (newLane == 0 || newLane == 3)) {
            newRange = RANGE_LEVELS[1];
        }
        int angle;
        // -1 means the slot does not exist in that lane.
        if ((angle = laneCoord(newLane, newSlot)) == -1) {
            return;
        }
        // walk outward from the aim point until leaving the map
        long start;
        // The unit starts at the last on-map point along the lane's angle. If even the first step
        // is off the map, it starts at the aim point.
        for (long next = GameEngine.step(start = GameEngine.aim, angle, 87381); ObjectNode.isOnMap(next); next = GameEngine.step(next, angle, 87381)) {
            start = next;
        }
        Unit unit;
        (unit = new Unit(1)).setPosition(start);
        unit.setKind(newKind);
        // A given first symbol becomes a slot at once. Otherwise the sequence length is stored,
        // and `update` schedules that many actions when the unit comes into range.
        if (firstSymbol != -1) {
            unit.addSlot(firstSymbol);
        } else {
            unit.sequence = sequence;
        }
        unit.speed = newSpeed;
        unit.minWait = newMinWait;
        unit.waitRange = newWaitRange;
        unit.minHold = newMinHold;
        unit.holdRange = newHoldRange;
        unit.range = newRange;
        unit.lane = newLane;
        // laneCounts feeds chooseIdle. In this class it is only ever incremented.
        laneCounts[newLane]++;
        unit.slot = newSlot;
        unit.visits = 0;
        unit.bonusFlag = withBonus;
        unit.origin = newOrigin;
        if (unit.bonusFlag) {
            bonusUnitCount++;
        }
        faceLane(newLane);
    }

    /**
     * Spreads the lane's slots evenly between its two bound indexes. With bounds 100 and 160, lane
     * 0 (3 slots) uses 100, 130 and 160, and lane 2 (4 slots) uses 100, 120, 140 and 160.
     */
    private static int laneCoord(int lane, int laneSlot) {
        int from = laneBounds[lane];
        int span = laneBounds[4 + lane] - from;
        int slots = lane < 2 ? 3 : 4;
        if (laneSlot > slots - 1) {
            return -1;
        }
        return from + laneSlot * (span / (slots - 1));
    }

    public static final void showReleaseSymbols(int i) {
        int base = Unit.releaseCount;
        // Nothing happens when i equals releaseCount, or when it is higher while releaseCount equals
        // spawnedCount. Otherwise the difference is passed on and may be negative. releaseCount
        // itself is not changed here.
        if (i != base && (base != spawnedCount || i <= base)) {
            addReleaseSymbols(i - base);
            return;
        }
    }

    /**
     * Gives slot 0 to up to `count` stalled targets. When `count` is below `spawnedCount`, targets
     * are drawn at random from the first ten found. Otherwise they are taken in list order. A
     * negative count adds nothing but still empties `stalledUnits`.
     */
    private static void addReleaseSymbols(int count) {
        if (spawnedCount > count && count != Integer.MAX_VALUE) {
            int found = 0;
            // At most 10 stalled targets are collected. stalledUnits holds 10 entries.
            for (ObjectNode node = head; node != null && found < 10; node = node.getNextAlive()) {
                Unit unit;
                if (isTarget(node) && isStalled(unit = (Unit) node)) {
                    stalledUnits[found++] = unit;
                }
            }
            // release the collected units in random order
            for (int remaining = found - 1; remaining >= 0; remaining--) {
                int start;
                int index = start = GameEngine.randInt(found);
                ObjectNode picked = stalledUnits[index];
                int step = 1;
                // The probe always finds an entry, because the loop runs exactly as many times as
                // entries were collected and clears one each time. stalledUnits is empty afterwards.
                while (picked == null) {
                    index = (start + step) % found;
                    picked = stalledUnits[index];
                    step++;
                }
                stalledUnits[index] = null;
                if (count > 0) {
                    picked.addSlot(0);
                    count--;
                }
            }
            return;
        }
        for (ObjectNode node = head; node != null && count > 0; node = node.getNextAlive()) {
            if (isTarget(node) && isStalled((Unit) node)) {
                node.addSlot(0);
                count--;
            }
        }
    }

    /**
     * A unit is stalled when it is unflagged, has been in range, and sits in an approach, wait,
     * fire, push or jump state (10, 11, 12, 50, 51, 53).
     */
    private static final boolean isStalled(Unit unit) {
        if (!unit.flagged && unit.inRangeSince != -1) {
            int currentState;
            if ((currentState = unit.state) != 10 && currentState != 11 && currentState != 12 && currentState != 50 && currentState != 51 && currentState != 53) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Only type 1 units that do not already hold slot 0 can be released.
     */
    private static final boolean isTarget(ObjectNode node) {
        if (node.type == 1 && !node.hasSlotValue(0)) {
            return true;
        }
        return false;
    }

    /**
     * Takes slot 0 back from every type 1 unit, undoing `addReleaseSymbols`.
     */
    private static void releaseAllUnits() {
        for (ObjectNode node = head; node != null; node = node.getNextAlive()) {
            if (node.type == 1) {
                node.consumeSlot(0, false, false);
            }
        }
    }

    /**
     * Below difficulty 2, kind 7 is replaced by kind 6.
     */
    public final void setKind(int i) {
        if (GameEngine.difficultyLevel < 2 && i == 7) {
            i = 6;
        }
        this.kind = i;
    }

    /**
     * Base points are `10 * kindPoints`, plus half of that for each sequence step after the first.
     * For example, `kindPoints` 4 with sequence 3 gives 40 + 20 × 2 = 80.
     */
    private int pointValue() {
        int index;
        if ((index = this.kind) < 3 || index > 7) {
            index = 3;
        }
        int points = 10 * GameEngine.kindPoints[index - 3];
        return points + points / 2 * (this.sequence - 1);
    }

    /**
     * A trail hits the player. An idle player (state 0) reacts unless boost 0 is active, and the
     * trail's heading turns half of 512. With two chances in five it is also bent by 25: heading
     * 100 becomes 356, or 331 on roll 1. Damage 3 is always requested, and `applyDamage` skips it
     * under boost 0 or invincibility.
     */
    public static final void attack(Unit target, Unit trail) {
        if (target.state == 0) {
            if (!GameEngine.hasBoost(0)) {
                target.setState(5);
            }
            trail.heading = (trail.heading + 256) % 512;
            int roll;
            if ((roll = GameEngine.randInt(5)) == 0) {
                trail.heading = (trail.heading + 25) % 512;
            } else if (roll == 1) {
                trail.heading = (512 + trail.heading - 25) % 512;
            }
            Renderer.spawn(false, ObjectNode.gridX(target.position) - 22 + GameEngine.randInt(44), ObjectNode.gridY(trail.position) - trail.yPos, 2, trail.heading, trail.heading + 8, 100 + GameEngine.randInt(50));
        }
        trail.dirty = false;
        applyDamage(true, 3, false);
        // Regen stays off for `hitCooldown` plus the usual 250 ms.
        regenTick = GameEngine.now() + hitCooldown;
        if (GameEngine.tutorialStep == 0) {
            GameEngine.playSound(153, -1, false);
        }
    }

    /**
     * Only flagged trails knock units back, never their owner, and never a unit already in hit
     * state 14 or 55. The trail is used up and the unit gets 50 boosted points.
     */
    public static final void pushBack(Unit unit, Unit trail) {
        if (trail.flagged && unit.id != trail.ownerId && unit.state != 14 && unit.state != 55) {
            unit.yPos = 0;
            unit.setState(14);
            spawnScore(50, unit.position, unit.yPos + 42, true);
            trail.destroy(false);
            Renderer.spawn(null, true, ObjectNode.gridX(unit.position), ObjectNode.gridY(unit.position) - unit.yPos - 28, 2, 2, 4, 300);
        }
    }

    public final int ticksSinceState() {
        return GameEngine.now() - this.stateStart;
    }

    /**
     * Returns the first type 1 unit in list order that has been in range and whose id is not `i`,
     * or null.
     */
    public static final Unit findOther(int i) {
        for (ObjectNode node = head; node != null; node = node.getNextAlive()) {
            Unit unit;
            if (node.type == 1 && (unit = (Unit) node).id != i && unit.inRangeSince != -1) {
                return unit;
            }
        }
        return null;
    }

    public final boolean isDirty() {
        return true;
    }

    /**
     * Size by type: type 7 gets `TRAIL_SIZE`, type 0 `PLAYER_SIZE`, every other type `UNIT_SIZE`.
     */
    public final long getSize() {
        if (this.type == 7) {
            return TRAIL_SIZE;
        }
        if (this.type == 0) {
            return PLAYER_SIZE;
        }
        return UNIT_SIZE;
    }

    // Runs when the node is added (ObjectNode.activate): the start state and counters of its type.
    public final void onActivate() {
        this.dirty = false;
        // Per-object random value. `poisonPhase` uses it as a phase offset, and `circlePhase` uses
        // it to pick the turning direction.
        this.seed = GameEngine.randInt(Integer.MAX_VALUE);
        switch (type) {
            case 0:
                this.dirty = true;
                setState(0);
                return;
            case 1:
                this.dirty = true;
                this.flagged = false;
                spawnedCount++;
                setState(10);
                return;
            case 7:
                this.dirty = true;
                trailCount++;
                this.speed = TRAIL_SPEED;
                setState(65);
                this.yPos = 38;
                return;
            case 8:
                setKind(GameEngine.bossKinds[GameEngine.bossKind]);
                // Level 18 starts the boss in state 20 (`waitIdle`); other levels use the base
                // state of the boss kind. Any boss raises the alert, which turns on the easy-mode
                // scaling in `runWave` and `applyDamage`.
                setState(GameEngine.levelNo == 18 ? 20 : (int) GameEngine.bossStates[GameEngine.bossKind]);
                resetSlots(false, -1);
                waveTick = 0;
                this.spawnCount = 0;
                if (this.state == 22 || this.state == 23) {
                    GameEngine.showHint(this.position);
                }
                GameEngine.alertRaised = true;
                return;
            case 9:
                setState(80);
                return;
            case 10:
            case 11:
                setState(81);
                return;
            case 12:
                setState(100);
                return;
            case 13:
                propCount++;
                setState(100);
                setKind(1);
                GameEngine.alertRaised = true;
                return;
            case 14:
                propCount++;
                this.speed = -PROP_SPEED * 9 / 6;
                setState(100);
                GameEngine.alertRaised = true;
                return;
            case 15:
                setState(110);
                flyerCount++;
                return;
            case 16:
                setKind(GameEngine.extraKinds[GameEngine.bossKind]);
                this.speed = EXTRA_SPEED;
                // In the tutorial, before its lane was used, the node gets slot 9, which
                // `resolveHits` checks for tutorial lane 9.
                if (GameEngine.tutorialStep != 0 && !GameEngine.tutorialLaneUsed) {
                    addSlot(9);
                    GameEngine.tutorialHint = true;
                } else {
                    scheduleAction();
                }
                setState(114);
                return;
            case 17:
                setKind(1);
                // A new gauge starts empty: level, target and fill are all 0.
                GameEngine.gaugeLevel = 0;
                GameEngine.gaugeTarget = GameEngine.gaugeLevel;
                GameEngine.gaugeFill = 0;
                setState(115);
                return;
            case 18:
                this.dirty = false;
                setState(117);
                return;
            default:
                setKind(8);
                setState(70);
                return;
        }
    }

    /**
     * `unitCount` counts the units in stun states 13 and 54; entering one raises it and leaving
     * one lowers it. A unit's first stun while another unit is already stunned pays 100 points and
     * sets flag 4. For example, with A in 13 (count 1), B entering 54 makes the count 2 and B's
     * `visits` 1.
     */
    public final void setState(int i) {
        int before = unitCount;
        int previous = this.state;
        this.state = i;
        this.stateTicks = 0;
        this.stateStart = GameEngine.now();
        if (this.state == 13 || this.state == 54) {
            unitCount++;
            this.visits++;
        }
        if (previous == 13 || previous == 54) {
            unitCount--;
        }
        if (this.visits == 1 && unitCount > 1 && unitCount > before) {
            spawnScore(100, this.position, this.yPos + 42, true);
            addFlag(4);
        }
        // The hit and kill states clear the unit's slots.
        if (i == 52 || i == 14 || i == 55 || i == 59 || i == 56) {
            resetSlots(true, this.type);
        }
    }

    public final void update() {
        // The first frame in range stamps inRangeSince with the time. Outside the tutorial it also
        // schedules one action per sequence step.
        if (this.inRangeSince == -1 && (this.type == 1 || this.type == 15) && inRange()) {
            this.inRangeSince = GameEngine.now();
            if (GameEngine.tutorialStep == 0) {
                for (int remaining = this.sequence; remaining > 0; remaining--) {
                    scheduleAction();
                }
            }
        }
        int previous = this.state;
        switch (this.state) {
            case 0:
                idleUpdate();
                break;
            case 1:
                walkLeft();
                break;
            case 2:
                walkRight();
                break;
            case 3:
                attackHold();
                break;
            case 4:
                lanePick();
                break;
            case 5:
                slowWalk();
                break;
            case 6:
                turnAround();
                break;
            case 7:
                fastWalk();
                break;
            case 10:
                approachPhase();
                break;
            case 11:
                waitPhase();
                break;
            case 12:
                activePhase();
                break;
            case 13:
                moveTimed(5000, true, false);
                break;
            case 14:
            case 55:
                hitPhase();
                break;
            case 15:
                stopPhase();
                break;
            case 20:
                waitIdle();
                break;
            case 21:
                GameEngine.advanceBoss();
                break;
            case 22:
                attackPhase(true);
                break;
            case 23:
                GameEngine.advanceBoss();
                attackPhase(false);
                break;
            case 24:
                ambushPhase();
                break;
            case 25:
                deathPhase();
                break;
            case 50:
                pushPhase();
                break;
            case 51:
            case 53:
                jumpPhase();
                break;
            case 52:
                retreatPhase();
                break;
            case 54:
                moveTimed(10000, false, false);
                break;
            case 56:
                fallPhase();
                break;
            case 57:
                riseLate();
                break;
            case 58:
                retreat();
                break;
            case 59:
                moveTimed(2000, false, true);
                break;
            case 65:
                dashPhase();
                break;
            case 70:
                poisonPhase();
                break;
            case 71:
                pickupPhase();
                break;
            case 80:
                orbitPhase();
                break;
            case 81:
                symbolPhase();
                break;
            case 110:
                flyPhase();
                break;
            case 111:
                tailPhase();
                break;
            case 112:
                hoverPhase();
                break;
            case 113:
                wakePhase();
                break;
            case 114:
                circlePhase();
                break;
            case 115:
                gaugePhase();
                break;
            case 116:
                driftPhase();
                break;
            case 117:
                scoreTextPhase();
                break;
            case 118:
                turnPhase();
                break;
            case 120:
                sleepPhase();
                break;
            default:
                break;
        }
        // A frame that changed state does not count, so the first frame in a new state sees
        // `stateTicks` 0; `activePhase` relies on this to fire only once.
        if (previous == this.state) {
            this.stateTicks++;
        }
    }

    /**
     * After a hit tap, the player turns when its side is ahead in taps; otherwise it goes to state
     * 3 to face the busiest lane. Without a pending tap it idles.
     */
    private final void idleUpdate() {
        if (pendingTick != -1) {
            pendingTick = -1;
            // This parses as facingRight ? playerLeads() : (enemyLeads() && tapCounts[1] == 0).
            // The zero check applies only when facing left.
            if (GameEngine.facingRight ? playerLeads() : enemyLeads() && tapCounts[1] == 0) {
                enterWalk();
                return;
            }
            setState(3);
            return;
        }
        chooseIdle();
    }

    /**
     * State 6 moves to the other side after 100 ms, or on the next frame while a tap is pending.
     */
    private void enterWalk() {
        GameEngine.beginTurn();
        GameEngine.scheduleTurn(3);
        setState(6);
    }

    /**
     * On each call there is a 1 in 50 chance of flipping `idleFlip` and doing nothing else.
     * Otherwise a move is chosen only on every 40th frame. `leads` means lane 0 has more units
     * than the rest together. `spread` means it does not lead while other lanes are used or the
     * level is a boss level.
     */
    private void chooseIdle() {
        boolean leads = laneCounts[0] > laneCounts[1] + laneCounts[2] + laneCounts[3];
        boolean spread = !leads
                && (GameEngine.isBossLevel() || laneCounts[2] > 0 || laneCounts[3] > 0 || laneCounts[1] > 0);
        if (GameEngine.randInt(50) == 0) {
            GameEngine.idleFlip = !GameEngine.idleFlip;
            return;
        }
        if (GameEngine.frameCount % 40 == 0) {
            if (GameEngine.idleFlip) {
                if (GameEngine.facingRight) {
                    if (GameEngine.lastFacingRight) {
                        if (leads) {
                            setState(6);
                            return;
                        }
                        setState(2);
                        return;
                    }
                    if (!GameEngine.isBossLevel()) {
                        GameEngine.setPose(3);
                    }
                    setState(1);
                    return;
                }
                if (GameEngine.lastFacingRight) {
                    if (!GameEngine.isBossLevel()) {
                        GameEngine.setPose(3);
                    }
                    setState(1);
                    return;
                }
                if (spread) {
                    setState(6);
                    return;
                }
                setState(2);
                return;
            }
            if (GameEngine.facingRight) {
                if (!GameEngine.lastFacingRight) {
                    if (leads) {
                        setState(6);
                        return;
                    }
                    setState(1);
                    return;
                }
            } else if (GameEngine.lastFacingRight) {
                if (spread) {
                    setState(6);
                    return;
                }
                setState(1);
                return;
            }
            setState(2);
        }
    }

    /**
     * Steps after 100 ms, or at once while a tap is pending. The step angle depends on facing, and
     * `lastFacingRight` is then set to the current facing.
     */
    private final void walkLeft() {
        int wait = tapPending() ? 0 : 100;
        if (ticksSinceState() > wait) {
            int angle = GameEngine.facingRight ? 38 : 294;
            setPositionRaw(GameEngine.step(this.position, angle, WALK_STEP));
            GameEngine.lastFacingRight = GameEngine.facingRight;
            setState(0);
        }
    }

    /**
     * Mirror of `walkLeft`: it steps the other way and sets `lastFacingRight` to the opposite of
     * the facing.
     */
    private final void walkRight() {
        int wait = tapPending() ? 0 : 100;
        if (ticksSinceState() > wait) {
            int angle = GameEngine.facingRight ? 294 : 38;
            setPositionRaw(GameEngine.step(this.position, angle, WALK_STEP));
            setState(0);
            GameEngine.lastFacingRight = !GameEngine.facingRight;
        }
    }

    private final void turnAround() {
        int wait = tapPending() ? 0 : 100;
        if (ticksSinceState() > wait) {
            crossLane();
        }
    }

    /**
     * Steps across, flips the facing and enters state 7, which returns to idle after 100 ms.
     */
    private void crossLane() {
        int angle = GameEngine.facingRight ? 474 : 730;
        setPositionRaw(GameEngine.step(this.position, angle, WALK_STEP));
        GameEngine.facingRight = !GameEngine.facingRight;
        setState(7);
    }

    private static boolean tapPending() {
        if (pendingTick != -1) {
            return true;
        }
        return false;
    }

    private final void fastWalk() {
        waitFor(tapPending() ? 0 : 100);
    }

    private final void slowWalk() {
        waitFor(tapPending() ? 0 : 300);
    }

    /**
     * After 100 ms, the player faces the lane with the most taps. Lanes are scanned from 3 down
     * with a strict comparison, so a tie goes to the higher index already found. For example,
     * counts {2, 0, 2, 0} give lane 2, and all zeros give lane 1.
     */
    private final void attackHold() {
        if (ticksSinceState() > 100) {
            int best = 0;
            int bestLane = 1;
            for (int laneIndex = 3; laneIndex >= 0; laneIndex--) {
                int count;
                if ((count = tapCounts[laneIndex]) > best) {
                    bestLane = laneIndex;
                    best = count;
                }
            }
            faceLane(bestLane);
            setState(4);
        }
    }

    /**
     * Picks the pose from lane and facing; a lane outside 0 to 3 keeps pose 2.
     */
    public static final void faceLane(int i) {
        int pose = 2;
        GameEngine.poseSpeed = 50;
        if (GameEngine.facingRight) {
            switch (i) {
                case 0:
                    pose = 0;
                    break;
                case 1:
                    pose = 4;
                    break;
                case 2:
                    pose = 3;
                    break;
                case 3:
                    pose = 1;
                    break;
                default:
                    break;
            }
        } else {
            switch (i) {
                case 0:
                    pose = 4;
                    break;
                case 1:
                    pose = 0;
                    break;
                case 2:
                    pose = 0;
                    break;
                case 3:
                    pose = 4;
                    break;
                default:
                    break;
            }
        }
        GameEngine.setPose(pose);
    }

    /**
     * State 4 holds the aim pose for 800 ms, then restores pose speed 100.
     */
    private final void lanePick() {
        if (waitFor(800)) {
            GameEngine.poseSpeed = 100;
        }
    }

    /**
     * Returns true on the frame it leaves the state, to idle or to the engine's next idle state.
     */
    private boolean waitFor(int i) {
        if (ticksSinceState() > i) {
            if (GameEngine.shouldIdle()) {
                setState(0);
            } else {
                setState(GameEngine.nextIdleState());
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the unit toward the aim point, or away when exiting, at twice its speed under boost 1;
     * a step off the map is skipped. It stops to wait (state 11) once the aim point is within
     * `range`. It also stops early when inside the bounds and more than three quarters of
     * `minWait` has passed since the last shot. An exiting unit that leaves range pays 100 points,
     * sets flag 6 and is destroyed.
     */
    private final void approachPhase() {
        checkExit();
        if (exiting && !inRange()) {
            int height = yPos + 42;
            spawnScore(100, position, height, true);
            addFlag(6);
            destroy(false);
        }
        if (!exiting && hasTarget(range)) {
            minWait = minHold;
            waitRange = holdRange;
            setState(11);
            return;
        }
        if (!exiting && GameEngine.now() - lastShot > minWait * 3 / 4 && ObjectNode.isInBounds(position, -MARGIN)) {
            setState(11);
            return;
        }
        long direction = GameEngine.diff(GameEngine.aim, position);
        if (exiting) {
            direction = -direction;
        }
        long move = GameEngine.scale(direction, GameEngine.hasBoost(1) ? speed * 2 : speed);
        long next;
        if (ObjectNode.isOnMap(next = GameEngine.add(position, move))) {
            setPositionRaw(next);
        }
    }

    /**
     * A bonus unit leaves only when every spawned unit is a bonus unit and it has been in range
     * for more than 2 s.
     */
    private final void checkExit() {
        if (bonusFlag && !exiting && bonusUnitCount == spawnedCount && inRangeSince != -1 && GameEngine.now() - inRangeSince > 2000) {
            exiting = true;
        }
    }

    /**
     * Fires (state 12) once a random wait of `minWait` to `minWait + waitRange` has passed since
     * the last shot; boost 1 doubles it. A flagged unit leaves after 15 s. A flagged unit with no
     * in-range partner restarts its wait. `holdSpawns` keeps it waiting.
     */
    private final void waitPhase() {
        checkExit();
        if (exiting) {
            setState(10);
            return;
        }
        int wait = minWait + GameEngine.randInt(waitRange);
        if (GameEngine.hasBoost(1)) {
            wait <<= 1;
        }
        if (GameEngine.now() - lastShot > wait) {
            if (flagged) {
                if (flagged && GameEngine.now() - lastVisit > 15000) {
                    flagged = false;
                    exiting = true;
                    return;
                }
                if (findOther(id) == null) {
                    setState(11);
                    return;
                }
            }
            if (!GameEngine.holdSpawns) {
                setState(12);
            }
        }
    }

    /**
     * Fires on the first frame only (`stateTicks` 0) and moves to state 50 after 100 ms.
     */
    private final void activePhase() {
        checkExit();
        if (stateTicks == 0) {
            spawnTrail();
        }
        if (ticksSinceState() > 100) {
            setState(50);
        }
    }

    /**
     * Animates the height: it rises from 0 to 28 over 500 ms, bobs around 28 with sine amplitude
     * 5, then falls back to 0 over the last 200 ms. For 5000 ms that is rise to 500, bob to 4800,
     * fall to 5000. Afterwards `removeAfter` leads to hit state 14; otherwise the unit waits, or
     * approaches if exiting.
     */
    private final void moveTimed(int duration, boolean reschedule, boolean removeAfter) {
        int fadeStart = duration - 200;
        int elapsed;
        if ((elapsed = ticksSinceState()) < 500) {
            yPos = 28 * elapsed / 500;
            return;
        }
        if (elapsed > 500 && elapsed <= fadeStart) {
            yPos = 28 + AppTHQTemplate.scaleSine((elapsed - 500) / 4, 5);
            return;
        }
        if (elapsed > fadeStart && elapsed <= duration) {
            yPos = 28 * (200 - (elapsed - fadeStart)) / 200;
            return;
        }
        if (elapsed > duration) {
            yPos = 0;
            int nextState;
            if (removeAfter) {
                Renderer.removeByUid(effectUid);
                nextState = 14;
            } else {
                nextState = exiting ? 10 : 11;
            }
            setState(nextState);
            if (reschedule) {
                scheduleAction();
            }
        }
    }

    /**
     * The unit blinks on alternate frames after 500 ms, and drops its item and is destroyed after
     * 1 s.
     */
    private final void hitPhase() {
        int elapsed = ticksSinceState();
        visible = elapsed < 500 || GameEngine.frameCount % 2 != 0;
        if (elapsed > 1000) {
            GameEngine.spawnDrop(origin, position, -1);
            destroy(false);
        }
    }

    private final void fallPhase() {
        if (ticksSinceState() > 800) {
            setState(57);
        }
    }

    /**
     * After 3.5 s the unit comes back as kind 3 with a new action and enters state 58.
     */
    private final void riseLate() {
        if (ticksSinceState() > 3500) {
            setKind(3);
            scheduleAction();
            visible = true;
            setState(58);
        }
    }

    private final void retreat() {
        if (ticksSinceState() >= 1000) {
            visible = true;
            setState(10);
            // A lastShot set up to 1 s in the future delays the unit's next early stop and shot.
            lastShot = GameEngine.now() + GameEngine.randInt(1000);
        }
    }

    /**
     * Moves away from the aim point. Leaving the bounds switches to state 52, which keeps moving
     * away until the map edge destroys the unit. Passing `BOARD_OFFSET` from the aim point
     * switches to jump state 53 with a new action.
     */
    private final void stopPhase() {
        if (!moveAlongLane()) {
            return;
        }
        if (!ObjectNode.isInBounds(position, -MARGIN)) {
            setState(52);
            return;
        }
        if (!GameEngine.withinDistance(GameEngine.diff(position, GameEngine.aim), BOARD_OFFSET)) {
            setState(53);
            scheduleAction();
            return;
        }
    }

    private void retreatPhase() {
        moveAlongLane();
    }

    /**
     * Returns false when the step would leave the map, in which case the unit is destroyed.
     */
    private boolean moveAlongLane() {
        long direction = GameEngine.diff(position, GameEngine.aim);
        long move = GameEngine.scale(direction, 8);
        long next;
        if (ObjectNode.isOnMap(next = GameEngine.add(position, move))) {
            setPositionRaw(next);
            return true;
        }
        destroy(false);
        return false;
    }

    /**
     * After 500 ms (1000 ms under boost 1), a unit with the aim point in range waits again or,
     * with chance 1 in 3, jumps. Otherwise it approaches again.
     */
    private final void pushPhase() {
        if (exiting) {
            setState(10);
            return;
        }
        if (ticksSinceState() > (GameEngine.hasBoost(1) ? 1000 : 500)) {
            if (hasTarget(range)) {
                if (GameEngine.randInt(3) == 0) {
                    setState(51);
                    return;
                }
                setState(11);
                return;
            }
            setState(10);
        }
    }

    private final void jumpPhase() {
        if (ticksSinceState() > 300) {
            setState(11);
        }
        // This moves along diff(position, aim), the opposite of approachPhase's approach vector. The move
        // still happens on the frame that switches to 11.
        long direction = GameEngine.diff(position, GameEngine.aim);
        long move = GameEngine.scale(direction, 120);
        long next;
        if (ObjectNode.isOnMap(next = GameEngine.add(position, move))) {
            setPositionRaw(next);
        }
    }

    /**
     * Fires a type 7 trail from beside the unit. Unflagged units aim at the player. Flagged units
     * aim at another in-range unit, and fall back to the player when there is none; with a partner
     * the side offset follows the quarter of the direction to it.
     */
    private final void spawnTrail() {
        int direction = lane;
        ObjectNode other;
        if (flagged && (other = findOther(id)) != null) {
            direction = GameEngine.toIndex(GameEngine.diff(other.position, position)) / 128 % 4;
        }
        long target;
        if (flagged) {
            ObjectNode partner;
            target = (partner = findOther(id)) == null ? GameEngine.playerUnit.position : partner.position;
        } else {
            target = GameEngine.playerUnit.position;
        }
        int offset;
        switch (direction) {
            case 0:
                offset = 5;
                break;
            case 1:
                offset = -5;
                break;
            case 2:
                offset = -11;
                break;
            default:
                offset = 11;
                break;
        }
        long start = GameEngine.makePos(GameEngine.unpackX(position) + ObjectNode.cellToWorld(offset), GameEngine.unpackY(position));
        // The angle is scaled by 512 so it can be snapped to fine steps. `stepSize` 13107 gives
        // about 20 directions per turn of 262144, and 4369 gives about 60.
        int angle = 512 * GameEngine.toIndex(GameEngine.diff(target, start));
        int stepSize = flagged ? 4369 : 13107;
        int remainder;
        int snapped;
        // snap the firing angle to the nearest allowed step
        if ((remainder = (angle - 6656) % stepSize) < stepSize / 2) {
            snapped = angle - remainder;
        } else {
            snapped = angle + (stepSize - remainder);
        }
        if (!flagged && range > RANGE_LEVELS[0]) {
            int roll;
            if ((roll = GameEngine.randInt(15)) == 0) {
                // Unflagged units whose range exceeds RANGE_LEVELS[0] occasionally shift one step either
                // way. 262144 is 512 * 512, one full turn in these units.
                snapped = (snapped + stepSize) % 262144;
            } else if (roll == 1) {
                snapped = (262144 + snapped - stepSize) % 262144;
            }
        }
        long spawnPos = start;
        Unit trail;
        (trail = new Unit(7)).ownerId = id;
        trail.heading = snapped / 512;
        trail.flagged = flagged;
        // The trail is positioned only when the spawn point is on the map.
        if (ObjectNode.isOnMap(spawnPos)) {
            trail.setPosition(spawnPos);
        }
        faceLane(direction);
        lastShot = GameEngine.now();
    }

    /**
     * The trail moves along its heading unless another node occupies the next spot; a free step
     * off the map destroys it. Headings from 300 to 468 switch to state 66 once the trail's drawn
     * Y passes 13 above the layout edge, saving the height in `lastY`.
     */
    private final void dashPhase() {
        long next = GameEngine.step(position, heading, speed);
        if (!isOccupiedByOther(id, next)) {
            if (ObjectNode.isOnMap(next)) {
                setPositionRaw(next);
            } else {
                destroy(false);
            }
        }
        if (heading > 299 && heading < 469) {
            int edge = GameEngine.laneLayout[GameEngine.layoutIndex * 2 + 1] * 320 / 100;
            if (ObjectNode.gridY(position) - yPos < edge - 13) {
                setState(66);
                lastY = yPos;
            }
        }
    }

    /**
     * Bobs with a phase from `seed` and is destroyed after 20 s.
     */
    private final void poisonPhase() {
        int elapsed;
        if ((elapsed = ticksSinceState()) >= 20000) {
            destroy(false);
        }
        yPos = AppTHQTemplate.scaleSine((seed + elapsed / 6) % 256, 17);
    }

    /**
     * Moves toward the player by `scale(direction, 5)` and eases the height halfway to 34 each
     * frame. Within `PICKUP_RANGE` it collects item `type - 2` and is removed.
     */
    private final void pickupPhase() {
        long direction;
        if (GameEngine.withinDistance(direction = GameEngine.diff(GameEngine.playerUnit.position, position), PICKUP_RANGE)) {
            int item = type - 2;
            GameEngine.collectItem(item);
            destroy(false);
            return;
        }
        long move = GameEngine.scale(direction, 5);
        setPositionRaw(GameEngine.add(position, move));
        yPos = (yPos + 34) / 2;
    }

    /**
     * Ends the boss once its energy is gone. Otherwise it keeps the boss timer and the special
     * slot current. Under `mayAttack` it may start an ambush (state 24), and boss kind 5 also
     * summons a bolt. For example, a rate of 30 attacks on every 50th frame.
     */
    private final void attackPhase(boolean mayAttack) {
        if (energy <= 0) {
            finishPhase();
            return;
        }
        runBossTimer();
        applySpecial(GameEngine.bossTimer != -1 && stage > 0);
        // An attack starts on frames divisible by the boss's rate * 100 / 60. The damage is queued
        // in damageQueued.
        if (mayAttack && GameEngine.frameCount % (GameEngine.bossAttackRates[GameEngine.bossKind] * 100 / 60) == 0) {
            damageQueued = true;
            GameEngine.setPose(4);
            setState(24);
            if (GameEngine.bossKind == 5) {
                summonPhase();
            }
        }
    }

    /**
     * Draws a linked effect from the boss's offset point for its kind to 34 above the player.
     */
    private static void summonPhase() {
        int fromX = ObjectNode.gridX(GameEngine.bossUnit.position) + GameEngine.bossOffsets[GameEngine.bossKind * 2];
        int fromY = ObjectNode.gridY(GameEngine.bossUnit.position) + GameEngine.bossOffsets[GameEngine.bossKind * 2 + 1];
        int toX = ObjectNode.gridX(GameEngine.playerUnit.position);
        int toY = ObjectNode.gridY(GameEngine.playerUnit.position) - 34;
        Renderer.spawnLinked(GameEngine.playerUnit, fromX, fromY, toX, toY, 3);
        Renderer.spawn(null, false, fromX, fromY, 3, 3, 3, 1000);
    }

    private static void runBossTimer() {
        int currentTime = GameEngine.now();
        // Outside the tutorial the boss timer runs out after 10 s and shows the hint. It
        // restarts only while waveTick is 0.
        if (GameEngine.tutorialStep == 0 && GameEngine.bossTimer != -1 && currentTime - GameEngine.bossTimer > 10000) {
            GameEngine.bossTimer = -1;
            GameEngine.showHint(GameEngine.bossUnit.position);
        }
        if (waveTick == 0 && GameEngine.bossTimer == -1) {
            GameEngine.bossTimer = GameEngine.now();
        }
    }

    /**
     * Puts the boss to sleep in state 120, ends a bonus stage's waves, pays the burst score and
     * drops its slots. `update` then runs `sleepPhase`, so this does not repeat.
     */
    private void finishPhase() {
        if (state != 120) {
            setState(120);
        }
        if (GameEngine.isBonusStage()) {
            waveDone = true;
        }
        spawnBurst(position, yPos);
        releaseSlots(false);
    }

    /**
     * Destroyed 1 s later, and blinks while the boss state is 25.
     */
    private final void sleepPhase() {
        if (ticksSinceState() > 1000) {
            destroy(false);
        }
        visible = GameEngine.bossState() != 25 || GameEngine.frameCount % 2 != 0;
    }

    /**
     * Waits 104 frame delays before state 21.
     */
    private final void waitIdle() {
        if (ticksSinceState() > 104 * AppTHQTemplate.frameDelay) {
            setState(21);
        }
    }

    /**
     * When energy reaches exactly 0, the boss enters state 119 once; setting energy to -1 keeps
     * this branch from running again. Until then it sheds sparks every 6th frame, sized by the
     * energy lost so far.
     */
    private void deathPhase() {
        if (energy == 0) {
            if (GameEngine.isBonusStage()) {
                waveDone = true;
            }
            energy = -1;
            setState(119);
            spawnBurst(position, yPos);
            GameEngine.playSound(151, -1, true);
            return;
        }
        if (GameEngine.frameCount % 6 == 0) {
            Renderer.spawn(false, ObjectNode.gridX(position), ObjectNode.gridY(position) - GameEngine.randInt(GameEngine.bossHeight - GameEngine.bossHeight / 4), (maxEnergy - energy) / 4, 128, 384, 200);
        }
        applySpecial(stage > 0);
    }

    /**
     * Pays 500 points per level number, so 2000 on level 4 before multipliers, placed three
     * quarters of the boss height up.
     */
    private static void spawnBurst(long pos, int height) {
        spawnScore(500 * GameEngine.levelNo, pos, height + GameEngine.bossHeight * 3 / 4, true);
    }

    private final void ambushPhase() {
        if (energy <= 0) {
            finishPhase();
            return;
        }
        // Damage queued by attackPhase lands once, 300 ms into the ambush, and damageQueued is then
        // cleared.
        if (ticksSinceState() > 300) {
            flushAlert();
        }
        byte nextState;
        if ((nextState = GameEngine.bossStates[GameEngine.bossKind]) == 22 || nextState == 23) {
            runBossTimer();
            applySpecial(GameEngine.bossTimer != -1 && stage > 0);
        }
        // The ambush ends after `bossFrames + 1` frame delays minus 60 ms. It applies any
        // still-queued damage and returns the boss to its base state.
        if (ticksSinceState() >= (GameEngine.bossFrames + 1) * AppTHQTemplate.frameDelay - 60) {
            flushAlert();
            setState(nextState);
        }
    }

    /**
     * Keeps queued damage from landing twice, since it is checked both at 300 ms and at the end.
     */
    private static void flushAlert() {
        if (damageQueued) {
            applyDamage(true, GameEngine.bossDamage[GameEngine.bossKind], true);
            damageQueued = false;
        }
    }

    private final void wakePhase() {
        applySpecial(stage > 0);
    }

    /**
     * Keeps slot 1 present only while `showSpecial` is true; otherwise the slots are reset.
     */
    private void applySpecial(boolean showSpecial) {
        boolean hasSpecial = hasSlotValue(1);
        if (showSpecial) {
            if (!hasSpecial) {
                addSlot(1);
                return;
            }
        } else if (hasSpecial) {
            resetSlots(true, type);
        }
    }

    /**
     * Fills the gauge one step per frame up to `gaugeTarget * 119 / 10`, then sets the level to
     * the target. For example, target 5 stops at fill 59. Reaching level 10 plays a sound.
     */
    private final void gaugePhase() {
        applySpecial(stage > 0 && GameEngine.gaugeLevel < 10);
        if (GameEngine.gaugeLevel != GameEngine.gaugeTarget) {
            int limit = GameEngine.gaugeTarget * 119 / 10;
            if (GameEngine.gaugeFill >= limit) {
                GameEngine.gaugeFill = limit;
                GameEngine.gaugeLevel = GameEngine.gaugeTarget;
                if (GameEngine.gaugeLevel == 10) {
                    GameEngine.playSound(152, -1, true);
                    return;
                }
            } else {
                GameEngine.gaugeFill++;
                GameEngine.gaugeChanged = true;
            }
        }
    }

    private final void driftPhase() {
        // A unit is removed once it is outside the bounds with margin 82. Type 14 moves left at
        // 1.5 times PROP_SPEED.
        if (!ObjectNode.isInBounds(this.position, 82)) {
            destroy(false);
            return;
        }
        long next;
        if (ObjectNode.isOnMap(next = GameEngine.makePos(GameEngine.unpackX(this.position) + this.speed, GameEngine.unpackY(this.position)))) {
            setPositionRaw(next);
        }
    }

    /**
     * After 1 s the object homes in on the player. Its move adds a sideways part of five eighths
     * to the direct part, and `seed` decides the turning direction. Within `cellToWorld(14)` it is
     * destroyed: boss kind 1 shows an effect on the player, kinds 3 and 6 fire one or three bolts
     * and damage the player. The height sinks to 34.
     */
    private final void circlePhase() {
        if (ticksSinceState() <= 1000) {
            return;
        }
        long direction;
        if (GameEngine.withinDistance(direction = GameEngine.diff(GameEngine.playerUnit.position, this.position), ObjectNode.cellToWorld(14))) {
            destroy(false);
            Renderer.spawn(null, true, ObjectNode.gridX(this.position), ObjectNode.gridY(this.position) - this.yPos, 2, 2, 4, 300);
            if (GameEngine.bossKind == 1) {
                Renderer.spawn(GameEngine.playerUnit, 0, 0, stage);
                Renderer.removeByUid(GameEngine.playerUnit.effectUid);
                return;
            }
            if (GameEngine.bossKind == 3 || GameEngine.bossKind == 6) {
                int playerX = ObjectNode.gridX(GameEngine.playerUnit.position);
                int playerY = ObjectNode.gridY(GameEngine.playerUnit.position) - 34;
                for (int shot = GameEngine.bossKind == 3 ? 0 : 2; shot >= 0; shot--) {
                    Renderer.spawnLinked(GameEngine.playerUnit, playerX + GameEngine.randInt(120), 0, playerX, playerY, 40);
                }
                applyDamage(true, GameEngine.bossDamage[GameEngine.bossKind], true);
            }
            return;
        }
        int reach;
        // Closer than `cellToWorld(44)` the smaller factor 44 is used, else 132.
        if (GameEngine.withinDistance(direction, ObjectNode.cellToWorld(44))) {
            reach = 44;
        } else {
            reach = 132;
        }
        // circle around the player, clockwise or counter-clockwise by seed
        long side;
        if (this.seed < 1073741823) {
            side = GameEngine.scale(GameEngine.makePos(GameEngine.unpackY(direction), -GameEngine.unpackX(direction)), reach * 5 / 8);
        } else {
            side = GameEngine.scale(GameEngine.makePos(-GameEngine.unpackY(direction), GameEngine.unpackX(direction)), reach * 5 / 8);
        }
        long move = GameEngine.add(GameEngine.scale(direction, reach), side);
        long next;
        if (ObjectNode.isOnMap(next = GameEngine.add(this.position, move))) {
            setPositionRaw(next);
        }
        if (this.yPos > 34) {
            this.yPos--;
        }
    }

    /**
     * Orbits the boss on an ellipse that grows over 500 ms to three quarters and one half of the
     * boss width. `spawnCount` shifts the start by a third of a turn each: 1 gives 170. The height
     * bobs around half the boss height.
     */
    private final void orbitPhase() {
        long center = GameEngine.bossUnit.position;
        int elapsed;
        int angle = (elapsed = ticksSinceState()) / 8 + spawnCount * 512 / AppTHQTemplate.max(1, 3);
        int growth;
        int radiusX = (growth = AppTHQTemplate.min(500, elapsed)) * ObjectNode.cellToWorld(GameEngine.bossWidth * 3 / 4) / 500;
        int radiusY = growth * ObjectNode.cellToWorld(GameEngine.bossWidth / 2) / 500;
        setPositionRaw(GameEngine.add(center, GameEngine.makePos(AppTHQTemplate.scaleSine(angle + 128, radiusX), AppTHQTemplate.scaleSine(angle, radiusY))));
        yPos = GameEngine.bossHeight / 2 + AppTHQTemplate.scaleSine(angle + elapsed / 45, GameEngine.bossHeight / 4);
    }

    /**
     * Rises 26 from `lastY` over 200 ms, then is destroyed.
     */
    private final void symbolPhase() {
        int elapsed;
        if ((elapsed = ticksSinceState()) > 200) {
            destroy(false);
        }
        yPos = lastY + elapsed * 26 / 200;
    }

    /**
     * Score text rises 13 above its packed start height over 1 s, then is destroyed.
     */
    private final void scoreTextPhase() {
        int elapsed;
        if ((elapsed = ticksSinceState()) > 1000) {
            destroy(false);
        }
        yPos = (timer & 0xffff) + elapsed * 13 / 1000;
    }

    /**
     * A stopped flyer picks its speed once: positive in the right half of the field, negative
     * otherwise, at least 4. It then flies until it leaves the map.
     */
    private void turnPhase() {
        if (speed == 0) {
            speed = (GameEngine.unpackX(position) > GameEngine.minX + GameEngine.fieldWidth / 2 ? 1 : -1) * AppTHQTemplate.max(4, ObjectNode.cellToWorld(14));
        }
        flyStep();
    }

    /**
     * True when the aim point lies within `i` cells of this object.
     */
    private boolean hasTarget(int i) {
        return GameEngine.withinDistance(GameEngine.diff(GameEngine.aim, this.position), ObjectNode.cellToWorld(i));
    }

    /**
     * Adds one action symbol, chosen by `GameEngine.pickSymbol` from the kind and the first slot.
     */
    public final void scheduleAction() {
        addSlot(GameEngine.pickSymbol(kind, firstSlot()));
    }

    /**
     * This tests a point offset by RANGE_OFFSET and by the unit's height against the bounds with no
     * margin.
     */
    private boolean inRange() {
        return ObjectNode.isInBounds(GameEngine.add(this.position, RANGE_OFFSET - ObjectNode.cellToWorld(this.yPos)), 0);
    }

    /**
     * On level 16 a flyer starts its tail phase when horizontally within the boss width of the
     * boss. Elsewhere, after 3 s it has a 3 % chance per frame to do so, with a hover time of 2000
     * up to just under 5000 ms.
     */
    private void flyPhase() {
        if (GameEngine.levelNo == 16) {
            if (Math.abs(GameEngine.unpackX(GameEngine.bossUnit.position) - GameEngine.unpackX(position)) < ObjectNode.cellToWorld(GameEngine.bossWidth)) {
                setState(111);
            }
        } else if (ticksSinceState() > 3000 && GameEngine.randInt(100) < 3) {
            timer = 2000 + GameEngine.randInt(3000);
            setState(111);
            return;
        }
        accelerate();
        flyStep();
    }

    private void flyStep() {
        long next;
        if (ObjectNode.isOnMap(next = GameEngine.makePos(GameEngine.unpackX(position) + speed, GameEngine.unpackY(position)))) {
            setPositionRaw(next);
            return;
        }
        destroy(false);
    }

    /**
     * Slows until its speed magnitude is below 15, then hovers (state 112).
     */
    private void tailPhase() {
        if (Math.abs(speed) < 15) {
            setState(112);
            return;
        }
        decelerate();
        flyStep();
    }

    /**
     * Eases the speed from ±1 toward ±`flySpeed` over 1.5 s in the current direction. A speed of 0
     * is left unchanged.
     */
    private void accelerate() {
        if (speed < 0 && speed > -GameEngine.flySpeed) {
            speed = GameEngine.easeIn(-1, -GameEngine.flySpeed, ticksSinceState(), 1500);
            return;
        }
        if (speed > 0 && speed < GameEngine.flySpeed) {
            speed = GameEngine.easeIn(1, GameEngine.flySpeed, ticksSinceState(), 1500);
        }
    }

    /**
     * Eases from ±`flySpeed` down toward ±10 over 800 ms.
     */
    private void decelerate() {
        if (speed < 0) {
            speed = GameEngine.easeOut(-GameEngine.flySpeed, -10, ticksSinceState(), 800);
            return;
        }
        if (speed > 0) {
            speed = GameEngine.easeOut(GameEngine.flySpeed, 10, ticksSinceState(), 800);
        }
    }

    /**
     * On level 16 a hovering flyer restores one boss energy point every 16th frame, up to the
     * maximum, unless the boss is marked done (-1). Elsewhere it flies again after `timer` ms.
     */
    private void hoverPhase() {
        int elapsed = ticksSinceState();
        if (GameEngine.levelNo == 16) {
            if (energy != -1 && stateTicks % 16 == 0) {
                energy = AppTHQTemplate.clamp(energy + 1, 0, maxEnergy);
                GameEngine.energyChanged = true;
                return;
            }
        } else if (elapsed > timer) {
            setState(110);
        }
    }

    /**
     * Runs only once until `reset` clears `initialized`. It rebuilds the static tables and arrays
     * and calls the other state classes' init methods in a fixed order.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        SettingsStore.arm();
        RANGE_LEVELS = new int[]{61, 79, 101};
        SPEED_LEVELS = new int[]{140, 120, 100, 80, 60};
        StartupState.init();
        SharedState.init();
        GlobalState.init();
        CommonState.init();
        RuntimeState.init();
        SessionState.init();
        WorldState.init();
        InitGuardB.init();
        InitGuardA.init();
        LevelGuard.initOnce();
        TABLE_ROWS = new int[]{26, 25, 17, 30, 27, 27, 27, 23, 19, 10};
        laneBounds = new int[8];
        stalledUnits = new Unit[10];
        tapCounts = new int[4];
        laneCounts = new int[4];
        slotCounts = new byte[5];
        slotTimes = new int[5];
        lastTick = -1;
    }

    /**
     * Sets the tables and arrays to null, so `init` must run again before any method that indexes
     * them. `lastTick` becomes 0 here, while `init` sets it to -1.
     */
    public static void reset() {
        RANGE_LEVELS = null;
        SPEED_LEVELS = null;
        TABLE_ROWS = null;
        frozenClock = 0;
        holdSince = 0;
        holdDelay = 0;
        holdBase = 0;
        spawnedCount = 0;
        trailCount = 0;
        flyerCount = 0;
        propCount = 0;
        unitCount = 0;
        bonusUnitCount = 0;
        releaseCount = 0;
        idSeq = 0;
        waveTick = 0;
        laneBounds = null;
        stalledUnits = null;
        tapCounts = null;
        laneCounts = null;
        waveIndex = 0;
        waveTable = 0;
        waveRows = 0;
        slotCursor = 0;
        slotCounts = null;
        slotTimes = null;
        waveDone = false;
        difficulty = 0;
        damageQueued = false;
        bonus = false;
        maxHp = 0;
        hp = 0;
        displayHp = 0;
        hpTick = 0;
        regenTick = 0;
        hitCooldown = 0;
        maxEnergy = 0;
        energy = 0;
        displayEnergy = 0;
        energyTick = 0;
        messageTick = 0;
        combo = 0;
        message = null;
        flags = 0;
        lastComboTick = 0;
        comboStep = 0;
        lastAction = 0;
        stage = 0;
        stageTick = 0;
        stageText = null;
        lastStage = 0;
        pendingLane = 0;
        pendingTick = 0;
        actionLane = 0;
        lastTick = 0;
        initialized = false;
    }
}
