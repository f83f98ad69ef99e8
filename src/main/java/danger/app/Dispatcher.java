/*
 * Runs one loop on the thread that calls run(), pulling events from two circular doubly linked
 * lists headed by sentinel Events (mQueue, then the low-priority mNiceQueue) and firing timers
 * kept in a sentinel-headed ring of TimerNodes sorted by wake time. Every list is changed only
 * while holding mQueue's lock, and that same monitor is used for wait/notify, so sending an event
 * or inserting a timer from another thread wakes a waiting loop. A timer that has expired is
 * served before the low-priority queue, and repeating timers are put back into the ring after they
 * fire.
 */
package danger.app;

import danger.system.Hardware;
import danger.system.SystemTimer;

/**
 * Queues events and timers and dispatches them to their listeners
 * on the dispatcher thread.  Timers are kept sorted by wakeup time.
 */

public class Dispatcher implements Runnable {

	// state
	
	private Event mQueue = new Event(0, 0);
	/**
	 * Served when mQueue is empty and no timer has expired, including while an unexpired timer is
	 * still waiting.
	 */
	private Event mNiceQueue;
	private TimerNode mTimers;
	private Listener mDefault;
	private Thread mThread;
	private boolean mAbort;
	
	// config
	
	private static final boolean mDebug = false;
	
	// api
	
	public void setDefaultListener(Listener l) {
		mDefault = l;
	}
	
	public void abort() {
		synchronized (mQueue) {
			mAbort = true;
			mQueue.notify();
		}
	}
	
	public final void sendEvent(Event ev) {
		sendEventToQueue(ev, mQueue);
	}
	
	public final void sendLowPriorityEvent(Event event) {
		sendEventToQueue(event, mNiceQueue);
	}
	
