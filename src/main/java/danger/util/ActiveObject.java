/*
 * Declares an object that holds one Delegate and can notify it through onUpdate.
 */
package danger.util;

public interface
    ActiveObject
{
    public interface
    Delegate
    {
	void
	onUpdate (ActiveObject activeObject);
    }

    void
    setDelegate (Delegate newDelegate);

    Delegate
    getDelegate ();

    void
    update ();
}
