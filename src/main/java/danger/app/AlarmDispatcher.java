package danger.app;

import danger.system.Hardware;
import danger.util.DEBUG;

/**
 * mAlarms is the sentinel of a circular doubly linked list kept sorted by ascending wake. The list
 * is only changed while holding its lock.
 */
public class AlarmDispatcher
	implements Runnable
{
	public void run()
	{
		// A due event is carried out of the synchronized block and dispatched at the top of the
		// next pass, so listeners never run while mAlarms is locked.
		AlarmEvent event = null;
		do
		{
			try
			{
				if (event != null)
				{
					dispatchEvent(event);
					event = null;
				}
				synchronized (mAlarms)
				{
					if (mAlarms.next == mAlarms)
					{
						mAlarms.wait();
					}
					else
					{
						int absoluteTime = Hardware.getAbsoluteTime();
						// The due node is unlinked and marked inactive before dispatch, so its
						// listener can activate it again.
						if (mAlarms.next.wake <= absoluteTime)
						{
							AlarmNode alarmnode = mAlarms.next;
							event = new AlarmEvent(alarmnode.app, alarmnode.target, -27, alarmnode.data, alarmnode.context);
							alarmnode.prev.next = alarmnode.next;
							alarmnode.next.prev = alarmnode.prev;
							alarmnode.active = false;
							// The loop condition is always true, so this goes straight back to
							// dispatch the event.
							continue;
						}
						// wake is in seconds and wait() takes milliseconds. For example, a
						// 3-second gap waits 3000 ms. A notify or an early wakeup just loops and
						// recomputes.
						int i = mAlarms.next.wake - absoluteTime;
						if (i > 0)
							try
							{
								mAlarms.wait(i * 1000L);
							}
							catch (InterruptedException interruptedexception) { }
					}
				}
			}
			catch (Exception exception)
			{
				DEBUG.p((new StringBuffer()).append("AlarmDispatcher: caught ").append(exception).toString());
				exception.printStackTrace();
			}
		}
		while (true);
	}

	/**
	 * A null target falls back to the owning app.
	 */
	void dispatchEvent(AlarmEvent alarmevent)
	{
		if (alarmevent.target == null)
			alarmevent.target = alarmevent.app;
		try
		{
			alarmevent.app.sendEvent(alarmevent);
		}
		catch (NullPointerException nullpointerexception)
		{
			DEBUG.p((new StringBuffer()).append("AlarmDisp.DispatchEvent: caught ").append(nullpointerexception).toString());
			nullpointerexception.printStackTrace();
		}
	}

	void activateAlarm(AlarmNode alarmnode)
	{
		try
		{
			if (alarmnode.app == null)
			{
				DEBUG.p("AlarmDisp.ActivateAlarm: AlarmNode.app can't be null!");
				return;
			}
			// Activating an already active node does nothing, which keeps it from being linked
			// twice.
			if (!alarmnode.active)
			{
				alarmnode.active = true;
				synchronized (mAlarms)
				{
					AlarmNode alarmnode1;
					// The walk passes nodes whose wake is equal to the new one, so alarms with
					// equal times fire in activation order.
					for (alarmnode1 = mAlarms; alarmnode1.next != mAlarms && alarmnode1.next.wake <= alarmnode.wake; alarmnode1 = alarmnode1.next);
					alarmnode.prev = alarmnode1;
					alarmnode.next = alarmnode1.next;
					alarmnode1.next.prev = alarmnode;
					alarmnode1.next = alarmnode;
					// Wakes run() so it can recompute its wait if the new node became the head.
					mAlarms.notify();
				}
				return;
			}
		}
		catch (Exception exception) { }
	}

	void deactivateAlarm(AlarmNode alarmnode)
	{
		try
		{
			synchronized (mAlarms)
			{
				if (alarmnode.active)
				{
					alarmnode.active = false;
					alarmnode.prev.next = alarmnode.next;
					alarmnode.next.prev = alarmnode.prev;
				}
			}
		}
		catch (Exception exception) { }
	}

	/**
	 * Returns -1 when no alarm is queued. This read does not take the lock.
	 */
	int getNextAlarmTime()
	{
		if (mAlarms.next != mAlarms)
			return mAlarms.next.wake;
		else
			return -1;
	}

	void notifyAlarms()
	{
		try
		{
			synchronized (mAlarms)
			{
				mAlarms.notify();
			}
		}
		catch (Exception exception) { }
	}

	/**
	 * An empty queue is the sentinel linked to itself.
	 */
	public AlarmDispatcher()
	{
		mAlarms = new AlarmNode();
		mAlarms.next = mAlarms;
		mAlarms.prev = mAlarms;
	}

	private static final boolean _DEBUG = false;
	private AlarmNode mAlarms;
}
