/*
 * Serves typed, numbered resources (strings, arrays, PNG bitmaps, menus, alerts, dialogs, screens,
 * ring tones, raw bytes) from a binary image that subclasses expose through getBytes, getInts and
 * mkstring. init() loads the header and table of contents. Every lookup goes through
 * findItemEntry, which locates a type group and binary-searches its entries by id. A miss is
 * retried down the mNext chain. sort() rebuilds that chain so regional locales fall back to their
 * language, languages to en_US, and en_US to the system database in sSystemDB. Strings and bitmaps
 * pass through a per-database hash cache created lazily, and static getSys* helpers forward to
 * sSystemDB.
 */
package danger.app;

import danger.audio.Tone;
import danger.system.Settings;
import danger.ui.AlertWindow;
import danger.ui.BaseMenu;
import danger.ui.Bitmap;
import danger.ui.DialogWindow;
import danger.ui.ImageCodec;
import danger.ui.ImmutableBitmap;
import danger.ui.Menu;
import danger.ui.ScreenWindow;
import danger.ui.TextInputAlertWindow;
import danger.ui.Window;
import danger.util.ByteArray;
import danger.util.LocaleUtils;
import danger.util.Lzss;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ResourceDatabase implements AppResources {
    // -- header structure
    static final int HDR_MAGIC = 0;
    /**
     * Header fields are indices into the int array init() reads. HDR_TOC_LEN holds the
     * table-of-contents length in ints, and HDR_TOC_COUNT is the last of five fields, so the
     * header occupies 20 bytes.
     */
    static final int HDR_TOC_LEN = 1;
    static final int HDR_SIZE = 2;
    static final int HDR_FLAGS = 3;
    static final int HDR_TOC_COUNT = 4;

    // -- offsets from the start of each item in the table of contents
    static final int ID = 0;
    static final int SIZE = 1;	// 24 bits of size, 8 bits of flags
    /**
     * Each table-of-contents entry is three ints (id, size word, byte offset of the data in the
     * image) and follows a two-int group header of type and entry count.
     */
    static final int OFFSET = 2;

    /**
     * Keeps the low 24 bits of a SIZE word, so one stored resource is at most 16777215 bytes; the
     * high byte carries flags such as RSRC_COMPRESSED.
     */
    static final int SIZE_MASK = 0xffffff;

    // The resource database associated with the
    // standard system resources.
    static ResourceDatabase sSystemDB;

    // defined resource types.
    public static final int RSRC_STRING		= 1;
    public static final int RSRC_BITMAP		= 2;
    public static final int RSRC_SOUND		= 3;
    public static final int RSRC_SEQUENCE	= 4;

    /**
     * Types 5 and 6 have no constant here; these values are compared directly with the type int
     * heading each table-of-contents group.
     */
    public static final int RSRC_MENU		= 7;
    public static final int RSRC_STRINGTABLE	= 8;
    public static final int RSRC_ALERT		= 9;
    public static final int RSRC_DIALOG		= 10;
    public static final int RSRC_SCREEN		= 11;
    public static final int RSRC_STRING_ARRAY	= 12;
    public static final int RSRC_BITMAP_ARRAY	= 13;
    public static final int RSRC_RINGTONE_ARRAY = 14;
    public static final int RSRC_TEXT_INPUT_ALERT = 15;

    // flags that can be set in a resource size
    public static final int RSRC_COMPRESSED	= 0x01000000;

    // Abstracted raw-input method
    abstract void getBytes(byte[] buff, int offset, int count);

    // Abstracted raw-input methods
    abstract void getInts(int[] ar, int offset, int count);

    /**
     * Builds a String from count bytes at the given image offset; used for RSRC_STRING entries,
     * whose masked size is that byte count.
     */
    abstract String mkstring(int offset, int count);

    /**
     * Filled by init(), laid out as repeated groups of [type, n, then n entries of id, size,
     * offset], with each group's entries sorted by id for the binary search in findItemEntry.
     */
    int[] mToc;		// table of contents
    /**
     * Starts as a CacheStub, which swaps in a real Cache on the first string or bitmap lookup.
     */
    CacheStub mCache;	// simple memory cache
    /**
     * Database tried next on a miss; null ends the chain, and addChild and sort() rewrite it.
     */
    protected ResourceDatabase mNext;

    /**
     * When a rdb chain is "sorted", each rdb with a locale gets a pointer to
     * a hashtable of the region-specific rdbs in the chain, keyed by locale.
     */
    private Hashtable mAllResources;

    /**
     * Must run before any lookup, since findItemEntry reads mToc. getInts takes a byte count,
     * hence the multiplication by 4, and the table starts right after the 20-byte header; the raw
     * header array is returned.
     */
    protected int[] init() {
        int[] header = new int[HDR_TOC_COUNT+1];
        getInts(header, 0, (HDR_TOC_COUNT + 1) * 4);
        // total number of items in table of contents
        int count = header[HDR_TOC_LEN];
        mToc = new int[count];
        // header has 5 fields, 4 bytes each, and then the table of contents
        getInts(mToc, 5 * 4, count * 4);
        return header;
    }

    /**
     * The cache loads from this image alone on a miss; only then is mNext asked, and a null mNext
     * raises NullPointerException, caught here so the end of the chain yields null.
     */
    public String getString(int id) {
        String s = mCache.getString(id);
        if (s == null) {
            try {
                s = mNext.getString(id);
            } catch (NullPointerException n) {
                s = null;
            }
        }
        return s;
    }

    /**
     * Reads an RSRC_STRING from this image only, with no cache and no chain; it backs
     * Cache.getString.
     */
    String _getString(int id) {
        int i = findItemEntry(RSRC_STRING, id);

	// Index 0 can never be a real entry, because entries begin after a two-int group header, so it
	// signals not found.
	if (i == 0) return null;
	else return mkstring(mToc[i + OFFSET], mToc[i + SIZE] & SIZE_MASK);
    }

    public static String getSysString(int id) {
        return sSystemDB.getString(id);
    }

    // Extract an array of strings from a resource
    public String[] getStringArray(int id) {
	// Layout is a 4-byte count, then for each string a 4-byte length and that many UTF-8 bytes;
	// e.g. count 2 with lengths 2 and 3 spans 4+4+2+4+3 = 17 bytes. getResourceBytes already
	// searches the chain.
	byte[] buffer = getResourceBytes(RSRC_STRING_ARRAY, id);
        int offset = 0;
	if (buffer == null) return null;

	int listLen = ByteArray.readInt(buffer, offset); offset += 4;
	String[] allStrings = new String[listLen];
	for (int index = 0; index < listLen; index++) {
	    int s_len = ByteArray.readInt(buffer, offset); offset += 4;
            try {
                allStrings[index] = new String(buffer, offset, s_len, "UTF8");
            } catch (UnsupportedEncodingException e) {
                // UTF8 is an encoding every Java platform must support, so this empty-string
                // fallback does not run in practice.
                allStrings[index] = "";
            }
	    offset += s_len;
	}
	return allStrings;
    }

    public static String[] getSysStringArray(int id) {
        return sSystemDB.getStringArray(id);
    }

    /**
     * Returns a new buffer holding the resource's bytes, decompressed when flagged, searching this
     * image first and then down the mNext chain. Returns null if no database has it or its
     * compression method is not 0.
     */
    byte[] getResourceBytes(int type, int id) {
	byte[] buff;
	int[] header;
	int entry;
	int explicit_size;

	entry = findItemEntry(type, id);
	if (entry == 0) {
            try {
                buff = mNext.getResourceBytes(type, id);
            } catch (NullPointerException n) {
                buff = null;
            }
	    return buff;
	} else {
	    // The size word carries both the stored byte count and the flag byte, so it is masked
	    // before use as a length.
	    explicit_size = mToc[entry + SIZE];
	    if ((explicit_size & RSRC_COMPRESSED) == 0) {
		// No compression
		buff = new byte[explicit_size & SIZE_MASK];
		getBytes(buff, mToc[entry + OFFSET], explicit_size & SIZE_MASK);
		return buff;
	    } else {
		// Compressed
		header = new int[2];
		// A compressed entry begins with an 8-byte header of method and uncompressed size, then
		// the payload; e.g. stored size 108 with header [0, 400] reads 100 LZSS bytes into a
		// 400-byte buffer.
		getInts(header, mToc[entry + OFFSET], 8);
		if (header[0] == 0) {
		    // LZSS compression
		    int compressed_size = (explicit_size & SIZE_MASK) - 8;
		    int uncompressed_size = header[1];
		    buff = new byte[uncompressed_size];
		    byte[] compressed_buff = new byte[compressed_size];
		    getBytes(compressed_buff, mToc[entry + OFFSET] + 8, compressed_size);
		    Lzss.decode(compressed_buff, compressed_size, buff);
		    return buff;
		} else {
		    // unknown compression
		    return null;
		}
	    }

	}
    }

    /**
     * Same pattern as getString: the cache loads from this image on a miss, then the chain is
     * tried, with a null mNext caught as not found.
     */
    public Bitmap getBitmap(int id) {
        Bitmap b = mCache.getBitmap(id);
        if (b == null) {
            try {
                b = mNext.getBitmap(id);
            } catch (NullPointerException n) {
                b = null;
            }
        }
        return b;
    }

    public static Bitmap getSysBitmap(int id) {
        return sSystemDB.getBitmap(id);
    }

    /**
     * Here it is identical to getBitmap; being protected, subclasses may override it.
     */
    protected Bitmap getAppOrSysBitmap(int id) {
	return getBitmap(id);
    }

    /**
     * Reads the stored entry bytes directly rather than through getResourceBytes, searching only
     * this image, and decodes them as PNG; backs Cache.getBitmap.
     */
    Bitmap _getBitmap(int id) {
	byte[] buff = null;
	int i = findItemEntry(RSRC_BITMAP, id);

	if (i == 0)
	    return null;
	else {
	    buff = new byte[mToc[i + SIZE] & SIZE_MASK];
	    getBytes(buff, mToc[i + OFFSET], mToc[i + SIZE] & SIZE_MASK);
	}
	return ImageCodec.decodePNG(buff);
    }

    // Extract an array of bitmaps from a resource
    public Bitmap[] getBitmapArray(int id) {
        int offset = 0;
	byte[] buffer = getResourceBytes(RSRC_BITMAP_ARRAY, id);
        // Uses the same length-prefixed layout as getStringArray, each element holding PNG bytes.
        // A null from the chain search is retried on mNext, ending with null when mNext is null.
        if (buffer == null)
            return (mNext == null) ? null : mNext.getBitmapArray(id);

	int listLen = ByteArray.readInt(buffer, offset); offset += 4;
	Bitmap[] allBitmaps = new Bitmap[listLen];
	for (int index = 0; index < listLen; index++) {
	    int r_len = ByteArray.readInt(buffer, offset); offset += 4;
	    byte[] rBytes = new byte[r_len];
            System.arraycopy(buffer, offset, rBytes, 0, r_len);
	    allBitmaps[index] = ImageCodec.decodePNG(rBytes);
	    offset += r_len;
	}
	return allBitmaps;
    }

    public static Bitmap[] getSysBitmapArray(int id) {
        return sSystemDB.getBitmapArray(id);
    }

    public Menu getMenu(int id) {
	return getMenu(id, null);
    }

    public Menu getMenu(int id, Listener callback) {
	return getMenu(id, callback, null);
    }

    protected Menu getMenu(int id, Listener callback, Window parent) {
	// A missing menu resource leaves this empty, untitled menu as the result rather than null.
	Menu resultMenu = new Menu("", false);
	addToMenuFromResource(resultMenu, id, callback, parent);

	return resultMenu;
    }

    /**
     * Appends decoded items to an existing menu and does nothing when no database in the chain has
     * the resource.
     */
    public void addToMenuFromResource(BaseMenu menu, int id, Listener callback, Window attachToWindow) {
	byte[] buffer = getResourceBytes(RSRC_MENU, id);

	if (buffer != null) {
	    MenuResourceDecoder decoder =
		new MenuResourceDecoder(this, buffer, callback, attachToWindow);
	    decoder.decodeMenu(menu);
	}
    }

    /**
     * Decodes just the item at index from the menu resource and adds it to menu, handing
     * windowFlags and view to the decoder.
     */
    public void addMenuItemFromResource(BaseMenu menu, int rdb_id, int index, int windowFlags, Object view, Listener callback) {
	byte[] buffer = getResourceBytes(RSRC_MENU, rdb_id);

	if (buffer != null) {
	    MenuResourceDecoder decoder =
		new MenuResourceDecoder(this, buffer, callback, null);
	    decoder.addMenuItemToMenu(menu, index, windowFlags, view);
	}
    }

    public AlertWindow getAlert(int id) {
	return getAlert(id, null);
    }

    public AlertWindow getAlert(int id, Listener callback) {
	byte[] buffer = getResourceBytes(RSRC_ALERT, id);
	AlertWindow result;

	if (buffer == null)
	    return null;

	AlertResourceDecoder decoder =
	    new AlertResourceDecoder(this, buffer, callback);
	result = decoder.decodeAlert();
	// The decoder builds the whole window first; onDecoded runs only on the completed result.
	result.onDecoded();
	return result;
    }

    public static AlertWindow getSysAlert(int id) {
	    return getSysAlert(id, null);
    }

    public static AlertWindow getSysAlert(int id, Listener callback) {
        return sSystemDB.getAlert(id, callback);
    }

    public TextInputAlertWindow getTextInputAlert(int id, Listener callback) {
	byte[] buffer = getResourceBytes(RSRC_TEXT_INPUT_ALERT, id);
	TextInputAlertWindow result;

	if (buffer == null)
	    return null;

	AlertResourceDecoder decoder =
	    new AlertResourceDecoder(this, buffer, callback);
	result = decoder.decodeTextInputAlert();
	result.onDecoded();
	return result;
    }

    public static TextInputAlertWindow getSysTextInputAlert(int id,
            Listener callback) {
        return sSystemDB.getTextInputAlert(id, callback);
    }

    public ScreenWindow getScreen(int id) {
	return getScreen(id, null);
    }

    public ScreenWindow getScreen(int id, Listener callback) {
	byte[] buffer = getResourceBytes(RSRC_SCREEN, id);
	ScreenWindow result;

	if (buffer == null)
	    return null;

	DialogResourceDecoder decoder =
	    new DialogResourceDecoder(this, buffer, callback);
	result = decoder.decodeScreen();
	result.onDecoded();
	return result;
    }

    public void addToWindowFromDialogResource(Window window, int id, Listener callback) {
        byte[] buffer = getResourceBytes(RSRC_DIALOG, id);

        if (buffer != null) {
            DialogResourceDecoder decoder =
                new DialogResourceDecoder(this, buffer, callback);
            decoder.addToWindowFromDialogResource(window);
            // onDecoded is called only when the resource was found and its contents added to the
            // window.
            window.onDecoded();
        }
    }

    public static DialogWindow getSysDialog(int id) {
        return sSystemDB.getDialog(id, null);
    }

    public DialogWindow getDialog(int id) {
	return getDialog(id, null);
    }

    public DialogWindow getDialog(int id, Listener callback) {
	byte[] buffer = getResourceBytes(RSRC_DIALOG, id);
	DialogWindow result;

	if (buffer == null)
	    return null;

	DialogResourceDecoder decoder =
	    new DialogResourceDecoder(this, buffer, callback);
	result = decoder.decodeDialog();
	result.onDecoded();
	return result;
    }

    public static Tone[] getSysRingToneArray(int id) {
	return sSystemDB.getRingToneArray(id);
    }

    public Tone[] getRingToneArray(int id) {
	byte[] buffer = getResourceBytes(RSRC_RINGTONE_ARRAY, id);

	// Unlike the other getters, a missing ring tone array throws rather than returning null.
	if (buffer == null)
	    throw new RuntimeException("Couldn't find ring tone array resource " + id);

	RingToneArrayResourceDecoder decoder =
	    new RingToneArrayResourceDecoder(this, buffer);
	if (decoder != null)
	    return decoder.getRingToneArray();
	else
	    return null;
    }

    public Resource getResource(int type, int id) {
        Resource r = null;
        byte[] buffer = getResourceBytes(type, id);
        if (buffer != null) {
            // The wrapper carries the bytes together with their type and id; null means no
            // database had them.
            r = new Resource(buffer, type, id);
        }
        return r;
    }

    public static Resource getSysResource(int type, int id) {
        return sSystemDB.getResource(type, id);
    }

    public InputStream getResourceStream(int type, int id) {
        byte[] buffer = getResourceBytes(type, id);
        if (buffer == null)
            return null;

        // Streams over bytes already loaded and decompressed, so reading it touches the image no
        // further.
        return new ByteArrayInputStream(buffer);
    }

    /**
     * Returns this image's ids of one type in table-of-contents order, or null if it has no group
     * of that type; mNext is not consulted.
     */
    public int[] getIds(int resourceType) {
        // linear scan over the table of contents
        int toc_len = mToc.length;
        int i = 0;
        while (i < toc_len) {
            if (mToc[i] == resourceType) {
                // The group's entry count; each entry is 3 ints with the id first, hence the step
                // of 3 below.
                int numIds = mToc[i + 1];
                int[] idArray = new int[numIds];

                i = i + 2;
                for (int j = 0; j < numIds; j++) {
                    idArray[j] = mToc[i];
                    i = i + 3;
                }
                return idArray;
            } else {
                // Skips the two-int group header plus 3 ints per entry.
                i = i + 2 + (3 * mToc[i + 1]);
            }
        }
        return null;
    }

    public static int[] getSysIds(int resourceType) {
        return sSystemDB.getIds(resourceType);
    }

    /**
     * Returns the mToc index of the matching entry's id slot, or 0. It walks groups until the type
     * matches, then binary-searches that group only, returning 0 on a miss there.
     */
    int findItemEntry(int resource_type, int resource_id) {
	int i, j, ij, id, rc, toc_len = mToc.length;

	for (i = 0; i < toc_len; ) {
	    if (mToc[i] == resource_type) {
		rc = mToc[i + 1];	// number of entries for this rc
		// j and rc are exclusive bounds; e.g. ids [3,7,9,12] seeking 9: midpoint (4-1)/2 = 1 gives
		// 7 so j = 1, then (4+1)/2 = 2 gives 9 and ij+6 is returned.
		j = -1;
		ij = i + 2;
		// binary search over the entries, which are sorted by id
		while (rc - j > 1) {
		    // i is reused as the midpoint, which is safe because every path below returns without
		    // walking further groups.
		    i = (rc + j) / 2;
		    id = mToc[ij + 3 * i + ID];
		    if (resource_id == id) return ij + 3 * i;
		    if (resource_id > id) j = i; else rc = i;
		}
		return 0;
	    } else {
		i = i + 2 + ((mToc[i + 1]) * 3);
	    }
	}
	return 0;
    }

    /**
     * Splices child directly after this database, so it is searched before whatever followed.
     */
    void addChild(ResourceDatabase child) {
        child.mNext = mNext;
        mNext = child;
    }

    /**
     * Distribute the resources among a set of hash tables for fast access.
     *
     * @return The rdb for the current locale if there is one, otherwise
     * en_US, another locale, an rdb without locale or the system
     * resource database.
     */
    public final ResourceDatabase sort() {
        // Locales with a region go into allResources and bare-language locales into
        // languageResources, a later database replacing an earlier one with the same locale. Of
        // databases with no locale, only the last one seen is kept in pointlessResources.
        Hashtable allResources = new Hashtable();
        Hashtable languageResources = new Hashtable();
        ResourceDatabase pointlessResources = null;

        // application name
        String appName = getString(-1001);
        // appName was read through getString before any link is cut, so it can come from anywhere
        // in the chain; it only appears in log messages.
        if (appName == null) {
            appName = "unknown application";
        }

        // resource db chain handling
        ResourceDatabase p = this, q = null;

        // split up the chain and add it to several hash tables
        while (p != null) {
            // locale of this rdb
            String appLocale = p.mCache.getString(-1007);

            // p.mCache.getString reads -1007 from p's own image without falling back, so each
            // database reports its own locale.
            if (appLocale == null) {
                System.err.println("ResourceDatabase.sort(): rdb "
                        + appName + " has no ID_LOCALE");
                pointlessResources = p;
            } else {
                String region = LocaleUtils.getRegionFromString(appLocale);
                if (region.equals("")) {
                    languageResources.put(appLocale, p);
                } else {
                    allResources.put(appLocale, p);
                }
                // Every localized database shares this one table, later read by getLocaleString
                // and getAvailableLocales.
                p.mAllResources = allResources;
            }

            // Each link is cut, so after the loop no database points anywhere until the relinking
            // below.
            q = p.mNext;

            // reset the next pointer to NULL
            p.mNext = null;
            p = q;
        }

        // en_US becomes the fallback for all other bundles; without it the system database takes
        // that role.
        ResourceDatabase enUS = (ResourceDatabase) allResources.get("en_US");
        if (enUS == null) {
            System.err.println("ResourceDatabase.sort(): " + appName
                    + ": no en_US locale");
            enUS = ResourceDatabase.sSystemDB;
        } else {
            // all bundles eventually fall back to the system resources
            enUS.mNext = sSystemDB;
        }

        // all language bundles fall back to en_US
        Enumeration keys = languageResources.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            ResourceDatabase bundle =
                (ResourceDatabase) languageResources.get(key);
            // Bare-language bundles fall back to en_US, or straight to the system database when
            // there is no en_US.
            bundle.mNext = enUS;
        }

        // all locales either fall back to their toplevel languages, or to en_US
        keys = allResources.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.equals("en_US")) {
                continue;
            }
            ResourceDatabase bundle =
                (ResourceDatabase) allResources.get(key);
            ResourceDatabase language =
                (ResourceDatabase) languageResources
                    .get(LocaleUtils.getLanguageFromString(key));
            // A regional bundle whose language has no bundle of its own falls back to en_US.
            if (language == null) {
                bundle.mNext = enUS;
            } else {
                bundle.mNext = language;
            }
        }

        // Selection order: exact match for the current locale, then en_US, then any regional
        // bundle, then a locale-less database, then the system database.
        String currentLocale = Settings.getLocale().toString();
        ResourceDatabase newResources =
            (ResourceDatabase) allResources.get(currentLocale);
        if (newResources != null) {
            return newResources;
        }

        if (enUS != ResourceDatabase.sSystemDB) {
            System.err.println(appName + ": can't find " + currentLocale
                    + "; using en_US");
            return enUS;
        }

        // XXX should check language match - strlist
        Enumeration elements = allResources.elements();
        // Hashtable enumeration order is unspecified, so which locale is picked here is arbitrary;
        // its fallback was already set above.
        if (elements.hasMoreElements()) {
            newResources = (ResourceDatabase) elements.nextElement();
            String newLocale = newResources.getString(-1007);
            System.err.println(appName + ": can't find " + currentLocale
                    + "; using " + newLocale);
            return newResources;
        }

        if (pointlessResources != null) {
            System.err.println(appName + ": going ahead with no locale");
            // This is the only place the locale-less database gets a fallback; in every other
            // outcome it stays unlinked.
            pointlessResources.mNext = ResourceDatabase.sSystemDB;
            return pointlessResources;
        }

        // no java resources!
        System.err.println(appName + ": no usable resources");
        return ResourceDatabase.sSystemDB;
    }

    /**
     * Get the list of locales that have associated resources on the system.
     *
     * Only locales that include a region tag are included in this list.
     * Other locales are ignored.
     *
     * @return an array containing all available locales for this program
     */
    public static final String[] getAvailableLocales() {
        Vector locales = new Vector();

        // Make sure to ignore locales that have no country specified.

        Enumeration elements = sSystemDB.mAllResources.elements();
        // sSystemDB.mAllResources is set only when sort() has processed a chain holding sSystemDB
        // and it carried a locale string; before that this line throws NullPointerException.
        while (elements.hasMoreElements()) {
            ResourceDatabase tmpRDB = (ResourceDatabase) elements.nextElement();
            // The locale is read through getString, so it goes through that database's cache and
            // then its chain.
            String tmpLocale = tmpRDB.getString(-1007);
            if (LocaleUtils.getRegionFromString(tmpLocale) == "") {
                continue;
            }
            locales.addElement(tmpLocale);
        }

        String[] localeArray = new String[locales.size()];
        for (int c = 0; c < localeArray.length; c++) {
            localeArray[c] = (String) locales.elementAt(c);
        }

        return localeArray;
    }

    /**
     * Get a string in an arbitrary locale.
     */
    public final String getLocaleString(String locale, int code) {
        // mAllResources is null unless sort() set it on this database, so call this only on a
        // sorted, localized one. The looked-up database's own chain applies, so a string missing
        // in that locale comes from its fallbacks.
        ResourceDatabase resources =
            (ResourceDatabase) mAllResources.get(locale);
        if (resources == null) {
            return null;
        } else {
            return resources.getString(code);
        }
    }

    public static final String getSysLocaleString(String locale, int code) {
        return sSystemDB.getLocaleString(locale, code);
    }

    public static ResourceDatabase getSystemResources() {
        return sSystemDB;
    }

    public static void flush() {
        System.err.println("FLUSH!");
        // Only the system database's cache is emptied; if it is still the stub, nothing changes.
        sSystemDB.mCache.flush();
    }

    /**
     * Node of a singly linked chain within one string-cache bucket.
     */
    private static class StringNode {
        int id;
        String string;
        StringNode next;

        StringNode(int id, String s, StringNode next) {
            this.id = id;
            this.string = s;
            this.next = next;
        }
    }

    // Placeholder cache: replaces itself with a real Cache on first use.
    private class CacheStub {
        /**
         * Replaces itself in mCache with a real Cache (503 buckets for the system database, 113
         * otherwise), then repeats the lookup there, so later calls reach the Cache directly.
         */
        Bitmap getBitmap(int id) {
            if (ResourceDatabase.this == ResourceDatabase.sSystemDB) {
                System.err.println("**** creating system resource cache ****");
                mCache = new Cache(503);
            } else {
                mCache = new Cache(113);
            }
            return mCache.getBitmap(id);
        }

        String getString(int id) {
            if (ResourceDatabase.this == ResourceDatabase.sSystemDB) {
                System.err.println("**** creating system resource cache ****");
                mCache = new Cache(503);
            } else {
                mCache = new Cache(113);
            }
            return mCache.getString(id);
        }

        /**
         * The stub holds no entries, so there is nothing to drop.
         */
        void flush() {}
    }

    /**
     * Two chained hash tables, one for bitmaps and one for strings, sharing a bucket count; bitmap
     * chains link through ImmutableBitmap itself.
     */
    private class Cache extends CacheStub {
        int mBucketCount;
        ImmutableBitmap[] bmBuckets;
        StringNode[] sBuckets;

        void flush() {
	    // Allocating new arrays discards every cached entry.
	    bmBuckets = new ImmutableBitmap[mBucketCount];
	    sBuckets = new StringNode[mBucketCount];
        }

        Bitmap getBitmap(int id) {
	    // Clearing the sign bit keeps the bucket non-negative: id -1001 becomes 2147482647, and
	    // 2147482647 % 113 = 24.
	    int bucket = (id & 0x7fffffff) % mBucketCount;
            synchronized (this) {
                ImmutableBitmap ib = bmBuckets[bucket];
                while (ib != null) {
                    if (ib.getID() == id) {
                        return ib;
                    }
                    ib = ib.getNext();
                }
                // On a miss, load from this image while still holding the lock. Absent ids are not
                // recorded, so each repeat lookup searches the table again.
                Bitmap b = _getBitmap(id);
                if (b != null) {
                    // The new node goes to the bucket head, and the wrapper itself is returned, so
                    // later hits return this same object.
                    ib = new ImmutableBitmap(b, id, bmBuckets[bucket]);
                    bmBuckets[bucket] = ib;
                    return ib;
                }
            }
            return null;
        }

        String getString(int id) {
	    int bucket = (id & 0x7fffffff) % mBucketCount;
            synchronized (this) {
                StringNode s = sBuckets[bucket];
                while (s != null) {
                    if (s.id == id) {
                        return s.string;
                    }
                    s = s.next;
                }
                String t = _getString(id);
                if (t != null) {
                    // Same head insertion as bitmaps; a null result is returned without being
                    // stored.
                    sBuckets[bucket] = new StringNode(id, t, sBuckets[bucket]);
                }
                return t;
            }
        }

        Cache(int buckets) {
            mBucketCount = buckets;
	    // flush() sizes the bucket arrays from mBucketCount, so that field must be set first.
	    flush();
        }
    }

    private final void initCache() {
        // Every database starts with the stub, so no buckets are allocated until its first string
        // or bitmap lookup.
        mCache = new CacheStub();
    }

    public ResourceDatabase() {
        initCache();
    }
}
