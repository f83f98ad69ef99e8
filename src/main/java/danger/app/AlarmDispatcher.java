/*
 * Keeps pending alarms in a circular doubly linked list sorted by wake time, headed by a sentinel
 * node, mAlarms, that also serves as the lock. run loops forever: it sleeps while the list is
 * empty or until the earliest wake, unlinks a due node, and sends its event to the owning app
 * after leaving the lock. activateAlarm and deactivateAlarm insert and unlink nodes; activation
 * notifies the loop so it recomputes its wait.
 */
package danger.app;

import danger.system.Hardware;
import danger.util.DEBUG;

public class AlarmDispatcher
	implements Runnable
{
	public void run()
	{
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
						if (mAlarms.next.wake <= absoluteTime)
						{
							AlarmNode node = mAlarms.next;
							event = new AlarmEvent(node.app, node.target, Event.EVENT_ALARM, node.data, node.context);
							node.prev.next = node.next;
							node.next.prev = node.prev;
							node.active = false;
							// Skips to the loop's end so the lock is released before the event is
							// sent at the top of the next pass.
							continue;
						}
						// Absolute time counts seconds here: wake 105 at time 100 waits 5000 ms,
						// unless a notify wakes the loop sooner.
						int waitSeconds = mAlarms.next.wake - absoluteTime;
						if (waitSeconds > 0)
							try
							{
								mAlarms.wait(waitSeconds * 1000L);
							}
							catch (InterruptedException e) { }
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

	void dispatchEvent(AlarmEvent event)
	{
		if (event.target == null)
			event.target = event.app;
		try
		{
			event.app.sendEvent(event);
		}
		catch (NullPointerException e)
		{
			DEBUG.p((new StringBuffer()).append("AlarmDisp.DispatchEvent: caught ").append(e).toString());
			e.printStackTrace();
		}
	}

	void activateAlarm(AlarmNode node)
	{
		try
		{
			if (node.app == null)
			{
				DEBUG.p("AlarmDisp.ActivateAlarm: AlarmNode.app can't be null!");
				return;
			}
			if (!node.active)
			{
				node.active = true;
				synchronized (mAlarms)
				{
					AlarmNode prev;
					// Stops before the first node with a later wake, so alarms with equal wake
					// times keep their activation order.
					for (prev = mAlarms; prev.next != mAlarms && prev.next.wake <= node.wake; prev = prev.next);
					node.prev = prev;
					node.next = prev.next;
					prev.next.prev = node;
					prev.next = node;
					mAlarms.notify();
				}
				return;
			}
		}
		catch (Exception exception) { }
	}

	void deactivateAlarm(AlarmNode node)
	{
		try
		{
			synchronized (mAlarms)
			{
				if (node.active)
				{
					node.active = false;
					node.prev.next = node.next;
					node.next.prev = node.prev;
				}
			}
		}
		catch (Exception exception) { }
	}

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

	public AlarmDispatcher()
	{
		mAlarms = new AlarmNode();
		mAlarms.next = mAlarms;
		mAlarms.prev = mAlarms;
	}

	private static final boolean _DEBUG = false;
	private AlarmNode mAlarms;
}
