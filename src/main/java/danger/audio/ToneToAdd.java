package danger.audio;

import danger.app.Event;

/**
 * Argument of the add-ring-tone command: a tone queued to be added to the gallery on the
 * gallery's dispatcher thread. A null name or an unknown tone type is filled in from the audio
 * data when the tone is added.
 */
class ToneToAdd
{
    int mResourceID;
    /**
     * The array is held, not copied, so it must stay unchanged until the tone is added.
     */
    byte[] mAudioData;
    String mName;
    int mOrigin;
    String mProductID;
    Event mSuccessCallback;
    Event mFailureCallback;
    int mRights;
    int mToneType;
    boolean mShowNotification;

    /**
     * Stores every argument as given, with no checks or copies.
     */
    ToneToAdd(int resourceID,
              byte[] audioData,
              String name,
              int origin,
              String productID,
              Event successCallback,
              Event failureCallback,
              int rights,
              int toneType,
              boolean showNotification)
    {
        mResourceID = resourceID;
        mAudioData = audioData;
        mName = name;
        mOrigin = origin;
        mProductID = productID;
        mSuccessCallback = successCallback;
        mFailureCallback = failureCallback;
        mRights = rights;
        mToneType = toneType;
        mShowNotification = showNotification;
    }
}
