import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQTemplate extends MIDlet implements Runnable {

    public static void reset() {
        resetState();
    }

    public static boolean stateFlag;
    public static int frameDelay = 60;
    public static AppTHQTemplate instance;
    public static int stateCode;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    private static int[] scratchInts = new int[72];
    public static final Object[] slotObjects = new Object[3];
    public static final SoundInfo[] slotSounds = new SoundInfo[3];
    public static final SoundPlayer[] players = new SoundPlayer[1];
    private static boolean[] channelEnabled = {false, true, false};
    private static boolean soundsLoaded;
    private static boolean fontLoaded;

    private static int[] channelVolumes = {0, 3, 0};
    private static int[] alignOffsets = {0, 3, 0};
    private static boolean[] wasPlaying = new boolean[3];
    private static int[] lastKey = {-1, -1, -1};

    // asset sound loader
    public static final int countReadySlots() {
        int ready = 0;

        for (int slot = 0; slot < 3; ++slot) {
            boolean active = isSlotActive(slot);

            if (active) {
                ++ready;
            }

            if (!active) {
                slotObjects[slot] = null;

                for (int p = 0; p < 1; ++p) {
                    if (players[p] != null && players[p].media != null && players[p].media.slot == slot) {
                        players[p].closePlayer();
                        players[p].media = null;
                    }
                }
            }
        }

        return ready;
    }

    public static final void openAudioStream() {
        if (audioStream == null) {
            audioStream = new DataInputStream(instance.getClass().getResourceAsStream(AppTHQTemplate.passThrough("/audio")));
            selectedIndex = 0;
            cursor = 0;
        }
    }

    /**
     * sizeBytes is used as the absolute offset of a record made of a 4-byte length and then data.
     * selectedIndex holds the current stream position, so the skip is relative. A negative skip
     * moves nothing, which means sounds must be read in rising offset order; advanceLoad walks
     * slots 0..2 upward for this.
     */
    private static final byte[] readSoundBytes(SoundInfo sound) {
        try {
            audioStream.skipBytes(sound.sizeBytes - selectedIndex);
            byte[] bytes = new byte[audioStream.readInt()];

            readFullyInto(audioStream, bytes, 0, bytes.length);

            selectedIndex = sound.sizeBytes + 4 + bytes.length;

            return bytes;
        } catch (Exception e) {
            return null;
        }
    }

    public static final Object loadSound(int index) {
        return readSoundBytes(slotSounds[index]);
    }

    private static final boolean hasSharedLater(int index) {
        for (int other = index + 1; other < 3; ++other) {
            if (isSharedSlot(index, other)) {
                return true;
            }
        }

        return false;
    }

    /**
     * A later slot shares this slot's bytes when its durationMs field holds this slot's index and
     * it has nothing loaded yet.
     */
    private static final boolean isSharedSlot(int index, int other) {
        if (slotObjects[other] == null && slotSounds[other] != null && slotSounds[other].durationMs == index) {
            return true;
        }

        return false;
    }

    private static void setSlot(int index, Object value) {
        slotObjects[index] = value;
    }

    /**
     * Handles one slot per call. A slot is read only when it is active and empty, or when a later
     * slot shares it. The value is then copied into every sharing slot, so each shared record is
     * read once. Returns true after slot 2, once the stream is closed.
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

        // The sound and string loaders share audioStream and open it only when it is null, so it
        // has to be closed here before the string stage can start.
        if (AppTHQTemplate.cursor == 3) {
            closeAudioStream();

            return true;
        }

        return false;
    }
    // end sound loader

    public static final void resume() {
        fontLoaded = true;

        for (int p = 0; p < 1; ++p) {
            if (players[0] != null) {
                players[0].stop(true);
            }
        }
    }

    public static final void pause() {
        fontLoaded = false;

        for (int p = 0; p < 1; ++p) {
            if (players[0] != null) {
                players[0].resumeIfPaused();
            }
        }
    }

    public static final void playChannel(int channel) {
        // Only channels 1 and 2 replay. lastKey holds the slot last used on a channel, or -1 for
        // none.
        if (channel != 1 && channel != 2) {
            return;
        }

        int slot = lastKey[channel];

        if (slot == -1) {
            return;
        }

        SoundInfo info = slotSounds[slot];

        if (info == null) {
            return;
        }

        SoundPlayer player = findPlayerFor(slot);

        if (player == null) {
            return;
        }

        int targetLevel = player.targetLevel;

        sendSoundCommand(4 + channel, 63, 0, 0);

        if (info.streaming) {
            sendSoundCommand(1 + channel, slot, targetLevel, 0);
        }
    }

    private static boolean isSlotActive(int slot) {
        // A slot is active when its bits from chunk field 7 intersect the current mask.
        if (slotSounds[slot] != null && (readChunkField(7, slot, 0) & flagMask) != 0) {
            return true;
        }

        return false;
    }

    public static void closeAudioStream() {
        if (audioStream != null) {
            try {
                audioStream.close();
            } catch (Exception ex) {
            }

            audioStream = null;
        }
    }

    private static final SoundPlayer findPlayerFor(int slot) {
        for (int p = 0; p < 1; ++p) {
            SoundPlayer player = players[0];

            if (player != null && player.media != null && player.media.slot == slot && player.isActive(true)) {
                return player;
            }
        }

        return null;
    }

    /**
     * Disabling saves the volume in alignOffsets, so enabling restores it. A saved 0 restores the
     * default of 3. Channel 0 has no player and is silenced by a command instead.
     */
    private static final void setChannelEnabled(boolean enabled, int channel) {
        if (enabled != isChannelOn(channel)) {
            channelEnabled[channel] = enabled;

            if (enabled) {
                if (alignOffsets[channel] != 0) {
                    channelVolumes[channel] = alignOffsets[channel];
                } else {
                    channelVolumes[channel] = 3;
                }

                if (channel != 0) {
                    for (int p = 0; p < 1; ++p) {
                        if (players[0] != null && players[0].media != null && players[0].media.channel == channel) {
                            players[0].resumeIfPaused();

                            wasPlaying[channel] = true;
                        }
                    }
                }
            } else {
                alignOffsets[channel] = channelVolumes[channel];
                channelVolumes[channel] = 0;

                if (channel == 0) {
                    sendSoundCommand(4, 63, 0, 0);
                } else {
                    for (int p = 0; p < 1; ++p) {
                        if (players[0] != null && players[0].media != null && players[0].media.channel == channel) {
                            players[0].stop(false);

                            wasPlaying[channel] = false;
                        }
                    }
                }
            }
        }
    }

    private static final boolean isChannelActive(int channel) {
        if (channelEnabled[channel] && channelVolumes[channel] != 0) {
            return true;
        }

        return false;
    }

    public static final int getVolume(int channel) {
        return channelVolumes[channel];
    }

    public static boolean isAnyPlayerReady() {
        for (int p = 0; p < 1; ++p) {
            if (players[0] != null && players[0].isActive(true)) {
                return true;
            }
        }

        return false;
    }

    public static SoundPlayer createPlayer() {
        return new SoundPlayer2();
    }

    public static SoundInfo createSound(int id, int bufferSize, int priority, int durationMs, boolean streaming, boolean unused, int formatCode, int sizeBytes) {
        return new SoundInfo(id, bufferSize, priority, durationMs, streaming, formatCode, sizeBytes);
    }

    public static final long getEventCode(int code) {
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

    public static final String[] labels = new String[88];
    private static final int[] labelLengths = new int[88];

    private static String message;

    public static final int[] lookupTable = new int[129];

    public static final String getString(int index) {
        // A negative index means no label.
        if (index < 0) {
            return null;
        }

        return labels[index];
    }

    /**
     * Indexes of 40 and above go to the fallback table. Example: 42 asks for entry 5.
     */
    public static final String getLocalizedString(int index) {
        if (index >= 40) {
            return getFallbackString(3 + index - 40);
        }

        return labels[3 + index];
    }

    /**
     * Records, for each label, the stream offset of its length field. The header is 3 bytes plus a
     * 2-byte count, so the first entry starts at 5. Example: label index at 5..6, length field at
     * 7, a 10-byte text at 9..18, and the next entry at 19. An offset of 0 therefore means the
     * label is absent.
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
     * Returns how many wanted labels have an offset but no text yet, and clears labels outside the
     * mask.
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

    public static final void openStringStream() {
        if (audioStream == null) {
            audioStream = new DataInputStream(instance.getClass().getResourceAsStream("/vdsw" + getCurrentLanguage()));
            selectedIndex = 0;
            // Starting at -1 lets advanceIndex land on the first wanted label, which may be 0.
            cursor = -1;

            advanceIndex();
        }
    }

    /**
     * Reads at most one missing label per call and returns true once cursor reaches 88 and the
     * stream is closed. The stream is forward-only, so labelLengths offsets must rise with the
     * label index.
     */
    public static final boolean readStringStep() {
        boolean loaded = false;

        while (cursor < 88 && !loaded) {
            try {
                audioStream.skipBytes(labelLengths[cursor] - selectedIndex);

                int length = audioStream.readUnsignedShort();

                if (labels[cursor] == null) {
                    labels[cursor] = audioStream.readUTF();

                    counters[1]++;

                    loaded = true;
                } else {
                    audioStream.skipBytes(length);
                }

                // The next entry is taken to start at offset + 2 + length, so the stored length
                // must cover every byte readUTF consumed, including its own length prefix.
                selectedIndex = labelLengths[cursor] + 2 + length;

                advanceIndex();
            } catch (Exception e) {
            }
        }

        if (cursor == 88) {
            try {
                audioStream.close();
            } catch (Exception e) {
            }

            audioStream = null;

            return true;
        }

        return false;
    }

    /**
     * Calling this while a report is shown only clears the report. Otherwise it loads every label
     * by setting all mask bits, checks each one against the records in the check resource, and
     * reloads labels for the saved mask. The report reads "key=index:code,index:code; key=...". An
     * empty report means every label passed.
     */
    public static final void runSelfCheck() {
        if (message != null) {
            message = null;
            requestRepaint(true);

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

            // Record layout: a short key, terminated by -1; a count; then per field a flags byte,
            // a style byte and a width byte, plus one extra byte when flags is non-zero.
            for (short key = stream.readShort(); key != -1; key = stream.readShort()) {
                byte count = stream.readByte();

                for (int index = 0; index < count; ++index) {
                    byte flags = stream.readByte();
                    int field = stream.readUnsignedByte();
                    byte width = stream.readByte();

                    if (flags != 0) {
                        stream.readByte();
                    }

                    String string = getString(key);

                    fields.setLength(0);

                    if (string != null) {
                        int result = 0;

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

    public static final void drawMessage(Graphics g, int width, int height) {
        if (message != null) {
            if (message.length() > 0) {
                // The shared graphics field is pointed at g only while drawing, then restored.
                Graphics previous = graphics;

                graphics = g;

                setTextStyle(ScreenLayoutConfig.MESSAGE_FONT);
                setTextStyle(0xFF0000);

                int metric = getTextMetric(true, true);

                drawText(g, 0, 0, screenWidth, screenHeight, message, metric, metric, 20);
                restoreTextStyle();

                graphics = previous;
            } else {
                // An empty report draws a green band over the top half instead of text.
                setColor(g, 0xFF00);
                fillRectIfValid(g, 0, 0, width, height >> 1);
            }
        }
    }

    /**
     * Skips labels outside the mask and labels with no offset, stopping at 88.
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
        long flags = getEventCode(styleId);
        // An unknown style makes getEventCode return -1, so both halves become 0xFFFF (65535) and
        // the limit checks for that style can never fail.
        int maxLines = (int) (flags & 0xFFFF);
        int spacing = (int) (flags >> 16 & 0xFFFF);

        if (getCharFlags(widthLabel) == 1 && hasUnsupportedChar(text, widthLabel)) {
            return 2;
        }

        if (getCharFlags(heightLabel) == 1 && hasUnsupportedChar(text, heightLabel)) {
            return 2;
        }

        if (wrap) {
            if (!strict) {
                int lineCount = measureLines(spacing, maxLines, text, widthLabel, heightLabel);

                if (lineCount > maxLines) {
                    return 5;
                }
            }

            int lineErrors = checkWrapping(text, spacing, widthLabel, heightLabel, strict);

            if (lineErrors != 0) {
                return lineErrors;
            }

            if (getCharWidth(text.indexOf("{h}") >= 0 ? widthLabel : heightLabel) > maxLines && maxLines > 0) {
                return 5;
            }
        } else {
            if (lookupTextPart(heightLabel, text) > spacing && spacing > 0) {
                return 4;
            }

            if (getCharWidth(heightLabel) > maxLines && maxLines > 0) {
                return 5;
            }
        }

        return 0;
    }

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

            // A line may only end after a space, '-', a soft hyphen (173), a zero-width space
            // (8203) or '|'. Any other break returns 3.
            if (previousChar != ' ' && previousChar != '-' && previousChar != 173 && previousChar != 8203 && previousChar != '|') {
                return 3;
            }
        }

        // Strict layouts allow up to 128 lines, others up to 20. More than that returns 6.
        if ((!strict || lines <= 128) && (strict || lines <= 20)) {
            return 0;
        }

        return 6;
    }

    /**
     * Each escape must be a backslash, 'u' and exactly four hex digits. Example: "x", the escape
     * for 0041, then "y" gives "xAy". Short.parseShort throws for digits above 7FFF. Text without
     * escapes is returned unchanged; null gives "".
     */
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

    public static final String parseHexChar(String text) {
        return String.valueOf((char) Short.parseShort(text.trim(), 16));
    }

    public static final int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public static final int min(int a, int b) {
        return (a < b) ? a : b;
    }

    public static final int clamp(int value, int lo, int hi) {
        return (value < lo) ? lo : ((value > hi) ? hi : value);
    }

    // Fixed-point sine from a quarter-wave table (512 steps per turn), multiplied by scale.
    public static final int scaleSine(int angle, int scale) {
        // The angle wraps to 0..511 (-1 becomes 511). Each quadrant is 128 steps, which is why the
        // table has 129 entries, 0..128. Example: angle 128 reads lookupTable[128], the peak.
        int quarter = angle & 511;
        int quadrant = quarter >> 7;
        long value = 0L;

        switch (quadrant) {
            case 0:
                value = lookupTable[quarter];
                break;
            case 1:
                value = lookupTable[256 - quarter];
                break;
            case 2:
                value = -lookupTable[quarter - 256];
                break;
            case 3:
                value = -lookupTable[512 - quarter];
                break;
        }

        // Table values are 16.16 fixed point; the shift leaves value times scale in whole units.
        return (int) (value * scale >> 16);
    }

    // Replaces each "{arg}" placeholder in the buffer with the replacement text.
    public static final void replaceArgPlaceholder(StringBuffer buffer, int arg, String replacement) {
        for (int pos = 0; pos < buffer.length(); ++pos) {
            if (buffer.charAt(pos) == '{') {
                int number = 0;

                for (int j = pos + 1; j < pos + 4 && j < buffer.length(); ++j) {
                    // 77 is '}' minus '0'. The placeholder takes at most two digits, so "{0}" to
                    // "{99}" match and "{123}" does not.
                    int digit = buffer.charAt(j) - 48;

                    if (digit >= 0 && digit < 10) {
                        number = number * 10 + digit;
                    } else if (digit == 77 && number == arg) {
                        buffer.delete(pos, ++j);
                        buffer.insert(pos, replacement);

                        // Skips past the inserted text so braces inside the replacement are not
                        // scanned again.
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
     * Example: ("a,b,c", 1, ',') gives "b". An index past the last field, or empty text, gives
     * null. An empty field after a trailing separator is never returned.
     */
    public static final String getNthField(String text, int index, char separator) {
        int length = text.length();
        int search;

        for (int start = 0; start < length - 1; start = search + 1) {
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

    public static final int bitCount(int value) {
        int count = 0;

        while (value != 0) {
            // ~-value equals value - 1, so this clears the lowest set bit. -1 counts 32.
            value &= ~-value;
            ++count;
        }

        return count;
    }

    public static final int horizontalAxis(int dir) {
        // Bit 2 gives +1 and bit 8 gives -1; both together cancel to 0.
        return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
    }

    public static final int verticalAxis(int dir) {
        // Bit 4 gives +1 and bit 1 gives -1; both together cancel to 0.
        return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
    }

    public static final boolean canProceed(int ms) {
        return updateFrame(ms, null, true, true);
    }

    public static final boolean canProceedWith(int ms, int[] ids) {
        return updateFrame(ms, ids, true, true);
    }

    public static final int getMask() {
        return flagMask;
    }

    public static final void markDirty() {
        dirty3 = true;
    }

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
    private static Image[] images;
    private static byte[] fileBuffer;
    private static boolean debugMode;
    private static byte[] pixels;
    private static boolean busy2;
    private static short[][] alphaRangeTables;
    private static short[][] fontAuxRanges;
    private static long pressedKeys;
    private static long endTime;
    private static long lastTick;
    private static byte[] keyEdgeBits;
    public static byte[][] dataBlocks;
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
    private static Worker worker;

    public static final int readResource(String name) {
        int bytesRead = 0;

        try {
            DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(name));

            // A single read, which may return fewer bytes than the resource holds. An empty
            // resource gives -1, and a failure gives 0.
            bytesRead = in.read(data);

            in.close();
        } catch (Exception ex) {
        }

        return bytesRead;
    }

    public static final int readFullyInto(DataInputStream in, byte[] buffer, int offset, int count) throws Exception {
        in.readFully(buffer, offset, count);

        return count;
    }

    /**
     * Null equals only null.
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
     * 1000 ms have passed since the first call. It then clears dirty2, so the next call starts
     * over.
     */
    private static final boolean updateFrame(int mask, int[] ids, boolean waitForTime, boolean collectGarbage) {
        // While a player is active, loading pauses and progress is reported as 1 of 0.
        if (isAnyPlayerReady()) {
            counters[0] = 1;
            counters[1] = 0;

            return false;
        }

        long now = Stopwatch.nowMillis();

        if (!dirty2) {
            lastUpdateTime = now;

            loadChunks(mask);

            int pending = sumPendingSizes();

            busy = pending == 0;

            if (!busy) {
                counters[0] = pending;
                counters[1] = 0;
            }

            dirty2 = true;

            return false;
        }

        if (dirty3 || mask != flagMask || arraysDiffer(ids, extraIds)) {
            dirty3 = false;
            flagMask = mask;

            if (ids != null) {
                if (extraIds == null || extraIds.length != ids.length) {
                    extraIds = new int[ids.length];
                }

                System.arraycopy(ids, 0, extraIds, 0, ids.length);
            } else {
                extraIds = null;
            }

            if (busy) {
                counters[0] = 0;
                counters[1] = 0;
            }

            int missingImages = countMissingImages();

            initialized = missingImages == 0;

            int readySlots = countReadySlots();

            pendingRedraw = readySlots == 0;

            int missingStrings = countLoadedStrings();

            dirtyFlag = missingStrings == 0;

            counters[0] += missingImages + readySlots + missingStrings;

            if (collectGarbage) {
                System.gc();
            }

            return false;
        }

        if (dirtyFlag && initialized && pendingRedraw && busy) {
            if (now - lastUpdateTime < 1000L) {
                return false;
            }

            dirty2 = false;

            return true;
        }

        int delay = frameDelay;

        // With waitForTime false, only one stage step runs per call.
        while (runNextStage() && waitForTime && Stopwatch.nowMillis() - now < delay) {
        }

        return false;
    }

    /**
     * Stages run in a fixed order: images, sounds, strings, then pending events. Returns true
     * while some stage still did work.
     */
    private static boolean runNextStage() {
        if (!initialized) {
            initialized = loadImages();

            return true;
        }

        if (!pendingRedraw) {
            openAudioStream();

            pendingRedraw = advanceLoad();

            return true;
        }

        if (!dirtyFlag) {
            openStringStream();

            dirtyFlag = readStringStep();

            return true;
        }

        if (!busy) {
            busy = instance.processPendingEvents();

            return true;
        }

        return false;
    }

    public static String passThrough(String path) {
        return path;
    }

    public static final void drawFrame(Graphics g, int alpha, int dt, int delta) {
        drawRecord(g, alpha, dt, delta, 0);
    }
}
