/*
 * Alarm event that also carries the owning Application for delivery.
 */
package danger.app;

class AlarmEvent extends Event
{
	public AlarmEvent(Application application, Listener listener, int type, int data, Object arg)
	{
		super(listener, type, 0, data, arg);
		app = application;
	}

	Application app;
}
