package danger.io;

import danger.util.NETDEBUG;

class DropBox
{
    /**
     * The head and counters are static, so every DropBox instance shares one queue.
     */
    private static DropBoxEntry mDummyHead = new DropBoxEntry();

    /** Remove acked entries up to and including the entry with this sequence number.
      */
    void ack(short sequence)
    {
        // The short subtraction compares sequence numbers with wraparound, so acking still works
        // after the counter passes 32767.
        while (  (mDummyHead.mNext != mDummyHead)
              && (((short)(sequence - mFirstSequence)) >= 0)  )
        {
            mDummyHead.mNext.remove();
            mFirstSequence++;
            mNumEntries--;
        }
    }

    /** Append to the tail of the queue.
      * @return the sequence number of the new entry
      */
    short add(Storable object)
    {
	short sequence;

        DropBoxEntry entry = new DropBoxEntry(object);
        entry.chain(mDummyHead.mPrev);
	// The new entry's sequence is the first sequence plus the count before the increment.
	sequence = (short)(mFirstSequence + (mNumEntries++));

        return sequence;
    }

    /** Write to the supplied stream all entries sequenced after lastSequence.
      */
    void resend(ObjectOutputStream out, short lastSequence)
        throws Exception
    {
        // starting at the beginning of the queue and moving forward
        short sequence = mFirstSequence;
        DropBoxEntry current = mDummyHead.mNext;

        // skip entries up to and including lastSequence
        while ( (current != mDummyHead)
                && (((short)(lastSequence - sequence)) >= 0) )
        {
            current = current.mNext;
            sequence++;
        }

        // linearly step through the queue
        while (current != mDummyHead)
        {
            Storable object = current.mObject;

	    out.writeSequencedObject(object, sequence++);
            current = current.mNext;
        }
    }

    void resend(ObjectOutputStream out)
        throws Exception
    {
        // One below the first sequence means nothing is skipped and every queued entry is resent.
        resend(out, (short)(mFirstSequence - 1));
    }

    /** Add every entry in the dropbox to the service's write list.
      */
    void resend()
        throws Exception
    {
        resend((short)(mFirstSequence - 1));
    }

    void resend(short lastSequence)
        throws Exception
    {
        // starting at the beginning of the queue and moving forward
        short sequence = mFirstSequence;
        DropBoxEntry current = mDummyHead.mNext;

        // skip entries up to and including lastSequence
        while ( (current != mDummyHead)
                && (((short)(lastSequence - sequence)) >= 0) )
        {
            current = current.mNext;
            sequence++;
        }

        // linearly step through the queue
        while (current != mDummyHead)
        {
            Storable object = current.mObject;

            Service.addObjectToWriteList(object, sequence++);
            current = current.mNext;
        }
    }

    Storable find(short sequence)
    {
        short thisSequence = mFirstSequence;

        DropBoxEntry current = mDummyHead.mNext;
        while (current != mDummyHead)
        {
            // Entries hold consecutive sequence numbers starting at mFirstSequence, so the
            // position in the list gives the sequence.
            if (sequence == thisSequence)
            {
                return current.mObject;
            }

            current = current.mNext;
	    thisSequence++;
        }

        return null;
    }

    void setFirstSequence(short sequence)
    {
        mFirstSequence = sequence;
    }

    short getLastSequence()
    {
        // last sequence is mFirstSequence + entry count - 1
        return (short)(mFirstSequence + mNumEntries - 1);
    }



    private static short mFirstSequence;
    private static short mNumEntries;



    static final void dump()
    {
        int sequence;

        NETDEBUG.p("mFirstSequence = " + mFirstSequence);
        NETDEBUG.p("mNumEntries = " + mNumEntries);
        NETDEBUG.p("last sequence = " + (short) (mFirstSequence + mNumEntries - 1));

        synchronized (mDummyHead)
        {
            sequence = mFirstSequence;

            DropBoxEntry current = mDummyHead.mNext;
            while (current != mDummyHead)
            {
                NETDEBUG.p("Entry " + sequence
                               + ": "
                               + NetworkObject.getName(current.mObject.getClassID()));

                current = current.mNext;
		sequence++;
            }
        }
    }
}
