/*
 * List node holding an int value, reported as VALUE_INT.
 */
package danger.app;

class IPCNodeInteger extends IPCNode {
    int atom;

    int getType() {
        return IPCMessage.VALUE_INT;
    }

    IPCNodeInteger(String key, int atom) {
        super(key);
        this.atom = atom;
    }
}
