import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQTemplate extends MIDlet implements Runnable {
   /**
    * The label box is the item image plus one text line, padded by 2 px on each side and ending 4
    * px above the item bottom.
    */
   public static void drawItemLabel(Graphics g, int row, int col) {
      int textX = 7;
      int fontHeight = getCharWidth(7);
      int width = imageTable[row][col].getWidth();
      int height = imageTable[row][col].getHeight();
      int x = Layout.itemX - 2;
      int y = Layout.itemY + Layout.itemHeight + Layout.itemPadding - height - fontHeight - 4 + 0;
      setBounds(x + offsetX2, y + offsetY2, width + 4, height + 4 + fontHeight);
      StringBuffer label = new StringBuffer();
      if(row == 1) {
         setColor(g, 14211288);
         label.append(getString(33));
         textX = 0;
      } else if(row == 2) {
         setColor(g, 4473924);
         // Row 2 picks its text by column: columns 0-3 get one string and column 4 gets another,
         // the same split as showSelectionInfo.
         if(col < 4) {
            label.append(getString(59));
         } else {
            label.append(getString(60));
         }
      } else {
         setColor(g, 1272738);
         label.append(getString(48));
      }

      // The three overlapping fills form a rectangle with corners cut by 3, 1 and 0 px.
      fillRectIfValid(g, 0, 3, screenWidth, screenHeight - 6);
      fillRectIfValid(g, 1, 1, screenWidth - 2, screenHeight - 2);
      fillRectIfValid(g, 3, 0, screenWidth - 6, screenHeight);
      setBounds(0, 2, screenWidth, fontHeight);
      drawLabel(textX, label.toString(), 33);
      flush();
      flush();
   }

   public static void drawItemImage(Graphics g, int row, int col) {
      setBounds(Layout.itemX + offsetX2, Layout.itemY + offsetY2 - 4 + 0, Layout.itemWidth, Layout.itemHeight + Layout.itemPadding);
      // Anchor 33 is Graphics.HCENTER|BOTTOM, so the image sits centred on the bottom edge.
      g.drawImage(imageTable[row][col], screenWidth / 2, screenHeight, 33);
      flush();
   }

   public static void drawCenteredTextScreen() {
      Graphics g = graphics;
      setPaint(15461355);
      setPaint(Layout.textMode);
      setPaint(10263708);
      setPaint(Layout.outlineMode);
      setPaint(13684944);
      drawTextWrapped(g, 0, 0, screenWidth, screenHeight, getString(2), 0, 0, 3, false);
      flush();
      flush();
      drawInfoBar();
   }

   /**
    * Rows 0 and 1 have 2 entries and row 2 has 5. labelGrid holds application property values and
    * is filled only for rows 0 and 1, so labelGrid[2][*] stays null.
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
      imageTable[0][0] = getImage(26, 0);
      labelGrid[0][0] = lookupUrl(0, 0);
      labelTable[0][0] = getString(50);
      imageTable[0][1] = getImage(25, 0);
      labelGrid[0][1] = lookupUrl(0, 1);
      labelTable[0][1] = getString(49);
      imageTable[1][0] = getImage(27, 0);
      labelGrid[1][0] = lookupUrl(1, 0);
      labelTable[1][0] = getString(51);
      imageTable[1][1] = getImage(28, 0);
      labelGrid[1][1] = lookupUrl(1, 1);
      labelTable[1][1] = getString(52);
      imageTable[2][0] = getImage(32, 0);
      labelTable[2][0] = getString(55);
      imageTable[2][1] = getImage(30, 0);
      labelTable[2][1] = getString(54);
      imageTable[2][2] = getImage(29, 0);
      labelTable[2][2] = getString(56);
      imageTable[2][3] = getImage(31, 0);
      labelTable[2][3] = getString(57);
      imageTable[2][4] = getImage(33, 0);
      labelTable[2][4] = getString(58);
   }

   public static void requestCatalogInit() {
      startTransition(537, 512);
   }

   public static void clearCatalogRows() {
      for(int row = 0; row < 9; ++row) {
         imageTable[row] = null;
         labelTable[row] = null;
         labelGrid[row] = null;
      }

      System.gc();
   }

   /**
    * labelGrid is kept. The transition runs with mask 0, so no load step is queued.
    */
   public static void releaseCatalog() {
      imageTable = (Image[][])null;
      labelTable = (String[][])null;
      startTransition(0, 0);
      System.gc();
   }

   /**
    * Overwrites the shared textBuffer. Row 1 builds the property name by putting the current
    * language code in {0}. Any other row maps column 0 to one property and every other column to
    * the second. getAppProperty returns null when the property is absent.
    */
   private static String lookupUrl(int row, int col) {
      textBuffer.setLength(0);
      if(row == 1 && col == 0) {
         textBuffer.append("CatalogUrl-ESB-{0}");
         replaceArgPlaceholder(textBuffer, 0, getCurrentLanguage());
         return ((MIDlet)instance).getAppProperty(textBuffer.toString());
      } else if(row == 1 && col == 1) {
         textBuffer.append("CatalogUrl-LSW2-{0}");
         replaceArgPlaceholder(textBuffer, 0, getCurrentLanguage());
         return ((MIDlet)instance).getAppProperty(textBuffer.toString());
      } else {
         return col == 0?((MIDlet)instance).getAppProperty("VF-Live-URL-SWFU"):((MIDlet)instance).getAppProperty("VF-Live-URL-SWCW");
      }
   }

   public static void drawNavigationArrows(Graphics g) {
      int upArrowY = 0;
      // The same bounce moves the left and right arrows in opposite directions, and likewise the
      // up and down arrows.
      int bounce = scaleSine(getLayoutUnit() / 3, 2);
      setBounds(Layout.leftArrowX + bounce, Layout.leftArrowY, Layout.leftArrowWidth, Layout.leftArrowHeight);
      drawBorderPattern(g, 8);
      flush();
      setBounds(Layout.rightArrowX - bounce, Layout.rightArrowY, Layout.rightArrowWidth, Layout.rightArrowHeight);
      drawBorderPattern(g, 2);
      flush();
      // Needs connectionType 0..2 and gridCol inside that row (2 columns for rows 0 and 1, 5 for
      // row 2).
      int imageHeight = imageTable[connectionType][gridCol].getHeight();
      int fontHeight = getCharWidth(0);
      // Puts the up arrow halfway between the top and the top of the label box that drawItemLabel
      // places above the item bottom.
      upArrowY = (Layout.itemY + Layout.itemHeight + Layout.itemPadding - imageHeight - fontHeight - 4) / 2 + upArrowY;
      int itemBottom = Layout.itemY + Layout.itemHeight + Layout.itemPadding;
      // Adds a third of the space below the item, with each term divided separately. For height
      // 320 and itemBottom 200: 200 + (106 - 66) = 240.
      int downArrowY = itemBottom + (ScreenInfo.height / 3 - itemBottom / 3) + 0;
      setBounds(Layout.upArrowX, upArrowY + bounce, Layout.upArrowWidth, Layout.upArrowHeight);
      drawBorderPattern(g, 1);
      flush();
      setBounds(Layout.downArrowX, downArrowY - bounce, Layout.downArrowWidth, Layout.downArrowHeight);
      drawBorderPattern(g, 4);
      flush();
   }

   // Draws a two-tone triangle: 8 and 2 point sideways, 1 and 4 point vertically.
   public static void drawBorderPattern(Graphics g, int direction) {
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
            // The widest column is at the right edge and shrinks by two rows per step toward the
            // left, so the tip points left.
            for(layer = 0; layer < 2; ++layer) {
               for(step = 0; step < w - layer * 2; ++step) {
                  fillRectIfValid(g, left + w - layer - step, step + layer * 2, 1, h - step * 2 - layer * 4);
               }

               setColor(g, 1272738);
            }

         } else if(direction == 2) {
            // Starts full height at x=0 and narrows to the right, so the tip points right. left is
            // not used here.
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
            // Rows start full width at the bottom and narrow upward, so the tip points up.
            for(layer = 0; layer < 2; ++layer) {
               for(step = 0; step < h - layer * 2; ++step) {
                  fillRectIfValid(g, step + layer * 2, h - step - layer, w - layer * 4 - step * 2, 1);
               }

               setColor(g, 1272738);
            }

         } else if(direction == 4) {
            // Rows start full width at the top and narrow downward, so the tip points down.
            for(layer = 0; layer < 2; ++layer) {
               for(step = 0; step < h - layer * 2; ++step) {
                  fillRectIfValid(g, layer * 2 + step, step + layer, w - step * 2 - layer * 4, 1);
               }

               setColor(g, 1272738);
            }

         }
      }
   }

   public static boolean drawInfoBar() {
      int fontHeight = getCharWidth(2);
      String title = getTitleText();
      String subtitle = getSubtitleText();
      // Title and subtitle share one bar along the bottom of the screen. 36 and 40 equal Graphics
      // BOTTOM|LEFT and BOTTOM|RIGHT.
      setBounds(2, ScreenInfo.height - fontHeight, Layout.screenWidth - 4, fontHeight);
      if(title != null) {
         drawLabel(0, title, 36);
      }

      if(subtitle != null) {
         drawLabel(0, subtitle, 40);
      }

      flush();
      return false;
   }

   /**
    * Only columns 0 and 1 launch anything. The module is initialised and the running flag set
    * before its launcher starts.
    */
   public final void launchSelected() {
      if(gridCol == 1) {
         SecondaryModule.init();
         setGameRunning(true);
         SecondaryLauncher.start(this, canvas);
      } else if(gridCol == 0) {
         PrimaryModule.init();
         setGameRunning(true);
         PrimaryLauncher.start(this, canvas);
      }

   }

   /**
    * Clears the running flag before releasing the module.
    */
   public static void stopSelected() {
      if(gridCol == 1) {
         setGameRunning(false);
         SecondaryModule.release();
      } else if(gridCol == 0) {
         setGameRunning(false);
         PrimaryModule.release();
      }

      System.gc();
   }

   public static void showWaitMessage() {
      handleSoftKey(2);
      drawMessage(getString(70), 0, 0);
   }

   public static void showWaitMessageOnEnter() {
      handleSoftKey(2);
      drawMessage(getString(70), 0, 0);
   }

   public static void showWaitMessageOnSelect() {
      handleSoftKey(2);
      drawMessage(getString(70), 0, 0);
   }

   public static void showWaitMessageOnBack() {
      handleSoftKey(2);
      drawMessage(getString(70), 0, 0);
   }

   public static boolean isDemoMode() {
      return false;
   }

   public static boolean isPaused() {
      return gameOver;
   }

   public static void drawTopLeftTextScreen() {
      Graphics g = graphics;
      setPaint(15461355);
      setPaint(Layout.textMode);
      setPaint(10263708);
      setPaint(Layout.outlineMode);
      setPaint(13684944);
      drawTextWrapped(g, 0, 0, screenWidth, screenHeight, getString(79), 3, 3, 20, false);
      flush();
      flush();
      drawInfoBar();
   }

   public static void delayOneSecond() {
      sleep(1000);
   }

   public static int getMaxSlots() {
      // Connection type 0 has 3 slots and every other type has 2.
      return connectionType == 0?3:(connectionType == 1?2:2);
   }

   /**
    * Type 0 maps index i to string 43+i. Type 1 skips 44 (0→43, 1→45). Type 2 maps index 1 to 45,
    * otherwise 47+i for gridCol below 4 and 46+i from 4 on.
    */
   public static String getLabelForIndex(int index) {
      if(connectionType == 0) {
         return getString(43 + index);
      }

      if(connectionType == 1) {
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

   public static boolean isQueueEmpty() {
      return colMoveLength == 0 && queuedB == 0;
   }

   /**
    * Each phase is a set of (connectionType, stored value) pairs. Type 0 value 0 and type 1 value
    * 0 both count as phase two.
    */
   public static boolean isPhaseOneActive() {
      return connectionType == 0 && getStoredValue() == 1;
   }

   public static boolean isPhaseTwoActive() {
      return connectionType == 1 && getStoredValue() == 0 || connectionType == 0 && getStoredValue() == 0;
   }

   public static boolean isPhaseThreeActive() {
      return connectionType == 0 && getStoredValue() == 2 || connectionType == 1 && getStoredValue() == 1 || connectionType == 2 && getStoredValue() == 1;
   }

   public static boolean isPhaseFourActive() {
      return connectionType == 2 && getStoredValue() == 0;
   }

   public static void showSelectionInfo() {
      textBuffer.setLength(0);
      if(connectionType == 0) {
         if(gridCol == 1) {
            textBuffer.append(getString(61));
         } else {
            textBuffer.append(getString(62));
         }
      } else if(connectionType == 1) {
         if(gridCol == 0) {
            textBuffer.append(getString(63));
         } else {
            textBuffer.append(getString(64));
         }
      } else if(connectionType == 2) {
         if(gridCol < 4) {
            textBuffer.append(getString(59));
         } else {
            textBuffer.append(getString(60));
         }
      }

      showInfo(textBuffer.toString(), 2);
      updateLayout();
      drawInfoBar();
   }

   /**
    * For types 0 and 1 this gives the same strings as labelTable in initCatalog (49/50, 51/52).
    * Any type outside 0..2 returns an empty string.
    */
   public static String getStatusText() {
      textBuffer.setLength(0);
      if(connectionType == 0) {
         if(gridCol == 1) {
            textBuffer.append(getString(49));
         } else {
            textBuffer.append(getString(50));
         }
      } else if(connectionType == 1) {
         if(gridCol == 0) {
            textBuffer.append(getString(51));
         } else {
            textBuffer.append(getString(52));
         }
      } else if(connectionType == 2) {
         textBuffer.append(labelTable[connectionType][gridCol]);
      }

      return textBuffer.toString();
   }

   public static int getDefaultFlags() {
      return 0;
   }

   public static void drawDividerLine() {
      drawDivider();
   }

   public static void setBackgroundPaint() {
      setPaint(15461355);
   }

   public static void showFullDialog() {
      showDialogFull(getString(32), getString(71), 2, false);
   }

   public static void showEmptyTextPrompt() {
      showTextPrompt((String)null, 2);
   }

   public static void showLargeMessageBox() {
      showMessageBox(getString(69), 3);
   }

   public static void showConfirmation() {
      showConfirm(getString(70), 2, true);
   }

   public static void paintBlack() {
      setPaint(Layout.fillMode);
      setPaint(0);
      flush();
   }

   public static void showNoticeMessage() {
      showNotice(getString(70), 2);
   }

   public static void showPrimaryMessageBox() {
      showMessageBox(getString(32), 2);
   }

   public static void showSecondaryMessageBox() {
      showMessageBox(getString(37), 2);
   }

   public static void showUntitledMessage() {
      showTitledMessage(null, getString(77), 2);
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
      if(isHighScoreShown()) {
         drawMenuBar();
      }

   }

   /**
    * Draws the splash only while isHighScoreShown is true, but the result depends only on elapsed
    * versus duration. Anchor 3 centres the image.
    */
   private static boolean isSplashTimeUp(int duration, int elapsed) {
      if(isHighScoreShown()) {
         setPaint(Layout.splashMode);
         setPaint(15461355);
         graphics.drawImage(cursorImage, screenWidth / 2, screenHeight / 2, 3);
         drawInfoBar();
         flush();
      }

      return elapsed >= duration;
   }

   private static boolean isSplashTimeUpAlt(int duration, int elapsed) {
      if(isHighScoreShown()) {
         setPaint(Layout.splashMode);
         setPaint(15461355);
         // Anchor 33 rests the image on the bottom edge instead of centring it.
         graphics.drawImage(cursorImage, screenWidth / 2, screenHeight, 33);
         drawInfoBar();
         flush();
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
      if(isPausedState()) {
         setPaint(Layout.fillMode);
         setPaint(15461355);
         flush();
      }

   }

   // Runs the load step that belongs to a single flag bit.
   public final void runLoadStep(int step) {
      switch(step) {
      // Each case value is a single bit so it matches the flags produced by processNextFlag. The
      // masks passed by saveAndTransition (1), loadAndTransition (2), applySettingAndTransition
      // (128) and requestCatalogInit (512) pick these steps.
      case 1:
         saveRecord("gd");
         break;
      case 2:
         loadRecord("gd");
         break;
      case 128:
         applyColumnCount(columnCount);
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
      // Bits 24 and 25 are consumed here without any work.
      case 16777216:
         break;
      case 33554432:
         break;
      default:
         break;
      }

   }

   /**
    * Clears the flag and counts it in counters[1] only when at least one of its bits was pending.
    * A flag with several bits clears all of them but counts once.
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
    * Only the low 24 bits of pendingMask (16777215) are queued; higher bits reach pendingFlags
    * only through getStatusFlag. The return value counts bits in both sources even if they were
    * already pending, e.g. mask 512|2 adds 2.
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

   /**
    * Stores mask in pendingMask before calling canProceedWith, so that call can read it. Clears it
    * only on success; a refused transition leaves the mask set.
    */
   public static boolean startTransition(int target, int mask) {
      return runTransition(target, mask, (int[])null);
   }

   public static boolean runTransition(int target, int mask, int[] args) {
      pendingMask = mask;
      if(canProceedWith(target, args)) {
         pendingMask = 0;
         // Status 53 follows a completed load and 55 does not. Either way loaded is reset, so only
         // the first transition after a load reports 53.
         if(loaded) {
            setStatusCode(53);
         } else {
            setStatusCode(55);
         }

         loaded = false;
         return true;
      } else {
         return false;
      }
   }

   public static void saveAndTransition() {
      startTransition(getMask(), 1);
   }

   public static void loadAndTransition() {
      startTransition(1080, 2);
   }

   public static void transitionAndCollect() {
      // Collects garbage only when the transition was accepted.
      if(startTransition(4, 0)) {
         System.gc();
      }

   }

   public static void applySettingAndTransition() {
      startTransition(getMask(), 128);
   }

   public static void transitionOnly() {
      startTransition(getMask(), 0);
   }

   public static boolean loaded;
   public static GameCanvas canvas;
   public static AppTHQTemplate instance;
   public static int frameCount;
   public static Graphics graphics;
   public static int screenWidth;
   public static int screenHeight;
   private static final int[] colorBuffer = new int[16];
   private static int[] alignOffsets = new int[]{0, 3, 0};
   public static final int[] lookupTable = new int[129];
   public static int[] counters;
   private static boolean dirty2;
   private static short[][] glyphRangeTables;
   public static int[] chunkOffsets;
   private static String currentLanguage;
   private static short[] lineWidths;
   public static int columnCount;
   public static volatile boolean running;
   private static final Stopwatch clock;
   private static ScrollingTextPanel currentLayer;
   private static int[] highScores;
   public static StringBuffer textBuffer;
   private static Image[][] imageTable;
   private static String[][] labelTable;
   private static String[][] labelGrid;
   public static int gridCol;
   public static int connectionType;
   private static int colMoveLength;
   private static int queuedB;
   private static int offsetY2;
   private static int offsetX2;
   private static boolean gameOver;
   public static Image cursorImage;
   private static int pendingFlags;
   public static int pendingMask;
}
