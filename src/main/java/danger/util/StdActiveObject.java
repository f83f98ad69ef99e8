package danger.util;

/**
This class is a utility class which can be subclassed by any class which
is capable of notifying a Delegate that an event has occured.
*/
public abstract class StdActiveObject implements ActiveObject
{ 
private ActiveObject.Delegate mDelegate = null;

/**
Set this object's delegate.
Note: Each ActiveObject should have only one delegate, and this method is *final*
You can't override it!
*/
public final void setDelegate( ActiveObject.Delegate delegate )
{
// Replaces any previous delegate. Passing null detaches it.
mDelegate = delegate;
}

/**
Return the delegate for this object.
Note: Each ActiveObject should have only one delegate, and this method is *final*
You can't override it!
*/
public final ActiveObject.Delegate getDelegate() {
	return mDelegate;
	}

/**
Send an update to this class' delegate.
Note: Each ActiveObject should have only one delegate, and this method is *final*
You can't override it!
*/
public final void update() 
{
// With no delegate, update does nothing.
if (mDelegate != null) 
	mDelegate.onUpdate( this );
}
}
