/*
 * Named thread that stores a listener; its run method is empty, so a started thread ends at once.
 */
package danger.ui;

import danger.app.Listener;

class DebugBatteryStatusViewStates extends Thread
{
  private Listener mTarget;
  
  public void run()
  {
  }
    
  DebugBatteryStatusViewStates(Listener l)
  {
    super("DebugBatteryStatusViewStates");
    mTarget = l;
  }
}//DebugBatteryStatusViewStates
