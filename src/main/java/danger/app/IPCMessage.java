/*
 * Holds typed key/value items in a singly linked list of IPCNode objects and looks them up by key;
 * unflatten builds one from a byte buffer. Every add prepends a node, so the newest item for a key
 * shadows older ones in lookups, and addContents splices another message's whole list in front.
 * The typed find methods cast the found node and its value, and return 0 or null when the key is
 * absent or holds another type.
 */
package danger.app;

public final class IPCMessage implements OpenMessage {
    public static final int VALUE_NOT_FOUND = 0;
    public static final int VALUE_INT = 1;
    public static final int VALUE_INT_ARRAY = 2;
    public static final int VALUE_STRING = 3;
    public static final int VALUE_STRING_ARRAY = 4;
    public static final int VALUE_BYTE_ARRAY = 6;
    public static final int VALUE_MESSAGE = 7;
    public static final int VALUE_MESSAGE_ARRAY = 8;
    
    public final void addItem(String key, int value) {
        IPCNodeInteger node = new IPCNodeInteger(key, value);
        // Prepending makes each add constant time, and since findNode scans from the head, a
        // repeated key returns this latest value.
        node.next = mNodes;
        mNodes = node;
    }
    
    public final void addItem(String key, int[] value) {
        IPCNodeObject node = new IPCNodeObject(key, value, VALUE_INT_ARRAY);
        node.next = mNodes;
        mNodes = node;
    }
    
    public final void addItem(String key, String value) {
        IPCNodeObject node = new IPCNodeObject(key, value, VALUE_STRING);
        node.next = mNodes;
        mNodes = node;
    }
    
    public final void addItem(String key, String[] value) {
        IPCNodeObject node = new IPCNodeObject(key, value, VALUE_STRING_ARRAY);
        node.next = mNodes;
        mNodes = node;
    }
    
    public final void addItem(String key, byte[] value) {
        IPCNodeObject node = new IPCNodeObject(key, value, VALUE_BYTE_ARRAY);
        node.next = mNodes;
        mNodes = node;
    }
    
    public final void addItem(String key, IPCMessage value) {
        // A message is never stored inside itself; such an add is dropped without notice.
        if (value == this) {
            return;
        }
        
        IPCNodeObject node = new IPCNodeObject(key, value, VALUE_MESSAGE);
        node.next = mNodes;
        mNodes = node;
    }
    
    public final void addItem(String key, IPCMessage[] value) {
        IPCNodeObject node = new IPCNodeObject(key, value, VALUE_MESSAGE_ARRAY);
        node.next = mNodes;
        mNodes = node;
    }
    
    /**
     * Moves msg's nodes rather than copying them: msg is left empty, and its items come ahead of
     * this message's existing ones.
     */
    public final void addContents(IPCMessage msg) {
        IPCNode srcNode = msg.mNodes;
        IPCNode lastNode;
        msg.mNodes = null;
        // nothing to move from an empty message
        if (srcNode == null) {
            return;
        }
        for (lastNode = srcNode; lastNode.next != null; lastNode = lastNode.next) {
            continue;
        }
        lastNode.next = mNodes;
        mNodes = srcNode;
    }

    public final int findType(String key) {
        IPCNode node = findNode(key);
        // This call has no try block, so a null key throws from findNode instead of giving
        // VALUE_NOT_FOUND.
        return (node == null) ? VALUE_NOT_FOUND : node.getType();
    }

    public final int findInt(String key) {
        try {
            // A missing key gives a null node, and a key holding an object fails the cast; both
            // are caught and read as 0, so only findType tells them apart from a stored 0.
            return (((IPCNodeInteger)findNode(key)).atom);
        } catch (Throwable t) {
            return 0;
        }
    }

    public final int[] findIntArray(String key) {
        try {
            return (int[]) (((IPCNodeObject)findNode(key)).obj);
        } catch (Throwable t) {
            return null;
        }
    }
    
