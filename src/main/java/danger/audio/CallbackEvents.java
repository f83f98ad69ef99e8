package danger.audio;

import danger.app.Event;

/**
 * Argument of the show-delete-ring-tone-dialog command: the name of the tone waiting to be added
 * and the events to send when the dialog succeeds or fails.
 */
class CallbackEvents
{
    String mReplaceTone;
    Event mSuccessCallback;
    Event mFailureCallback;

    /**
     * Stores the references as given, with no copy or check.
     */
    CallbackEvents(String replaceTone, Event successCallback, Event failureCallback)
    {
        mReplaceTone = replaceTone;
        mSuccessCallback = successCallback;
        mFailureCallback = failureCallback;
    }
}
