/*
 * Stores a tone's settings and audio content in one flat byte array. Fixed 4-byte integer slots
 * come first, followed by the audio bytes, the name, the group name and the product ID, each
 * preceded by its own length slot. getFieldOffset computes every position, walking back through
 * the stored lengths for the variable fields, and the getters and setters read or write ints at
 * those offsets through ByteArray. writeBytes rebuilds the array to replace variable content, so
 * each setter must write the content before updating its length slot. createTone turns the stored
 * values into a Tone, while toByteArray and setByteArray move the whole record in and out as raw
 * bytes.
 */
package danger.audio;

import danger.internal.Date;
import danger.util.ByteArray;
import danger.util.DEBUG;
import danger.util.StringUtils;

/** A single stored <code>Tone</code> record. <br>
 * The record is kept as a byte array of sequential fields, described by
 * the <tt>Field</tt> indices.
 */
public class ToneRecordStore implements Cloneable
{
	/**
	 * pDefault writes this value into slot 0, and setByteArray rejects input whose slot 0 holds
	 * any other value.
	 */
	private final static int   FIELD_STRUCTURE_VERSION = 1;

	/**
	 * Initial length of a new tone store record (in bytes)
	 */
	private static final int MIN_CREATION_SIZE = 100;

	/**
	 * The bytes of the record. It may be reallocated
	 */
	private byte[]				mData;

	/**
	 * Runtime identifier of this record
	 */
	private int					mRuntimeID;

	/**
	 * A collection of tone audio content types for use with
	 * <code>ToneRecordStore</code>.
	 */
	public interface Type
	{
		int INVALID = -1;
		int UNKNOWN = 0;
		int MIDI = 1;
		int RMF = 2;
		int WAV = 3;
		int AIF = 4;
		int RTX = 5;
		int NRT = 6;
	}

	// Define the values for fields in a stored tone record.
	private interface Field
	{
		/**
		 * Indices 0 through 19 are fixed 4-byte slots at byte offset index * 4; for example
		 * DATA_TYPE (17) sits at byte 68 and DATA starts at byte 76.
		 */
		int STRUCTURE_VERSION = 0;
		int TONE_ORIGIN = 1;
		int DATE_CREATED = 2;
		int TONE_ROUTE_BUS = 3;
		int TONE_VOLUME = 4;
		int TONE_PRIORITY = 5;
		int TONE_CLASS = 6;
		int TONE_FILTER = 7;
		int TONE_RESOURCE_ID = 8;
		int TONE_LOOP = 9;
		int TONE_TEMPO = 10;
		int TONE_TRANSPOSE = 11;
		int TONE_RIGHTS = 12;
		int UNUSED0 = 13;
		int UNUSED1 = 14;
		int UNUSED2 = 15;
		int UNUSED3 = 16;

		// The start of additional fields
		int DATA_TYPE = 17;
		/**
		 * Each length slot's index is one less than its content's index (DATA_SIZE/DATA,
		 * NAME_LENGTH/NAME, GROUP_NAME_LENGTH/GROUP_NAME, PRODUCT_ID_LENGTH/PRODUCT_ID), and
		 * writeBytes relies on this pairing to find the old length.
		 */
		int DATA_SIZE = 18;
		int DATA = 19;
		int NAME_LENGTH = 20;
		int NAME = 21;
		int GROUP_NAME_LENGTH = 22;
		int GROUP_NAME = 23;
		int PRODUCT_ID_LENGTH = 24;
		int PRODUCT_ID = 25;
		/**
		 * LAST equals PRODUCT_ID, so nothing is stored after the product ID bytes.
		 */
		int LAST = 25;
	}

	void pDefault()
	{
		// All 100 bytes start at zero, so every length slot reads 0 and every variable field is
		// empty: NAME_LENGTH at 76, NAME and GROUP_NAME_LENGTH at 80, GROUP_NAME and
		// PRODUCT_ID_LENGTH at 84, PRODUCT_ID at 88, all inside the array.
		mData = new byte[MIN_CREATION_SIZE];
		setDateCreated(new Date());
		// The version stamp lets a record saved through toByteArray pass setByteArray's check
		// later.
		setStructureVersion();
		// Start with a known, invalid data type
		setAudioDataType(ToneRecordStore.Type.INVALID);

		// The runtime ID lives outside mData, so toByteArray does not carry it, while clone copies
		// it along with the other fields.
		mRuntimeID = 0;
	}

	public Object clone()
	{
		try
		{
			// The copy gets its own mData array, so changes to one record do not affect the other.
			ToneRecordStore copy = (ToneRecordStore) super.clone();
			copy.mData = mData.clone();
			return copy;
		} catch(CloneNotSupportedException _cne)
		{
			// super.clone cannot throw here because the class implements Cloneable.
			throw new RuntimeException();
		}
	}

