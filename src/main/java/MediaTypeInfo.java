/**
 * An immutable description of one audio entry, with its id, volume channel, priority, streaming
 * flag, source slot and record offset all fixed at construction. The private format code is only
 * exposed as a MIME type through getMimeType().
 */
public final class MediaTypeInfo {

	public final int id;
	public final int volumeChannel;
	private final int formatCode;
	public final boolean streaming;
	public final int priority;
	public final int sourceSlot;
	public final int recordOffset;

	public MediaTypeInfo(int id, int volumeChannel, int formatCode, int priority, boolean streaming, int sourceSlot,
			int recordOffset) {
		this.id = id;
		this.volumeChannel = volumeChannel;
		this.formatCode = formatCode;
		this.streaming = streaming;
		this.priority = priority;
		this.sourceSlot = sourceSlot;
		this.recordOffset = recordOffset;
	}

	// 1 = MIDI, 2 = WAV, 3 = MP3, anything else = null
	public final String getMimeType() {
		switch (formatCode) {
		case 1: {
			return "audio/midi";
		}
		case 2: {
			return "audio/x-wav";
		}
		case 3: {
			return "audio/mpeg";
		}
		}
		// Codes outside 1..3, such as 0 or 4, reach this line.
		return null;
	}
}
