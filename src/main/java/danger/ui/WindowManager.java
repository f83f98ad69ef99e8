package danger.ui;

import danger.app.Application;
import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.SystemEventIds;
import danger.system.SystemTimer;
import danger.util.DEBUG;

/** This class manages the windows on the screen. */
public final class WindowManager {
	private static final boolean TRACECON = false;
	private static final boolean TRACEWM = false;
	private static final boolean TRACEINV = false;
	private static final boolean DEBUG_PAINTING = false;
	static int START = 0;

	/**
	 * add a window to the WindowManager
	 * 
	 * @param window
	 *            to add
	 */
	static final void attach(Window window, boolean sys) {
		Application app;
		Shadow shadow;

		synchronized (mWindowList) {
			if (sProtoPen == null)
				sProtoPen = Screen.sRoot.createPen(0, 0);
			if (window.mShadow == null) { // Don't attach Twice
				if ((app = Application.getCurrentApp()) == null) {
					app = SYSAPP;
				}
				shadow = new Shadow();
				// 0x80: app is unloading
				if ((app.getShadow().flags & 0x80) != 0) {
					throw new UIException("APP IS UNLOADING");
				}
				//
				// set window's app
				//
				shadow.app = app;
				shadow.handler = app;
				//
				// Set shadow window
				//
				shadow.window = window;
				shadow.priority = 100;
				window.mShadow = shadow;
				//
				// Zero the clip, set with custom invalidate call
				//
				shadow.dLeft = 1000;
				shadow.dTop = 1000;
				shadow.dBottom = 0;
				shadow.dRight = 0;

				shadow.above = shadow;
				shadow.below = shadow;
				if (sys) {
					System.err
                                            .println("SYSTEM WINDOW: " + window);
					makeSystem(window);
				}
			}
		}

	}

	/**
	 * move a window over to the system application
	 * 
	 * @param window
	 *            to move
	 */
	static final void makeSystem(Window window) {
		synchronized (mWindowList) {
			window.mShadow.app = mSystemList.app;
		}
	}

	/**
	 * Launch (i.e. attach) an application to the window manager.
	 * 
	 * @param app
	 *            to add
	 */
	public static final void attach(Application app) {
		Shadow shadow;
		if (app == null)
			return;
		synchronized (mWindowList) {
			if (app.getShadow() == null) {
				shadow = new Shadow();
				app.setShadow(shadow);

				shadow.app = app;
				shadow.handler = app;
				shadow.above = mWindowList.above;
				shadow.below = mWindowList;
				mWindowList.above.below = shadow;
				mWindowList.above = shadow;
			}
		}
	}