	public ToneRecordStore()
	{
		pDefault();
	}

	public ToneRecordStore(byte[] recordData)
	{
		this();

		// setByteArray has already replaced mData when the version check fails, so pDefault
		// rebuilds a fresh default record in place of the rejected bytes.
		if (!setByteArray(recordData)) pDefault();
	}

	public ToneRecordStore(byte[] audioData, int encoding)
	{
		this();
		// The array's length is read here, so a null audioData throws NullPointerException.
		setAudioData(audioData, audioData.length, encoding);
	}

	boolean setByteArray(byte[] recordData)
	{
		boolean success = false;

		if (recordData != null)
		{
			// The input is copied, so later changes to the caller's array do not reach this
			// record.
			mData = new byte[recordData.length];

			System.arraycopy(recordData, 0, mData, 0, recordData.length);

			int version = getStructureVersion();
			if (version != FIELD_STRUCTURE_VERSION)
				DEBUG.p("AUDIO::ToneRecordStore structure invalid version");
			else
				success = true;
		}
		else
			DEBUG.p("AUDIO::ToneRecordStore null data");

		return success;
	}

	void setAudioData(byte[] content, int length, int type)
	{
		// The content goes in first while DATA_SIZE still holds the old length, because writeBytes
		// needs that length to cut out the previous audio. Storing the new size afterwards is what
		// moves every later field's offset.
		writeBytes(ToneRecordStore.Field.DATA, content, length);
		setAudioDataSize(length);
		setAudioDataType(type);
	}

	public int getAudioDataType()
	{
		return (ByteArray.readInt(mData, getFieldOffset(Field.DATA_TYPE)));
	}

