import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQTemplate extends MIDlet implements Runnable {
    public static boolean loaded;
    public static GameCanvas canvas;
    public static Display display;
    public static AppTHQTemplate instance;
    public static final Object lock = new Object();
    public static int frameCount;
    public static Graphics graphics;
    // size of the region currently being painted
    public static int areaWidth;
    public static int areaHeight;
    private static int gameState;
    private static int prevKeyState;
    private static int[] defaultModes = {0, 3, 0};
    private static int[] activeModes = {0, 3, 0};
    private static int[] assignedIds = {-1, -1, -1};
    public static int selectedIndex;
    private static boolean listOverride;
    private static boolean listDirty;
    private static boolean keysLocked;
    private static boolean resumePending;
    private static byte[][] resourceData;
    private static int resourceCount;
    private static boolean resourcesLoaded;
    private static int resourceIndex;
    private static byte[][] textData;
    public static String currentPageText;
    public static int textLength;
    private static long lastTime;
    private static int timerStart;
    private static int timerEnd;
    public static int languageIndex;
    public static byte[][] menuData;
    public static byte[][] actionData;
    private static boolean menuLoaded;
    private static int menuOffset;
    private static int menuCount;
    private static int actionOffset;
    public static int viewX;
    public static int viewY;
    private static Thread[] threads;
    private static int loadProgress;
    public static final String[] systemTexts;
    public static int scrollOffset;
    private static int lastSelection;
    private static int introStage;
    private static boolean introDone;
    private static int introStartTime;
    public static int tickCount;
    // 0 = not started, 1 = running, 2 = paused
    public static volatile int appState;
    private static boolean pauseLocked;
    private static boolean autoResume;
    public static volatile boolean running;
    private static byte[][] screenData;
    private static int[] screenSelections;
    private static final Clock clock;
    private static int currentScreen;
    private static int queuedAction;
    // soft key actions, -128 marks an empty slot
    private static int[] softKeys;
    private static int[] menuItems;
    private static int menuItemCount;
    private static int progressStart;
    private static int progressEnd;
    private static int progressValue;
    private static boolean redrawPending;
    private static boolean fullRedrawPending;
    private static boolean overlayVisible;
    private static Popup popup;
    private static int optionCount;
    private static int optionIndex;
    private static boolean hideSoftKeys;
    private static boolean hideTitle;
    private static boolean switchingScreen;
    private static int historyDepth;
    // previous screen of each screen, 0 when none
    private static int[] screenHistory;
    private static String statusText;
    public static StringBuffer textBuffer;
    public static int textX;
    public static int textY;
    private static int layoutLeft;
    private static int layoutTop;
    private static int layoutRight;
    private static int layoutBottom;
    private static int layoutLineHeight;
    private static int layoutLineGap;
    private static int layoutColumns;
    private static int layoutColumnWidth;
    private static int layoutRows;
    private static int layoutRowHeight;
    private static boolean layoutReady;
    public static int lastKeyCode;

    /**
     * Returns the calling thread's slot among the five entries, or -1 for any other thread.
     */
    private static final int findThreadSlot() {
        Thread current = Thread.currentThread();
        for (int i = 0; i < 5; i++) {
            if (threads[i] == current) {
                return i;
            }
        }
        return -1;
    }

    public void destroyApp(boolean unconditional) {
        shutdownGame();
    }

    public void startApp() {
        launch();
    }

    public static void runBoot() {
        try {
            Thread.sleep(500L);
        } catch (Exception ignored) {}
        loadResources();
        loadProgress = 1;
        initGraphics();
        loadProgress = 2;
        initSound();
        loadProgress = 3;
        initData();
        loadProgress = 4;
        initMenus();
        loadProgress = 5;
        initLayout();
        loadProgress = 6;
        // Boot polls every 50 ms until isReady(1) holds. Progress 1 to 7 matches the 7 steps drawn
        // by paintLoadingScreen.
        while (!isReady(1)) {
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {}
        }
        loadProgress = 7;
        // running is set before enterGame, so checks that depend on it, such as isIntroFinished
        // and the progress timer, hold from then on.
        running = true;
        enterGame();
    }

    public static final void initSystemTexts() {
        // Each entry holds one translation per language, separated by commas, in the same language
        // order in every entry.
        systemTexts[0] = "Paused,Pausiert,En pausa,Pause,In pausa";
        systemTexts[1] = "Enable Sounds?,Ton an?,\u00bfCon sonido?,Activer le son ?,Abilitare il suono?";
        systemTexts[2] = "Loading,Laden,Cargando,Chargement,Caricamento";
        systemTexts[3] = "Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.";
        systemTexts[4] = "Exit,Been.,Salir,Quit.,Esci";
        systemTexts[5] = "Resume,Weiter,Seguir,Retour,Riprendi";
        systemTexts[6] = "Yes,Ja,S\u00ed,Oui,S\u00ec";
        systemTexts[7] = "No,Nein,No,Non,No";
        systemTexts[8] = "More,Mehr,M\u00e1s,Plus,Altro";
        systemTexts[9] = "Back,Zur\u00fcck,Atr\u00e1s,Retour,Ind.";
        systemTexts[10] = "Accept,Akzept,Aceptar,Accepter,Accetta";
        systemTexts[11] = "Start,Start,Com.,Lancer,Avvia";
        systemTexts[12] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \u00e8 possibile usare il gioco in questa modalit\u00e0. Ruota il display per continuare.";
        // Alternate fonts 5 and 6 get black and white text, matching fontFor's alternate choices.
        setFontColor(5, 0);
        setFontColor(6, 16777215);
    }

    public static final void onStart() {
        startBootThread();
    }

    public static void paintTitleScreen() {
        drawOverlay();
    }

    public static void paintMenuScreen() {
        drawOverlay();
    }

    public static void paintLoadingScreen() {
        drawOverlay();
        paintProgress((String) null, loadProgress, 7);
    }

    public static void startMainThread() {
        startThreadWithPriority(1, 10);
    }

    public static void progress() {
        // Action 54 is queued only once boot has finished and at least 200 time units of the
        // progress span have passed.
        if (running && elapsedProgress() >= 200) {
            queueAction(54);
        }
    }

    public static void proceed() {
        if (isReady(2)) {
            queueAction(55);
        }
    }

    private static final void drawOverlay() {
        if (isOverlayVisible()) {
            beginRegion(Layout.backdropArea);
            beginRegion(15461355);
            endRegion();
        }
    }

    public static void paintSoundPrompt() {
        Graphics g = AppTHQTemplate.graphics;
        if (!isOverlayVisible()) {
            return;
        }
        beginRegion(Layout.backdropArea);
        beginRegion(15461355);
        beginRegion(Layout.logoArea);
        drawImage(g, 42, areaWidth / 2, areaHeight / 2);
        endRegion();
        beginRegion(Layout.promptArea);
        int font = fontFor(true, false);
        drawTextBox(g, 0, 0, areaWidth, areaHeight, getText(1), font, font, 17);
        endRegion();
        paintSoftKeys();
        endRegion();
    }

    public static void enableSound() {
        setSoundEnabled(true);
    }

    public static void disableSound() {
        setSoundEnabled(false);
    }

    public static void paintGameScreen() {
        drawOverlay();
    }

    public static final void paintSoftKeys() {
        paintSoftKeyLabels(false, null, null, false);
    }

    public static final boolean paintSoftKeyLabels(boolean useGiven, String left, String right, boolean alternate) {
        boolean drawn = false;
        int font = fontFor(true, alternate);
        String leftLabel;
        String rightLabel;
        if (useGiven) {
            leftLabel = left;
            rightLabel = right;
        } else {
            leftLabel = getLeftSoftKeyLabel();
            rightLabel = getRightSoftKeyLabel();
        }
        if (leftLabel != null) {
            int width = textWidth(font, leftLabel) + (Layout.labelPadEnd - Layout.labelPadStart);
            // The label width is the text width plus padding. The left key starts at the bar's
            // left edge.
            drawn = false | paintSoftKey(alternate, packRect(Layout.softKeyBarX, Layout.softKeyBarY, width, Layout.softKeyBarHeight), leftLabel);
        }
        if (rightLabel != null) {
            int width = textWidth(font, rightLabel) + (Layout.labelPadEnd - Layout.labelPadStart);
            // The right key is right-aligned, so it ends at the bar's right edge.
            drawn |= paintSoftKey(alternate, packRect(Layout.softKeyBarX + Layout.softKeyBarWidth - width, Layout.softKeyBarY, width, Layout.softKeyBarHeight), rightLabel);
        }
        return drawn;
    }

    public static boolean paintSoftKey(boolean alternate, long area, String label) {
        beginRegion(area);
        paintFrame(false, false);
        drawCenteredText(fontFor(true, alternate), label, 3);
        endRegion();
        return false;
    }

    private static final void paintProgress(String text, int step, int steps) {
        // Zero steps is drawn as a full bar, which also avoids dividing by zero.
        if (steps == 0) {
            step = 1;
            steps = 1;
        }
        if (text != null && running) {
            beginRegion(Layout.loadingTextArea);
            drawCenteredText(fontFor(true, false), text, 3);
            endRegion();
        }
        beginRegion(Layout.progressBarArea);
        paintFrame(false, false);
        saveClip(graphics);
        // Fill width is (w + 7*w*step/steps)/8, so the bar shows one eighth at step 0 and all of
        // it at the last step. For example, w=80 at step 3 of 7 gives (80+240)/8 = 40.
        clipRect(graphics, 0, 0, (Layout.progressBarWidth + Layout.progressBarWidth * 7 * step / steps) / 8, Layout.progressBarHeight);
        paintFrame(true, false);
        restoreClip(graphics);
        endRegion();
    }

    private static final void paintArrow(long area, boolean active, boolean pointsUp) {
        Graphics g = AppTHQTemplate.graphics;
        beginRegion(area);
        int centerX = areaWidth / 2;
        // Arrows pointing up grow downward from the top row, and arrows pointing down grow upward
        // from the bottom row.
        int baseY = pointsUp ? 0 : areaHeight - 1;
        int rows = rectHeight(area);
        for (int row = 0; row < rows; row++) {
            int lineWidth = row * 2;
            int left = centerX - row;
            int offsetY = pointsUp ? row : -row;
            setColor(g, active ? 10658466 : 7895160);
            // Row r spans from centerX - r to centerX + r. Beyond the tip row, a fill colour is
            // drawn one pixel in from each end, leaving the outline colour at the edges.
            drawHLine(g, left, baseY + offsetY, left + lineWidth);
            if (row > 0) {
                setColor(g, active ? 3092271 : 16777215);
                drawHLine(g, left + 1, baseY + offsetY, left + lineWidth - 1);
            }
        }
        endRegion();
    }

    private static final boolean paintScrollArrow(long frameArea, long arrowArea, int offsetY, boolean pointsUp) {
        beginRegionAt(frameArea, 0, offsetY);
        paintFrame(false, false);
        paintArrow(arrowArea, true, pointsUp);
        endRegion();
        return false;
    }

    private static final void paintFrame(boolean selected, boolean tallShine) {
        Graphics g;
        setColor(g = AppTHQTemplate.graphics, 13684944);
        drawVLine(g, 0, 2, areaHeight - 2);
        drawVLine(g, areaWidth - 1, 2, areaHeight - 2);
        drawHLine(g, 1, areaHeight - 1, areaWidth - 2);
        drawHLine(g, 1, areaHeight - 2, 1);
        drawHLine(g, areaWidth - 2, areaHeight - 2, areaWidth - 2);
        setColor(g, 10263708);
        drawHLine(g, 1, areaHeight - 3, 1);
        drawHLine(g, areaWidth - 2, areaHeight - 3, areaWidth - 2);
        drawHLine(g, 2, areaHeight - 2, areaWidth - 3);
        if (selected) {
            drawHLine(g, 1, 0, 1);
            drawHLine(g, areaWidth - 2, 0, areaWidth - 2);
        }
        setColor(g, selected ? 3092271 : 15658734);
        if (!selected) {
            drawHLine(g, 2, 0, areaWidth - 3);
        }
        drawVLine(g, 1, 1, areaHeight - 4);
        drawVLine(g, areaWidth - 2, 1, areaHeight - 4);
        drawHLine(g, 2, areaHeight - 3, areaWidth - 3);
        setColor(g, selected ? 3092271 : 14606046);
        fillRect(g, 2, 1, areaWidth - 4, areaHeight - 4);
        setColor(g, selected ? 6118749 : 15132390);
        if (selected) {
            fillRect(g, 2, 0, areaWidth - 4, 1);
        }
        int y = 1;
        // tallShine adds a 3-row highlight before the tapering shine rows, for list items.
        if (tallShine) {
            fillRect(g, 2, 1, areaWidth - 4, 3);
            y += 3;
        }
        fillRect(g, 3, y, areaWidth - 6, 2);
        y += 2;
        fillRect(g, 4, y, areaWidth - 8, 1);
        y++;
        fillRect(g, 6, y, areaWidth - 12, 1);
    }

    public static final boolean selectionChanged() {
        if ((usesCustomList() ? customListSelection() : listSelection()) != lastSelection) {
            return true;
        }
        return false;
    }

    public static final void paintList(boolean withTitle) {
        // Number of whole rows that fit. For example, listHeight 100 with items 20 high and 5
        // apart gives 4 rows.
        int visible = Layout.listHeight / (Layout.itemHeight + Layout.itemSpacing);
        int count = listSize();
        int selection = listSelection();
        if (usesCustomList()) {
            count = customListSize();
            selection = customListSelection();
        }
        // The scroll offset moves only when the selection moved, and only far enough to bring the
        // selected row back into view.
        if (lastSelection != selection) {
            if (selection < scrollOffset) {
                scrollOffset = selection;
            }
            if (selection >= scrollOffset + visible) {
                scrollOffset = selection - visible + 1;
            }
        }
        if (scrollOffset + visible > count) {
            scrollOffset = maxOf(0, visible - visible);
        }
        int shown = minOf(visible, count);
        if (scrollOffset > 0) {
            paintScrollArrow(Layout.upArrowFrame, Layout.upArrowShape, 0, true);
        }
        if (scrollOffset + visible < count) {
            // The negative offset shifts the down arrow up by the list height left unused below
            // the last whole row.
            paintScrollArrow(Layout.downArrowFrame, Layout.downArrowShape, -(Layout.listHeight - visible * Layout.itemHeight - (visible - 1) * Layout.itemSpacing), false);
        }
        for (int row = 0; row < shown; row++) {
            int top = withTitle ? Layout.listTopWithTitle : Layout.listTop;
            long area = packRect(Layout.listX, top + row * (Layout.itemHeight + Layout.itemSpacing), Layout.listWidth, Layout.itemHeight);
            String text;
            if (usesCustomList()) {
                text = getCustomListItems()[row + scrollOffset];
            } else {
                text = getListItemText(row + scrollOffset);
            }
            paintListItem(area, row + scrollOffset, text, selection, false);
        }
        // Remembered so the next paint, and selectionChanged, can tell whether the selection
        // moved.
        lastSelection = selection;
    }

    public static final void paintListItem(long area, int index, String text, int selection, boolean alternate) {
        beginRegion(area);
        boolean selected;
        paintFrame(selected = index == selection, true);
        drawText(fontFor(!selected, alternate), text, areaWidth / 2, areaHeight / 2, 3);
        endRegion();
    }

    public static final int fontFor(boolean plain, boolean alternate) {
        if (alternate) {
            if (plain) {
                return 5;
            }
            return 6;
        }
        if (plain) {
            return 3;
        }
        return 4;
    }

    public static boolean alwaysTrue() {
        return true;
    }

    private final void advanceIntro() {
        // Stage 0 is ended, and stage 1 is started with a full redraw. After the last stage,
        // introDone makes sure enterGame runs only once.
        if (introStage < 1) {
            endIntroStage();
            introStage++;
            requestRedraw(true);
            startIntroStage();
            return;
        }
        if (!introDone) {
            introDone = true;
            enterGame();
        }
    }

    public static boolean isIntroFinished() {
        if (running && introDone) {
            return true;
        }
        return false;
    }

    public final void updateIntro() {
        boolean finished = false;
        switch (introStage) {
            case 0:
                finished = isFirstIntroDone(currentTime() - introStartTime);
                break;
            case 1:
                finished = isSecondIntroDone(currentTime() - introStartTime);
                break;
            default:
                break;
        }
        if (finished) {
            advanceIntro();
        }
    }

    public static void startIntroStage() {
        switch (introStage) {
            case 0:
                startFirstIntro();
                break;
            case 1:
                startSecondIntro();
                break;
            default:
                break;
        }
        // Stage durations are measured from this time, using the app clock.
        introStartTime = currentTime();
    }

    public static void endIntroStage() {
        switch (introStage) {
            case 0:
                endFirstIntro();
                return;
            case 1:
                endSecondIntro();
                break;
            default:
                break;
        }
    }

    public void pauseApp() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void tick() {
        synchronized (lock) {
            tickCount++;
            update();
        }
    }

    public static final void onShow() {
        synchronized (lock) {
            // With auto resume on, showing the canvas resumes play instead of leaving the pause
            // screen up.
            if (autoResume) {
                resumeGame();
            }
            canvas.refresh();
        }
    }

    public static final void onHide() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void resumeGame() {
        resumeNow();
    }

    public static final void paint(Graphics g, int x, int y) {
        synchronized (lock) {
            // While paused, the pause screen replaces the game screen unless auto resume is on.
            // Overlays and popups are drawn in both cases.
            if (!isPaused() || autoResume) {
                paintScreen(g, x, y);
            }
            if (isPaused() && !autoResume) {
                paintPauseScreen(g);
            }
            paintOverlays(g, x, y);
            paintPopups(g, x, y);
        }
    }

    private static final void paintPauseScreen(Graphics g) {
        // The drawing helpers draw through the static graphics field, so it is swapped to g for
        // this paint and then put back.
        Graphics previous = AppTHQTemplate.graphics;
        AppTHQTemplate.graphics = g;
        beginArea(0, 0, Screen.width, Screen.height);
        beginRegion(15461355);
        int font = fontFor(true, true);
        String resumeLabel = getText(5);
        drawTextBox(AppTHQTemplate.graphics, 0, 0, areaWidth, areaHeight, getText(0), font, font, 3);
        paintSoftKeyLabels(true, resumeLabel, null, true);
        endRegion();
        AppTHQTemplate.graphics = previous;
    }

    public static final boolean isPaused() {
        if (appState == 2) {
            return true;
        }
        return false;
    }

    public static final void resumeNow() {
        releaseKeys();
        clearInput();
        // Only a paused app resumes. Keys and input are cleared in every case.
        if (appState == 2) {
            appState = 1;
            resumeClock();
            resumeSound();
            onResumed();
            requestRedraw(true);
            canvas.refresh();
        }
    }

    public static final void setPauseLocked(boolean pauseLocked) {
        AppTHQTemplate.pauseLocked = pauseLocked;
    }

    public static final void setAutoResume(boolean autoResume) {
        AppTHQTemplate.autoResume = autoResume;
    }

    public static final void pauseGame() {
        // While locked, pause requests are ignored. Shutdown sets the lock after saving settings.
        if (pauseLocked) {
            return;
        }
        // Only a running app pauses, so repeated hide or pause events have no further effect.
        if (appState == 1) {
            appState = 2;
            releaseKeys();
            clearInput();
            onPaused();
            requestRedraw(true);
            pauseClock();
            pauseSound();
            canvas.refresh();
        }
    }

    public static void shutdownGame() {
        synchronized (lock) {
            stopClock();
            stopSound();
            // The clock and sound stop even when boot never finished. Settings are saved only
            // after boot has set running.
            if (!running) {
                return;
            }
            saveSettings();
            setPauseLocked(true);
            exitApp();
            return;
        }
    }

    public final void launch() {
        synchronized (lock) {
            if (appState == 0) {
                // Setting state 2 first lets resumeNow below take its paused-to-running path,
                // which starts the clock and sound. It also keeps launch from running twice,
                // because appState is no longer 0.
                appState = 2;
                init(this);
                initSystemTexts();
                initInput();
                resumeNow();
                display.setCurrent(canvas);
                onStart();
            }
        }
    }

    public static final int currentTime() {
        return clock.time;
    }

    public static final int elapsedProgress() {
        // Capped at the span length, so the value stops growing once progressEnd is reached.
        return minOf(currentTime() - progressStart, progressEnd - progressStart);
    }

    public static final int getCurrentScreen() {
        return currentScreen;
    }

    public static final String getLeftSoftKeyLabel() {
        int action;
        // Slot 0 falls back to slot 5 when empty. The label is null only when both slots are
        // empty.
        if ((action = softKeys[0]) == -128) {
            action = softKeys[5];
        }
        if (action == -128) {
            return null;
        }
        return getString(action);
    }

    public static final String getRightSoftKeyLabel() {
        int action;
        // Slot 1 falls back to slot 3 when empty.
        if ((action = softKeys[1]) == -128) {
            action = softKeys[3];
        }
        if (action == -128) {
            return null;
        }
        return getString(action);
    }

    public static final boolean triggerSoftKey(int slot) {
        int action;
        if ((action = softKeys[slot]) == -128) {
            return false;
        }
        handleAction(action);
        return true;
    }

    public static final int getMenuItemCount() {
        // Number of valid entries at the front of menuItems.
        return menuItemCount;
    }

    public static final int getSelection() {
        return screenSelections[currentScreen];
    }

    public static final void setSelection(int index) {
        screenSelections[currentScreen] = index;
        requestRedraw(false);
    }

    public static final String getMenuItemText(int index) {
        return getString(menuItems[index]);
    }

    public static final int getMenuItem(int index) {
        // Indexes past the item count read as the empty marker -128 rather than reading stale
        // array entries.
        if (menuItemCount <= index) {
            return -128;
        }
        return menuItems[index];
    }

    public static final void requestRedraw(boolean full) {
        redrawPending = true;
        // Once any caller asks for a full redraw, a later partial request does not downgrade it.
        fullRedrawPending = fullRedrawPending || full;
    }

    private static final boolean needsRepaint() {
        // A nonzero byte in table 0, column 1, marks the screen as animated, so it repaints every
        // frame even when no redraw was requested.
        int animated = (readTable(0, currentScreen, 1) & 0xff) != 0 ? 1 : 0;
        if (!redrawPending && animated == 0 && !isPaused()) {
            return false;
        }
        return true;
    }

    public static final boolean isOverlayVisible() {
        // Pausing always shows the overlay, even when overlayVisible is off.
        if (!overlayVisible && !isPaused()) {
            return false;
        }
        return true;
    }

    public static final void resumeClock() {
        clock.resume();
    }

    public static final void pauseClock() {
        clock.pause();
    }

    public static final void stopClock() {
        clock.stop();
    }

    public static final void setPopup(Popup popup) {
        AppTHQTemplate.popup = popup;
    }

    private static final void showScreen(int screen, boolean goingBack) {
        int previous = currentScreen;
        if (!goingBack) {
            // The target already has a back link, so it is on the current back chain. The links
            // from the current screen back to the target are cleared so the chain cannot form a
            // loop.
            if (screenHistory[screen] != 0) {
                // unwind the history back to the target screen
                int next;
                for (int step = previous; step != screen && step != 0; step = next) {
                    next = screenHistory[step];
                    screenHistory[step] = 0;
                }
            } else {
                // A first visit records where we came from, so a later back action (-4) returns
                // there.
                screenHistory[screen] = previous;
            }
        } else {
            // Going back drops the screen being left from the chain. The screen returned to keeps
            // its own back link.
            screenHistory[previous] = 0;
        }
        // The flag is raised only while leaveScreen and enterScreen run, with currentScreen
        // switching in between.
        switchingScreen = true;
        leaveScreen();
        currentScreen = screen;
        enterScreen();
        switchingScreen = false;
        // A full redraw is requested only when the screen actually changed. Re-showing the same
        // screen asks for a partial redraw.
        requestRedraw(previous != screen);
    }

    private static final boolean trySoftKey(int slot) {
        if (softKeys[slot] != -128) {
            // Input is cleared after the soft key action so the same press is not handled again.
            triggerSoftKey(slot);
            clearInput();
            return true;
        }
        return false;
    }

    /**
     * Key 8 fires soft key slot 5 and key -8 fires slot 4 when those slots are filled. Any other
     * key is passed on as the negated action.
     */
    public static final boolean handleKey(int key) {
        if (key == 8 && trySoftKey(5)) {
            return true;
        }
        if (key == -8 && trySoftKey(4)) {
            return true;
        }
        if (handleAction(-key)) {
            return true;
        }
        return false;
    }

    public static final void queueAction(int action) {
        queuedAction = action;
    }

    public static final boolean runQueuedAction() {
        if (queuedAction != -1) {
            return handleAction(queuedAction);
        }
        return false;
    }

    /**
     * Clears any queued action first, so an action queued while this one runs is kept, and an
     * action never replays itself through runQueuedAction.
     */
    public static final boolean handleAction(int action) {
        queuedAction = -1;
        // Any action on screens 2 and 20 advances the option index by one, wrapping at
        // optionCount, before the action itself is looked up.
        if (optionCount > 0) {
            int previousOption = optionIndex;
            switch (currentScreen) {
                case 2:
                case 20:
                    optionIndex = cycleIndex(optionIndex, optionCount, true);
                    break;
                default:
                    break;
            }
            if (optionIndex != previousOption) {
                requestRedraw(false);
                onOptionChanged(optionIndex);
            }
        }
        if (popup != null && popup.getTriggerAction() == action) {
            popup.close();
            onPopupClosed();
            return true;
        }
        int screenBefore = currentScreen;
        // entry: condition in bits 0-7, command in bits 8-15, target in bits 16 and up
        int entry;
        if (!checkCondition((entry = lookupAction(action)) & 0xff)) {
            return false;
        }
        // Navigation runs only when the command left the screen unchanged; a command that already
        // switched screens decides where the user ends up, and the method then reports false.
        runCommand(entry >> 8 & 0xff);
        if (screenBefore == currentScreen) {
            return navigate(entry >> 16);
        }
        return false;
    }

    private static final void runCommand(int command) {
        switch (command) {
            case 1:
                openMainMenu();
                return;
            case 2:
                openPauseMenu();
                return;
            case 3:
                startNewGame();
                return;
            case 4:
                continueGame();
                return;
            case 5:
                openOptions();
                return;
            case 6:
                openHelp();
                return;
            case 7:
                instance.openAbout();
                return;
            case 8:
                quitToMenu();
                return;
            case 9:
                instance.openHighScores();
                return;
            case 10:
                toggleVibration();
                return;
            case 11:
                toggleMusic();
                return;
            case 12:
                resetGame();
                return;
            case 13:
                openLanguageMenu();
                return;
            case 14:
                proceed();
                return;
            case 15:
                startMainThread();
                return;
            case 16:
                progress();
                return;
            case 17:
                enableSound();
                return;
            case 18:
                disableSound();
                return;
            case 19:
                nextLevel();
                return;
            case 20:
                previousLevel();
                return;
            case 21:
                selectLevel();
                return;
            case 22:
                resetScores();
                return;
            case 23:
                showCredits();
                return;
            case 24:
                instance.openMoreGames();
                return;
            case 25:
                saveGame();
                return;
            case 26:
                loadGame();
                return;
            case 27:
                startTutorial();
                return;
            case 28:
                skipTutorial();
                return;
            case 29:
                changeDifficulty();
                return;
            case 30:
                selectLanguage();
                return;
            case 31:
                confirmLanguage();
                return;
            case 32:
                retryLevel();
                return;
            case 33:
                endGame();
                return;
            case 34:
                startIntroStage();
                return;
            case 35:
                endIntroStage();
                break;
            default:
                break;
        }
    }

    private static final void setOptionIfValid(int value) {
        // 255 means no value, and applyOption is skipped.
        if (value == 255) {
            return;
        }
        applyOption(value);
    }

    private static final void activateSelection() {
        // The selection stored for the current screen indexes menuItems, and that entry is run as
        // an action.
        int index = screenSelections[currentScreen];
        handleAction(menuItems[index]);
    }

    // 0: stay, -3: consumed, -2: selected item, -1: root, -4: back, 40 and up: script, else a screen
    private static final boolean navigate(int target) {
        if (target == 0) {
            return false;
        }
        if (target == -3) {
            return true;
        }
        if (target == -2) {
            activateSelection();
        } else if (target == -1) {
            exitToRoot();
        } else if (target == -4) {
            showScreen(screenHistory[currentScreen], true);
        } else if (target >= 40) {
            runScript(target);
        } else {
            showScreen(target, false);
        }
        return true;
    }

    private static final void exitToRoot() {
        // currentScreen is set directly and leaveScreen is not called. History is then reset.
        currentScreen = 0;
        resetHistory();
        showMainMenu();
    }

    // runs the first entry of the script whose condition holds
    private static final void runScript(int target) {
        int row = readTable(2, target - 40, 0);
        while (true) {
            int entry;
            if (checkCondition((entry = readTable(3, row, 0)) & 0xff)) {
                runCommand(entry >> 8 & 0xff);
                navigate(entry >>> 16);
                return;
            }
            row++;
        }
    }

    // values above 127 negate the condition
    private static final boolean checkCondition(int condition) {
        boolean result = true;
        switch (condition & 0x7f) {
            case 1:
                result = hasSaveGame();
                break;
            case 2:
                result = isSoundOn();
                break;
            case 3:
                result = isGameRunning();
                break;
            case 4:
                result = hasHighScores();
                break;
            case 5:
                result = isDemo();
                break;
            case 6:
                result = canContinue();
                break;
            case 7:
                result = isLevelUnlocked();
                break;
            case 8:
                result = isTutorialDone();
                break;
            case 9:
                result = hasMoreLevels();
                break;
            case 10:
                result = isGameOver();
                break;
            case 11:
                result = isLevelComplete();
                break;
            case 12:
                result = isVibrationSupported();
                break;
            case 13:
                result = isLanguageSelectable();
                break;
            case 14:
                result = alwaysTrue();
                break;
            case 15:
                result = isIntroFinished();
                break;
            default:
                break;
        }
        if (condition > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }
}