	/**
	 * Invalidate a rectangle in a window.
	 * 
	 * @param win
	 *            window to invalidate
	 * @param x
	 *            left of rectangle
	 * @param y
	 *            top of rectangle
	 * @param endx
	 *            right of rectangle
	 * @param endy
	 *            bottom of rectange
	 */
	static final void invalidate(Window win, int x, int y, int endx, int endy) {
		Shadow shadow = null;

		synchronized (mWindowList) {
			try {
				//
				// skip if unresponsive
				//
				if (windowIsUnresponsive(win)) {
					return;
				}
				//
				// get shadow and exit if not linked.
				//
				shadow = win.mShadow;
				// A detached or hidden window's shadow links to itself (see attach and hide), so
				// there is nothing on screen to mark dirty.
				if (shadow.above == shadow) {
					return;
				}
				//
				// Mark in invalid
				//
				while (shadow.window != null) {
					// Only a paint in progress on some other shadow is cancelled; the window that
					// asked for the invalidate may keep painting.
					if ((shadow == mPainting) && (shadow != win.mShadow)) {
						mCancelPaint = true;
					}
					// Dirty bounds only ever grow here; startPaint resets them. With the empty
					// reset values (1000,1000)-(0,0), the first call sets all four edges directly.
					if (x < shadow.dLeft)
						shadow.dLeft = x;
					if (endx > shadow.dRight)
						shadow.dRight = endx;
					if (y < shadow.dTop)
						shadow.dTop = y;
					if (endy > shadow.dBottom)
						shadow.dBottom = endy;
					shadow.flags |= 0x10; // dirty
					//
					// move up to next opaque open window
					//
					shadow = shadow.above;
					// A shadow flagged 0x20 (the system app's head, set in installSystemApp) is
					// stepped over so the walk carries on into the windows above it.
					if ((shadow.flags & 0x20) != 0) { // special
						shadow = shadow.above;
					}
					// Unresponsive windows are skipped so they are never marked dirty and never
					// picked for painting.
					while (shadow.window != null && 
						windowIsUnresponsive(shadow.window)) {
						shadow = shadow.above;
					}
				}
			} catch (java.lang.NullPointerException e) {
				System.err.println("@@@ Invalidate Puked: "+e);
				e.printStackTrace();
			}

			if (mPainting == null) {
				paintNext(null);
			} else if (mPaintTimer.hasExpired()) {
				mPainting.window.mBusyPaintCount++;
				String sName = ((mPainting == mTitle) ? "TitleBar" : debugGetLabel(mPainting.window));
				System.err.println("### Paint Preempting " 
								+ sName + " " + mPainting.window.mBusyPaintCount+" ###");
				// After MAX_NUM_BUSY_PAINTS (8) overrun strikes in a row the owner is marked
				// unresponsive; endPaint resets the count on any finished paint.
				if (mPainting.window.mBusyPaintCount >= MAX_NUM_BUSY_PAINTS) {
					if (mPainting == mTitle) {
						//
						// Title Bar
						//
						System.err.println("### 'Title Bar' is now unresponsive. ###");
						// Pending paint events (EVENT_WINDOW_PAINT) for the wedged owner are dropped before the
						// next painter is chosen.
						mTitle.handler.cancelEvents(-32, 0);
						markTitleBarUnresponsive(true);
					} else {
						System.err.println("### '"+debugGetLabel(mPainting.app)+"' is now unresponsive. ###");
						mPainting.app.cancelEvents(-32, 0);
						markAppUnresponsive(mPainting.app, true);
					}
					//
					// Cancel this paint so we can fix up the busy window.
					//
					mCancelPaint = true;
					// mPainting is cleared first so paintNext(null) passes its "current painter"
					// check and picks a new painter.
					mPainting = null;
					paintNext(null);
				} else {
					//
					// allow the busy window to keep painting.
					//
					paintNext(mPainting);
				}
			}
		}
	}

	/**
	 * Invalidate the rectangle in the active window.
	 * 
	 * @param x
	 *            left of rectangle
	 * @param y
	 *            top of rectangle
	 * @param endx
	 *            right of rectangle
	 * @param endy
	 *            bottom of rectange
	 */
	static final void invalidate(int x, int y, int endx, int endy) {
		Shadow shadow;
		Window c;

		shadow = mWindowList.below;
		// Finds the topmost full-screen shadow (flag 2); if none exists before wrapping to the
		// list head, nothing is invalidated.
		while ((shadow.flags & 2) == 0) { // full screen
			if (shadow == mWindowList) {
				return;
			}
			shadow = shadow.below;
		}
		c = shadow.window;
		invalidate(c, x, y, endx, endy);
	}

	/**
	 * remove the application from the window manager
	 * 
	 * @param app
	 */
	public static final void detach(Application app) {
		Shadow shadow;
		Shadow test;

		if (app == null) {
			return;
		}

		synchronized (mWindowList) {
			shadow = app.getShadow();
			// Setting 0x80 first makes attach refuse new windows for this app while its windows
			// are being hidden.
			shadow.flags |= 0x80; // unloading
			//
			// hide all windows
			//
			boolean bDone;
			// hide() relinks the list, so the scan restarts from the bottom after each hide rather
			// than continuing from a stale link.
			do {
				test = mWindowList.above;
				bDone = true;
				while (test != mWindowList) {
					if ((test.app == app) && (test.window != null)
							&& (test != mTitle)) {
						hide(test.window);
						bDone = false;
						break;
					}
					test = test.above;
				}
			} while (!bDone);
			// The app's own shadow is unlinked only after all its windows are gone.
			shadow.above.below = shadow.below;
			shadow.below.above = shadow.above;
			if (mActiveApp == app)
				mActiveApp = null;
			if (mTitle.app == app)
				mTitle.app = null;
		}
	}

