import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Language selection and storage, text measuring and wrapping, clipping helpers,
// panel setup and worker thread control.
public class AppTHQTemplate extends MIDlet implements Runnable {
    public static boolean loaded;
    public static GameCanvas canvas;
    public static AppTHQTemplate instance;
    public static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    private static int gameState;
    private static final int[] colorBuffer;
    private static boolean fontLoaded;
    private static int[] alignOffsets;
    public static final String[] labels;
    private static final int[] labelLengths;
    public static final int[] lookupTable;
    public static int selectedIndex;
    private static boolean pendingRedraw;
    private static boolean busy;
    private static boolean dirty2;
    private static int errorCode;
    private static byte[][] glyphAlphaTables;
    private static byte[][] fontInfo;
    private static byte[][] fontAux;
    public static int fontSlot;
    public static int level;
    private static int cheatCode;
    private static int cursorY;
    private static int lives;
    public static int coinCount;
    public static int dynamicCount;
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
    public static int columnCount;
    public static int itemCount;
    private static Thread[] threads;
    public static final String[] labels2;
    public static int cursorX;
    private static boolean hasChanged;
    private static boolean fontsReady;
    private static boolean fullscreen;
    public static volatile boolean running;
    private static byte[][] gameData;
    private static int[] gameValues;
    private static int currentTick;
    private static boolean dirty4;
    private static ScrollingTextPanel currentLayer;
    private static boolean active;
    private static boolean input;
    private static int[] values;
    private static String pendingUrl;
    public static StringBuffer textBuffer;
    private static Image[][] imageTable;
    private static String[][] labelTable;
    private static String[][] labelGrid;
    private static int colMoveLength;

