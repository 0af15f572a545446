/**
 * A fixed pool of 16 timed effect entries. Each entry packs its type, pool index and elapsed
 * milliseconds into one int. The spawn overloads pick a type code and call spawnInternal, which
 * fills the next free slot or, once full, may overwrite a reusable entry. advanceTime ticks every
 * live entry by the time since its last call. Expired entries are removed by shifting later ones
 * down, so the live entries always sit in pool[0..count). dispatch hands an entry to the
 * GameEngine handler for its type. reset must create the pool before any spawn, and nextRandom
 * supplies a seeded, repeatable sequence.
 */
public final class Renderer {
    public Unit target;
    /**
     * Bits 0-7 hold the type, bits 8-15 the pool index and bits 16-31 the elapsed milliseconds.
     */
    private int packedState;
    /**
     * Group tag matched by stopLayer; spawnAndActivate uses 1 and all other spawns use 0.
     */
    private byte layer;
    /**
     * Taken from spawnCounter at each init and matched by removeByUid.
     */
    public int uid;
    public int x;
    public int y;
    public int width;
    public int height;
    public int angle;
    public int duration;
    private static boolean armed = false;
    private static Renderer[] pool = null;
    /**
     * Number of live entries, which occupy pool[0..count).
     */
    private static int count = 0;
    private static int lastTick = 0;
    private static int seed = 0;
    /**
     * Grows by one at every init, so the value spawnInternal returns is the new entry's uid.
     */
    private static int spawnCounter = 0;
    public static boolean active = false;

    /**
     * Scrambles v with a fixed xor, multiply and add. The final mask clears the sign bit, so the
     * remainder in nextRandom is never negative.
     */
    private static int hash(int v) {
        return (v ^ 0xdeece66d) * -554899859 + 11 & 2147483647;
    }

    public static final void setSeed(int s) {
        seed = s;
    }

    /**
     * Advances seed by one before hashing, so the same setSeed value repeats the same sequence;
     * max must not be 0.
     */
    public static final int nextRandom(int max) {
        seed++;
        return hash(seed) % max;
    }

    private Renderer(int idx) {
        setIndex(idx);
    }

    private static final void createPool() {
        pool = new Renderer[16];
        for (int i = 0; i < 16; i++) {
            pool[i] = new Renderer(i);
        }
    }

    /**
     * Creates the pool only when it is missing. Live entries are dropped by zeroing count, and the
     * objects stay for reuse.
     */
    public static final void reset() {
        if (pool == null || pool[0] == null) {
            createPool();
        }
        count = 0;
        spawnCounter = 0;
        active = false;
    }

    /**
     * Drops the live entries but leaves spawnCounter and active as they are.
     */
    public static final void resetCount() {
        count = 0;
    }

    /**
     * Walks from the top down, because remove shifts only higher, already visited entries down, so
     * no entry is skipped or ticked twice. Example: lastTick 1000 and time 1033 add 33 to each
     * entry.
     */
    public static final void advanceTime(int time) {
        int delta = time - lastTick;
        for (int i = count; --i >= 0; ) {
            pool[i].tick(delta);
        }
        lastTick = time;
    }

    /**
     * Dispatch does not remove entries, so every matching entry stays live.
     */
    public static final void stopLayer(int targetLayer) {
        for (int i = count; --i >= 0; ) {
            Renderer p;
            if ((p = pool[i]).layer == targetLayer) {
                p.dispatch(false);
            }
        }
    }

    private static int spawnInternal(int type, Unit target, int x, int y,
                               int width, int height, int angle, int duration, int layer) {
        // When full, a reusable type (3, 7, 11) is dropped, while other types overwrite the
        // highest reusable entry. The method returns -1 when nothing could be placed.
        if (count >= 16) {
            if (isReusableType(type)) {
                return -1;
            }
            for (int i = count; --i >= 0; ) {
                if (pool[i].canReuse()) {
                    // init leaves the index bits alone, so the overwritten entry keeps its slot.
                    pool[i].init(target, type, x, y, width, height, angle, duration);
                    pool[i].layer = (byte)layer;
                    return spawnCounter;
                }
            }
            return -1;
        }
        pool[count].init(target, type, x, y, width, height, angle, duration);
        pool[count].layer = (byte)layer;
        pool[count].setIndex(count);
        count++;
        return spawnCounter;
    }