	/**
	 * Hide a window.
	 * 
	 * @param window
	 */
	static final void hide(Window window) {
		Shadow shadow = window.mShadow;
		Shadow head = window.mShadow.app.getShadow();
		synchronized (mWindowList) {
			//
			// Check if hidden
			//
			if (shadow.above == shadow) {
				return;
			}
			//
			// Link Out Window
			//
			shadow.below.above = shadow.above;
			shadow.above.below = shadow.below;
			// Self-linking marks the shadow as hidden for later checks in hide, show and
			// invalidate.
			shadow.above = shadow;
			shadow.below = shadow;
			//
			// Shuffle Title above window
			//
			Shadow s;
			// Looks down from the top for the first titled shadow (flag 8), stopping just above
			// the app's head shadow.
			for (s = mWindowList; s.below != head
					&& (s.flags & 8) == 0; s = s.below) {
			}
			shuffleTitle(shadow.app, s);
			//
			// if titlebar is attached to system app and app is system & 
			// hidden, detach the titlebar
			//
			if (mTitle.app == mSystemList.app
					&& shadow.app == mSystemList.app
					&& (shadow.flags & 8) != 0) {
				detachTitleFromSysApp();
			}
			//
			// Invalidate Area
			//
			if (shadow.app == mActiveApp || shadow.app == mSystemList.app) {
				invalidate(window.mLeft, window.mTop, window.mLeft
						+ window.mWidth, window.mTop + window.mHeight);
			}
		}
	}

	/*
	 * show a window.
	 * 
	 * @param win
	 */
	static final void show(Window win) {
		Shadow w1;
		Shadow w2;
		Application app;

		//
		// Make sure it's been attached
		//
		if (win.mShadow == null) {
			// An unattached window is attached as a non-system window owned by the current app.
			WindowManager.attach(win, false);
		}
		//
		// Scan to top window for this application
		//
		w1 = win.mShadow;
		app = w1.app;
		w2 = app.getShadow();
		synchronized (mWindowList) {
			// w2 ends at the first shadow above this app's run; the window is inserted just below
			// it, at the top of the app's run.
			while (w2.app == app) {
				w2 = w2.above;
			}
			//
			// Link Window in (unless already at top)
			//
			if (w1 != w2.below) {
				// Unlink first only if currently linked, since a hidden shadow points at itself.
				if (w1.above != w1) {
					w1.below.above = w1.above;
					w1.above.below = w1.below;
				}
				w1.above = w2;
				w1.below = w2.below;
				w2.below.above = w1;
				w2.below = w1;

				shuffleTitle(app, w1);
				invalidate(win, win.mLeft, win.mTop, win.mLeft + win.mWidth,
						win.mTop + win.mHeight);
			}
		}
	}

	/**
	 * set size of window
	 * 
	 * @param win
	 *            target window
	 * @param width
	 *            =new width
	 * @param height
	 *            =new height
	 */
	static final void setSize(Window win, int width, int height) {
		synchronized (mWindowList) {
			// A hidden window just stores its size; there is nothing on screen to repaint.
			if (!win.isVisible()) {
				win.mWidth = width;
				win.mHeight = height;
				return;
			}

			// The old frame is taken before the size changes so the union covers both where the
			// window was and where it now is.
			Rect r = win.getFrame(new Rect());
			win.mWidth = width;
			win.mHeight = height;
			Application app = win.mShadow.app;
			if (app != mActiveApp && app != mSystemList.app) {
				return;
			}
			r.union(win.getFrame(new Rect()));
			invalidate(r.left, r.top, r.right, r.bottom);
		}
	}

	/**
	 * set position of window
	 * 
	 * @param left
	 *            =new left
	 * @param top
	 *            =new top
	 */
	static final void setPosition(Window win, int left, int top) {
		synchronized (mWindowList) {
			// The old frame is kept before moving so both the vacated and newly covered areas are
			// repainted.
			Rect r = win.getFrame(new Rect());
			win.mLeft = left;
			win.mTop = top;
			Application app = win.mShadow.app;
			if (app != mActiveApp && app != mSystemList.app) {
				return;
			}
			r.union(win.getFrame(new Rect()));
			invalidate(r.left, r.top, r.right, r.bottom);
		}
	}

