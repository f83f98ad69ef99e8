/*
 * An Alarm owns one AlarmNode holding an absolute wake time (now plus the trigger delay), a
 * listener, the current app, data and context. It queues or unqueues that node through one shared
 * AlarmDispatcher.
 */
package danger.app;

import danger.system.Hardware;
import danger.system.SysApp;

public class Alarm
{
	public void activate()
	{
		getDispatcher().activateAlarm(mNode);
	}

	public void deactivate()
	{
		getDispatcher().deactivateAlarm(mNode);
	}

	public void resetWake(int delay)
	{
		// Unlinking first keeps the dispatcher's list sorted; activating again inserts the node at
		// its new wake time.
		deactivate();
		mNode.wake = Hardware.getAbsoluteTime() + delay;
		activate();
	}

	public static int getNextAlarmTime()
	{
		return getDispatcher().getNextAlarmTime();
	}

	public static void forceProcessAlarms()
	{
		getDispatcher().notifyAlarms();
	}

	public Alarm(int trigger)
	{
		this(trigger, null, null);
	}

	public Alarm(int trigger, Listener listener)
	{
		this(trigger, listener, null);
	}

	public Alarm(int trigger, Listener listener, Object obj)
	{
		this(trigger, listener, 0, obj);
	}

	public Alarm(int trigger, Listener listener, int data, Object obj)
	{
		mNode = new AlarmNode();
		mNode.wake = Hardware.getAbsoluteTime() + trigger;
		mNode.target = listener;
		mNode.app = Application.getCurrentApp();
		mNode.data = data;
		mNode.context = obj;
	}

	static AlarmDispatcher getDispatcher()
	{
		// Fetched from the system app bundle on first use, then reused.
		if (mDispatcher == null)
			mDispatcher = ((SysApp)Registrar.getSysAppBundle().mApp).getAlarmDispatcher();
		return mDispatcher;
	}

	static AlarmDispatcher mDispatcher;

	AlarmNode mNode;
}