    /**
     * Restarts elapsed at 0 and assigns the next uid. Only type 2 links the target back to this
     * entry.
     */
    private void init(Unit target, int type, int x, int y,
            int width, int height, int angle, int duration) {
        setElapsed(0);
        setType(type);
        this.target = target;
        if (type == 2 && target != null) {
            target.renderer = this;
        }
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.angle = angle;
        this.duration = duration;
        this.uid = ++spawnCounter;
    }

    private void setElapsed(int v) {
        // Elapsed holds 0..65535; larger values lose their high bits in the shift.
        this.packedState = (this.packedState & 65535) | (v << 16);
    }

    private int getElapsed() {
        return this.packedState >>> 16;
    }

    private void setIndex(int v) {
        // -65281 clears bits 8-15 before the new index goes in, so the index must be 0..255.
        this.packedState = (this.packedState & -65281) | (v << 8);
    }

    private int getIndex() {
        return (this.packedState >> 8) & 255;
    }

    private void setType(int v) {
        // -256 clears the low byte; values above 255 would spill into the index bits.
        this.packedState = (this.packedState & -256) | v;
    }

    public final int getType() {
        return this.packedState & 255;
    }

    private boolean canReuse() {
        return isReusableType(getType());
    }

    /**
     * Only types 3, 7 and 11 may be overwritten when the pool is full.
     */
    private static boolean isReusableType(int type) {
        return type == 7 || type == 3 || type == 11;
    }

    private void remove() {
        // Unlinks the target (and the target's link back, if it is to this entry), shifts later
        // entries down in order, and parks the removed object just past the new count for reuse.
        int idx = getIndex();
        Renderer p;
        if ((p = pool[idx]).target != null) {
            if (p.target.renderer == p) {
                p.target.renderer = null;
            }
            p.target = null;
        }
        while (idx < count - 1) {
            pool[idx] = pool[idx + 1];
            pool[idx].setIndex(idx);
            idx++;
        }
        pool[idx] = p;
        pool[idx].setIndex(idx);
        count--;
    }

    public static final void removeByUid(int uid) {
        for (int i = count; --i >= 0; ) {
            if (pool[i].uid == uid) {
                pool[i].remove();
            }
        }
    }

    /**
     * Type 9 never expires, so it stays until resetCount, reset or removeByUid removes it.
     */
    private boolean hasExpiry() {
        return getType() != 9;
    }

    /**
     * Types 2 and 10 use their own duration field, which must be nonzero for getProgress; the
     * other types have fixed lengths in milliseconds.
     */
    private int getDuration() {
        switch (getType()) {
            case 10:
            case 2:
                return duration;
            case 8:
                return 1500;
            case 7:
                return 800;
            case 6:
                return 1000;
            case 11:
            case 5:
            case 3:
                return 700;
            case 1:
                return 700;
            case 4:
                return 3000;
            default:
                return 1000;
        }
    }

    /**
     * Scales elapsed time to 0..1023 of the duration. Example: a type 8 entry (1500 ms) at 750 ms
     * elapsed gives 750 * 1024 / 1500 = 512.
     */
    public final int getProgress() {
        int v;
        if ((v = ((this.packedState >> 16) << 10) / getDuration()) > 1023) {
            return 1023;
        }
        return v;
    }