	/**
	 * detach the title from the topmost system app
	 */
	private static final void detachTitleFromSysApp() {
		synchronized (mWindowList) {
			boolean bFound = false;
			Shadow s;
			// Looks top down for the topmost titled window, system windows first, to carry the
			// title bar.
			for (s = mWindowList.below; s != mWindowList; s = s.below) {
				if ((s.flags & 8) != 0) {
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				DEBUG.p("### WM.DetachTitleFromSysApp() - shadow for top app not found!");
				// With no titled window left, the title shadow is fully unlinked and its
				// links nulled, so later relinking of it throws and is ignored in doShuffleTitle.
				mTitle.app = null;
				mTitle.above.below = mTitle.below;
				mTitle.below.above = mTitle.above;
				mTitle.below = null;
				mTitle.above = null;
			} else {
				doShuffleTitle(s.app, s);
			}
		}
	}

	/**
	 * shuffle title to just in front of win. NOTE: Shuffle only occurs if
	 * Active APP or System app is calling.
	 * 
	 * @param app
	 *            calling application
	 * @param above
	 *            window
	 */
	private static final void shuffleTitle(Application app, Shadow above) {
		// System Calls are OK, App calls require no system/title.

		// reject if not active app or sys app
		if ((mActiveApp != app) && (mSystemList.app != app)) {
			return; // reject calls from that are not sys or active
		}

		try {
			// non-system callers are rejected while a titled system window is up
			if (app != mSystemList.app) {
				boolean bReject = false;
				for (Shadow s = mSystemList; s.app == mSystemList.app; s = s.above) {
					if (((s.flags & 8) != 0) && s != mTitle) {
						bReject = true;
						break;
					}
				}
				if (bReject)
					return; // Titled app is up, do nothing.
			}
		} catch (Exception e) {
		}

		//
		// Shuffle Title onto appropriate System App
		//
		if ((above.flags & 8) != 0) {
			doShuffleTitle(app, above);
		}
	}

	/** Shuffle titlebar above to above shadow */
	private static final void doShuffleTitle(Application app, Shadow above) {
		// Removes the title shadow from its place and reinserts it directly below the given
		// shadow; if it was unlinked (null links), it stays out.
		try {
			mTitle.app = app;
			mTitle.above.below = mTitle.below;
			mTitle.below.above = mTitle.above;
			mTitle.below = above.below;
			mTitle.above = above;
			above.below.above = mTitle;
			above.below = mTitle;
		} catch (NullPointerException npe) {
			return;
		}

		//
		// Update TitleBar
		//
		try {
			// The title text and icon come from the window it now sits on; a non-ScreenWindow
			// target throws and leaves the title bar text unchanged.
			ScreenWindow w = (ScreenWindow) above.window;
			TitleBar.getInstance().setTitle(w.mTitle, w.mTitleFont);
			TitleBar.getInstance().setIcon(w.mIcon);
			TitleBar.getInstance().setSubTitle(w.mSubTitle, w.mSubTitleFont);
		} catch (Exception e) {
		}
		Window win = mTitle.window;
		invalidate(win, win.mLeft, win.mTop, win.mLeft + win.mWidth, win.mTop
				+ win.mHeight);
	}

	/**
	 * set up a pen clipped to the dirty area of the window being painted
	 * 
	 * @param window
	 *            target window
	 * @param pen
	 *            pen to reuse, or null for a new one
	 * @return the pen, or null if nothing is to be painted
	 */
	static final Pen startPaint(Window window, Pen pen) {
		Shadow shadow = window.mShadow;

		synchronized (mWindowList) {
			// reject paint calls from not-active windows.
			if (shadow != mPainting) {
				return null;
			}
			if (mCancelPaint) {
                            // A cancelled paint hands off to the next dirty window instead of
                            // drawing.
                            paintNext(window.mShadow);
                            return null;
			}
			//
			// Setup Pen
			//
			if (pen == null) {
                            pen = Screen.sRoot.createPen(window.mLeft, window.mTop);
			} else {
                            // A reused pen is reset from the shared prototype before being offset
                            // to the window origin.
                            pen.copy(sProtoPen);
                            pen.offset(window.mLeft, window.mTop);
			}

			// Two clips are applied in turn: first the accumulated dirty rectangle, then the
			// window frame.
			pen.setClipGlobal(shadow.dLeft, shadow.dTop, shadow.dRight,
                                shadow.dBottom);

			pen.setClipGlobal(window.mLeft, window.mTop, window.mLeft
                                + window.mWidth, window.mTop + window.mHeight);

			//
			// Zero the clip
			//
			shadow.dLeft = 1000;
			shadow.dTop = 1000;
			shadow.dBottom = 0;
			shadow.dRight = 0;
			shadow.flags &= ~0x10; // clear dirty
			//
			// Reject if clip is empty
			//
			if (pen.isClipEmpty()) {
                            paintNext(window.mShadow);
                            return null;
			}
			return pen;
		}
	}

	static final void endPaint(Window win) {
		synchronized (mWindowList) {
			if (win.mShadow == mPainting) {
                            paintNext(win.mShadow);
			}
			// Any finished paint, on time or not, clears the window's busy strike count.
			win.mBusyPaintCount = 0;
		}
	}

	/**
	 * show all of an active apps window to appear above the system app. This is
	 * a request by the app.
	 * 
	 * @param app
	 */
	public static final void show(Application app) {
		if (app == null) {
			return;
		}
		// The system app always stays at the top, so it is never moved by this call.
		if (app == mSystemList.app) {
			return;
		}
		synchronized (mWindowList) {
			mActiveApp = app;
			Shadow w1;
			Shadow w2;
			w1 = app.getShadow();
			w2 = w1;

			//
			// Scan to top, unlink the app's run of shadows
			//
			while (w2.above.app == app) {
				w2 = w2.above;
			}
			w2.above.below = w1.below;
			w1.below.above = w2.above;

			//
			// Link top to system apps
			//
			Shadow s = mSystemList;
			// The run is placed directly below the system app's head shadow, so all system windows
			// remain above it.
			w2.above = s;
			w1.below = s.below;
			s.below.above = w1;
			s.below = w2;
			//
			// Find topmost system window
			//
			for (; s.below != w1 && (s.flags & 8) == 0; s = s.below) {
			}
			//
			// Shuffle the title for the app coming foreground.
			//
			shuffleTitle(app, s);
		}
	}

	/**
	 * set/clear the titled state of a window
	 * 
	 * @param window
	 * @param titled
	 */
	static final void setTitled(Window window, boolean titled) {
		synchronized (mWindowList) {
			Shadow s;
			s = window.mShadow;
			if (titled) {
				s.flags |= 8;
			} else {
				s.flags &= ~8;
			}
		}
	}

	/**
	 * set/clear the full screen state of a window
	 * 
	 * @param window
	 * @param full
	 */
	static final void setFullScreen(Window window, boolean full) {
		synchronized (mWindowList) {
			Shadow s;
			s = window.mShadow;
			if (full) {
				s.flags |= 2;
			} else {
				s.flags &= ~2;
			}
		}
	}

	/**
	 * get active window to input focus
	 * 
	 * @return active windows, or null if none.
	 */
	static final Window getActiveWindow() {
		Window result = null;

		try {
			Shadow w1;
			synchronized (mWindowList) {
				// The active window is the topmost shadow that holds a window; returns null when
				// the list holds none.
				for (w1 = mWindowList.below; w1.window == null
						&& w1 != mWindowList; w1 = w1.below) {
				}
				result = w1.window;
			}
		} catch (Throwable NSPE) {
		}
		return result;
	}

	/**
	 * test if window is active window
	 * 
	 * @param win
	 *            to test
	 * @return true for active window, else false
	 */
	public static final boolean isWindowActive(Window win) {
		return (getActiveWindow() == win);
	}

	/**
	 * Accessor for title of active window; empty if there is no screen window.
	 */
	public static final String getActiveScreenWindowTitle() {
		ScreenWindow sw = (ScreenWindow) getActiveScreenWindow();
		return (sw != null ? sw.getTitle() : "");
	}

	/**
	 * accessor for the name of the active screen window.
	 */
	public static final String getActiveScreenWindowName() {
		return debugGetLabel(getActiveScreenWindow());
	}

	public static final String getActiveWindowName() {
		return debugGetLabel(getActiveWindow());
	}

	/**
	 * get active screen window
	 * 
	 * @return active window, or null if none.
	 */
	static final Window getActiveScreenWindow() {
		Shadow w1;

		synchronized (mWindowList) {
			// Scans top down for the first ScreenWindow, skipping other windows and app shadows.
			for (w1 = mWindowList.below; w1 != mWindowList; w1 = w1.below) {
				if (w1.window != null) {
					if ((w1.window instanceof ScreenWindow))
						break;
				}
			}
			if (w1 == mWindowList)
				return null;
		}
		return w1.window;
	}

	/**
	 * Test if window is active screen window.
	 * 
	 * @param win
	 * @return true if win is the active screen window
	 */
	public static final boolean isScreenWindowActive(ScreenWindow win) {
		return (getActiveScreenWindow() == win);
	}

	/**
	 * test if application is active application. method fails (returns false)
	 * if application is paused or hidden.
	 * 
	 * @param app
	 * @return boolean
	 */
	public static final boolean isApplicationActive(Application app) {
		try {
			// With no active screen window this throws, which is reported as false.
			return (getActiveScreenWindow().mShadow.app == app);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * install a screen window to act as the title bar
	 * 
	 * @param win
	 */
	public static final void installTitleWindow(Window win) {
		// Only the first title window is installed; later calls are ignored.
		if (mTitle != null) {
			return;
		}
		mTitle = win.mShadow;
		// Flag 2 makes the title shadow full screen and clears all other flags.
		mTitle.flags = 2;
		mTitleDispatcher = new Dispatcher();
		new Thread(mTitleDispatcher, "Title Painter").start();
		mTitleListener = new TitleListener(mTitleDispatcher);
		mTitle.handler = mTitleListener;
	}

	/**
	 * Set the System application.
	 * 
	 * @param app
	 *            to set
	 */
	public static final void installSystemApp(Application app) {
		synchronized (mWindowList) {
			// Only the first system app is installed; mSystemList still equal to mWindowList means
			// none yet.
			if (mSystemList != mWindowList)
				return;
			//
			// link it in:
			//
			mSystemList = app.getShadow();
			// The app's head shadow is moved from its place to just below the list head, the
			// topmost position.
			mSystemList.above.below = mSystemList.below;
			mSystemList.below.above = mSystemList.above;
			mSystemList.above = mWindowList;
			mSystemList.below = mWindowList.below;
			mWindowList.below.above = mSystemList;
			mWindowList.below = mSystemList;
			// Flag 32 (0x20) marks this head as the one invalidate steps over.
			mSystemList.flags = 32;
			SYSAPP = app;
		}
	}

	/**
	 * gets the frontmost window of an application; null if the app has no
	 * window in front or the front shadow is the title bar
	 */
	public static final Window getFrontWindow(Application app) {
		Shadow s = app.getShadow();
		while (s.above.app == app) {
			s = s.above;
		}

		if (s.window == null) {
			return null;
		} else {
			if (s == mTitle) {
				return null;
			}
			return s.window;
		}
	}

	/**
	 * gets the frontmost ScreenWindow of an application; null if the app has
	 * no window in front, the front shadow is the title bar, or no screen
	 * window is found
	 */
	public static final ScreenWindow getFrontScreenWindow(Application app) {
		Shadow s = app.getShadow();
		while (s.above.app == app) {
			s = s.above;
		}

		if (s.window == null) {
			return null;
		} else {
			if (s == mTitle) {
				return null;
			}

			// search down
			while (!(s.window instanceof ScreenWindow) && s.below.app == app) {
				s = s.below;
			}

			if (s.window instanceof ScreenWindow)
				return (ScreenWindow) (s.window);
			else
				return null;
		}
	}

	/**
	 * begin the windowmanager
	 * 
	 */
	static final void boot() {
		System.err.println("WM:Boot()");
		// The list head is a self-linked ring; below is toward the top of the screen, above toward
		// the bottom.
		mWindowList = new Shadow();
		mWindowList.above = mWindowList;
		mWindowList.below = mWindowList;
		mWindowList.priority = 0;
		mSystemList = mWindowList; // default the system list
	}

	/**
	 * Debugging information logging.
	 */

	private static final void debugPrint(String str, int width) {
		int len = str.length();
		// A negative width pads on the right, a positive one on the left; e.g. ("abc", -5) prints
		// "abc  ".
		if (len >= Math.abs(width)) {
			System.err.print(str);
		} else if (width < 0) { // if width is negative, stick field on left
			width = -width; // side...
			System.err.print(str);
			for (int i = 0; i < width - len; i++) {
				System.err.print(" ");
			}
		} else { // otherwise, stick field on right side
			for (int i = 0; i < width - len; i++) {
				System.err.print(" ");
			}
			System.err.print(str);
		}
	}

	private static final String debugStripBeforePeriod(String str,
			int lastNPeriods) {
		// Scans from the end; keeps the text after the Nth '.' or '/' from the right, e.g.
		// ("a.b.C", 1) gives "C", or the whole string if there are fewer.
		int strLen = str.length() - 1;
		int newStart = -1;

		while (strLen >= 0 && newStart == -1) {
			char c = str.charAt(strLen);

			if ((c == '.' || c == '/') && (--lastNPeriods == 0)) {
				newStart = strLen;
			}
			strLen--;
		}
		if (newStart != -1) {
			str = str.substring(newStart + 1);
		}
		return str;
	}

	private static final String debugGetLabel(Application app) {
		return ((app == null) ? "null app" : debugStripBeforePeriod(app
				.getBundle().getClassName(), 1));
	}

	private static final String debugGetLabel(Shadow shadow) {
		return ((shadow == null) ? "null shadow" : debugGetLabel(shadow.app));
	}

	private static final String debugGetLabel(Window window) {
		return ((window == null) ? "null window" : debugStripBeforePeriod(
				window.getClass().getName(), 1));
	}

	/**
	 * debugging information print
	 * 
	 * @param onActive
	 *            - only print active app and system windows
	 */
	public static final void dumpWindowInfo(boolean onActive) {
		synchronized (mWindowList) {
			Shadow s = mWindowList.below;
			boolean isActive;
			boolean bDetails = false;

			System.err.println("*** window manager debug ***");

			Window w1 = getActiveWindow();
			Application activeApp = getActiveScreenWindow().getApplication();
			while (s != mWindowList) {
				if (onActive == false) {
					isActive = true;
				} else {
					if (s.app == mSystemList.app) {
						isActive = true;
					} else {
						isActive = (s.app == activeApp);
					}
				}
				if (isActive) {

					// the app name
					debugPrint(debugGetLabel(s.app), 10);
					debugPrint(": ", 0);

					if (s.window == null) {
						// no window: this is the app's own shadow
						debugPrint("APP", -20);
					} else {
						debugPrint(debugGetLabel(s.window), -20);
					}

					if (s == mTitle) {
						debugPrint("TITLEBAR", -10);
					}
					if ((s.flags & 8) != 0) {
						debugPrint("TITLED", -10);
					}
					if ((s.flags & 2) != 0) {
						debugPrint("FULL", -10);
					}
					if ((s.flags & 1) != 0) {
						debugPrint("VISIBLE", -10);
					}
					if ((s.flags & 4) != 0) {
						debugPrint("FLOAT", -10);
					}
					if ((s.flags & 0x10) != 0) {
						debugPrint("DIRTY", -10);
					}
					if ((s.flags & 0x20) != 0) {
						debugPrint("SPECIAL", -10);
					}
					if (s.app == mSystemList.app) {
						debugPrint("SYSTEM", -10);
					}

					if (s.window != null) {
						if (s.window == w1) {
							debugPrint("ACTIVE", -10);
						}
						if (windowIsUnresponsive(s.window)) {
							debugPrint("WEDGED", -10);
						}
						if (s.window.mBusyPaintCount > 0) {
							debugPrint("BUSY:" + s.window.mBusyPaintCount, -10);
						}
					} else {
						if ((s.flags & 0x40) != 0)
							debugPrint("WEDGED", -10);
						if (s.app == activeApp)
							debugPrint("ACTIVE", -10);
					}
					if (bDetails) {
						debugPrint("(" + s.dLeft + "," + s.dTop + ") -> ("
								+ s.dRight + "," + s.dBottom + ")", -10);
					}
					if ((s.window != null) && (s.window.mCachedPen != null)) {
						debugPrint("PS:" + s.window.mCachedPen.maxStack(), -10);
					}

					debugPrint("\n", 0);
				}
				s = s.below;
			}

			if (mPainting != null) {
				System.err.println("*** painting: " + mPainting.window
						+ " ***");
			} else {
				System.err.println("*** painting: NONE ***");
			}
			System.err.println("\n");

		}
	}

	/** mark current painting done, paint next if needed */
	private static final void paintNext(Shadow current) {
		Shadow scan;
		//
		// only valid if current paint.
		//
		if (mPainting != current) {
			return;
		}
		//
		// reset paint parameters
		//
		mPainting = null;
		mCancelPaint = false;
		//
		// Search to find the next painter
		//
		scan = mWindowList.below;
		do {
			//
			// If full screen shadow
			//
			if ((scan.flags & 2) != 0) {
				//
				// Look for first opaque dirty window.
				//
				for (; scan != mWindowList && (scan.flags & 0x10) == 0; 
						scan = scan.above) {
				}
				//
				// Send paint request, load timer if needed
				//
				if (scan != mWindowList) {
					mPainting = scan;
					scan.handler.sendEvent(new Event(scan.window, Event.EVENT_WINDOW_PAINT));
					mPaintTimer.setTimeout(PAINT_TIMEOUT);
				} else { // otherwise just do commandeered paint
					// With nothing dirty, the offscreen buffer is copied on screen only when a
					// paint just finished.
					if (current != null) {
						Screen.sRoot.off2On();
					}
				}
				return;
			}
			scan = scan.below;
		} while (scan != mWindowList);
	}

	//
	// Timer and TimeOut Utilities
	//
	static final int PAINT_TIMEOUT = 2000;
	static final int MAX_NUM_BUSY_PAINTS = 8;
	private static SystemTimer mPaintTimer = new SystemTimer();

	/**
	 * mark app wedged. Not supported for the system app.
	 * 
	 * @param application
	 *            to flag as wedged
	 * @param marked
	 *            true to mark as wedged, else force un-wedge
	 */
	private static final void markAppUnresponsive(Application application, boolean marked) {
		Shadow s;

		synchronized (mWindowList) {

			// The system app is never marked unresponsive, matching windowIsUnresponsive.
			if (application == mSystemList.app) {
				//
				// not supported
				//
				System.err.println("### Cannot screw with SysApp's unresponsive state.");
				return;
			}
			//
			// scan thru all shadows
			//
			for (s = mWindowList.below; s != mWindowList; s = s.below) {
				//
				//	Skip title shadow.
				//
				if (s == mTitle) {
					continue;
				}
				//
				//	If this is a window and the correct app
				//
				if (s.window != null) {
					if (s.app == application) {
						if (marked) {
							// Wedged windows are cleared of dirty so paintNext never picks them.
							s.flags &= ~ 0x10;
						} else {
							s.window.mBusyPaintCount = 0;
						}
					}
					// On recovery every window of every app is marked dirty, not only the
					// recovered app's.
					if (!marked) {
						//
						// force it in for repaint
						//
						s.flags |= 0x10;
					}
				} else { // this is an app
					if (s.app == application) {
						if (marked) {
							// 0x40 on an app's head shadow records that the app is unresponsive.
							s.flags |= 0x40;
						} else {
							s.flags &= ~ 0x40;
						}
					}
				}
			}

			//
			// Idle state = mark flag
			//
			if (marked) {
				application.sendEvent(new Event(SystemEventIds.APPLICATION_NO_LONGER_UNRESPONSIVE));
			} else {
				//
				// wakeup value=invalidate, repaint top
				//
				Screen.sRoot.invalidate();
				// This throws if there is no active window at all.
				getActiveWindow().invalidate();
			}
		}
	}

	/**
	 * mark title bar as unresponsive. flag it as unresponsive and send an event
	 * 
	 * @param marked
	 *            true to mark as wedged, else force un-wedge
	 */
	private static final void markTitleBarUnresponsive(boolean marked) {
		synchronized (mWindowList) {
			if (marked) {
				mTitle.flags |= 0x40; // mark unresponsive
				mTitle.flags &= ~0x10; // clear dirty
				mTitle.handler.sendEvent(new Event(SystemEventIds.APPLICATION_NO_LONGER_UNRESPONSIVE));
			} else {
				mTitle.flags &= ~0x40; // clear unresponsive
				mTitle.window.mBusyPaintCount = 0; // clear busy
				mTitle.flags |= 0x10; // repaint
			}
		}
		if (!marked) {
			invalidateEverything();
		}
	}

	/** Invalidate all windows */
	static final void invalidateEverything() {
		Screen.sRoot.invalidate();
		mTitle.window.invalidate();
	}

	/** test if a window is unresponsive */
	private static final boolean windowIsUnresponsive(Window w) {
		synchronized (mWindowList) {
			//
			// System app windows are never unresponsive.
			//
			if (w.mShadow.app == mSystemList.app) {
				return false;
			}
			//
			// If the title bar, check title flag.
			//
			if (w.mShadow == mTitle) {
				return (mTitle.flags & 0x40) != 0;
			}
			//
			// return window is unresponsive.
			//
			return w.isUnresponsive();
		}
	}

	/** mark a window/app as responsive */
	public static final void noLongerUnresponsive(Application app) {
		System.err.println("### '"+debugGetLabel(app)+"' is no longer unresponsive. ###");
		markAppUnresponsive(app, false);
	}

	/** mark a window/app as responsive */
	public static final void titleBarNoLongerUnresponsive() {
		System.err.println("### 'Title Bar' is no longer unresponsive. ###");
		markTitleBarUnresponsive(false);
	}

	//
	// Shadow window list
	//
	private static Dispatcher mTitleDispatcher;
	private static TitleListener mTitleListener;
	private static Shadow mWindowList;
	private static Shadow mSystemList;
	private static Shadow mTitle;
	private static Application mActiveApp;
	private static Application SYSAPP;

	/** callback window for painting. */
	private static Shadow mPainting;

	private static boolean mCancelPaint;
	private static Pen sProtoPen;
}
