/*
 * Runs a mobile-phone catalog application as one static class behind a MIDlet: a boot thread loads
 * data tables, outfit images, fonts, sounds and labels, then hands control to a frame-loop thread.
 * Screens, their soft keys, menu items, actions and conditions all come from chunk tables, and
 * handleAction, navigate and runScript walk these tables to move between screens. Each frame,
 * renderTo binds graphics under lock, and paintFrame then ticks the sound command queue, game
 * logic and key edges before drawing the current screen kind through a stack of translated,
 * clipped frames. A staged loader (runStagedLoad) swaps resources by bit mask behind a progress
 * bar, sharing loadStream, the data buffer and the counters between its stages. The order is:
 * launch attaches the canvas and starts the loop, runBoot loads and calls enterGame, and pause,
 * resume and destroy stop and restart the loop thread.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQTemplate extends MIDlet implements Runnable {

   public static Display display;
   public static GameView canvas;
   public static final int[] sineTable;
   public static AppTHQTemplate instance;
   public static Graphics graphics;
   public static byte[] tempBuffer;
   public static boolean loaded;
   /**
    * Index of the next free int in frameStack. resetFrame leaves it at 2 (the base width and
    * height), and each pushed frame adds 6 more ints.
    */
   private static int stackTop;

   /**
    * Size of the frame region now on top of the frame stack; pushFrame sets it and popFrame
    * restores the parent's values, so drawing code can lay out relative to 0..screenWidth.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Root-coordinate origin of the current frame, summed from each pushed frame's delta.
    * pushFrameRectAt subtracts it to turn a packed screen rectangle into coordinates relative to
    * the current frame.
    */
   public static int translateX;
   public static int translateY;

   // Queued sound commands: type, sound id and two parameters packed per int
   private static int commandCount;


   // Metadata for all loaded sounds
   public static final MediaTypeInfo[] slotSounds;

   // All registered player channels
   public static final MediaChannel[] players;

   private static boolean soundsLoaded;
   private static boolean fontLoaded;

   /**
    * Result text of runSelfCheck: null hides it, an empty string draws a green half-screen strip
    * in drawMessage, and any other text is drawn on a red panel.
    */
   public static String message;
   /**
    * Loading progress read by paintProgress: [0] holds the number of units the staged loader
    * expects and [1] the number done; each stage adds to [1] as it finishes a unit.
    */
   public static int[] counters;
   /**
    * Shared 102400-byte work buffer. readResource, loadRecord, saveRecord and buildFrameImage all
    * write into it, so data read from it must be used before the next of these runs.
    */
   public static final byte[] data;
   /**
    * The one open resource stream used in turn by the image, sound and string loaders; each stage
    * opens it only when it is null and closes it and sets it to null when done.
    */
   public static DataInputStream loadStream;
   /**
    * Current resource mask. Outfits, sound slots and labels whose mask field in their chunk table
    * shares a bit with it are kept or loaded; the others are released.
    */
   public static int flagMask;
   /**
    * Position of the sound loader (slot 0..3) or the string loader (label 0..88), depending on
    * which stage owns loadStream.
    */
   public static int cursor;
   /**
    * Bytes already consumed from loadStream, so loaders can turn an absolute record offset into a
    * relative skip.
    */
   public static int streamPosition;
   /**
    * Outfit ids loaded in addition to those selected by flagMask; runStagedLoad copies the
    * caller's array here.
    */
   public static int[] extraIds;
   private static boolean stringsStageDone;
   private static boolean framesStageDone;
   private static boolean soundsStageDone;
   private static boolean flagsStageDone;
   private static long loadStartTime;
   private static boolean loadStarted;
   private static boolean loadRecountNeeded;
   private static byte[][] entries;
   public static byte[][] dataBlocks;
   private static byte[][] fontGlyphData;
   private static Image[] images;
   private static byte[] fileBuffer;
   private static int counterC;
   private static boolean debugMode;
   private static byte[] pixels;
   private static int counterD;
   private static int counterE;
   private static boolean busy2;
   private static Font[] fonts;
   public static String currentPageText;
   public static int fontSlot;
   public static int charPageScroll;
   private static int counterF;
   /**
    * One bit per game action (Canvas game action code) currently held; onKeyPressed sets and
    * onKeyReleased clears it.
    */
   private static long pressedKeys;
   /**
    * Snapshot of pressedKeys taken by pollKeys; releases of actions in this snapshot are deferred
    * until clearKeyEdges.
    */
   private static long latchedKeys;
   /**
    * Actions released while latched; clearKeyEdges removes them from pressedKeys after the frame.
    */
   private static long deferredReleases;
   /**
    * 256-bit key-code bitmap: key code k in -127..127 uses byte (k & 255) >> 3 and bit k & 7, so
    * raw codes and negative soft-key codes both fit.
    */
   private static byte[] keyBits;
   /**
    * Copy of keyBits taken by pollKeys; a key set here when released is cleared only after the
    * frame, through keyEdgeBits.
    */
   private static byte[] keyPrevBits;
   /**
    * Keys released during a frame whose clearing was deferred; clearKeyEdges clears them from
    * keyBits.
    */
   private static byte[] keyEdgeBits;
   private static int counterG;
   private static int counterH;
   /**
    * Number of tables loaded from "/db"; the following gameChunkCount tables come from "/dbgame"
    * and use global indexes after these.
    */
   public static int baseChunkCount;
   public static int gameChunkCount;
   public static byte[][] chunkData;
   /**
    * Per table, the byte width of each field (segment); readChunkField sign-extends the first byte
    * of each field.
    */
   public static byte[][] chunkLengths;
   /**
    * Per table, the record count, stored as a short and read back unsigned through & 0xffff.
    */
   public static short[] chunkFlags;
   /**
    * Per table, a 32-bit load mask read from "/dbmeta": 0 means always loaded, otherwise
    * loadChunks keeps the table only when the mask shares a bit with the requested type.
    */
   public static int[] chunkOffsets;
   /**
    * Pixel buffer reused by every createRgbImage call, so each built image may have at most 102400
    * pixels.
    */
   public static int[] rgbBuffer;
   private static int languageCount;
   private static String currentLanguage;
   public static int languageIndex;
   private static String availableLanguages;
   private static boolean languageReady;
   private static int clipLeft;
   private static int clipTop;
   public static int clipWidth;
   public static int clipHeight;
   /**
    * The five text panels by slot; findLayer picks one through table 0 field 2 of the current
    * screen.
    */
   private static final ScrollingTextPanel[] frames;
   /**
    * Character count of each wrapped line from the last measureLines call, up to 20 lines, padded
    * with -1 as an end marker.
    */
   private static short[] lineWidths;
   /**
    * Alignment of the paragraph being laid out: 'l', 'c' or 'i' from the last {l}, {c} or {i} tag,
    * or '\0' after a '|' or when there is none.
    */
   private static char alignMode;
   /**
    * Widest line width in pixels seen at any break point so far; measureLineBreak only ever raises
    * it.
    */
   private static int widestLineWidth;
   public static int layoutX;
   public static int layoutY;
   /**
    * Thread per task slot; runTask maps slot 1 to the boot sequence and slot 4 to the frame loop.
    * A thread keeps running only while its slot still holds it.
    */
   private static Thread[] threads;
   private static int offsetY;
   public static int cursorX;
   private static int offsetX;
   private static int counterR;
   private static boolean hasChanged;
   private static int pendingTicks;
   public static int cursorY2;
   public static volatile int frameCount2;
   private static boolean fontsReady;
   private static boolean fullscreen;
   /**
    * Set once runBoot has finished loading; update, drawScreen, tryAdvance and isInputBlocked all
    * check it.
    */
   public static volatile boolean running;
   private static byte[][] collisionMap;
   private static int[] keyMap;
   private static final Stopwatch clock;
   private static int currentState;
   private static int lastState;
   private static int[] itemSlots;
   private static int[] queuedItems;
   private static int queueCount;
   private static int startTick;
   private static int deadline;
   private static int currentTick;
   private static boolean soundOn;
   private static boolean dirty4;
   private static boolean keyPending;
   private static ScrollingTextPanel currentLayer;
   private static int initCount;
   private static int selectedMenu;
   private static boolean active;
   private static boolean didSetB;
   private static boolean inFocus;
   private static boolean exitRequested;
   private static int currentItem;
   private static int[] highScores;
   private static String pendingUrl;
   public static StringBuffer textBuffer;
   public static boolean loaded2;
   public static int scrollPos;
   /**
    * Selection seen by the last drawList call; hasSelectionChanged compares the current selection
    * against it.
    */
   public static int drawnSelection;
   /**
    * Screen whose list drawList last drew; a different screen resets firstVisibleRow to 0.
    */
   public static int listScreen;
   /**
    * First list row drawn, and number of rows drawn, as worked out by computeScrollOffset.
    */
   public static int firstVisibleRow;
   public static int visibleRowCount;
   public static boolean selectionMoved;
   /**
    * Catalog grid: one image per cell, in rows of 2, 2 and 5 cells set up by initCatalog.
    */
   private static Image[][] imageTable;
   private static String[][] labelTable;
   /**
    * URL of each catalog cell from the application properties; rows 0 and 1 only, row 2 stays
    * null.
    */
   private static String[][] labelGrid;
   /**
    * Selected catalog cell; -1 until resetGridNavigation puts it at 0.
    */
   public static int gridCol;
   public static int gridRow;
   /**
    * Cell that was selected when the current slide started; drawAnimatedGrid shows it during the
    * first half of the slide.
    */
   private static int prevCol;
   private static int prevRow;
   /**
    * Column slide: start time in ms, direction (+1 or -1, 0 when idle) and current pixel offset;
    * the row fields below hold the same for vertical slides.
    */
   private static int colMoveStart;
   private static int colMoveLength;
   private static int colMoveOffset;
   private static int rowMoveStart;
   private static int rowMoveLength;
   private static int rowMoveOffset;
   /**
    * Drawing offset of the shown cell during a slide, added to the item image and label positions.
    */
   private static int cellOffsetY;
   private static int cellOffsetX;
   private static boolean menuBusy;
   /**
    * Image of the splash stage now showing, or null between stages.
    */
   public static Image cursorImage;
   /**
    * Load steps still to run, one per bit; processNextFlag runs the lowest and runLoadStep gives
    * each bit its meaning.
    */
   private static int pendingFlags;
   /**
    * Steps requested by the next runTransition; queuePendingFlags moves its low 24 bits into
    * pendingFlags.
    */
   public static int pendingMask;

   /**
    * "la" sets the language index back to -1 so setupLanguages treats it as not chosen; "gd" has
    * nothing to reset here.
    */
   public static void resetSection(String s) {
      if (s.equals("la")) {
         clearLanguageIndex();
         return;
      }
      s.equals("gd");
   }

   /**
    * Writes the named section from offset and returns the end offset, which saveRecord uses as the
    * record length when offset is 0; an unknown name writes nothing and returns 0.
    */
   public static int exportSection(String s, byte[] bytes, int offset) {
      if (s.equals("la")) {
         return writeLanguageIndex(bytes, offset);
      }
      if (s.equals("gd")) {
         return exportGdSection(bytes, offset);
      }
      return 0;
   }

   /**
    * Reads the named section from bytes at offset and returns the offset after it, or 0 for an
    * unknown name.
    */
   public static int importSection(String s, byte[] bytes, int offset) {
      int result;
      if (s.equals("la")) {
         result = readLanguageIndex(bytes, offset);
      } else if (s.equals("gd")) {
         result = importGdSection(bytes, offset);
      } else {
         result = 0;
      }
      return result;
   }

   public static void launchLink() {
      openGameLink();
   }

   public final MIDlet asMidlet() {
      return this;
   }

   /**
    * destroyApp runs first so shutdownGame can save the settings and end the frame loop before the
    * platform is told the MIDlet is gone.
    */
   public static final void quit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }

   /**
    * Must run before anything draws or maps keys: mapKeyToAction, launch and the render calls all
    * use canvas.
    */
   public static final void attach(AppTHQTemplate app) {
      instance = app;
      display = Display.getDisplay(app.asMidlet());
      canvas = new GameView();
   }

   /**
    * Switches a 2048-byte buffer on or off and restarts the test banner, which shows the new state
    * for 2500 ms through showTestScreen.
    */
   public static final void toggleBuffer() {
      if (tempBuffer == null) {
         tempBuffer = new byte[2048];
      } else {
         tempBuffer = null;
      }

      bannerStartTime = currentTime();
      requestRedraw(true);
   }

   // Packs the top frame's translation and size
   public static final long topFrameRect() {
      int i;
      // With only the base entry (stackTop 2) the whole layout is returned. Otherwise the top
      // frame's ints sit at stackTop-6 (tx), -5 (ty), -2 (width) and -1 (height); tx and ty are
      // the translation relative to the parent frame, not root coordinates.
      return (i = stackTop) < 6
         ? pack(0, 0, Layout.width, Layout.height)
         : pack(frameStack[i - 6], frameStack[i - 5], frameStack[i - 2],
            frameStack[i - 1]);
   }

   public static final void pushFrameRect(long l) {
      pushFrameRectAt(l, 0, 0);
   }

   /**
    * The packed rectangle is in root coordinates, so its x and y lose the current translateX and
    * translateY to become relative to the current frame. extraX and extraY shift only the graphics
    * translation, not the recorded delta, so packed rects pushed inside still resolve in root
    * coordinates and move with the shift. Example: rect x 20 pushed with translateX 10 and extraX
    * 5 translates by 15 and adds 10 to translateX.
    */
   public static final void pushFrameRectAt(long l, int extraX, int extraY) {
      int h = (int) l & '\uffff';
      int w = (int) (l >> 16) & '\uffff';
      int y = ((int) (l >> 32) & '\uffff') - translateY;
      int x = ((int) (l >> 48) & '\uffff') - translateX;
      pushFrame(x + extraX, y + extraY, w, h, x, y);
   }

   /**
    * x and y are relative to the current frame, and the delta equals the translation, so
    * translateX still tracks the root origin.
    */
   public static final void pushFrameAt(int x, int y, int w, int h) {
      pushFrame(x, y, w, h, x, y);
   }

   /**
    * Must pair with one earlier push. The two size ints and the two deltas are dropped first, then
    * the translation; the parent's width and height are read from the two ints just below without
    * popping them, and the clip is reset to the whole parent frame rather than to any clip set
    * inside it.
    */
   public static final void popFrame() {
      stackTop -= 2;
      int dy = frameStack[--stackTop];
      int dx = frameStack[--stackTop];
      int ty = frameStack[--stackTop];
      int tx = frameStack[--stackTop];
      int h = screenHeight = frameStack[stackTop - 1];
      int w = screenWidth = frameStack[stackTop - 2];
      graphics.translate(-tx, -ty);
      setClip(graphics, 0, 0, w, h);
      translateX -= dx;
      translateY -= dy;
   }

   /**
    * Fills the whole current frame; with zero or negative size nothing is drawn.
    */
   public static final void fillFrame(int color) {
      setColor(graphics, color);
      fillRectIfValid(graphics, 0, 0, screenWidth, screenHeight);
   }

   /**
    * Picks the anchor point inside the current frame from Graphics anchor bits (8 RIGHT, 1
    * HCENTER, 32 BOTTOM, 2 VCENTER, 64 BASELINE) and passes the same anchor on, so the text's own
    * anchor lands on that point. Example: anchor 3 in a 100 by 20 frame draws around (50, 10);
    * with 64 the point's y is the font's baseline below the top. Returns the drawn width, or 0 for
    * null text.
    */
   public static final int drawAligned(int font, String text, int anchor) {
      if (text == null) {
         return 0;
      } else {
         int anchorX = 0;
         int anchorY = 0;
         if ((anchor & 8) != 0) {
            anchorX += screenWidth;
         } else if ((anchor & 1) != 0) {
            anchorX += screenWidth >> 1;
         }

         if ((anchor & 32) != 0) {
            anchorY += screenHeight;
         } else if ((anchor & 2) != 0) {
            anchorY += screenHeight >> 1;
         } else if ((anchor & 64) != 0) {
            anchorY += getBaseline(font);
         }

         return drawString(font, text, anchorX, anchorY, anchor);
      }
   }

   /**
    * Layout: x in bits 48-63, y in 32-47, w in 16-31, h in 0-15. Each value has to fit 16 bits and
    * w stay below 32768, because w << 16 is computed as an int before the long OR.
    */
   public static final long pack(int x, int y, int w, int h) {
      return (long) x << 48 | (long) y << 32 | w << 16 | h;
   }

   public static final int getMiddle16(long l) {
      return (int) (l >> 16) & '\uffff';
   }

   public static final int getLow16(long l) {
      return (int) l & '\uffff';
   }

   /**
    * Prologue of each frame from renderTo: binds graphics for the static drawing helpers, resets
    * the frame stack to the full layout and clears it to 0.
    */
   public static void paint(Graphics g) {
      graphics = g;
      resetFrame();
      if (isReady()) {
         setColor(graphics, 0);
         fillRectIfValid(graphics, 0, 0, Layout.width, Layout.height);
      }
   }

   /**
    * The banner shows while bannerStartTime is within 2500 clock ticks of now. After that bannerStartTime
    * returns to 0 and stays idle until toggleBuffer runs. Colour 0xFFFFFF fills the background,
    * and anchor 17 is HCENTER|TOP.
    */
   public static void showTestScreen() {
      if (bannerStartTime > 0) {
         if (bannerStartTime >= currentTime() - 2500) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, Layout.width, Layout.height);
            graphics.setColor(0);
            graphics.drawString(new StringBuffer().append("TST ")
               .append(tempBuffer != null).toString(), Layout.width / 2, Layout.height / 2, 17);
            requestRedraw(true);
         } else {
            bannerStartTime = 0;
         }
      }

      // Unbinding graphics ends the frame; isPainting then reports false, so code running outside
      // renderTo skips its drawing.
      graphics = null;
   }

   // Each frame stores translation, offset delta and size (6 ints)
   private static final void pushFrame(int tx, int ty, int w, int h, int dx, int dy) {
      frameStack[stackTop++] = tx;
      frameStack[stackTop++] = ty;
      frameStack[stackTop++] = dx;
      frameStack[stackTop++] = dy;
      frameStack[stackTop++] = w;
      screenWidth = w;
      frameStack[stackTop++] = h;
      screenHeight = h;
      // Graphics.translate adds to the existing translation and clipRect intersects with the
      // current clip, so a child frame can never draw outside its parent.
      graphics.translate(tx, ty);
      clipRect(graphics, 0, 0, w, h);
      translateX += dx;
      translateY += dy;
   }

   /**
    * Leaves stackTop at 2 with only the base width and height, which popFrame reads as the parent
    * of the first pushed frame.
    */
   private static final void resetFrame() {
      stackTop = 0;
      translateX = 0;
      translateY = 0;
      screenWidth = frameStack[stackTop++] = Layout.width;
      screenHeight = frameStack[stackTop++] = Layout.height;
   }

   /**
    * Only slots whose volumeChannel (lane) is 1 are queued. aux must fit 7 bits and param1 15 bits,
    * or they spill into the neighbouring fields.
    */
   public static final void queueCommand(int slotId, int aux, int param1) {
      if (canPlay(1, slotId)) {
         enqueue(2, slotId, aux, param1);
      }
   }

   /**
    * Type 5 stops sounds on lane 1 (5 - 4) and slot 63 matches any of them; param1 goes to the low
    * 15 bits, which stopCommand passes to beginFadeOut.
    */
   public static final void fadeOutMusic(int param1) {
      enqueue(5, 63, 0, param1);
   }

   /**
    * Starts the fade of the active player at once and queues a type 7 command, which cancels every
    * earlier queued command when tickMusic resolves the queue.
    */
   public static final void flushCommands() {
      stopCurrent();
      queueStop();
   }

   public static final void queueStop() {
      enqueue(7, 63, 0, 0);
   }

   /**
    * Level of lane 1, 0 when it is switched off; getMenuItemFlags shows it as the value of the
    * sound menu row.
    */
   public static final int getLaneLevel() {
      return channelVolumes[1];
   }

   public static final void setLaneLevel(int level) {
      setChannelLevel(level, 1);
   }

   /**
    * These three checks compare the slot's volumeChannel, which doubles as its lane (1, 2 or 0). An
    * unloaded slot throws here, which is why canPlay checks for null first.
    */
   public static final boolean isLane1Slot(int slotId) {
      return slotSounds[slotId].volumeChannel == 1;
   }

   public static final boolean isLane2Slot(int slotId) {
      return slotSounds[slotId].volumeChannel == 2;
   }

   public static final boolean isLane0Slot(int slotId) {
      return slotSounds[slotId].volumeChannel == 0;
   }

   public static final void enableChannel(boolean enable) {
      setChannelEnabled(enable, 1);
   }

   public static final void disableChannel(boolean enable) {
      setChannelEnabled(enable, 1);
   }

   /**
    * True when any of lanes 1, 2 and 0 is switched on, whatever its level.
    */
   public static final boolean isAnyChannelEnabled() {
      return isChannel1Enabled() || isChannel2Enabled() || isChannel0Enabled();
   }

   public static final boolean isChannel1Enabled() {
      return isChannelEnabled(1);
   }

   public static final boolean isChannel2Enabled() {
      return isChannelEnabled(2);
   }

   public static final boolean isChannel0Enabled() {
      return isChannelEnabled(0);
   }

   /**
    * The queue holds 16 commands; any more are dropped until tickMusic compacts it.
    */
   private static final void pushCommand(int command) {
      if (commandCount < 16) {
         commandQueue[commandCount++] = command;
      }
   }

   private static final void enqueue(int type, int slotId, int aux, int param1) {
      pushCommand(packCommand(type, slotId, aux, param1));
   }

   // Type in bits 28-31, sound id in 22-27, aux in 15-21, param in 0-14
   private static final int packCommand(int type, int slotId, int aux, int param1) {
      // Type 7 fills bits 28-30 only, so the sign bit stays clear and the >> 28 shifts used to
      // read the type never see a negative value. A 0 command marks a free or consumed slot, which
      // tickMusic removes.
      return type << 28 | slotId << 22 | aux << 15 | param1 << 0;
   }

   /**
    * Clears the commands before index limit whose type and slot match; -1 for typeMask or slotMask
    * matches any value.
    */
   private static final void cancelCommands(int limit, int typeMask, int slotMask) {
      for (int i = 0; i < limit; i++) {
         if (typeMask == -1 || (commandQueue[i] & 0xf0000000) >> 28 == typeMask) {
            if (slotMask == -1 || (commandQueue[i] & 0xfc00000) >> 22 == slotMask) {
               commandQueue[i] = 0;
            }
         }
      }
   }

   // Clears earlier commands that later ones supersede
   private static final void resolveCommands() {
      // Walks from newest to oldest and lets each command cancel only older ones: a start (2)
      // cancels older starts of the same slot, a lane-1 stop (5) cancels all older starts and
      // older stops of its slot, and stop-all (7) cancels everything before it. Slot 63 becomes
      // -1, so it matches any slot. Example: [start 0, start 1, stop 63] leaves only the stop.
      for (int i = commandCount - 1; i >= 0; i--) {
         int slotId = (commandQueue[i] & 0xfc00000) >> 22;
         if (slotId == 63) {
            slotId = -1;
         }

         switch ((commandQueue[i] & 0xf0000000) >> 28) {
            case 2:
               cancelCommands(i, 2, slotId);
               break;
            case 3:
            case 4:
            case 6:
            default:
               break;
            case 5:
               cancelCommands(i, 2, -1);
               cancelCommands(i, 5, slotId);
               break;
            case 7:
               cancelCommands(i, -1, -1);
         }
      }
   }

   /**
    * A start that tryStartCommand reports as not done stays queued for the next tick; stops and
    * stop-all are always consumed. Types 3, 4 and 6 are neither run nor removed here.
    */
   private static final void runCommands() {
      int count = commandCount;

      for (int i = 0; i < count; i++) {
         switch ((commandQueue[i] & 0xf0000000) >> 28) {
            case 2:
               if (tryStartCommand(commandQueue[i])) {
                  commandQueue[i] = 0;
               }
               break;
            case 3:
            case 4:
            case 6:
            default:
               break;
            case 5:
               stopCommand(commandQueue[i]);
               commandQueue[i] = 0;
               break;
            case 7:
               stopCurrent();
               commandQueue[i] = 0;
         }
      }
   }

   /**
    * Called once per frame from paintFrame before the game tick; resolve must come before run so
    * cancelled commands are zero and skipped.
    */
   public static final void tickMusic() {
      if (commandCount != 0) {
         resolveCommands();
         runCommands();
         int count = commandCount;
         commandCount = 0;

         // Compact the queue, keeping commands that are still pending
         for (int i = 0; i < count; i++) {
            // Removing shifts the rest down one place and checks the same index again; the
            // commands left are kept in order and counted back into commandCount.
            if (commandQueue[i] == 0) {
               int j;
               for (j = i + 1; j < count; j++) {
                  commandQueue[j - 1] = commandQueue[j];
               }

               commandQueue[count - 1] = 0;
               count--;
               i--;
            } else {
               commandCount++;
            }
         }
      }

      // Advances the fade of the single player while it is active.
      for (int i = 0; i < 1; i++) {
         MediaChannel channel;
         if ((channel = players[0]) != null && channel.isActive(true)) {
            channel.advanceFade();
         }
      }

      // levelChanged marks last until the end of this tick, so isLevelChanged is true only between
      // setChannelLevel and the next tick.
      for (int i = 0; i < 3; i++) {
         levelChanged[i] = false;
      }
   }

   private static final boolean isChannelEnabled(int channel) {
      return channelEnabled[channel];
   }

   /**
    * Clearing lastLaneSlot[1] means playChannel(1) has nothing to replay afterwards.
    */
   private static final void stopCurrent() {
      for (int i = 0; i < 1; i++) {
         if (players[0] != null && players[0].isActive(true)) {
            players[0].beginFadeOut(0);
         }
      }

      lastLaneSlot[1] = -1;
   }

   /**
    * Returns true when the command is finished (started, faded or dropped) and false to keep it
    * queued for the next tick. Here param1 is taken from bits 15-21 and aux from bits 0-14, and i,
    * the type minus one, is the lane index used with lastLaneSlot.
    */
   private static final boolean tryStartCommand(int cmd) {
      int slotId = (cmd & 0xfc00000) >> 22;
      int param1 = (cmd & 0x3f8000) >> 15;
      int aux = (cmd & 0x7fff) >> 0;
      int channel = (cmd & 0xf0000000) >> 28;
      int i = channel - 1;
      // A slot with no loaded sound is dropped.
      if (slotSounds[slotId] == null) {
         return true;
      }

      // fontLoaded is set by pauseSound, so while sound is paused this branch drops the command.
      if (channel == 1) {
         if (fontLoaded) {
            return true;
         }
      } else {
         // The slot already last played on lane 1 or 2: while paused retry later; otherwise fade
         // its player to the new level, or retry when it is not active.
         if (slotId == lastLaneSlot[1] || slotId == lastLaneSlot[2]) {
            if (fontLoaded) {
               return false;
            }

            MediaChannel player;
            if ((player = findPlayerFor(slotId)) != null) {
               player.fadeTo(aux, param1);
               return true;
            }

            return false;
         }

         // The single player already plays this slot: fade it to the new level and record it as
         // the lane's sound.
         for (int k = 0; k < 1; k++) {
            if (players[0] != null
               && players[0].isActive(true)
               && players[0].media.id == slotId) {
               findPlayerFor(slotId).fadeTo(aux, param1);
               lastLaneSlot[i] = slotId;
               return true;
            }
         }
      }

      // Only a lane that is switched on with a non-zero level can start a sound, and only while
      // not paused.
      if (!fontLoaded && isChannelActive(i)) {
         // A sound already on lane 1 or 2 whose current level is above the new sound's priority
         // keeps playing and the new command is dropped.
         if (i != 0 && lastLaneSlot[i] != -1
            && findPlayerFor(lastLaneSlot[i]).currentLevel() > slotSounds[slotId].priority) {
            return true;
         }

         // An idle player is preferred; if it already holds this sound only its transition is
         // restarted, otherwise it is remembered to be loaded with the new sound.
         MediaChannel preferredPlayer = null;
         for (int k = 0; k < 1; k++) {
            MediaChannel player = players[0];
            if (player != null && !player.isActive(true)) {
               if (player.media == slotSounds[slotId]) {
                  if (player.startTransition(aux, param1)) {
                     if (i != 0) {
                        lastLaneSlot[i] = slotId;
                     }

                     return true;
                  }

                  return false;
               }

               preferredPlayer = player;
            }
         }

         // No idle player: selectPlayer may evict the active one, or return null when the new
         // sound may not displace it.
         if (preferredPlayer == null) {
            preferredPlayer = selectPlayer(slotId);
         }

         if (preferredPlayer != null) {
            preferredPlayer.setMedia(slotSounds[slotId]);
            if (preferredPlayer.startTransition(aux, param1)) {
               if (i != 0) {
                  lastLaneSlot[i] = slotId;
               }

               return true;
            }

            return false;
         }

         return false;
      }

      // Lane off or paused: a sound whose streaming flag is clear is dropped, one with it set
      // stays queued and starts once the lane plays again.
      return !slotSounds[slotId].streaming;
   }

   /**
    * Type minus 4 gives the lane, so type 5 stops lane-1 sounds. Slot 63 matches any sound on that
    * lane. That lane's lastLaneSlot is cleared even if nothing was playing.
    */
   private static final void stopCommand(int cmd) {
      int slotId = (cmd & 0xfc00000) >> 22;
      int aux = (cmd & 0x7fff) >> 0;
      int channel = ((cmd & 0xf0000000) >> 28) - 4;

      for (int i = 0; i < 1; i++) {
         if (players[0] != null
            && players[0].isActive(true)
            && players[0].media.volumeChannel == channel
            && (slotId == 63 || players[0].media.id == slotId)) {
            players[0].beginFadeOut(aux);
         }
      }

      if (channel != 0) {
         lastLaneSlot[channel] = -1;
      }
   }

   /**
    * targetState is a lane number: true only when the slot is loaded and its volumeChannel equals
    * it; queueCommand always asks for lane 1.
    */
   private static boolean canPlay(int targetState, int slotId) {
      if (slotSounds[slotId] == null) {
         return false;
      } else if (targetState != 1 || !isLane1Slot(slotId)) {
         if (targetState == 2 && isLane2Slot(slotId)) {
            return true;
         } else {
            return targetState == 0 && isLane0Slot(slotId);
         }
      } else {
         return true;
      }
   }

   /**
    * Looks for the active player with the lowest current level that the new sound may displace: a
    * lane-0 sound when its level is at most the new priority, a lane-1 or lane-2 sound only when
    * strictly lower for a lane-0 newcomer, or at most equal between non-zero lanes. Returns null
    * when none qualifies; otherwise the victim is stopped and its player handed back.
    */
   private static final MediaChannel selectPlayer(int slotId) {
      MediaTypeInfo info = slotSounds[slotId];
      int targetPrio = info.priority;
      int targetChannel = info.volumeChannel;
      int bestPlayer = -1;
      int bestPrio = Integer.MAX_VALUE;

      for (int k = 0; k < 1; k++) {
         if (players[k] != null && players[k].isActive(true)) {
            int curPrio = players[k].currentLevel();
            int curChannel = players[k].media.volumeChannel;
            if (curChannel == 0 && curPrio <= targetPrio && curPrio <= bestPrio
               || curChannel != 0 && targetChannel == 0 && curPrio < targetPrio && curPrio < bestPrio
               || curChannel != 0 && targetChannel != 0 && curPrio <= targetPrio && curPrio < bestPrio) {
               bestPlayer = k;
               bestPrio = curPrio;
            }
         }
      }

      if (bestPlayer == -1) {
         return null;
      }

      boolean oldStreaming = players[bestPlayer].media.streaming;
      int oldSlot = players[bestPlayer].media.id;
      int oldChannel = players[bestPlayer].media.volumeChannel;
      int oldParam = players[bestPlayer].targetLevel;
      // Stops the victim with a stop command built for its own lane and slot, which also clears
      // that lane's lastLaneSlot.
      stopCommand(packCommand(4 + oldChannel, oldSlot, 0, 0));
      // Re-queue the evicted streaming sound unless a pending command already covers it
      if (oldStreaming && oldChannel != targetChannel) {
         boolean doRequeue = true;

         for (int i = 0; i < commandCount; i++) {
            int type = (commandQueue[i] & 0xf0000000) >> 28;
            int slot = (commandQueue[i] & 0xfc00000) >> 22;
            if (type == 7
               || type == 4 + oldChannel && (slot == -1 || slot == oldSlot)
               || type == 1 + oldChannel && slot == oldSlot) {
               doRequeue = false;
               break;
            }
         }

         if (doRequeue) {
            // Re-queued as type 1 + lane with its last target level in the aux field, so it can
            // start again once the player is free.
            enqueue(1 + oldChannel, oldSlot, oldParam, 0);
         }
      }

      return players[bestPlayer];
   }

   /**
    * Setting 0 disables the channel. Leaving 0 records the level in savedVolumes and enables the
    * channel, but leaves channelVolumes at 0. Any other change stores the level and marks
    * levelChanged.
    */
   private static final void setChannelLevel(int level, int channel) {
      if (channelVolumes[channel] != level) {
         int old = channelVolumes[channel];
         if (level == 0 && old != 0) {
            setChannelEnabled(false, channel);
            channelVolumes[channel] = level;
         } else if (level != 0 && old == 0) {
            savedVolumes[channel] = level;
            setChannelEnabled(true, channel);
         } else {
            levelChanged[channel] = true;
            channelVolumes[channel] = level;
         }
      }
   }

   /**
    * True only between setChannelLevel or setChannelEnabled and the end of the next tickMusic,
    * which clears all three marks.
    */
   public static boolean isLevelChanged(int channel) {
      return levelChanged[channel];
   }

   /**
    * Parses "/audio": 3 skipped bytes and a slot count, then per slot a presence flag and, when
    * present, six one-byte fields (two flags, lane, format, priority, another flag, link slot),
    * followed for unlinked slots by a 4-byte length and the sound bytes. data tracks the absolute
    * offset, so recordOffset points at that length int. Example: the first slot with its own data
    * gets offset 4 + 1 + 6 = 11.
    */
   public static final void loadAudio() {
      if (!soundsLoaded) {
         InputStream in = null;

         try {
            in = instance.getClass().getResourceAsStream(passThrough("/audio"));
            DataInputStream stream = new DataInputStream(in);
            stream.skipBytes(3);
            int count = stream.readUnsignedByte();
            int data = 4;

            for (int i = 0; i < count; i++) {
               data++;
               if (stream.readBoolean()) {
                  // createSound receives loop in its streaming parameter and the value read as
                  // streaming in the one it leaves out, so MediaTypeInfo.streaming carries the
                  // first of these two flags.
                  boolean loop = stream.readBoolean();
                  int lane = stream.readUnsignedByte();
                  int look = stream.readUnsignedByte();
                  int priority = stream.readUnsignedByte();
                  boolean streaming = stream.readBoolean();
                  byte linkSlot = stream.readByte();
                  data += 6;
                  // -1 means the sound has its own data; otherwise it shares another slot's
                  int source = linkSlot;
                  if (linkSlot == -1) {
                     source = i;
                  }

                  int dataOffset = data;
                  if (source != i) {
                     // A linked slot reuses the record of an earlier slot; that slot must come
                     // before it, since slotSounds[source] has to exist already.
                     dataOffset = slotSounds[source].recordOffset;
                  }

                  slotSounds[i] = createSound(i, lane, look, priority, loop, streaming, source, dataOffset);
                  if (linkSlot == -1) {
                     int dataLength = stream.readInt();
                     stream.skipBytes(dataLength);
                     data += 4 + dataLength;
                  }
               }
            }

            stream.close();

            for (int i = 0; i < 1; i++) {
               players[i] = createPlayer();
            }
         } catch (Exception e) {
            try {
               in.close();
            } catch (Exception closeError) {
            }
         }

         soundsLoaded = true;
      }
   }

   static {
      // Java runs this block and the field initializers in source order, so fields that also have
      // initializers further down (frameDelay, frameStack, the channel arrays and lastLaneSlot)
      // receive new arrays with the same values afterwards, and savedVolumes is set once more by
      // the second static block. Changes made here to those fields are overwritten.
      lock = new Object();
      frameDelay = 60;
      frameStack = new int[72];
      commandQueue = new int[16];
      slotObjects = new Object[3];
      slotSounds = new MediaTypeInfo[3];
      players = new MediaChannel[1];
      channelEnabled = new boolean[]{false, true, false};
      channelVolumes = new int[]{0, 3, 0};
      savedVolumes = new int[]{0, 3, 0};
      levelChanged = new boolean[3];
      lastLaneSlot = new int[]{-1, -1, -1};
      labels = new String[88];
      labelLengths = new int[88];
      sineTable = new int[129];
      counters = new int[2];
      data = new byte[102400];
      loadStarted = false;
      outfits = new byte[43][];
      fontDefs = new byte[8][];
      fonts = new Font[8];
      fontSlot = -1;
      charPageScroll = 0;
      counterF = -1;
      keyBits = new byte[32];
      keyPrevBits = new byte[32];
      keyEdgeBits = new byte[32];
      char[] keyChars = {'1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#'};
      int[] keyCodes = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
      rgbBuffer = new int[102400];
      frames = new ScrollingTextPanel[5];
      lineWidths = new short[20];
      threads = new Thread[5];
      systemTexts = new String[13];
      frameCount2 = 0;
      collisionMap = new byte[40][7];
      keyMap = new int[40];
      clock = new Stopwatch(null);
      currentState = 0;
      lastState = -1;
      itemSlots = new int[6];
      queuedItems = new int[16];
      deadline = Integer.MAX_VALUE;
      exitRequested = false;
      currentItem = -128;
      highScores = new int[40];
      textBuffer = new StringBuffer(1000);
      scrollPos = -1;
      listScreen = -1;
      gridCol = -1;
      gridRow = -1;

      // Quarter sine wave in 16-bit fixed point, built by repeated rotation in 24-bit fixed point
      long sin = 0L;
      // cos starts at 1.0 (2^24), and each step rotates by pi/256: sinStep 205882 is about
      // sin(pi/256) * 2^24 and oneMinusCos 1263 about (1 - cos(pi/256)) * 2^24, so 128 steps reach
      // pi/2. Entries are scaled by 65536, giving sineTable[64] about 46341 (sin 45 degrees) and
      // sineTable[128] about 65536; sineTable[0] stays 0.
      long cos = 16777216L;
      long oneMinusCos = 1263L;
      long sinStep = 205882L;
      for (int i = 0; i < 128; i++) {
         // prevCos keeps the old cosine so the sine update uses the same starting point of the
         // rotation as the cosine update.
         long prevCos = cos;
         cos -= (oneMinusCos * cos >> 24) + (sinStep * sin >> 24);
         sin += (sinStep * prevCos >> 24) - (oneMinusCos * sin >> 24);
         sineTable[i + 1] = (int) (sin >> 8);
      }
   }




    public static boolean stateFlag;
    /**
     * Target frame period in ms: runGameLoop waits for it minus the logic time, and runStagedLoad
     * spends up to it on loading per call.
     */
    public static int frameDelay = 60;
    public static int stateCode;
    /**
     * 72 ints hold the base width and height plus up to 11 frames of 6 ints (2 + 66 = 68), so
     * frames may nest at most 11 deep.
     */
    private static int[] frameStack = new int[72];
    /**
     * Loaded sound bytes per slot, null while the slot is unloaded or inactive; slots that share a
     * record hold the same array.
     */
    public static final Object[] slotObjects;
    // Channel enable/disable state (only channel 1 starts enabled)
    private static boolean[] channelEnabled = {false, true, false};

    // Current volume level per logical channel
    private static int[] channelVolumes = {0, 3, 0};
    // Level requested when a channel is switched on
    private static int[] savedVolumes = {0, 3, 0};
    // Channels whose level changed this frame
    private static boolean[] levelChanged = new boolean[3];
    // Last sound started per channel
    private static int[] lastLaneSlot = {-1, -1, -1};

    // asset sound loader
    public static final int countReadySlots() {
        // Counts slots whose mask in table 7 overlaps flagMask and releases the others, closing
        // the player if it holds one. runStagedLoad adds the count to counters[0], and advanceLoad
        // adds one to counters[1] for each active slot, loaded before or not, so the two totals
        // match.
        int ready = 0;

        for (int slot = 0; slot < 3; ++slot) {
            boolean active = isSlotActive(slot);

            if (active) {
                ++ready;
            }

            if (!active) {
                slotObjects[slot] = null;

                for (int p = 0; p < 1; ++p) {
                    if (players[p] != null && players[p].media != null && players[p].media.id == slot) {
                        players[p].closePlayer();
                        players[p].media = null;
                    }
                }
            }
        }

        return ready;
    }

    /**
     * cursor 0 starts the sound loader at slot 0; the stream is opened only when no other stage
     * holds loadStream.
     */
    public static final void openAudioStream() {
        if (loadStream == null) {
            loadStream = new DataInputStream(instance.getClass().getResourceAsStream(AppTHQTemplate.passThrough("/audio")));
            streamPosition = 0;
            cursor = 0;
        }
    }

    /**
     * recordOffset is used as the absolute offset of a record made of a 4-byte length and then data.
     * streamPosition holds the current stream position, so the skip is relative. A negative skip
     * moves nothing, which means sounds must be read in rising offset order; advanceLoad walks
     * slots 0..2 upward for this.
     */
    private static final byte[] readSoundBytes(MediaTypeInfo sound) {
        try {
            loadStream.skipBytes(sound.recordOffset - streamPosition);
            byte[] bytes = new byte[loadStream.readInt()];

            readFullyInto(loadStream, bytes, 0, bytes.length);

            streamPosition = sound.recordOffset + 4 + bytes.length;

            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the slot's record from loadStream; null when the read fails.
     */
    public static final Object loadSound(int index) {
        return readSoundBytes(slotSounds[index]);
    }

    /**
     * True when a later slot takes its bytes from this one and still has nothing loaded.
     */
    private static final boolean hasSharedLater(int index) {
        for (int other = index + 1; other < 3; ++other) {
            if (isSharedSlot(index, other)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A later slot shares this slot's bytes when its sourceSlot field holds this slot's index and
     * it has nothing loaded yet.
     */
    private static final boolean isSharedSlot(int index, int other) {
        if (slotObjects[other] == null && slotSounds[other] != null && slotSounds[other].sourceSlot == index) {
            return true;
        }

        return false;
    }

    private static void setSlot(int index, Object value) {
        slotObjects[index] = value;
    }

    /**
     * Handles one slot per call and returns true once all three are done. Example: slot 1 links to
     * slot 0 and slot 0 is inactive: at cursor 0 needLoad is false but shared is true, so the
     * bytes are read and given to slot 1 without being kept for slot 0.
     */
    public static final boolean advanceLoad() {
        if (AppTHQTemplate.cursor < 3) {
            boolean active = isSlotActive(AppTHQTemplate.cursor);
            boolean needLoad = AppTHQTemplate.slotObjects[AppTHQTemplate.cursor] == null && active;
            boolean shared = hasSharedLater(AppTHQTemplate.cursor);

            if (needLoad || shared) {
                Object value;

                if (needLoad || (shared && AppTHQTemplate.slotObjects[AppTHQTemplate.cursor] == null)) {
                    value = loadSound(AppTHQTemplate.cursor);
                } else {
                    value = AppTHQTemplate.slotObjects[AppTHQTemplate.cursor];
                }

                if (needLoad) {
                    setSlot(AppTHQTemplate.cursor, value);
                }

                if (shared) {
                    for (int other = AppTHQTemplate.cursor + 1; other < 3; ++other) {
                        if (isSharedSlot(AppTHQTemplate.cursor, other)) {
                            setSlot(other, value);
                        }
                    }
                }
            }

            if (active) {
                counters[1]++;
            }

            ++AppTHQTemplate.cursor;
        }

        // The sound and string loaders share loadStream and open it only when it is null, so it
        // has to be closed here before the string stage can start.
        if (AppTHQTemplate.cursor == 3) {
            closeAudioStream();

            return true;
        }

        return false;
    }
    // end sound loader

    public static final void pauseSound() {
        fontLoaded = true;

        for (int p = 0; p < 1; ++p) {
            if (players[0] != null) {
                players[0].stop(true);
            }
        }
    }

    public static final void resumeSound() {
        fontLoaded = false;

        for (int p = 0; p < 1; ++p) {
            if (players[0] != null) {
                players[0].resumeIfPaused();
            }
        }
    }

    public static final void playChannel(int channel) {
        // Only channels 1 and 2 replay. lastLaneSlot holds the slot last used on a channel, or -1 for
        // none.
        if (channel != 1 && channel != 2) {
            return;
        }

        int slot = lastLaneSlot[channel];

        if (slot == -1) {
            return;
        }

        MediaTypeInfo info = slotSounds[slot];

        if (info == null) {
            return;
        }

        MediaChannel player = findPlayerFor(slot);

        if (player == null) {
            return;
        }

        int targetLevel = player.targetLevel;

        // The stop for any sound on this lane is queued before the restart, so resolveCommands,
        // which only cancels older commands, keeps the restart; only streaming sounds are
        // restarted, at the player's last target level.
        enqueue(4 + channel, 63, 0, 0);

        if (info.streaming) {
            enqueue(1 + channel, slot, targetLevel, 0);
        }
    }

    /**
     * Table 7 holds one mask per sound slot; an unloaded slot never counts as active.
     */
    private static boolean isSlotActive(int slot) {
        if (slotSounds[slot] != null && (readChunkField(7, slot, 0) & flagMask) != 0) {
            return true;
        }

        return false;
    }

    public static void closeAudioStream() {
        if (loadStream != null) {
            try {
                loadStream.close();
            } catch (Exception ex) {
            }

            loadStream = null;
        }
    }

    /**
     * Only the single player is checked, and only while it is active with this slot's sound.
     */
    private static final MediaChannel findPlayerFor(int slot) {
        for (int p = 0; p < 1; ++p) {
            MediaChannel player = players[0];

            if (player != null && player.media != null && player.media.id == slot && player.isActive(true)) {
                return player;
            }
        }

        return null;
    }

    /**
     * Disabling saves the volume in savedVolumes, so enabling restores it. A saved 0 restores the
     * default of 3. Channel 0 has no player and is silenced by a command instead.
     */
    private static final void setChannelEnabled(boolean enabled, int channel) {
        if (enabled != isChannelEnabled(channel)) {
            channelEnabled[channel] = enabled;

            if (enabled) {
                if (savedVolumes[channel] != 0) {
                    channelVolumes[channel] = savedVolumes[channel];
                } else {
                    channelVolumes[channel] = 3;
                }

                if (channel != 0) {
                    for (int p = 0; p < 1; ++p) {
                        if (players[0] != null && players[0].media != null && players[0].media.volumeChannel == channel) {
                            players[0].resumeIfPaused();

                            levelChanged[channel] = true;
                        }
                    }
                }
            } else {
                savedVolumes[channel] = channelVolumes[channel];
                channelVolumes[channel] = 0;

                if (channel == 0) {
                    enqueue(4, 63, 0, 0);
                } else {
                    for (int p = 0; p < 1; ++p) {
                        if (players[0] != null && players[0].media != null && players[0].media.volumeChannel == channel) {
                            players[0].stop(false);

                            levelChanged[channel] = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * A lane plays only when switched on and set to a non-zero level.
     */
    private static final boolean isChannelActive(int channel) {
        if (channelEnabled[channel] && channelVolumes[channel] != 0) {
            return true;
        }

        return false;
    }

    public static final int getVolume(int channel) {
        return channelVolumes[channel];
    }

    /**
     * True while the single player is active; runStagedLoad holds back loading during that time.
     */
    public static boolean isAnyPlayerReady() {
        for (int p = 0; p < 1; ++p) {
            if (players[0] != null && players[0].isActive(true)) {
                return true;
            }
        }

        return false;
    }

    public static MediaChannel createPlayer() {
        return new SoundPlayer2();
    }

    public static MediaTypeInfo createSound(int id, int volumeChannel, int format, int priority, boolean streaming, boolean unused, int sourceSlot, int recordOffset) {
        return new MediaTypeInfo(id, volumeChannel, format, priority, streaming, sourceSlot, recordOffset);
    }

    /**
     * Returns the two 16-bit limits of a layout style packed in a long, or -1 for a style with
     * none; validateLayout unpacks them.
     */
    public static final long getTextLimits(int code) {
        switch (code) {
            case 87:
                return ScreenLayoutConfig.TEXT_LIMITS_87;
            case 88:
                return ScreenLayoutConfig.TEXT_LIMITS_88;
            case 108:
                return ScreenLayoutConfig.TEXT_LIMITS_108;
            case 85:
                return ScreenLayoutConfig.TEXT_LIMITS_85;
            case 89:
                return ScreenLayoutConfig.TEXT_LIMITS_89;
            case 94:
                return ScreenLayoutConfig.TEXT_LIMITS_94;
            case 70:
                return ScreenLayoutConfig.TEXT_LIMITS_70;
            case 96:
                return ScreenLayoutConfig.TEXT_LIMITS_96;
            case 100:
                return ScreenLayoutConfig.TEXT_LIMITS_100;
            case 5:
                return ScreenLayoutConfig.TEXT_LIMITS_5;
            case 22:
                return ScreenLayoutConfig.TEXT_LIMITS_22;
            default:
                return -1L;
        }
    }

    /**
     * The 88 label strings, loaded on demand for the current mask and language; null until loaded.
     */
    public static final String[] labels;
    /**
     * Absolute offset in the language file of each label's 2-byte length field, filled by
     * loadStringOffsets; 0 means the file has no such label.
     */
    private static final int[] labelLengths;



    /**
     * A negative index gives null, which the label fields use for "none"; an index of 88 or more
     * throws.
     */
    public static final String getString(int index) {
        if (index < 0) {
            return null;
        }

        return labels[index];
    }

    /**
     * Labels are read with an offset of 3; indexes from 40 on come from systemTexts instead, so 40
     * maps to systemTexts[3].
     */
    public static final String getLocalizedString(int index) {
        if (index >= 40) {
            return getFallbackString(3 + index - 40);
        }

        return labels[3 + index];
    }

    /**
     * The file "/vdsw" + language code has 3 header bytes and a 2-byte entry count, then per entry
     * a label index, a text length and the text. offset follows the absolute position, so each
     * label records where its length field starts. Example: the first entry's index is at 5, so
     * its length field is recorded as 7. Read errors are ignored and leave the offsets found so
     * far.
     */
    public static final void loadStringOffsets() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/vdsw" + getCurrentLanguage()));

            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();

            int entries = stream.readUnsignedShort();
            int offset = 5;

            for (int index = 0; index < entries; ++index) {
                int labelIndex = stream.readUnsignedShort();

                offset += 2;

                labelLengths[labelIndex] = offset;

                int textLength = stream.readUnsignedShort();
                stream.skipBytes(textLength);
                offset += 2 + textLength;
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Labels outside the mask (table 5, field 0) are dropped; the return value counts labels
     * wanted, not yet loaded and present in the language file.
     */
    public static final int countLoadedStrings() {
        int missing = 0;

        for (int index = 0; index < 88; ++index) {
            if ((readChunkField(5, index, 0) & flagMask) != 0) {
                if (labels[index] == null && labelLengths[index] != 0) {
                    missing++;
                }
            } else {
                labels[index] = null;
            }
        }

        return missing;
    }

    /**
     * cursor starts at -1 so advanceIndex moves it to the first wanted label.
     */
    public static final void openStringStream() {
        if (loadStream == null) {
            loadStream = new DataInputStream(instance.getClass().getResourceAsStream("/vdsw" + getCurrentLanguage()));
            streamPosition = 0;
            cursor = -1;

            advanceIndex();
        }
    }

    /**
     * Loads at most one new label per call; labels already loaded are skipped over. The stored
     * text is itself a readUTF record with its own length, inside the entry's length-prefixed
     * block. Returns true, after closing the stream, once every label has been passed.
     */
    public static final boolean readStringStep() {
        boolean loaded = false;

        while (cursor < 88 && !loaded) {
            try {
                loadStream.skipBytes(labelLengths[cursor] - streamPosition);

                int length = loadStream.readUnsignedShort();

                if (labels[cursor] == null) {
                    labels[cursor] = loadStream.readUTF();

                    counters[1]++;

                    loaded = true;
                } else {
                    loadStream.skipBytes(length);
                }

                streamPosition = labelLengths[cursor] + 2 + length;

                advanceIndex();
            } catch (Exception e) {
            }
        }

        if (cursor == 88) {
            try {
                loadStream.close();
            } catch (Exception e) {
            }

            loadStream = null;

            return true;
        }

        return false;
    }

    /**
     * A first call while a message shows only clears it. Otherwise all 88 labels are loaded (mask
     * all bits), each entry of "/$check" is tested with validateLayout, and the failures are
     * gathered as "key=field:code,...; ...". The old mask is then restored and labels are loaded
     * again for it, all on the calling thread.
     */
    public static final void runSelfCheck() {
        if (message != null) {
            message = null;
            requestRedraw(true);

            return;
        }

        int savedFlags = flagMask;

        flagMask = 0xFFFFFFFF;

        countLoadedStrings();
        openStringStream();

        while (!readStringStep()) {
        }

        StringBuffer issues = new StringBuffer();
        StringBuffer fields = new StringBuffer();

        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(AppTHQTemplate.passThrough("/$check")));

            // Each record: label key (-1 ends the file), field count, then per field a flags byte,
            // a style id, a font byte and one extra byte when flags is non-zero.
            for (short key = stream.readShort(); key != -1; key = stream.readShort()) {
                byte count = stream.readByte();

                fields.setLength(0);

                for (int index = 0; index < count; ++index) {
                    byte flags = stream.readByte();
                    int field = stream.readUnsignedByte();
                    byte width = stream.readByte();

                    if (flags != 0) {
                        stream.readByte();
                    }

                    String string = getString(key);

                    if (string != null) {
                        int result = 0;

                        // The font byte is passed as both fonts; flags non-zero means wrapped
                        // text, and flags 2 selects the strict line count.
                        result = validateLayout(string, width, width, field, flags != 0, flags == 2);

                        if (result != 0) {
                            if (fields.length() != 0) {
                                fields.append(",");
                            }

                            fields.append(index);
                            fields.append(":");
                            fields.append(result);
                        }
                    }
                }

                if (fields.length() != 0) {
                    if (issues.length() != 0) {
                        issues.append("; ");
                    }

                    issues.append(key);
                    issues.append("=");
                    issues.append(fields);
                }
            }

            stream.close();
            System.gc();

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        flagMask = savedFlags;

        countLoadedStrings();
        openStringStream();

        while (!readStringStep()) {
        }

        message = issues.toString();
    }

    /**
     * Fills rect1 red and draws the self-check message in font 6; an empty message means no layout
     * issues and draws a green strip over the top half.
     */
    public static final void drawMessage(Graphics g, int width, int height) {
        if (message != null) {
            if (message.length() > 0) {
                Graphics previous = graphics;

                graphics = g;

                pushFrameRect(ScreenLayoutConfig.rect1);
                fillFrame(0xFF0000);

                int metric = fontFor(true, true);

                drawText(g, 0, 0, screenWidth, screenHeight, message, metric, metric, 20);
                popFrame();

                graphics = previous;
            } else {
                setColor(g, 0xFF00);
                fillRectIfValid(g, 0, 0, width, height >> 1);
            }
        }
    }

    /**
     * Skips labels outside the mask and labels the language file lacks; stops at 88.
     */
    private static void advanceIndex() {
        ++cursor;

        while (cursor < 88 && ((readChunkField(5, cursor, 0) & flagMask) == 0 || labelLengths[cursor] == 0)) {
            ++cursor;
        }
    }

    // Returns a non-zero code telling why the text does not fit its layout, or 0 if it fits.
    private static final int validateLayout(String text, int widthLabel, int heightLabel, int styleId, boolean wrap, boolean strict) {
        // the style's two limits are packed as 16-bit halves
        long flags = getTextLimits(styleId);
        // An unknown style makes getTextLimits return -1, so both halves become 0xFFFF (65535) and
        // the limit checks for that style can never fail.
        int maxLines = (int) (flags & 0xFFFF);
        // Despite the names, the low half is used as a height limit in pixels and the high half as
        // a width limit in pixels.
        int spacing = (int) (flags >> 16 & 0xFFFF);

        // Code 2: a bitmap font (type 1) has no glyph for a character of the text.
        if (getFontType(widthLabel) == 1 && hasMissingGlyphs(text, widthLabel)) {
            return 2;
        }

        if (getFontType(heightLabel) == 1 && hasMissingGlyphs(text, heightLabel)) {
            return 2;
        }

        if (wrap) {
            if (!strict) {
                // Code 5 when the wrapped text at the width limit is taller than the height limit.
                int lineCount = measureLines(spacing, maxLines, text, widthLabel, heightLabel);

                if (lineCount > maxLines) {
                    return 5;
                }
            }

            int lineErrors = checkWrapping(text, spacing, widthLabel, heightLabel, strict);

            if (lineErrors != 0) {
                return lineErrors;
            }

            if (getFontHeight(text.indexOf("{h}") >= 0 ? widthLabel : heightLabel) > maxLines && maxLines > 0) {
                return 5;
            }
        } else {
            // Code 4: a single-line text wider than the width limit; a limit of 0 disables the
            // check.
            if (getTextWidth(heightLabel, text) > spacing && spacing > 0) {
                return 4;
            }

            if (getFontHeight(heightLabel) > maxLines && maxLines > 0) {
                return 5;
            }
        }

        return 0;
    }

    /**
     * Splits the text with measureLineBreak. Code 3 means a line ended on a character that is not
     * a space, '-', soft hyphen, zero-width space or '|', so a word had to be cut. Code 6 means
     * more than 20 lines, or 128 in strict mode. A line of 0 characters ends the walk.
     */
    private static final int checkWrapping(String text, int lineLimit, int widthLabel, int heightLabel, boolean strict) {
        int length = text.length();
        int cursor = 0;
        int previousStyle = -1;
        int lines = 0;
        int consumed;

        while (cursor < length && (consumed = measureLineBreak(previousStyle = chooseStyle(previousStyle, text, cursor, widthLabel, heightLabel), lineLimit, text, cursor)) != 0) {
            ++lines;
            cursor += consumed;

            if (cursor >= length) {
                break;
            }

            char previousChar = text.charAt(cursor - 1);

            if (previousChar != ' ' && previousChar != '-' && previousChar != 173 && previousChar != 8203 && previousChar != '|') {
                return 3;
            }
        }

        if ((!strict || lines <= 128) && (strict || lines <= 20)) {
            return 0;
        }

        return 6;
    }

    public static final String unescapeUnicode(String text) {
        StringBuffer buffer = new StringBuffer();

        if (text != null) {
            int last = -2;
            int start = text.indexOf("\\u");
            int length = text.length();

            for (; start < length && start >= 0; start = text.indexOf("\\u", start + 1)) {
                if (start > 0) {
                    buffer.append(text.substring((last >= 0) ? (last + 6) : 0, start));
                }

                buffer.append(parseHexChar(text.substring(start + 2, start + 6)));

                last = start;
            }

            if (last >= 0) {
                buffer.append(text.substring(last + 6));
            } else if (last == -2) {
                buffer.append(text);
            }
        }

        return buffer.toString();
    }

    /**
     * Short.parseShort allows only values up to 7FFF, so digits above that throw
     * NumberFormatException.
     */
    public static final String parseHexChar(String text) {
        return String.valueOf((char) Short.parseShort(text.trim(), 16));
    }

    public static final int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public static final int min(int a, int b) {
        return (a < b) ? a : b;
    }

    /**
     * Returns lo when value is below it, hi when above, else value; lo must not exceed hi.
     */
    public static final int clamp(int value, int lo, int hi) {
        return (value < lo) ? lo : ((value > hi) ? hi : value);
    }

    // Fixed-point sine from a quarter-wave table (512 steps per turn), multiplied by scale.
    public static final int scaleSine(int angle, int scale) {
        // The angle wraps to 0..511 (-1 becomes 511). Each quadrant is 128 steps, which is why the
        // table has 129 entries, 0..128. Example: angle 128 reads sineTable[128], the peak.
        int quarter = angle & 511;
        int quadrant = quarter >> 7;
        long value = 0L;

        switch (quadrant) {
            case 0:
                value = sineTable[quarter];
                break;
            case 1:
                value = sineTable[256 - quarter];
                break;
            case 2:
                value = -sineTable[quarter - 256];
                break;
            case 3:
                value = -sineTable[512 - quarter];
                break;
        }

        // Table entries are sine times 65536, so this returns about scale times the sine. Example:
        // angle 128 and scale 2 give 65536 * 2 >> 16 = 2; angle 384 gives -2.
        return (int) (value * scale >> 16);
    }

    // Replaces each "{arg}" placeholder in the buffer with the replacement text.
    public static final void replaceArgPlaceholder(StringBuffer buffer, int arg, String replacement) {
        for (int pos = 0; pos < buffer.length(); ++pos) {
            if (buffer.charAt(pos) == '{') {
                int number = 0;

                for (int j = pos + 1; j < pos + 4 && j < buffer.length(); ++j) {
                    // Up to two digits are read after '{'. The closing '}' is code 125, which is
                    // 48 + 77, so digit 77 means the tag ends here. Example: "{1}" with arg 1 is
                    // replaced; "{100}" is never matched.
                    int digit = buffer.charAt(j) - 48;

                    if (digit >= 0 && digit < 10) {
                        number = number * 10 + digit;
                    } else if (digit == 77 && number == arg) {
                        buffer.delete(pos, ++j);
                        buffer.insert(pos, replacement);

                        // pos moves to the last inserted character, so the loop's ++pos continues
                        // after the replacement and does not rescan it.
                        pos += replacement.length() - 1;

                        break;
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the field at index, empty fields included; null when the index is past the last
     * field or negative. Example: "en,de" with index 1 gives "de"; "a," with index 1 gives null,
     * since a trailing separator adds no field.
     */
    public static final String getNthField(String text, int index, char separator) {
        int length = text.length();
        int search;

        for (int start = 0; start < length; start = search + 1) {
            if ((search = text.indexOf(separator, start)) == -1) {
                search = length;
            }

            if (index == 0) {
                return text.substring(start, search);
            }

            --index;
        }

        return null;
    }

    /**
     * value - 1 equals ~-value, so each step clears the lowest set bit. Example: 0b1011 takes
     * three steps.
     */
    public static final int bitCount(int value) {
        int count = 0;

        while (value != 0) {
            value &= ~-value;
            ++count;
        }

        return count;
    }

    /**
     * Direction bits: 2 right gives +1 and 8 left gives -1, so both together give 0.
     */
    public static final int horizontalAxis(int dir) {
        return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
    }

    /**
     * Bit 4 down gives +1 and bit 1 up gives -1.
     */
    public static final int verticalAxis(int dir) {
        return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
    }

    /**
     * One call of the staged loader for mask with no extra outfits; true only once everything is
     * loaded and the minimum time has passed.
     */
    public static final boolean canProceed(int mask) {
        return runStagedLoad(mask, null, true, true);
    }

    public static final boolean canProceedWith(int mask, int[] ids) {
        return runStagedLoad(mask, ids, true, true);
    }

    public static final int getMask() {
        return flagMask;
    }

    /**
     * Forces the next runStagedLoad call to count the stages again even when mask and ids are
     * unchanged.
     */
    public static final void requestLoadRecount() {
        loadRecountNeeded = true;
    }

    public static byte[][] auxBlocks;
    public static int[] auxValues;
    private static int loadStep;
    private static boolean pendingFlag;
    private static short[] shortTable;
    public static int pointerX;
    public static int pointerY;
    public static volatile int pendingKey;
    private static boolean paintPending;
    private static boolean sizeChanged;
    private static boolean shown;

    /**
     * One read call into data from index 0; returns the count that call gave, or 0 when the
     * resource cannot be opened. Bytes after it keep whatever an earlier read left there.
     */
    public static final int readResource(String name) {
        int bytesRead = 0;

        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(name));

            bytesRead = in.read(data);

            in.close();
        } catch (Exception ex) {
        }

        return bytesRead;
    }

    /**
     * readFully throws EOFException when the stream ends early, which callers catch.
     */
    public static final int readFullyInto(DataInputStream in, byte[] buffer, int offset, int count) throws Exception {
        in.readFully(buffer, offset, count);

        return count;
    }

    /**
     * Two nulls are equal; null and non-null differ; otherwise compares length and then every
     * element.
     */
    private static final boolean arraysDiffer(int[] a, int[] b) {
        if (a == null || b == null) {
            return a != null || b != null;
        }

        if (a.length != b.length) {
            return true;
        }

        for (int index = a.length - 1; index >= 0; --index) {
            if (a[index] != b[index]) {
                return true;
            }
        }

        return false;
    }

    /**
     * A staged loader. The first call sizes pending chunks. A call whose mask or ids differ from
     * the last ones recomputes what each stage still lacks into counters[0]. Later calls run
     * stages for up to frameDelay ms. Returns true only when all four stages are done and at least
     * 1000 ms have passed since the first call. It then clears loadStarted, so the next call starts
     * over.
     */
    private static final boolean runStagedLoad(int mask, int[] ids, boolean waitForTime, boolean collectGarbage) {
        // While a sound player is active no loading runs and the bar shows one pending unit with
        // none done.
        if (isAnyPlayerReady()) {
            counters[0] = 1;
            counters[1] = 0;

            return false;
        }

        long now = Stopwatch.nowMillis();

        if (!loadStarted) {
            loadStartTime = now;

            // Game tables for this mask load at once on the first call; queuePendingFlags then
            // counts the load steps for the bar.
            loadChunks(mask);

            int pending = queuePendingFlags();

            flagsStageDone = pending == 0;

            if (!flagsStageDone) {
                counters[0] = pending;
                counters[1] = 0;
            }

            loadStarted = true;

            return false;
        }

        // A new mask, new ids or a recount request counts what every stage still lacks and returns
        // without loading; the work itself starts on the next call.
        if (loadRecountNeeded || mask != flagMask || arraysDiffer(ids, extraIds)) {
            loadRecountNeeded = false;
            flagMask = mask;

            if (ids != null) {
                if (extraIds == null || extraIds.length != ids.length) {
                    extraIds = new int[ids.length];
                }

                System.arraycopy(ids, 0, extraIds, 0, ids.length);
            } else {
                extraIds = null;
            }

            // counters are reset only when no load steps are pending; otherwise the step count
            // stays and the stage counts are added to it.
            if (flagsStageDone) {
                counters[0] = 0;
                counters[1] = 0;
            }

            int missingImages = prepareFrameLoading();

            framesStageDone = missingImages == 0;

            int readySlots = countReadySlots();

            soundsStageDone = readySlots == 0;

            int missingStrings = countLoadedStrings();

            stringsStageDone = missingStrings == 0;

            counters[0] += missingImages + readySlots + missingStrings;

            if (collectGarbage) {
                System.gc();
            }

            return false;
        }

        if (stringsStageDone && framesStageDone && soundsStageDone && flagsStageDone) {
            // All stages done: the loading screen still stays for at least 1000 ms from the first
            // call.
            if (now - loadStartTime < 1000L) {
                return false;
            }

            loadStarted = false;

            return true;
        }

        int delay = frameDelay;

        // Runs one unit of work after another until nothing is left or delay ms have passed; with
        // waitForTime false only one unit runs.
        while (runNextStage() && waitForTime && Stopwatch.nowMillis() - now < delay) {
        }

        return false;
    }

    /**
     * Fixed order: frames, sounds, strings, then load steps. Each call does one unit and returns
     * true, or false when all are done. Stages share loadStream, so each one closes it when it
     * finishes, before the next can open its own file.
     */
    private static boolean runNextStage() {
        if (!framesStageDone) {
            framesStageDone = loadPendingFrames();

            return true;
        }

        if (!soundsStageDone) {
            openAudioStream();

            soundsStageDone = advanceLoad();

            return true;
        }

        if (!stringsStageDone) {
            openStringStream();

            stringsStageDone = readStringStep();

            return true;
        }

        if (!flagsStageDone) {
            flagsStageDone = instance.processNextFlag();

            return true;
        }

        return false;
    }

    public static String passThrough(String path) {
        return path;
    }

    /**
     * Draws the outfit at time 0, which is the first step of its animation.
     */
    public static final void drawOutfitStill(Graphics g, int outfit, int x, int y) {
        drawOutfit(g, outfit, x, y, 0);
    }



	public static int state;
	private static final int[] workInts = new int[16];
	private static int[] slotValues = {0, 3, 0};
	private static int[] slotDefaults = {0, 3, 0};
	private static int[] slotIndices = {-1, -1, -1};
	public static int loadIndex;
	public static int selection;
	private static boolean enabled;

	// OUTFITS
	private static byte[][] outfits;
	private static byte[][] frameRecords;
	private static byte[][] palettes;
	private static byte[][] paletteExtras;
	private static Image[] frameImages;
	private static byte[] frameUsed;
	private static int frameTotal;
	private static boolean sourcePending;
	private static byte[] sourcePixels;
	private static int sourceWidth;
	private static int sourceHeight;
	private static boolean sourceLoaded;

	// FONT
	private static byte[][] glyphWidths;
	private static short[][] glyphWidthRanges;
	private static byte[][] glyphOffsets;
	private static short[][] glyphOffsetRanges;
	private static byte[][] fontDefs;
	private static byte[][] fontExtras;
	private static short[][] fontExtraRanges;

	private static byte[] scratch;
	public static byte[][] textTables;
	public static short[] textOffsets;
	private static String pendingText;
	private static boolean paused;
	private static int tick;
	private static boolean quitRequested;
	private static boolean suspended;
	private static boolean touched;
	private static boolean visible;
	private static boolean waiting;
	private static boolean exiting;
	public static int clipX;
	public static int clipY;
	private static boolean sleeping;

	/**
	 * time picks the animation step, or the tile or frame number for outfits without steps.
	 */
	public static final void drawOutfit(Graphics graphics, int outfit, int x, int y, int time) {
		drawOutfitData(graphics, outfit, outfits[outfit], x, y, time);
	}

	private static final boolean hasOutfit(int outfit) {
		if (outfits[outfit] != null) {
			return true;
		}
		return false;
	}

	/**
	 * Header layout shown by these readers: bytes 4-7 signed x and y offsets, 8-11 width and
	 * height, 13-14 the animation step count.
	 */
	public static final int getAnimationLength(int outfit) {
		return readUnsignedShort(outfits[outfit], 13);
	}

	public static final int getOutfitWidth(int outfit) {
		return readUnsignedShort(outfits[outfit], 8);
	}

	public static final int getOutfitHeight(int outfit) {
		return readUnsignedShort(outfits[outfit], 10);
	}

	public static final int getOffsetX(int outfit) {
		return readShort2(outfits[outfit], 4);
	}

	public static final int getOffsetY(int outfit) {
		return readShort2(outfits[outfit], 6);
	}

	/**
	 * The ref wraps modulo the outfit's ref count, so any frame number maps to a frame.
	 */
	public static final Image getFrameImage(int outfit, int frame) {
		int index = getFrameIndex(outfit, frame);
		return frameImages[index];
	}

	/**
	 * Parses "/outfits": 3 skipped bytes, then the frame count and 3 bytes per frame (mode, then
	 * source image index), the outfit count and a skipped byte, then per outfit a 13-byte header,
	 * 6-byte steps and 2-byte frame refs, and finally the palettes, each 3 bytes per colour plus
	 * an optional extra block. A read error stops parsing and leaves the rest null.
	 */
	public static final void loadOutfits() {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(instance.getClass().getResourceAsStream(passThrough("/outfits")))).skipBytes(3);
			frameTotal = stream.readUnsignedShort();
			frameRecords = new byte[frameTotal][];
			frameUsed = new byte[frameTotal];
			frameImages = new Image[frameTotal];
			for (int i = 0; i < frameTotal; i++) {
				byte[] frame = new byte[6];
				// Bytes 2-4 of each 6-byte frame record come from the file; bytes 0-1 (palette)
				// and 5 are copied below from the header of an outfit using the frame, and when
				// several outfits share a frame the last one wins.
				readFullyInto(stream, frame, 2, 3);
				frameRecords[i] = frame;
			}
			int outfitCount = stream.readUnsignedShort();
			stream.readByte();
			for (int i = 0; i < outfitCount; i++) {
				byte[] header = new byte[13];
				readFullyInto(stream, header, 0, 13);
				int stepCount = stream.readUnsignedShort();
				byte[] steps = new byte[6 * stepCount];
				readFullyInto(stream, steps, 0, 6 * stepCount);
				int refCount;
				byte[] refs = new byte[(refCount = stream.readUnsignedShort()) << 1];
				readFullyInto(stream, refs, 0, refCount << 1);
				// Layout: 13 header bytes, step count, steps, frame ref count, frame refs
				byte[] data = new byte[15 + 6 * stepCount + 2 + (refCount << 1)];
				outfits[i] = data;
				System.arraycopy(header, 0, data, 0, 13);
				writeShort(data, 13, stepCount);
				System.arraycopy(steps, 0, data, 15, 6 * stepCount);
				data[15 + 6 * stepCount] = (byte) (refCount >> 8);
				data[15 + 6 * stepCount + 1] = (byte) refCount;
				System.arraycopy(refs, 0, data, 15 + 6 * stepCount + 2, refCount << 1);
				int frameRefs = getFrameRefCount(i);
				for (int ref = 0; ref < frameRefs; ref++) {
					int index = getFrameIndex(i, ref);
					frameRecords[index][0] = header[0];
					frameRecords[index][1] = header[1];
					frameRecords[index][5] = header[12];
				}
			}
			int paletteCount;
			palettes = new byte[paletteCount = stream.readUnsignedShort()][];
			paletteExtras = new byte[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				int size;
				byte[] colors = new byte[size = stream.readUnsignedShort() * 3];
				readFullyInto(stream, colors, 0, size);
				palettes[i] = colors;
				int extraSize;
				if ((extraSize = stream.readUnsignedShort()) > 0) {
					byte[] extra = new byte[extraSize];
					readFullyInto(stream, extra, 0, extraSize);
					paletteExtras[i] = extra;
				}
			}
			stream.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Marks the frames of active outfits and returns how many of them still need loading
	public static final int prepareFrameLoading() {
		int missing = 0;
		for (int i = 0; i < frameTotal; i++) {
			frameUsed[i] = 0;
		}
		for (int outfit = 0; outfit < 43; outfit++) {
			if (isOutfitActive(outfit)) {
				int frameRefs = getFrameRefCount(outfit);
				for (int ref = 0; ref < frameRefs; ref++) {
					int index = getFrameIndex(outfit, ref);
					frameUsed[index] = 1;
				}
			}
		}
		// Frames no active outfit uses are released; used frames already built are not counted
		// again.
		for (int i = 0; i < frameTotal; i++) {
			if (frameUsed[i] == 0) {
				frameImages[i] = null;
			} else if (frameImages[i] == null) {
				missing++;
			}
		}
		loadIndex = 0;
		// Marks the first source image as still unread for loadNextFrame, and the pixels of the
		// last pass as not this pass's.
		sourcePending = true;
		sourceLoaded = false;
		return missing;
	}

	// Loads frames until one image was created; returns true once all frames are done
	public static final boolean loadPendingFrames() {
		// The loop ends after one image has been built or at the end of the frame list, so each
		// call does one unit of work.
		for (boolean loaded = false; loadIndex < frameTotal && !loaded; loaded = loadNextFrame()) {}
		// The stream closed here is the "/images" stream that loadNextFrame opened.
		if (loadIndex == frameTotal) {
			try {
				loadStream.close();
			} catch (Exception e) {}
			loadStream = null;
			return true;
		}
		return false;
	}

	public static byte[] passThrough(byte[] data) {
		return data;
	}

	/**
	 * "/images" has a 5-byte header, then the source images in frame order, each a width and
	 * height short followed by width * height palette indexes; consecutive frames can share a
	 * source. The index moves on even when reading fails.
	 */
	private static boolean loadNextFrame() {
		boolean loaded = false;
		try {
			if (loadStream == null) {
				loadStream = new DataInputStream(instance.getClass().getResourceAsStream(passThrough("/images")));
				loadStream.skipBytes(5);
			}
			int source = getSourceIndex(loadIndex);
			// Moving to a new source: the previous one's bytes must be skipped when no frame read
			// them, so the stream stays in step.
			if (loadIndex != 0 && source != getSourceIndex(loadIndex - 1)) {
				sourceLoaded = false;
				// Skip the previous source image if it was never read
				if (sourcePending) {
					int size = readSourceSize();
					loadStream.skipBytes(size);
				}
				sourcePending = true;
			}
			// reuse is true when the pixels already in data belong to this frame's source, so
			// nothing is read from the stream.
			boolean reuse = canReuseSource(source, loadIndex);
			if (frameUsed[loadIndex] == 1 && frameImages[loadIndex] == null) {
				sourcePending = false;
				frameImages[loadIndex] = loadFrameImage(reuse);
				loaded = true;
			}
		} catch (Exception e) {}
		loadIndex++;
		return loaded;
	}

	private static boolean isForcedOutfit(int outfit) {
		if (extraIds != null) {
			for (int i = extraIds.length - 1; i >= 0; i--) {
				if (extraIds[i] == outfit) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isOutfitActive(int outfit) {
		// Active if present and either its mask bits overlap flagMask or it is listed in
		// extraIds.
		if (hasOutfit(outfit) && ((readChunkField(6, outfit, 0) & flagMask) != 0 || isForcedOutfit(outfit))) {
			return true;
		}
		return false;
	}

	// True if the source pixels already read belong to this frame's source image
	private static boolean canReuseSource(int source, int frame) {
		// Walks back over earlier frames of the same source until it finds one that was built,
		// which proves its pixels were read for this pass; a different source or frame 0 gives
		// false.
		if (sourceLoaded && frame > 0 && source == getSourceIndex(frame - 1)) {
			if (frameImages[frame - 1] != null) {
				return true;
			}
			return canReuseSource(source, frame - 1);
		}
		return false;
	}

	/**
	 * Bytes 3-4 of the frame record, big-endian.
	 */
	private static int getSourceIndex(int frame) {
		byte[] data;
		return ((data = frameRecords[frame])[3] & 0xff) << 8 | data[4] & 0xff;
	}

	/**
	 * The ref count is stored right after the 6-byte steps.
	 */
	private static int getFrameRefCount(int outfit) {
		byte[] data = outfits[outfit];
		int offset = 15 + getAnimationLength(outfit) * 6;
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	/**
	 * ref is taken modulo the ref count, so a count of 0 throws ArithmeticException.
	 */
	private static int getFrameIndex(int outfit, int ref) {
		byte[] data = outfits[outfit];
		int countOffset = 15 + getAnimationLength(outfit) * 6;
		int offset = countOffset + 2 + (ref % ((data[countOffset] & 0xff) << 8 | data[countOffset + 1] & 0xff) << 1);
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	/**
	 * Leaves the size in sourceWidth and sourceHeight and returns the pixel count, which is the
	 * number of bytes to skip.
	 */
	private static int readSourceSize() throws Exception {
		sourceWidth = loadStream.readUnsignedShort();
		sourceHeight = loadStream.readUnsignedShort();
		return sourceWidth * sourceHeight;
	}

	/**
	 * Adds one unit to the loading progress for each frame built.
	 */
	private static Image loadFrameImage(boolean reuse) throws Exception {
		Object o = null;
		Image image = buildFrameImage(reuse);
		counters[1]++;
		return image;
	}

	/**
	 * Frame byte 2 is passed to createRgbImage as its transform; a non-zero byte 5 (the outfit's
	 * header byte 12) means the frame gets no image.
	 */
	private static final Image buildFrameImage(boolean reuse) throws Exception {
		byte[] frame;
		int palette = ((frame = frameRecords[loadIndex])[0] & 0xff) << 8 | frame[1] & 0xff;
		int mode = frame[2] & 0xff;
		if (!reuse) {
			sourceWidth = loadStream.readUnsignedShort();
			sourceHeight = loadStream.readUnsignedShort();
			sourceLoaded = true;
			// sourcePixels aliases the shared data buffer, so anything that refills the data buffer
			// overwrites the pixels that canReuseSource relies on. Width times height must also
			// fit in the data buffer.
			sourcePixels = data;
			readFullyInto(loadStream, sourcePixels, 0, sourceWidth * sourceHeight);
		}
		byte[] colors = palettes[palette];
		Object o = null;
		byte[] extra = paletteExtras[palette];
		Image image = null;
		if ((frame[5] & 0xff) <= 0) {
			image = createRgbImage(sourcePixels, sourceWidth, sourceHeight, colors, extra, mode);
		}
		return image;
	}

	private static final void drawOutfitData(Graphics graphics, int outfit, byte[] data, int x, int y, int time) {
		int drawX = x + getOffsetX(outfit);
		int drawY = y + getOffsetY(outfit);
		int width = getOutfitWidth(outfit);
		int height = getOutfitHeight(outfit);
		byte anchor = data[2];
		int steps = getAnimationLength(outfit);
		int special;
		// Header byte 12 non-zero means the outfit is drawn by drawSpecial and has no image.
		if ((special = data[12] & 0xff) > 0) {
			drawSpecial(special, graphics, drawX, drawY, width, height, time);
			return;
		}
		byte speed;
		int stepDuration;
		// High bit set means the duration is given in tens
		if (((speed = data[3]) & 0x80) != 0) {
			stepDuration = (speed & 0x7f) * 10;
		} else {
			stepDuration = speed & 0x7f;
		}
		// Each 6-byte step holds a frame number, a transform and signed dx and dy. Example: speed
		// byte 0x83 gives 30 ms per step; time 95 with 4 steps picks step 95 / 30 % 4 = 3, at
		// offset 15 + 18 = 33. A speed of 0 with steps would divide by zero.
		int frame = time;
		byte transform = 0;
		if (steps > 0) {
			int offset = 15 + time / stepDuration % steps * 6;
			transform = data[1 + offset];
			drawX += readShort2(data, 2 + offset);
			drawY += readShort2(data, 4 + offset);
			frame = data[0 + offset] & 0xff;
		}
		int tiled = 1;
		Image image = null;
		int extraX = 0;
		int extraY = 0;
		// An outfit with at most one frame ref whose image is larger than width by height in both
		// orientations is a tile sheet: time, or the step's frame, picks a tile of that size.
		if (data.length <= 15 + steps * 6 + 2 + 3) {
			int imageWidth = (image = getFrameImage(outfit, 0)).getWidth();
			int imageHeight = image.getHeight();
			if (width == 0 || height == 0 || imageWidth <= width && imageHeight <= height || imageHeight <= width && imageWidth <= height) {
				tiled = 0;
			}
		} else {
			tiled = 0;
		}
		if (tiled != 0) {
			// drawTiledImage draws with anchor TOP|LEFT, so the outfit's anchor is applied by hand
			// first.
			if ((anchor & 8) > 0) {
				drawX -= width;
			} else if ((anchor & 1) > 0) {
				drawX -= width >> 1;
			}
			if ((anchor & 0x20) > 0) {
				drawY -= height;
			} else if ((anchor & 2) > 0) {
				drawY -= height >> 1;
			}
			drawTiledImage(graphics, drawX, drawY, width, height, image, frame, transform);
			return;
		}
		Image frameImage = getFrameImage(outfit, frame);
		if (transform == 0) {
			graphics.drawImage(frameImage, drawX, drawY, anchor);
			return;
		}
		drawAnchoredImage(graphics, frameImage, drawX, drawY, anchor, transform);
	}

	/**
	 * System-font definition: [0] type 0, [1] style, [2..4] red, green and blue, [5] letter
	 * spacing, [6] vertical shift; the Font is the platform default face, style and size.
	 */
	public static final void setSystemFont(int font, int color) {
		byte[] def;
		(def = new byte[7])[0] = 0;
		def[1] = 0;
		def[2] = (byte) getRed(color);
		def[3] = (byte) getGreen(color);
		def[4] = (byte) getBlue(color);
		def[5] = 0;
		def[6] = 0;
		fontDefs[font] = def;
		fonts[font] = Font.getFont(0, 0, 0);
	}

	public static final int drawString(int font, String text, int x, int y, int anchor) {
		return drawStringOn(font, graphics, text, x, y, anchor);
	}

	/**
	 * Definition byte 0 selects the renderer: 0 system font, 1 bitmap font drawn from outfits; any
	 * other type draws nothing and returns 0.
	 */
	public static final int drawTextRange(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
		byte type;
		if ((type = fontDefs[font][0]) == 0) {
			return drawSystemText(font, graphics, text, start, length, x, y, anchor);
		}
		if (type == 1) {
			return drawStyledText(font, graphics, text, start, length, x, y, anchor);
		}
		return 0;
	}

	public static final int drawStringOn(int font, Graphics graphics, String text, int x, int y, int anchor) {
		return drawTextRange(font, graphics, text, 0, text.length(), x, y, anchor);
	}

	public static final int getCharWidth(int font, char c) {
		byte type;
		if ((type = fontDefs[font][0]) == 0) {
			return getSystemCharWidth(font, c);
		}
		if (type == 1) {
			return getCharSpacing(font, c);
		}
		return 0;
	}

	/**
	 * Only bitmap fonts have a gap carried over to the next character; system fonts return 0.
	 */
	public static final int getCharShift(int font, char c) {
		byte type;
		if ((type = fontDefs[font][0]) == 0) {
			return 0;
		}
		if (type == 1) {
			return getCharGap(font, c);
		}
		return 0;
	}

	public static final int getTextWidth(int font, Object text) {
		if (text instanceof String) {
			return getTextRangeWidth(font, text, 0, ((String) text).length());
		}
		return getTextRangeWidth(font, text, 0, ((char[]) text).length);
	}

	/**
	 * For system fonts, leading "{...}" tags are skipped, one trailing space is dropped and the
	 * letter spacing is added between characters. Example: "{c}Hi " measures "Hi" plus one
	 * spacing. Tags further in are measured as text.
	 */
	public static final int getTextRangeWidth(int font, Object text, int start, int length) {
		byte type;
		if ((type = fontDefs[font][0]) == 0) {
			if (length == 0) {
				return 0;
			}
			boolean isString = text instanceof String;
			int end = start + length;
			// Skip leading {...} blocks
			int inBraces = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{' ? 1 : 0;
			while (start < end && inBraces != 0) {
				start++;
				if ((inBraces = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) != '}' ? 1 : 0) == 0 && ++start < end) {
					inBraces = (isString ? ((String) text).charAt(start) : ((char[]) text)[start]) == '{' ? 1 : 0;
				}
			}
			int count = end - start;
			if ((isString ? ((String) text).charAt(start + count - 1) : ((char[]) text)[start + count - 1]) == ' ') {
				count--;
			}
			byte spacing = fontDefs[font][5];
			int width;
			if (text instanceof String) {
				width = fonts[font].substringWidth((String) text, start, count);
			} else {
				width = fonts[font].charsWidth((char[]) text, start, count);
			}
			return width + spacing * (count - 1);
		}
		if (type == 1) {
			return measureTextWidth(font, text, start, length);
		}
		return 0;
	}

	/**
	 * Distance from the text top to the baseline: the system font's baseline plus the shift byte,
	 * or the bitmap font's cell height plus its padding bytes.
	 */
	public static final int getBaseline(int font) {
		byte type;
		if ((type = fontDefs[font][0]) == 0) {
			return fonts[font].getBaselinePosition() + fontDefs[font][6];
		}
		if (type == 1) {
			return getBaselineHeight(font);
		}
		return 0;
	}

	public static final int getFontHeight(int font) {
		byte type;
		if ((type = fontDefs[font][0]) == 0) {
			return fonts[font].getHeight();
		}
		if (type == 1) {
			return getLineHeight(font);
		}
		return 0;
	}

	/**
	 * Only the stored -2 counts as missing; a character outside every range (-1) and the markup
	 * characters '{', '}', '|', soft hyphen and zero-width space are ignored.
	 */
	public static final boolean hasMissingGlyphs(String text, int font) {
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c;
			if ((c = text.charAt(i)) != '{' && c != '}' && c != '|' && c != '\u00ad'
					&& c != '\u200b' && glyphIndex(font, c) == -2) {
				return true;
			}
		}
		return false;
	}

	public static final int getFontType(int font) {
		return fontDefs[font][0];
	}

	// Reads character ranges and their values; the table holds up to 8 ranges plus count, first and last char
	private static final int readGlyphTable(int font, byte[][] values, short[][] ranges, int offset) {
		// Reads from data, so readResource must have loaded "/fnt" first. Layout: value count,
		// range count, then per range its first and last character and one value byte per
		// character. The table keeps first, last and start position per range (at most 8), the
		// range count at [24] and the overall first and last character at [25] and [26]. A count
		// of 0 leaves both tables null.
		short size = readShort2(data, offset);
		offset += 2;
		if (size > 0) {
			short[] table = new short[27];
			ranges[font] = table;
			values[font] = new byte[size];
			int position = 0;
			byte rangeCount = data[offset++];
			for (int range = 0; range < rangeCount; range++) {
				short first = readShort2(data, offset);
				offset += 2;
				short last = readShort2(data, offset);
				offset += 2;
				int count = last - first + 1;
				System.arraycopy(data, offset, values[font], position, count);
				offset += count;
				table[3 * range + 0] = (short) first;
				table[3 * range + 1] = (short) last;
				table[3 * range + 2] = (short) position;
				position += count;
			}
			table[24] = (short) rangeCount;
			table[25] = table[0];
			table[26] = table[3 * (rangeCount - 1) + 1];
		}
		return offset;
	}

	/**
	 * "/fnt" byte 3 gives the glyph table count; each table has 2 skipped bytes, a frame-number
	 * table, an outline table and per language a block of 4-byte overrides (character, two
	 * values), applied only for the current language, so this must run after the language is set.
	 * Then come the font definitions, with an extra spacing table for bitmap fonts whose byte 12
	 * is 1. fontDefs 0..7 must all be set by the end, from the file or setSystemFont.
	 */
	public static final void loadFonts() {
		readResource(passThrough("/fnt"));
		int offset = 3;
		byte[] buffer = AppTHQTemplate.data;
		offset++;
		byte count;
		glyphWidthRanges = new short[count = buffer[3]][];
		glyphWidths = new byte[count][];
		glyphOffsetRanges = new short[count][];
		glyphOffsets = new byte[count][];
		Object o = null;
		for (int font = 0; font < count; font++) {
			offset += 2;
			int next = readGlyphTable(font, glyphWidths, glyphWidthRanges, offset);
			offset = readGlyphTable(font, glyphOffsets, glyphOffsetRanges, next);
			int variantCount = getLanguageCount();
			for (int variant = 0; variant < variantCount; variant++) {
				byte entries = readByte(AppTHQTemplate.data, offset);
				offset++;
				for (int entry = 0; entry < entries; entry++) {
					// Only the current variant overrides glyph values; each entry is 4 bytes
					if (variant == getLanguageIndex()) {
						char c = readChar(AppTHQTemplate.data, offset);
						offset += 2;
						byte width = readByte(AppTHQTemplate.data, offset);
						offset++;
						byte shift = readByte(AppTHQTemplate.data, offset);
						offset++;
						int widthRange = findRangeIndex(glyphWidthRanges[font], c);
						// The override lands at the range's start position plus the character's
						// distance from the range's first character; the character has to lie
						// inside a range.
						glyphWidths[font][glyphWidthRanges[font][widthRange * 3 + 2] + c - glyphWidthRanges[font][widthRange * 3 + 0]] = width;
						int offsetRange = findRangeIndex(glyphOffsetRanges[font], c);
						glyphOffsets[font][glyphOffsetRanges[font][offsetRange * 3 + 2] + c - glyphOffsetRanges[font][offsetRange * 3 + 0]] = shift;
					} else {
						offset += 4;
					}
				}
			}
		}
		byte fontCount;
		fontExtraRanges = new short[fontCount = AppTHQTemplate.data[offset++]][];
		fontExtras = new byte[fontCount][];
		for (int font = 0; font < fontCount; font++) {
			offset += 2;
			short size = readShort2(AppTHQTemplate.data, offset);
			offset += 2;
			fontDefs[font] = new byte[size];
			System.arraycopy(AppTHQTemplate.data, offset, fontDefs[font], 0, size);
			offset += size;
			if (fontDefs[font][0] == 1 && fontDefs[font][12] == 1) {
				offset = readGlyphTable(font, fontExtras, fontExtraRanges, offset);
			}
		}
		for (int font = 0; font < 8; font++) {
			if (fontDefs[font][0] == 0) {
				byte style = fontDefs[font][1];
				// The style byte holds face (bits 5-6), style (bits 0-2) and size (bits 3-4), the
				// values Font.getFont expects.
				fonts[font] = Font.getFont(style & 0x60, style & 7, style & 0x18);
			}
		}
	}

	/**
	 * VCENTER is turned into TOP with y moved up by half the font height. With letter spacing each
	 * character is drawn alone and the returned width leaves out the last spacing. Example: two
	 * 5-pixel characters with spacing 1 return 11.
	 */
	private static final int drawSystemText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
		if (length == 0) {
			return 0;
		}
		byte[] def = fontDefs[font];
		setColor(graphics, (def[2] & 0xff) << 16 | (def[3] & 0xff) << 8 | def[4] & 0xff);
		Font systemFont = fonts[font];
		graphics.setFont(systemFont);
		// Vertical centering is done by hand with a top anchor
		if ((anchor & 2) != 0) {
			anchor = anchor ^ 2 | 0x10;
			y -= getFontHeight(font) / 2;
		}
		int baseY = y + def[6];
		boolean isString = text instanceof String;
		byte spacing;
		if ((spacing = def[5]) != 0) {
			int startX = x;
			for (; length > 0; length--) {
				char c = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
				graphics.drawChar(c, x, baseY, anchor);
				x += systemFont.charWidth(c) + spacing;
				start++;
			}
			return x - startX - spacing;
		}
		if (isString) {
			String s = (String) text;
			graphics.drawSubstring(s, start, length, x, baseY, anchor);
			return systemFont.substringWidth(s, start, length);
		}
		char[] chars = (char[]) text;
		graphics.drawChars(chars, start, length, x, baseY, anchor);
		return systemFont.charsWidth(chars, start, length);
	}

	private static final int getSystemCharWidth(int font, char c) {
		return fonts[font].charWidth(c);
	}

	/**
	 * Little-endian 16-bit values: bytes 7-8 hold the glyph outfit and bytes 10-11 the outline
	 * outfit of a bitmap font.
	 */
	private static final int readWordAt10(byte[] data) {
		return 0xff & data[10] | 0xff00 & data[11] << 8;
	}

	private static final int readWordAt7(byte[] data) {
		return 0xff & data[7] | 0xff00 & data[8] << 8;
	}


	
	/**
	 * Guards keys, painting, ticks, pause and resume; the frame loop, the boot thread and platform
	 * callbacks all take it, so game state changes one at a time.
	 */
	public static final Object lock;
	/**
	 * Start time of the test banner, 0 when it is hidden.
	 */
	public static int bannerStartTime = 0;
	private static int gameState = 0;
	private static final int[] commandQueue;
	private static int prevKeyState;
	private static int count;
	private static int imageWidth;
	/**
	 * Digits typed after '*', packed four bits each, or -1 after a '#'.
	 */
	private static int cheatCode;
	private static int lastPressTime;
	private static int lastReleaseTime;
	/**
	 * Language highlighted on the language screen (screen 2); load step 128 applies it.
	 */
	public static int languageChoice;
	private static boolean linkNeedsExit;

	/**
	 * Bitmap font definition bytes: [1] advance base, [2] advance outside the table, [3] top pad,
	 * [4] bottom pad, [6] outline y offset, [9] outline on, [13] glyph table, [14] overlap between
	 * characters. Each character's frame comes from glyphIndex: -2 draws a red box, -1 only
	 * advances. The previous character's gap is added before the next one, and [14] is taken off
	 * between characters. Returns the drawn width.
	 */
	private static final int drawStyledText(int styleIndex, Graphics g, Object text, int offset, int length, int x,
			int y, int align) {
		if (length == 0) {
			return 0;
		} else {
			byte[] info = fontDefs[styleIndex];
			boolean isString = text instanceof String;
			y += info[3];
			int glyphRangeIdx = readWordAt7(info);
			int glyphSourceId = readWordAt10(info);
			boolean hasOutline = fontDefs[styleIndex][9] != 0;
			int lineHeight = getLineHeight(styleIndex);
			int glyphWidth = getOutfitWidth(glyphRangeIdx);
			int outlineGlyphId = info[6];
			if ((align & 8) > 0) {
				x -= measureTextWidth(styleIndex, text, offset, length);
			} else if ((align & 1) > 0) {
				x -= measureTextWidth(styleIndex, text, offset, length) >> 1;
			}
			if ((align & 32) > 0) {
				y -= lineHeight;
			} else if ((align & 2) > 0) {
				y -= lineHeight >> 1;
			} else if ((align & 64) > 0) {
				y -= lineHeight - info[4];
			}
			int startPenX = x;
			int prevGap = 0;
			for (int i = offset; i < offset + length; ++i) {
				int penX = x + prevGap;
				char c = isString ? ((String) text).charAt(i) : ((char[]) ((char[]) text))[i];
				int glyphId = glyphIndex(styleIndex, c);
				prevGap = getCharGap(styleIndex, c);
				if (glyphId == -2) {
					// missing glyph: red placeholder box
					setColor(g, 16711680);
					fillRectIfValid(g, penX, y, glyphWidth, lineHeight);
				} else if (glyphId != -1) {
					drawOutfit(g, glyphRangeIdx, penX, y, glyphId);
					int outlineGlyphIdx;
					if (hasOutline && (outlineGlyphIdx = alphaIndex(styleIndex, c)) != -1) {
						drawOutfit(g, glyphSourceId, penX, y + outlineGlyphId, outlineGlyphIdx);
					}
				}
				x = penX + getCharSpacing(styleIndex, c);
				if (i < offset + length - 1) {
					x -= fontDefs[styleIndex][14];
				}
				if (glyphId == -1 && i == offset + length - 1) {
					x += prevGap;
				}
			}
			return length == 0 ? 0 : x - startPenX;
		}
	}

	/**
	 * Linear search over the [24] ranges; -1 when the character lies in none.
	 */
	private static int findRangeIndex(short[] rangeTable, char ch) {
		for (int i = 0; i < rangeTable[24]; ++i) {
			int offset = i * 3;
			if (ch >= rangeTable[offset + 0] && ch <= rangeTable[offset + 1]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The value stored for a character in the glyph table is its frame number in the font's glyph
	 * outfit, with -1 and -2 as markers.
	 */
	private static final int glyphIndex(int styleIndex, char ch) {
		byte fontId;
		short[] ranges;
		int rangeIdx;
		if ((rangeIdx = findRangeIndex(
				ranges = glyphWidthRanges[fontId = fontDefs[styleIndex][13]],
				ch)) >= 0) {
			return glyphWidths[fontId][ranges[rangeIdx * 3 + 2] + ch - ranges[rangeIdx * 3 + 0]];
		}
		return -1;
	}

	/**
	 * Frame number of the character in the outline outfit, or -1 when it has none.
	 */
	private static final int alphaIndex(int styleIndex, char ch) {
		byte fontId;
		short[] ranges;
		int rangeIdx;
		if ((rangeIdx = findRangeIndex(
				ranges = glyphOffsetRanges[fontId = fontDefs[styleIndex][13]],
				ch)) >= 0) {
			return glyphOffsets[fontId][ranges[rangeIdx * 3 + 2] + ch - ranges[rangeIdx * 3 + 0]];
		}
		return -1;
	}

	/**
	 * Characters outside the table's overall bounds advance 0. With per-character extras the
	 * advance is extra - byte 1 + cell width, else the cell width. Example: cell 8, byte 1 of 9,
	 * extra 6 give 5.
	 */
	private static final int getCharSpacing(int styleIndex, char ch) {
		byte[] info;
		short[] ranges;
		int rangeIdx;
		int w, advance;
		if (ch < (ranges = glyphWidthRanges[(info = fontDefs[styleIndex])[13]])[25] || ch > ranges[26]) {
			return 0;
		} else if (info[12] != 0 && (rangeIdx = findRangeIndex(ranges = fontExtraRanges[styleIndex], ch)) >= 0) {
			advance = fontExtras[styleIndex][ranges[rangeIdx * 3 + 2] + ch - ranges[rangeIdx * 3 + 0]] - info[1];
			w = getOutfitWidth(readWordAt7(info));
			return advance + w;
		} else {
			return getOutfitWidth(readWordAt7(info));
		}
	}

	/**
	 * Inside the table's bounds the gap is byte 1 minus the cell width (9 - 8 = 1); outside it is
	 * byte 2, or the cell width when byte 2 is negative.
	 */
	private static final int getCharGap(int styleIndex, char ch) {
		byte[] info;
		short[] ranges;
		if (ch >= (ranges = glyphWidthRanges[(info = fontDefs[styleIndex])[13]])[25] && ch <= ranges[26]) {
			return info[1] - getOutfitWidth(readWordAt7(info));
		} else {
			return info[2] < 0 ? getOutfitWidth(readWordAt7(info)) : info[2];
		}
	}

	/**
	 * Walks backwards so trailing soft breaks are known. Every counted character adds its advance;
	 * characters at or before the last visible one also add their gap and lose the overlap byte,
	 * which is added back once at the end, so n visible characters get n - 1 overlaps.
	 */
	private static final int measureTextWidth(int styleIndex, Object text, int offset, int length) {
		if (length == 0) {
			return 0;
		} else {
			String str = null;
			char[] chars = null;
			if (text instanceof String) {
				str = (String) text;
			} else {
				chars = (char[]) ((char[]) text);
			}

			int width = 0;
			byte letterSpacing = fontDefs[styleIndex][14];
			int lastVisible = -1;

			char c;
			// walk backwards; '|' is skipped and "{...}" blocks are not measured
			for (int i = length - 1; i >= 0; --i) {
				if ((c = str != null ? str.charAt(offset + i) : chars[offset + i]) == '|') {
					;
				} else if (c == '}') {
					do {
						--i;
					} while ((str != null ? str.charAt(offset + i) : chars[offset + i]) != '{' && i >= 0);
				} else {
					if (c == '\u00ad' || c == '\u200b') {
						--i;
					} else if (lastVisible == -1) {
						lastVisible = i;
					}

					width += getCharSpacing(styleIndex, c);
					if (i <= lastVisible) {
						width += getCharGap(styleIndex, c);
						width -= letterSpacing;
					}
				}
			}

			return width + letterSpacing;
		}
	}

	/**
	 * Glyph cell height plus the top and bottom pad bytes.
	 */
	private static final int getLineHeight(int styleIndex) {
		byte[] info;
		return getOutfitHeight(readWordAt7(info = fontDefs[styleIndex])) + info[3] + info[4];
	}

	private static final int getBaselineHeight(int styleIndex) {
		byte[] info;
		return getOutfitHeight(readWordAt7(info = fontDefs[styleIndex])) + info[3] + fontDefs[styleIndex][5];
	}

	/**
	 * Debug page that shows one bitmap font at a time: each call moves to the next font from 0 to
	 * 7, skipping fonts that are not bitmap fonts or whose images are not loaded, and after font 7
	 * turns the page off.
	 */
	public static final void buildCharList() {
		++fontSlot;
		charPageScroll = 0;
		if (fontSlot >= 8) {
			fontSlot = -1;
			currentPageText = null;
			requestRedraw(true);
		} else {
			if (fontDefs[fontSlot][0] == 1
					&& getFrameImage(readWordAt7(fontDefs[fontSlot]), 0) != null
					&& getFrameImage(readWordAt10(fontDefs[fontSlot]), 0) != null) {
				short[] ranges = glyphWidthRanges[fontDefs[fontSlot][13]];
				StringBuffer buffer = new StringBuffer();

				for (int i = 0; i < ranges[24]; ++i) {
					for (int ch = ranges[i * 3 + 0]; ch <= ranges[i * 3 + 1]; ++ch) {
						int glyphId;
						if ((glyphId = glyphIndex(fontSlot, (char) ch)) != -1 && glyphId != -2) {
							buffer.append((char) ch);
						}
					}
				}

				currentPageText = buffer.toString();
				return;
			}

			buildCharList();
		}
	}

	/**
	 * The parameters are the canvas width and height; the page scrolls by half a screen per
	 * charPageScroll step.
	 */
	public static final void drawPageText(Graphics g, int x, int y) {
		if (currentPageText != null) {
			setColor(g, 6710886);
			fillRectIfValid(g, 0, 0, x, y);
			int tileH = getFontHeight(fontSlot) * 20;
			drawText(g, 0, -charPageScroll * Layout.height / 2, x, tileH, currentPageText, fontSlot, fontSlot, 6);
		}
	}

	public static final int pressedDirections() {
		return getPressedDirections();
	}

	/**
	 * Codes outside -127..127 are never in the bitmap.
	 */
	public static final boolean isKeyInBitmap(int gameKey) {
		if (gameKey >= -127 && gameKey <= 127) {
			byte b = keyBits[(gameKey & 255) >> 3];
			int bit;
			if ((b & 1 << (bit = gameKey & 7)) != 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public static final boolean isKeyPressed(int key) {
		if ((pressedKeys & 1L << key) > 0L) {
			return true;
		} else {
			return false;
		}
	}

	public static final void clearPressed() {
		pressedKeys = 0L;
	}

	public static final void clearKeyBits() {
		int i = 32;

		while (--i >= 0) {
			keyBits[i] = 0;
		}

	}

	public static final int getPressTime() {
		return lastPressTime;
	}

	public static final int getReleaseTime() {
		return lastReleaseTime;
	}

	public static final void resetTimes() {
		lastPressTime = 0;
		lastReleaseTime = 0;
	}

	/**
	 * Returns -pressTime when prevKey equals the last press time and the key was released since,
	 * or held less than count ms; otherwise pressTime.
	 */
	public static final int getScrollDelta(int prevKey, int count) {
		int eventCount = currentTime();
		int pressTime = getPressTime();
		int releaseTime = getReleaseTime();
		return prevKey == pressTime && (pressTime < releaseTime || eventCount - pressTime < count) ? -pressTime
				: pressTime;
	}

	/**
	 * Runs after each tick: actions released during the frame leave pressedKeys now, keys whose
	 * release was deferred leave keyBits, and the snapshots are cleared.
	 */
	public static final void clearKeyEdges() {
		pressedKeys &= ~deferredReleases;
		deferredReleases = latchedKeys = 0L;
		int i = 32;

		while (--i >= 0) {
			keyBits[i] &= ~keyEdgeBits[i];
			keyEdgeBits[i] = 0;
			keyPrevBits[i] = 0;
		}

	}

	/**
	 * Records the press in the key bitmap and drops any deferred release of it. Soft keys go to
	 * handleCommand; other keys set their game action, feed the cheat code, then end a splash
	 * stage, or go to handleKey; unhandled keys queue action 52 for the frame loop.
	 */
	public static final void onKeyPressed(int gameKey) {
		synchronized (lock) {
			int actionKey = 0;
			if (gameKey == 0) {
				return;
			}

			lastPressTime = currentTime();
			if (gameKey >= -127 && gameKey <= 127) {
				int b = (gameKey & 255) >> 3;
				int index = gameKey & 7;
				keyBits[b] |= 1 << index;
				keyEdgeBits[b] &= ~(1 << index);
			}
			if (handleCommand(gameKey)) {
				return;
			} else {
				if ((actionKey = mapKeyToAction(gameKey)) == 8) {
					actionKey = 0;
				}
				if (isKeyAccepted(gameKey)) {
					actionKey = 8;
				}
				if (actionKey != 0) {
					pressedKeys |= 1L << actionKey;
					deferredReleases &= ~(1L << actionKey);
				}
				handleCheatKey(gameKey);
				if (isInputBlocked()) {
				} else if (tryAdvance()) {
				} else {
					if (actionKey != 0 && handleKey(actionKey)) {
					} else {
						queueAction(52);
					}
				}
			}
		}
	}

	/**
	 * A key held in the last pollKeys snapshot keeps its bit until clearKeyEdges; actions are
	 * deferred the same way through latchedKeys.
	 */
	public static final void onKeyReleased(int gameKey) {
		synchronized (lock) {
			if (gameKey == 0) {
				return;
			} else {
				lastReleaseTime = currentTime();
				if (gameKey >= -127 && gameKey <= 127) {
					int b = (gameKey & 255) >> 3;
					int index = gameKey & 7;
					if ((keyPrevBits[b] & 1 << index) != 0) {
						keyEdgeBits[b] |= 1 << index;
					} else {
						keyBits[b] &= ~(1 << index);
					}
				}
				int actionKey = mapKeyToAction(gameKey);
				if (actionKey == 8) {
					actionKey = 0;
				}

				if (isKeyAccepted(gameKey)) {
					actionKey = 8;
				}

				if (actionKey != 0) {
					// If this action's bit is set in latchedKeys, the release is deferred into
					// deferredReleases and applied by clearKeyEdges after the frame, so the press is still
					// seen for one update.
					if ((latchedKeys & 1L << actionKey) != 0L) {
						deferredReleases |= 1L << actionKey;
					} else {
						pressedKeys &= ~(1L << actionKey);
					}
				}
			}
		}
	}

	/**
	 * count is the list size and current a position in it; any non-zero step moves by steps and
	 * then wraps or clamps to 0..count - 1. Example: 0 with count 5 and step -1 gives 4 when
	 * wrapping, else 0. Input is cleared so one press moves once.
	 */
	public static final int moveSelection(int current, int count, boolean wrap, int steps) {
		int delta;
		if ((delta = steps) != 0) {
			current += delta;
			--count;
			if (current < 0) {
				current = wrap ? count : 0;
			}

			if (current > count) {
				current = wrap ? 0 : count;
			}

			clearPressed();
			clearKeyBits();
		}
		return current;
	}

	public static final int moveSelection(int current, int count, boolean wrap) {
		return moveSelection(current, count, wrap, verticalAxis(pressedDirections()));
	}

	/**
	 * Soft keys -6 and -7 map to 0 so they set no game action; key 0 maps to 8.
	 */
	public static final int mapKeyToAction(int gameKey) {
		if (gameKey == 0) {
			return 8;
		} else {
			int j = 0;
			if (gameKey == -6) {
				j = 0;
			} else if (gameKey == -7) {
				j = 0;
			} else {
				j = ((Canvas) canvas).getGameAction(gameKey);
			}

			return j;
		}
	}

	// '*' starts a code, digits are packed as hex nibbles, '#' runs it
	private static final void handleCheatKey(int gameKey) {
		// Example: '*', '1', '2', '#' leaves cheatCode 0x12 and then runs the matching action, if
		// any.
		if (gameKey == 42) {
			cheatCode = 0;
		} else if (gameKey == 35) {
			if (cheatCode == 2168) {
				toggleBuffer();
			} else if (cheatCode == 1927 && getCurrentLanguage() != null) {
				runSelfCheck();
			} else if (cheatCode == 872) {
				buildCharList();
			} else if (cheatCode == 13954) {
				++charPageScroll;
			} else if (cheatCode == 13960) {
				--charPageScroll;
			}

			cheatCode = -1;
		} else if (gameKey >= 48 && gameKey <= 57) {
			cheatCode <<= 4;
			cheatCode |= gameKey - 48;
		}
	}

	/**
	 * Reads record 1 of store "vdsw" + name into data and imports it. A missing store makes
	 * openRecordStore throw, so every failure ends in resetSection; the record must fit the data
	 * buffer.
	 */
	public static final void loadRecord(String recordName) {
		String storeName = new StringBuffer().append("vdsw").append(recordName).toString();
		try {
			RecordStore store;
			if ((store = RecordStore.openRecordStore(storeName, false)) == null) {
				resetSection(recordName);
			} else if (store.getNumRecords() == 0) {
				resetSection(recordName);
				store.closeRecordStore();
			} else {
				store.getRecord(1, data, 0);
				importSection(recordName, data, 0);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			resetSection(recordName);
		}
	}

	/**
	 * Exports into data and writes it as record 1, adding it when the store is new; failures are
	 * ignored.
	 */
	public static final void saveRecord(String recordName) {
		String storeName;
		RecordStore store;
		try {
			int length = exportSection(recordName, data, 0);
			if ((store = RecordStore.openRecordStore(
					storeName = new StringBuffer().append("vdsw").append(recordName).toString(), true))
					.getNumRecords() == 0) {
				store.addRecord(data, 0, length);
			} else {
				store.setRecord(1, data, 0, length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
			;
		}
	}

	public static final byte readByte(byte[] data, int offset) {
		return data[offset];
	}

	/**
	 * Big-endian; the cast to char drops the sign extension of the high byte.
	 */
	public static final char readChar(byte[] data, int offset) {
		return (char) (data[offset] << 8 | data[offset + 1] & 255);
	}

	public static final int readInt(byte[] data, int offset) {
		return data[offset] << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8
				| data[offset + 3] & 255;
	}

	public static final short readShort2(byte[] data, int offset) {
		return (short) (data[offset] << 8 | data[offset + 1] & 255);
	}

	public static final int readUnsignedShort(byte[] data, int offset) {
		return (data[offset] & 255) << 8 | data[offset + 1] & 255;
	}

	public static final int writeByte(byte[] data, int offset, int value) {
		data[offset++] = (byte) value;
		return offset;
	}

	public static final int writeShort(byte[] data, int offset, int value) {
		data[offset++] = (byte) (value >> 8);
		data[offset++] = (byte) value;
		return offset;
	}

	public static final int writeChar(byte[] data, int offset, int value) {
		return writeShort(data, offset, value);
	}

	/**
	 * Fields are stored column by column: all records' field 0, then all field 1, and so on.
	 * Example: 10 records with widths [1, 2] put record 3's field 1 at 10 + 3 * 2 = 16, two bytes
	 * long. Values are big-endian with the first byte's sign; a width of 0 gives 0.
	 */
	public static final int readChunkField(int vectorIndex, int recordIndex, int segmentIndex) {
		byte[] chunk = chunkData[vectorIndex];
		int vectorCount = chunkFlags[vectorIndex] & '\uffff';
		int fieldLen = chunkLengths[vectorIndex][segmentIndex];
		int baseOffset = computeChunkOffset(vectorIndex, vectorCount, segmentIndex);
		int segmentSize = fieldLen;
		int offset = baseOffset + recordIndex * segmentSize;
		int value = 0;

		// big-endian, sign taken from the first byte
		for (int i = 0; i < segmentSize; ++i) {
			value <<= 8;
			int b = chunk[offset + i];
			if (i > 0) {
				b &= 255;
			}
			value |= b;
		}

		return value;
	}

	public static final int getChunkFlags(int vectorIndex) {
		return chunkFlags[vectorIndex] & '\uffff';
	}

	/**
	 * "/dbmeta": 3 skipped bytes, base and game table counts, then per table a field count, field
	 * widths and a record count, then a 4-byte mask per table. The base tables are loaded at once.
	 */
	public static final void loadChunkTable() {
		int offset = 3;
		String path = "/dbmeta";
		readResource(passThrough(path));
		baseChunkCount = data[offset++] & 255;
		gameChunkCount = data[offset++] & 255;
		int totalChunks = baseChunkCount + gameChunkCount;
		chunkLengths = new byte[totalChunks][];
		chunkFlags = new short[totalChunks];

		int segmentCount;
		for (int i = 0; i < totalChunks; ++i) {
			segmentCount = data[offset++] & 255;
			byte[] lengths = new byte[segmentCount];
			for (int s = 0; s < segmentCount; ++s) {
				lengths[s] = data[offset++];
			}
			chunkLengths[i] = lengths;
			int hi = (data[offset++] & 255) << 8;
			int lo = data[offset++] & 255;
			int flags = (short) (lo | hi);
			chunkFlags[i] = (short) flags;
		}

		chunkOffsets = new int[totalChunks];
		for (int i = 0; i < totalChunks; ++i) {
			chunkOffsets[i] = readInt(data, offset);
			offset += 4;
		}
		chunkData = new byte[totalChunks][];
		loadChunks(0);
	}

	/**
	 * Type 0 loads from "/db" the base tables whose mask is 0; other types load from "/dbgame" the
	 * game tables whose mask is 0 or shares a bit with the type, and release the rest. The file, a
	 * 4-byte header and then 2-byte-length records, is read into data only when a table is needed,
	 * skipping the records before it.
	 */
	public static final void loadChunks(int requiredType) {
		int loadCount = requiredType == 0 ? baseChunkCount : gameChunkCount;
		int global = requiredType == 0 ? 0 : baseChunkCount;
		String path = requiredType == 0 ? "/db" : "/dbgame";
		int offset = 4;
		int shouldLoadLocal = 0;
		for (int i = 0; i < loadCount; ++i) {
			int required = chunkOffsets[global + i];
			int needs = required == 0 || (required & requiredType) != 0 ? 1 : 0;
			if (chunkData[global + i] == null && needs != 0) {
				if (shouldLoadLocal == 0) {
					shouldLoadLocal = 1;
					readResource(passThrough(path));
					for (int skipIndex = 0; skipIndex < i; ++skipIndex) {
						int chunkSize = readUnsignedShort(data, offset);
						offset += 2;
						offset += chunkSize;
					}
				}
				int chunkSize = readUnsignedShort(data, offset);
				byte[] chunk = new byte[chunkSize];
				System.arraycopy(data, offset + 2, chunk, 0, chunkSize);
				chunkData[global + i] = chunk;
			} else if (needs == 0) {
				chunkData[global + i] = null;
			}

			// Once the file is in data, offset moves past each record, including the one just
			// copied.
			if (shouldLoadLocal != 0) {
				int chunkSize = readUnsignedShort(data, offset);
				offset += 2;
				offset += chunkSize;
			}
		}
	}

	private static final int computeChunkOffset(int vectorIndex, int vectorCount, int segmentIndex) {
		int offset = 0;
		for (int i = 0; i < segmentIndex; ++i) {
			offset += vectorCount * chunkLengths[vectorIndex][i];
		}
		return offset;
	}

	// fixed point with 12 fractional bits
	public static final int fixedMul(int a, int b) {
		// 4096 stands for 1.0. Example: fixedMul(6144, 8192) = 12288 (1.5 * 2 = 3) and
		// fixedDiv(4096, 8192) = 2048 (0.5); dividing by 0 throws ArithmeticException.
		return (int) ((long) a * (long) b >> 12);
	}

	public static final int fixedDiv(int a, int b) {
		return (int) (((long) a << 12) / b);
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * HCENTER and VCENTER are turned into LEFT and TOP with the pivot moved by half the
	 * transformed size; transforms above 3 are the ones that swap the image's width and height.
	 */
	public static final void drawAnchoredImage(Graphics g, Image image, int pivot_x, int pivot_y, int anchor,
			int transform) {
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();

		if ((anchor & 1) != 0) {
			anchor = anchor & -2 | 4;
			pivot_x -= (transform > 3 ? imgHeight : imgWidth) >> 1;
		}

		if ((anchor & 2) != 0) {
			anchor = anchor & -3 | 16;
			pivot_y -= (transform > 3 ? imgWidth : imgHeight) >> 1;
		}

		g.drawRegion(image, 0, 0, imgWidth, imgHeight, transform, pivot_x, pivot_y, anchor);
	}

	/**
	 * Tiles are tileWidth wide across the sheet and the tile row wraps modulo the image height.
	 * Example: a 64 by 32 image with 16 by 16 tiles puts index 5 at source (16, 16).
	 */
	public static final void drawTiledImage(Graphics g, int x, int y, int tileWidth, int tileHeight, Image image,
			int tileIndex, int transform) {
		int sheetWidth = max(tileWidth, image.getWidth());
		int imgHeight = image.getHeight();
		int tilesPerRow = sheetWidth / tileWidth;
		g.drawRegion(image, tileIndex % tilesPerRow * tileWidth, tileIndex / tilesPerRow * tileHeight % imgHeight,
				tileWidth, tileHeight, transform, x, y, 20);
	}

	/**
	 * The indexes are copied in order; the rotate bit only swaps the width and height of the
	 * result, so the data must already be stored in that layout.
	 */
	public static final Image createRgbImage(byte[] indices, int width, int height, byte[] palette,
			byte[] transparency, int transform) {
		boolean swapDimensions = fillPixels(rgbBuffer, indices, width, height, palette, transparency, transform);
		int outWidth = swapDimensions ? height : width;
		int outHeight = swapDimensions ? width : height;
		return Image.createRGBImage(rgbBuffer, outWidth, outHeight, true);
	}

	private static final boolean fillPixels(int[] pixels, byte[] indices, int width, int height, byte[] palette,
			byte[] alpha, int transform) {
		// number of palette entries that carry their own alpha value
		int alphaCount = 0;
		// The extra block starts with a 4-byte count n; palette entries below n take their alpha
		// from byte 8 + index, the rest are opaque except index 0, which is fully transparent.
		// Bytes 4-7 are not read.
		if (alpha != null) {
			alphaCount = ((alpha[0] & 255) << 24) | ((alpha[1] & 255) << 16) | ((alpha[2] & 255) << 8)
					| (alpha[3] & 255);
		}

		boolean rotated;
		int rowWidth = (rotated = (transform & 4) != 0) ? height : width;
		int rows = rotated ? width : height;
		byte[] unpacked = passThrough(indices);
		for (int row = 0; row < rows; ++row) {
			for (int col = 0; col < rowWidth; ++col) {
				int index = unpacked[row * rowWidth + col] & 255;
				pixels[row * rowWidth + col] = index >= alphaCount
					? ((index == 0 ? 0 : -16777216)
						| ((palette[index * 3] & 255) << 16)
						| ((palette[index * 3 + 1] & 255) << 8)
						| (palette[index * 3 + 2] & 255))
					: (((alpha[index + 8] & 255) << 24)
						| ((palette[index * 3] & 255) << 16)
						| ((palette[index * 3 + 1] & 255) << 8)
						| (palette[index * 3 + 2] & 255));
			}
		}

		return rotated;
	}

	/**
	 * Runs on thread slot 4 until that slot holds another thread or none. Each pass runs the
	 * queued action, renders and then yields until max(10, frameDelay - logic time) ms have passed
	 * since the logic ended. Example: frameDelay 60 and 15 ms of logic wait 45 ms.
	 */
	public static void runGameLoop() {
		while (!isThreadStale(4)) {
            final long start = Stopwatch.nowMillis();
			AppTHQTemplate.runQueuedAction();
            final long logicEnd = Stopwatch.nowMillis();
            canvas.render();
			int interval = (int) (logicEnd - start);
            int targetInterval = max(10, frameDelay - interval);
			do {
				Thread.yield();
			} while (Stopwatch.nowMillis() - logicEnd < targetInterval);
		}
	}

	/**
	 * Starts a new frame loop in slot 4; a previous loop thread ends at its next check, since the
	 * slot no longer holds it.
	 */
	public static void showTitle() {
		startThread(4);
	}

	/**
	 * Clearing slot 4 ends the frame loop at its next pass; pauseGame uses this.
	 */
	public static void showGame() {
		clearThread(4);
	}

	public static void showScores() {
		clearThread(4);
	}

	/**
	 * The game logic runs inside painting: while not paused each frame ticks the music, the screen
	 * logic and the key edges before the screen is drawn.
	 */
	public static void paintFrame(Graphics gr, int w, int h) {
		{
			if (!isPaused()) {
				tickMusic();
				tick();
				clearKeyEdges();
			}

			setClip(gr, 0, 0, w, h);
			drawScreen(gr);
			isInputBlocked();

		}
	}

// Language selection and storage, text measuring and wrapping, clipping helpers,
// panel setup and worker thread control.

    private static int errorCode;
    public static int linkOptionIndex;
    private static byte[][] gameData;
    private static int[] gameValues;
    private static boolean input;
    private static int[] values;

    /**
     * Returns true when the key was used. While paused every key is swallowed and the left soft
     * key (-6) resumes. -6 tries soft-key slots 0 then 5, -7 slots 1 then 3, and key 0 slot 3.
     */
    public static boolean handleCommand(final int n) {
        if (isPaused()) {
            if (n == -6) {
                resumeGame();
            }
            return true;
        }
        if (n == -6) {
            if (triggerSoftKey(0)) {
                return true;
            }
            return triggerSoftKey(5);
        }
        else if (n == -7) {
            if (triggerSoftKey(1)) {
                return true;
            }
            return triggerSoftKey(3);
        }
        else {
            if (n == 0) {
                return triggerSoftKey(3);
            }
            return false;
        }
    }

    public static String getCurrentLanguage() {
        return AppTHQTemplate.currentLanguage;
    }

    public static int getLanguageIndex() {
        return AppTHQTemplate.languageIndex;
    }

    public static int getLanguageCount() {
        return AppTHQTemplate.languageCount;
    }

    public static boolean isTextMode() {
        if (getCurrentScreen() == 6) {
            return true;
        }
        return false;
    }

    /**
     * Only on menu screens or while the game runs; clears rect1 and hides the overlay.
     */
    public static void resetScreen() {
        if (isMenuScreen() || isGameScreen()) {
            pushFrameRect(ScreenLayoutConfig.rect1);
            fillFrame(15461355);
            popFrame();
            setOverlay(false);
            requestRedraw(true);
        }
    }

    public final void redrawCurrent() {
        reloadLanguage(AppTHQTemplate.languageIndex);
    }

    /**
     * The first choice only sets and saves the language, since boot loads fonts and labels
     * afterwards. A later change reloads fonts and label offsets and drops every label, so the
     * staged loader reads them again in the new language.
     */
    public static void reloadLanguage(final int n) {
        final boolean b = AppTHQTemplate.currentLanguage == null;
        setLanguageIndex(n);
        saveRecord("la");
        if (b) {
            return;
        }
        loadFonts();
        loadStringOffsets();
        for (int i = 0; i < 88; ++i) {
            AppTHQTemplate.labels[i] = null;
        }
        // The loader counts the missing labels again, so the next transition loads them.
        requestLoadRecount();
        System.gc();
    }

    /**
     * Each systemTexts entry holds one comma-separated value per language, in the en,de,es,fr,it
     * order. With no language chosen yet, the first value is used.
     */
    public static String getFallbackString(final int n) {
        int c;
        if (AppTHQTemplate.currentLanguage == null) {
            c = 0;
        }
        else {
            c = indexOfLanguage("en,de,es,fr,it", AppTHQTemplate.currentLanguage);
        }
        return getNthField(AppTHQTemplate.systemTexts[n], c, ',');
    }

    /**
     * Maps the language code to its native name by position in the fixed code list; an unknown
     * code gives index -1 and so null.
     */
    private static String getLanguageName(final int n) {
        return getNthField(
                "English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
                indexOfLanguage("en,de,es,fr,it", getNthField(AppTHQTemplate.availableLanguages, n, ',')), ',');
    }

    public static String[] getLanguageNames() {
        final String[] array = new String[AppTHQTemplate.languageCount];
        for (int i = 0; i < AppTHQTemplate.languageCount; ++i) {
            array[i] = getLanguageName(i);
        }
        return array;
    }

    public static void nextLanguage() {
        final int verticalAxis;
        if ((verticalAxis = verticalAxis(currentTime())) == 0) {
            return;
        }
        setLanguageIndex(AppTHQTemplate.languageIndex + verticalAxis);
        clearKeyBits();
        clearPressed();
        requestRedraw(true);
    }

    /**
     * Keeps only the supported codes from the "Multi-Language-Options" property, in the given
     * order; without the property all five are offered. Example: "fr,xx,en" gives "fr,en". Fields
     * are not trimmed one by one.
     */
    private static void loadLanguageOptions() {
        String appProperty;
        if ((appProperty = AppTHQTemplate.instance.getAppProperty("Multi-Language-Options")) == null) {
            AppTHQTemplate.availableLanguages = "en,de,es,fr,it";
            return;
        }
        appProperty = appProperty.trim();
        final int countFields = countFields(appProperty);
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < countFields; ++i) {
            final String nthField = getNthField(appProperty, i, ',');
            if (indexOfLanguage("en,de,es,fr,it", nthField) != -1) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(nthField);
            }
        }
        AppTHQTemplate.availableLanguages = sb.toString();
    }

    private static int indexOfLanguage(final String s, final String s2) {
        final int countFields = countFields(s);
        for (int i = 0; i < countFields; ++i) {
            if (getNthField(s, i, ',').equals(s2)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts comma-separated fields; a leading comma does not count. Example: "en,de,es" gives 3,
     * and an empty string gives 1.
     */
    private static int countFields(final String s) {
        int n = 0;
        int commaAt = -1;
        do {
            if (s.indexOf(",", commaAt + 1) != 0) {
                ++n;
            }
        } while ((commaAt = s.indexOf(",", commaAt + 1)) != -1);
        return n;
    }

    /**
     * languageReady is true when the player still has to pick a language.
     */
    public static final void initLanguage() {
        AppTHQTemplate.languageReady = setupLanguages();
    }

    public static boolean isLanguageReady() {
        return AppTHQTemplate.languageReady;
    }

    /**
     * With one language it is used and nothing is stored. Otherwise the stored choice is read; a
     * missing or out-of-range one selects language 0 for now and returns true so the language
     * screen is offered.
     */
    private static boolean setupLanguages() {
        loadLanguageOptions();
        AppTHQTemplate.languageCount = countFields(AppTHQTemplate.availableLanguages);
        AppTHQTemplate.languageIndex = -1;
        if (AppTHQTemplate.languageCount == 1) {
            setLanguageIndex(0);
            return false;
        }
        loadRecord("la");
        if (AppTHQTemplate.languageIndex < 0 || AppTHQTemplate.languageIndex >= AppTHQTemplate.languageCount) {
            resetLanguageIndex();
            if (AppTHQTemplate.languageIndex == -1) {
                setLanguageIndex(0);
            }
            return true;
        }
        setLanguageIndex(AppTHQTemplate.languageIndex);
        return false;
    }

    private static void resetLanguageIndex() {
        AppTHQTemplate.languageIndex = -1;
    }

    /**
     * Wraps: -1 becomes the last language and languageCount becomes 0; also sets currentLanguage
     * to the matching code.
     */
    public static void setLanguageIndex(int languageIndex) {
        if (languageIndex < 0) {
            languageIndex = AppTHQTemplate.languageCount - 1;
        }
        if (languageIndex >= AppTHQTemplate.languageCount) {
            languageIndex = 0;
        }
        AppTHQTemplate.currentLanguage = getNthField(AppTHQTemplate.availableLanguages, AppTHQTemplate.languageIndex = languageIndex, ',');
    }

    public static void clearLanguageIndex() {
        AppTHQTemplate.languageIndex = -1;
    }

    /**
     * The stored byte is signed, so a saved -1 reads back as not chosen.
     */
    public static int readLanguageIndex(final byte[] array, int n) {
        AppTHQTemplate.languageIndex = array[n++];
        return n;
    }

    public static int writeLanguageIndex(final byte[] array, int n) {
        array[n++] = (byte) AppTHQTemplate.languageIndex;
        return n;
    }

    /**
     * One saved clip only; nested saves overwrite each other.
     */
    public static final void saveClip(final Graphics graphics) {
        AppTHQTemplate.clipLeft = graphics.getClipX();
        AppTHQTemplate.clipTop = graphics.getClipY();
        AppTHQTemplate.clipWidth = graphics.getClipWidth();
        AppTHQTemplate.clipHeight = graphics.getClipHeight();
    }

    public static final void restoreClip(final Graphics graphics) {
        setClip(graphics, AppTHQTemplate.clipLeft, AppTHQTemplate.clipTop, AppTHQTemplate.clipWidth,
                AppTHQTemplate.clipHeight);
    }

    public static final void setClip(final Graphics graphics, final int rectX, final int rectY, final int rectW,
            final int rectH) {
        graphics.setClip(rectX, rectY, rectW, rectH);
    }

    public static final void clipRect(final Graphics graphics, final int rectX, final int rectY, final int rectW,
            final int rectH) {
        graphics.clipRect(rectX, rectY, rectW, rectH);
    }

    public static final void drawSegment(final Graphics graphics, final int lineX1, final int lineY1, final int lineX2,
            final int lineY2) {
        graphics.drawLine(lineX1, lineY1, lineX2, lineY2);
    }

    public static final void setColor(final Graphics graphics, final int color) {
        graphics.setColor(color);
    }

    public static final void fillRectIfValid(final Graphics graphics, final int rectX, final int rectY, final int rectW,
            final int rectH) {
        if (rectW <= 0 || rectH <= 0) {
            return;
        }
        graphics.fillRect(rectX, rectY, rectW, rectH);
    }

    public static final void drawHLine(final Graphics graphics, final int lineX1, final int lineY1, final int lineX2) {
        graphics.drawLine(lineX1, lineY1, lineX2, lineY1);
    }

    public static final void drawVLine(final Graphics graphics, final int lineX1, final int lineY1, final int lineY2) {
        graphics.drawLine(lineX1, lineY1, lineX1, lineY2);
    }

    public static final int getRed(final int n) {
        return n >> 16 & 0xFF;
    }

    public static final int getGreen(final int n) {
        return n >> 8 & 0xFF;
    }

    public static final int getBlue(final int n) {
        return n & 0xFF;
    }

    /**
     * Table 0 field 2 of the screen: low byte 1 means the screen has a panel, byte 1 is its slot
     * and byte 2 its text label.
     */
    public static final ScrollingTextPanel findLayer() {
        final int n;
        if (((n = readChunkField(0, getCurrentScreen(), 2)) & 0xFF) != 0x1) {
            return null;
        }
        return AppTHQTemplate.frames[n >> 8 & 0xFF];
    }

    /**
     * Callers check findLayer first, since a screen without a panel gives null here. Byte 2 of 0
     * uses the screen's dynamic text, any other value the label 86 + value.
     */
    public static final void updateLayerText() {
        final ScrollingTextPanel layer;
        setActiveLayer(layer = findLayer());
        final int n;
        if ((n = (readChunkField(0, getCurrentScreen(), 2) >> 16 & 0xFF)) == 0) {
            layer.setText(getDisplayText());
            return;
        }
        layer.setText(getString(86 + n));
    }

    public static final void setLayer(final ScrollingTextPanel scrollingTextPanel, final int panelSlot, final long panelArea,
            final int panelLineHeight, final int panelTextHeight, final int panelRowSpacing) {
        scrollingTextPanel.setup(panelArea, panelLineHeight, panelTextHeight, panelRowSpacing);
        AppTHQTemplate.frames[panelSlot] = scrollingTextPanel;
    }

    public static final void drawText(final Graphics graphics, final int boxX, final int boxY, final int boxW,
            final int boxH, final String s, final int headFont, final int bodyFont, final int textAnchor) {
        drawTextWrapped(graphics, boxX, boxY, boxW, boxH, s, headFont, bodyFont, textAnchor, true);
    }

    /**
     * Lines are measured first, filling lineWidths and giving the block height for vertical
     * anchors, which are applied once to the whole block. Drawing stops at the -1 marker, so text
     * past 20 lines is not drawn. b asks drawWrappedLine to clean soft breaks, but only when the
     * text has any.
     */
    public static final void drawTextWrapped(final Graphics graphics, final int boxX, int boxY, final int boxW,
            final int boxH, final String s, final int headFont, final int bodyFont, int textAnchor,
            final boolean b) {
        boolean softBreaks = false;
        if (b) {
            softBreaks = hasSoftHyphen(s);
        }
        final int blockHeight = measureLines(boxW, boxH, s, headFont, bodyFont);
        int textPos = 0;
        int lineStyle = -1;
        for (int i = 0; i < 20; ++i) {
            final short lineChars;
            if ((lineChars = AppTHQTemplate.lineWidths[i]) < 0) {
                return;
            }
            final int styleHeight = getFontHeight(lineStyle = chooseStyle(lineStyle, s, textPos, headFont, bodyFont));
            if (i == 0) {
                // vertical centering or bottom alignment is applied once to the whole block
                if ((textAnchor & 0x2) != 0x0) {
                    boxY += boxH - blockHeight >> 1;
                    textAnchor = (textAnchor & ~0x2) | 0x10;
                }
                else if ((textAnchor & 0x20) != 0x0) {
                    boxY = boxY + boxH - blockHeight;
                    textAnchor = (textAnchor & ~0x20) | 0x10;
                }
            }
            drawWrappedLine(graphics, lineStyle, s, textPos, lineChars, -1, boxX, boxY, textAnchor, softBreaks, boxW);
            boxY += styleHeight;
            textPos += lineChars;
        }
    }

    /**
     * Fills lineWidths with each line's character count, at most 20 lines, and pads the rest with
     * -1 as an end marker. Each line adds its style's getCharWidth to the height. Returns the
     * total height, or heightLimit + 1 when all 20 slots were used.
     */
    public static final int measureLines(final int maxWidth, final int heightLimit, final String s, final int headFont, final int bodyFont) {
        int i = 0;
        int textPos = 0;
        int blockHeight = 0;
        int lineStyle = -1;
        final int length = s.length();
        while (i < 20 && textPos < length && blockHeight < heightLimit) {
            final int prevStyle = lineStyle;
            // The block height grows by each line's getFontHeight. Example: three lines of 12
            // pixels give 36.
            final int styleHeight = getFontHeight(lineStyle = chooseStyle(prevStyle, s, textPos, headFont, bodyFont));
            AppTHQTemplate.lineWidths[i] = (short) measureLineBreak(lineStyle, maxWidth, s, textPos);
            blockHeight += styleHeight;
            textPos += AppTHQTemplate.lineWidths[i];
            ++i;
        }
        if (i >= 20) {
            return heightLimit + 1;
        }
        while (i < 20) {
            AppTHQTemplate.lineWidths[i] = -1;
            ++i;
        }
        return blockHeight;
    }

    /**
     * Returns how many characters from startPos fit on one line of width maxWidth in style lineStyle, counting the
     * break character; it returns 0 for an empty string or a start at or past the end. Braced tags
     * take no width, and {t} jumps to the next tab stop: with Layout.width 240 the stops fall
     * every 24, so 30 becomes 48. widestLineWidth keeps the widest width reached at a break point and is
     * never reset here.
     */
    public static final int measureLineBreak(final int lineStyle, final int maxWidth, final String s, final int startPos) {
        final int length;
        if ((length = s.length()) < 1 || startPos >= length) {
            return 0;
        }
        int i = startPos;
        int breakAt = -1;
        int forcedBreak = 0;
        int prevShift = 0;
        updateAlignMode(s, startPos - 2);
        int lineWidthPx;
        if ('i' == AppTHQTemplate.alignMode) {
            lineWidthPx = Layout.width / 10;
        }
        else {
            lineWidthPx = 0;
        }
        while (forcedBreak == 0 && lineWidthPx < maxWidth && i < length) {
            char thisCh;
            if ((thisCh = s.charAt(i)) == '{') {
                ++i;
                while (thisCh != '}' && i < length) {
                    if ((thisCh = s.charAt(i)) == 't') {
                        final int tabStep = Layout.width / 10;
                        lineWidthPx = (lineWidthPx / tabStep + 1) * tabStep;
                    }
                    ++i;
                }
                continue;
            }
            final int charLeft = lineWidthPx + prevShift;
            prevShift = getCharShift(lineStyle, thisCh);
            lineWidthPx = charLeft + getCharWidth(lineStyle, thisCh);
            if (thisCh != ' ' && thisCh != '\t') {
                // A '-' after a letter marks a break point after the hyphen; a '-' after a space
                // or tag does not.
                if (i > 0 && thisCh == '-' && lineWidthPx < maxWidth) {
                    final char beforeCh;
                    if ((beforeCh = s.charAt(i - 1)) != ' ' && beforeCh != '}') {
                        breakAt = i;
                        if (lineWidthPx > AppTHQTemplate.widestLineWidth) {
                            AppTHQTemplate.widestLineWidth = lineWidthPx;
                        }
                    }
                    ++i;
                    continue;
                }
                if ((thisCh != '\u00ad' && thisCh != '\u200b') || lineWidthPx >= maxWidth) {
                    if (thisCh == '|') {
                        forcedBreak = 1;
                        ++i;
                        continue;
                    }
                    // A visible character that still fits is taken; the one that overflows is not,
                    // and the loop then ends on it.
                    if (0 < lineWidthPx && lineWidthPx < maxWidth) {
                        ++i;
                    }
                    continue;
                }
                // a soft break marks a break point but takes no width unless the line ends there
                breakAt = i;
                if (lineWidthPx > AppTHQTemplate.widestLineWidth) {
                    AppTHQTemplate.widestLineWidth = lineWidthPx;
                }
                ++i;
                lineWidthPx -= getCharWidth(lineStyle, thisCh) + prevShift;
                continue;
            }
            if (i < length - 1) {
                final char nextCh;
                // A space before a digit is a break point only when the character before the space
                // is not a digit, so a group like "1 000" stays together; a space before ':', '?'
                // or '!' is never a break point.
                if ((nextCh = s.charAt(i + 1)) >= '0' && nextCh <= '9') {
                    final char prevCh;
                    if (i > 0 && ((prevCh = s.charAt(i - 1)) < '0' || prevCh > '9')) {
                        breakAt = i;
                        if (lineWidthPx > AppTHQTemplate.widestLineWidth) {
                            AppTHQTemplate.widestLineWidth = lineWidthPx;
                        }
                    }
                }
                else if (nextCh != ':' && nextCh != '?' && nextCh != '!') {
                    breakAt = i;
                    if (lineWidthPx > AppTHQTemplate.widestLineWidth) {
                        AppTHQTemplate.widestLineWidth = lineWidthPx;
                    }
                }
            }
            else {
                breakAt = i;
                if (lineWidthPx > AppTHQTemplate.widestLineWidth) {
                    AppTHQTemplate.widestLineWidth = lineWidthPx;
                }
            }
            ++i;
        }
        // Trailing blanks are taken into the line. Otherwise the line goes back to just after its
        // last break point, and with none it is cut at the overflowing character.
        if (forcedBreak == 0 && i < length) {
            char stopCh;
            if ((stopCh = s.charAt(i)) == ' ' || stopCh == '\t') {
                while (i < length && ((stopCh = s.charAt(i)) == ' ' || stopCh == '\t')) {
                    ++i;
                }
            }
            else if (breakAt > -1) {
                i = breakAt + 1;
            }
        }
        if (lineWidthPx < maxWidth && lineWidthPx > AppTHQTemplate.widestLineWidth) {
            AppTHQTemplate.widestLineWidth = lineWidthPx;
        }
        return i - startPos;
    }

    /**
     * Draws linesToDraw lines whose lengths start at array[firstLine]. charCap limits the characters drawn per line,
     * with -1 for all, and each line is aligned within the text area width.
     */
    public static final void drawLineSegments(final Graphics graphics, final int boxX, int boxY, final String s,
            final int startPos, final short[] array, final int charCap, final int firstLine, final int linesToDraw,
            final int headFont, final int bodyFont, final int textAnchor, final boolean b) {
        int textPos = startPos;
        int lineStyle = -1;
        for (int i = 0; i < linesToDraw; ++i) {
            final short lineChars = array[firstLine + i];
            updateAlignMode(s, textPos + lineChars - 2);
            lineStyle = chooseStyle(lineStyle, s, textPos, headFont, bodyFont);
            drawWrappedLine(graphics, lineStyle, s, textPos, lineChars, charCap, boxX, boxY, textAnchor, b, getMiddle16(topFrameRect()));
            boxY = boxY + getFontHeight(lineStyle);
            textPos += lineChars;
        }
    }

    /**
     * Returns headFont for the lines of a paragraph that begins with {h}, and bodyFont for all others; '|'
     * separates paragraphs. With no previous style (prevStyle < 0) it scans back to the paragraph start.
     * Otherwise it keeps prevStyle until a new paragraph begins at startPos.
     */
    public static final int chooseStyle(final int prevStyle, final String s, final int startPos, final int headFont, final int bodyFont) {
        final int length = s.length();
        if (prevStyle < 0) {
            if (length - startPos > 2) {
                char nextCh = s.charAt(startPos + 1);
                char afterCh = s.charAt(startPos + 2);
                // nextCh and afterCh hold the two characters after i, so the {h} test needs no extra
                // reads.
                for (int i = startPos; i >= 0; --i) {
                    final char thisCh;
                    if ((thisCh = s.charAt(i)) == '{' && nextCh == 'h' && afterCh == '}'
                            && (i == 0 || s.charAt(i - 1) == '|')) {
                        return headFont;
                    }
                    if (thisCh == '|') {
                        return bodyFont;
                    }
                    afterCh = nextCh;
                    nextCh = thisCh;
                }
            }
            return bodyFont;
        }
        else {
            if (startPos <= 0 || s.charAt(startPos - 1) == '|') {
                if (length - startPos > 2 && s.charAt(startPos) == '{' && s.charAt(startPos + 1) == 'h'
                        && s.charAt(startPos + 2) == '}') {
                    return headFont;
                }
                return bodyFont;
            }
            return prevStyle;
        }
    }

    /**
     * Finds "{c}" starting between i and n - 3; returns its index or -1. 123 is '{'.
     */
    public static final int indexOfTag(final String s, final char c, final int i, final int n) {
        for (int index = s.indexOf(123, i); index >= i && index < n - 2; index = s.indexOf(123, index + 3)) {
            if (s.charAt(index + 1) == c && s.charAt(index + 2) == '}') {
                return index;
            }
        }
        return -1;
    }

    public static final boolean hasSoftHyphen(final String s) {
        return s.indexOf('\u00ad') >= 0 || s.indexOf('\u200b') >= 0;
    }

    /**
     * Draws one line of lineChars characters from startPos; charCap >= 0 draws only the first charCap. Trailing blanks
     * and '|' are never drawn.
     */
    private static final void drawWrappedLine(final Graphics graphics, final int lineStyle, String s, int startPos,
            int lineChars, final int charCap, int lineLeft, final int lineTop, int textAnchor, final boolean b,
            final int spanWidth) {
        // Without b, measuredChars keeps the length from before the charCap cut and the trim, so centering
        // measures the whole line.
        int measuredChars = lineChars;
        if (charCap >= 0) {
            lineChars = charCap;
        }
        char lastCh;
        while (lineChars > 0 && ((lastCh = s.charAt(startPos + lineChars - 1)) == ' ' || lastCh == '\t' || lastCh == '|')) {
            --lineChars;
        }
        // Soft hyphens and zero-width spaces are dropped, except as the line's last character,
        // where they show as '-' or ' '.
        if (b) {
            final StringBuffer sb = new StringBuffer();
            for (int i = 0; i < lineChars; ++i) {
                final char thisCh;
                if ((thisCh = s.charAt(startPos + i)) != '\u00ad' && thisCh != '\u200b') {
                    sb.append(thisCh);
                }
                else if (i == lineChars - 1) {
                    if (thisCh == '\u00ad') {
                        sb.append('-');
                    }
                    else {
                        sb.append(' ');
                    }
                }
            }
            s = sb.toString();
            startPos = 0;
            measuredChars = lineChars = s.length();
        }
        int drawEnd = startPos + lineChars;
        final int indexOfTag;
        // A {r} tag splits the line: the text after it is drawn again below, right-aligned.
        if ((indexOfTag = indexOfTag(s, 'r', startPos, drawEnd)) >= startPos) {
            drawEnd = indexOfTag + 3;
        }
        // {c} centres the line and {l} and {i} align left; {i} indents by a tenth of the layout
        // width unless the line carries its own {i} tag not right after another tag.
        if (AppTHQTemplate.alignMode != '\0') {
            if (AppTHQTemplate.alignMode == 'c') {
                textAnchor = (textAnchor | 0x1) & ~0xC;
            }
            else {
                textAnchor = (textAnchor | 0x4) & ~0x9;
                if (AppTHQTemplate.alignMode == 'i') {
                    final int index = s.indexOf("{i}", startPos);
                    final boolean innerIndentTag = startPos < index && index < startPos + lineChars && s.charAt(index - 1) != '}';
                    if (!innerIndentTag) {
                        lineLeft += Layout.width / 10;
                    }
                }
            }
        }
        // Centring moves x by half the free width of spanWidth, then draws with LEFT.
        if ((textAnchor & 0x1) != 0x0) {
            lineLeft += spanWidth - getTextRangeWidth(lineStyle, s, startPos, measuredChars) >> 1;
            textAnchor = (textAnchor & ~0x1) | 0x4;
        }
        else if ((textAnchor & 0x8) != 0x0) {
            // For RIGHT, x moves to the right edge of the spanWidth-wide area.
            lineLeft += spanWidth;
        }
        int runFrom = startPos;
        // Text between tags is drawn run by run with the tags skipped; a {t} tag moves x to the
        // next tab stop, a tenth of the layout width apart.
        for (int indexOf = s.indexOf(123, runFrom); indexOf >= 0 && indexOf < drawEnd; indexOf = s.indexOf(123, runFrom)) {
            lineLeft += drawTextRange(lineStyle, graphics, s, runFrom, indexOf - runFrom, lineLeft, lineTop, textAnchor);
            if ((runFrom = s.indexOf(125, runFrom)) < 0 || runFrom >= drawEnd) {
                runFrom = drawEnd;
                break;
            }
            if (s.charAt(runFrom - 1) == 't') {
                final int tabStep = Layout.width / 10;
                lineLeft = (lineLeft / tabStep + 1) * tabStep;
            }
            ++runFrom;
        }
        drawTextRange(lineStyle, graphics, s, runFrom, drawEnd - runFrom, lineLeft, lineTop, textAnchor);
        if (drawEnd < startPos + lineChars) {
            // text after a {r} tag is drawn right-aligned without the line's alignment mode
            final char alignMode = AppTHQTemplate.alignMode;
            AppTHQTemplate.alignMode = '\0';
            // Anchor 24 is TOP | RIGHT, and x starts at 0, so the rest ends at the right edge spanWidth.
            drawWrappedLine(graphics, lineStyle, s, drawEnd, lineChars + startPos - drawEnd, -1, 0, lineTop, 24, b, spanWidth);
            AppTHQTemplate.alignMode = alignMode;
        }
    }

    /**
     * Scans back from n for the last {l}, {c} or {i} tag in the paragraph; a '|' before one resets
     * the mode.
     */
    private static final void updateAlignMode(final String s, int n) {
        while (n >= 0) {
            final char thisCh;
            if ((thisCh = s.charAt(n)) == '|') {
                AppTHQTemplate.alignMode = '\0';
                return;
            }
            char modeCh;
            if (thisCh == '}' && n > 1 && s.charAt(n - 2) == '{' && ((modeCh = s.charAt(n - 1)) == 'l' || modeCh == 'c' || modeCh == 'i')) {
                AppTHQTemplate.alignMode = modeCh;
                return;
            }
            --n;
        }
        AppTHQTemplate.alignMode = '\0';
    }

    public static ScrollingTextPanel newLayer() {
        return new ScrollingTextPanel(0);
    }

    public static ScrollingTextPanel newBackgroundLayer() {
        final ScrollingTextPanel scrollingTextPanel;
        (scrollingTextPanel = new ScrollingTextPanel(0)).scrolling = true;
        return scrollingTextPanel;
    }

    /**
     * Slots 0 and 4 use the same rectangle with different text heights; slots 2 to 4 scroll.
     */
    public static void initLayers() {
        setLayer(newLayer(), 0, ScreenLayoutConfig.rect64, 0, 0, 11);
        setLayer(newLayer(), 1, ScreenLayoutConfig.rect66, 0, 0, 11);
        setLayer(newBackgroundLayer(), 2, ScreenLayoutConfig.rect65, 0, 0, 11);
        setLayer(newBackgroundLayer(), 3, ScreenLayoutConfig.rect60, 0, 0, 11);
        setLayer(newBackgroundLayer(), 4, ScreenLayoutConfig.rect64, 0, 1, 11);
    }

    /**
     * Screens 8, 12, 17 and 21 build their text here; others have none.
     */
    public static String getDisplayText() {
        switch (getCurrentScreen()) {
            case 8: {
                return getTitle();
            }
            case 12: {
                return getHelpText();
            }
            case 17: {
                return getVersionInfo();
            }
            case 21: {
                return getStatusText();
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Screen 2 keeps languageChoice and screen 20 keeps linkOptionIndex; all other screens use the menu
     * selection.
     */
    public static final int getListSelection() {
        switch (getCurrentScreen()) {
            case 2: {
                return AppTHQTemplate.languageChoice;
            }
            case 20: {
                return AppTHQTemplate.linkOptionIndex;
            }
            default: {
                return getSelection();
            }
        }
    }

    /**
     * The old value is read before the write, so a redraw is requested only on a real change.
     */
    public static final void setListSelection(final int n) {
        final int storedValue = getListSelection();
        switch (getCurrentScreen()) {
            case 2: {
                AppTHQTemplate.languageChoice = n;
                break;
            }
            case 20: {
                AppTHQTemplate.linkOptionIndex = n;
                break;
            }
            default: {
                setSelection(n);
                break;
            }
        }
        if (n != storedValue) {
            requestRedraw(false);
        }
    }

    public static final int getListSize() {
        switch (getCurrentScreen()) {
            case 2: {
                return getLanguageCount();
            }
            case 20: {
                return getLinkOptionCount();
            }
            default: {
                return getMenuItemCount();
            }
        }
    }

    /**
     * Only the link list (screen 20) uses its own flags; all other lists use the menu item flags.
     */
    public static final int getListItemFlags(final int n) {
        if (getCurrentScreen() == 20) {
            return getLinkOptionFlags();
        }
        return getMenuItemFlags(n);
    }

    public static final String getListText(final int n) {
        switch (getCurrentScreen()) {
            case 2: {
                return getLanguageNames()[n];
            }
            case 20: {
                return getLabelForIndex(n);
            }
            default: {
                return getMenuItemText(n);
            }
        }
    }

    /**
     * The task id is the thread's slot: 1 runs the boot sequence and 4 the frame loop; other slots
     * do nothing.
     */
    public final void runTask(final int n) {
        switch (n) {
            case 0: {
                return;
            }
            case 1: {
                runBoot();
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                runGameLoop();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * A thread finds its task by its slot. On finishing it clears the slot, unless it was already
     * given to a newer thread.
     */
    public final void run() {
        int taskId;
        synchronized (AppTHQTemplate.threads) {
            if ((taskId = findThreadSlot()) == -1) {
                return;
            }
        }
        try {
            this.runTask(taskId);
        }
        catch (Exception ex) {
        }
        synchronized (AppTHQTemplate.threads) {
            if (!isThreadStale(taskId)) {
                clearThread(taskId);
            }
        }
    }

    public static final boolean isThreadStale(final int n) {
        synchronized (AppTHQTemplate.threads) {
            return AppTHQTemplate.threads[n] != Thread.currentThread();
        }
    }

    public static final void clearThread(final int n) {
        synchronized (AppTHQTemplate.threads) {
            AppTHQTemplate.threads[n] = null;
        }
    }

    public static final void startThread(final int n) {
        startThreadWithPriority(n, 1);
    }

    /**
     * The slot is set before start, so the new thread finds itself in run; priority 10 is
     * Thread.MAX_PRIORITY.
     */
    public static final void startThreadWithPriority(final int n, final int priority) {
        final Thread thread;
        (thread = new Thread(AppTHQTemplate.instance)).setPriority(priority);
        synchronized (AppTHQTemplate.threads) {
            AppTHQTemplate.threads[n] = thread;
        }
        thread.start();
    }

    static {
        savedVolumes = new int[] { 0, 3, 0 };
    }


    // size of the region currently being painted
    private static int[] defaultModes = {0, 3, 0};
    private static int[] activeModes = {0, 3, 0};
    private static int[] assignedIds = {-1, -1, -1};
    private static boolean listOverride;
    private static boolean listDirty;
    private static boolean keysLocked;
    private static boolean resumePending;
    private static byte[][] resourceData;
    private static int resourceCount;
    private static boolean resourcesLoaded;
    private static int resourceIndex;
    private static byte[][] textData;
    public static int textLength;
    private static long lastTime;
    private static int timerStart;
    private static int timerEnd;
    public static byte[][] menuData;
    public static byte[][] actionData;
    private static boolean menuLoaded;
    private static int menuOffset;
    private static int menuCount;
    private static int actionOffset;
    public static int viewX;
    public static int viewY;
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
    private static byte[][] screenData;
    private static int[] screenSelections;
    private static int currentScreen;
    /**
     * Only one action waits at a time; a newer one replaces it and -1 means none.
     */
    private static int queuedAction = -1;
    // soft key actions, -128 marks an empty slot
    private static int[] softKeys;
    /**
     * At most 16 menu items per screen.
     */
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

    /**
     * Runs on thread slot 1. Each load step raises loadProgress, which paintLoadingScreen shows as
     * a bar out of 7. Then it polls canProceed(1) every 50 ms until the staged load finishes, sets
     * running and enters the first screen.
     */
    public static void runBoot() {
        try {
            Thread.sleep(500L);
        } catch (Exception ignored) {}
        loadChunkTable();
        loadProgress = 1;
        loadOutfits();
        loadProgress = 2;
        loadAudio();
        loadProgress = 3;
        initData();
        loadProgress = 4;
        initMenus();
        loadProgress = 5;
        initLayers();
        loadProgress = 6;
        while (!canProceed(1)) {
            try {
                Thread.sleep(50L);
            } catch (Exception ignored) {}
        }
        loadProgress = 7;
        running = true;
        enterGame();
    }

    /**
     * Texts that work before labels load, one comma-separated value per language. Fonts 5 and 6
     * are system fonts in colour 0 and 0xFFFFFF until loadFonts possibly replaces them.
     */
    public static final void initSystemTexts() {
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
        setSystemFont(5, 0);
        setSystemFont(6, 16777215);
    }

    public static final void onStart() {
        startMainThread();
    }

    public static void paintTitleScreen() {
        drawOverlay();
    }

    public static void paintMenuScreen() {
        drawOverlay();
    }

    public static void paintLoadingScreen() {
        drawOverlay();
        paintProgress(null, loadProgress, 7);
    }

    public static void startMainThread() {
        startThreadWithPriority(1, 10);
    }

    /**
     * Once boot has finished and 200 ms of the progress window have passed, action 54 is queued.
     */
    public static void progress() {
        if (running && elapsedProgress() >= 200) {
            queueAction(54);
        }
    }

    /**
     * Action 55 is queued only when the staged load for mask 2 has finished.
     */
    public static void proceed() {
        if (canProceed(2)) {
            queueAction(55);
        }
    }

    private static final void drawOverlay() {
        if (isOverlayVisible()) {
            pushFrameRect(ScreenLayoutConfig.rect1);
            fillFrame(15461355);
            popFrame();
        }
    }

    /**
     * Frames nest: rect1 for the page, rect6 for outfit 42 and rect5 for the prompt text, popped
     * in reverse, and rect1 last after the soft keys.
     */
    public static void paintSoundPrompt() {
        Graphics g = AppTHQTemplate.graphics;
        if (!isOverlayVisible()) {
            return;
        }
        pushFrameRect(ScreenLayoutConfig.rect1);
        fillFrame(15461355);
        pushFrameRect(ScreenLayoutConfig.rect6);
        drawOutfitStill(g, 42, screenWidth / 2, screenHeight / 2);
        popFrame();
        pushFrameRect(ScreenLayoutConfig.rect5);
        int font = fontFor(true, false);
        drawText(g, 0, 0, screenWidth, screenHeight, getFallbackString(1), font, font, 17);
        popFrame();
        paintSoftKeys();
        popFrame();
    }

    public static void enableSound() {
        enableChannel(true);
    }

    public static void disableSound() {
        enableChannel(false);
    }

    public static void paintGameScreen() {
        drawOverlay();
    }

    public static final void paintSoftKeys() {
        paintSoftKeyLabels(false, null, null, false);
    }

    /**
     * Labels get their text width plus padding; the left one starts at softKeysX, the right one
     * ends at softKeysX + softKeysWidth. Returns false, since paintSoftKey always does.
     */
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
            int width = getTextWidth(font, leftLabel) + (ScreenLayoutConfig.labelPadEnd - ScreenLayoutConfig.labelPadStart);
            drawn = false | paintSoftKey(alternate, pack(ScreenLayoutConfig.softKeysX, ScreenLayoutConfig.softKeysY, width, ScreenLayoutConfig.softKeysHeight), leftLabel);
        }
        if (rightLabel != null) {
            int width = getTextWidth(font, rightLabel) + (ScreenLayoutConfig.labelPadEnd - ScreenLayoutConfig.labelPadStart);
            drawn |= paintSoftKey(alternate, pack(ScreenLayoutConfig.softKeysX + ScreenLayoutConfig.softKeysWidth - width, ScreenLayoutConfig.softKeysY, width, ScreenLayoutConfig.softKeysHeight), rightLabel);
        }
        return drawn;
    }

    public static boolean paintSoftKey(boolean alternate, long area, String label) {
        pushFrameRect(area);
        paintFrame(false, false);
        drawAligned(fontFor(true, alternate), label, 3);
        popFrame();
        return false;
    }

    /**
     * The bar fill is (w + 7 * w * step / steps) / 8, so it starts at an eighth and is full when
     * done. Example: w 80, step 2 of 4 gives 45. steps 0 draws a full bar.
     */
    private static final void paintProgress(String text, int step, int steps) {
        if (steps == 0) {
            step = 1;
            steps = 1;
        }
        if (text != null && running) {
            pushFrameRect(ScreenLayoutConfig.rect4);
            drawAligned(fontFor(true, false), text, 3);
            popFrame();
        }
        pushFrameRect(ScreenLayoutConfig.rect3);
        paintFrame(false, false);
        saveClip(graphics);
        clipRect(graphics, 0, 0, (ScreenLayoutConfig.rect3MidLo + ScreenLayoutConfig.rect3MidLo * 7 * step / steps) / 8, ScreenLayoutConfig.rect3Lo);
        paintFrame(true, false);
        restoreClip(graphics);
        popFrame();
    }

    /**
     * A triangle as many rows tall as the area's height, row r being 2r + 1 pixels wide, drawn in
     * two tones.
     */
    private static final void paintArrow(long area, boolean active, boolean pointsUp) {
        Graphics g = AppTHQTemplate.graphics;
        pushFrameRect(area);
        int centerX = screenWidth / 2;
        int baseY = pointsUp ? 0 : screenHeight - 1;
        int rows = getLow16(area);
        for (int row = 0; row < rows; row++) {
            int lineWidth = row * 2;
            int left = centerX - row;
            int offsetY = pointsUp ? row : -row;
            setColor(g, active ? 10658466 : 7895160);
            drawHLine(g, left, baseY + offsetY, left + lineWidth);
            if (row > 0) {
                setColor(g, active ? 3092271 : 16777215);
                drawHLine(g, left + 1, baseY + offsetY, left + lineWidth - 1);
            }
        }
        popFrame();
    }

    private static final boolean paintScrollArrow(long frameArea, long arrowArea, int offsetY, boolean pointsUp) {
        pushFrameRectAt(frameArea, 0, offsetY);
        paintFrame(false, false);
        paintArrow(arrowArea, true, pointsUp);
        popFrame();
        return false;
    }

    /**
     * Bevelled box in the current frame; selected gives the dark face, tallShine a taller
     * highlight.
     */
    private static final void paintFrame(boolean selected, boolean tallShine) {
        Graphics g;
        setColor(g = AppTHQTemplate.graphics, 13684944);
        drawVLine(g, 0, 2, screenHeight - 2);
        drawVLine(g, screenWidth - 1, 2, screenHeight - 2);
        drawHLine(g, 1, screenHeight - 1, screenWidth - 2);
        drawHLine(g, 1, screenHeight - 2, 1);
        drawHLine(g, screenWidth - 2, screenHeight - 2, screenWidth - 2);
        setColor(g, 10263708);
        drawHLine(g, 1, screenHeight - 3, 1);
        drawHLine(g, screenWidth - 2, screenHeight - 3, screenWidth - 2);
        drawHLine(g, 2, screenHeight - 2, screenWidth - 3);
        if (selected) {
            drawHLine(g, 1, 0, 1);
            drawHLine(g, screenWidth - 2, 0, screenWidth - 2);
        }
        setColor(g, selected ? 3092271 : 15658734);
        if (!selected) {
            drawHLine(g, 2, 0, screenWidth - 3);
        }
        drawVLine(g, 1, 1, screenHeight - 4);
        drawVLine(g, screenWidth - 2, 1, screenHeight - 4);
        drawHLine(g, 2, screenHeight - 3, screenWidth - 3);
        setColor(g, selected ? 3092271 : 14606046);
        fillRectIfValid(g, 2, 1, screenWidth - 4, screenHeight - 4);
        setColor(g, selected ? 6118749 : 15132390);
        if (selected) {
            fillRectIfValid(g, 2, 0, screenWidth - 4, 1);
        }
        int y = 1;
        if (tallShine) {
            fillRectIfValid(g, 2, 1, screenWidth - 4, 3);
            y += 3;
        }
        fillRectIfValid(g, 3, y, screenWidth - 6, 2);
        y += 2;
        fillRectIfValid(g, 4, y, screenWidth - 8, 1);
        y++;
        fillRectIfValid(g, 6, y, screenWidth - 12, 1);
    }

    public static final boolean selectionChanged() {
        if ((isTextMode() ? getLanguageIndex() : getListSelection()) != lastSelection) {
            return true;
        }
        return false;
    }

    /**
     * The window moves only when the selection changed: up to a selection above it or down so it
     * is the last visible row; it is then clamped to the list size.
     */
    public static final void paintList(boolean withTitle) {
        int visible = ScreenLayoutConfig.listAreaHeight / (ScreenLayoutConfig.listItemHeight + ScreenLayoutConfig.listItemGap);
        int count = getListSize();
        int selection = getListSelection();
        if (isTextMode()) {
            count = getLanguageCount();
            selection = getLanguageIndex();
        }
        if (lastSelection != selection) {
            if (selection < scrollOffset) {
                scrollOffset = selection;
            }
            if (selection >= scrollOffset + visible) {
                scrollOffset = selection - visible + 1;
            }
        }
        if (scrollOffset + visible > count) {
            scrollOffset = max(0, count - visible);
        }
        int shown = min(visible, count);
        if (scrollOffset > 0) {
            paintScrollArrow(ScreenLayoutConfig.rect7, ScreenLayoutConfig.rect8, 0, true);
        }
        if (scrollOffset + visible < count) {
            paintScrollArrow(ScreenLayoutConfig.rect9, ScreenLayoutConfig.rect10, -(ScreenLayoutConfig.listAreaHeight - visible * ScreenLayoutConfig.listItemHeight - (visible - 1) * ScreenLayoutConfig.listItemGap), false);
        }
        for (int row = 0; row < shown; row++) {
            int top = withTitle ? ScreenLayoutConfig.listTopWithTitle : ScreenLayoutConfig.listAreaTop;
            long area = pack(ScreenLayoutConfig.listAreaX, top + row * (ScreenLayoutConfig.listItemHeight + ScreenLayoutConfig.listItemGap), ScreenLayoutConfig.listAreaWidth, ScreenLayoutConfig.listItemHeight);
            String text;
            if (isTextMode()) {
                text = getLanguageNames()[row + scrollOffset];
            } else {
                text = getLabelForIndex(row + scrollOffset);
            }
            paintListItem(area, row + scrollOffset, text, selection, false);
        }
        lastSelection = selection;
    }

    public static final void paintListItem(long area, int index, String text, int selection, boolean alternate) {
        pushFrameRect(area);
        boolean selected;
        paintFrame(selected = index == selection, true);
        drawString(fontFor(!selected, alternate), text, screenWidth / 2, screenHeight / 2, 3);
        popFrame();
    }

    /**
     * Fonts 3 and 4 for the normal look, 5 and 6 for the alternate one; plain picks the first of
     * each pair.
     */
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

    /**
     * Two stages, 0 and 1; after stage 1 the second enterGame call runs the start script.
     */
    private final void advanceIntro() {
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

    /**
     * Called from update, which runs while a frame is painting, so the splash checks below also
     * draw the splash; each stage lasts 2000 ms.
     */
    public final void updateIntro() {
        boolean finished = false;
        switch (introStage) {
            case 0:
                finished = isSplashExpired(currentTime() - introStartTime);
                break;
            case 1:
                finished = isSplashExpiredAlt(currentTime() - introStartTime);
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
                loadPublisherSplash();
                break;
            case 1:
                loadGameSplash();
                break;
            default:
                break;
        }
        introStartTime = currentTime();
    }

    public static void endIntroStage() {
        switch (introStage) {
            case 0:
                releaseSplash();
                return;
            case 1:
                discardSplash();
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
            if (autoResume) {
                resumeGame();
            }
            canvas.render();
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

    /**
     * Paused without auto-resume shows only the pause page. The self-check message and the
     * character page are drawn over either.
     */
    public static final void paint(Graphics g, int x, int y) {
        synchronized (lock) {
            if (!isPaused() || autoResume) {
                paintFrame(g, x, y);
            }
            if (isPaused() && !autoResume) {
                paintPauseScreen(g);
            }
            drawMessage(g, x, y);
            drawPageText(g, x, y);
        }
    }

    private static final void paintPauseScreen(Graphics g) {
        Graphics previous = AppTHQTemplate.graphics;
        AppTHQTemplate.graphics = g;
        pushFrameAt(0, 0, Layout.width, Layout.height);
        fillFrame(15461355);
        int font = fontFor(true, true);
        String resumeLabel = getFallbackString(5);
        drawText(AppTHQTemplate.graphics, 0, 0, screenWidth, screenHeight, getFallbackString(0), font, font, 3);
        paintSoftKeyLabels(true, resumeLabel, null, true);
        popFrame();
        AppTHQTemplate.graphics = previous;
    }

    public static final boolean isPaused() {
        if (appState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Only from paused: the clock, sound and frame loop start again; key state is cleared first so
     * keys held during the pause do nothing.
     */
    public static final void resumeNow() {
        clearKeyBits();
        clearPressed();
        if (appState == 2) {
            appState = 1;
            resumeClock();
            resumeSound();
            showTitle();
            requestRedraw(true);
            canvas.render();
        }
    }

    public static final void setPauseLocked(boolean pauseLocked) {
        AppTHQTemplate.pauseLocked = pauseLocked;
    }

    public static final void setAutoResume(boolean autoResume) {
        AppTHQTemplate.autoResume = autoResume;
    }

    /**
     * Only from running and not when pause is locked: the frame loop stops and the clock and sound
     * pause.
     */
    public static final void pauseGame() {
        if (pauseLocked) {
            return;
        }
        if (appState == 1) {
            appState = 2;
            clearKeyBits();
            clearPressed();
            showGame();
            requestRedraw(true);
            pauseClock();
            pauseSound();
            canvas.render();
        }
    }

    /**
     * The clock and sound stop always; settings are saved and the loop ended only when boot had
     * finished.
     */
    public static void shutdownGame() {
        synchronized (lock) {
            stopClock();
            flushCommands();
            if (!running) {
                return;
            }
            saveSettings();
            setPauseLocked(true);
            exitApp();
            return;
        }
    }

    /**
     * Only the first start does anything. appState goes to 2 so resumeNow can move it to 1, which
     * starts the frame loop and clock; the boot thread starts after the canvas is shown.
     */
    public final void launch() {
        synchronized (lock) {
            if (appState == 0) {
                appState = 2;
                attach(this);
                initSystemTexts();
                resetTimes();
                resumeNow();
                display.setCurrent(canvas);
                onStart();
            }
        }
    }

    /**
     * Elapsed ms of the stopwatch, which does not advance while paused.
     */
    public static final int currentTime() {
        clock.updateElapsed();
        return clock.elapsedMs;
    }

    public static final int elapsedProgress() {
        return min(currentTime() - progressStart, progressEnd - progressStart);
    }

    public static final int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Soft-key slot 0, or slot 5 when 0 is empty; null when both are empty.
     */
    public static final String getLeftSoftKeyLabel() {
        int action;
        if ((action = softKeys[0]) == -128) {
            action = softKeys[5];
        }
        if (action == -128) {
            return null;
        }
        return getString(action);
    }

    /**
     * Soft-key slot 1, or slot 3 when 1 is empty.
     */
    public static final String getRightSoftKeyLabel() {
        int action;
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
        if (menuItemCount <= index) {
            return -128;
        }
        return menuItems[index];
    }

    /**
     * A full request stays set once made, even if later requests are not full.
     */
    public static final void requestRedraw(boolean full) {
        redrawPending = true;
        fullRedrawPending = fullRedrawPending || full;
    }

    /**
     * Table 0 field 1 non-zero marks an animated screen, which repaints every frame.
     */
    private static final boolean needsRepaint() {
        int animated = (readChunkField(0, currentScreen, 1) & 0xff) != 0 ? 1 : 0;
        if (!redrawPending && animated == 0 && !isPaused()) {
            return false;
        }
        return true;
    }

    public static final boolean isOverlayVisible() {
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
        clock.reset();
    }

    public static final void setPopup(Popup popup) {
        AppTHQTemplate.popup = popup;
    }

    /**
     * A forward move records the current screen as the target's parent, unless the target already
     * has a parent; then the history is unwound from the current screen back to it. Example: 0, 4,
     * 12, 2 then showScreen(12) clears screen 2's entry and keeps 12's parent 4. Going back clears
     * the current screen's entry.
     */
    private static final void showScreen(int screen, boolean goingBack) {
        int previous = currentScreen;
        if (!goingBack) {
            if (screenHistory[screen] != 0) {
                // unwind the history back to the target screen
                int next;
                for (int step = previous; step != screen && step != 0; step = next) {
                    next = screenHistory[step];
                    screenHistory[step] = 0;
                }
            } else {
                screenHistory[screen] = previous;
            }
        } else {
            screenHistory[previous] = 0;
        }
        switchingScreen = true;
        leaveScreen();
        currentScreen = screen;
        enterScreen();
        switchingScreen = false;
        requestRedraw(previous != screen);
    }

    private static final boolean trySoftKey(int slot) {
        if (softKeys[slot] != -128) {
            triggerSoftKey(slot);
            clearPressed();
            return true;
        }
        return false;
    }

    /**
     * FIRE uses soft-key slot 5 and -8 slot 4; any other game action becomes the action id -key,
     * so UP (1) looks up action -1.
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
     * The screen's row for the action in table 1 gives a condition, a command and a target; the
     * target only applies when the command left the screen unchanged. A missing row gives entry 0,
     * which runs nothing and returns false.
     */
    public static final boolean handleAction(int action) {
        queuedAction = -1;
        if (optionCount > 0) {
            int previousOption = optionIndex;
            switch (currentScreen) {
                case 2:
                case 20:
                    optionIndex = moveSelection(optionIndex, optionCount, true);
                    break;
                default:
                    break;
            }
            if (optionIndex != previousOption) {
                requestRedraw(false);
                setListSelection(optionIndex);
            }
        }
        if (popup != null && popup.getTriggerAction() == action) {
            popup.close();
            requestRedraw(true);
            return true;
        }
        int screenBefore = currentScreen;
        // entry: condition in bits 0-7, command in bits 8-15, target in bits 16 and up
        int entry;
        if (!checkCondition((entry = lookupAction(action)) & 0xff)) {
            return false;
        }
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
                pauseGame();
                return;
            case 3:
                instance.launchSelected();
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
                quit();
                return;
            case 9:
                updateSelectionState();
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
                launchLink();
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
                nextLanguage();
                return;
            case 31:
                instance.redrawCurrent();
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
        if (value == 255) {
            return;
        }
        setListSelection(value);
    }

    /**
     * Runs the table action of the selected menu item.
     */
    private static final void activateSelection() {
        int index = getListSelection();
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

    /**
     * The screen is set directly without leaveScreen, and the history is cleared.
     */
    private static final void exitToRoot() {
        currentScreen = 0;
        resetHistory();
        showMainMenu();
    }

    // runs the first entry of the script whose condition holds
    private static final void runScript(int target) {
        // Table 2 gives the script's first row in table 3; rows are read on until one's condition
        // holds, so every script must end with a row whose condition is true.
        int row = readChunkField(2, target - 40, 0);
        while (true) {
            int entry;
            if (checkCondition((entry = readChunkField(3, row, 0)) & 0xff)) {
                runCommand(entry >> 8 & 0xff);
                navigate(entry >> 16);
                return;
            }
            row++;
        }
    }

    // values above 127 negate the condition
    private static final boolean checkCondition(int condition) {
        // Condition 0 and unknown ids count as true. Example: 130 is condition 2 negated, true
        // while lane 1 is off.
        boolean result = true;
        switch (condition & 0x7f) {
            case 1:
                result = hasSaveGame();
                break;
            case 2:
                result = isChannel1Enabled();
                break;
            case 3:
                result = isGameRunning();
                break;
            case 4:
                result = hasHighScores();
                break;
            case 5:
                result = isDemoMode();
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
                result = needsExitForLink();
                break;
            case 11:
                result = isLevelComplete();
                break;
            case 12:
                result = isVibrationSupported();
                break;
            case 13:
                result = isLanguageReady();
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



    // Bevelled frame of a list tab; the selected tab gets a dark face.
    public static final void drawBorder(boolean isSelectedRow, boolean tallHighlight) {
        Graphics graphics = AppTHQTemplate.graphics;
        AppTHQTemplate.setColor(graphics, 13684944);
        AppTHQTemplate.drawVLine(graphics, 0, 2, screenHeight - 2);
        AppTHQTemplate.drawVLine(graphics, screenWidth - 1, 2, screenHeight - 2);
        AppTHQTemplate.drawHLine(graphics, 1, screenHeight - 1, screenWidth - 2);
        AppTHQTemplate.drawHLine(graphics, 1, screenHeight - 2, 1);
        AppTHQTemplate.drawHLine(graphics, screenWidth - 2, screenHeight - 2, screenWidth - 2);
        AppTHQTemplate.setColor(graphics, 10263708);
        AppTHQTemplate.drawHLine(graphics, 1, screenHeight - 3, 1);
        AppTHQTemplate.drawHLine(graphics, screenWidth - 2, screenHeight - 3, screenWidth - 2);
        AppTHQTemplate.drawHLine(graphics, 2, screenHeight - 2, screenWidth - 3);
        if (isSelectedRow) {
            AppTHQTemplate.drawHLine(graphics, 1, 0, 1);
            AppTHQTemplate.drawHLine(graphics, screenWidth - 2, 0, screenWidth - 2);
        }
        AppTHQTemplate.setColor(graphics, isSelectedRow ? 3092271 : 15658734);
        if (!isSelectedRow) {
            AppTHQTemplate.drawHLine(graphics, 2, 0, screenWidth - 3);
        }
        AppTHQTemplate.drawVLine(graphics, 1, 1, screenHeight - 4);
        AppTHQTemplate.drawVLine(graphics, screenWidth - 2, 1, screenHeight - 4);
        AppTHQTemplate.drawHLine(graphics, 2, screenHeight - 3, screenWidth - 3);
        AppTHQTemplate.setColor(graphics, isSelectedRow ? 3092271 : 14606046);
        AppTHQTemplate.fillRectIfValid(graphics, 2, 1, screenWidth - 4, screenHeight - 4);
        AppTHQTemplate.setColor(graphics, isSelectedRow ? 6118749 : 15132390);
        if (isSelectedRow) {
            AppTHQTemplate.fillRectIfValid(graphics, 2, 0, screenWidth - 4, 1);
        }
        int n = 1;
        if (tallHighlight) {
            AppTHQTemplate.fillRectIfValid(graphics, 2, 1, screenWidth - 4, 3);
            n += 3;
        }
        AppTHQTemplate.fillRectIfValid(graphics, 3, n, screenWidth - 6, 2);
        n += 2;
        AppTHQTemplate.fillRectIfValid(graphics, 4, n, screenWidth - 8, 1);
        ++n;
        AppTHQTemplate.fillRectIfValid(graphics, 6, n, screenWidth - 12, 1);
    }

    public static final boolean hasSelectionChanged() {
        // drawnSelection holds the selection recorded by the last drawList call.
        if (AppTHQTemplate.getListSelection() != drawnSelection) {
            return true;
        }
        return false;
    }

    public static final boolean isReady() {
        return true;
    }

    /**
     * Border, panel and arrows of the current screen's panel at rect61 to rect63.
     */
    public static final void drawScreenPanel(long frameRect, long upArrowArea, long downArrowArea) {
        AppTHQTemplate.drawPanelWithArrows(AppTHQTemplate.findLayer(), frameRect, upArrowArea, downArrowArea, 0, 0, false);
    }

    /**
     * A frameRect of 0 draws no border; the arrows show only while the panel reports more text
     * below or above.
     */
    public static final void drawPanelWithArrows(ScrollingTextPanel scrollingTextPanel, long frameRect, long upArrowArea, long downArrowArea, int shiftX, int shiftY, boolean sideArrows) {
        if (frameRect != 0) {
            AppTHQTemplate.pushFrameRectAt(frameRect, shiftX, shiftY);
            AppTHQTemplate.drawBorder(false, false);
            AppTHQTemplate.popFrame();
        }
        if (scrollingTextPanel == null) {
            return;
        }
        scrollingTextPanel.paint(graphics, shiftX, shiftY);
        if (ScrollingTextPanel.hasMoreBelow()) {
            AppTHQTemplate.pushFrameRectAt(downArrowArea, shiftX, shiftY);
            if (sideArrows) {
                AppTHQTemplate.drawArrow(graphics, 2);
            } else {
                AppTHQTemplate.drawArrow(graphics, 4);
            }
            AppTHQTemplate.popFrame();
        }
        if (ScrollingTextPanel.canScrollUp()) {
            AppTHQTemplate.pushFrameRectAt(upArrowArea, shiftX, shiftY);
            if (sideArrows) {
                AppTHQTemplate.drawArrow(graphics, 8);
            } else {
                AppTHQTemplate.drawArrow(graphics, 1);
            }
            AppTHQTemplate.popFrame();
        }
    }

    public static final void drawHeader() {
        AppTHQTemplate.drawScreenPanel(ScreenLayoutConfig.rect61, ScreenLayoutConfig.rect62, ScreenLayoutConfig.rect63);
    }

    public static String getTitle() {
        return AppTHQTemplate.getString(67);
    }

    /**
     * Label 1 with {0} replaced by the MIDlet version and {1} by its name from the application
     * properties.
     */
    public static String getVersionInfo() {
        textBuffer.setLength(0);
        textBuffer.append(AppTHQTemplate.getString(1));
        AppTHQTemplate.replaceArgPlaceholder(textBuffer, 0, instance.getAppProperty("MIDlet-Version"));
        AppTHQTemplate.replaceArgPlaceholder(textBuffer, 1, instance.getAppProperty("MIDlet-Name"));
        return textBuffer.toString();
    }

    // Fits as many items around the selection into the list height as possible; returns the unused height.
    public static int computeScrollOffset(int n) {
        // The height budget is the low 16 bits of the list's bounds rectangle.
        int heightBudget = (int)AppTHQTemplate.getListBounds(n) & 65535;
        int selectedRow = AppTHQTemplate.getListSelection();
        int rowTotal = AppTHQTemplate.getListSize();
        if (selectionMoved && firstVisibleRow > selectedRow) {
            firstVisibleRow = selectedRow;
        }
        int usedHeight = 0;
        visibleRowCount = 0;
        // While selectionMoved, this loop keeps adding items past the budget until it has passed the
        // selection, so the selection is always in the run. The loop below then trims from the
        // top.
        for (int i = firstVisibleRow; i < rowTotal; ++i) {
            int rowSpan = AppTHQTemplate.measureRowHeight(n, AppTHQTemplate.getListText(i));
            if (usedHeight + rowSpan > heightBudget && (!selectionMoved || i > selectedRow)) break;
            usedHeight += rowSpan;
            ++visibleRowCount;
        }
        while (usedHeight > heightBudget) {
            usedHeight -= AppTHQTemplate.measureRowHeight(n, AppTHQTemplate.getListText(firstVisibleRow));
            ++firstVisibleRow;
            --visibleRowCount;
        }
        // Then the window grows up and down by whole rows while they still fit; the return value
        // is the height left over.
        int grew = 1;
        while (usedHeight < heightBudget && grew != 0) {
            grew = 0;
            if (firstVisibleRow > 0) {
                int aboveHeight = AppTHQTemplate.measureRowHeight(n, AppTHQTemplate.getListText(firstVisibleRow - 1));
                if (usedHeight + aboveHeight <= heightBudget) {
                    usedHeight += aboveHeight;
                    --firstVisibleRow;
                    ++visibleRowCount;
                    grew = 1;
                }
            }
            if (firstVisibleRow + visibleRowCount >= rowTotal) continue;
            int belowHeight = AppTHQTemplate.measureRowHeight(n, AppTHQTemplate.getListText(firstVisibleRow + visibleRowCount));
            if (!(usedHeight + belowHeight <= heightBudget)) continue;
            usedHeight += belowHeight;
            ++visibleRowCount;
            grew = 1;
        }
        return heightBudget - usedHeight;
    }

    /**
     * Each list (0 to 3) has its own rectangles; lists without an element return 0.
     */
    public static long getListArea(int n) {
        switch (n) {
            case 0: {
                return ScreenLayoutConfig.rect14;
            }
            case 1: {
                return ScreenLayoutConfig.rect24;
            }
            case 2: {
                return ScreenLayoutConfig.rect36;
            }
            case 3: {
                return ScreenLayoutConfig.rect49;
            }
        }
        return 0;
    }

    public static long getListBorder(int n) {
        switch (n) {
            case 2: {
                return ScreenLayoutConfig.rect37;
            }
            case 3: {
                return ScreenLayoutConfig.rect50;
            }
        }
        return 0;
    }

    public static long getListBounds(int n) {
        switch (n) {
            case 0: {
                return ScreenLayoutConfig.rect17;
            }
            case 1: {
                return ScreenLayoutConfig.rect27;
            }
            case 2: {
                return ScreenLayoutConfig.rect40;
            }
            case 3: {
                return ScreenLayoutConfig.rect53;
            }
        }
        return 0;
    }

    public static long getItemRect(int n, boolean bl) {
        if (bl) {
            switch (n) {
                case 0: {
                    return ScreenLayoutConfig.rect21;
                }
                case 1: {
                    return ScreenLayoutConfig.rect32;
                }
                case 2: {
                    return ScreenLayoutConfig.rect46;
                }
                case 3: {
                    return ScreenLayoutConfig.rect57;
                }
            }
            return 0;
        }
        switch (n) {
            case 0: {
                return ScreenLayoutConfig.rect18;
            }
            case 1: {
                return ScreenLayoutConfig.rect28;
            }
            case 2: {
                return ScreenLayoutConfig.rect41;
            }
            case 3: {
                return ScreenLayoutConfig.rect54;
            }
        }
        return 0;
    }

    public static long getItemTextRect(int n, boolean bl) {
        if (bl) {
            switch (n) {
                case 0: {
                    return ScreenLayoutConfig.rect23;
                }
                case 1: {
                    return ScreenLayoutConfig.rect34;
                }
                case 2: {
                    return ScreenLayoutConfig.rect47;
                }
                case 3: {
                    return ScreenLayoutConfig.rect58;
                }
            }
            return 0;
        }
        switch (n) {
            case 0: {
                return ScreenLayoutConfig.rect20;
            }
            case 1: {
                return ScreenLayoutConfig.rect30;
            }
            case 2: {
                return ScreenLayoutConfig.rect42;
            }
            case 3: {
                return ScreenLayoutConfig.rect55;
            }
        }
        return 0;
    }

    public static long getArrowLeft(int n) {
        switch (n) {
            case 2: {
                return ScreenLayoutConfig.rect43;
            }
            case 3: {
                return ScreenLayoutConfig.rect43;
            }
        }
        return 0;
    }

    public static long getArrowRight(int n) {
        switch (n) {
            case 2: {
                return ScreenLayoutConfig.rect44;
            }
            case 3: {
                return ScreenLayoutConfig.rect44;
            }
        }
        return 0;
    }

    public static long getArrowUp(int n) {
        switch (n) {
            case 0: {
                return ScreenLayoutConfig.rect15;
            }
            case 1: {
                return ScreenLayoutConfig.rect25;
            }
            case 2: {
                return ScreenLayoutConfig.rect38;
            }
            case 3: {
                return ScreenLayoutConfig.rect51;
            }
        }
        return 0;
    }

    public static long getArrowDown(int n) {
        switch (n) {
            case 0: {
                return ScreenLayoutConfig.rect16;
            }
            case 1: {
                return ScreenLayoutConfig.rect26;
            }
            case 2: {
                return ScreenLayoutConfig.rect39;
            }
            case 3: {
                return ScreenLayoutConfig.rect52;
            }
        }
        return 0;
    }

    public static long getItemIconRect(int n, boolean bl) {
        if (bl) {
            switch (n) {
                case 1: {
                    return ScreenLayoutConfig.rect35;
                }
                case 2: {
                    return ScreenLayoutConfig.rect48;
                }
                case 3: {
                    return ScreenLayoutConfig.rect59;
                }
            }
            return 0;
        }
        switch (n) {
            case 1: {
                return ScreenLayoutConfig.rect31;
            }
            case 2: {
                return ScreenLayoutConfig.rect45;
            }
            case 3: {
                return ScreenLayoutConfig.rect56;
            }
        }
        return 0;
    }

    public static long getItemTabRect(int n, boolean bl) {
        if (bl) {
            switch (n) {
                case 0: {
                    return ScreenLayoutConfig.rect22;
                }
                case 1: {
                    return ScreenLayoutConfig.rect33;
                }
            }
            return 0;
        }
        switch (n) {
            case 0: {
                return ScreenLayoutConfig.rect19;
            }
            case 1: {
                return ScreenLayoutConfig.rect29;
            }
        }
        return 0;
    }

    /**
     * True when the text, wrapped in font 2 at the item text width, is taller than one line.
     */
    public static final boolean needsWrap(int n, String string) {
        long l = AppTHQTemplate.getItemTextRect(n, false);
        int oneLineHeight = AppTHQTemplate.getFontHeight(2);
        int wrapWidth = (int)(l >> 16) & 65535;
        int wrappedHeight = AppTHQTemplate.measureLines(wrapWidth, Layout.height, string, 2, 2);
        if (wrappedHeight > oneLineHeight) {
            return true;
        }
        return false;
    }

    public static final int measureRowHeight(int n, String string) {
        if (AppTHQTemplate.needsWrap(n, string)) {
            return AppTHQTemplate.getRowSpan(n, true);
        }
        return AppTHQTemplate.getRowSpan(n, false);
    }

    public static final int getRowSpan(int n, boolean bl) {
        long l = AppTHQTemplate.getItemRect(n, bl);
        return (int)l & 65535;
    }

    /**
     * Action 23 is shown as a level row: high nibble 2 marks the kind and the low 12 bits carry
     * the level of lane 1.
     */
    public static int getMenuItemFlags(int n) {
        switch (AppTHQTemplate.getMenuItem(n)) {
            case 23: {
                return 536891392 | AppTHQTemplate.getLaneLevel();
            }
        }
        return 0;
    }

    /**
     * Clips to the key bar strip so the divider only covers it.
     */
    public static final void drawMenuBar() {
        Graphics graphics = AppTHQTemplate.graphics;
        AppTHQTemplate.saveClip(graphics);
        AppTHQTemplate.setClip(graphics, 0, ScreenLayoutConfig.keyBarClipY, Layout.width, ScreenLayoutConfig.keyBarClipHeight);
        AppTHQTemplate.drawDivider();
        AppTHQTemplate.restoreClip(graphics);
    }

    /**
     * Lists 0 and 1 move down by half the spare height; lists 2 and 3 pad the top with half the
     * remainder of the bounds height modulo the item height.
     */
    public static final void drawList(int n, int listOffsetY) {
        if (listScreen != AppTHQTemplate.getCurrentScreen()) {
            firstVisibleRow = 0;
            listScreen = AppTHQTemplate.getCurrentScreen();
        }
        int selectedRow = AppTHQTemplate.getListSelection();
        if (selectedRow != drawnSelection) {
            selectionMoved = true;
        }
        drawnSelection = selectedRow;
        int spareHeight = AppTHQTemplate.computeScrollOffset(n);
        int topPad = 0;
        if (n <= 1) {
            listOffsetY += spareHeight / 2;
        } else {
            long l = AppTHQTemplate.getListBounds(n);
            topPad = (spareHeight = ((int)l & 65535) % ScreenLayoutConfig.rect41Lo) / 2;
        }
        AppTHQTemplate.pushFrameRectAt(AppTHQTemplate.getListArea(n), 0, listOffsetY);
        if (n > 1) {
            AppTHQTemplate.pushFrameRect(AppTHQTemplate.getListBorder(n));
            AppTHQTemplate.drawBorder(false, false);
            AppTHQTemplate.popFrame();
        }
        if (firstVisibleRow > 0) {
            AppTHQTemplate.pushFrameRect(AppTHQTemplate.getArrowUp(n));
            AppTHQTemplate.drawArrow(graphics, 1);
            AppTHQTemplate.popFrame();
        }
        if (firstVisibleRow + visibleRowCount < AppTHQTemplate.getListSize()) {
            long l = AppTHQTemplate.getArrowDown(n);
            // For lists 0 and 1 the down arrow moves up by the spare height, to stay under the
            // last row.
            if (n <= 1) {
                l = AppTHQTemplate.offsetPacked(l, 0, -spareHeight);
            }
            AppTHQTemplate.pushFrameRect(l);
            AppTHQTemplate.drawArrow(graphics, 4);
            AppTHQTemplate.popFrame();
        }
        int lastRow = firstVisibleRow + visibleRowCount - 1;
        int rowY = topPad;
        for (int i = firstVisibleRow; i <= lastRow; ++i) {
            AppTHQTemplate.drawListItem(n, i, rowY);
            // Markers are drawn only on the selected row. getArrowLeft and getArrowRight have values
            // only for lists 2 and 3.
            if (i == drawnSelection) {
                if (AppTHQTemplate.hasItemsAvailable()) {
                    AppTHQTemplate.pushFrameRectAt(AppTHQTemplate.getArrowLeft(n), 0, rowY);
                    AppTHQTemplate.drawArrow(graphics, 8);
                    AppTHQTemplate.popFrame();
                }
                if (AppTHQTemplate.canAddItem()) {
                    AppTHQTemplate.pushFrameRectAt(AppTHQTemplate.getArrowRight(n), 0, rowY);
                    AppTHQTemplate.drawArrow(graphics, 2);
                    AppTHQTemplate.popFrame();
                }
            }
            rowY += AppTHQTemplate.measureRowHeight(n, AppTHQTemplate.getListText(i));
        }
        AppTHQTemplate.popFrame();
    }

    /**
     * Selected rows use font 1, others font 2. Level rows fill label 80 with the item text and a
     * value: 0 gives label 82, levels 1 to 5 labels 83 to 87 (level 3 gives 83 + 12 / 5 = 85).
     * On/off rows use 81 and 82. Flags equal to 1 add outfit 8 as an icon.
     */
    public static final void drawListItem(int n, int itemIndex, int rowY) {
        boolean isSelectedRow = itemIndex == AppTHQTemplate.getListSelection();
        String itemText = AppTHQTemplate.getListText(itemIndex);
        int itemFlags = AppTHQTemplate.getListItemFlags(itemIndex);
        boolean textWraps = AppTHQTemplate.needsWrap(n, itemText);
        AppTHQTemplate.pushFrameRectAt(AppTHQTemplate.getItemRect(n, textWraps), 0, rowY);
        // Lists 0 and 1 draw every row as a tab, and getItemTabRect has values only for those.
        // Other lists fill only the selected row.
        if (n <= 1) {
            AppTHQTemplate.pushFrameRect(AppTHQTemplate.getItemTabRect(n, textWraps));
            AppTHQTemplate.drawBorder(isSelectedRow, true);
            AppTHQTemplate.popFrame();
        } else if (isSelectedRow) {
            AppTHQTemplate.pushFrameAt(4, 0, screenWidth - 8, screenHeight);
            AppTHQTemplate.fillFrame(1272738);
            AppTHQTemplate.popFrame();
        }
        AppTHQTemplate.pushFrameRect(AppTHQTemplate.getItemTextRect(n, textWraps));
        int rowFont = isSelectedRow ? 1 : 2;
        int plainWidth = AppTHQTemplate.getTextWidth(rowFont, itemText);
        int plainLeft = screenWidth / 2 - plainWidth / 2;
        if ((itemFlags & 0xF0000000) == 536870912) {
            String valueText;
            int levelValue = itemFlags & 4095;
            if (levelValue == 0) {
                valueText = AppTHQTemplate.getString(82);
            } else {
                int levelStep = 4 * levelValue / 5;
                valueText = AppTHQTemplate.getString(83 + levelStep);
            }
            textBuffer.setLength(0);
            textBuffer.append(AppTHQTemplate.getString(80));
            AppTHQTemplate.replaceArgPlaceholder(textBuffer, 0, itemText);
            AppTHQTemplate.replaceArgPlaceholder(textBuffer, 1, valueText);
            if (textWraps) {
                AppTHQTemplate.drawTextWrapped(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), rowFont, rowFont, 3, true);
            } else {
                AppTHQTemplate.drawString(rowFont, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else if ((itemFlags & 0xF0000000) == 268435456) {
            int onFlag = itemFlags & 1;
            textBuffer.setLength(0);
            textBuffer.append(AppTHQTemplate.getString(80));
            String onOffText = onFlag == 0 ? AppTHQTemplate.getString(82) : AppTHQTemplate.getString(81);
            AppTHQTemplate.replaceArgPlaceholder(textBuffer, 0, itemText);
            AppTHQTemplate.replaceArgPlaceholder(textBuffer, 1, onOffText);
            if (textWraps) {
                AppTHQTemplate.drawTextWrapped(graphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), rowFont, rowFont, 3, true);
            } else {
                AppTHQTemplate.drawString(rowFont, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else {
            if (textWraps) {
                AppTHQTemplate.drawTextWrapped(graphics, 0, 0, screenWidth, screenHeight, itemText, rowFont, rowFont, 3, true);
            } else {
                AppTHQTemplate.drawString(rowFont, itemText, plainLeft, screenHeight / 2, 6);
            }
        }
        AppTHQTemplate.popFrame();
        if (itemFlags == 1) {
            AppTHQTemplate.pushFrameRect(AppTHQTemplate.getItemIconRect(n, textWraps));
            AppTHQTemplate.drawOutfit(graphics, 8, screenWidth >> 1, screenHeight >> 1, isSelectedRow ? 1 : 0);
            AppTHQTemplate.popFrame();
        }
        AppTHQTemplate.popFrame();
    }

    /**
     * Kinds 1 and 2 draw the background bar; others draw nothing.
     */
    public static final void handleSoftKey(int n) {
        switch (n) {
            case 1: 
            case 2: {
                AppTHQTemplate.drawBottomBar();
            }
        }
    }

    /**
     * Fills the frame with 0 and draws outfit 24's image centred at the bottom of rect1 (anchor 33
     * is HCENTER|BOTTOM).
     */
    public static final void drawBottomBar() {
        AppTHQTemplate.fillFrame(0);
        AppTHQTemplate.pushFrameRect(ScreenLayoutConfig.rect1);
        if (AppTHQTemplate.getFrameImage(24, 0) != null) {
            graphics.drawImage(AppTHQTemplate.getFrameImage(24, 0), screenWidth / 2, screenHeight, 33);
        }
        AppTHQTemplate.popFrame();
    }

    public static final void drawListPage() {
        AppTHQTemplate.drawList(2, 0);
    }

    public static final void showNotice(String string) {
        AppTHQTemplate.drawMessage(string, 2);
    }

    /**
     * Style 3 adds a backdrop in rect12 behind the text in rect13.
     */
    public static final void drawMessage(String string, int n) {
        if (string == null) {
            return;
        }
        if (n == 3) {
            AppTHQTemplate.pushFrameRect(ScreenLayoutConfig.rect12);
            AppTHQTemplate.fillFrame(13684944);
            AppTHQTemplate.popFrame();
        }
        AppTHQTemplate.pushFrameRect(ScreenLayoutConfig.rect13);
        AppTHQTemplate.drawRegionText(string);
        AppTHQTemplate.popFrame();
    }

    public static final void drawCaption(String string) {
        AppTHQTemplate.pushFrameRect(ScreenLayoutConfig.rect68);
        AppTHQTemplate.drawBorder(false, false);
        AppTHQTemplate.pushFrameRect(ScreenLayoutConfig.rect69);
        AppTHQTemplate.pushFrameRect(ScreenLayoutConfig.rect70);
        AppTHQTemplate.drawTextWrapped(graphics, 0, 0, screenWidth, screenHeight, string, 0, 0, 3, true);
        AppTHQTemplate.popFrame();
        AppTHQTemplate.popFrame();
        AppTHQTemplate.popFrame();
    }

    public static final void drawDivider() {
        AppTHQTemplate.pushFrameRect(ScreenLayoutConfig.rect2);
        AppTHQTemplate.fillFrame(15461355);
        AppTHQTemplate.popFrame();
    }

    public static final void showDialog(String string, int n) {
        if (AppTHQTemplate.isReady() || AppTHQTemplate.hasSelectionChanged()) {
            AppTHQTemplate.handleSoftKey(n);
            AppTHQTemplate.drawListPage();
            AppTHQTemplate.drawMessage(string, n);
            AppTHQTemplate.drawInfoBar();
        }
    }

    public static final void showAlert(String string, int n) {
        if (AppTHQTemplate.isReady()) {
            AppTHQTemplate.handleSoftKey(n);
            AppTHQTemplate.drawHeader();
            AppTHQTemplate.drawMessage(string, n);
            AppTHQTemplate.drawInfoBar();
        }
    }

    public static final void showInfo(String string, int n) {
        if (AppTHQTemplate.isReady()) {
            AppTHQTemplate.handleSoftKey(n);
            AppTHQTemplate.drawHeader();
            AppTHQTemplate.drawMessage(string, n);
        }
    }

    public static final void showPrompt(String string, int n) {
        if (AppTHQTemplate.isReady()) {
            AppTHQTemplate.handleSoftKey(n);
            AppTHQTemplate.showNotice(string);
            AppTHQTemplate.drawCaption(ScrollingTextPanel.getText());
            AppTHQTemplate.drawInfoBar();
        }
    }

    public static final void showChoice(String string, String captionText, int n) {
        if (AppTHQTemplate.isReady()) {
            AppTHQTemplate.handleSoftKey(n);
            AppTHQTemplate.showNotice(string);
            AppTHQTemplate.drawCaption(captionText);
            AppTHQTemplate.drawInfoBar();
        }
    }

    public static final void showMessageBox(String string, int n) {
        AppTHQTemplate.showDialogFull(null, string, n, false);
    }

    public static final void showTitled(String string, int n, boolean bl) {
        AppTHQTemplate.showDialogFull(null, string, n, bl);
    }

    /**
     * The progress bar is always drawn from the loader counters, so this page follows loading.
     */
    public static final void showDialogFull(String string, String progressLabel, int n, boolean bl) {
        if (AppTHQTemplate.isReady()) {
            if (!bl || AppTHQTemplate.needsRepaint() || AppTHQTemplate.isReady()) {
                AppTHQTemplate.handleSoftKey(n);
            }
            if (string != null) {
                AppTHQTemplate.showNotice(string);
            }
        }
        AppTHQTemplate.paintProgress(progressLabel, counters[1], counters[0]);
    }

    /**
     * Only when the "GameLinkEnabled" property is "TRUE": the URL for the current language is
     * taken from "GameUrl-" + code and handed to the platform.
     */
    public static final void openGameLink() {
        String string = instance.getAppProperty("GameLinkEnabled");
        if (string != null && "TRUE".equals(string)) {
            String langSuffix = AppTHQTemplate.getCurrentLanguage();
            pendingUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(langSuffix).toString());
            String linkName = instance.getAppProperty(new StringBuffer().append("GameLinkName-").append(langSuffix).toString());
            if (linkName != null) {
                AppTHQTemplate.unescapeUnicode(linkName);
            }
            AppTHQTemplate.openPlatformUrl(pendingUrl);
        }
    }

    /**
     * Bit 24 is queued as a load step on every transition; runLoadStep does nothing for it, but it
     * still counts for the progress bar.
     */
    public static final int getStatusFlag() {
        return 16777216;
    }

    /**
     * Starts at cell (0, 0) on first use, keeps the cell after that, and stops any slide.
     */
    public static void resetGridNavigation() {
        if (gridCol == -1) {
            gridCol = 0;
        }
        prevCol = 0;
        if (gridRow == -1) {
            gridRow = 0;
        }
        prevRow = 0;
        colMoveStart = -1;
        colMoveLength = 0;
        colMoveOffset = 0;
        rowMoveStart = -1;
        rowMoveLength = 0;
        rowMoveOffset = 0;
        cellOffsetY = 0;
        AppTHQTemplate.prepareGrid();
        AppTHQTemplate.resetInput();
    }

    // Starts a column or row move on key input, or advances the running slide (800 ms).
    public static void updateGridNavigation() {
        int nowMs = AppTHQTemplate.currentTime();
        AppTHQTemplate.pollKeys();
        if (colMoveLength == 0 && rowMoveLength == 0) {
            int dirBits = AppTHQTemplate.getPressedDirections();
            int colStep = AppTHQTemplate.horizontalAxis(dirBits);
            int rowStep = AppTHQTemplate.verticalAxis(dirBits);
            if (colStep != 0) {
                colMoveStart = nowMs;
                colMoveLength = colStep;
                colMoveOffset = 0;
                prevCol = gridCol;
                gridCol += colStep;
                // Moving past either end wraps to the other end of the row; the slide still runs.
                if (gridCol < 0) {
                    gridCol = imageTable[gridRow].length - 1;
                    return;
                }
                if (gridCol >= imageTable[gridRow].length) {
                    gridCol = 0;
                    return;
                }
            } else if (rowStep != 0) {
                rowMoveStart = nowMs;
                rowMoveLength = rowStep;
                rowMoveOffset = 0;
                prevRow = gridRow;
                gridRow += rowStep;
                if (gridRow < 0) {
                    gridRow = imageTable.length - 1;
                    return;
                }
                if (gridRow >= imageTable.length) {
                    gridRow = 0;
                }
            }
            return;
        }
        if (colMoveLength != 0) {
            int slideElapsed = nowMs - colMoveStart;
            if (slideElapsed >= 800) {
                colMoveLength = 0;
                return;
            }
            int slideSpan = Layout.width + ScreenLayoutConfig.columnGap;
            int slideDir = -colMoveLength;
            // computeScale runs from 0 to 4096 over 800 ms; the offset is that fraction of one
            // cell span, against the move direction. Example: span 250 at 400 ms gives 125.
            int scaledSpan = slideSpan * AppTHQTemplate.computeScale(slideElapsed, 800, 300, 600);
            colMoveOffset = slideDir * (scaledSpan >> 12);
            return;
        }
        if (rowMoveLength != 0) {
            int slideElapsed = nowMs - rowMoveStart;
            if (slideElapsed >= 800) {
                rowMoveLength = 0;
                return;
            }
            int slideSpan = Layout.height + ScreenLayoutConfig.rowGap;
            int slideDir = -rowMoveLength;
            int scaledSpan = slideSpan * AppTHQTemplate.computeScale(slideElapsed, 800, 300, 600);
            rowMoveOffset = slideDir * (scaledSpan >> 12);
        }
    }

    public static void updateSelectionState() {
        // Opens the current cell's URL; row 2 has no URLs, so it gives 0.
        int n = AppTHQTemplate.openPlatformUrl(labelGrid[gridRow][gridCol]);
        if (n == 0) {
            // Only result 1 sets linkNeedsExit. Results 0, 2 and 3 clear it, and any other value leaves
            // it unchanged.
            linkNeedsExit = false;
            return;
        }
        if (n == 1) {
            linkNeedsExit = true;
            return;
        }
        if (n == 2) {
            linkNeedsExit = false;
            return;
        }
        if (n == 3) {
            linkNeedsExit = false;
        }
    }

    public static void drawGridScreen() {
        AppTHQTemplate.drawGridBackground();
        AppTHQTemplate.drawItemImage(graphics, gridRow, gridCol);
        AppTHQTemplate.drawItemLabel(graphics, gridRow, gridCol);
        AppTHQTemplate.drawList(3, 0);
        AppTHQTemplate.drawInfoBar();
    }

    public static void drawGridBackground() {
        AppTHQTemplate.drawBottomBar();
    }

    /**
     * During a slide the old cell moves out until half the span, then the new cell comes in from
     * the other side. A row change past half resets the column to 0, since rows differ in length.
     */
    public static void drawAnimatedGrid() {
        Graphics graphics = AppTHQTemplate.graphics;
        AppTHQTemplate.drawGridBackground();
        int shownCol;
        if (colMoveLength == 0) {
            shownCol = gridCol;
            cellOffsetX = 0;
        } else if (-colMoveLength * colMoveOffset < Layout.width + ScreenLayoutConfig.columnGap >> 1) {
            shownCol = prevCol;
            cellOffsetX = colMoveOffset;
        } else {
            cellOffsetY = 0;
            shownCol = gridCol;
            cellOffsetX = colMoveLength * (Layout.width + ScreenLayoutConfig.columnGap) + colMoveOffset;
        }
        int shownRow;
        if (rowMoveLength == 0) {
            shownRow = gridRow;
            cellOffsetY = 0;
        } else if (-rowMoveLength * rowMoveOffset < Layout.height + ScreenLayoutConfig.rowGap >> 1) {
            shownRow = prevRow;
            cellOffsetY = rowMoveOffset;
        } else {
            gridCol = 0;
            shownCol = 0;
            shownRow = gridRow;
            cellOffsetY = rowMoveLength * (Layout.height + ScreenLayoutConfig.rowGap) + rowMoveOffset;
        }
        AppTHQTemplate.drawGridMarkers(graphics, shownCol, shownRow);
        AppTHQTemplate.drawItemImage(graphics, shownRow, shownCol);
        AppTHQTemplate.drawItemLabel(graphics, shownRow, shownCol);
        if (colMoveLength == 0 && rowMoveLength == 0) {
            AppTHQTemplate.drawInfoBar();
            AppTHQTemplate.drawNavigationArrows(graphics);
        }
    }

    // One small marker per grid cell; the cell at (markCol, markRow) is framed and highlighted.
    public static void drawGridMarkers(Graphics graphics, int markCol, int markRow) {
        for (int i = 0; i < imageTable.length; ++i) {
            for (int j = 0; j < imageTable[i].length; ++j) {
                if (markRow == i && markCol == j) {
                    AppTHQTemplate.setColor(graphics, 16777215);
                    AppTHQTemplate.fillRectIfValid(graphics, j * 8 + 8 - 1, i * 10 + 8, 8, 7);
                    AppTHQTemplate.fillRectIfValid(graphics, j * 8 + 8, i * 10 + 8 - 1, 6, 9);
                    AppTHQTemplate.setColor(graphics, 1272738);
                } else {
                    AppTHQTemplate.setColor(graphics, 16777215);
                }
                AppTHQTemplate.fillRectIfValid(graphics, j * 8 + 8 + 1, i * 10 + 8, 4, 7);
                AppTHQTemplate.fillRectIfValid(graphics, j * 8 + 8, i * 10 + 8 + 1, 6, 5);
            }
        }
    }


   /**
    * textX is passed as the font to drawAligned: font 7, or font 0 for row 1. The box, with
    * rounded corners, sits above the item image and moves with the slide.
    */
   public static void drawItemLabel(Graphics g, int row, int col) {
      int textX = 7;
      int fontHeight = getFontHeight(7);
      int width = imageTable[row][col].getWidth();
      int height = imageTable[row][col].getHeight();
      int x = ScreenLayoutConfig.rect75Hi - 2;
      int y = ScreenLayoutConfig.rect75MidHi + ScreenLayoutConfig.rect75Lo + ScreenLayoutConfig.itemBottomPadding - height - fontHeight - 4;
      pushFrameAt(x + cellOffsetX, y + cellOffsetY, width + 4, height + 4 + fontHeight);
      StringBuffer label = new StringBuffer();
      if(row == 1) {
         setColor(g, 14211288);
         label.append(getString(33));
         textX = 0;
      } else if(row == 2) {
         setColor(g, 4473924);
         if(col < 4) {
            label.append(getString(59));
         } else {
            label.append(getString(60));
         }
      } else {
         setColor(g, 1272738);
         label.append(getString(48));
      }

      fillRectIfValid(g, 0, 3, screenWidth, screenHeight - 6);
      fillRectIfValid(g, 1, 1, screenWidth - 2, screenHeight - 2);
      fillRectIfValid(g, 3, 0, screenWidth - 6, screenHeight);
      pushFrameAt(0, 2, screenWidth, fontHeight);
      drawAligned(textX, label.toString(), 33);
      popFrame();
      popFrame();
   }

   public static void drawItemImage(Graphics g, int row, int col) {
      pushFrameAt(ScreenLayoutConfig.rect75Hi + cellOffsetX, ScreenLayoutConfig.rect75MidHi + cellOffsetY - 4, ScreenLayoutConfig.rect75MidLo, ScreenLayoutConfig.rect75Lo + ScreenLayoutConfig.itemBottomPadding);
      g.drawImage(imageTable[row][col], screenWidth / 2, screenHeight, 33);
      popFrame();
   }

   public static void drawCenteredTextScreen() {
      Graphics g = graphics;
      fillFrame(15461355);
      pushFrameRect(ScreenLayoutConfig.rect73);
      fillFrame(10263708);
      pushFrameRect(ScreenLayoutConfig.rect74);
      fillFrame(13684944);
      drawTextWrapped(g, 0, 0, screenWidth, screenHeight, getString(2), 0, 0, 3, false);
      popFrame();
      popFrame();
      drawInfoBar();
   }

   /**
    * Cells take frame 0 of outfits 25 to 33, so this runs as load step 512, after the frames stage
    * has built them. Row 2 gets no URLs.
    */
   public static void initCatalog() {
      labelGrid = new String[3][];
      labelTable = new String[3][];
      imageTable = new Image[3][];
      imageTable[0] = new Image[2];
      imageTable[1] = new Image[2];
      imageTable[2] = new Image[5];
      labelTable[0] = new String[2];
      labelTable[1] = new String[2];
      labelTable[2] = new String[5];
      labelGrid[0] = new String[2];
      labelGrid[1] = new String[2];
      labelGrid[2] = new String[5];
      imageTable[0][0] = getFrameImage(26, 0);
      labelGrid[0][0] = lookupUrl(0, 0);
      labelTable[0][0] = getString(50);
      imageTable[0][1] = getFrameImage(25, 0);
      labelGrid[0][1] = lookupUrl(0, 1);
      labelTable[0][1] = getString(49);
      imageTable[1][0] = getFrameImage(27, 0);
      labelGrid[1][0] = lookupUrl(1, 0);
      labelTable[1][0] = getString(51);
      imageTable[1][1] = getFrameImage(28, 0);
      labelGrid[1][1] = lookupUrl(1, 1);
      labelTable[1][1] = getString(52);
      imageTable[2][0] = getFrameImage(32, 0);
      labelTable[2][0] = getString(55);
      imageTable[2][1] = getFrameImage(30, 0);
      labelTable[2][1] = getString(54);
      imageTable[2][2] = getFrameImage(29, 0);
      labelTable[2][2] = getString(56);
      imageTable[2][3] = getFrameImage(31, 0);
      labelTable[2][3] = getString(57);
      imageTable[2][4] = getFrameImage(33, 0);
      labelTable[2][4] = getString(58);
   }

   /**
    * Called each update of a kind-7 screen until the transition reports done.
    */
   public static void requestCatalogInit() {
      startTransition(537, 512);
   }

   public static void clearCatalogRows() {
      for(int row = 0; row < 3; ++row) {
         imageTable[row] = null;
         labelTable[row] = null;
         labelGrid[row] = null;
      }

      System.gc();
   }

   public static void releaseCatalog() {
      imageTable = null;
      labelTable = null;
      startTransition(0, 0);
      System.gc();
   }

   /**
    * Row 1 takes its URL from a per-language property, with {0} replaced by the language code;
    * other rows use one property per column.
    */
   private static String lookupUrl(int row, int col) {
      textBuffer.setLength(0);
      if(row == 1 && col == 0) {
         textBuffer.append("CatalogUrl-ESB-{0}");
         replaceArgPlaceholder(textBuffer, 0, getCurrentLanguage());
         return instance.getAppProperty(textBuffer.toString());
      } else if(row == 1 && col == 1) {
         textBuffer.append("CatalogUrl-LSW2-{0}");
         replaceArgPlaceholder(textBuffer, 0, getCurrentLanguage());
         return instance.getAppProperty(textBuffer.toString());
      } else {
         return col == 0?instance.getAppProperty("VF-Live-URL-SWFU"):instance.getAppProperty("VF-Live-URL-SWCW");
      }
   }

   public static void drawNavigationArrows(Graphics g) {
      int upArrowY = 0;
      int bounce = scaleSine(currentTime() / 3, 2);
      pushFrameAt(ScreenLayoutConfig.arrowLeftX + bounce, ScreenLayoutConfig.arrowLeftY, ScreenLayoutConfig.arrowLeftWidth, ScreenLayoutConfig.arrowLeftHeight);
      drawArrow(g, 8);
      popFrame();
      pushFrameAt(ScreenLayoutConfig.arrowRightX - bounce, ScreenLayoutConfig.arrowRightY, ScreenLayoutConfig.arrowRightWidth, ScreenLayoutConfig.arrowRightHeight);
      drawArrow(g, 2);
      popFrame();
      // Needs gridRow 0..2 and gridCol inside that row (2 columns for rows 0 and 1, 5 for
      // row 2).
      int imageHeight = imageTable[gridRow][gridCol].getHeight();
      int fontHeight = getFontHeight(7);
      upArrowY = (ScreenLayoutConfig.rect75MidHi + ScreenLayoutConfig.rect75Lo + ScreenLayoutConfig.itemBottomPadding - imageHeight - fontHeight - 4) / 2 + upArrowY;
      int itemBottom = ScreenLayoutConfig.rect75MidHi + ScreenLayoutConfig.rect75Lo + ScreenLayoutConfig.itemBottomPadding;
      int downArrowY = itemBottom + (Layout.height / 3 - itemBottom / 3);
      pushFrameAt(ScreenLayoutConfig.arrowUpX, upArrowY + bounce, ScreenLayoutConfig.arrowUpWidth, ScreenLayoutConfig.arrowUpHeight);
      drawArrow(g, 1);
      popFrame();
      pushFrameAt(ScreenLayoutConfig.arrowDownX, downArrowY - bounce, ScreenLayoutConfig.arrowDownWidth, ScreenLayoutConfig.arrowDownHeight);
      drawArrow(g, 4);
      popFrame();
   }

   // Draws a two-tone triangle: 8 and 2 point sideways, 1 and 4 point vertically.
   public static void drawArrow(Graphics g, int direction) {
      // The triangle is clamped to a height of 2w - 1 for its width, drawn once in 0xFFFFFF and
      // again one layer smaller in the second colour, so it gets an outline.
      if(direction == 8 || direction == 2) {
         setColor(g, 16777215);
         int h = screenHeight;
         int w = screenWidth;
         if(h > w * 2 - 1) {
            h = w * 2 - 1;
         }

         if(w * 2 - 1 > h) {
            w = h / 2 + 1;
         }

         int left = screenWidth / 2 - w / 2;
         int layer;
         int step;
         if(direction == 8) {
            for(layer = 0; layer < 2; ++layer) {
               for(step = 0; step < w - layer * 2; ++step) {
                  fillRectIfValid(g, left + w - layer - step, step + layer * 2, 1, h - step * 2 - layer * 4);
               }

               setColor(g, 1272738);
            }

         } else if(direction == 2) {
            for(layer = 0; layer < 2; ++layer) {
               for(step = 0; step < w - layer * 2; ++step) {
                  fillRectIfValid(g, layer + step, step + layer * 2, 1, h - step * 2 - layer * 4);
               }

               setColor(g, 1272738);
            }

         }
      } else if(direction == 1 || direction == 4) {
         setColor(g, 16777215);
         int w = screenWidth;
         int h = screenHeight;
         if(w > h * 2 - 1) {
            w = h * 2 - 1;
         }

         if(h * 2 - 1 > w) {
            h = w / 2 + 1;
         }

         int step;
         int layer;
         if(direction == 1) {
            for(layer = 0; layer < 2; ++layer) {
               for(step = 0; step < h - layer * 2; ++step) {
                  fillRectIfValid(g, step + layer * 2, h - step - layer, w - layer * 4 - step * 2, 1);
               }

               setColor(g, 1272738);
            }

         } else if(direction == 4) {
            for(layer = 0; layer < 2; ++layer) {
               for(step = 0; step < h - layer * 2; ++step) {
                  fillRectIfValid(g, layer * 2 + step, step + layer, w - step * 2 - layer * 4, 1);
               }

               setColor(g, 1272738);
            }

         }
      }
   }

   /**
    * Left label at LEFT|BOTTOM (36), right label at RIGHT|BOTTOM (40), in a font-height strip at
    * the bottom; always returns false.
    */
   public static boolean drawInfoBar() {
      int fontHeight = getFontHeight(2);
      String title = getLeftSoftKeyLabel();
      String subtitle = getRightSoftKeyLabel();
      pushFrameAt(2, Layout.height - fontHeight, Layout.width - 4, fontHeight);
      if(title != null) {
         drawAligned(0, title, 36);
      }

      if(subtitle != null) {
         drawAligned(0, subtitle, 40);
      }

      popFrame();
      return false;
   }

   /**
    * Column 1 starts one launcher and column 0 the other, after their lifecycles are set up; other
    * columns do nothing.
    */
   public final void launchSelected() {
      if(gridCol == 1) {
         GameLifecycle.initAll();
         setGameRunning(true);
         SecondaryLauncher.start(this, canvas);
      } else if(gridCol == 0) {
         ResourceLifecycle.initAll();
         setGameRunning(true);
         PrimaryLauncher.start(this, canvas);
      }

   }

   public static void stopSelected() {
      if(gridCol == 1) {
         setGameRunning(false);
         GameLifecycle.releaseAll();
      } else if(gridCol == 0) {
         setGameRunning(false);
         ResourceLifecycle.releaseAll();
      }

      System.gc();
   }

   public static void showWaitMessage() {
      handleSoftKey(2);
      paintProgress(getString(70), 0, 0);
   }

   public static void showWaitMessageOnEnter() {
      handleSoftKey(2);
      paintProgress(getString(70), 0, 0);
   }

   public static void showWaitMessageOnSelect() {
      handleSoftKey(2);
      paintProgress(getString(70), 0, 0);
   }

   public static void showWaitMessageOnBack() {
      handleSoftKey(2);
      paintProgress(getString(70), 0, 0);
   }

   public static boolean isDemoMode() {
      return false;
   }

   public static boolean needsExitForLink() {
      return linkNeedsExit;
   }

   public static void drawTopLeftTextScreen() {
      Graphics g = graphics;
      fillFrame(15461355);
      pushFrameRect(ScreenLayoutConfig.rect73);
      fillFrame(10263708);
      pushFrameRect(ScreenLayoutConfig.rect74);
      fillFrame(13684944);
      drawTextWrapped(g, 0, 0, screenWidth, screenHeight, getString(79), 3, 3, 20, false);
      popFrame();
      popFrame();
      drawInfoBar();
   }

   public static void delayOneSecond() {
      sleep(1000);
   }

   public static int getLinkOptionCount() {
      // Grid row 0 has 3 slots and every other row has 2.
      return gridRow == 0?3:(gridRow == 1?2:2);
   }

   /**
    * Row 0 maps index i to string 43+i. Row 1 skips 44 (0→43, 1→45). Row 2 maps index 1 to 45,
    * otherwise 47+i for gridCol below 4 and 46+i from 4 on.
    */
   public static String getLabelForIndex(int index) {
      if(gridRow == 0) {
         return getString(43 + index);
      }

      if(gridRow == 1) {
         if(index > 0) {
            ++index;
         }

         return getString(43 + index);
      }

      if(index == 1) {
         return getString(43 + index + 1);
      }

      if(gridCol < 4) {
         return getString(43 + index + 4);
      }

      return getString(43 + index + 3);
   }

   /**
    * True when no slide is running.
    */
   public static boolean isQueueEmpty() {
      return colMoveLength == 0 && rowMoveLength == 0;
   }

   /**
    * Each phase is a set of (gridRow, stored value) pairs. Row 0 value 0 and row 1 value
    * 0 both count as phase two.
    */
   public static boolean isPhaseOneActive() {
      return gridRow == 0 && getListSelection() == 1;
   }

   public static boolean isPhaseTwoActive() {
      return gridRow == 1 && getListSelection() == 0 || gridRow == 0 && getListSelection() == 0;
   }

   public static boolean isPhaseThreeActive() {
      return gridRow == 0 && getListSelection() == 2 || gridRow == 1 && getListSelection() == 1 || gridRow == 2 && getListSelection() == 1;
   }

   public static boolean isPhaseFourActive() {
      return gridRow == 2 && getListSelection() == 0;
   }

   /**
    * Builds the text for the current cell: rows 0 and 1 use labels 61 to 64, row 2 labels 59 and
    * 60.
    */
   public static void showSelectionInfo() {
      textBuffer.setLength(0);
      if(gridRow == 0) {
         if(gridCol == 1) {
            textBuffer.append(getString(61));
         } else {
            textBuffer.append(getString(62));
         }
      } else if(gridRow == 1) {
         if(gridCol == 0) {
            textBuffer.append(getString(63));
         } else {
            textBuffer.append(getString(64));
         }
      } else if(gridRow == 2) {
         if(gridCol < 4) {
            textBuffer.append(getString(59));
         } else {
            textBuffer.append(getString(60));
         }
      }

      showInfo(textBuffer.toString(), 2);
      drawMenuIfShown();
      drawInfoBar();
   }

   /**
    * For rows 0 and 1 this gives the same strings as labelTable in initCatalog (49/50, 51/52).
    * Any row outside 0..2 returns an empty string.
    */
   public static String getStatusText() {
      textBuffer.setLength(0);
      if(gridRow == 0) {
         if(gridCol == 1) {
            textBuffer.append(getString(49));
         } else {
            textBuffer.append(getString(50));
         }
      } else if(gridRow == 1) {
         if(gridCol == 0) {
            textBuffer.append(getString(51));
         } else {
            textBuffer.append(getString(52));
         }
      } else if(gridRow == 2) {
         textBuffer.append(labelTable[gridRow][gridCol]);
      }

      return textBuffer.toString();
   }

   public static int getLinkOptionFlags() {
      return 0;
   }

   public static void drawDividerLine() {
      drawDivider();
   }

   public static void setBackgroundPaint() {
      fillFrame(15461355);
   }

   public static void showFullDialog() {
      showDialogFull(getString(32), getString(71), 2, false);
   }

   public static void showEmptyTextPrompt() {
      showPrompt(null, 2);
   }

   public static void showLargeMessageBox() {
      showMessageBox(getString(69), 3);
   }

   public static void showConfirmation() {
      showTitled(getString(70), 2, true);
   }

   public static void paintBlack() {
      pushFrameRect(ScreenLayoutConfig.rect1);
      fillFrame(0);
      popFrame();
   }

   public static void showNoticeMessage() {
      showDialog(getString(70), 2);
   }

   public static void showPrimaryMessageBox() {
      showMessageBox(getString(32), 2);
   }

   public static void showSecondaryMessageBox() {
      showMessageBox(getString(37), 2);
   }

   public static void showUntitledMessage() {
      showChoice(null, getString(77), 2);
   }

   public static void showAlertMessage() {
      showAlert(getString(36), 2);
   }

   public static void showFollowUpAlert() {
      showAlert(getString(74), 2);
   }

   public static void showClosingAlert() {
      showAlert(getString(74), 2);
   }

   public static void drawMenuIfShown() {
      if(isPainting()) {
         drawMenuBar();
      }

   }

   /**
    * Draws the splash only while isPainting is true, but the result depends only on elapsed
    * versus duration. Anchor 3 centres the image.
    */
   private static boolean isSplashTimeUp(int duration, int elapsed) {
      if(isPainting()) {
         pushFrameRect(ScreenLayoutConfig.rect1);
         fillFrame(15461355);
         graphics.drawImage(cursorImage, screenWidth / 2, screenHeight / 2, 3);
         drawInfoBar();
         popFrame();
      }

      return elapsed >= duration;
   }

   private static boolean isSplashTimeUpAlt(int duration, int elapsed) {
      if(isPainting()) {
         pushFrameRect(ScreenLayoutConfig.rect1);
         fillFrame(15461355);
         graphics.drawImage(cursorImage, screenWidth / 2, screenHeight, 33);
         drawInfoBar();
         popFrame();
      }

      return elapsed >= duration;
   }

   public static void loadPublisherSplash() {
      cursorImage = loadImage("/splash-thq.png");
   }

   public static void reloadPublisherSplash() {
      cursorImage = loadImage("/splash-thq.png");
   }

   public static void loadGameSplash() {
      cursorImage = loadImage("/splash-game.png");
   }

   public static boolean isSplashExpired(int elapsed) {
      return isSplashTimeUp(2000, elapsed);
   }

   public static boolean isSplashExpiredAlt(int elapsed) {
      return isSplashTimeUpAlt(2000, elapsed);
   }

   public static void releaseSplash() {
      cursorImage = null;
   }

   public static void discardSplash() {
      cursorImage = null;
   }

   public static void paintPauseBackground() {
      if(isPaused()) {
         pushFrameRect(ScreenLayoutConfig.rect1);
         fillFrame(15461355);
         popFrame();
      }

   }

   // Runs the load step that belongs to a single flag bit.
   public final void runLoadStep(int step) {
      switch(step) {
      case 1:
         saveRecord("gd");
         break;
      case 2:
         loadRecord("gd");
         break;
      case 128:
         reloadLanguage(languageChoice);
         break;
      case 256:
         loadPublisherSplash();
         break;
      case 512:
         initCatalog();
         break;
      case 1024:
         clearCatalogRows();
         break;
      case 16777216:
         break;
      case 33554432:
         break;
      default:
         break;
      }

   }

   /**
    * A step is counted as done for the progress bar when its pending bit is cleared.
    */
   public static boolean consumeFlag(int flag) {
      boolean wasSet;
      if(wasSet = (pendingFlags & flag) != 0) {
         pendingFlags &= ~flag;
         counters[1]++;
      }

      return wasSet;
   }

   // Runs the lowest pending step; true once no steps are left.
   public final boolean processNextFlag() {
      for(int bit = 0; bit < 32; ++bit) {
         int flag;
         if(consumeFlag(flag = 1 << bit)) {
            this.runLoadStep(flag);
            break;
         }
      }

      return pendingFlags == 0;
   }

   /**
    * Moves the low 24 bits of pendingMask and the status bit into pendingFlags and returns how
    * many bits were added, for counters[0]. Example: pendingMask 512 gives 2.
    */
   public static int queuePendingFlags() {
      int maskFlags;
      int added;
      if((maskFlags = pendingMask & 16777215) != 0) {
         pendingFlags |= maskFlags;
         added = 0 + bitCount(maskFlags);
      } else {
         added = 0;
      }

      int statusFlags;
      if((statusFlags = getStatusFlag()) != 0) {
         pendingFlags |= statusFlags;
         added += bitCount(statusFlags);
      }

      return added;
   }

   public static void delayOneSecondAfterLoad() {
      sleep(1000);
   }

   public static boolean startTransition(int target, int mask) {
      return runTransition(target, mask, null);
   }

   /**
    * pendingMask must be set before the loader's first call reads it. Once loading finishes it is
    * cleared and action 53 or 55 is queued, depending on loaded.
    */
   public static boolean runTransition(int target, int mask, int[] args) {
      pendingMask = mask;
      if(canProceedWith(target, args)) {
         pendingMask = 0;
         if(loaded) {
            queueAction(53);
         } else {
            queueAction(55);
         }

         loaded = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Step 1 saves the "gd" settings during the transition.
    */
   public static void saveAndTransition() {
      startTransition(getMask(), 1);
   }

   /**
    * Step 2 loads the "gd" settings during a transition with mask 1080.
    */
   public static void loadAndTransition() {
      startTransition(1080, 2);
   }

   public static void transitionAndCollect() {
      if(startTransition(4, 0)) {
         System.gc();
      }

   }

   /**
    * Step 128 reloads the language chosen on the language screen.
    */
   public static void applySettingAndTransition() {
      startTransition(getMask(), 128);
   }

   public static void transitionOnly() {
      startTransition(getMask(), 0);
   }


    private static boolean gameRunning;

    /**
     * One frame of the canvas: the prologue binds graphics and clears, the body draws the screen
     * or the pause screen, and the test banner goes last and releases graphics. Frames from the
     * loop and from show or pause events share graphics, so they take turns.
     */
    public static final void renderTo(Graphics g, int w, int h) {
        synchronized (lock) {
            paint(g);
            paint(g, w, h);
            showTestScreen();
        }
    }

    public static final void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * The first call comes at the end of boot and starts the two splash stages; the second comes
     * after the last stage and runs script 0, which picks the first interactive screen.
     */
    public static final void enterGame() {
        // The boot thread gets here while the frame loop paints, so the two take turns.
        synchronized (lock) {
            // The first call shows screen 1 and starts splash stage 0; once both stages have run,
            // script 40 picks the first screen.
            if (!introDone) {
                showScreen(1, false);
                startIntroStage();
            } else {
                runScript(40);
            }
        }
    }

    /**
     * Ends the frame loop; destroyApp has saved the settings before this runs.
     */
    public static final void exitApp() {
        // Clearing slot 4 ends the frame loop at its next check.
        clearThread(4);
    }

    // Table 0, field 0: the screen's kind in the low byte and its title label (or transition) above.
    private static final int getScreenKind() {
        return readChunkField(0, currentScreen, 0) & 0xff;
    }

    /**
     * Byte 1 of the screen's field 0: a label for most kinds, a transition number for kind 7.
     */
    private static final int getScreenParam() {
        return readChunkField(0, currentScreen, 0) >> 8 & 0xff;
    }

    /**
     * The per-frame work of the current screen. Nothing runs before boot has finished.
     */
    public static final void update() {
        if (!running) {
            return;
        }
        switch (getScreenKind()) {
            case 1:
                instance.updateIntro();
                break;
            case 3:
            case 8:
                // Menu kinds 3 and 8 move the selection with up and down each frame, wrapping at
                // the ends.
                setListSelection(moveSelection(getListSelection(), getListSize(), true));
                break;
            case 4:
                if (findLayer() != null) {
                    findLayer().updateText();
                }
                break;
            case 5:
                updateGridNavigation();
                break;
            case 7:
                // Kind 7 screens run their transition every frame until it finishes.
                if (getScreenParam() == 1) {
                    applySettingAndTransition();
                } else if (getScreenParam() == 2) {
                    requestCatalogInit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the current screen by its kind; before boot has finished the loading bar shows.
     */
    public static final void drawScreen(Graphics g) {
        if (!running) {
            paintLoadingScreen();
            return;
        }
        switch (getScreenKind()) {
            case 2:
                paintSoundPrompt();
                break;
            case 3:
                showDialog(getString(getScreenParam()), 2);
                break;
            case 4:
                showAlert(getString(getScreenParam()), 2);
                break;
            case 5:
                drawAnimatedGrid();
                break;
            case 6:
                showChoice(null, getString(getScreenParam()), 2);
                break;
            case 7:
                showDialogFull(null, getString(70), 2, false);
                break;
            case 8:
                drawGridScreen();
                break;
            case 9:
                showSelectionInfo();
                break;
            default:
                break;
        }
    }

    /**
     * Allocates the per-screen state. Table 0 has one record per screen.
     */
    public static final void initMenus() {
        // Table 0 has one record per screen, so its record count sizes the per-screen arrays.
        screenSelections = new int[getChunkFlags(0)];
        screenHistory = new int[getChunkFlags(0)];
        softKeys = new int[6];
        menuItems = new int[16];
        for (int i = 0; i < 6; i++) {
            softKeys[i] = -128;
        }
    }

    /**
     * The language and its fonts and label offsets, then the stored settings.
     */
    public static final void initData() {
        // Language before fonts, since loadFonts applies overrides for the current language and
        // the label file name depends on it.
        initLanguage();
        loadFonts();
        loadStringOffsets();
        loadRecord("gd");
    }

    /**
     * Loads the soft keys and menu items of the current screen from table 4 (screen, slot,
     * action): slots 0 to 5 are soft keys, 6 a menu item and 7 + r a menu item shown only for
     * catalog row r. An item whose action condition fails is left out.
     */
    private static final void enterScreen() {
        menuItemCount = 0;
        optionCount = 0;
        for (int i = 0; i < 6; i++) {
            softKeys[i] = -128;
        }
        for (int row = 0; row < getChunkFlags(4); row++) {
            if (readChunkField(4, row, 0) == currentScreen) {
                int slot = readChunkField(4, row, 1);
                int action = readChunkField(4, row, 2) & 0xff;
                if (slot < 6) {
                    softKeys[slot] = action;
                } else if ((slot == 6 || slot == 7 + gridRow) && checkCondition(lookupAction(action) & 0xff)) {
                    menuItems[menuItemCount++] = action;
                }
            }
        }
        switch (currentScreen) {
            case 2:
                languageChoice = getLanguageIndex();
                break;
            case 20:
                linkOptionIndex = 0;
                break;
            default:
                break;
        }
        // A stored selection past the new list's end goes back to 0.
        if (getListSelection() >= getListSize()) {
            setListSelection(0);
        }
        setOverlay(getScreenKind() == 2);
        if (findLayer() != null) {
            updateLayerText();
        }
        if (getScreenKind() == 5) {
            resetGridNavigation();
        }
        // The main menu plays sound 0 of /audio, its music, while it shows.
        if (currentScreen == 0) {
            queueCommand(0, 100, 0);
        }
    }

    /**
     * Leaving a splash screen ends its stage, and leaving the main menu fades out the music with
     * 0.
     */
    private static final void leaveScreen() {
        if (getScreenKind() == 1) {
            endIntroStage();
        }
        if (currentScreen == 0) {
            fadeOutMusic(0);
        }
        clearPressed();
        clearKeyBits();
    }

    /**
     * Table 1 holds (screen, action, entry) rows; 0 when the current screen has none for action.
     */
    private static final int lookupAction(int action) {
        // Linear scan over table 1 for the (screen, action) pair.
        for (int row = 0; row < getChunkFlags(1); row++) {
            if (readChunkField(1, row, 0) == currentScreen && readChunkField(1, row, 1) == action) {
                return readChunkField(1, row, 2);
            }
        }
        return 0;
    }

    private static final void resetHistory() {
        for (int i = 0; i < screenHistory.length; i++) {
            screenHistory[i] = 0;
        }
    }

    private static final void showMainMenu() {
        enterScreen();
        requestRedraw(true);
    }

    public static final void setOverlay(boolean visible) {
        overlayVisible = visible;
    }

    public static final void setActiveLayer(ScrollingTextPanel layer) {
        currentLayer = layer;
    }

    /**
     * Latches this frame's keys, so releases inside the frame are applied after the update.
     */
    public static final void pollKeys() {
        // Called at the start of the grid update; keys released during the rest of the frame still
        // count until clearKeyEdges.
        latchedKeys = pressedKeys;
        for (int i = 0; i < 32; i++) {
            keyPrevBits[i] = keyBits[i];
        }
    }

    /**
     * The held directions as a mask: 1 up, 2 right, 4 down, 8 left.
     */
    public static final int getPressedDirections() {
        return (isKeyPressed(Canvas.UP) ? 1 : 0) | (isKeyPressed(Canvas.RIGHT) ? 2 : 0)
                | (isKeyPressed(Canvas.DOWN) ? 4 : 0) | (isKeyPressed(Canvas.LEFT) ? 8 : 0);
    }

    // A key whose game action is FIRE selects.
    public static final boolean isKeyAccepted(int key) {
        return mapKeyToAction(key) == Canvas.FIRE;
    }

    // Keys do nothing to the screens before boot has finished or while the character page shows.
    public static final boolean isInputBlocked() {
        return !running || currentPageText != null;
    }

    // A key on a splash stage ends that stage.
    public static final boolean tryAdvance() {
        if (running && getScreenKind() == 1) {
            instance.advanceIntro();
            return true;
        }
        return false;
    }

    public static final void resetInput() {
        clearPressed();
        clearKeyBits();
    }

    /**
     * Slide easing in 12-bit fixed point: 0 at the start of the duration, 4096 at its end.
     */
    public static final int computeScale(int elapsed, int duration, int from, int to) {
        // Example: 200 ms of 800 gives 1024; from and to do not change the result.
        return min(elapsed, duration) * 4096 / duration;
    }

    public static final void prepareGrid() {
        cellOffsetX = 0;
    }

    /**
     * Hands the URL to the platform: 0 no URL, 1 the MIDlet must exit first, 2 opened, 3 refused.
     */
    public static final int openPlatformUrl(String url) {
        if (url == null) {
            return 0;
        }
        try {
            return instance.platformRequest(url) ? 1 : 2;
        } catch (Exception e) {
            return 3;
        }
    }

    /**
     * Moves a packed rectangle by dx and dy and keeps its size. Example: x 10, y 20 with dy -5
     * gives y 15.
     */
    public static final long offsetPacked(long rect, int dx, int dy) {
        return pack((int) (rect >>> 48) + dx, ((int) (rect >>> 32) & 0xffff) + dy, getMiddle16(rect), getLow16(rect));
    }

    // The text wrapped and centred in the current region.
    public static final void drawRegionText(String text) {
        // Wrapped and centred (anchor 3) in font 0 over the whole current frame.
        drawTextWrapped(graphics, 0, 0, screenWidth, screenHeight, text, 0, 0, 3, true);
    }

    // Outfits with a special type have no image; the catalog draws none of them.
    public static final void drawSpecial(int type, Graphics g, int x, int y, int w, int h, int time) {
    }

    // True while a paint is under way, when graphics is bound.
    private static final boolean isPainting() {
        // graphics is bound only between paint and the end of showTestScreen.
        return graphics != null;
    }

    public static final boolean isMenuScreen() {
        return getScreenKind() == 3;
    }

    public static final boolean isGameScreen() {
        return gameRunning;
    }

    public static final void setGameRunning(boolean running) {
        gameRunning = running;
    }

    public static final boolean isGameRunning() {
        return gameRunning;
    }

    public static String getHelpText() {
        return getString(79);
    }

    public static final void openHelp() {
        showScreen(12, false);
    }

    public static final void openAbout() {
        showScreen(17, false);
    }

    public static final void openLanguageMenu() {
        showScreen(2, false);
    }

    public static final void openOptions() {
        showScreen(4, false);
    }

    public static final void openMainMenu() {
        exitToRoot();
    }

    /**
     * Switches lane 1 and saves the settings at once.
     */
    public static final void toggleMusic() {
        enableChannel(!isChannel1Enabled());
        saveSettings();
    }

    public static final void saveSettings() {
        saveRecord("gd");
    }

    // The "gd" section: whether sound is on.
    public static final int exportGdSection(byte[] bytes, int offset) {
        // One byte: 1 when lane 1 is switched on.
        bytes[offset++] = (byte) (isChannel1Enabled() ? 1 : 0);
        return offset;
    }

    /**
     * Restores lane 1's on state; returns the offset after the byte.
     */
    public static final int importGdSection(byte[] bytes, int offset) {
        enableChannel(bytes[offset++] != 0);
        return offset;
    }

    // The catalog keeps no games, levels, scores, tutorial or vibration: no row reaches these.
    public static final void continueGame() {
    }

    public static final void toggleVibration() {
    }

    public static final void resetGame() {
    }

    public static final void nextLevel() {
    }

    public static final void previousLevel() {
    }

    public static final void selectLevel() {
    }

    public static final void resetScores() {
    }

    public static final void showCredits() {
    }

    public static final void saveGame() {
    }

    public static final void loadGame() {
    }

    public static final void startTutorial() {
    }

    public static final void skipTutorial() {
    }

    public static final void changeDifficulty() {
    }

    public static final void retryLevel() {
    }

    public static final void endGame() {
    }

    public static final boolean hasSaveGame() {
        return false;
    }

    public static final boolean hasHighScores() {
        return false;
    }

    public static final boolean canContinue() {
        return false;
    }

    public static final boolean isLevelUnlocked() {
        return false;
    }

    public static final boolean isTutorialDone() {
        return false;
    }

    public static final boolean hasMoreLevels() {
        return false;
    }

    public static final boolean isLevelComplete() {
        return false;
    }

    public static final boolean isVibrationSupported() {
        return false;
    }

    public static final boolean hasItemsAvailable() {
        return false;
    }

    public static final boolean canAddItem() {
        return false;
    }
}
