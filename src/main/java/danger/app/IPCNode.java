/*
 * Base list node with an interned key, a next link and no type.
 */
package danger.app;

class IPCNode {
    String key;
    IPCNode next;
    
    int getType() {
        return IPCMessage.VALUE_NOT_FOUND;
    }

    IPCNode(String key) {
        this.key = key.intern();
    }
}