	void setAudioDataType(int type)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.DATA_TYPE), type);
	}

	public int size()
	{
		return mData.length;
	}

	public int getAudioDataSize()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.DATA_SIZE));
	}

	private final void setAudioDataSize(int length)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.DATA_SIZE), length);
	}

	byte[] toByteArray()
	{
		// The caller gets a copy, so it cannot alter mData through the result.
		byte[] copy = new byte[mData.length];
		System.arraycopy(mData, 0, copy, 0, mData.length);

		return copy;
	}

	public byte[] getAudioData()
	{
		int offset = getFieldOffset(Field.DATA_SIZE);
		int dataSize = ByteArray.readInt(mData, offset);
		offset = getFieldOffset(Field.DATA);

		// The stored size bounds the copy, and a size that runs past the end of mData makes
		// arraycopy throw.
		return readBytes(offset, dataSize);
	}

	/**
	 * Sets the runtime identifier for the tone record store this
	 * represents.
	 */
	public void setRuntimeID(int runtimeID)
	{
		mRuntimeID = runtimeID;
	}

	public int getRuntimeID()
	{
		return mRuntimeID;
	}

	public Tone createTone()
	{
		Tone tone = null;

		// Only MIDI, RMF, WAV, AIF and NRT produce a Tone; any other stored type, including the
		// INVALID of a default record, returns null.
		switch (getAudioDataType())
		{
			case Type.MIDI:
			case Type.RMF:
			case Type.WAV:
			case Type.AIF:
				tone = new Tone(getAudioData(), getToneResourceID(), false,
					getToneLooped(), getTonePriority(), getToneVolume(),
					getToneFilter(), getToneClass(), getName(), getGroupName());
				break;

			// For NRT the stored bytes are passed to Tone as a hexadecimal string built by
			// StringUtils.bytesToHexString rather than as raw bytes.
			case Type.NRT:
				tone = new Tone(false, getToneResourceID(), StringUtils
					.bytesToHexString(getAudioData()), false, getToneLooped(),
					getTonePriority(), getToneVolume(), getToneFilter(),
					getToneClass(), getName(), getGroupName());
				break;
		}

		if (tone != null)
		{
			// Extended parameters of the tone that are not passed to the
			// constructor
			tone.setProductID(getProductID());
			// The stored volume is also set as the tone's default volume.
			tone.setDefaultVolume(getToneVolume());
			tone.setOrigin(getToneOrigin());
			tone.setRoute(getToneRoute());
			tone.setRights(getToneRights());
		}

		return tone;
	}

	public int getNameLength()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.NAME_LENGTH));
	}

	private final void setNameLength(int length)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.NAME_LENGTH), length);
	}

	public void setName(String name)
	{
		// Example: on a default record with no audio, setName("Ring") grows mData from 100 to 104
		// bytes, inserts the 4 bytes at 80 and shifts the rest by 4. It then writes 4 at 76, which
		// moves GROUP_NAME_LENGTH to 84.
		writeString(Field.NAME, name);
		// The stored length is the byte count from getBytes, not the character count, so it
		// matches exactly what writeString inserted even when a character takes several bytes.
		setNameLength(pGetStringLength(name));
	}

	public String getName()
	{
		// The result is null if the stored length runs past the array, because readString catches
		// the out-of-range error.
		return readString(getFieldOffset(Field.NAME), getNameLength());
	}

	public int getGroupNameLength()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.GROUP_NAME_LENGTH));
	}

	private final void setGroupNameLength(int length)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.GROUP_NAME_LENGTH), length);
	}

	public void setGroupName(String name)
	{
		writeString(Field.GROUP_NAME, name);
		setGroupNameLength(pGetStringLength(name));
	}

	public String getGroupName()
	{
		return readString(getFieldOffset(Field.GROUP_NAME),
			getGroupNameLength());
	}

	public int getProductIDLength()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.PRODUCT_ID_LENGTH));
	}

	private final void setProductIDLength(int length)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.PRODUCT_ID_LENGTH), length);
	}

	public void setProductID(String productID)
	{
		writeString(Field.PRODUCT_ID, productID);
		setProductIDLength(pGetStringLength(productID));
	}

	public String getProductID()
	{
		return readString(getFieldOffset(Field.PRODUCT_ID),
			getProductIDLength());
	}

	public Date getDateCreated()
	{
		// The date is kept as the int returned by getUnixTimeGMT and rebuilt with new Date(int).
		int time = ByteArray.readInt(mData, getFieldOffset(Field.DATE_CREATED));
		return (new Date(time));
	}

	void setDateCreated(Date date)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.DATE_CREATED), date.getUnixTimeGMT());
	}

	/**
	 * Routines use for debugging tone record
	 */
	public void dumpRecord()
	{
		DEBUG.p("--- Dumping ToneStoreRecord");
		DEBUG.p(new StringBuffer("Date: ").append(getDateCreated().getUnixTimeGMT())
			.append(" at offset ").append(getFieldOffset(Field.DATE_CREATED)).toString());
		DEBUG.p(new StringBuffer("Type: ").append(getAudioDataType()).append(" at offset ")
			.append(getFieldOffset(Field.DATA_TYPE)).toString());
		DEBUG.p(new StringBuffer("Data size: ").append(getAudioDataSize()).append(" at offset ")
			.append(getFieldOffset(Field.DATA_SIZE)).toString());
		DEBUG.p(new StringBuffer("Name size: ").append(getNameLength()).append(" at offset ")
			.append(getFieldOffset(Field.NAME_LENGTH)).toString());
		DEBUG.p(new StringBuffer("Name:").append(getName()).toString());
		DEBUG.p("Data:");
		DEBUG.hexDump(getAudioData(), 0, false, true);
		DEBUG.p("--- End");
	}

	void setToneOrigin(int origin)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_ORIGIN), origin);
	}

	int getToneOrigin()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.TONE_ORIGIN));
	}

	private final int getStructureVersion()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.STRUCTURE_VERSION));
	}

	private final void setStructureVersion()
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.STRUCTURE_VERSION), FIELD_STRUCTURE_VERSION);
	}

	int getToneVolume()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.TONE_VOLUME));
	}

	void setToneVolume(int volume)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_VOLUME), volume);
	}

	int getToneClass()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.TONE_CLASS));
	}

	void setToneClass(int toneClass)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_CLASS), toneClass);
	}

	int getToneFilter()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.TONE_FILTER));
	}

	void setToneFilter(int filter)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_FILTER), filter);
	}

	public int getToneRoute()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.TONE_ROUTE_BUS));
	}

	public void setToneRoute(int route)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_ROUTE_BUS), route);
	}

	int getTonePriority()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.TONE_PRIORITY));
	}

	void setTonePriority(int priority)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_PRIORITY), priority);
	}

	int getToneResourceID()
	{
		return (ByteArray.readInt(mData, getFieldOffset(Field.TONE_RESOURCE_ID)));
	}

	void setToneResourceID(int rid)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_RESOURCE_ID), rid);
	}

	int getToneTranspose()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.TONE_TRANSPOSE));
	}

	void setToneTranspose(int transpose)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_TRANSPOSE), transpose);
	}

	int getToneTempo()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.TONE_TEMPO));
	}

	void setToneTempo(int tempo)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_TEMPO), tempo);
	}

	boolean getToneLooped()
	{
		boolean dwZero;
		// Any nonzero value counts as looped, while setToneLooped writes only 1 or 0.
		dwZero = (ByteArray.readInt(mData, getFieldOffset(Field.TONE_LOOP)) == 0 ? true : false);
		return (!dwZero);
	}

	public void setToneRights(int rights)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_RIGHTS), rights);
	}

	public int getToneRights()
	{
		return ByteArray.readInt(mData, getFieldOffset(Field.TONE_RIGHTS));
	}

	void setToneLooped(boolean loop)
	{
		ByteArray.writeInt(mData, getFieldOffset(Field.TONE_LOOP), (loop) ? 1 : 0);
	}

	private final int getFieldOffset(int field)
	{
		// For an index outside 0..25, -1 is logged and returned.
		int offset = -1;

		switch (field)
		{
			case Field.STRUCTURE_VERSION:
			case Field.TONE_ORIGIN:
			case Field.DATE_CREATED:
			case Field.TONE_ROUTE_BUS:
			case Field.TONE_VOLUME:
			case Field.TONE_PRIORITY:
			case Field.TONE_CLASS:
			case Field.TONE_FILTER:
			case Field.TONE_RESOURCE_ID:
			case Field.TONE_LOOP:
			case Field.TONE_TEMPO:
			case Field.TONE_TRANSPOSE:
			case Field.TONE_RIGHTS:
			case Field.UNUSED0:
			case Field.UNUSED1:
			case Field.UNUSED2:
			case Field.UNUSED3:
			case Field.DATA_TYPE:
			case Field.DATA_SIZE:
			case Field.DATA:
				// Fixed slots are 4 bytes each, so TONE_RIGHTS (12), for example, lands at byte
				// 48.
				offset = field * 4;
				break;

			case Field.NAME_LENGTH: // 20
				// The name's length slot follows the audio bytes, so its offset is 76 plus the
				// stored audio size; with 10 audio bytes it is 86.
				int dataSize = ByteArray.readInt(mData, getFieldOffset(Field.DATA_SIZE));
				offset = getFieldOffset(Field.DATA) + dataSize;
				break;

			case Field.NAME:
				// Each content field starts 4 bytes after its length slot.
				offset = getFieldOffset(Field.NAME_LENGTH) + 4;
				break;

			case Field.GROUP_NAME_LENGTH: // 22
				int nameLen = ByteArray.readInt(mData, getFieldOffset(Field.NAME_LENGTH));
				// Later offsets are recomputed recursively from every earlier stored length on
				// each call, so a wrong length in one slot shifts every field after it.
				offset = getFieldOffset(Field.NAME) + nameLen;
				break;

			case Field.GROUP_NAME: // 23
				offset = getFieldOffset(Field.GROUP_NAME_LENGTH) + 4;
				break;

			case Field.PRODUCT_ID_LENGTH: // 24
				nameLen = ByteArray.readInt(mData, getFieldOffset(Field.GROUP_NAME_LENGTH));
				offset = getFieldOffset(Field.GROUP_NAME) + nameLen;
				break;

			case Field.PRODUCT_ID: // 25
				offset = getFieldOffset(Field.PRODUCT_ID_LENGTH) + 4;
				break;

			default:
				DEBUG.p(new StringBuffer("AUDIO::ToneRecordStore.GetFieldOffset invalid field ")
					.append(field).toString());
		}

		return offset;
	}

	private final byte[] readBytes(int offset, int length)
	{
		byte[] out = new byte[length];
		System.arraycopy(mData, offset, out, 0, length);

		return out;
	}

	private final void writeBytes(int field, byte[] data)
	{
		writeBytes(field, data, data.length);
	}

	private final void writeBytes(int field, byte[] data, int len)
	{
		// The length slot at index field - 1 gives how many old bytes are to be replaced.
		int offset = getFieldOffset(field - 1);
		int origLength = ByteArray.readInt(mData, offset);
		// The new size is the old size plus the change in length; for example, replacing 10 audio
		// bytes with 4 shrinks a 110-byte record to 104.
		byte[] myData = new byte[mData.length + (len - origLength)];

		offset = getFieldOffset(field);
		try
		{
			// Copy up to offset
			System.arraycopy(mData, 0, myData, 0, offset);

			// Copy len amount of new data in
			System.arraycopy(data, 0, myData, offset, len);

			// Copy remainder
			System.arraycopy(mData, offset + origLength, myData, offset + len,
				mData.length - (offset + origLength));
		} catch(ArrayIndexOutOfBoundsException aioobe)
		{
			DEBUG.p("## Caught ArrayIndexOutOfBoundsException in ToneRecordStore.writeBytes()");
			aioobe.printStackTrace();
		}
		mData = myData;
	}

	private final String readString(int offset, int length)
	{
		String result = null;
		try
		{
			// Bytes are decoded with the platform default charset, matching the getBytes call in
			// writeString.
			result = new String(mData, offset, length);
		} catch(ArrayIndexOutOfBoundsException e)
		{
			DEBUG.p("ToneRecordStore.ReadString - ArrayIndexOutOfBoundsException");
		}
		return result;
	}

	private final void writeString(int field, String str)
	{
		writeBytes(field, str.getBytes());
	}

	private final int pGetStringLength(String str)
	{
		return str.getBytes().length;
	}
}
