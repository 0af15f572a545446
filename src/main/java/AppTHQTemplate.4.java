import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQTemplate extends MIDlet implements Runnable {
	
	public static boolean loaded;
	public static int frameDelay = 60;
	public static GameCanvas canvas;
	public static final Object lock = new Object();
	public static int frameCount = 0;
	public static int screenWidth;
	public static int screenHeight;
	private static int gameState = 0;
	private static final int[] colorBuffer = new int[16];
	private static int prevKeyState;
	private static boolean fontLoaded;
	private static int[] alignOffsets = { 0, 3, 0 };
	private static final int[] labelLengths = new int[88];
	public static final byte[] data;
	private static boolean dirtyFlag;
	private static boolean initialized;
	private static byte[][] fontGlyphData;
	private static Image[] images;
	private static int count;
	private static boolean debugMode;
	private static int imageWidth;
	private static boolean busy2;
	private static byte[][] glyphIndexTables;
	private static short[][] glyphRangeTables;
	private static byte[][] glyphAlphaTables;
	private static short[][] alphaRangeTables;
	private static byte[][] fontInfo;
	private static byte[][] fontAux;
	private static short[][] fontAuxRanges;
	public static String currentPageText;
	public static int fontSlot;
	public static int level;
	private static int cheatCode;
	private static long pressedKeys;
	private static long endTime;
	private static long lastTick;
	private static byte[] keyBits;
	private static byte[] keyPrevBits;
	private static byte[] keyEdgeBits;
	private static int cursorY;
	private static int lives;
	public static int coinCount;
	public static int dynamicCount;
	public static byte[][] chunkData;
	public static byte[][] chunkLengths;
	public static short[] chunkFlags;
	public static int[] chunkOffsets;
	public static int[] rgbBuffer;
	private static String currentLanguage;
	private static final ScrollingTextPanel[] frames;
	private static char alignMode;
	public static int columnCount;
	private static Thread[] threads;
	public static int cursorY2;
	public static volatile boolean running;
	private static int[] keyMap;
	private static final Stopwatch clock;
	private static boolean soundOn;
	private static boolean keyPending;
	private static ScrollingTextPanel currentLayer;
	private static boolean active;
	private static boolean didSetB;
	private static boolean exitRequested;
	public static boolean loaded2;
	public static boolean dirty;
	public static int connectionType;
	private static int activeMenu;
	private static boolean gameOver;

	private static final int drawStyledText(int styleIndex, Graphics g, Object text, int offset, int length, int x,
			int y, int align) {
		if (length == 0) {
			return 0;
		} else {
			byte[] info = fontInfo[styleIndex];
			boolean isString = text instanceof String;
			y += info[3];
			int glyphRangeIdx = readShortAt7(info);
			int glyphSourceId = readShortAt10(info);
			boolean hasOutline = fontInfo[styleIndex][9] != 0;
			int lineHeight = getLineHeight(styleIndex);
			int glyphWidth = getSourceWidth(glyphRangeIdx);
			int outlineGlyphId = info[6];
			// Align bits: 8 is right, 1 is horizontal centre, 32 is bottom, 2 is vertical centre,
			// and 64 lifts the text by the line height less info[4].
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
				// -2 marks a char with no glyph, drawn as a box. -1 draws nothing but still
				// advances the pen.
				if (glyphId == -2) {
					// missing glyph: red placeholder box
					setColor(g, 16711680);
					fillRectIfValid(g, penX, y, glyphWidth, lineHeight);
				} else if (glyphId != -1) {
					drawRecord(g, glyphRangeIdx, penX, y, glyphId);
					int outlineGlyphIdx;
					if (hasOutline && (outlineGlyphIdx = alphaIndex(styleIndex, c)) != -1) {
						drawRecord(g, glyphSourceId, penX, y + outlineGlyphId, outlineGlyphIdx);
					}
				}
				x = penX + getCharSpacing(styleIndex, c);
				// Letter spacing is taken off between characters only, never after the last one.
				if (i < offset + length - 1) {
					x -= fontInfo[styleIndex][14];
				}
				if (glyphId == -1 && i == offset + length - 1) {
					x += prevGap;
				}
			}
			// Returns the total advance, so callers can place text that follows.
			return length == 0 ? 0 : x - startPenX;
		}
	}

	private static int findRangeIndex(short[] rangeTable, char ch) {
		// Each range is a triplet (first char, last char, base index), and element 24 holds the
		// triplet count. Elements 25 and 26 hold the lowest and highest char the font covers.
		for (int i = 0; i < rangeTable[24]; ++i) {
			int offset = i * 3;
			if (ch >= rangeTable[offset + 0] && ch <= rangeTable[offset + 1]) {
				return i;
			}
		}

		return -1;
	}

	private static final int glyphIndex(int styleIndex, char ch) {
		byte fontId;
		short[] ranges;
		int rangeIdx;
		if ((rangeIdx = findRangeIndex(
				ranges = glyphRangeTables[fontId = fontInfo[styleIndex][13]],
				ch)) >= 0) {
			return glyphIndexTables[fontId][ranges[rangeIdx * 3 + 2] + ch - ranges[rangeIdx * 3 + 0]];
		}
		return -1;
	}

	private static final int alphaIndex(int styleIndex, char ch) {
		byte fontId;
		short[] ranges;
		int rangeIdx;
		if ((rangeIdx = findRangeIndex(
				ranges = alphaRangeTables[fontId = fontInfo[styleIndex][13]],
				ch)) >= 0) {
			return glyphAlphaTables[fontId][ranges[rangeIdx * 3 + 2] + ch - ranges[rangeIdx * 3 + 0]];
		}
		return -1;
	}

	private static final int getCharSpacing(int styleIndex, char ch) {
		byte[] info;
		short[] ranges;
		int rangeIdx;
		int w, advance;
		// A char outside the font's overall range takes no advance of its own; getCharGap supplies
		// its width.
		if (ch < (ranges = glyphRangeTables[(info = fontInfo[styleIndex])[13]])[25] || ch > ranges[26]) {
			return 0;
		} else if (info[12] != 0 && (rangeIdx = findRangeIndex(ranges = fontAuxRanges[styleIndex], ch)) >= 0) {
			advance = fontAux[styleIndex][ranges[rangeIdx * 3 + 2] + ch - ranges[rangeIdx * 3 + 0]] - info[1];
			w = getSourceWidth(readShortAt7(info));
			return advance + w;
		} else {
			return getSourceWidth(readShortAt7(info));
		}
	}

	private static final int getCharGap(int styleIndex, char ch) {
		byte[] info;
		short[] ranges;
		if (ch >= (ranges = glyphRangeTables[(info = fontInfo[styleIndex])[13]])[25] && ch <= ranges[26]) {
			return info[1] - getSourceWidth(readShortAt7(info));
		} else {
			// A negative info[2] means "use the glyph cell width" for chars the font does not
			// cover.
			return info[2] < 0 ? getSourceWidth(readShortAt7(info)) : info[2];
		}
	}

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
			byte letterSpacing = fontInfo[styleIndex][14];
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

	private static final int getLineHeight(int styleIndex) {
		byte[] info;
		return getSourceHeight(readShortAt7(info = fontInfo[styleIndex])) + info[3] + info[4];
	}

	private static final int getBaselineHeight(int styleIndex) {
		byte[] info;
		return getSourceHeight(readShortAt7(info = fontInfo[styleIndex])) + info[3] + fontInfo[styleIndex][5];
	}

	public static final void buildCharList() {
		++fontSlot;
		level = 0;
		// After the last slot the list is turned off, and the next call starts again at slot 0.
		if (fontSlot >= 8) {
			fontSlot = -1;
			currentPageText = null;
			setLayoutDirty(true);
		} else {
			// Only slots of type 1 whose two images are loaded are listed. Other slots are skipped
			// by recursing to the next one, at most 8 deep.
			if (fontInfo[fontSlot][0] == 1
					&& getImage(readShortAt7(fontInfo[fontSlot]), 0) != null
					&& getImage(readShortAt10(fontInfo[fontSlot]), 0) != null) {
				short[] ranges = glyphRangeTables[fontInfo[fontSlot][13]];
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

	public static final void drawPageText(Graphics g, int x, int y) {
		if (currentPageText != null) {
			setColor(g, 6710886);
			fillRectIfValid(g, 0, 0, x, y);
			int tileH = (getCharWidth(fontSlot) + 0) * 20;
			// Each level scrolls the list up by half the screen height.
			drawText(g, 0, -level * ScreenMetrics.height / 2, x, tileH, currentPageText, fontSlot, fontSlot, 6);
		}
	}

	public static final int currentTime_() {
		return getSupportMask();
	}

	public static final boolean isKeyInBitmap(int gameKey) {
		if (gameKey >= -127 && gameKey <= 127) {
			// Keys -127..127 map onto the 32-byte bitmap through their low byte; for example, -6
			// becomes 250, which is byte 31, bit 2.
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
		// Actions are bits 0..63 of a long.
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
		return cursorY;
	}

	public static final int getReleaseTime() {
		return lives;
	}

	public static final void resetTimes() {
		cursorY = 0;
		lives = 0;
	}

	public static final int getScrollDelta(int prevKey, int count) {
		int eventCount = getEventCount();
		int pressTime = getPressTime();
		int releaseTime = getReleaseTime();
		return prevKey == pressTime && (pressTime < releaseTime || eventCount - pressTime < count) ? -pressTime
				: pressTime;
	}

	public static final void clearKeyEdges() {
		// Applies the releases deferred by onKeyReleased and clears keys whose release came while
		// they were latched; this must run after updateState has read the presses.
		pressedKeys &= ~lastTick;
		lastTick = endTime = 0L;
		int i = 32;

		while (--i >= 0) {
			keyBits[i] &= ~keyEdgeBits[i];
			keyEdgeBits[i] = 0;
			keyPrevBits[i] = 0;
		}

	}

	public static final void onKeyPressed(int gameKey) {
		// Key events arrive on the event thread while the game loop reads the same state, so every
		// change is made under lock.
		synchronized (lock) {
			int actionKey = 0;
			if (gameKey == 0) {
				return;
			}

			cursorY = getEventCount();
			if (gameKey >= -127 && gameKey <= 127) {
				int b = (gameKey & 255) >> 3;
				int index = gameKey & 7;
				keyBits[b] |= 1 << index;
				keyEdgeBits[b] &= ~(1 << index);
			}
			if (handleCommand(gameKey)) {
				return;
			} else {
				// The value 8 from mapKeyToAction (key 0) is dropped. 8 is used only for accepted
				// keys.
				if ((actionKey = mapKeyToAction(gameKey)) == 8) {
					actionKey = 0;
				}
				if (isKeyAccepted(gameKey)) {
					actionKey = 8;
				}
				if (actionKey != 0) {
					pressedKeys |= 1L << actionKey;
					lastTick &= ~(1L << actionKey);
				}
				handleCheatKey(gameKey);
				if (isInputBlocked()) {
				} else if (tryAdvance()) {
				} else {
					if (actionKey != 0 && isActionQueued(actionKey)) {
					} else {
						queueKey(52);
					}
				}
			}
		}
	}

	public static final void onKeyReleased(int gameKey) {
		synchronized (lock) {
			if (gameKey == 0) {
				return;
			} else {
				lives = getEventCount();
				if (gameKey >= -127 && gameKey <= 127) {
					int b = (gameKey & 255) >> 3;
					int index = gameKey & 7;
					// A key whose bit is set here gets its release recorded in keyEdgeBits and is
					// cleared later by clearKeyEdges; any other key has its bit dropped at once.
					if ((keyPrevBits[b] & index) != 0) {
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
					// If this action's bit is set in endTime, the release is deferred into
					// lastTick and applied by clearKeyEdges after the frame, so the press is still
					// seen for one update.
					if ((endTime & 1L << actionKey) != 0L) {
						lastTick |= 1L << actionKey;
					} else {
						pressedKeys &= ~(1L << actionKey);
					}
				}
			}
		}
	}

	public static final int moveSelectionByTime(int current, int count, boolean wrap, int steps) {
		int delta;
		if ((delta = steps) != 0) {
			current += delta;
			// count is the number of items, so the index stays within 0..count-1. With 5 items,
			// stepping past 4 gives 0 when wrap is set and 4 otherwise.
			--count;
			if (current < 0) {
				current = wrap ? count : 0;
			}

			if (current > count) {
				current = wrap ? 0 : count;
			}

			// Input is cleared so that one press moves the selection only once.
			clearPressed();
			clearKeyBits();
		}
		return current;
	}

	public static final int moveSelectionByTime(int current, int count, boolean wrap) {
		return moveSelectionByTime(current, count, wrap, verticalAxis(currentTime_()));
	}

	public static final int mapKeyToAction(int gameKey) {
		if (gameKey == 0) {
			return 8;
		} else {
			int j = 0;
			// Soft keys carry no game action.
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
		if (gameKey == 42) {
			cheatCode = 0;
		} else if (gameKey == 35) {
			// Codes are compared as packed nibbles. Any other code runs nothing, and every '#'
			// ends the code.
			if (cheatCode == 2168) {
				activateCheatOne();
			} else if (cheatCode == 1927 && getCurrentLanguage() != null) {
				runSelfCheck();
			} else if (cheatCode == 872) {
				buildCharList();
			} else if (cheatCode == 13954) {
				++level;
			} else if (cheatCode == 13960) {
				--level;
			}

			cheatCode = -1;
		} else if (gameKey >= 48 && gameKey <= 57) {
			cheatCode <<= 4;
			cheatCode |= gameKey - 48;
		}
	}

	public static final void loadRecord(String recordName) {
		String storeName = new StringBuffer().append("vdsw").append(recordName).toString();
		try {
			RecordStore store;
			// openRecordStore with false throws when the store does not exist; the catch then
			// resets to defaults, as it does for an empty store or a failed read.
			if ((store = RecordStore.openRecordStore(storeName, false)) == null) {
				resetRecord(recordName);
			} else if (store.getNumRecords() == 0) {
				resetRecord(recordName);
			} else {
				// Record 1 is read into the shared data buffer, which must be large enough for it.
				store.getRecord(1, data, 0);
				parseRecord(recordName, data, 0);
				store.closeRecordStore();
			}
		} catch (Exception e) {
			resetRecord(recordName);
		}
	}

	public static final void saveRecord(String recordName) {
		String storeName;
		RecordStore store;
		try {
			int length = serializeRecord(recordName, data, 0);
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

	public static final int readChunkField(int vectorIndex, int recordIndex, int segmentIndex) {
		byte[] chunk = chunkData[vectorIndex];
		// Masked so that a flag word read as a negative short still counts as 0..65535.
		int vectorCount = chunkFlags[vectorIndex] & '\uffff';
		int fieldLen = chunkLengths[vectorIndex][segmentIndex];
		int baseOffset = computeChunkOffset(vectorIndex, vectorCount, segmentIndex);
		int segmentSize = fieldLen;
		// Segments are stored one after another, each holding one field per record. With segment
		// lengths {1, 2} and 10 records, segment 1 starts at 10, and record 3 of it is at 10 + 3*2
		// = 16.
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

	public static final void loadFontData() {
		int offset = 3;
		String path = "/dbmeta";
		readResource(resolvePath(path));
		// /dbmeta layout after 3 skipped bytes: two group counts; for each chunk, a segment count,
		// the segment lengths and a 16-bit flag word; then a 4-byte offset per chunk.
		coinCount = data[offset++] & 255;
		dynamicCount = data[offset++] & 255;
		int totalChunks = coinCount + dynamicCount;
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
		// Only the first group is loaded here. The second is loaded through loadChunks with
		// another type.
		loadChunks(0);
	}

	public static final void loadChunks(int requiredType) {
		int loadCount = requiredType == 0 ? coinCount : dynamicCount;
		int global = requiredType == 0 ? 0 : coinCount;
		String path = requiredType == 0 ? "/db" : "/dbgame";
		int offset = 4;
		int shouldLoadLocal = 0;
		for (int i = 0; i < loadCount; ++i) {
			int required = chunkOffsets[i];
			int needs = required == 0 || (required & requiredType) != 0 ? 1 : 0;
			if (chunkData[global + i] == null && needs != 0) {
				// The resource is read at most once per call, and only when the first chunk that
				// is needed but not yet loaded is found. The chunks before it are then skipped to
				// set the offset.
				if (shouldLoadLocal == 0) {
					shouldLoadLocal = 1;
					readResource(resolvePath(path));
					for (int skipIndex = 0; skipIndex < i; ++skipIndex) {
						int chunkSize = readUnsignedShort(data, offset);
						offset += 2;
						offset += chunkSize;
					}
				}
				// Each chunk in the resource is a 2-byte unsigned length followed by that many
				// bytes, starting at offset 4.
				int chunkSize = readUnsignedShort(data, offset);
				byte[] chunk = new byte[chunkSize];
				System.arraycopy(data, offset + 2, chunk, 0, chunkSize);
				chunkData[global + i] = chunk;
			} else if (needs == 0) {
				// Chunks not needed for this type are released. Chunks that are already loaded are
				// kept without rereading.
				chunkData[global + i] = null;
			}

			// Once the resource is open, every chunk is stepped over so that the offset stays on
			// the next chunk's length.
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
		// Example: 1.5 (6144) times 2.0 (8192) gives 12288, which is 3.0. The product is taken in
		// long to avoid overflow.
		return (int) ((long) a * (long) b >> 12);
	}

	public static final int fixedDiv(int a, int b) {
		// b of 0 throws ArithmeticException.
		return (int) (((long) a << 12) / b);
	}

	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception exception) {
			return null;
		}
	}

	public static final void drawAnchoredImage(Graphics g, Image image, int pivot_x, int pivot_y, int anchor,
			int transform) {
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();

		if ((anchor & 1) != 0) {
			// Centre anchors are turned into LEFT/TOP with the pivot moved by half the size.
			// Transforms above 3 draw the image turned a quarter, so width and height swap.
			anchor = anchor & -2 | 4;
			pivot_x -= (transform > 3 ? imgHeight : imgWidth) >> 1;
		}

		if ((anchor & 2) != 0) {
			anchor = anchor & -3 | 16;
			pivot_y -= (transform > 3 ? imgWidth : imgHeight) >> 1;
		}

		g.drawRegion(image, 0, 0, imgWidth, imgHeight, transform, pivot_x, pivot_y, anchor);
	}

	public static final void drawTiledImage(Graphics g, int x, int y, int tileWidth, int tileHeight, Image image,
			int tileIndex, int transform) {
		// The max keeps tilesPerRow at least 1 when the image is narrower than a tile. With a
		// 64-wide sheet and 16x16 tiles, tile 5 comes from (16, 16).
		int sheetWidth = max(tileWidth, image.getWidth());
		int imgHeight = image.getHeight();
		int tilesPerRow = sheetWidth / tileWidth;
		g.drawRegion(image, tileIndex % tilesPerRow * tileWidth, tileIndex / tilesPerRow * tileHeight % imgHeight,
				tileWidth, tileHeight, transform, x, y, 20);
	}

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
		// The first 4 bytes are a big-endian count, and per-entry alpha bytes start at offset 8.
		// Indices below the count use that alpha, index 0 otherwise is fully transparent, and all
		// other indices are opaque.
		if (alpha != null) {
			alphaCount = ((alpha[0] & 255) << 24) | ((alpha[1] & 255) << 16) | ((alpha[2] & 255) << 8)
					| (alpha[3] & 255);
		}

		boolean rotated;
		// For the quarter-turn transforms, rows and row width swap. createRgbImage swaps the
		// output size to match, and rgbBuffer must hold width*height entries.
		int rowWidth = (rotated = (transform & 3) == 1 || (transform & 3) == 3) ? height : width;
		int rows = rotated ? width : height;
		byte[] unpacked = identity(indices);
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

	public static void runGameLoop() {
		while (!isThreadStale(4)) {
            final long start = Stopwatch.nowMillis();
			AppTHQTemplate.processMenu();
            final long logicEnd = Stopwatch.nowMillis();
            canvas.renderFrame();
			int interval = (int) (logicEnd - start);
            // Waits frameDelay minus the logic time, but never less than 10 ms, counted from
            // logicEnd so render time falls inside the wait. For example, with frameDelay 60 and
            // 25 ms of logic, the loop waits until 35 ms after logicEnd.
            int targetInterval = max(10, frameDelay - interval);
			do {
				Thread.yield();
			} while (Stopwatch.nowMillis() - logicEnd < targetInterval);
		}
	}

	public static void showTitle() {
		startThread(4);
	}

	public static void showGame() {
		clearThread(4);
	}

	public static void showScores() {
		clearThread(4);
	}

	public static void paintFrame(Graphics gr, int w, int h) {
		{
			// While paused, no state update runs and input edges stay as they are, but the frame
			// is still drawn.
			if (!isPaused()) {
				tickMusic();
				updateState();
				// Runs after updateState so that a press and release within one frame are still
				// seen once by the game logic.
				clearKeyEdges();
			}

			drawBackground(gr, 0, 0, w, h);
			drawScreen(gr);
			isInputBlocked();

		}
	}
}
