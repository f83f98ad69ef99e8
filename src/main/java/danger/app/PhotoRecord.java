package danger.app;

import danger.internal.BitmapIDs;
import danger.internal.Date;
import danger.io.ObjectFormatException;
import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.io.SyncObject;
import danger.system.Bitmaps;
import danger.ui.Bitmap;
import danger.util.ByteArray;
import danger.util.DEBUG;

import java.io.IOException;

/**
 * Wrapper class for a range of bytes that is interpreted
 * as a record about a snapshot which has been saved to
 * the ObjectStore. Besides the snapshot information
 * (date created, width, height, rawBitmapData, name) the
 * byte range holds sync information, such as a UID, device
 * last mod time, etc.
 */

public class PhotoRecord extends SyncObject 
								   implements Storable, BitmapIDs {
	// Valid raw data types
	public static final int RAW_DATA_TYPE = 1;
	public static final int JPEGDATA_TYPE = 2;
	public static final int STRING_DATA_TYPE = 3;

	public final static int MAX_NAME_LENGTH = 32;

	// Offset positions of each piece
	// of information in the byte array pointed
	// to by mdata
	// Positions start at zero and are 4 bytes long
	private static final int UID_FIELD = 0;
	/**
	 * The three sync fields sit first so the superclass sync state can be mirrored into the buffer
	 * at fixed offsets 0, 4 and 8.
	 */
	private static final int DEVICE_LAST_MOD_FIELD = 1;
	private static final int SERVICE_LAST_MOD_FIELD = 2;

	private static final int DATE_CREATED_FIELD = 3;
	private static final int WIDTH_FIELD = 4;
	private static final int HEIGHT_FIELD = 5;

	private static final int DATA_TYPE_FIELD = 6;
	private static final int DATA_SIZE_FIELD = 7;
	/**
	 * DATA_FIELD's offset (32) is where the variable-length bitmap bytes start; every field after
	 * it is found by reading DATA_SIZE_FIELD first.
	 */
	private static final int DATA_FIELD = 8;

	private static final int NAME_LENGTH_FIELD = 9;
	/**
	 * NAME_FIELD follows the 4-byte name length; with 10 data bytes it starts at 32 + 10 + 4 = 46.
	 */
	private static final int NAME_FIELD = 10;

	// Used to generate temporary names for records
	public static int sNameID = 1;

	private static Bitmap sLoadingBitmap = null;
	private static ImageDecoderThread sImageDecoder = null;

	static {
		// Load misc bitmaps necessary for handing
		// decoded bitmaps
		sLoadingBitmap = Bitmap.convertToScreenColorSpace(Bitmaps.get(ID_PHOTO_BROWSER_LOADING));
		sImageDecoder = new ImageDecoderThread();
	}

	/*
	 * Local instance data
	 */
	private byte[] mData; // data associated with this record
	private boolean mSyncWithObjectStore; // automatically sync changes?
	private Bitmap mDecodedBitmap; // thumb-nail sized decoded image

	public void update(SyncObject object) {
		try {
			super.update(object);
			// Refresh all the data
			setDeviceLastMod(mDeviceLastMod);
			setServiceLastMod(mServiceLastMod);
			PhotoRecord updatedRecord = (PhotoRecord)object;
			if (getName().compareTo(updatedRecord.getName()) != 0) {
				// The name changed
				setName(updatedRecord.getName());
				PhotoGallery.instance().notifyRecordChanged(this);
			}
		} catch (Exception e) {
			DEBUG.p("PhotoRecord.Update() caught exception: " + e);
			e.printStackTrace();
		}
	}


	/**
	 * Overidden updateUid() so we get the new
	 * UID from SyncObject.updateUid() and then
	 * store that to our local copy
	 */

	public void updateUID(int newUid) {
		int oldUid = mUID;
		super.updateUID(newUid);
		// Reads mUID after the superclass call so the buffer gets the new value, and oldUid is
		// captured first so the gallery can map old to new.
		setUid(mUID);
		PhotoGallery.instance().notifyRecordUidChanged(oldUid,mUID);

	}

	/**
	 * Synchronize our local copy of the device mod field
	 * too
	 */
	public void touchDeviceMod() {
		super.touchDeviceMod();
		setDeviceLastMod(mDeviceLastMod);
	}

	/**
	 * Writes our persistent data to the stream
	 */
	public void writeToStream(ObjectOutputStream stream) throws IOException {
		super.writeToStream(stream);
		stream.writeInt(getDateCreated().getUnixTimeGMT());
		stream.writeInt(getHeight());
		stream.writeInt(getWidth());
		stream.writeInt(getRawBitmapDataType());

		stream.writeString(getName());
		stream.writeBinary(getRawBitmapData());
	}

	public void readFromStream(ObjectInputStream stream, int classVersion) throws IOException,	ObjectFormatException {
		super.readFromStream(stream,classVersion);
		// The superclass read fills the sync fields; they are then written into mData before any
		// variable-length field is touched.
		setUid(mUID);
		setDeviceLastMod(mDeviceLastMod);
		setServiceLastMod(mServiceLastMod);

		int dateCreated = stream.readInt();
		setDateCreated(new Date(dateCreated));
		setHeight(stream.readInt());
		SetWidth(stream.readInt());

		int dataType = stream.readInt();
		// The type is set before the name, because setName picks the extension from it.
		setRawBitmapDataType(dataType);

		// Read in and set the name
		String name = stream.readString();
		setName(name);

		// Read in and set the raw bitmap data
		byte[] rawData = stream.readBinary();
		// Written last, after the name: writeBytes shifts everything after the data field, so the
		// name moves along with it.
		setRawBitmapData(rawData,rawData.length,dataType);
	}

	public int getClassID() { return 62; }
	public int getClassVersion() { return PhotoGallery.getProtocolVersion(); }

	public PhotoRecord(byte[] data) {
		mData = data;
		mSyncWithObjectStore = true;
		mUID = getUid();
		mDeviceLastMod = getDeviceLastMod();
		mServiceLastMod = getServiceLastMod();
	}

	public PhotoRecord(byte[] rawBitmapData, int size, int dataType, int width, int height) {
		// 36 bytes are the eight fixed ints (32 bytes) plus a zero name length, so data size 0
		// puts the name length at offset 32.
		mData = new byte[36]; // initial allocation: fixed fields plus name length
		mSyncWithObjectStore = false;
		// mUID is copied into the buffer here because the accessors read only mData, not the
		// superclass fields.
		setUid(mUID);

		// Bitmap data
		setRawBitmapData(rawBitmapData,size,dataType);
		SetWidth(width);
		setHeight(height);

		// Name and date
		setName(generateName());
		setDateCreated(new Date());

		touchDeviceMod();
	}

	public PhotoRecord() {
		mData = new byte[36]; // initial allocation: fixed fields plus name length
		mSyncWithObjectStore = false;
		setUid(mUID);

	}

	/*
	 * Inlined accessors for the photo record. The format of this
	 * record is as follows: | UID | Device Last Mod | Server Last
	 * Mod | Date Created (int from Date class) | Width | Height |
	 * Raw Bitmap Data Type | Raw Bitmap Data Size | Raw bitmap data
	 * | name length (bytes) | name data
	 * 
	 * Each field is 4 bytes long with the exception of the data
	 */

	public int getUid() {
		return ByteArray.readInt(mData, getFieldOffset(UID_FIELD));
	}
	public int getDeviceLastMod() {
		return ByteArray.readInt(mData, getFieldOffset(DEVICE_LAST_MOD_FIELD));
	}
	public int getServiceLastMod() {
		return ByteArray.readInt(mData, getFieldOffset(SERVICE_LAST_MOD_FIELD));
	}
	public int getWidth() {
		return ByteArray.readInt(mData, getFieldOffset(WIDTH_FIELD));
	}
	public int getHeight() {
		return ByteArray.readInt(mData, getFieldOffset(HEIGHT_FIELD));
	}
	public int getRawBitmapDataType() {
		return ByteArray.readInt(mData, getFieldOffset(DATA_TYPE_FIELD));
	}

	public int getRawBitmapDataSize() {
		return ByteArray.readInt(mData, getFieldOffset(DATA_SIZE_FIELD));
	}

	public byte[] getRawBitmapData() {
		// Read the data size and then return the byte array
		int dataSize = ByteArray.readInt(mData, getFieldOffset(DATA_SIZE_FIELD));
		return readBytes(getFieldOffset(DATA_FIELD), dataSize);
	}


	/**
	 * Creates a new thumb-nail sized bitmap (120x90)
	 * and copies the bits from the track sized image
	 */
	public void setDecodedBitmap(Bitmap bitmap) {
		synchronized (this) {
			// A null bitmap discards the thumbnail, so the next getDecodedBitmap call decodes the
			// raw data again.
			if (mDecodedBitmap == null) {
				mDecodedBitmap = new Bitmap(120,90);
			}
			if (bitmap != null) {
				mDecodedBitmap.copyScaled(bitmap);	
			} else {
				mDecodedBitmap = null;
			}
		}
	}

	public Bitmap getDecodedBitmap() {
		synchronized (this) {
			if (mDecodedBitmap == null) {
				Bitmap fullsize = sImageDecoder.decodeBitmap(getRawBitmapDataType(), getRawBitmapData());
				mDecodedBitmap = new Bitmap(120,90);
				mDecodedBitmap.copyScaled(fullsize);
			}
		}
		return mDecodedBitmap;
	}

	public Bitmap getDecodedBitmapAsync(Listener listener) {
		// TODO check for general race conditions against
		// the ImageDecoder thread
		if (mDecodedBitmap != null) {
			return mDecodedBitmap;
		}
		sImageDecoder.queueDecodeTask(new Event(listener,0,0,0,this));
		// The loading placeholder is returned until the decode thread delivers the event to the
		// listener.
		return Bitmaps.get(ID_PHOTO_BROWSER_LOADING);
	}

	public int getNameLength() {
		return ByteArray.readInt(mData, getFieldOffset(NAME_LENGTH_FIELD));
	}

	/**
	 * Appends the extension matching the data type
	 * if the name does not already end with it
	 */
	public void setName(String name) {
		// The type is checked before the name is stored, so a name set before the data type gets
		// no extension.
		if (getRawBitmapDataType() == JPEGDATA_TYPE && ! name.endsWith(".jpg")) {
			name += ".jpg";
		} else if (getRawBitmapDataType() == STRING_DATA_TYPE && ! name.endsWith(".sim")) {
			name += ".sim";
		}
		// Name bytes use the platform default encoding, and the stored length is the byte
		// count of that encoding, which may differ from the character count for non-ASCII names.
		writeString(NAME_FIELD,name);
		setNameLength(name.getBytes().length);
	}

	public String getName() {
		int size = ByteArray.readInt(mData, getFieldOffset(NAME_LENGTH_FIELD));
		return readString(getFieldOffset(NAME_FIELD), size);
	}

	public String getNameNoExtension() {
		String name = getName();
		// Only ".jpg" is removed; a ".sim" suffix stays.
		if (name.endsWith(".jpg")) {
			name = name.substring(0,name.length() - 4);
		}
		return name;
	}

	public danger.internal.Date getDateCreated() {
		int unixDate = ByteArray.readInt(mData, getFieldOffset(DATE_CREATED_FIELD));
		return new Date(unixDate);
	}

	public void dumpRecord() {
		DEBUG.p("--- Dumping PhotoRecord");

		DEBUG.p("Uid: " + getUid() + " at offset " + getFieldOffset(UID_FIELD));
		DEBUG.p("Device mod: " + getDeviceLastMod() + " at offset " + getFieldOffset(DEVICE_LAST_MOD_FIELD));
		DEBUG.p("Service mod: " + getServiceLastMod() + " at offset " + getFieldOffset(SERVICE_LAST_MOD_FIELD));

		DEBUG.p("Date: " + getDateCreated().getUnixTimeGMT() + " at offset " + getFieldOffset(DATE_CREATED_FIELD));
		DEBUG.p("Width: " + getWidth() + " at offset " + getFieldOffset(WIDTH_FIELD));
		DEBUG.p("Height: " + getHeight() + " at offset " + getFieldOffset(HEIGHT_FIELD));

		DEBUG.p("Type: " + getRawBitmapDataType() + " at offset " + getFieldOffset(DATA_TYPE_FIELD));
		DEBUG.p("Data size: " + getRawBitmapDataSize() + " at offset " + getFieldOffset(DATA_SIZE_FIELD));

		DEBUG.p("Name size: " + getNameLength() + " at offset " + getFieldOffset(NAME_LENGTH_FIELD));

		DEBUG.p("Name:");
		DEBUG.hexDump(getName().getBytes(),0,true,false);
		DEBUG.p("Data:");
		DEBUG.hexDump(getRawBitmapData(),0,false,true);

		DEBUG.p("--- End");

	}

	/*
	 * Inlined mutators
	 */

	void setUid(int UID) {
		ByteArray.writeInt(mData, getFieldOffset(UID_FIELD), UID);
	}
	void setDeviceLastMod(int deviceLastMod) {
		ByteArray.writeInt(mData, getFieldOffset(DEVICE_LAST_MOD_FIELD), deviceLastMod);
	}
	void setServiceLastMod(int serviceLastMod) {
		ByteArray.writeInt(mData, getFieldOffset(SERVICE_LAST_MOD_FIELD), serviceLastMod);
	}
	void SetWidth(int width) {
		ByteArray.writeInt(mData, getFieldOffset(WIDTH_FIELD), width);
	}
	void setRawBitmapDataType(int type) {
		ByteArray.writeInt(mData, getFieldOffset(DATA_TYPE_FIELD), type);
	}
	/**
	 * Use this method to set the data because it
	 * will update the data size field and copy the
	 * array
	 */
	void setRawBitmapData(byte[] data, int size, int type) {
		writeBytes(DATA_FIELD,data, size);
		setRawBitmapDataSize(size);
		setRawBitmapDataType(type);
	}
	void setHeight(int height) {
		ByteArray.writeInt(mData, getFieldOffset(HEIGHT_FIELD), height);
	}

	static String generateName() {
		new Date();
		sNameID++;

		// Numbers under 10 get a leading zero, e.g. 2 gives "Photo 02"; sNameID is increased
		// before use, so the first name is "Photo 02".
		return "Photo " + (sNameID < 10 ? "0" : "") + sNameID;
	}

	void setDateCreated(danger.internal.Date date) {
		ByteArray.writeInt(mData, getFieldOffset(DATE_CREATED_FIELD), date.getUnixTimeGMT());
	}

	byte[] getByteArray() {
		return mData;
	}

	void setByteArray(byte[] data) {
		mData = data;
	}

	private final void setNameLength(int length) {
		ByteArray.writeInt(mData, getFieldOffset(NAME_LENGTH_FIELD), length);
	}

	private final void setRawBitmapDataSize(int length) {
		ByteArray.writeInt(mData,
						   getFieldOffset(DATA_SIZE_FIELD),
						   length);
	}

	/*
	 * Returns the offset into the array for the given field;
	 */
	private final int getFieldOffset(int fieldID) {
		int pos = -1;
		switch(fieldID) {
			/*
			 * All fields pre-data are of a fixed size
			 */
		case UID_FIELD:
		case DEVICE_LAST_MOD_FIELD:
		case SERVICE_LAST_MOD_FIELD:
		case DATE_CREATED_FIELD:
		case WIDTH_FIELD:
		case HEIGHT_FIELD:
		case DATA_TYPE_FIELD:
		case DATA_SIZE_FIELD:
		case DATA_FIELD:
			// Fixed fields are 4 bytes each, so a field's offset is its index times 4, e.g.
			// WIDTH_FIELD is at 16.
			pos = fieldID * 4;
			break;
			/*
			 * Get the name length field - takes into account the position
			 * following the data field, which is variable length
			 */
		case NAME_LENGTH_FIELD:
			int lengthOfData = ByteArray.readInt(mData, 
												 getFieldOffset(DATA_SIZE_FIELD));
			// The name length follows the data bytes directly, e.g. 100 data bytes put it at 32 +
			// 100 = 132.
			pos = getFieldOffset(DATA_FIELD) + lengthOfData;
			break;
			/*
			 * Name field - comes after the name length field
			 */
		case NAME_FIELD:
			pos = getFieldOffset(NAME_LENGTH_FIELD) + 4;
			break;
			/*
			 * Error!
			 */
		default:
			// An unknown field returns -1.
			break;
		}
		return pos;
	}

	/*
	 * Read length bytes starting at pos
	 * from the internal byte buffer
	 */
	private final byte[] readBytes(int pos, int length) {
		byte[] bytes = new byte[length];
		System.arraycopy(mData,pos,bytes,0,length);
		return bytes;
	}

	private final void writeBytes(int field, byte[] bytes) {
		writeBytes(field,bytes,bytes.length);
	}

	/*
	 * Write the given byte array to the mdata
	 * replacing the given field with the given
	 * array. The array is copied into
	 * a new internal array.
	 */
	private final void writeBytes(int field, byte[] bytes, int bytesLength) {
		// Get the length of the field that will get replaced
		int oldLength = ByteArray.readInt(mData,
										  getFieldOffset(field - 1));

		// Allocate a new buffer by consulting the size of the current array
		byte[] newArray = new byte[mData.length + (bytesLength - oldLength)];

		// Offsets are read from the old buffer; the size field is updated by the caller only after
		// this call, so the lengths stay consistent during the copy.
		try{
			// Read everything before the field
			System.arraycopy(mData,0,newArray,0,getFieldOffset(field));
			
			// Write the given byte array into the buffer
			System.arraycopy(bytes,0,newArray,getFieldOffset(field),bytesLength);
			
			// Read everything after the field
			System.arraycopy(mData,getFieldOffset(field) + oldLength,newArray,getFieldOffset(field) + bytesLength, mData.length - (getFieldOffset(field) + oldLength));
		} catch (ArrayIndexOutOfBoundsException e) {
			DEBUG.p("## Caught ArrayIndexOutOfBoundsException in PhotoRecord.WriteBytes()");
			e.printStackTrace();
		}

		// Set the new array
		mData = newArray;
		// Only records built from stored bytes push changes back to the gallery; records created
		// in memory do not.
		if (mSyncWithObjectStore == true) {
			PhotoGallery.instance().updateRecordData(this);
		}
	}
	
	private final String readString(int pos, int length) {
		String str = null;
		try {
			str = new String(mData,pos,length);
		} catch (ArrayIndexOutOfBoundsException e){
			DEBUG.p("PhotoRecord.ReadString - ArrayIndexOutOfBoundsException");
		}
		return str;
	}

	private final void writeString(int field, String str) {
		writeBytes(field,str.getBytes());
	}

}
