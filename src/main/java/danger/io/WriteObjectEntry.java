/*
 * Node of a circular doubly linked list of Storables, each with an optional sequence number. The
 * no-argument constructor makes a self-linked head node.
 */
package danger.io;

class WriteObjectEntry
{

	/**
	 * Inserts this node just after n.
	 */
	void
	chain( WriteObjectEntry n )
	{
		mPrev = n;
		mNext = mPrev.mNext;
		mNext.mPrev = this;
		mPrev.mNext = this;
	}

	void
	remove()
	{
		mNext.mPrev = mPrev;
		mPrev.mNext = mNext;
	}

	WriteObjectEntry()
	{
		mNext = this;
		mPrev = this;
	}

	WriteObjectEntry( Storable o )
	{
		mObject = o;
		mHasSequence = false;
	}

	WriteObjectEntry( Storable o, short sequence )
	{
		mObject = o;
		mSequence = sequence;
		mHasSequence = true;
	}

	Storable mObject;
	WriteObjectEntry mNext;
	WriteObjectEntry mPrev;
	boolean mHasSequence;
	short	mSequence;
}
