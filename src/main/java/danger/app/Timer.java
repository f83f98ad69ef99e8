/*
 * Schedules callbacks through a Dispatcher. A Timer builds a TimerNode holding its delay, repeat
 * flag, target, data and context, then hands that node to the dispatcher to start or stop.
 */
package danger.app;

public class Timer
{

  /**
   * The constructor raises any shorter delay, zero or negative included, to 30 ms.
   */
  static final int MIN_TIMER_DELAY = 30;

  /**
    Starts a timer.
    @see Timer#stop
  */
  public void start(){
      mDispatcher.startTimer(mNode);
  }

  /**
    Stops a timer.
    @see Timer#start
  */
  public void stop(){
      mDispatcher.stopTimer(mNode);
  }

  /**
    Resets this <code>Timer</code>'s delay.

    @param delay  Number of milliseconds to wait
  */
  public void resetDelay(int delay){
      // Stops before changing the delay and restarts afterwards, so the timer always runs after
      // this call, even if it had been stopped.
      stop();
      mNode.delay =delay;
      start();
  }

  TimerNode mNode;

  Dispatcher mDispatcher;

  public Timer(int delay){
      this(delay, false, null);
  }

  public Timer(int delay, boolean repeats, Listener target){
      this(delay, repeats, target, 0, null);
  }

  public Timer(int delay, boolean repeats, Listener target, Object context){
      this(delay, repeats, target, 0, context);
  }

  public Timer(int delay, boolean repeats, Listener target, int data, Object context)
  {
      if (delay < MIN_TIMER_DELAY) delay = MIN_TIMER_DELAY;

      mNode = new TimerNode();

      mNode.delay = delay;
      mNode.repeats = repeats;
      mNode.target = target;
      mNode.data = data;
      mNode.context = context;

      // The dispatcher is taken from the target if one is given, otherwise from the current
      // application.
      if (target != null){
          mDispatcher = target.getDispatcher();
      }
      else{
          mDispatcher = Application.getCurrentApp().getDispatcher();
      }
  }
}
