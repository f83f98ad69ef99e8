/*
 * Named thread whose run hands control to NotificationManager's endless loop.
 */
package danger.ui;

class NotificationThread extends Thread
{
	
	public void run()
	{
		NotificationManager.run();
	}

   NotificationThread() { super("NotifMgr"); }

}
