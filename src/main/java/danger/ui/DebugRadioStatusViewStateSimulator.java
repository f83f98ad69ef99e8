/*
 * Named thread keeping a listener; run does nothing, so starting this thread finishes immediately
 * without any effect.
 */
package danger.ui;

import danger.app.Listener;

class DebugRadioStatusViewStateSimulator extends Thread
{
  private Listener mTarget;

  public void run()
  {
  }
    
  DebugRadioStatusViewStateSimulator(Listener l)
  {
    super("DebugRadioStatusViewStateSimulator");
    mTarget = l;
  }
}//DebugRadioStatusViewStateSimulator
