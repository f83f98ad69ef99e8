/*
 * Pairs the Application and Listener that receive one class ID's objects.
 */
package danger.io;

import danger.app.Application;
import danger.app.Listener;

class ObjectDispatcher
{
    Application mApp;
    Listener mListener;
}
