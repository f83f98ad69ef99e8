/*
 * Node of a circular doubly linked list. The no-argument constructor makes a self-linked sentinel
 * head, chain inserts this node right after the given one, and remove unlinks it from its
 * neighbours but leaves its own links untouched.
 */
package danger.io;

class DropBoxEntry
{
    DropBoxEntry()
    {
        mNext = this;
        mPrev = this;
    }

    DropBoxEntry(Storable object)
    {
        mObject = object;
    }

    void chain(DropBoxEntry previous)
    {
        mPrev = previous;
        mNext = previous.mNext;

        mNext.mPrev = this;
        mPrev.mNext = this;
    }

    void remove()
    {
        mNext.mPrev = mPrev;
        mPrev.mNext = mNext;
    }

    Storable            mObject;
    DropBoxEntry        mNext;
    DropBoxEntry        mPrev;
}
