import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point whose state is all static, so attach must run before any display, canvas or
 * sound call, and quit acts on the last attached instance.
 */
public class AppTHQTemplate extends MIDlet implements Runnable {

   public static Display display;
   public static GameView canvas;
   public static AppTHQTemplate instance;
   public static final Object lock;
   public static Graphics graphics;
   public static byte[] tempBuffer;
   public static int frameCount;
   public static int frameDelay;
   public static boolean loaded;
   private static int stackTop;
   private static int[] scratchInts;

   public static int screenWidth;
   public static int screenHeight;
   public static int translateX;
   public static int translateY;

   // Queued sound commands: type, sound id and two parameters packed per int
   private static int commandCount;
   private static final int[] colorBuffer;

   public static final Object[] slotObjects;

   // Metadata for all loaded sounds
   public static final MediaTypeInfo[] slotSounds;

   // All registered player channels
   public static final MediaChannel[] players;

   // Channel enable/disable state (only channel 1 starts enabled)
   private static boolean[] channelEnabled;

   private static boolean soundsLoaded;
   private static boolean fontLoaded;

   // Current volume level per logical channel
   private static int[] channelVolumes;

   // Level requested when a channel is switched on
   private static int[] alignOffsets;

   // Channels whose level changed this frame
   private static boolean[] wasPlaying;

   // Last sound started per channel
   private static int[] lastKey;
   public static final String[] labels;
   private static final int[] labelLengths;
   private static String message;
   public static final int[] lookupTable;
   public static int[] counters;
   public static final byte[] data;
   public static DataInputStream audioStream;
   public static int flagMask;
   public static int cursor;
   public static int selectedIndex;
   public static int[] extraIds;
   private static boolean dirtyFlag;
   private static boolean initialized;
   private static boolean pendingRedraw;
   private static boolean busy;
   private static long lastUpdateTime;
   private static boolean dirty2;
   private static boolean dirty3;
   private static byte[][] records;
   private static byte[][] entries;
   private static byte[][] dataBlocks;
   private static byte[][] fontGlyphData;
   private static Image[] images;
   private static byte[] fileBuffer;
   private static int counterC;
   private static boolean debugMode;
   private static byte[] pixels;
   private static int counterD;
   private static int counterE;
   private static boolean busy2;
   private static byte[][] glyphIndexTables;
   private static short[][] glyphRangeTables;
   private static byte[][] glyphAlphaTables;
   private static short[][] alphaRangeTables;
   private static byte[][] fontInfo;
   private static byte[][] fontAux;
   private static short[][] fontAuxRanges;
   private static Font[] fonts;
   public static String currentPageText;
   public static int fontSlot;
   public static int level;
   private static int counterF;
   private static long pressedKeys;
   private static long endTime;
   private static long lastTick;
   private static byte[] keyBits;
   private static byte[] keyPrevBits;
   private static byte[] keyEdgeBits;
   private static int counterG;
   private static int counterH;
   public static int coinCount;
   public static int dynamicCount;
   public static byte[][] chunkData;
   public static byte[][] chunkLengths;
   public static short[] chunkFlags;
   public static int[] chunkOffsets;
   public static int[] rgbBuffer;
   private static int languageCount;
   private static String currentLanguage;
   private static int languageIndex;
   private static String availableLanguages;
   private static boolean languageReady;
   private static int clipLeft;
   private static int clipTop;
   private static int clipWidth;
   private static int clipHeight;
   private static final ScrollingTextPanel[] frames;
   private static short[] lineWidths;
   private static char alignMode;
   private static int baseX;
   public static int layoutX;
   public static int layoutY;
   private static Thread[] threads;
   private static int offsetY;
   public static final String[] labels2;
   public static int cursorX;
   private static int offsetX;
   private static int counterR;
   private static boolean hasChanged;
   private static int pendingTicks;
   public static int cursorY2;
   public static volatile int frameCount2;
   private static boolean fontsReady;
   private static boolean fullscreen;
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
   public static int offlineFlag;
   public static int itemLimit;
   public static int frameCount3;
   public static int layerCount;
   public static boolean dirty;
   private static Image[][] imageTable;
   private static String[][] labelTable;
   private static String[][] labelGrid;
   public static int gridCol;
   public static int connectionType;
   private static int activeMenu;
   private static int prevRow;
   private static int colMoveStart;
   private static int colMoveLength;
   private static int colMoveOffset;
   private static int rowMoveStart;
   private static int queuedB;
   private static int rowMoveOffset;
   private static int offsetY2;
   private static int offsetX2;
   private static boolean menuBusy;
   public static Image cursorImage;
   private static int pendingFlags;
   public static int pendingMask;

