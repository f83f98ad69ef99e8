package danger.app;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.system.SysApp;
import danger.util.ByteArray;
import danger.util.DEBUG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Key-Value pair database.
 * <p>
 * SettingsDB is a controller providing a persistent key-value store,
 * implemented via a {@link DataStore} RecordStore. The SettingsDB class
 * takes keys from the Java String format, and interprets the data
 * retrieved from the RecordStore based on type.
 * <p>
 * Supports the following datatypes:<br>
 * <UL>
 * <li>int</li>
 * <li>byte array</li>
 * <li>String</li>
 * </UL>
 * <p>
 * SettingsDB is a handler for AutoSync Conflicts. A function
 * in this object will handle conflicts between instances of the same database
 * on different devices, and guarantee there is only one entry for every key.
 * </p>
 */

public class SettingsDB
            extends Listener {
  /**
   * Shared comparator used when merging records; it compares raw record bytes to decide whether
   * two records share a key.
   */
  private static KeyByteComparator sByteComparator = new KeyByteComparator();

  /**
   * Maximum Length of a Key value in this kind of storage.
   */
  static final int MAX_KEY_LENGTH = 128;

  /**
   * Integer Data Type.
   */
  public static final int DATA_TYPE_INTEGER = 1;
  /**
   * String Data Type.
   */
  public static final int DATA_TYPE_STRING = 2;
  /**
   * Byte array Data Type.
   */
  public static final int DATA_TYPE_BYTES = 3;

  /**
   * Flag that keeps a record's data from being copied over by
   * AutoSync conflict resolution.
   */
  protected static final int DEFAULT_SETTING = 0x10;
  /**
   * builtin debugging variable.
   */
  protected static final boolean IS_DEBUG = false;
  /**
   * builtin debugging variable.
   */
  protected static final boolean DEBUG_CONFLICT_RESOLVE = true;
  /**
   * builtin debugging variable.
   */
  protected static final boolean DEBUG_CONFLICT_RESOLVE_VERBOSE = false;
  /**
   * builtin debugging variable.
   */
  protected static final boolean DEBUG_SORT = false;


  /**
   * Single instance of the underlying storage for the
   * database.
   */
  protected DataStore mDataStore;
  /**
   * Handle to the application that wants to be notified
   * about any AutoSync operations.
   */
  protected Listener mAutoSyncNotifyee;

  public boolean receiveEvent(Event event)
  {
    // Event type EVENT_DATASTORE_RESTORED is the conflict-resolution event; any other type goes to the Listener
    // superclass.
    switch(event.type)
    {
      default:
        return super.receiveEvent(event);
      // conflict-resolution event from the DataStore
      case Event.EVENT_DATASTORE_RESTORED:
        resolveAutoSyncConflicts();
        break;
    }
    // Reached only after resolving conflicts, so that event always counts as handled.
    return true;
  }

  /**
   * Determine if a SettingsDB exists with a desired name.
   *
   * @param name name of the SettingsDB to be searched for.
   * @return true if the database exists with that name
   */
  static public boolean findDB(String name)
  {
    if (DataStore.findDataStore(name) != null)
        return true;
    else
        return false;
  }

  /**
   * Determine if a SettingsDB exists with a desired name, and will optionally create the store if it does not exist.
   *
   * @param name name of the SettingsDB to be searched for.
   * @param createIfNeeded if this parameter is true, and a SettingsDB is not found, create one.
   * @return true if the database exists with that name.
   */
  static public boolean findDB(String name, boolean createIfNeeded)
  {
    if (DataStore.findDataStore(name, createIfNeeded) != null)
    {
      return true;
    }
    return false;
  }

  /**
   * Get the number of key-value pairs in the database.
   * @return # of entries in the database.
   */
  public int getNumEntries() {
    return mDataStore.getRecordCount();
  }

  /**
   * Return the datatype for a given key
   * @param which The index of the record to get type from.
   * @return DATA_TYPE_INTEGER, DATA_TYPE_STRING, or DATA_TYPE_BYTES, or
   *         -1 if there is no key of index 'which'.
   */
  public int getDataType(int which) {
    int dataType;
    if (which < 0 || which >= mDataStore.getRecordCount()) {
      dataType = -1;
    }
    else {
      // Record layout: byte 0 is the data type, byte 1 is the key length, then the key bytes, then
      // the value.
      byte[] bytes = mDataStore.getRecordData(which);
      dataType = bytes[0];
    }
    return dataType;
  }

  /**
   * Get the key at the desired index
   * @param index Integer index relative to the record in question.
   */
  public String getKey(int index) {
    try {
      if (index < 0 || index >= mDataStore.getRecordCount()) {
        return null;
      }

      byte[] record = mDataStore.getRecordData(index);
      // The length byte is masked because a stored length above 127 reads back as a negative byte.
      int keySize = record[1] & 0xff;
      // Builds the key from bytes 2 through 2+keySize with the platform default charset, the same
      // one the write helpers use.
      return new String(record, 2, keySize);
    } catch (Exception e) {
            e.printStackTrace();
    }
    return null;
  }

  /**
   * Rename a key in the SettingsDB
   * @param oldKey The initial key to modify.
   * @param newKey The desired identifier for the data.
   * @return true if the data was modified, false if the key was not found.
   */
  public boolean renameKey(String oldKey, String newKey) {
    int index = find(oldKey);
    if (index == -1) {
      return false;
    }
    return renameKey(index, newKey);
  }

  /**
   * Rename a (key, value) pair by a given index.
   * @param which The Index of the key to modify
   * @param newKey The desired key value
   * @return false if the index value is out of range
   */
  public boolean renameKey(int which, String newKey)
  {
    // Make sure that the record selected is valid
    if (which < 0 || which >= mDataStore.getRecordCount())
    {
      return false;
    }

    // Get bytes from the selected record
    byte[] record = mDataStore.getRecordData(which);

    // If the type byte matches no known type, data stays null and is still written back to the
    // record.
    byte[] data = null;
    int value;
    switch (record[0]) // get datatype
    {
      case (DATA_TYPE_INTEGER):
        try {
          value = getIntValue(which);
          data = writeInt(newKey, value);
        }
        catch (SettingsDBException ex) {
          return false;
        }
        break;
      case (DATA_TYPE_STRING):
        String s = getStringValue(which);
        data = writeString(newKey, s);
        break;
      case (DATA_TYPE_BYTES):
        try {
          data = writeBytes(newKey, getBytes(which));
        }
        catch (SettingsDBException ex) {
          return false;
        }
        break;
    }
    // The renamed record keeps its old position, so the store must be re-sorted before find() can
    // be used again.
    mDataStore.setRecordData(which, data);
    sort();
    return true;
  }

  /**
   * Perform a binary search for an entry. Returns -1 if the search fails. Keys must be in strictly increasing order as populated by sort.
   * @param key the desired entry to be searched for.
   * @return index of the array flat file entry
   */
  public int find(String key)
  {
    if (key == null) {
      return -1;
    }

    // Binary search needs records sorted by key with no duplicate keys; with duplicates it returns
    // any one of them.
    int n = mDataStore.getRecordCount();
    int lo = 0;
    int hi = n - 1;
    while (lo <= hi) {
      // Example: with 5 records, lo=0 and hi=4 give mid=2.
      int mid = (lo + hi) / 2;

      int v = key.compareTo(getKey(mid));
      if (v > 0) {
        lo = mid + 1;
        continue;
      }
      if (v < 0) {
        hi = mid - 1;
        continue;
      }

      return mid;
    }

    return -1;
  }

  /**
   * helper for finding last record with key <= argument key.
   */
  protected int find2(String key)
  {
      if ( key == null )
	  return -1;
      // lo and hi start one step outside the range, so the result runs from -1 (every key is
      // greater) to count-1.
      int lo = -1;
      int hi = mDataStore.getRecordCount();
      while ( lo + 1 != hi )
      {
	  int middle = (lo + hi) / 2;
	  String mkey = getKey(middle);
	  // On an equal key lo moves up, so with duplicates the last matching record is chosen.
	  if ( key.compareTo(mkey) >= 0 )
	      lo = middle;
	  else
	      hi = middle;
      }
      return lo;
  }

  /**
   * Change the (key, value) pair in the array.
   * This method is private because it is not advised to change the underlying flat file without changing the meta data that describes it.
   * @param predecessor Index of the last record whose key is not greater than the key
   * @param key String representing the database key
   * @param b value of byte array obviously gotten in as byte[] or String or Integer
   * @param dontDelete boolean describing whether the entry should be flagged as a default setting
   */
  private final void setData(int predecessor, String key, byte[] b, boolean dontDelete)
        {
    String predecessorKey = null;
    // Flags are read before the index is checked, so a predecessor of -1 is passed to the store as
    // is.
    int f = mDataStore.getRecordFlags(predecessor);

    if (predecessor >= 0)  {
      predecessorKey = getKey(predecessor);
    }

    // The default-setting flag is only ever added here, never cleared, so a record that was set
    // once with it keeps it.
    if (dontDelete) {
      f = f | DEFAULT_SETTING;
    }

    // A predecessor with the same key is overwritten in place; otherwise the record is inserted
    // right after it, which keeps the order sorted.
    if ( predecessorKey != null && key.equals(predecessorKey) ) {
      mDataStore.setRecordData(predecessor, b);
      mDataStore.setRecordFlags(predecessor, f);
    }
    else {
      mDataStore.insertRecord(b, predecessor + 1, dontDelete ? DEFAULT_SETTING : 0);
    }
  }

  /**
   * Gets the byte value from the database at the given key.
   * @param key key to get the data.
   * @return integer value at key
   * @see #getIntValue(int)
   * @exception SettingsDBException potentially thrown if the record is not found.
   */
  public int getIntValue(String key) throws SettingsDBException {
    validateKey(key);
    int index = find(key);
    if (index < 0) {
      throw new SettingsDBException("record not found");
    }
    return getIntValue(index);
  }

  /**
   * @param which Index of the desired (key, value) pair
   * @return integer value
   * @see #getIntValue(String)
   * @exception SettingsDBException thrown if the record has the wrong type or the index is out of bounds.
   */
  public int getIntValue(int which) throws SettingsDBException {
    try {
      byte[] record = mDataStore.getRecordData(which);
      if ( record[0] != DATA_TYPE_INTEGER)
        throw new SettingsDBException("record is wrong type");

      // The value starts right after the key. Example: with a 3-byte key the int is at bytes 5 to
      // 8.
      int offset = 2 + (record[1] & 0xff);
      // The four value bytes are read big-endian, the same order writeInt uses.
      int value = (record[offset++]&0xff)<<24 | (record[offset++]&0xff)<<16 |
          (record[offset++]&0xff)<<8 | (record[offset++]&0xff);
      return value;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new SettingsDBException("record index was out of bounds");
    }
  }

  /**
   * set an integer value at the desired entry.
   * @param key the entry to change
   * @param data int to be replaced in the DB
   * @see #setIntValue(String, int, boolean)
   * @see #getIntValue(String)
   */
  public void setIntValue(String key, int data) {
    setIntValue(key, data, false);
  }

  /**
   * set an integer value at the desired entry.
   * @param key the entry to change
   * @param data int to be replaced in the DB
   * @param autoSyncDelete boolean stating when auto sync should delete the record
   * @see #setIntValue(String, int)
   * @see #getIntValue(String)
   */
  public void setIntValue(String key, int data, boolean autoSyncDelete) {
    validateKey(key);
    int index = find(key);
    if (index >= 0) {
      try {
        int cur = getIntValue(index);
        // If the stored value is unchanged, nothing is written.
        if (cur == data) return;
      } catch (SettingsDBException ex) {
        // do nothing; will replace with overwrite
      }
    }
    // The key is looked up again with find2 because find returns -1 for a new key and gives no
    // insert position.
    byte[] b = writeInt(key, data);
    index = find2(key);
    setData(index, key, b, autoSyncDelete);
  }

  /**
   * Gets the string value from the database at the given key.
   *
   * @param key key to get the data.
   * @return the string associated with this key.
   * @see #getStringValue(int)
   */
  public String getStringValue(String key) {
      validateKey(key);
      int index = find(key);
      if (index < 0) {
          return null;
      }
      return getStringValue(index);
  }

  /**
   * Gets the string value from the database.
   *
   * @param which index of the record to get
   * @return the string associated with this key.
   */
  public String getStringValue(int which)
        {
    try {
      byte[] record = mDataStore.getRecordData(which);
      if ( record[0] != DATA_TYPE_STRING)
        return null;

      int offset = 2 + (record[1] & 0xff);
      int count = record.length - offset;
      String result;
      // A string record with no value bytes reads back as "" rather than null.
      if (count > 0) {
        result = new String(record, offset, count);
      }
      else {
        result = "";
      }
      return result;
    } catch (ArrayIndexOutOfBoundsException e) {
      return null;
    }
  }

  /**
   * set a string value for the desired entry.
   * @param key the entry to change
   * @param data String to be replaced in the DB
   * @see #setStringValue(String, String, boolean)
   * @see #getStringValue(String)
   */
  public void setStringValue(String key, String data) {
    setStringValue(key, data, false);
  }

  /**
   * set a string value for the desired entry.
   * @param key the entry to change
   * @param data String to be replaced in the DB
   * @param autoSyncDelete boolean stating when auto sync should delete the record
   * @see #setStringValue(String, String)
   * @see #getStringValue(String)
   */
  public void setStringValue(String key, String data, boolean autoSyncDelete) {
    validateKey(key);
      byte [] oldBytes = null;
      int index = find(key);
    if ( index >= 0) {
      oldBytes = mDataStore.getRecordData(index);
    }
    byte[] b = writeString(key, data);

    // if the two byte arrays are equal then there is no need to update
    if (ByteArray.equals(oldBytes, b)) {
      return;
    }

    index = find2(key);
    setData(index, key, b, autoSyncDelete);
  }

  /**
   * Gets the byte array from the database at the given key.
   *
   * @param key key to get the data.
   * @return byte array representation at the key
   * @exception SettingsDBException thrown if the record is not found.
   */
  public byte[] getBytes(String key) throws SettingsDBException {
      validateKey(key);
      int index = find(key);
      if (index < 0) {
          throw new SettingsDBException("record not found");
      }
      else {
          return getBytes(index);
      }
  }

  /**
   * @return byte array representation
   * @see #getBytes(String)
   * @exception SettingsDBException thrown if the record has the wrong type.
   */
  public byte[] getBytes(int which)
        throws SettingsDBException {
    byte[] result = null;

    try {
      byte[] record = mDataStore.getRecordData(which);
      if ( record[0] != DATA_TYPE_BYTES)
        throw new SettingsDBException("wrong type");

      int offset = 2 + (record[1] & 0xff);
      int count = record.length - offset;
      // A bytes record with an empty value returns null, the same as a record that could not be
      // read.
      if (count > 0) {
        result = new byte[count];
        System.arraycopy(record, offset, result, 0, count);
      }
    }
    catch (ArrayIndexOutOfBoundsException ex) {
      // fall through
    }
    return result;
  }

  /**
   * Put a byte array into the database for the key given.
   * @param key unique identifier matching the byte array to go in.
   * @param data byte array to be placed in the database.
   * @see #setBytes(String, byte[], boolean)
   * @see #getBytes(String)
   */
  public void setBytes(String key, byte[] data) {
    setBytes(key, data, false);
  }

  /**
   * Put a byte array into the database for the key given.
   * @param key unique identifier matching the byte array to go in.
   * @param data byte array to be placed in the database.
   * @param autoSyncDelete boolean telling the AutoSync manager not to delete this entry.
   * @see #setBytes(String, byte[])
   * @see #getBytes(String)
   */
  public void setBytes(String key, byte[] data, boolean autoSyncDelete) {
    validateKey(key);
    byte[] oldBytes = null;
    int index = find(key);
    if (index >= 0) {
        oldBytes = mDataStore.getRecordData(index);
    }
    byte[] newBytes = writeBytes(key, data);

    // if the two byte arrays are equal then there is no need to update
    if (ByteArray.equals(oldBytes, newBytes))
    {
        return;
    }

    index = find2(key);
    setData(index, key, newBytes, autoSyncDelete);
  }

  /**
   * Put a storable object into the database for the key given.
   * @param key unique identifier matching the byte array to go in.
   * @param storable the Storable object to go in.
   * @see #setObject(String, Storable, boolean)
   * @see #getObject(String, Storable)
   */
  public void setObject(String key, Storable storable) {
    setObject(key, storable, false);
  }

  /**
   * Put a storable object into the database for the key given.
   * @param key unique identifier matching the byte array to go in.
   * @param storable the Storable object to go in.
   * @param autoSyncDelete boolean telling the AutoSync manager not to delete this entry.
   * @see #setObject(String, Storable)
   * @see #getObject(String, Storable)
   */
  public void setObject(String key, Storable storable, boolean autoSyncDelete) {
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ObjectOutputStream os = new ObjectOutputStream(baos);
    try {
      // The class version is written ahead of the object data; getObject reads it back first and
      // hands it to readFromStream.
      os.writeInt(storable.getClassVersion());
      storable.writeToStream(os);
      setBytes(key, baos.toByteArray(), autoSyncDelete);
    }
    catch (Throwable ex) {
    }
  }

  /**
   * Use an object that implements the Storable interface to read
   * an entry's data on disk into memory.
   * @param key unique identifier for the object
   * @param target place to pack the byte array into object form.
   * @exception SettingsDBException thrown if the record is not found.
   * @see #setObject(String, Storable, boolean)
   * @see #setObject(String, Storable)
   */
  public void getObject(String key, Storable target) throws SettingsDBException {
    byte[] bytes = getBytes(key);
    // A stored empty byte array also lands here, because getBytes returns null for it.
    if (bytes == null) {
      throw new SettingsDBException("record not found");
    }
    ByteArrayInputStream byteIS = new ByteArrayInputStream(bytes);
    ObjectInputStream is = new ObjectInputStream(byteIS);
    try {
      int version = is.readInt();
      target.readFromStream(is, version);
    }
    catch (Exception ex) {
      throw new SettingsDBException("error reading object stream");
    }
  }

  /**
   * Remove a key from the database since the key is not useful anymore.
   * This will also remove its value from the database.
   * @param key String identifier for the pair in question.
   * @return key that was removed
   */
  public String remove(String key) {
    validateKey(key);
    int index = find(key);
    if (index < 0) {
        return null;
    }
    String removed = key;
    mDataStore.removeRecord(index);
    return removed;
  }

  /**
   * Remove every key and its value from the database.
   */
  public void clearAll() {
    mDataStore.removeAllRecords();
  }

  /**
   * Print every (key, value) pair of the database, for debugging use only.
   */
  public void dump() {
    int n = mDataStore.getRecordCount();
    DEBUG.p("SettingsDB(" + mDataStore.getFullName() + "): " + n + " entries");
    for (int i = 0; i < n; i++) {
      String value;
      switch (getDataType(i)) {
        case DATA_TYPE_INTEGER:
          try {
            value = String.valueOf(getIntValue(i));
          } catch (SettingsDBException ex) {
            value = "?";
          }
          break;
        case DATA_TYPE_STRING:
          value = "\"" + getStringValue(i) + "\"";
          break;
        case DATA_TYPE_BYTES:
          byte[] record = mDataStore.getRecordData(i);
          value = "<" + (record.length - 2 - (record[1] & 0xff)) + " bytes>";
          break;
        default:
          value = "<unknown type>";
          break;
      }
      DEBUG.p("  " + i + ": " + getKey(i) + " = " + value);
    }
  }

  /**
   * Sort the records by key, the order find() and find2() need and the order
   * resolveAllRecords() relies on to find records with the same key next to each other.
   */
  protected void sort() {
    mDataStore.sort(sByteComparator);
    if (DEBUG_SORT) {
      dump();
    }
  }

  /**
   * helper to write an int record.
   * @return byte array
   */
  private final byte[] writeInt(String key, int value) {
    int offset = 0;
    byte[] k = key.getBytes();
    int klen = k.length;
    if (klen > 255) {
      throw new IllegalArgumentException("bad key: " + key);
    }
    byte[] b = new byte[2 + klen + 4];

    b[offset++] = DATA_TYPE_INTEGER;
    // The key length is kept in one byte. The char limit in validateKey does not bound the encoded
    // byte length, so a key over 255 bytes is rejected above.
    b[offset++] = (byte)klen;
    System.arraycopy(k, 0, b, offset, klen);
    offset += klen;
    // The int is stored big-endian. Example: 0x01020304 is stored as bytes 01 02 03 04.
    b[offset++] = (byte)((value >> 24) & 0xff);
    b[offset++] = (byte)((value >> 16) & 0xff);
    b[offset++] = (byte)((value >> 8) & 0xff);
    b[offset] = (byte)(value & 0xff);

    return b;
  }

  /**
   * helper to write a String record
   * @return byte array
   */
  private final byte[] writeString(String key, String value) {
    int offset = 0;
    byte[] k = key.getBytes();
    // A null value fails here before anything is written.
    byte[] d = value.getBytes();
    int klen = k.length;
    int dlen = d.length;
    if (klen > 255) {
      throw new IllegalArgumentException("bad key: " + key);
    }
    byte[] b = new byte[2 + klen + dlen];

    b[offset++] = DATA_TYPE_STRING;
    b[offset++] = (byte)klen;
    System.arraycopy(k, 0, b, offset, klen);
    offset += klen;
    System.arraycopy(d, 0, b, offset, dlen);

    return b;
  }

  /**
   * helper to write a Byte array record
   * @return byte array
   */
  private final byte[] writeBytes(String key, byte[] value) {
    int offset = 0;
    byte[] k = key.getBytes();
    int klen = k.length;
    int dlen = value.length;
    if (klen > 255) {
      throw new IllegalArgumentException("bad key: " + key);
    }
    byte[] b = new byte[2 + klen + dlen];

    b[offset++] = DATA_TYPE_BYTES;
    b[offset++] = (byte)klen;
    System.arraycopy(k, 0, b, offset, klen);
    offset += klen;
    System.arraycopy(value, 0, b, offset, dlen);

    return b;
  }

  /**
   * When two databases have been merged together, duplicate records, similar in
   * key and type, need to be merged so only one remains.
   */
  protected void resolveAllRecords() {
    // We now want to resolve all records
    sort();
    int n = mDataStore.getRecordCount();
    for (int i = 0; i < n; i++) {
      byte[] b0 = mDataStore.getRecordData(i);
      if (b0 == null || b0.length == 0) {
        continue;
      }
      // The type and the raw length byte are compared directly, so only records with the same type
      // and the same length byte count as duplicates.
      int keylen0 = b0[1];
      int type0 = b0[0];
      for (int j = i + 1; j < n; j++) {
        byte[] b1 = mDataStore.getRecordData(j);
        if (b1 == null || b1.length == 0
            || (b1[0] != type0) || (b1[1] != keylen0)
            || (sByteComparator.compare(b0, b1) != 0)) {
          break;
        }
        //
        // There are two recs with same key (that match first chars of data)
        //   one or both uids may be < 0
        //
        int uid0 = mDataStore.getRecordUID(i);
        int uid1 = mDataStore.getRecordUID(j);

        // A negative uid marks a record from the local side. Its data is merged into the partner
        // record and then the negative record is removed.
        if (uid0 < 0) {
          // When the uids are exact negatives of each other and a confirm is pending, only the
          // flag is cleared and no data is copied.
          if ((uid0 == -uid1) && mDataStore.autoSyncWaitForConfirm(i)){
            // this is not a conflict; it was a failed dup_deleted match,
            // so there's no flag protection; kill rec
            //
            mDataStore.autoSyncWaitForConfirm(i,false); // kill flag
          }
          else {
            int f = mDataStore.getRecordFlags(i);
            // copy the data into the positive rec unless it is a default setting
            if ((f & DEFAULT_SETTING) == 0) {
              mDataStore.setRecordData(j, b0);
            }
          }
          mDataStore.removeRecord(i);
          // Record i was removed, so i is stepped back to revisit the record that moved into its
          // place, and the inner loop ends.
          i--;
          break;
        }
        if (uid1 < 0) {
          if ((uid1 == -uid0) && (mDataStore.autoSyncWaitForConfirm(j))) {
            // this is not a conflict; it was a failed dup_deleted match;
            // kill rec
            mDataStore.autoSyncWaitForConfirm(j,false); // kill flag
          }
          else {
            int f = mDataStore.getRecordFlags(j);
            // copy the data into the positive rec unless it is a default setting
            if ((f & DEFAULT_SETTING) == 0) {
              mDataStore.setRecordData(i, b1);
            }
          }
          mDataStore.removeRecord(j);
          // Record j was removed, so j is stepped back to keep scanning from the same position.
          j--;
          continue;
        }

        // Both UIDs are non-negative
        if (DEBUG_CONFLICT_RESOLVE) {
          DEBUG.p(
              "### SettingsDB(" + mDataStore.getFullName()
              + "): dupl. recs with +uids");
        }

        // When both uids are positive, the one with the lower uid is kept.
        if (uid0 < uid1) {
          if (DEBUG_CONFLICT_RESOLVE) {
            DEBUG.p("- remove rec, uid = " + uid1);
          }
          mDataStore.removeRecord(j);
          j--;
          continue;
        } else if (uid0 > uid1) {
          if (DEBUG_CONFLICT_RESOLVE) {
            DEBUG.p("- remove rec, uid = " + uid0);
          }
          mDataStore.removeRecord(i);
          i--;
          break;
        }

        // this can happen if coherency goes bad on a secondary device
        if (DEBUG_CONFLICT_RESOLVE) {
          DEBUG.p("- ALERT: dupl. recs have matching uids!");
          DEBUG.p("- remove rec " + j + ", no autosync");
        }
        // Matching positive uids are removed without AutoSync, so the deletion is not synced to
        // the other copy.
        mDataStore.removeRecordWithoutAutoSync(j);
        j--;
        continue;
      }
    }
  }

  /**
   * Removes empty records from a database.
   */
  private final void preflight_RemoveBogusRecords() {
    int i;
    // The count is read again on every pass because records are removed while the loop runs.
    for (i = 0; i < mDataStore.getRecordCount(); i++) {
      byte[] b = mDataStore.getRecordData(i);
      if (b == null || (b.length == 0)) {
        mDataStore.removeRecord(i);
        i--;
        continue;
      }
    }
  }

  /**
   * Resolve key-value AutoSync conflicts by merging
   * two records. Called after the database handles
   * a conflict-resolution event.
   *
   * {@link #receiveEvent(Event)}
   * @see EventType
   */
  protected void resolveAutoSyncConflicts() {
    try {
      // Both passes run while holding the store's lock, so they run as one unit against other
      // threads that lock the store.
      synchronized(mDataStore) {
        preflight_RemoveBogusRecords();
        resolveAllRecords();
      }
    }
    catch (Exception ex) {
    }

    // we're done resolving, inform mDataStore
    mDataStore.doneResolvingConflict();
    Application currentApp = Application.getCurrentApp();
    if (mAutoSyncNotifyee != null && currentApp != null) {
      currentApp.sendEvent(new Event
                           (mAutoSyncNotifyee,Event.EVENT_DATASTORE_RESTORED,0,0,
                            null));
    }

    // post an event to the current application on the DataStore's behalf
    if (currentApp != null) {
      currentApp.sendEvent(new Event(Event.EVENT_DATASTORE_RESTORED, 0, 0,
                                     mDataStore.getFullName()));
    }
  }

  /**
   * register a listener for the duration of the database.
   */
  public void setAutoSyncNotifyee(Listener listener) {
    mAutoSyncNotifyee = listener;
  }

  /**
   * key should have at least 1 character and at most 128 characters
   * @pre key length must be at least 1 and no more than 128
   */
  private static final void validateKey(String key) {
    int len = key.length();
    // The bound counts chars, not encoded bytes. A null key throws NullPointerException.
    if (len < 1 || len > MAX_KEY_LENGTH) {
      throw new IllegalArgumentException("bad key: " + key);
    }
  }

  /**
   * SettingsDB creator.
   *
   * @param name  name of the underlying DataStore
   * @param exclusive Use only if you want this database to be used exclusively by this
            * database, not to be shared between databases.  Allows AutoSync to do
            * some optimization.
   */
  public SettingsDB(String name, boolean exclusive) {
    mDataStore = DataStore.findDataStore(name);
    if (mDataStore == null) {
      mDataStore = DataStore.createDataStore(name, exclusive);
    }
    else {
      // in other words, if the database was not created, then perform data sanity checks on it
      if (exclusive) {
        if (SysApp.hasAutoSynced()) {
          resolveAutoSyncConflicts();
        } else {
          sort();
        }
      }
    }

    // register for AutoSync notifications
    if (exclusive) {
        Application currentApp = Application.getCurrentApp();
      if (currentApp != null) {
        DataStore.registerListenerForAutoSyncDone(currentApp);
      }
      // This instance becomes the store's AutoSync notifyee, so it receives the EVENT_DATASTORE_RESTORED event handled
      // in receiveEvent.
      mDataStore.setAutoSyncNotifyee(this);
    }
  }

  public SettingsDB(String dbName) {
    this(dbName, false);
  }
}