	private final void sendEventToQueue(Event ev, Event q) {
		// A null event makes ev.sent throw NullPointerException, which is printed, and the call
		// returns without queuing anything.
		try {
			if (ev.sent) {
				throw new RuntimeException(
					"Event instances can only be sent once");
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			return;
		}
		if (ev.target != null) {
			if (ev.target.getDispatcher() != this) {
				throw new RuntimeException(
					"Called Dispatcher.sendEvent with another Dispatcher's events");
			}
		}
		ev.sent = true;
		
		// Locks mQueue even when q is mNiceQueue, so both queues share the one lock that run()
		// uses.
		synchronized (mQueue) {
			// events of type APPLICATION_SPLASH_PAINT are queued at most once
			if (SystemEventIds.APPLICATION_SPLASH_PAINT == ev.type) {
				for (Event e = q.next; e != q; e = e.next) {
					if (SystemEventIds.APPLICATION_SPLASH_PAINT == e.type) {
						return;
					}
				}
			}
			try {
				int type = ev.type;
				// Consecutive tick events of type EVENT_WIDGET_DOWN and EVENT_WIDGET_UP (with what == -1) at the tail of the
				// queue are merged into the tail entry's data count. An opposite tick cancels one
				// instead.
				if (q.prev != q && ev.what == -1
					&& q.prev.what == -1
					&& (type == Event.EVENT_WIDGET_DOWN
						|| type == Event.EVENT_WIDGET_UP)
					&& (q.prev.type == Event.EVENT_WIDGET_DOWN
						|| q.prev.type == Event.EVENT_WIDGET_UP))
				{
					// Three DOWN ticks in a row leave one queued event whose data is 2.
					if (ev.type == q.prev.type) {
						// same tick already queued, count it up
						q.prev.data++;
					} else {
						// The new tick is never linked in: if the tail holds data 2 it drops to 1,
						// but if it holds 0 it reaches -1 and the tail is unlinked.
						if (--q.prev.data < 0) {
							// remove
							q.prev = q.prev.prev;
							q.prev.next = q;
						}
					}
				} else {
					ev.prev = q.prev;
					ev.next = q;
					ev.prev.next = ev;
					q.prev = ev;
					mQueue.notify();
				}
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private final void insert(TimerNode node) {
		synchronized (mQueue) {
			TimerNode n = mTimers;
			// Stops after the last node waking no later than the new one, so timers with equal
			// wake times fire in insertion order.
			while (n.next != mTimers
					&& n.next.wake.compareTo(node.wake) <= 0)
			{
				n = n.next;
			}
			node.prev = n;
			node.next = n.next;
			n.next.prev = node;
			n.next = node;
			mQueue.notify();
		}
	}
	
	/**
	 * The outer loop catches any Throwable, drops the current event and keeps running, so only
	 * mAbort ends the thread.
	 */
	public void run() {
		Event ev = null;
		mThread = Thread.currentThread();

		while (true) {
		try {
		while (true) {
			synchronized (mQueue) {
				if (mAbort) {
					return;
				}
			}
			// The event taken in the previous pass is dispatched outside the lock, so other
			// threads can queue work while a handler runs.
			if (ev != null) {
				dispatchEvent(ev);
				ev = null;
			}
			synchronized (mQueue) {
				if (mQueue.next != mQueue) {
					ev = mQueue.next;
					ev.next.prev = ev.prev;
					ev.prev.next = ev.next;
					ev.next = ev.prev = null;
				} else if (mTimers.next != mTimers
					&& !mTimers.next.wake.hasExpired())
				{
					if (mNiceQueue.next != mNiceQueue) {
						ev = mNiceQueue.next;
						ev.next.prev = ev.prev;
						ev.prev.next = ev.next;
						ev.next = ev.prev = null;
					} else {
						// A timer is pending but not due, so the loop waits at most until it
						// expires, or until notify is called.
						int msLeft = mTimers.next.wake.timeToExpiration();
						if (msLeft > 0) {
							try {
								mQueue.wait(msLeft);
							} catch (InterruptedException ex) {
							}
						}
					}
				} else if (mTimers.next != mTimers
					&& mTimers.next.wake.hasExpired())
				{
					TimerNode n = mTimers.next;
					// timer expiry event
					ev = new Event(n.target, Event.EVENT_TIMER);
					ev.argument = n.context;
					ev.data = n.data;
					ev.timestamp = Hardware.getSystemTime();
					// remove
					n.prev.next = n.next;
					n.next.prev = n.prev;
					// The node is already unlinked, so a repeating timer gets a fresh timeout of
					// delay and is reinserted in order.
					if (n.repeats) {
						n.wake.setTimeout(n.delay);
						insert(n);
					} else {
						n.active = false;
					}
				} else if (mNiceQueue.next != mNiceQueue) {
					ev = mNiceQueue.next;
					ev.next.prev = ev.prev;
					ev.prev.next = ev.next;
					ev.next = ev.prev = null;
				} else if (mAbort) {
					return;
				} else {
					// No timers are pending, so the wait has no timeout and ends only on notify
					// from sending, insert or abort.
					mQueue.wait();
				}
			}
		}
		} catch (Throwable ex) {
			ev = null;
			System.err.println(new StringBuffer("Dispatcher: caught exception ")
				.append(ex).toString());
			ex.printStackTrace();
		}
		}
	}
	
	private final void dispatchEvent(Event ev) {
		
		if (ev.target == null) {
			ev.target = mDefault;
		}

		if ((ev.type == Event.EVENT_WIDGET_DOWN ||
			ev.type == Event.EVENT_WIDGET_UP) &&
			ev.what == -1 &&
			ev.data > 0)
		{
			// data counts the extra merged ticks, so data 2 becomes 3 total, and what -10 marks
			// this as a batch.
			ev.data += 1;
			ev.what = -10;
			// Offer the coalesced ticks as a single event first; if
			// nobody handles it, requeue one tick per coalesced count
			if (ev.target.receiveEventInternal(ev)) {
				return;
			}
			if (ev.target.receiveEvent(ev)) {
				return;
			}
			synchronized (mQueue) {
				// If nobody handles the batch, data-1 single ticks are pushed to the head of
				// mQueue, and ev itself becomes the last one dispatched below; for example 3 ticks
				// gives 2 queued plus 1 now.
				for (int ii = 0; ii < ev.data - 1; ii++) {
					Event newevent = new Event(ev);
					newevent.what = -1;
					newevent.data = 0;
					newevent.next = mQueue.next;
					newevent.prev = mQueue;
					newevent.next.prev = newevent;
					newevent.prev.next = newevent;
				}
			}
			ev = new Event(ev);
			ev.what = -1;
			ev.data = 0;
		}
		try {
			if (!ev.target.receiveEventInternal(ev)) {
				ev.target.receiveEvent(ev);
			};
		} finally {
			// Runs even if a handler throws, completing an auto-completing message; any error here
			// is ignored.
			if (ev.type == Event.EVENT_MESSAGE) {
				try {
					IPCIncoming msg = (IPCIncoming)ev.argument;
					if (msg.autoComplete()) {
						msg.complete();
					}
				} catch (Throwable ignore) {
				}
			}
		}
	}
	
	void startTimer(TimerNode node) {
		synchronized (mQueue) {
			// Starting an active timer does nothing; an existing SystemTimer is reused with a new
			// timeout.
			if (!node.active) {
				node.active = true;
				if (node.wake == null) {
					node.wake = new SystemTimer(node.delay);
				} else {
					node.wake.setTimeout(node.delay);
				}
				insert(node);
			}
		}
	}
	
	void stopTimer(TimerNode node) {
		synchronized (mQueue) {
			if (node.active) {
				node.active = false;
				node.prev.next = node.next;
				node.next.prev = node.prev;
			}
		}
	}
	
	void cancelEvents(int type, int what) {
		cancelEventsFromQueue(type, what, mQueue);
		cancelEventsFromQueue(type, what, mNiceQueue);
	}
	
	private final void cancelEventsFromQueue(int type, int what, Event q) {
		synchronized (mQueue) {
			for (Event e = q.next; e != q;) {
				// The next link is saved first because unlinking sets e.next to null.
				Event ne = e.next;
				if (e.type == type && e.what == what) {
					e.prev.next = e.next;
					e.next.prev = e.prev;
					e.next = e.prev = null;
				}
				e = ne;
			}
		}
	}
	
	public Dispatcher() {
		// Each sentinel points to itself to form an empty ring, which every loop and insert tests
		// against.
		mQueue.next = mQueue;
		mQueue.prev = mQueue;
		mNiceQueue = new Event(0, 0);
		mNiceQueue.next = mNiceQueue;
		mNiceQueue.prev = mNiceQueue;
		mTimers = new TimerNode();
		mTimers.next = mTimers;
		mTimers.prev = mTimers;
	}
}
