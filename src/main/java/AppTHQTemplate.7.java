import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQTemplate
extends MIDlet
implements Runnable {
    public static boolean loaded;
    public static AppTHQTemplate appInstance;
    public static final Object stateLock = new Object();
    public static int frameCount;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    private static final int[] colorBuffer = new int[16];
    private static boolean fontLoaded;
    private static int[] alignOffsets = {0, 3, 0};
    public static final int[] lookupTable = new int[129];
    public static int[] counters;
    public static DataInputStream audioStream;
    private static boolean dirty2;
    private static short[][] glyphRangeTables;
    private static long endTime;
    private static long lastTick;
    public static int coinCount;
    public static int columnCount;
    public static int itemCount;
    private static boolean soundOn;
    private static ScrollingTextPanel currentLayer;
    public static StringBuffer textBuffer;
    public static int scrollPos;
    public static int offlineFlag;
    public static int itemLimit;
    public static int frameCount3;
    public static int layerCount;
    public static boolean dirty;
    private static Image[][] imageTable;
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
    private static boolean gameOver;
    public static Image cursorImage;

    // Bevelled frame of a list tab; the selected tab gets a dark face.
    public static final void drawBorder(boolean bl, boolean bl2) {
        Graphics graphics = AppTHQTemplate.screenGraphics;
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
        if (bl) {
            AppTHQTemplate.drawHLine(graphics, 1, 0, 1);
            AppTHQTemplate.drawHLine(graphics, screenWidth - 2, 0, screenWidth - 2);
        }
        AppTHQTemplate.setColor(graphics, bl ? 3092271 : 15658734);
        if (!bl) {
            AppTHQTemplate.drawHLine(graphics, 2, 0, screenWidth - 3);
        }
        AppTHQTemplate.drawVLine(graphics, 1, 1, screenHeight - 4);
        AppTHQTemplate.drawVLine(graphics, screenWidth - 2, 1, screenHeight - 4);
        AppTHQTemplate.drawHLine(graphics, 2, screenHeight - 3, screenWidth - 3);
        AppTHQTemplate.setColor(graphics, bl ? 3092271 : 14606046);
        AppTHQTemplate.fillRect(graphics, 2, 1, screenWidth - 4, screenHeight - 4);
        AppTHQTemplate.setColor(graphics, bl ? 6118749 : 15132390);
        if (bl) {
            AppTHQTemplate.fillRect(graphics, 2, 0, screenWidth - 4, 1);
        }
        int n = 1;
        if (bl2) {
            AppTHQTemplate.fillRect(graphics, 2, 1, screenWidth - 4, 3);
            n += 3;
        }
        AppTHQTemplate.fillRect(graphics, 3, n, screenWidth - 6, 2);
        n += 2;
        AppTHQTemplate.fillRect(graphics, 4, n, screenWidth - 8, 1);
        ++n;
        AppTHQTemplate.fillRect(graphics, 6, n, screenWidth - 12, 1);
    }

    public static final boolean hasSelectionChanged() {
        // offlineFlag holds the selection recorded by the last drawList call.
        if (AppTHQTemplate.getStoredValue() != offlineFlag) {
            return true;
        }
        return false;
    }

    public static final boolean isReady() {
        return true;
    }

    public static final void drawSprite(long l, long l2, long l3) {
        AppTHQTemplate.drawSpriteLayers(AppTHQTemplate.findLayer(), l, l2, l3, 0, 0, false);
    }

    public static final void drawSpriteLayers(ScrollingTextPanel scrollingTextPanel, long l, long l2, long l3, int n, int n2, boolean bl) {
        // A region of 0 skips the frame, but the panel and arrows are still drawn.
        if (l != 0) {
            AppTHQTemplate.pushRegionAt(l, n, n2);
            AppTHQTemplate.drawFrame();
            AppTHQTemplate.popRegion();
        }
        if (scrollingTextPanel == null) {
            return;
        }
        scrollingTextPanel.paint(screenGraphics, n, n2);
        if (ScrollingTextPanel.isAtTop()) {
            AppTHQTemplate.pushRegionAt(l3, n, n2);
            if (bl) {
                AppTHQTemplate.drawNumber(2);
            } else {
                AppTHQTemplate.drawNumber(4);
            }
            AppTHQTemplate.popRegion();
        }
        if (ScrollingTextPanel.canScrollDown()) {
            AppTHQTemplate.pushRegionAt(l2, n, n2);
            if (bl) {
                AppTHQTemplate.drawNumber(8);
            } else {
                AppTHQTemplate.drawNumber(1);
            }
            AppTHQTemplate.popRegion();
        }
    }

    public static final void drawHeader() {
        AppTHQTemplate.drawSprite(UiLayout.panelRect, UiLayout.panelArrowDown, UiLayout.panelArrowUp);
    }

    public static String getTitle() {
        return AppTHQTemplate.getString(67);
    }

    public static String getVersionInfo() {
        // textBuffer is shared with drawListItem. Its content is valid only until the next user
        // clears it, so callers get a copy via toString.
        textBuffer.setLength(0);
        textBuffer.append(AppTHQTemplate.getString(1));
        // Placeholder 0 gets the version and placeholder 1 the name, both read from the MIDlet
        // attributes.
        AppTHQTemplate.replaceArgPlaceholder(textBuffer, 0, ((MIDlet)appInstance).getAppProperty("MIDlet-Version"));
        AppTHQTemplate.replaceArgPlaceholder(textBuffer, 1, ((MIDlet)appInstance).getAppProperty("MIDlet-Name"));
        return textBuffer.toString();
    }

    // Fits as many items around the selection into the list height as possible; returns the unused height.
    public static int computeScrollOffset(int n) {
        int n2 = (int)AppTHQTemplate.getTextMetric(n) & 65535;
        int n3 = AppTHQTemplate.getStoredValue();
        int n4 = AppTHQTemplate.getValue();
        // After a selection change, a first visible row below the selection is pulled up to it so
        // the selection can be shown.
        if (dirty && frameCount3 > n3) {
            frameCount3 = n3;
        }
        int n5 = 0;
        layerCount = 0;
        // While dirty, this loop keeps adding items past the budget until it has passed the
        // selection, so the selection is always in the run. The loop below then trims from the
        // top.
        for (int i = frameCount3; i < n4; ++i) {
            int n6 = AppTHQTemplate.measureText(n, AppTHQTemplate.getStringValue(i));
            if (n5 + n6 > n2 && (!dirty || i > n3)) break;
            n5 += n6;
            ++layerCount;
        }
        // Drop leading items until the run fits. Example: budget 60, items 20 each, selection 4,
        // start 0. The first loop takes items 0 to 4 (100). Two items are dropped, leaving items 2
        // to 4 with the selection last.
        while (n5 > n2) {
            n5 -= AppTHQTemplate.measureText(n, AppTHQTemplate.getStringValue(frameCount3));
            ++frameCount3;
            --layerCount;
        }
        int n7 = 1;
        // Grows the run one item above and one item below per pass, and stops when a pass adds
        // nothing. Neither side goes past index 0 or the item count.
        while (n5 < n2 && n7 != 0) {
            n7 = 0;
            if (frameCount3 > 0) {
                int n8 = AppTHQTemplate.measureText(n, AppTHQTemplate.getStringValue(frameCount3 - 1));
                if (n5 + n8 <= n2) {
                    n5 += n8;
                    --frameCount3;
                    ++layerCount;
                    n7 = 1;
                }
            }
            if (frameCount3 + layerCount >= n4) continue;
            int n9 = AppTHQTemplate.measureText(n, AppTHQTemplate.getStringValue(frameCount3 + layerCount));
            if (!(n5 + n9 <= n2)) continue;
            n5 += n9;
            ++layerCount;
            n7 = 1;
        }
        // Unused height, 0 or more. drawList uses it to centre lists 0 and 1.
        return n2 - n5;
    }

    public static long getLabelMetric(int n) {
        switch (n) {
            case 0: {
                return UiLayout.listArea0;
            }
            case 1: {
                return UiLayout.listArea1;
            }
            case 2: {
                return UiLayout.listArea2;
            }
            case 3: {
                return UiLayout.listArea3;
            }
        }
        // Indices without a case return 0. Each getter below covers only the list indices that use
        // it.
        return 0;
    }

    public static long getIconMetric(int n) {
        switch (n) {
            case 2: {
                return UiLayout.listBackground2;
            }
            case 3: {
                return UiLayout.listBackground3;
            }
        }
        return 0;
    }

    public static long getTextMetric(int n) {
        switch (n) {
            case 0: {
                return UiLayout.listBounds0;
            }
            case 1: {
                return UiLayout.listBounds1;
            }
            case 2: {
                return UiLayout.listBounds2;
            }
            case 3: {
                return UiLayout.listBounds3;
            }
        }
        return 0;
    }

    public static long getStyleValue(int n, boolean bl) {
        if (bl) {
            switch (n) {
                case 0: {
                    return UiLayout.wrappedItemRect0;
                }
                case 1: {
                    return UiLayout.wrappedItemRect1;
                }
                case 2: {
                    return UiLayout.wrappedItemRect2;
                }
                case 3: {
                    return UiLayout.wrappedItemRect3;
                }
            }
            return 0;
        }
        switch (n) {
            case 0: {
                return UiLayout.itemRect0;
            }
            case 1: {
                return UiLayout.itemRect1;
            }
            case 2: {
                return UiLayout.itemRect2;
            }
            case 3: {
                return UiLayout.itemRect3;
            }
        }
        return 0;
    }

    public static long getStyleValueAlt(int n, boolean bl) {
        if (bl) {
            switch (n) {
                case 0: {
                    return UiLayout.wrappedItemTextRect0;
                }
                case 1: {
                    return UiLayout.wrappedItemTextRect1;
                }
                case 2: {
                    return UiLayout.wrappedItemTextRect2;
                }
                case 3: {
                    return UiLayout.wrappedItemTextRect3;
                }
            }
            return 0;
        }
        switch (n) {
            case 0: {
                return UiLayout.itemTextRect0;
            }
            case 1: {
                return UiLayout.itemTextRect1;
            }
            case 2: {
                return UiLayout.itemTextRect2;
            }
            case 3: {
                return UiLayout.itemTextRect3;
            }
        }
        return 0;
    }

    public static long getMarkerA(int n) {
        switch (n) {
            case 2: {
                return UiLayout.itemArrowRight;
            }
            case 3: {
                return UiLayout.itemArrowRight;
            }
        }
        return 0;
    }

    public static long getMarkerB(int n) {
        switch (n) {
            case 2: {
                return UiLayout.itemArrowLeft;
            }
            case 3: {
                return UiLayout.itemArrowLeft;
            }
        }
        return 0;
    }

    public static long getArrowUp(int n) {
        switch (n) {
            case 0: {
                return UiLayout.listArrowUp0;
            }
            case 1: {
                return UiLayout.listArrowUp1;
            }
            case 2: {
                return UiLayout.listArrowUp2;
            }
            case 3: {
                return UiLayout.listArrowUp3;
            }
        }
        return 0;
    }

    public static long getArrowDown(int n) {
        switch (n) {
            case 0: {
                return UiLayout.listArrowDown0;
            }
            case 1: {
                return UiLayout.listArrowDown1;
            }
            case 2: {
                return UiLayout.listArrowDown2;
            }
            case 3: {
                return UiLayout.listArrowDown3;
            }
        }
        return 0;
    }

    public static long getCursorStyle(int n, boolean bl) {
        if (bl) {
            switch (n) {
                case 1: {
                    return UiLayout.wrappedItemIconRect1;
                }
                case 2: {
                    return UiLayout.wrappedItemIconRect2;
                }
                case 3: {
                    return UiLayout.wrappedItemIconRect3;
                }
            }
            return 0;
        }
        switch (n) {
            case 1: {
                return UiLayout.itemIconRect1;
            }
            case 2: {
                return UiLayout.itemIconRect2;
            }
            case 3: {
                return UiLayout.itemIconRect3;
            }
        }
        return 0;
    }

    public static long getFocusStyle(int n, boolean bl) {
        if (bl) {
            switch (n) {
                case 0: {
                    return UiLayout.wrappedItemTabRect0;
                }
                case 1: {
                    return UiLayout.wrappedItemTabRect1;
                }
            }
            return 0;
        }
        switch (n) {
            case 0: {
                return UiLayout.itemTabRect0;
            }
            case 1: {
                return UiLayout.itemTabRect1;
            }
        }
        return 0;
    }

    public static final boolean fitsWidth(int n, String string) {
        // The high 16 bits of the text rect are the measuring width. A true result selects the
        // wrapped rect set everywhere this index is laid out.
        long l = AppTHQTemplate.getStyleValueAlt(n, false);
        int n2 = AppTHQTemplate.getAvailableWidth(2);
        int n3 = (int)(l >> 16) & 65535;
        int n4 = AppTHQTemplate.measureLines(n3, Viewport.height, string, 2, 2);
        if (n4 > n2) {
            return true;
        }
        return false;
    }

    public static final int measureText(int n, String string) {
        if (AppTHQTemplate.fitsWidth(n, string)) {
            return AppTHQTemplate.getWidthOf(n, true);
        }
        return AppTHQTemplate.getWidthOf(n, false);
    }

    public static final int getWidthOf(int n, boolean bl) {
        long l = AppTHQTemplate.getStyleValue(n, bl);
        // Low 16 bits of the packed rect. The same half is summed against the list bounds in
        // computeScrollOffset.
        int n2 = (int)l & 65535;
        return n2;
    }

    public static int makeStatusCode(int n) {
        switch (AppTHQTemplate.getItemKind(n)) {
            case 23: {
                // This carries the same 0x2 top-nibble tag that drawListItem tests, so kind-23
                // items render through the template branch.
                return 536891392 | AppTHQTemplate.getStatusValue();
            }
        }
        return 0;
    }

    public static final void drawMenuBar() {
        Graphics graphics = AppTHQTemplate.screenGraphics;
        // The clip is saved and restored so the divider cannot paint outside the soft-key bar or
        // leak its clip into later drawing.
        AppTHQTemplate.saveClip(graphics);
        AppTHQTemplate.setClip(graphics, 0, UiLayout.softKeyBarY, Viewport.width, UiLayout.softKeyBarHeight);
        AppTHQTemplate.drawDivider();
        AppTHQTemplate.restoreClip(graphics);
    }

    public static final void drawList(int n, int n2) {
        if (itemLimit != AppTHQTemplate.getPageSize()) {
            // A page size change makes the old first row meaningless, so the list restarts at the
            // top.
            frameCount3 = 0;
            itemLimit = AppTHQTemplate.getPageSize();
        }
        int n3 = AppTHQTemplate.getStoredValue();
        if (n3 != offlineFlag) {
            // Set when the stored selection differs from the last drawn one, so
            // computeScrollOffset brings the selection into view.
            dirty = true;
        }
        offlineFlag = n3;
        int n4 = AppTHQTemplate.computeScrollOffset(n);
        int n5 = 0;
        if (n <= 1) {
            // Lists 0 and 1 are centred by moving them down by half the spare height.
            n2 += n4 / 2;
        } else {
            long l = AppTHQTemplate.getTextMetric(n);
            long l2 = 0;
            int n6 = 0;
            // Other lists use the remainder of the bounds height over rowHeight. Example: 100 % 30
            // = 10, which gives a top offset of 5.
            n5 = (n4 = ((int)l & 65535) % UiLayout.rowHeight) / 2;
        }
        AppTHQTemplate.pushRegionAt(AppTHQTemplate.getLabelMetric(n), 0, n2);
        if (n > 1) {
            AppTHQTemplate.pushRegion(AppTHQTemplate.getIconMetric(n));
            AppTHQTemplate.drawFrame();
            AppTHQTemplate.popRegion();
        }
        // The up arrow appears only when items are hidden above the first row. The down arrow
        // below appears only when items remain after the last visible row.
        if (frameCount3 > 0) {
            AppTHQTemplate.pushRegion(AppTHQTemplate.getArrowUp(n));
            AppTHQTemplate.drawNumberPart(1);
            AppTHQTemplate.popRegion();
        }
        if (frameCount3 + layerCount < AppTHQTemplate.getValue()) {
            long l = AppTHQTemplate.getArrowDown(n);
            if (n <= 1) {
                // For lists 0 and 1 the down arrow moves up by the unused height.
                l = AppTHQTemplate.offsetPacked(l, 0, -n4);
            }
            AppTHQTemplate.pushRegion(l);
            AppTHQTemplate.drawNumberPart(4);
            AppTHQTemplate.popRegion();
        }
        int n7 = frameCount3 + layerCount - 1;
        int n8 = n5;
        for (int i = frameCount3; i <= n7; ++i) {
            AppTHQTemplate.drawListItem(n, i, n8);
            // Markers are drawn only on the selected row. getMarkerA and getMarkerB have values
            // only for lists 2 and 3.
            if (i == offlineFlag) {
                if (AppTHQTemplate.hasItemsAvailable()) {
                    AppTHQTemplate.pushRegionAt(AppTHQTemplate.getMarkerA(n), 0, n8);
                    AppTHQTemplate.drawNumber(8);
                    AppTHQTemplate.popRegion();
                }
                if (AppTHQTemplate.canAddItem()) {
                    AppTHQTemplate.pushRegionAt(AppTHQTemplate.getMarkerB(n), 0, n8);
                    AppTHQTemplate.drawNumber(2);
                    AppTHQTemplate.popRegion();
                }
            }
            // Rows advance by each item's own height, so wrapped and single-line items can be
            // mixed.
            n8 += AppTHQTemplate.measureText(n, AppTHQTemplate.getStringValue(i));
        }
        AppTHQTemplate.popRegion();
    }

    public static final void drawListItem(int n, int n2, int n3) {
        boolean bl = n2 == AppTHQTemplate.getStoredValue();
        String string = AppTHQTemplate.getStringValue(n2);
        int n4 = AppTHQTemplate.getNumericValue(n2);
        boolean bl2 = AppTHQTemplate.fitsWidth(n, string);
        AppTHQTemplate.pushRegionAt(AppTHQTemplate.getStyleValue(n, bl2), 0, n3);
        // Lists 0 and 1 draw every row as a tab, and getFocusStyle has values only for those.
        // Other lists fill only the selected row.
        if (n <= 1) {
            AppTHQTemplate.pushRegion(AppTHQTemplate.getFocusStyle(n, bl2));
            AppTHQTemplate.drawBorder(bl, true);
            AppTHQTemplate.popRegion();
        } else if (bl) {
            AppTHQTemplate.pushClipRect(4, 0, screenWidth - 8, screenHeight);
            AppTHQTemplate.fillColor(1272738);
            AppTHQTemplate.popRegion();
        }
        AppTHQTemplate.pushRegion(AppTHQTemplate.getStyleValueAlt(n, bl2));
        // Font 1 is used for the selected row and font 2 for all others.
        int n10 = bl ? 1 : 2;
        int n5 = AppTHQTemplate.lookupTextPart(n10, string);
        int n6 = screenWidth / 2 - n5 / 2;
        // A value whose top nibble is 0x2 carries a number in its low 12 bits. It is rendered
        // through template string 80 as name plus text.
        if ((n4 & 0xF0000000) == 536870912) {
            String string2;
            int n7 = n4 & 4095;
            // 0 maps to string 82, and any other value to 83 + 4*v/5. Example: v = 5 gives string
            // 87.
            if (n7 == 0) {
                string2 = AppTHQTemplate.getString(82);
            } else {
                int n8 = 4 * n7 / 5;
                string2 = AppTHQTemplate.getString(83 + n8);
            }
            textBuffer.setLength(0);
            textBuffer.append(AppTHQTemplate.getString(80));
            AppTHQTemplate.replaceArgPlaceholder(textBuffer, 0, string);
            AppTHQTemplate.replaceArgPlaceholder(textBuffer, 1, string2);
            if (bl2) {
                AppTHQTemplate.drawTextWrapped(screenGraphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), n10, n10, 3, true);
            } else {
                AppTHQTemplate.drawText(n10, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else if ((n4 & 0xF0000000) == 268435456) {
            int n9 = n4 & 1;
            textBuffer.setLength(0);
            textBuffer.append(AppTHQTemplate.getString(80));
            String string3 = n9 == 0 ? AppTHQTemplate.getString(82) : AppTHQTemplate.getString(81);
            AppTHQTemplate.replaceArgPlaceholder(textBuffer, 0, string);
            AppTHQTemplate.replaceArgPlaceholder(textBuffer, 1, string3);
            if (bl2) {
                AppTHQTemplate.drawTextWrapped(screenGraphics, 0, 0, screenWidth, screenHeight, textBuffer.toString(), n10, n10, 3, true);
            } else {
                AppTHQTemplate.drawText(n10, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
            }
        } else {
            if (bl2) {
                AppTHQTemplate.drawTextWrapped(screenGraphics, 0, 0, screenWidth, screenHeight, string, n10, n10, 3, true);
            } else {
                // Plain text is positioned by its left edge: half the screen minus half the text
                // width, vertically centred (anchor 6 = LEFT|VCENTER).
                AppTHQTemplate.drawText(n10, string, n6, screenHeight / 2, 6);
            }
        }
        AppTHQTemplate.popRegion();
        // A value of exactly 1 has a zero top nibble, so it draws as plain text and also gets the
        // record icon.
        if (n4 == 1) {
            AppTHQTemplate.pushRegion(AppTHQTemplate.getCursorStyle(n, bl2));
            AppTHQTemplate.drawRecord(screenGraphics, 8, screenWidth >> 1, screenHeight >> 1, bl ? 1 : 0);
            AppTHQTemplate.popRegion();
        }
        AppTHQTemplate.popRegion();
    }

    public static final void handleSoftKey(int n) {
        switch (n) {
            // Only soft-key modes 1 and 2 draw the bottom bar. Other values leave the screen
            // untouched here.
            case 1: 
            case 2: {
                AppTHQTemplate.drawBottomBar();
            }
        }
    }

    public static final void drawBottomBar() {
        // Clears the whole current region to black before the bar image is drawn into its own
        // region.
        AppTHQTemplate.fillColor(0);
        AppTHQTemplate.pushRegion(UiLayout.bottomBarRect);
        if (AppTHQTemplate.getImage(24, 0) != null) {
            // Anchor 33 is HCENTER|BOTTOM, so the image sits centred on the bottom edge of the bar
            // rect.
            screenGraphics.drawImage(AppTHQTemplate.getImage(24, 0), screenWidth / 2, screenHeight, 33);
        }
        AppTHQTemplate.popRegion();
    }

    public static final void drawListPage() {
        AppTHQTemplate.drawList(2, 0);
    }

    public static final void showNotice(String string) {
        AppTHQTemplate.drawMessage(string, 2);
    }

    public static final void drawMessage(String string, int n) {
        // A null message draws nothing, not even the mode-3 background.
        if (string == null) {
            return;
        }
        if (n == 3) {
            AppTHQTemplate.pushRegion(UiLayout.messageFrameRect);
            AppTHQTemplate.fillColor(13684944);
            AppTHQTemplate.popRegion();
        }
        AppTHQTemplate.pushRegion(UiLayout.messageTextRect);
        AppTHQTemplate.drawRegionText(string);
        AppTHQTemplate.popRegion();
    }

    public static final void drawCaption(String string) {
        AppTHQTemplate.pushRegion(UiLayout.captionFrameRect);
        AppTHQTemplate.drawFrame();
        AppTHQTemplate.pushRegion(UiLayout.captionBorderRect);
        // Three nested regions; each pop must match its push in reverse order.
        AppTHQTemplate.pushRegion(UiLayout.captionTextRect);
        AppTHQTemplate.drawTextWrapped(screenGraphics, 0, 0, screenWidth, screenHeight, string, 0, 0, 3, true);
        AppTHQTemplate.popRegion();
        AppTHQTemplate.popRegion();
        AppTHQTemplate.popRegion();
    }

    public static final void drawDivider() {
        AppTHQTemplate.pushRegion(UiLayout.dividerRect);
        AppTHQTemplate.fillColor(15461355);
        AppTHQTemplate.popRegion();
    }

    public static final void showDialog(String string, int n) {
        // isReady always returns true, so the || short-circuits and hasSelectionChanged is not
        // evaluated.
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

    public static final void showChoice(String string, String string2, int n) {
        if (AppTHQTemplate.isReady()) {
            AppTHQTemplate.handleSoftKey(n);
            AppTHQTemplate.showNotice(string);
            AppTHQTemplate.drawCaption(string2);
            AppTHQTemplate.drawInfoBar();
        }
    }

    public static final void showMessageBox(String string, int n) {
        AppTHQTemplate.showDialogFull(null, string, n, false);
    }

    public static final void showTitled(String string, int n, boolean bl) {
        AppTHQTemplate.showDialogFull(null, string, n, bl);
    }

    public static final void showDialogFull(String string, String string2, int n, boolean bl) {
        if (AppTHQTemplate.isReady()) {
            if (!bl || AppTHQTemplate.needsRedraw() || AppTHQTemplate.isReady()) {
                AppTHQTemplate.handleSoftKey(n);
            }
            if (string != null) {
                AppTHQTemplate.showNotice(string);
            }
        }
        // This is drawn whether or not the checks above pass. counters needs at least two entries.
        AppTHQTemplate.drawMessageAt(string2, counters[1], counters[0]);
    }

    public static final void openGameLink() {
        String string = ((MIDlet)appInstance).getAppProperty("GameLinkEnabled");
        // The comparison is case-sensitive, and a missing attribute disables the link. The
        // per-language attributes are looked up with the current language as suffix.
        if (string != null && "TRUE".equals(string)) {
            String string2 = AppTHQTemplate.getCurrentLanguage();
            ((MIDlet)appInstance).getAppProperty(new StringBuffer().append("GameUrl-").append(string2).toString());
            String string4 = ((MIDlet)appInstance).getAppProperty(new StringBuffer().append("GameLinkName-").append(string2).toString());
            if (string4 != null) {
                AppTHQTemplate.unescapeUnicode(string4);
            }
        }
    }

    public static final int getStatusFlag() {
        return 16777216;
    }

    public static void enableSound() {
        AppTHQTemplate.setSoundEnabled(true);
    }

    public static void disableSound() {
        AppTHQTemplate.setSoundEnabled(false);
    }

    public static void resetGridNavigation() {
        // -1 marks an unset row or column, which starts at 0. Existing positions are kept.
        if (gridCol == -1) {
            gridCol = 0;
        }
        activeMenu = 0;
        if (connectionType == -1) {
            connectionType = 0;
        }
        prevRow = 0;
        // A start of -1 and a length of 0 mean no slide is running, so the next update accepts key
        // input.
        colMoveStart = -1;
        colMoveLength = 0;
        colMoveOffset = 0;
        rowMoveStart = -1;
        queuedB = 0;
        rowMoveOffset = 0;
        offsetY2 = 0;
        AppTHQTemplate.prepareGrid();
        AppTHQTemplate.resetInput();
    }

    // Starts a column or row move on key input, or advances the running slide (800 ms).
    public static void updateGridNavigation() {
        int n = AppTHQTemplate.currentTimeMs();
        AppTHQTemplate.pollKeys();
        // New input is taken only when no slide runs. Horizontal input wins over vertical in the
        // same frame.
        if (colMoveLength == 0 && queuedB == 0) {
            int n2 = AppTHQTemplate.getPressedKey();
            int n3 = AppTHQTemplate.horizontalAxis(n2);
            int n4 = AppTHQTemplate.verticalAxis(n2);
            if (n3 != 0) {
                colMoveStart = n;
                colMoveLength = n3;
                colMoveOffset = 0;
                // The old column is kept so drawAnimatedGrid can draw it for the first half of the
                // slide.
                activeMenu = gridCol;
                gridCol += n3;
                if (gridCol < 0) {
                    // Columns wrap using the length of the current row, because rows may differ in
                    // length.
                    gridCol = imageTable[connectionType].length - 1;
                    return;
                }
                if (gridCol >= imageTable[connectionType].length) {
                    gridCol = 0;
                    return;
                }
            } else if (n4 != 0) {
                rowMoveStart = n;
                queuedB = n4;
                rowMoveOffset = 0;
                prevRow = connectionType;
                connectionType += n4;
                if (connectionType < 0) {
                    connectionType = imageTable.length - 1;
                    return;
                }
                if (connectionType >= imageTable.length) {
                    connectionType = 0;
                }
            }
            return;
        }
        if (colMoveLength != 0) {
            int n5 = n - colMoveStart;
            if (n5 >= 800) {
                colMoveLength = 0;
                return;
            }
            int n6 = Viewport.width + UiLayout.columnGap;
            int n7 = -colMoveLength;
            // computeScale's result is treated as 12-bit fixed point (4096 = 1). Example: span 256
            // at scale 2048 gives 128. With direction +1 the offset is -128.
            int n8 = n6 * AppTHQTemplate.computeScale(n5, 800, 300, 600);
            int n9 = 0;
            colMoveOffset = n7 * (n8 >> 12);
            return;
        }
        if (queuedB != 0) {
            int n5 = n - rowMoveStart;
            if (n5 >= 800) {
                queuedB = 0;
                return;
            }
            int n6 = Viewport.height + UiLayout.rowGap;
            int n7 = -queuedB;
            int n8 = n6 * AppTHQTemplate.computeScale(n5, 800, 300, 600);
            int n9 = 0;
            rowMoveOffset = n7 * (n8 >> 12);
        }
    }

    public static void updateSelectionState() {
        int n = AppTHQTemplate.setPlatformUrl(labelGrid[connectionType][gridCol]);
        if (n == 0) {
            // Only result 1 sets gameOver. Results 0, 2 and 3 clear it, and any other value leaves
            // it unchanged.
            gameOver = false;
            return;
        }
        if (n == 1) {
            gameOver = true;
            return;
        }
        if (n == 2) {
            gameOver = false;
            return;
        }
        if (n == 3) {
            gameOver = false;
        }
    }

    public static void drawGridScreen() {
        AppTHQTemplate.drawGridBackground();
        AppTHQTemplate.drawImageAt(screenGraphics, connectionType, gridCol);
        AppTHQTemplate.drawGame(screenGraphics, connectionType, gridCol);
        AppTHQTemplate.drawList(3, 0);
        AppTHQTemplate.drawInfoBar();
    }

    public static void drawGridBackground() {
        AppTHQTemplate.drawBottomBar();
    }

    public static void drawAnimatedGrid() {
        Graphics graphics = AppTHQTemplate.screenGraphics;
        AppTHQTemplate.drawGridBackground();
        int n;
        if (colMoveLength == 0) {
            n = gridCol;
            offsetX2 = 0;
        } else if (-colMoveLength * colMoveOffset < Viewport.width + UiLayout.columnGap >> 1) {
            n = activeMenu;
            offsetX2 = colMoveOffset;
        } else {
            offsetY2 = 0;
            n = gridCol;
            // After half the span, the new cell enters from the opposite side. Example: span 256,
            // direction +1, offset -160 gives x = 96, which moves toward 0.
            offsetX2 = colMoveLength * (Viewport.width + UiLayout.columnGap) + colMoveOffset;
        }
        int n2;
        if (queuedB == 0) {
            n2 = connectionType;
            offsetY2 = 0;
        } else if (-queuedB * rowMoveOffset < Viewport.height + UiLayout.rowGap >> 1) {
            n2 = prevRow;
            offsetY2 = rowMoveOffset;
        } else {
            // The column resets to 0 only once a row slide passes halfway, because the new row may
            // be shorter.
            gridCol = 0;
            n = 0;
            n2 = connectionType;
            offsetY2 = queuedB * (Viewport.height + UiLayout.rowGap) + rowMoveOffset;
        }
        AppTHQTemplate.drawGridMarkers(graphics, n, n2);
        AppTHQTemplate.drawImageAt(graphics, n2, n);
        AppTHQTemplate.drawGame(graphics, n2, n);
        // The info bar and the frame finish are drawn only when neither slide runs.
        if (colMoveLength == 0 && queuedB == 0) {
            AppTHQTemplate.drawInfoBar();
            AppTHQTemplate.finishGridFrame(graphics);
        }
    }

    // One small marker per grid cell; the cell at (n, n2) is framed and highlighted.
    public static void drawGridMarkers(Graphics graphics, int n, int n2) {
        for (int i = 0; i < imageTable.length; ++i) {
            for (int j = 0; j < imageTable[i].length; ++j) {
                if (n2 == i && n == j) {
                    AppTHQTemplate.setColor(graphics, 16777215);
                    // The two white fills draw a one-pixel outline around the marker. The marker
                    // shape below is then drawn in the highlight colour.
                    AppTHQTemplate.fillRect(graphics, j * 8 + 8 - 1, i * 10 + 8, 8, 7);
                    AppTHQTemplate.fillRect(graphics, j * 8 + 8, i * 10 + 8 - 1, 6, 9);
                    AppTHQTemplate.setColor(graphics, 1272738);
                } else {
                    AppTHQTemplate.setColor(graphics, 16777215);
                }
                // Cells sit 8 px apart horizontally and 10 px vertically from (8, 8). Example: row
                // 1, column 2 starts at (24, 18).
                AppTHQTemplate.fillRect(graphics, j * 8 + 8 + 1, i * 10 + 8, 4, 7);
                AppTHQTemplate.fillRect(graphics, j * 8 + 8, i * 10 + 8 + 1, 6, 5);
            }
        }
    }
}