   /**
    * Only "la" has anything to reset; any other name, "gd" included, changes nothing, and a null
    * name throws.
    */
   public static void resetSection(String s) {
      if (s.equals("la")) {
         resetLaSection();
         return;
      }
      s.equals("gd");
   }

   /**
    * Returns what the section writer returns, or 0 for a name other than "la" or "gd".
    */
   public static int exportSection(String s, byte[] bytes, int offset) {
      if (s.equals("la")) {
         return exportLaSection(bytes, offset);
      }
      if (s.equals("gd")) {
         return exportGdSection(bytes, offset);
      }
      return 0;
   }

   public static int importSection(String s, byte[] bytes, int offset) {
      int result;
      if (s.equals("la")) {
         result = importLaSection(bytes, offset);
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
    * destroyApp is called by hand because notifyDestroyed does not make the platform call it,
    * which keeps cleanup ahead of the exit.
    */
   public static final void quit() {
      instance.destroyApp(true);
      ((MIDlet) instance).notifyDestroyed();
   }

   public static final void attach(AppTHQTemplate app) {
      instance = app;
      display = Display.getDisplay(app.asMidlet());
      canvas = new GameView();
   }

   /**
    * Each call flips the 2048-byte buffer between allocated and freed and restarts the test banner
    * timer from the current clock.
    */
   public static final void toggleBuffer() {
      if (tempBuffer == null) {
         tempBuffer = new byte[2048];
      } else {
         tempBuffer = null;
      }

      frameCount = getClockTicks();
      setDebugFlag(true);
   }

   // Packs the top frame's translation and size
   public static final long saveLocation() {
      int i;
      // Fewer than 6 ints means only the base entry from resetFrame is on the stack, so the whole
      // screen is returned; otherwise tx and ty sit 6 and 5 below the top and w and h sit 2 and 1
      // below it.
      return (i = stackTop) < 6
         ? pack(0, 0, ScreenSize.width, ScreenSize.height)
         : pack(scratchInts[i - 6], scratchInts[i - 5], scratchInts[i - 2],
            scratchInts[i - 1]);
   }

   public static final void applyTransform(long l) {
      applyTransformAt(l, 0, 0);
   }

   /**
    * x and y are made relative to the accumulated translation because graphics already carries it.
    * extraX and extraY move only the drawing, while translateX and translateY grow by the
    * unshifted x and y. Fields come back unsigned, so a negative x or y passed to pack returns as
    * a value near 65535. Example: with pack(30, 40, 100, 50) and translateX at 10, the frame is
    * pushed at x 20 plus extraX.
    */
   public static final void applyTransformAt(long l, int extraX, int extraY) {
      int h = (int) l & '\uffff';
      int w = (int) (l >> 16) & '\uffff';
      int y = ((int) (l >> 32) & '\uffff') - translateY;
      int x = ((int) (l >> 48) & '\uffff') - translateX;
      pushFrame(x + extraX, y + extraY, w, h, x, y);
   }

   public static final void pushFrameAt(int x, int y, int w, int h) {
      pushFrame(x, y, w, h, x, y);
   }

   /**
    * Undoes the newest pushFrame and must be paired with one, because popping the base entry
    * drives stackTop negative and throws. The first decrement skips the popped frame's w and h, so
    * the parent's size is the two ints just below.
    */
   public static final void popFrame() {
      stackTop -= 2;
      int dy = scratchInts[--stackTop];
      int dx = scratchInts[--stackTop];
      int ty = scratchInts[--stackTop];
      int tx = scratchInts[--stackTop];
      int h = screenHeight = scratchInts[stackTop - 1];
      int w = screenWidth = scratchInts[stackTop - 2];
      graphics.translate(-tx, -ty);
      // The clip becomes the parent's whole w by h rectangle, so any narrowing it had from its own
      // ancestors at push time is not restored.
      setClip(graphics, 0, 0, w, h);
      translateX -= dx;
      translateY -= dy;
   }

   public static final void renderFrame(int color) {
      setColor(graphics, color);
      fillRectIfValid(graphics, 0, 0, screenWidth, screenHeight);
   }

   /**
    * Anchor bits are the MIDP Graphics constants: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, 64
    * BASELINE. RIGHT wins over HCENTER and BOTTOM wins over VCENTER. Null text draws nothing and
    * returns 0.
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

         return drawText(font, text, anchorX, anchorY, anchor);
      }
   }

   /**
    * Each field gets 16 bits, with x highest. w << 16 and h are int expressions, so the fields
    * stay apart only when y and h are in 0..65535 and w is in 0..32767; otherwise sign bits spread
    * into the fields above. Example: pack(1, 2, 3, 4) is 0x0001000200030004.
    */
   public static final long pack(int x, int y, int w, int h) {
      return (long) x << 48 | (long) y << 32 | w << 16 | h;
   }

   /**
    * Reads back the w field written by pack; getLow16 reads back h.
    */
   public static final int getMiddle16(long l) {
      return (int) (l >> 16) & '\uffff';
   }

   public static final int getLow16(long l) {
      return (int) (l >> 0) & '\uffff';
   }

   /**
    * Each paint restarts the frame stack from the full screen, so frames pushed in an earlier pass
    * are dropped.
    */
   public static void paint(Graphics g) {
      graphics = g;
      resetFrame();
      if (isScreenReady()) {
         setColor(graphics, 0);
         fillRectIfValid(graphics, 0, 0, ScreenSize.width, ScreenSize.height);
      }
   }

   /**
    * The banner shows while frameCount is within 2500 clock ticks of now. After that frameCount
    * returns to 0 and stays idle until toggleBuffer runs. Colour 0xFFFFFF fills the background,
    * and anchor 17 is HCENTER|TOP.
    */
   public static void showTestScreen() {
      if (frameCount > 0) {
         if (frameCount >= getClockTicks() - 2500) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
            graphics.setColor(0);
            graphics.drawString(new StringBuffer().append("TST ")
               .append(tempBuffer != null).toString(), ScreenSize.width / 2, ScreenSize.height / 2, 17);
            setDebugFlag(true);
         } else {
            frameCount = 0;
         }
      }

      // The Graphics from paint is released here, so helpers that draw through graphics need the
      // next paint before they work again.
      graphics = null;
   }

   // Each frame stores translation, offset delta and size (6 ints)
   private static final void pushFrame(int tx, int ty, int w, int h, int dx, int dy) {
      scratchInts[stackTop++] = tx;
      scratchInts[stackTop++] = ty;
      scratchInts[stackTop++] = dx;
      scratchInts[stackTop++] = dy;
      scratchInts[stackTop++] = w;
      screenWidth = w;
      scratchInts[stackTop++] = h;
      screenHeight = h;
      graphics.translate(tx, ty);
      // clipRect intersects with the current clip, so a child frame never draws outside its
      // parent's clip.
      clipRect(graphics, 0, 0, w, h);
      translateX += dx;
      translateY += dy;
   }

   /**
    * The base entry holds only width and height, and popFrame reads these 2 ints as the parent
    * size of the first pushed frame.
    */
   private static final void resetFrame() {
      stackTop = 0;
      translateX = 0;
      translateY = 0;
      screenWidth = scratchInts[stackTop++] = ScreenSize.width;
      screenHeight = scratchInts[stackTop++] = ScreenSize.height;
   }

   /**
    * Only slots whose bufferSize (lane) is 1 are queued. aux must fit 7 bits and param1 15 bits,
    * or they spill into the neighbouring fields.
    */
   public static final void queueCommand(int slotId, int aux, int param1) {
      if (canPlay(1, slotId)) {
         enqueue(2, slotId, aux, param1);
      }
   }

   /**
    * Type 5 with slot 63 stops every lane-1 sound, and param1 is the value handed to beginFadeOut.
    */
   public static final void queueAction(int param1) {
      enqueue(5, 63, 0, param1);
   }

   /**
    * Stops playback now and also queues type 7, which on the next tick cancels every command
    * queued before it.
    */
   public static final void flushCommands() {
      stopCurrent();
      queueStop();
   }

   public static final void queueStop() {
      enqueue(7, 63, 0, 0);
   }

   public static final int getLaneLevel() {
      return channelVolumes[1];
   }

   public static final void setSlotState(int level) {
      setChannelLevel(level, 1);
   }

   /**
    * These three checks compare the slot's bufferSize, which doubles as its lane (1, 2 or 0). An
    * unloaded slot throws here, which is why canPlay checks for null first.
    */
   public static final boolean isPlayingSlot(int slotId) {
      return slotSounds[slotId].bufferSize == 1;
   }

   public static final boolean isPausedSlot(int slotId) {
      return slotSounds[slotId].bufferSize == 2;
   }

   public static final boolean isStoppedSlot(int slotId) {
      return slotSounds[slotId].bufferSize == 0;
   }

   public static final void enableChannel(boolean enable) {
      setChannelEnabled(enable, 1);
   }

   public static final void disableChannel(boolean enable) {
      setChannelEnabled(enable, 1);
   }

   public static final boolean hasAnyPending() {
      return hasPendingA() || hasPendingB() || hasPendingC();
   }

   public static final boolean hasPendingA() {
      return getFlag(1);
   }

   public static final boolean hasPendingB() {
      return getFlag(2);
   }

   public static final boolean hasPendingC() {
      return getFlag(0);
   }

   /**
    * The queue holds at most 16 commands, and anything pushed beyond that is dropped without
    * notice.
    */
   private static final void pushCommand(int command) {
      if (commandCount < 16) {
         colorBuffer[commandCount++] = command;
      }
   }

   private static final void enqueue(int type, int slotId, int aux, int param1) {
      pushCommand(packCommand(type, slotId, aux, param1));
   }

   // Type in bits 28-31, sound id in 22-27, aux in 15-21, param in 0-14
   private static final int packCommand(int type, int slotId, int aux, int param1) {
      // slotId 63 (all six bits set) is the any-slot wildcard. The type is read back with >>,
      // which keeps the sign, so a type of 8 or more would decode as negative.
      return type << 28 | slotId << 22 | aux << 15 | param1 << 0;
   }

   /**
    * Only indices below limit are touched, so a command clears earlier ones and never itself or
    * later ones. -1 in either mask matches anything. A cleared entry becomes 0 (type 0), which
    * runCommands ignores and tick removes.
    */
   private static final void cancelCommands(int limit, int typeMask, int slotMask) {
      for (int i = 0; i < limit; i++) {
         if (typeMask == -1 || (colorBuffer[i] & 0xf0000000) >> 28 == typeMask) {
            if (slotMask == -1 || (colorBuffer[i] & 0xfc00000) >> 22 == slotMask) {
               colorBuffer[i] = 0;
            }
         }
      }
   }

   // Clears earlier commands that later ones supersede
   private static final void resolveCommands() {
      // Walks from newest to oldest. A start (2) drops earlier starts of the same slot, or of
      // every slot for 63. A stop (5) drops all earlier starts and earlier stops of the same slot.
      // Type 7 drops everything before it.
      for (int i = commandCount - 1; i >= 0; i--) {
         int slotId = (colorBuffer[i] & 0xfc00000) >> 22;
         if (slotId == 63) {
            slotId = -1;
         }

         switch ((colorBuffer[i] & 0xf0000000) >> 28) {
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
    * Stops and type 7 always leave the queue. A start leaves only when tryStartCommand reports it
    * finished; otherwise it stays for the next tick.
    */
   private static final void runCommands() {
      int count = commandCount;

      for (int i = 0; i < count; i++) {
         switch ((colorBuffer[i] & 0xf0000000) >> 28) {
            case 2:
               if (tryStartCommand(colorBuffer[i])) {
                  colorBuffer[i] = 0;
               }
               break;
            case 3:
            case 4:
            case 6:
            default:
               break;
            case 5:
               stopCommand(colorBuffer[i]);
               colorBuffer[i] = 0;
               break;
            case 7:
               stopCurrent();
               colorBuffer[i] = 0;
         }
      }
   }

   public static final void tick() {
      if (commandCount != 0) {
         resolveCommands();
         runCommands();
         int count = commandCount;
         commandCount = 0;

         // Compact the queue, keeping commands that are still pending
         for (int i = 0; i < count; i++) {
            if (colorBuffer[i] == 0) {
               int j;
               for (j = i + 1; j < count; j++) {
                  colorBuffer[j - 1] = colorBuffer[j];
               }

               colorBuffer[count - 1] = 0;
               count--;
               // Re-checks the entry just shifted into index i. Example: [A, 0, 0, B] compacts to
               // [A, B] with commandCount 2.
               i--;
            } else {
               commandCount++;
            }
         }
      }

      // Only players[0] exists, and its fade advances only while it is active.
      for (int i = 0; i < 1; i++) {
         MediaChannel channel;
         if ((channel = players[0]) != null && channel.isActive(true)) {
            channel.advanceFade();
         }
      }

      // wasPlaying marks last until the end of this tick, so isWasPlaying is true only between
      // setChannelLevel and the next tick.
      for (int i = 0; i < 3; i++) {
         wasPlaying[i] = false;
      }
   }

   private static final boolean getFlag(int channel) {
      return channelEnabled[channel];
   }

   private static final void stopCurrent() {
      for (int i = 0; i < 1; i++) {
         if (players[0] != null && players[0].isActive(true)) {
            players[0].beginFadeOut(0);
         }
      }

      lastKey[1] = -1;
   }

   /**
    * Returns true when the command is finished, including when it is dropped; false keeps it
    * queued. The type doubles as channel number plus one, so type 2 acts on channel index 1.
    */
   private static final boolean tryStartCommand(int cmd) {
      int slotId = (cmd & 0xfc00000) >> 22;
      int param1 = (cmd & 0x3f8000) >> 15;
      int aux = (cmd & 0x7fff) >> 0;
      int channel = (cmd & 0xf0000000) >> 28;
      int i = channel - 1;
      // A slot with no loaded sound is dropped rather than retried.
      if (slotSounds[slotId] == null) {
         return true;
      }

      if (channel == 1) {
         if (fontLoaded) {
            return true;
         }
      } else {
         // A sound that is already current on lane 1 or 2 is re-faded on its player instead of
         // restarted. With no player found, the command waits.
         if (slotId == lastKey[1] || slotId == lastKey[2]) {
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

         for (int k = 0; k < 1; k++) {
            if (players[0] != null
               && players[0].isActive(true)
               && players[0].media.id == slotId) {
               findPlayerFor(slotId).fadeTo(aux, param1);
               lastKey[i] = slotId;
               return true;
            }
         }
      }

      if (!fontLoaded && isChannelActive(i)) {
         // If the lane's current sound has a higher level than the new slot's priority, the new
         // command is dropped, not retried.
         if (i != 0 && lastKey[i] != -1
            && findPlayerFor(lastKey[i]).currentLevel() > slotSounds[slotId].priority) {
            return true;
         }

         // An idle player already holding this media is reused without setMedia; otherwise the
         // last idle player seen becomes the target.
         MediaChannel preferredPlayer = null;
         for (int k = 0; k < 1; k++) {
            MediaChannel player = players[0];
            if (player != null && !player.isActive(true)) {
               if (player.media == slotSounds[slotId]) {
                  if (player.startTransition(aux, param1)) {
                     if (i != 0) {
                        lastKey[i] = slotId;
                     }

                     return true;
                  }

                  return false;
               }

               preferredPlayer = player;
            }
         }

         // With no idle player, an active one may be taken over by priority.
         if (preferredPlayer == null) {
            preferredPlayer = selectPlayer(slotId);
         }

         if (preferredPlayer != null) {
            preferredPlayer.setMedia(slotSounds[slotId]);
            if (preferredPlayer.startTransition(aux, param1)) {
               if (i != 0) {
                  lastKey[i] = slotId;
               }

               return true;
            }

            return false;
         }

         return false;
      }

      // On an inactive channel, or while fontLoaded is set, non-streaming sounds are dropped and
      // streaming ones stay queued to retry.
      return !slotSounds[slotId].streaming;
   }

   /**
    * Type minus 4 gives the lane, so type 5 stops lane-1 sounds. Slot 63 matches any sound on that
    * lane. That lane's lastKey is cleared even if nothing was playing.
    */
   private static final void stopCommand(int cmd) {
      int slotId = (cmd & 0xfc00000) >> 22;
      int aux = (cmd & 0x7fff) >> 0;
      int channel = ((cmd & 0xf0000000) >> 28) - 4;

      for (int i = 0; i < 1; i++) {
         if (players[0] != null
            && players[0].isActive(true)
            && players[0].media.bufferSize == channel
            && (slotId == 63 || players[0].media.id == slotId)) {
            players[0].beginFadeOut(aux);
         }
      }

      if (channel != 0) {
         lastKey[channel] = -1;
      }
   }

   /**
    * True only when the slot's lane equals targetState (0, 1 or 2); an unloaded slot never
    * matches.
    */
   private static boolean canPlay(int targetState, int slotId) {
      if (slotSounds[slotId] == null) {
         return false;
      } else if (targetState != 1 || !isPlayingSlot(slotId)) {
         if (targetState == 2 && isPausedSlot(slotId)) {
            return true;
         } else {
            return targetState == 0 && isStoppedSlot(slotId);
         }
      } else {
         return true;
      }
   }

   /**
    * A playing sound can be evicted when its current level is at most the new sound's priority.
    * When the victim is on a nonzero lane and the new sound is on lane 0, its level must be
    * strictly lower. Returns null when nothing qualifies.
    */
   private static final MediaChannel selectPlayer(int slotId) {
      MediaTypeInfo info = slotSounds[slotId];
      int targetPrio = info.priority;
      int targetBuffer = info.bufferSize;
      int bestPlayer = -1;
      int bestPrio = Integer.MAX_VALUE;

      for (int k = 0; k < 1; k++) {
         if (players[k] != null && players[k].isActive(true)) {
            int curPrio = players[k].currentLevel();
            int curBuffer = players[k].media.bufferSize;
            if (curBuffer == 0 && curPrio <= targetPrio && curPrio <= bestPrio
               || curBuffer != 0 && targetBuffer == 0 && curPrio < targetPrio && curPrio < bestPrio
               || curBuffer != 0 && targetBuffer != 0 && curPrio <= targetPrio && curPrio < bestPrio) {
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
      int oldBuffer = players[bestPlayer].media.bufferSize;
      int oldParam = players[bestPlayer].startParam;
      // Stops the victim with a stop command built for its own lane and slot, which also clears
      // that lane's lastKey.
      stopCommand(packCommand(4 + oldBuffer, oldSlot, 0, 0));
      // Re-queue the evicted streaming sound unless a pending command already covers it
      if (oldStreaming && oldBuffer != targetBuffer) {
         boolean doRequeue = true;

         for (int i = 0; i < commandCount; i++) {
            int type = (colorBuffer[i] & 0xf0000000) >> 28;
            int slot = (colorBuffer[i] & 0xfc00000) >> 22;
            if (type == 7
               || type == 4 + oldBuffer && (slot == -1 || slot == oldSlot)
               || type == 1 + oldBuffer && slot == oldSlot) {
               doRequeue = false;
               break;
            }
         }

         if (doRequeue) {
            // The re-queued start uses type 1 + lane and puts the player's startParam back in the
            // aux field.
            enqueue(1 + oldBuffer, oldSlot, oldParam, 0);
         }
      }

      return players[bestPlayer];
   }

   /**
    * Setting 0 disables the channel. Leaving 0 records the level in alignOffsets and enables the
    * channel, but leaves channelVolumes at 0. Any other change stores the level and marks
    * wasPlaying.
    */
   private static final void setChannelLevel(int level, int channel) {
      if (channelVolumes[channel] != level) {
         int old = channelVolumes[channel];
         if (level == 0 && old != 0) {
            setChannelEnabled(false, channel);
            channelVolumes[channel] = level;
         } else if (level != 0 && old == 0) {
            alignOffsets[channel] = level;
            setChannelEnabled(true, channel);
         } else {
            wasPlaying[channel] = true;
            channelVolumes[channel] = level;
         }
      }
   }

   public static boolean isWasPlaying(int channel) {
      return wasPlaying[channel];
   }

   /**
    * Runs once: soundsLoaded is set even when reading fails, so a broken resource is never
    * retried. An exception leaves later slots and players[0] unset.
    */
   public static final void loadAudio() {
      if (!soundsLoaded) {
         InputStream in = null;

         try {
            in = instance.getClass().getResourceAsStream(passThrough("/audio"));
            DataInputStream stream = new DataInputStream(in);
            // Layout: 3 skipped bytes and an entry count, then per entry a presence flag. A
            // present entry has six one-byte fields (loop, lane, look, priority, streaming, link),
            // and an unlinked one is followed by a length-prefixed data block. data tracks the
            // byte offset within the resource.
            stream.skipBytes(3);
            int count = stream.readUnsignedByte();
            int data = 4;

            for (int i = 0; i < count; i++) {
               data++;
               if (stream.readBoolean()) {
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

                  // For an entry with its own data, the offset points at its 4-byte length field.
                  // Example: a first entry, present and unlinked, has its flag at byte 4 and
                  // fields at 5-10, so dataOffset is 11; with a length of 100 the next entry
                  // starts at byte 115.
                  int dataOffset = data;
                  if (source != i) {
                     // A linked entry needs its source slot loaded already; an unset source throws
                     // and ends loading, as does a fourth entry.
                     dataOffset = slotSounds[source].sizeBytes;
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
         }

         soundsLoaded = true;
      }
   }

   static {
      lock = new Object();
      frameDelay = 60;
      // 72 ints cover the 2-int base entry plus 11 nested 6-int frames.
      scratchInts = new int[72];
      // This is the queue capacity and must match the limit of 16 in pushCommand.
      colorBuffer = new int[16];
      slotObjects = new Object[3];
      slotSounds = new MediaTypeInfo[3];
      players = new MediaChannel[1];
      channelEnabled = new boolean[]{false, true, false};
      channelVolumes = new int[]{0, 3, 0};
      alignOffsets = new int[]{0, 3, 0};
      wasPlaying = new boolean[3];
      // -1 marks a lane with no current sound.
      lastKey = new int[]{-1, -1, -1};
      labels = new String[88];
      labelLengths = new int[88];
      lookupTable = new int[129];
      counters = new int[2];
      data = new byte[102400];
      dirty2 = false;
      records = new byte[43][];
      fontInfo = new byte[8][];
      fonts = new Font[8];
      fontSlot = -1;
      level = 0;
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
      labels2 = new String[13];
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
      itemLimit = -1;
      gridCol = -1;
      connectionType = -1;

      // Quarter sine wave in 16-bit fixed point, built by repeated rotation in 24-bit fixed point
      long sin = 0L;
      // cos starts at 1.0 (2^24), and each step rotates by pi/256: sinStep 205882 is about
      // sin(pi/256) * 2^24 and oneMinusCos 1263 about (1 - cos(pi/256)) * 2^24, so 128 steps reach
      // pi/2. Entries are scaled by 65536, giving lookupTable[64] about 46341 (sin 45 degrees) and
      // lookupTable[128] about 65536; lookupTable[0] stays 0.
      long cos = 16777216L;
      long oneMinusCos = 1263L;
      long sinStep = 205882L;
      for (int i = 0; i < 128; i++) {
         long prevCos = cos;
         cos -= (oneMinusCos * cos >> 24) + (sinStep * sin >> 24);
         sin += (sinStep * prevCos >> 24) - (oneMinusCos * sin >> 24);
         lookupTable[i + 1] = (int) (sin >> 8);
      }
   }
}