    public final String findString(String key) {
        try {
            return (String) (((IPCNodeObject)findNode(key)).obj);
        } catch (Throwable t) {
            return null;
        }
    }

    public final String[] findStringArray(String key) {
        try {
            return (String[]) (((IPCNodeObject)findNode(key)).obj);
        } catch (Throwable t) {
            return null;
        }
    }

    public final byte[] findByteArray(String key) {
        try {
            return (byte[]) (((IPCNodeObject)findNode(key)).obj);
        } catch (Throwable t) {
            return null;
        }
    }

    public final IPCMessage findMessage(String key) {
        try {
            return (IPCMessage) (((IPCNodeObject)findNode(key)).obj);
        } catch (Throwable t) {
            return null;
        }        
    }

    public final IPCMessage[] findMessageArray(String key) {
        try {
            return (IPCMessage[]) (((IPCNodeObject)findNode(key)).obj);
        } catch (Throwable t) {
            return null;
        }        
    }
    
    final IPCNode findNode(String key) {
        // Node keys are interned in the IPCNode constructor, so interning the lookup key lets
        // identity comparison stand in for equals.
        key = key.intern();
        for (IPCNode node = mNodes; node != null; node = node.next) {
            if (key == node.key) {
                return node;
            }
        }
        return null;
    }
               
    public static final IPCMessage unflatten(byte[] data) {
        IPCMessage msg = new IPCMessage();
        int offset = 0;
        try {
            // Data must start with the four bytes "IPC1"; a different or shorter header returns
            // null.
            if (data[0] != 'I' ||
                data[1] != 'P' ||
                data[2] != 'C' ||
                data[3] != '1') {
                return null;
            }
            
            offset += 4;
            
            while (true) {
                // Each record is one type byte, a three-byte little-endian size, a NUL-terminated
                // key, then the value; a type byte of 0 ends the message.
                int type = data[offset++];
                if (type == 0) {
                    return msg;
                }
                
                // Size covers the key, its NUL and the value: for key "ab" and a three-byte
                // string, the bytes 6, 0, 0 give 6, and valueSize below is 6 - 2 - 1 = 3.
                int size = (data[offset++] & 0xFF) |
                           ((data[offset++] & 0xFF) << 8) |
                           ((data[offset++] & 0xFF) << 16);
                
                int keySize = 0;
                while (data[offset++] != 0) {
                    keySize++;
                }
                String key = new String(data, offset - keySize - 1, keySize);
                
                int valueSize = size - keySize - 1;
                // flattened type codes: 1 = int, 2 = string, 3 = byte array
                switch (type) {
                    case VALUE_INT:
                        // Ints are read as four little-endian bytes whatever the record's size
                        // says, each byte masked so sign extension cannot spill into higher bits.
                        int value = (data[offset++] & 0xFF) |
                                    ((data[offset++] << 8) & 0xFF00) |
                                    ((data[offset++] << 16) & 0xFF0000) |
                                    ((data[offset++] << 24) & 0xFF000000);
                        msg.addItem(key, value);
                        break;
                        
                    case 3:
                        {
                            byte[] array = new byte[valueSize];
                            System.arraycopy(data, offset, array, 0, valueSize);
                            msg.addItem(key, array);
                            offset += valueSize;
                        }
                        break;
                        
                    case 2:
                        String string = new String(data, offset, valueSize);
                        msg.addItem(key, string);
                        offset += valueSize;
                        break;
                        
                    // An unknown type code, including any type byte above 127 that reads as
                    // negative, rejects the whole buffer.
                    default:
                        return null;
                }
            }
        } catch (Throwable t) {
            // Truncated or malformed data, such as reading past the end or a size smaller than its
            // key, surfaces as an exception and yields null rather than a partial message.
            return null;
        }
    }
    
    /**
     * Head of the item list; null means the message is empty.
     */
    IPCNode mNodes;
}
