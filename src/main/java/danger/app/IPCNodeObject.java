/*
 * List node holding an object value whose type code is set by its creator.
 */
package danger.app;

class IPCNodeObject extends IPCNode {
    Object obj;
    int type;

    int getType() {
        return type;
    }

    IPCNodeObject(String key, Object obj, int type) {
        super(key);
        this.obj = obj;
        this.type = type;
    }
}
