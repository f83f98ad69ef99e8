/*
 * Sends application data to another user's device or as a miscellaneous message. The
 * FunnelTransactions are built in createFunnelTransaction from the current bundle and the user
 * name in Settings. Nothing is built or sent when the user has disabled the funnel for the app.
 * The _ThrowError variants use Service.send_ThrowError and pass on its IOException.
 */
package danger.net;

import danger.app.Application;
import danger.app.Bundle;
import danger.io.NetworkObject;
import danger.io.Service;
import danger.system.Settings;

import java.io.IOException;

public class HiptopConnection
{

    public HiptopConnection()
    {
    }

    public static void miscellaneous(byte data[], int sequenceID)
    {
        // Miscellaneous messages have no recipient. The null toUsername is never written, because
        // that command's layout leaves out both user names.
        FunnelTransaction funneltransaction = createFunnelTransaction(FunnelTransaction.EVENT_FUNNEL_MISCELLANEOUS, null, data, sequenceID);
        if(funneltransaction != null) {
            Service.send(funneltransaction);
        }
    }

    public static void miscellaneous_ThrowError(byte data[], int sequenceID)
        throws IOException
    {
        FunnelTransaction funneltransaction = createFunnelTransaction(FunnelTransaction.EVENT_FUNNEL_MISCELLANEOUS, null, data, sequenceID);
        if(funneltransaction != null) {
            Service.send_ThrowError(funneltransaction);
        }
    }

    public static void send(String toUsername, byte data[], int sequenceID)
    {
        FunnelTransaction funneltransaction = createFunnelTransaction(FunnelTransaction.EVENT_FUNNEL_DEVICE_DATA, toUsername, data, sequenceID);
        if(funneltransaction != null) {
            Service.send(funneltransaction);
        }
    }

    public static void send_ThrowError(String toUsername, byte data[], int sequenceID)
        throws IOException
    {
        FunnelTransaction funneltransaction = createFunnelTransaction(FunnelTransaction.EVENT_FUNNEL_DEVICE_DATA, toUsername, data, sequenceID);
        if(funneltransaction != null) {
            Service.send_ThrowError(funneltransaction);
        }
    }

    /**
     * Sends the same version-preference message as HTTPConnection.getVersion: command -800 with
     * version 1.
     */
    public static void getVersion()
    {
        if ( NetworkObject.isFunnelUserDisabled(Application.getCurrentApp().getBundle().getName()))
            return; // user already disabled this function
            
        FunnelTransaction funneltransaction = new FunnelTransaction();
        funneltransaction.mCommand = FunnelTransaction.EVENT_FUNNEL_VERSION_PREF;
        funneltransaction.mVersion = 1;
        Service.send(funneltransaction);
    }

    private static FunnelTransaction createFunnelTransaction(int command, String toUsername, byte data[], int sequenceID)
    {
        Bundle bundle = Application.getCurrentApp().getBundle();
        
        String bundleName = bundle.getName();

            // Check if the user already disabled the funnel for this app
        if ( NetworkObject.isFunnelUserDisabled(bundleName) )
            return null; // cancel sending

        
        FunnelTransaction funneltransaction = new FunnelTransaction();
        // The command, either device data or miscellaneous from the callers here, decides which
        // fields writeToStream emits.
        funneltransaction.mCommand = command;
        funneltransaction.mSequenceID = sequenceID;
        funneltransaction.mVersion = 1;
        funneltransaction.mAppID = bundleName;
        funneltransaction.mAppClassName = bundle.getClassName();
        // The sender here is always the user name from Settings, so callers cannot supply a
        // different sender.
        funneltransaction.mFromUsername = Settings.getUserName();
        funneltransaction.mToUsername = toUsername;
        funneltransaction.mData = data;
        return funneltransaction;
    }

    /**
     * Returns the same name that goes into mFromUsername on outgoing messages.
     */
    public static String getUserName()
    {
        return Settings.getUserName();
    }
}
