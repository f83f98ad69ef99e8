/*
 * Holds each value under its key in one Hashtable as an Integer, String or byte array, so a getter
 * asked for a key holding another type gets its default or null. save writes a version int, a
 * count, then key, type byte and value for each entry to a ".new" file and moves it over the old
 * one. restore starts from an empty table and, on a bad version or unreadable entry, keeps only
 * the entries read before it.
 */
package danger.system;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The simulator's stand-in for the device's flash settings: int, string and byte values by key,
 * kept in memory and in one file of the simulator's data folder. save() writes the file,
 * restore() reads it back (dropping unsaved changes); a new instance starts from the file, as the
 * device starts from its flash.
 */
class SimSettings extends SettingsImpl
{
    /** name of the settings file in the data folder */
    static final String FILE_NAME = "settings.dat";

    private static final int FILE_VERSION = 1;

    private static final byte TYPE_INT = 1;
    private static final byte TYPE_STRING = 2;
    private static final byte TYPE_BYTES = 3;

    private final Hashtable<String, Object> mValues = new Hashtable<String, Object>();

    SimSettings()
    {
        restore();
    }

    synchronized int getIntValue(String key, int defValue)
    {
        Object value = mValues.get(key);
        return (value instanceof Integer) ? ((Integer) value).intValue() : defValue;
    }

    synchronized void setIntValue(String key, int value)
    {
        mValues.put(key, Integer.valueOf(value));
    }

    synchronized String getStringValue(String key)
    {
        Object value = mValues.get(key);
        return (value instanceof String) ? (String) value : null;
    }

    synchronized void setStringValue(String key, String value)
    {
        if (value == null)
            mValues.remove(key);
        else
            mValues.put(key, value);
    }

    synchronized byte[] getByteValue(String key)
    {
        Object value = mValues.get(key);
        return (value instanceof byte[]) ? ((byte[]) value).clone() : null;
    }

    synchronized void setByteValue(String key, byte[] value)
    {
        if (value == null)
            mValues.remove(key);
        else
            mValues.put(key, value.clone());
    }

    synchronized void save()
    {
        File file = file();
        File temp = new File(file.getPath() + ".new");
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
            try {
                out.writeInt(FILE_VERSION);
                out.writeInt(mValues.size());
                for (Enumeration<String> e = mValues.keys(); e.hasMoreElements(); ) {
                    String key = e.nextElement();
                    Object value = mValues.get(key);
                    out.writeUTF(key);
                    if (value instanceof Integer) {
                        out.writeByte(TYPE_INT);
                        out.writeInt(((Integer) value).intValue());
                    } else if (value instanceof String) {
                        out.writeByte(TYPE_STRING);
                        writeString(out, (String) value);
                    } else {
                        byte[] bytes = (byte[]) value;
                        out.writeByte(TYPE_BYTES);
                        out.writeInt(bytes.length);
                        out.write(bytes);
                    }
                }
            } finally {
                out.close();
            }
            java.nio.file.Files.move(temp.toPath(), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("SimSettings: cannot save " + file + ": " + e);
        }
    }

    synchronized void restore()
    {
        mValues.clear();
        File file = file();
        if (!file.exists())
            return;
        try {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                if (in.readInt() != FILE_VERSION)
                    throw new IOException("unknown settings file version");
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    byte type = in.readByte();
                    if (type == TYPE_INT) {
                        mValues.put(key, Integer.valueOf(in.readInt()));
                    } else if (type == TYPE_STRING) {
                        mValues.put(key, readString(in));
                    } else if (type == TYPE_BYTES) {
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        mValues.put(key, bytes);
                    } else {
                        throw new IOException("unknown value type " + type);
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            System.err.println("SimSettings: cannot restore " + file + ": " + e);
        }
    }

    synchronized void clear()
    {
        mValues.clear();
    }

    synchronized void remove(String key)
    {
        mValues.remove(key);
    }

    private static File file()
    {
        return new File(Simulator.dataFolder(), FILE_NAME);
    }

    /** strings are written as UTF-8 with an int length, so any length fits */
    private static void writeString(DataOutputStream out, String s) throws IOException
    {
        byte[] bytes = s.getBytes("UTF-8");
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }
}
