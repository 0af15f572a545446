import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQTemplate extends MIDlet implements Runnable	{

	public static boolean running;
	public static AppTHQTemplate instance;
	public static int state;
	public static Graphics screenGraphics;
	public static int screenWidth;
	public static int screenHeight;
	private static final int[] workInts = new int[16];
	private static int[] slotValues = {0, 3, 0};
	private static int[] slotDefaults = {0, 3, 0};
	private static int[] slotIndices = {-1, -1, -1};
	private static final int[] lookupTable = new int[88];
	public static int[] counters;
	public static final byte[] dataBuffer;
	public static DataInputStream resourceStream;
	public static int outfitMask;
	public static int loadIndex;
	public static int selection;
	public static int[] forcedOutfits;
	private static boolean initialized;
	private static boolean enabled;

	// OUTFITS
	private static byte[][] outfits;
	private static byte[][] frames;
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
	private static Font[] fonts;

	public static String message;
	private static byte[] scratch;
	public static byte[][] textTables;
	public static short[] textOffsets;
	private static String pendingText;
	private static boolean paused;
	private static int tick;
	private static final Task[] tasks;
	private static Thread[] threads;
	public static final String[] labels;
	public static int cursor;
	private static boolean quitRequested;
	private static boolean suspended;
	private static boolean touched;
	private static boolean visible;
	private static boolean waiting;
	private static boolean exiting;
	public static int clipX;
	public static int clipY;
	public static int clipWidth;
	public static int clipHeight;
	private static boolean sleeping;

	public static final void drawOutfit(Graphics graphics, int outfit, int x, int y, int time) {
		drawOutfitData(graphics, outfit, outfits[outfit], x, y, time);
	}

	private static final boolean hasOutfit(int outfit) {
		if (outfits[outfit] != null) {
			return true;
		}
		return false;
	}

	public static final int getAnimationLength(int outfit) {
		return readUShort(outfits[outfit], 13);
	}

	public static final int getOutfitWidth(int outfit) {
		return readUShort(outfits[outfit], 8);
	}

	public static final int getOutfitHeight(int outfit) {
		return readUShort(outfits[outfit], 10);
	}

	public static final int getOffsetX(int outfit) {
		return readShort(outfits[outfit], 4);
	}

	public static final int getOffsetY(int outfit) {
		return readShort(outfits[outfit], 6);
	}

	public static final Image getFrameImage(int outfit, int frame) {
		int index = getFrameIndex(outfit, frame);
		return frameImages[index];
	}

	public static final void loadOutfits() {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(((Object) instance).getClass().getResourceAsStream(getResourceName("/outfits")))).skipBytes(3);
			frameTotal = stream.readUnsignedShort();
			frames = new byte[frameTotal][];
			frameUsed = new byte[frameTotal];
			frameImages = new Image[frameTotal];
			for (int i = 0; i < frameTotal; i++) {
				byte[] frame = new byte[6];
				// Only bytes 2 to 4 (mode and the big-endian source index) come from the file.
				// Bytes 0, 1 and 5 are filled in from the owning outfit's header below.
				readFully(stream, frame, 2, 3);
				frames[i] = frame;
			}
			int outfitCount = stream.readUnsignedShort();
			stream.readByte();
			for (int i = 0; i < outfitCount; i++) {
				byte[] header = new byte[13];
				readFully(stream, header, 0, 13);
				int stepCount = stream.readUnsignedShort();
				byte[] steps = new byte[6 * stepCount];
				readFully(stream, steps, 0, 6 * stepCount);
				int refCount;
				// Each frame ref is a 2-byte big-endian frame index.
				byte[] refs = new byte[(refCount = stream.readUnsignedShort()) << 1];
				readFully(stream, refs, 0, refCount << 1);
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
					// A frame shared by several outfits keeps the palette and special byte of the
					// last outfit that references it.
					frames[index][0] = header[0];
					frames[index][1] = header[1];
					frames[index][5] = header[12];
				}
			}
			int paletteCount;
			palettes = new byte[paletteCount = stream.readUnsignedShort()][];
			paletteExtras = new byte[paletteCount][];
			for (int i = 0; i < paletteCount; i++) {
				int size;
				byte[] colors = new byte[size = stream.readUnsignedShort() * 3];
				readFully(stream, colors, 0, size);
				palettes[i] = colors;
				int extraSize;
				if ((extraSize = stream.readUnsignedShort()) > 0) {
					byte[] extra = new byte[extraSize];
					readFully(stream, extra, 0, extraSize);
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
		for (int i = 0; i < frameTotal; i++) {
			if (frameUsed[i] == 0) {
				// Unused frames drop their images; only used frames without an image count as
				// missing.
				frameImages[i] = null;
			} else if (frameImages[i] == null) {
				missing++;
			}
		}
		loadIndex = 0;
		// Marks the first source image as still unread for loadNextFrame.
		sourcePending = true;
		return missing;
	}

	// Loads frames until one image was created; returns true once all frames are done
	public static final boolean loadPendingFrames() {
		// Stops after the first frame that actually produced an image, so loading can be spread
		// over several calls. Frames needing nothing only advance loadIndex.
		for (boolean loaded = false; loadIndex < frameTotal && !loaded; loaded = loadNextFrame()) {}
		if (loadIndex == frameTotal) {
			try {
				// Closing and nulling the stream makes the next pass reopen the images resource
				// from its start.
				resourceStream.close();
			} catch (Exception e) {}
			resourceStream = null;
			return true;
		}
		return false;
	}

	public static byte[] passThrough(byte[] data) {
		return data;
	}

	private static boolean loadNextFrame() {
		boolean loaded = false;
		try {
			if (resourceStream == null) {
				resourceStream = new DataInputStream(((Object) instance).getClass().getResourceAsStream(getResourceName("/images")));
				// Skips the 5-byte header of the image resource.
				resourceStream.skipBytes(5);
			}
			int source = getSourceIndex(loadIndex);
			// The image file stores source images one after another in frame order. On a source
			// change, the old source's size header and pixels must be consumed or skipped, or
			// every later read is misaligned.
			if (loadIndex != 0 && source != getSourceIndex(loadIndex - 1)) {
				// Clearing this stops canReuseSource from treating the previous source's pixels as
				// this frame's.
				sourceLoaded = false;
				// Skip the previous source image if it was never read
				if (sourcePending) {
					int size = readSourceSize();
					resourceStream.skipBytes(size);
				}
				sourcePending = true;
			}
			boolean reuse = canReuseSource(source, loadIndex);
			if (frameUsed[loadIndex] == 1 && frameImages[loadIndex] == null) {
				sourcePending = false;
				frameImages[loadIndex] = loadFrameImage(reuse);
				loaded = true;
			}
		} catch (Exception e) {}
		// loadIndex advances even when an exception was swallowed, so a failing frame is passed
		// over instead of retried forever.
		loadIndex++;
		return loaded;
	}

	private static boolean isForcedOutfit(int outfit) {
		if (forcedOutfits != null) {
			for (int i = forcedOutfits.length - 1; i >= 0; i--) {
				if (forcedOutfits[i] == outfit) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean isOutfitActive(int outfit) {
		// Active if present and either its mask bits overlap outfitMask or it is listed in
		// forcedOutfits.
		if (hasOutfit(outfit) && ((lookupValue(6, outfit, 0) & outfitMask) != 0 || isForcedOutfit(outfit))) {
			return true;
		}
		return false;
	}

	// True if the source pixels already read belong to this frame's source image
	private static boolean canReuseSource(int source, int frame) {
		// Reuse needs pixels read since the last source change, and an earlier frame of the same
		// source.
		if (sourceLoaded && frame > 0 && source == getSourceIndex(frame - 1)) {
			if (frameImages[frame - 1] != null) {
				return true;
			}
			return canReuseSource(source, frame - 1);
		}
		return false;
	}

	private static int getSourceIndex(int frame) {
		byte[] data;
		return ((data = frames[frame])[3] & 0xff) << 8 | data[4] & 0xff;
	}

	private static int getFrameRefCount(int outfit) {
		byte[] data = outfits[outfit];
		int offset = 15 + getAnimationLength(outfit) * 6;
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	private static int getFrameIndex(int outfit, int ref) {
		byte[] data = outfits[outfit];
		int countOffset = 15 + getAnimationLength(outfit) * 6;
		// The ref wraps modulo the outfit's ref count. With 3 refs, ref 4 reads entry 1. A ref
		// count of zero throws ArithmeticException.
		int offset = countOffset + 2 + (ref % ((data[countOffset] & 0xff) << 8 | data[countOffset + 1] & 0xff) << 1);
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	private static int readSourceSize() throws Exception {
		sourceWidth = resourceStream.readUnsignedShort();
		sourceHeight = resourceStream.readUnsignedShort();
		// Pixels are one byte each, so this is the byte count to read or skip.
		return sourceWidth * sourceHeight;
	}

	private static Image loadFrameImage(boolean reuse) throws Exception {
		Object o = null;
		Image image = buildFrameImage(reuse);
		// Counts every frame built this way, including null images.
		counters[1]++;
		return image;
	}

	private static final Image buildFrameImage(boolean reuse) throws Exception {
		byte[] frame;
		int palette = ((frame = frames[loadIndex])[0] & 0xff) << 8 | frame[1] & 0xff;
		int mode = frame[2] & 0xff;
		if (!reuse) {
			sourceWidth = resourceStream.readUnsignedShort();
			sourceHeight = resourceStream.readUnsignedShort();
			sourceLoaded = true;
			// sourcePixels aliases the shared dataBuffer, so anything that refills dataBuffer
			// overwrites the pixels that canReuseSource relies on. Width times height must also
			// fit in dataBuffer.
			sourcePixels = dataBuffer;
			readFully(resourceStream, sourcePixels, 0, sourceWidth * sourceHeight);
		}
		byte[] colors = palettes[palette];
		Object o = null;
		byte[] extra = paletteExtras[palette];
		Image image = null;
		// Frames of special outfits get a null image.
		if ((frame[5] & 0xff) <= 0) {
			image = createImage(sourcePixels, sourceWidth, sourceHeight, colors, extra, mode);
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
		// Outfits with a nonzero special byte never draw frame images.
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
		// Without steps, time itself is used as the frame ref and wraps in getFrameIndex.
		int frame = time;
		byte transform = 0;
		if (steps > 0) {
			// Each step is 6 bytes: frame ref, transform, dx, dy. With duration 10 and 4 steps,
			// time 57 gives step 1 at offset 21. Duration must be nonzero whenever steps > 0.
			int offset = 15 + time / stepDuration % steps * 6;
			transform = data[1 + offset];
			drawX += readShort(data, 2 + offset);
			drawY += readShort(data, 4 + offset);
			frame = data[0 + offset] & 0xff;
		}
		int tiled = 1;
		Image image = null;
		int extraX = 0;
		int extraY = 0;
		// True only when the ref list is at most 2 bytes, i.e. one frame ref. Only such outfits
		// can take the drawTiledImage path.
		if (data.length <= 15 + steps * 6 + 2 + 3) {
			int imageWidth = (image = getFrameImage(outfit, 0)).getWidth();
			int imageHeight = image.getHeight();
			// Tiling is skipped when width or height is 0, or when the image fits the box in
			// either orientation.
			if (width == 0 || height == 0 || imageWidth <= width && imageHeight <= height || imageHeight <= width && imageWidth <= height) {
				tiled = 0;
			}
		} else {
			tiled = 0;
		}
		if (tiled != 0) {
			// Applies the Graphics RIGHT/HCENTER and BOTTOM/VCENTER bits by hand to reach the
			// top-left corner. A centred width of 40 shifts drawX by 20.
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
		drawTransformed(graphics, frameImage, drawX, drawY, anchor, transform);
	}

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
		// Always the default font; the style byte here is 0.
		fonts[font] = Font.getFont(0, 0, 0);
	}

	public static final int drawString(int font, String text, int x, int y, int anchor) {
		return drawStringOn(font, screenGraphics, text, x, y, anchor);
	}

	public static final int drawTextRange(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor) {
		byte type;
		// Type 0 is a system font and type 1 a bitmap font. Any other type draws nothing and
		// returns 0.
		if ((type = fontDefs[font][0]) == 0) {
			return drawSystemText(font, graphics, text, start, length, x, y, anchor);
		}
		if (type == 1) {
			return drawBitmapText(font, graphics, text, start, length, x, y, anchor);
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
			return getBitmapCharWidth(font, c);
		}
		return 0;
	}

	public static final int getCharShift(int font, char c) {
		byte type;
		if ((type = fontDefs[font][0]) == 0) {
			return 0;
		}
		if (type == 1) {
			return getBitmapCharShift(font, c);
		}
		return 0;
	}

	public static final int getTextWidth(int font, Object text) {
		if (text instanceof String) {
			return getTextRangeWidth(font, text, 0, ((String) text).length());
		}
		return getTextRangeWidth(font, text, 0, ((char[]) text).length);
	}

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
			// A single trailing space is excluded from the width.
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
			// Spacing sits between chars: 5 chars with spacing 2 add 8.
			return width + spacing * (count - 1);
		}
		if (type == 1) {
			return getBitmapTextWidth(font, text, start, length);
		}
		return 0;
	}

	public static final int getBaseline(int font) {
		byte type;
		if ((type = fontDefs[font][0]) == 0) {
			return fonts[font].getBaselinePosition() + fontDefs[font][6];
		}
		if (type == 1) {
			return getBitmapBaseline(font);
		}
		return 0;
	}

	public static final int getFontHeight(int font) {
		byte type;
		if ((type = fontDefs[font][0]) == 0) {
			return fonts[font].getHeight();
		}
		if (type == 1) {
			return getBitmapHeight(font);
		}
		return 0;
	}

	public static final boolean hasMissingGlyphs(String text, int font) {
		int length = text.length();
		for (int i = 0; i < length; i++) {
			char c;
			// Markup chars, soft hyphen and zero-width space are never counted. A -2 from
			// findGlyph counts as missing.
			if ((c = text.charAt(i)) != '{' && c != '}' && c != '|' && c != '\u00ad'
					&& c != '\u200b' && findGlyph(font, c) == -2) {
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
		short size = readShort(dataBuffer, offset);
		offset += 2;
		// A size of 0 or less consumes only the 2 size bytes and leaves both tables unset for this
		// font.
		if (size > 0) {
			// Holds first, last and value start for up to 8 ranges, then count, lowest char and
			// highest char at 24 to 26. More than 8 ranges overflows the table.
			short[] table = new short[27];
			ranges[font] = table;
			values[font] = new byte[size];
			int position = 0;
			byte rangeCount = dataBuffer[offset++];
			for (int range = 0; range < rangeCount; range++) {
				short first = readShort(dataBuffer, offset);
				offset += 2;
				short last = readShort(dataBuffer, offset);
				offset += 2;
				int count = last - first + 1;
				System.arraycopy(dataBuffer, offset, values[font], position, count);
				offset += count;
				table[3 * range + 0] = (short) first;
				table[3 * range + 1] = (short) last;
				table[3 * range + 2] = (short) position;
				position += count;
			}
			table[24] = (short) rangeCount;
			table[25] = table[0];
			// Assumes ranges are stored in ascending order. For 'A'-'Z' then 'a'-'z', the entries
			// are (65,90,0), (97,122,26), then 2, 65, 122.
			table[26] = table[3 * (rangeCount - 1) + 1];
		}
		return offset;
	}

	public static final void loadFonts() {
		loadResource(getResourceName("/fnt"));
		int offset = 3;
		byte[] buffer = AppTHQTemplate.dataBuffer;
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
			int variantCount = getVariantCount();
			for (int variant = 0; variant < variantCount; variant++) {
				byte entries = readByte(AppTHQTemplate.dataBuffer, offset);
				offset++;
				for (int entry = 0; entry < entries; entry++) {
					// Only the current variant overrides glyph values; each entry is 4 bytes
					if (variant == getVariantIndex()) {
						char c = readChar(AppTHQTemplate.dataBuffer, offset);
						offset += 2;
						byte width = readByte(AppTHQTemplate.dataBuffer, offset);
						offset++;
						byte shift = readByte(AppTHQTemplate.dataBuffer, offset);
						offset++;
						int widthRange = findRange(glyphWidthRanges[font], c);
						// The value index is the range's start position plus c minus the range's
						// first char.
						glyphWidths[font][glyphWidthRanges[font][widthRange * 3 + 2] + c - glyphWidthRanges[font][widthRange * 3 + 0]] = width;
						int offsetRange = findRange(glyphOffsetRanges[font], c);
						glyphOffsets[font][glyphOffsetRanges[font][offsetRange * 3 + 2] + c - glyphOffsetRanges[font][offsetRange * 3 + 0]] = shift;
					} else {
						// Entries for other variants are still skipped, 4 bytes each, to keep
						// offset aligned.
						offset += 4;
					}
				}
			}
		}
		byte fontCount;
		fontExtraRanges = new short[fontCount = AppTHQTemplate.dataBuffer[offset++]][];
		fontExtras = new byte[fontCount][];
		for (int font = 0; font < fontCount; font++) {
			offset += 2;
			short size = readShort(AppTHQTemplate.dataBuffer, offset);
			offset += 2;
			fontDefs[font] = new byte[size];
			System.arraycopy(AppTHQTemplate.dataBuffer, offset, fontDefs[font], 0, size);
			offset += size;
			// Only bitmap fonts with byte 12 equal to 1 carry an extra glyph table.
			if (fontDefs[font][0] == 1 && fontDefs[font][12] == 1) {
				offset = readGlyphTable(font, fontExtras, fontExtraRanges, offset);
			}
		}
		// All 8 fontDefs entries must be set here.
		for (int font = 0; font < 8; font++) {
			if (fontDefs[font][0] == 0) {
				byte style = fontDefs[font][1];
				// The masks pick the MIDP face bits (32, 64), style bits (1, 2, 4) and size bits
				// (8, 16) straight out of the style byte.
				fonts[font] = Font.getFont(style & 0x60, style & 7, style & 0x18);
			}
		}
	}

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
			// MIDP text drawing rejects VCENTER, so it is swapped for TOP and y is raised by half
			// the font height. Height 14 gives y - 7.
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
			// Subtracts the spacing added after the last char, matching the count - 1 gaps in
			// getTextRangeWidth.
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

	private static final int readWordAt10(byte[] data) {
		// Little-endian: bytes 0x34, 0x12 give 0x1234.
		return 0xff & data[10] | 0xff00 & data[11] << 8;
	}

	private static final int readWordAt7(byte[] data) {
		return 0xff & data[7] | 0xff00 & data[8] << 8;
	}
}
