package danger.app;

class AlarmEvent extends Event
{
	/**
	 * The owning app is kept so the dispatcher can send the event through it.
	 */
	public AlarmEvent(Application application, Listener listener, int i, int j, Object obj)
	{
		super(listener, i, 0, j, obj);
		app = application;
	}

	Application app;
}
