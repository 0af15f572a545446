/**
 * Runs the static setup of many game classes in one fixed sequence in initAll, and undoes it in
 * releaseAll. Each class has a matching release or reset call there. For the classes whose code is
 * shown, such as PlaybackChannel, SoundPlayer and FadeTimerTask, both calls only set or clear a
 * private flag. Because releaseAll clears those flags, a later initAll sets them again instead of
 * returning early.
 */
public final class GameLifecycle {
    public static void initAll() {
        GameEngine2.initStatics();
        StaticsGuard.initStatics();
        ModuleGuard.initOnce();
        PlaybackChannel.initOnce();
        InitGuardJ.init();
        TimerGuard2.initialize();
        PlaybackGuard.initialize();
        SessionGuard.initOnce();
        ShutdownGuard.initOnce();
        TaskGuard.initOnce();
        InitGuard.init();
        ClockGuard.initOnce();
        MenuGuard.initOnce();
        SaveGuard.initialize();
        BufferGuard.initOnce();
        InitGuardH.init();
        PauseGuard.initOnce();
        StartupGuard.initOnce();
        TextGuard.initOnce();
        Stopwatch2.initRandom();
        GameConfig.load();
        GameCanvas.initialize();
        PlaybackItem.initOnce();
        SoundPlayer.initOnce();
        FadeTimerTask.initOnce();
        PagedTextRenderer.initStatics();
    }

    /**
     * Releases the classes in the same order initAll set them up, not the reverse, so no class's
     * release runs after the release of a class set up later.
     */
    public static void releaseAll() {
        GameEngine2.releaseStatics();
        StaticsGuard.releaseStatics();
        ModuleGuard.resetInit();
        PlaybackChannel.resetInit();
        InitGuardJ.release();
        TimerGuard2.release();
        PlaybackGuard.release();
        SessionGuard.resetInit();
        ShutdownGuard.resetInit();
        TaskGuard.resetInit();
        InitGuard.release();
        ClockGuard.resetInit();
        MenuGuard.resetInit();
        SaveGuard.release();
        BufferGuard.resetInit();
        InitGuardH.release();
        PauseGuard.resetInit();
        StartupGuard.resetInit();
        TextGuard.resetInit();
        Stopwatch2.releaseRandom();
        GameConfig.clear();
        GameCanvas.release();
        PlaybackItem.resetInit();
        SoundPlayer.resetInit();
        FadeTimerTask.resetInit();
        PagedTextRenderer.releaseStatics();
    }
}
