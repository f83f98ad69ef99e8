package danger.ui;

import danger.app.Application;
import danger.app.Listener;

/**
	Tracks a window's shadow: its place in the window stack,
	its flags and its border deltas.
*/
public final class Shadow
{

// Shadow.flags definitions
final static int VISIBLE		= 1;
/**
 * Each flag is a distinct bit, so they combine with OR in flags.
 */
final static int FULLSCREEN		= 2;
final static int FLOATING		= 4;
final static int TITLED			= 8;
final static int DIRTY			= 16;

// These flags are used only by system windows.

// This shadow is that of a system window that has been placed in
// 'special' mode.  Special mode is the state just prior to a
// special shade window coming up.
final static int SPECIAL		= 32;

// This shadow is that of a system window that is unresponsive
// to penclicks and activation changes.
final static int UNRESPONSIVE	= 64;

// This shadow is that of a system window that is unloading, and thus
// this shadow and window will soon go away.
final static int UNLOADING		= 128;

/**
 * Neighbours in the window stack, linked both ways.
 */
Shadow above;
Shadow below;
int priority;
int flags;			// flags for this window, primarily visible, fullscreen, windowy
Window window;		// window pointed to by this shadow
Application app;	// application that opened the window
Listener handler;	// used for messages from the owner app

/**
 * These deltas are offsets between the window and its border on each side.
 */
int dLeft;			// border left delta
int dTop;			// border top delta
int dRight;			// border right delta
int dBottom;		// border bottom delta
}
