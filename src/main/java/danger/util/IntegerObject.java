/*
 * Mutable int wrapper whose equality and hash follow the current value.
 */
package danger.util;

/**

  Integer-type object class, for use with collections such as
  Vector and Hashtable.

*/

public class IntegerObject {
    public int getValue() {
        return mValue;
    }
    
    public void setValue(int value) {
        mValue = value;
    }
    
    public void setValue(IntegerObject value) {
        mValue = value.mValue;
    }
    
    public boolean equals(Object obj) {
        // A null argument fails on the field read and any other type fails the cast; the catch
        // then falls back to identity equality.
        try {
            return (mValue == ((IntegerObject)obj).mValue);
        }
        catch (Throwable th) {
            return super.equals(obj);
        }
    }
    
    public int hashCode() {
        return mValue;
    }
    
    public int mValue;
    
    public IntegerObject(int value) {
        mValue = value;
    }
}
