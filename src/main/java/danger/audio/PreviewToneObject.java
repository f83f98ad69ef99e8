package danger.audio;

import danger.app.Event;

/**
 * Argument of the preview start command: the tone to preview, the event to send when the
 * preview ends, and the loop mode (one of PreviewTone.Loop).
 */
class PreviewToneObject
{
    RingToneObject mObject;
    Event mCallback;
    /**
     * One of PreviewTone.Loop's values; it is not checked here.
     */
    int mLoop;

    PreviewToneObject(RingToneObject object, Event callback, int loop)
    {
        mObject = object;
        mCallback = callback;
        mLoop = loop;
    }
}