    /**
     * An entry expires once its new elapsed time passes its duration. The setElapsed after remove
     * writes only to the parked object, which init overwrites before reuse.
     */
    private void tick(int dt) {
        int newElapsed = getElapsed() + dt;
        int type = getType();
        if (hasExpiry() && newElapsed > getDuration()) {
            // An expiring type 5 spawns a type 8 at the target's grid position, 34 higher. It then
            // damages the player by the boss table value, or a boss with spawnCount 0 by six times
            // width; width 3 gives 18.
            if (type == 5) {
                spawn(ObjectNode.gridX(this.target.position), ObjectNode.gridY(this.target.position) - 34, 8);
                if (this.target == GameEngine.playerUnit) {
                    Unit.applyDamage(true, GameEngine.bossDamage[GameEngine.bossKind], true);
                } else if (this.target == GameEngine.bossUnit &&
                            this.target.spawnCount == 0) {
                    Unit.applyDamage(false, 6 * this.width, false);
                }
            }
            remove();
        }
        setElapsed(newElapsed);
    }

    public final void dispatch(boolean force) {
        int t;
        // A type 2 entry with a target reaches handleType2 only when force is true; otherwise it
        // falls through like type 10. Codes without a case do nothing.
        switch (t = getType()) {
            case 1:
                GameEngine.handleType1(this);
                break;
            case 2:
                if (!force && this.target != null) {
                    break;
                }
            case 10:
                GameEngine.handleType2(this);
                break;
            case 3:
            case 11:
                GameEngine.handleType3(t == 11, this);
                break;
            case 4:
                GameEngine.handleType4(this);
                break;
            case 5:
                GameEngine.handleType5(this);
                break;
            case 6:
                GameEngine.handleType6(this);
                break;
            case 7:
                GameEngine.handleType7(this);
                break;
            case 8:
                GameEngine.handleType8(this);
                break;
            case 9:
                GameEngine.handleType9(this);
        }
    }

    /**
     * flag picks type 10 over 2; only type 2 makes the target point back at this entry.
     */
    public static final int spawn(Unit target, boolean flag, int x, int y, int w, int h, int a, int dur) {
        return spawnInternal(flag ? 10 : 2, target, x, y, w, h, a, dur, 0);
    }

    /**
     * Types 3 and 11 are reusable, so this spawn is dropped when the pool is full.
     */
    public static final void spawn(boolean flag, int x, int y, int w, int h, int a, int dur) {
        spawnInternal(flag ? 11 : 3, null, x, y, w, h, a, dur, 0);
    }

    public static final void spawn(Unit target, int x, int y, int w, int h, int a) {
        spawnInternal(4, target, x, y, w, h, a, 0, 0);
    }

    /**
     * w is kept in width and sets the boss damage when the entry expires.
     */
    public static final void spawn(Unit target, int x, int y, int w) {
        spawnInternal(5, target, x, y, w, 0, 0, 0, 0);
    }

    public static final void spawn(Unit target, int x, int y) {
        spawnInternal(6, target, x, y, 0, 0, 0, 0, 0);
    }

    public static final void spawn(int x, int y, int puffSize) {
        spawnInternal(7, null, x, y, puffSize, 0, 0, 0, 0);
    }

    public static final void spawn(int x, int y) {
        spawnInternal(8, null, x, y, 0, 0, 0, 0, 0);
    }

    /**
     * active is set whether or not a slot was found.
     */
    public static final void spawnAndActivate() {
        spawnInternal(9, null, 0, 0, 25, 0, 0, 0, 1);
        active = true;
    }

    /**
     * Argument order is w, h, x, y here, and a second, reusable type 3 entry follows with fixed
     * sizes; neither result is returned.
     */
    public static final void spawnLinked(Unit target, int w, int h, int x, int y, int a) {
        spawnInternal(1, target, x, y, w, h, a, 0, 0);
        spawn(false, x, y, 10, 128, 384, 512);
    }
    /**
     * Only the first call clears the pool, so reset has to run before the next spawn.
     */
    public static void arm() {
        if (armed) return;
        armed = true;
        pool = null;
        count = 0;
        active = false;
    }

    /**
     * Also zeroes seed, lastTick and spawnCounter, so the next run repeats the same random
     * sequence and uids.
     */
    public static void disarm() {
        pool = null;
        count = 0;
        lastTick = 0;
        seed = 0;
        spawnCounter = 0;
        active = false;
        armed = false;
    }
}
