package danger.audio;

/**
 * The simulator's stand-in for the sound chip's ringtone readers: reads the title and the playing
 * time of a text (RTTTL style, "title:d=4,o=5,b=63:8c6,8p,...") or SMS (smart messaging binary)
 * ringtone. Nothing is played, so pitches are skipped.
 */
class SimRingtones
{
	/** title and length in microseconds of a ringtone read */
	static class Result
	{
		String title;
		long lengthUs;
	}

	/** smart messaging tempo codes, in beats per minute */
	private static final int[] SMS_TEMPO = {
		25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
		160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900
	};

	/** smart messaging command ids (7 bits) */
	private static final int CMD_UNICODE = 0x22;
	private static final int CMD_RINGING_TONE = 0x25;
	private static final int CMD_SOUND = 0x1d;

	/** smart messaging song types (3 bits) */
	private static final int SONG_BASIC = 1;
	private static final int SONG_TEMPORARY = 2;

	/**
	 * reads a text ringtone: title, then defaults (d duration, o octave, b tempo), then the
	 * notes; null if it is not one
	 */
	static Result readText(String text)
	{
		int first = text.indexOf(':');
		int second = (first < 0) ? -1 : text.indexOf(':', first + 1);
		if (second < 0)
			return null;
		Result r = new Result();
		r.title = text.substring(0, first).trim();

		int duration = 4;
		int bpm = 63;
		String[] defaults = text.substring(first + 1, second).split(",");
		for (int i = 0; i < defaults.length; i++) {
			String d = defaults[i].trim().toLowerCase();
			try {
				if (d.startsWith("d="))
					duration = Integer.parseInt(d.substring(2).trim());
				else if (d.startsWith("b="))
					bpm = Integer.parseInt(d.substring(2).trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (duration <= 0 || bpm <= 0)
			return null;

		String[] notes = text.substring(second + 1).split(",");
		for (int i = 0; i < notes.length; i++) {
			String n = notes[i].trim().toLowerCase();
			if (n.length() == 0)
				continue;
			int at = 0;
			while (at < n.length() && Character.isDigit(n.charAt(at)))
				at++;
			int noteDuration = (at > 0) ? Integer.parseInt(n.substring(0, at)) : duration;
			if (noteDuration <= 0 || at >= n.length() || "abcdefghp".indexOf(n.charAt(at)) < 0)
				return null;
			// a whole note is four beats
			long us = 4L * 60000000L / bpm / noteDuration;
			if (n.indexOf('.') >= 0)
				us += us / 2;
			r.lengthUs += us;
		}
		return r;
	}

	/** reads an SMS ringtone given as hex digits; null if it is not one */
	static Result readSMS(byte[] data)
	{
		Bits bits = new Bits(data);
		try {
			Result r = new Result();
			int commands = bits.read(8);
			boolean unicode = false;
			for (int c = 0; c < commands; c++) {
				int command = bits.read(7);
				if (command == CMD_RINGING_TONE || command == CMD_UNICODE) {
					if (command == CMD_UNICODE)
						unicode = true;
					bits.align();
				} else if (command == CMD_SOUND) {
					readSong(bits, r, unicode);
					return r;
				} else {
					return null;
				}
			}
			return null;
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	private static void readSong(Bits bits, Result r, boolean unicode)
	{
		int type = bits.read(3);
		if (type != SONG_BASIC && type != SONG_TEMPORARY)
			throw new ArrayIndexOutOfBoundsException("song type " + type);
		StringBuffer title = new StringBuffer();
		if (type == SONG_BASIC) {
			int length = bits.read(4);
			for (int i = 0; i < length; i++)
				title.append((char) bits.read(unicode ? 16 : 8));
		}
		r.title = title.toString();

		int bpm = 63;
		long[] patterns = new long[4];
		int count = bits.read(8);
		for (int p = 0; p < count; p++) {
			if (bits.read(3) != 0)
				throw new ArrayIndexOutOfBoundsException("pattern header");
			int id = bits.read(2);
			int loops = bits.read(4);
			int instructions = bits.read(8);
			if (instructions > 0) {
				long us = 0;
				for (int i = 0; i < instructions; i++) {
					switch (bits.read(3)) {
					case 1: // note: value, duration, duration specifier
						bits.read(4);
						int duration = bits.read(3);
						int specifier = bits.read(2);
						long noteUs = 4L * 60000000L / bpm >> duration;
						if (specifier == 1)
							noteUs = noteUs * 3 / 2;
						else if (specifier == 2)
							noteUs = noteUs * 7 / 4;
						else if (specifier == 3)
							noteUs = noteUs * 2 / 3;
						us += noteUs;
						break;
					case 2: // scale
					case 3: // style
						bits.read(2);
						break;
					case 4: // tempo
						bpm = SMS_TEMPO[bits.read(5)];
						break;
					case 5: // volume
						bits.read(4);
						break;
					default:
						throw new ArrayIndexOutOfBoundsException("instruction");
					}
				}
				patterns[id] = us;
			}
			// loop value 15 means for ever; the tone's own looping covers that, so it plays once
			r.lengthUs += patterns[id] * (1 + ((loops == 15) ? 0 : loops));
		}
	}

	/** reads a byte array a given number of bits at a time, high bit first */
	private static class Bits
	{
		Bits(byte[] data)
		{
			mData = data;
		}

		int read(int count)
		{
			int value = 0;
			for (int i = 0; i < count; i++) {
				int bit = (mData[mPos >> 3] >> (7 - (mPos & 7))) & 1;
				value = (value << 1) | bit;
				mPos++;
			}
			return value;
		}

		void align()
		{
			mPos = (mPos + 7) & ~7;
		}

		private final byte[] mData;
		private int mPos;
	}
}