    /**
     * While a dialog is open every command is consumed, and only -6 closes it. Otherwise -6 tries
     * action 0 then 5, -7 tries 1 then 3, and 0 tries 3; any other value returns false.
     */
    public static boolean handleCommand(final int n) {
        if (isDialogOpen()) {
            if (n == -6) {
                closeDialog();
            }
            return true;
        }
        if (n == -6) {
            if (activateAction(0)) {
                return true;
            }
            return activateAction(5);
        }
        else if (n == -7) {
            if (activateAction(1)) {
                return true;
            }
            return activateAction(3);
        }
        else {
            if (n == 0) {
                return activateAction(3);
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
        if (getScreenId() == 6) {
            return true;
        }
        return false;
    }

    public static void resetScreen() {
        if (isMenuScreen() || isGameScreen()) {
            applyStyle(ScreenLayoutConfig.altMenuActive);
            applyStyle(15461355);
            refreshLayout();
            setOverlay(false);
            repaintAll();
        }
    }

    public final void redrawCurrent() {
        reloadLanguage(AppTHQTemplate.languageIndex);
    }

    public static void reloadLanguage(final int n) {
        // This is read before setLanguageIndex sets currentLanguage. On the first choice the index
        // is only stored, and fonts and strings are not reloaded.
        final boolean b = AppTHQTemplate.currentLanguage == null;
        setLanguageIndex(n);
        saveRecord("la");
        if (b) {
            return;
        }
        loadFonts();
        loadStringOffsets();
        // Drops all 88 cached labels so none from the old language stay.
        for (int i = 0; i < 88; ++i) {
            AppTHQTemplate.labels[i] = null;
        }
        System.gc();
    }

    /**
     * Each labels2 entry holds one comma-separated value per language, in the en,de,es,fr,it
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
        return getNthField(AppTHQTemplate.labels2[n], c, ',');
    }

    /**
     * n is a position in availableLanguages. With "fr,en", 0 gives "fr", which is index 3, so the
     * name is "Français".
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
        // A zero axis value means no step, and nothing changes.
        if ((verticalAxis = verticalAxis(currentTime())) == 0) {
            return;
        }
        setLanguageIndex(AppTHQTemplate.languageIndex + verticalAxis);
        clearKeyBits();
        clearPressed();
        setRedraw(true);
    }

    /**
     * Keeps only the five known codes, in the property's order and with any repeats. Without the
     * property, all five are offered.
     */
    private static void loadLanguageOptions() {
        String appProperty;
        if ((appProperty = ((MIDlet) AppTHQTemplate.instance).getAppProperty("Multi-Language-Options")) == null) {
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
     * Counts comma-separated fields: "a,b" gives 2 and "a,,b" gives 3. ",a" gives 1, because a
     * comma at index 0 opens no field, and "" gives 1.
     */
    private static int countFields(final String s) {
        int n = 0;
        int n2 = -1;
        do {
            if (s.indexOf(",", n2 + 1) != 0) {
                ++n;
            }
        } while ((n2 = s.indexOf(",", n2 + 1)) != -1);
        return n;
    }

    public static final void initLanguage() {
        AppTHQTemplate.languageReady = setupLanguages();
    }

    public static boolean isLanguageReady() {
        return AppTHQTemplate.languageReady;
    }

    /**
     * Returns true only when no valid stored choice was found, after falling back to the first
     * language. A single language is chosen directly, without reading the record.
     */
    private static boolean setupLanguages() {
        loadLanguageOptions();
        AppTHQTemplate.languageCount = countFields(AppTHQTemplate.availableLanguages);
        // The index is set to -1 first, so if loadRecord leaves it untouched the range check
        // treats it as unset.
        AppTHQTemplate.languageIndex = -1;
        if (AppTHQTemplate.languageCount == 1) {
            setLanguageIndex(0);
            return false;
        }
        loadRecord("la");
        if (AppTHQTemplate.languageIndex < 0 || AppTHQTemplate.languageIndex >= AppTHQTemplate.languageCount) {
            resetLanguageIndex();
            // resetLanguageIndex has just set -1, so this always selects the first language.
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
     * Wraps one step each way: with 5 languages, -1 becomes 4 and 5 becomes 0. Any negative value
     * goes to the last language and any larger value to the first.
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
     * The index is kept in one signed byte, so -1 round-trips. Returns the next offset.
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
     * Only one clip is saved; a second save overwrites the first.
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

    public static final void setClip(final Graphics graphics, final int n, final int n2, final int n3,
            final int n4) {
        graphics.setClip(n, n2, n3, n4);
    }

    public static final void clipRect(final Graphics graphics, final int n, final int n2, final int n3,
            final int n4) {
        graphics.clipRect(n, n2, n3, n4);
    }

    public static final void drawSegment(final Graphics graphics, final int n, final int n2, final int n3,
            final int n4) {
        graphics.drawLine(n, n2, n3, n4);
    }

    public static final void setColor(final Graphics graphics, final int color) {
        graphics.setColor(color);
    }

    /**
     * A zero or negative width or height draws nothing.
     */
    public static final void fillRectIfValid(final Graphics graphics, final int n, final int n2, final int n3,
            final int n4) {
        if (n3 <= 0 || n4 <= 0) {
            return;
        }
        graphics.fillRect(n, n2, n3, n4);
    }

    public static final void drawHLine(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.drawLine(n, n2, n3, n2);
    }

    public static final void drawVLine(final Graphics graphics, final int n, final int n2, final int n3) {
        graphics.drawLine(n, n2, n, n3);
    }

    /**
     * Colors are 0xRRGGBB: 0x336699 gives red 0x33, green 0x66 and blue 0x99.
     */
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
     * The screen's chunk field 2 packs a flag into its low byte, where 1 means the screen has a
     * panel, and the panel slot into the next byte.
     */
    public static final ScrollingTextPanel findLayer() {
        final int n;
        if (((n = readChunkField(0, getScreenId(), 2)) & 0xFF) != 0x1) {
            return null;
        }
        return AppTHQTemplate.frames[n >> 8 & 0xFF];
    }

    public static final void updateLayerText() {
        final ScrollingTextPanel layer;
        setActiveLayer(layer = findLayer());
        final int n;
        // The third byte picks a fixed string 86 + n, so 1 gives string 87; 0 takes the text from
        // getDisplayText.
        if ((n = (readChunkField(0, getScreenId(), 2) >> 16 & 0xFF)) == 0) {
            layer.setText(getDisplayText());
            return;
        }
        layer.setText(getString(86 + n));
    }

    public static final void setLayer(final ScrollingTextPanel scrollingTextPanel, final int n, final long n2,
            final int n3, final int n4, final int n5) {
        scrollingTextPanel.setup(n2, n3, n4, n5);
        AppTHQTemplate.frames[n] = scrollingTextPanel;
    }

    public static final void drawText(final Graphics graphics, final int n, final int n2, final int n3,
            final int n4, final String s, final int n5, final int n6, final int n7) {
        drawTextWrapped(graphics, n, n2, n3, n4, s, n5, n6, n7, true);
    }

    /**
     * Relies on measureLines filling lineWidths for the same text and width; drawing stops at the
     * first -1 entry.
     */
    public static final void drawTextWrapped(final Graphics graphics, final int n, int n2, final int n3,
            final int n4, final String s, final int n5, final int n6, int n7,
            final boolean b) {
        boolean b1 = false;
        if (b) {
            // Soft hyphens and zero-width spaces are handled only when b is set and the text holds
            // one.
            b1 = hasSoftHyphen(s);
        }
        final int measureLines = measureLines(n3, n4, s, n5, n6);
        int n9 = 0;
        int n10 = -1;
        for (int i = 0; i < 20; ++i) {
            final short n11;
            if ((n11 = AppTHQTemplate.lineWidths[i]) < 0) {
                return;
            }
            final int charWidth = getCharWidth(n10 = chooseStyle(n10, s, n9, n5, n6)) + 0;
            if (i == 0) {
                // vertical centering or bottom alignment is applied once to the whole block
                if ((n7 & 0x2) != 0x0) {
                    // With box height 100 and text height 60 the block moves down 20. The anchor
                    // then becomes TOP (0x10), so each later line is placed by its top edge.
                    n2 += n4 - measureLines >> 1;
                    n7 = (n7 & ~0x2) | 0x10;
                }
                else if ((n7 & 0x20) != 0x0) {
                    n2 = n2 + n4 - measureLines;
                    n7 = (n7 & ~0x20) | 0x10;
                }
            }
            drawWrappedLine(graphics, n10, s, n9, n11, -1, n, n2, n7, b1, n3);
            n2 += charWidth;
            n9 += n11;
        }
    }

    /**
     * Fills lineWidths with each line's character count, at most 20 lines, and pads the rest with
     * -1 as an end marker. Each line adds its style's getCharWidth to the height. Returns the
     * total height, or n2 + 1 when all 20 slots were used.
     */
    public static final int measureLines(final int n, final int n2, final String s, final int n3, final int n4) {
        int i = 0;
        int measureLineBreak = 0;
        int n5 = 0;
        int chooseStyle = -1;
        final int length = s.length();
        // A zero result from measureLineBreak does not advance, so then only the 20-line or height
        // limit ends the loop.
        while (i < 20 && measureLineBreak < length && n5 < n2) {
            final int n6 = chooseStyle;
            final int charWidth = getCharWidth(chooseStyle = chooseStyle(n6, s, measureLineBreak, n3, n4)) + 0;
            AppTHQTemplate.lineWidths[i] = (short) measureLineBreak(chooseStyle, n, s, measureLineBreak);
            n5 += charWidth;
            measureLineBreak += AppTHQTemplate.lineWidths[i];
            ++i;
        }
        if (i >= 20) {
            return n2 + 1;
        }
        while (i < 20) {
            AppTHQTemplate.lineWidths[i] = -1;
            ++i;
        }
        return n5;
    }

    /**
     * Returns how many characters from n3 fit on one line of width n2 in style n, counting the
     * break character; it returns 0 for an empty string or a start at or past the end. Braced tags
     * take no width, and {t} jumps to the next tab stop: with Layout.width 240 the stops fall
     * every 24, so 30 becomes 48. baseX keeps the widest width reached at a break point and is
     * never reset here.
     */
    public static final int measureLineBreak(final int n, final int n2, final String s, final int n3) {
        final int length;
        if ((length = s.length()) < 1 || n3 >= length) {
            return 0;
        }
        int i = n3;
        int n4 = -1;
        int measureLineBreak = 0;
        int n5 = 0;
        updateAlignMode(s, n3 - 2);
        int n7;
        // Lines under an {i} tag start one tab stop in.
        if ('i' == AppTHQTemplate.alignMode) {
            n7 = Layout.width / 10;
        }
        else {
            n7 = 0;
        }
        while (measureLineBreak == 0 && n7 < n2 && i < length) {
            char char1;
            if ((char1 = s.charAt(i)) == '{') {
                ++i;
                while (char1 != '}' && i < length) {
                    if ((char1 = s.charAt(i)) == 't') {
                        final int n8 = Layout.width / 10;
                        n7 = (n7 / n8 + 1) * n8;
                    }
                    ++i;
                }
                continue;
            }
            // The offset of the previous character is added before this character's advance.
            final int n9 = n7 + n5;
            n5 = getCharOffset(n, char1);
            n7 = n9 + getCharAdvance(n, char1);
            if (char1 != ' ' && char1 != '\t') {
                // A hyphen is a break point unless it follows a blank or a tag, and it stays on
                // the current line.
                if (i > 0 && char1 == '-' && n7 < n2) {
                    final char char2;
                    if ((char2 = s.charAt(i - 1)) != ' ' && char2 != '}') {
                        n4 = i;
                        if (n7 > AppTHQTemplate.baseX) {
                            AppTHQTemplate.baseX = n7;
                        }
                    }
                    ++i;
                    continue;
                }
                if ((char1 != '\u00ad' && char1 != '\u200b') || n7 >= n2) {
                    // '|' forces a break and is counted into this line.
                    if (char1 == '|') {
                        measureLineBreak = 1;
                        ++i;
                        continue;
                    }
                    // A character that does not fit is left for the next line and ends the loop.
                    if (0 < n7 && n7 < n2) {
                        ++i;
                    }
                    continue;
                }
                // a soft break marks a break point but takes no width unless the line ends there
                n4 = i;
                if (n7 > AppTHQTemplate.baseX) {
                    AppTHQTemplate.baseX = n7;
                }
                ++i;
                n7 -= getCharAdvance(n, char1) + n5;
                continue;
            }
            // A blank is a break point, except before ':', '?' or '!' and between two digits, so
            // "12 500" stays together while "page 5" may break. A blank as the last character is
            // always a break point.
            if (i < length - 1) {
                final char char3;
                if ((char3 = s.charAt(i + 1)) >= '0' && char3 <= '9') {
                    final char char4;
                    if (i > 0 && ((char4 = s.charAt(i - 1)) < '0' || char4 > '9')) {
                        n4 = i;
                        if (n7 > AppTHQTemplate.baseX) {
                            AppTHQTemplate.baseX = n7;
                        }
                    }
                }
                else if (char3 != ':' && char3 != '?' && char3 != '!') {
                    n4 = i;
                    if (n7 > AppTHQTemplate.baseX) {
                        AppTHQTemplate.baseX = n7;
                    }
                }
            }
            else {
                n4 = i;
                if (n7 > AppTHQTemplate.baseX) {
                    AppTHQTemplate.baseX = n7;
                }
            }
            ++i;
        }
        // If the stop falls on a blank, the blanks there go into this line. Otherwise the line
        // goes back to just after the last break point, and with none it is cut where the width
        // ran out.
        if (measureLineBreak == 0 && i < length) {
            char char5;
            if ((char5 = s.charAt(i)) == ' ' || char5 == '\t') {
                while ((char5 == ' ' || char5 == '\t') && i < length) {
                    char5 = s.charAt(i);
                    ++i;
                }
            }
            else if (n4 > -1) {
                i = n4 + 1;
            }
        }
        if (n7 < n2 && n7 > AppTHQTemplate.baseX) {
            AppTHQTemplate.baseX = n7;
        }
        return i - n3;
    }

    /**
     * Draws n6 lines whose lengths start at array[n5]. n4 limits the characters drawn per line,
     * with -1 for all, and each line is aligned within the text area width.
     */
    public static final void drawLineSegments(final Graphics graphics, final int n, int n2, final String s,
            final int n3, final short[] array, final int n4, final int n5, final int n6,
            final int n7, final int n8, final int n9, final boolean b) {
        int n10 = n3;
        int n11 = -1;
        for (int i = 0; i < n6; ++i) {
            final short n12 = array[n5 + i];
            updateAlignMode(s, n10 + n12 - 2);
            n11 = chooseStyle(n11, s, n10, n7, n8);
            drawWrappedLine(graphics, n11, s, n10, n12, n4, n, n2, n9, b, rectWidth(getTextArea()));
            n2 = n2 + getCharWidth(n11) + 0;
            n10 += n12;
        }
    }

    /**
     * Returns n3 for the lines of a paragraph that begins with {h}, and n4 for all others; '|'
     * separates paragraphs. With no previous style (n < 0) it scans back to the paragraph start.
     * Otherwise it keeps n until a new paragraph begins at n2.
     */
    public static final int chooseStyle(final int n, final String s, final int n2, final int n3, final int n4) {
        final int length = s.length();
        if (n < 0) {
            if (length - n2 > 2) {
                char char1 = s.charAt(n2 + 1);
                char char2 = s.charAt(n2 + 2);
                // char1 and char2 hold the two characters after i, so the {h} test needs no extra
                // reads.
                for (int i = n2; i >= 0; --i) {
                    final char char3;
                    if ((char3 = s.charAt(i)) == '{' && char1 == 'h' && char2 == '}'
                            && (i == 0 || s.charAt(i - 1) == '|')) {
                        return n3;
                    }
                    if (char3 == '|') {
                        return n4;
                    }
                    char2 = char1;
                    char1 = char3;
                }
            }
            return n4;
        }
        else {
            if (n2 <= 0 || s.charAt(n2 - 1) == '|') {
                if (length - n2 > 2 && s.charAt(n2) == '{' && s.charAt(n2 + 1) == 'h'
                        && s.charAt(n2 + 2) == '}') {
                    return n3;
                }
                return n4;
            }
            return n;
        }
    }

    /**
     * Finds "{c}" lying wholly inside [i, n). After a '{' that does not match, the search resumes
     * three characters on.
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
     * Draws one line of n3 characters from n2; n4 >= 0 draws only the first n4. Trailing blanks
     * and '|' are never drawn.
     */
    private static final void drawWrappedLine(final Graphics graphics, final int n, String s, int n2,
            int n3, final int n4, int n5, final int n6, int n7, final boolean b,
            final int n8) {
        // Without b, n9 keeps the length from before the n4 cut and the trim, so centering
        // measures the whole line.
        int n9 = n3;
        if (n4 >= 0) {
            n3 = n4;
        }
        char char1;
        while (n3 > 0 && ((char1 = s.charAt(n2 + n3 - 1)) == ' ' || char1 == '\t' || char1 == '|')) {
            --n3;
        }
        if (b) {
            final StringBuffer sb = new StringBuffer();
            // Soft hyphens and zero-width spaces are dropped, except as the last character, where
            // a soft hyphen shows as '-' and a zero-width space as a blank.
            for (int i = 0; i < n3; ++i) {
                final char char2;
                if ((char2 = s.charAt(n2 + i)) != '\u00ad' && char2 != '\u200b') {
                    sb.append(char2);
                }
                else if (i == n3 - 1) {
                    if (char2 == '\u00ad') {
                        sb.append('-');
                    }
                    else {
                        sb.append(' ');
                    }
                }
            }
            s = sb.toString();
            n2 = 0;
            n9 = n3 = s.length();
        }
        int n13 = n2 + n3;
        final int indexOfTag;
        // Text up to and including an {r} tag is drawn here, and the rest by the recursive call
        // below.
        if ((indexOfTag = indexOfTag(s, 'r', n2, n13)) >= n2) {
            n13 = indexOfTag + 3;
        }
        if (AppTHQTemplate.alignMode != '\0') {
            // 'c' forces HCENTER and clears LEFT and RIGHT; 'l' and 'i' force LEFT and clear
            // HCENTER and RIGHT.
            if (AppTHQTemplate.alignMode == 'c') {
                n7 = (n7 | 0x1) & ~0xC;
            }
            else {
                n7 = (n7 | 0x4) & ~0x9;
                if (AppTHQTemplate.alignMode == 'i') {
                    final int index = s.indexOf("{i}", n2);
                    final boolean b2 = n2 < index && index < n2 + n3 && s.charAt(index - 1) != '}';
                    // An 'i' line is indented one tab stop unless it holds an {i} tag after its
                    // first character that does not directly follow another tag.
                    if (!b2) {
                        n5 += Layout.width / 10;
                    }
                }
            }
        }
        if ((n7 & 0x1) != 0x0) {
            // After centering, x is the left edge, so the anchor becomes LEFT. A width of 240 with
            // text 100 wide adds 70.
            n5 += n8 - measureTextWidth(n, s, n2, n9) >> 1;
            n7 = (n7 & ~0x1) | 0x4;
        }
        else if ((n7 & 0x8) != 0x0) {
            // For RIGHT, x moves to the right edge of the n8-wide area.
            n5 += n8;
        }
        int n14 = n2;
        // The runs between tags are drawn in turn, each adding its width to x; 123 and 125 are '{'
        // and '}'. An unclosed tag ends the line there.
        for (int indexOf = s.indexOf(123, n14); indexOf >= 0 && indexOf < n13; indexOf = s.indexOf(123, n14)) {
            n5 += drawTextRun(n, graphics, s, n14, indexOf - n14, n5, n6, n7);
            if ((n14 = s.indexOf(125, n14)) < 0 || n14 >= n13) {
                n14 = n13;
                break;
            }
            if (s.charAt(n14 - 1) == 't') {
                final int n16 = Layout.width / 10;
                // x includes the starting offset; with a tab width of 24, x 50 goes to 72.
                n5 = (n5 / n16 + 1) * n16;
            }
            ++n14;
        }
        drawTextRun(n, graphics, s, n14, n13 - n14, n5, n6, n7);
        if (n13 < n2 + n3) {
            // text after a {r} tag is drawn right-aligned without the line's alignment mode
            final char alignMode = AppTHQTemplate.alignMode;
            AppTHQTemplate.alignMode = '\0';
            // Anchor 24 is TOP | RIGHT, and x starts at 0, so the rest ends at the right edge n8.
            drawWrappedLine(graphics, n, s, n13, n3 + n2 - n13, n4, 0, n6, 24, b, n8);
            AppTHQTemplate.alignMode = alignMode;
        }
    }

    /**
     * Looks back from n for the nearest '|' or {l}, {c}, {i} tag. A '|' found first, no tag at all
     * or a negative n leaves no mode.
     */
    private static final void updateAlignMode(final String s, int n) {
        while (n >= 0) {
            final char char1;
            if ((char1 = s.charAt(n)) == '|') {
                AppTHQTemplate.alignMode = '\0';
                return;
            }
            char char2;
            if (char1 == '}' && n > 1 && s.charAt(n - 2) == '{' && ((char2 = s.charAt(n - 1)) == 'l' || char2 == 'c' || char2 == 'i')) {
                AppTHQTemplate.alignMode = char2;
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
     * Slots 2 to 4 scroll. Slot 4 shares contentRect with slot 0 but passes 1 where slot 0 passes
     * 0.
     */
    public static void initLayers() {
        setLayer(newLayer(), 0, ScreenLayoutConfig.contentRect, 0, 0, 11);
        setLayer(newLayer(), 1, ScreenLayoutConfig.titleRect, 0, 0, 11);
        setLayer(newBackgroundLayer(), 2, ScreenLayoutConfig.textRect, 0, 0, 11);
        setLayer(newBackgroundLayer(), 3, ScreenLayoutConfig.infoRect, 0, 0, 11);
        setLayer(newBackgroundLayer(), 4, ScreenLayoutConfig.contentRect, 0, 1, 11);
    }

    public static String getDisplayText() {
        switch (getScreenId()) {
            case 8: {
                return getLabel();
            }
            case 12: {
                return getHelpText();
            }
            case 17: {
                return getAboutText();
            }
            case 21: {
                return getInfoText();
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Screen 2 keeps columnCount and screen 20 keeps itemCount; all other screens use the menu
     * selection.
     */
    public static final int getStoredValue() {
        switch (getScreenId()) {
            case 2: {
                return AppTHQTemplate.columnCount;
            }
            case 20: {
                return AppTHQTemplate.itemCount;
            }
            default: {
                return getMenuSelection();
            }
        }
    }

    /**
     * The old value is read before the write, so onSelectionChanged fires only on a real change.
     */
    public static final void setStoredValue(final int n) {
        final int storedValue = getStoredValue();
        switch (getScreenId()) {
            case 2: {
                AppTHQTemplate.columnCount = n;
                break;
            }
            case 20: {
                AppTHQTemplate.itemCount = n;
                break;
            }
            default: {
                setMenuSelection(n);
                break;
            }
        }
        if (n != storedValue) {
            onSelectionChanged();
        }
    }

    public static final int getValue() {
        switch (getScreenId()) {
            case 2: {
                return getOptionsItemCount();
            }
            case 20: {
                return getListItemCount();
            }
            default: {
                return getMenuItemCount();
            }
        }
    }

    /**
     * On screen 20, n is ignored.
     */
    public static final int getNumericValue(final int n) {
        if (getScreenId() == 20) {
            return getListItemValue();
        }
        return getMenuItemValue(n);
    }

    public static final String getStringValue(final int n) {
        switch (getScreenId()) {
            case 2: {
                return getOptionsItemText(n);
            }
            case 20: {
                return getListItemText(n);
            }
            default: {
                return getMenuItemText(n);
            }
        }
    }

    /**
     * Only tasks 1 and 4 do work; every other id returns at once.
     */
    public final void runTask(final int n) {
        switch (n) {
            case 0: {
                return;
            }
            case 1: {
                loadTask();
                return;
            }
            case 2: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                storeTask();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Every worker thread runs this same instance. The task id is taken under the lock on threads,
     * and -1 means this thread has nothing to do.
     */
    public final void run() {
        int taskId;
        synchronized (AppTHQTemplate.threads) {
            if ((taskId = nextTaskId()) == -1) {
                return;
            }
        }
        // Exceptions from the task are swallowed so the slot below is still released.
        try {
            this.runTask(taskId);
        }
        catch (Exception ex) {
        }
        synchronized (AppTHQTemplate.threads) {
            // The slot is cleared only while it still holds this thread; if startThread has put a
            // newer thread there meanwhile, that entry stays.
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
     * The thread is stored in slot n before start(), so the slot already refers to it when run()
     * begins. Priority 1 equals Thread.MIN_PRIORITY.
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
        colorBuffer = new int[16];
        alignOffsets = new int[] { 0, 3, 0 };
        // labels and labelLengths hold 88 entries, the number reloadLanguage clears.
        labels = new String[88];
        labelLengths = new int[88];
        lookupTable = new int[129];
    }
}
