/*
 * Runs the GSM phone layer over a system AT channel (mAT) and, when one can be opened, an
 * unsolicited AT channel. Driver callbacks and many public methods post Events to ModemAsync,
 * whose Dispatcher runs on mThread. Radio initialization, unsolicited-response parsing, timers and
 * most SIM-status refreshes therefore run on that one thread, while some public methods send AT
 * commands directly while holding the mAT lock. clearState wipes the cached registration,
 * operator, signal and SIM data when the channel comes up or closes, and the EVENT_INIT_MODEM
 * sequence rebuilds it. Once the SIM reports READY and +CPMS shows storage, a SIMRecordLoader
 * thread reads the SIM records and then notifies the SIM-ready listeners.
 */
package danger.system;

import danger.SystemStrings;
import danger.app.Alarm;
import danger.app.ComponentVersion;
import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.IPCIncoming;
import danger.app.IPCMessage;
import danger.app.Listener;
import danger.app.Registrar;
import danger.app.ResourceIDs;
import danger.app.SettingsDBException;
import danger.app.Timer;
import danger.internal.PhoneUtils;
import danger.io.Service;
import danger.ui.EventManager;
import danger.util.AsyncResult;
import danger.util.DEBUG;
import danger.util.NETDEBUG;
import danger.util.StringTokenizer;
import danger.util.StringUtils;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

class SystemPhone 
    extends danger.system.Phone 
    implements SystemStrings, ResourceIDs
{
    
    /**
     * getRadioComponentVersion packs the first two version numbers as (major0 << 16) | major1, so
     * the high mask gives the hardware part and the low mask gives the revision. For example,
     * "(1.231.22)" gives a hardware part of 65536 and a revision of 231.
     */
    static final int RADIO_VERSION_MAJOR_HWMASK     = 0xFFFF0000;
    static final int RADIO_VERSION_MAJOR_REV_MASK   = 0x0000FFFF;

    /**
     * These hardware values are compared against mPubMajor & RADIO_VERSION_MAJOR_HWMASK. A CDA
     * variant is matched by adding RADIO_XIRCOM_HW_CDA to the base value, as
     * checkRadioHWVersionIgnoreCDA does.
     */
    static final int RADIO_XIRCOM_HW_CDA            = 6553600;
    static final int RADIO_XIRCOM_HW_GEM3501        = 65536;
    static final int RADIO_XIRCOM_HW_GEM3503        = 196608;
    static final int RADIO_ENFORA_HW_RAINIER        = 262144;

    /**
     * Used as defaults by the constructor when Settings holds no stored volume. Stored volumes
     * come from setSpeakerVolume, which accepts 0 to 8.
     */
    static final int DEFAULT_INTERNAL_VOL           = 5;
    static final int DEFAULT_HEADSET_VOL            = 5;

    /**
     * The poll timer uses 60 s, or 1 s after setPollFast(true). EVENT_UPDATE_POLL_TIME rebuilds
     * the timer when the choice changes.
     */
    static final int STATUS_POLL_INTERVAL_SECS              = 60;
    static final int STATUS_POLL_INTERVAL_DEBUG_SHORT_SECS  = 1;

    /**
     * Retry period for tryLoadSIMRecords while +CPMS still reports no SIM storage.
     */
    static final int SIM_READY_POLL_MSECS           = 1000;
    /**
     * FPLMNHasPromptPeriodElapsed allows a new forbidden-network prompt only this many days after
     * the stored last prompt time.
     */
    static final int FPLMN_PROMPT_PERIOD_DAYS       = 7;
    /**
     * 20 * 60 = 1200 seconds, the delay before onRegistrationAlarm re-checks registration.
     */
    static final int REGISTRATION_ALARM_SECONDS     = 20 * 60;
    static final int MIN_MANUAL_ATTACH_RSSI         = 5;
    
    static final String SETTING_HEADSET_VOL  = "headset-volume";
    static final String SETTING_INTERNAL_VOL = "internal-volume";
    static final String SETTING_FORWARD_FLAG = "SystemPhone-forward";
    
    static final String SETTING_SDB_NAME     = "SystemPhone";
    
    static final String SETTINGS_DB_LAST_FPLMN_PROMPT_TIME 
                                             = "LastFPLMNPromptTime";
    
    /**
     * e.what value of an IPC message whose "usb_data" bytes are forwarded to the modem as an AT
     * command.
     */
    static final int WHAT_IPC_MODEM             = 10;
    /**
     * TimerContext types; the EVENT_TIMER handler uses them to tell the repeating signal poll
     * apart from the SIM-ready retry.
     */
    static final int TCPOLL_RADIO_STATUS        = 1;
    static final int TC_TRY_LOAD_SIMRECORDS     = 2;
    
    static final String RADIO_VENDOR_INTEL      = "intel";
    static final String RADIO_VENDOR_ENFORA     = "enfora";

    static final boolean CONFIG_SAVE_FORWARD_FLAG_TO_FLASH  = false;
    
    // reset the radio when enabling the PIN lock leaves the SIM needing a PUK
    static final boolean CONFIG_RESET_RADIO_ON_PUK_AFTER_PIN_ENABLE = true;

    // use VoiceStream style network scanning; run a +COPS=? then construct
    // the scan list from it
    static final boolean CONFIG_VOICESTREAM_STYLE_NETWORK_SCAN      = true;
    
    // use the SIM's CPHS operator name instead of the network-provided name
    static final boolean CONFIG_CPHS_OPNAME_OVERRIDES_NETWORK_NAME  = true;

    static final boolean CONFIG_ROM_TABLE_OVERRIDE  = true;

    // use prompt when FPLMN only situation is encountered
    static final boolean CONFIG_FPLMN_PROMPT        = true;

    /**
     * Internal event types handled by ModemAsync.receiveEvent. They share the e.type space with
     * the Event.EVENT_* system types handled in the same switch.
     */
    static final int EVENT_INIT_MODEM               = 0;
    static final int EVENT_SEND_COMMAND             = 1;
    static final int EVENT_ASYNC_SIMCOMMAND_DONE    = 2;
    static final int EVENT_UPDATE_POLL_TIME         = 4;
    static final int EVENT_UNSOLICITED_RESPONSE     = 5;
    static final int EVENT_TRY_READ_SIMRECORDS      = 6;
    static final int EVENT_GET_SIMSTATUS            = 8;
    static final int EVENT_SIMRECORDS_LOADED        = 9;
    static final int EVENT_GET_SIMID                = 10;
    static final int EVENT_WRITE_SIMEFTRANSPARENT   = 11;
    static final int EVENT_ALARM_EVENT              = 12;
    static final int EVENT_WRITE_SIMEFRECORD        = 13;
    static final int EVENT_INIT_CURRENT_OPERATOR    = 14;
    static final int EVENT_NETWORK_PERSONALIZATION_DONE = 16;

    /**
     * Data value carried by the registration Alarm and checked again in EVENT_ALARM_EVENT, so that
     * only that alarm reaches onRegistrationAlarm.
     */
    static final int DATA_ALARM_REGISTRATION        = 1;

    
    /**
     * ULRecord entries matched by prefix against every unsolicited response. Access is
     * synchronized on the vector itself.
     */
    Vector mUnsolicitedListeners;
    /**
     * Templates of Events to copy and send once the SIM records are loaded. Locked together with
     * mSIMRecordsLoadingEnded so that a registration cannot miss the notification.
     */
    Vector mSIMReadyEvents;
    
    // listeners for when the SystemAT channel is brought up
    Vector mSysAT_OnChannelAvailable_Listeners;
    /**
     * Event templates copied and sent from SystemATDriver.onChannelClose.
     */
    Vector mSysAT_OnChannelClose_Listeners;
    
    // system AT channel
    ATDriver mAT;
    
    // unsolicited AT channel
    ATDriver mUnsolicited;
    
    // the modem gets mostly interacted with on its own thread
    ModemAsync mModemAsync;
    /**
     * Thread running the ModemAsync Dispatcher; initCurrentOperator warns when it is called from
     * any other thread.
     */
    Thread mThread;
    
    /**
     * Toggled only by debugToggleOutOfRange to remember whether it last sent +COPS=2 or +COPS=0.
     */
    boolean mOutOfRange;
    /**
     * Created once in EVENT_INIT_MODEM and replaced in EVENT_UPDATE_POLL_TIME. It repeats, posting
     * TCPOLL_RADIO_STATUS timer events to mModemAsync.
     */
    Timer mPollRadioStatusTimer;
    boolean mPollFrequently;
    /**
     * Created on the first failed isSIMReadyForIO check and restarted on each later failure.
     */
    Timer mSIMReadyTimer;
    /**
     * Non-null only while a registration alarm is pending, so activateRegistrationAlarm never
     * stacks two alarms.
     */
    Alarm mRegistrationAlarm;
    /**
     * Private settings store that holds the last forbidden-network prompt time.
     */
    danger.app.SettingsDB mSettingsDB;
    
    // operator name overrides applied to network names
    ONSOverride mONSOverride;
    
    /**
     * Read lazily by getIMEI. A failed read leaves it null so that a later call tries again.
     */
    String mIMEI;
    String mIMEISV;
    /**
     * Mirrors the mode the radio reports in +COPS? (true when it is 0). mUserSpecifiedManualMode
     * below records what the user asked for.
     */
    boolean mOperatorSelectionAutomatic;
    /**
     * Set by selectOperatorManual and cleared by the automatic and forbidden selections. It
     * decides whether checkReregisterAfterCOPS and onCREGNotRegistered restore manual or automatic
     * mode.
     */
    boolean mUserSpecifiedManualMode;
    String mRadioVersion;
    String mRadioVendor;

    ComponentVersion mComponentVersion;
    
    /**
     * 1 for the headset and 0 for the internal speaker. It selects which stored volume
     * setActiveSpeakerVolume applies.
     */
    int mActiveSpeaker;
    int mHeadsetVol;
    int mInternalVol;
    String mOperatorAlphaLong;
    String mOperatorAlphaShort;
    String mOperatorNumeric;
    String mLAC;
    /**
     * Nesting count for muteMicrophone and unmuteMicrophone. Only the transitions 0→1 and 1→0 send
     * +CMUT.
     */
    int mMuteCount;
    /**
     * Last <stat> from +CREG, as one of the REG_STATUS_* values. clearState and initFields start
     * it at REG_STATUS_UNKNOWN.
     */
    int mRegistrationStatus;
    
    // level of 256 is "4 bars"; level of 0 is "no bars"
    int mLastSignalStrength;

    // "arbitrary signal units" [3GPP 27.007]
    int mRSSI;
    int mBER;
    
    /**
     * SIM status from the +CPIN mapping in internalGetSIMStatus. 0 means unknown and 20 means
     * initializing or not inserted, and both make getSIMStatus queue a refresh; 1 is READY and 26
     * means no SIM present. Resetting it to 0 makes the next successful read count as a change.
     */
    int mCachedStatus;
    boolean mIsPINEnabled;
    boolean mGprsAttached;
    boolean mInvalidAPN;
    boolean mOffHook;
    boolean mRinging;
    /**
     * Computed by onRegStateChanged through isHomePLMN. It drives isRoaming, getDataStatus and the
     * data-enable decision.
     */
    boolean mInHomePLMN;
    /**
     * Set when the forbidden-network prompt is shown and cleared on registration, so the prompt is
     * shown at most once per unregistered spell.
     */
    boolean mHasShownFPLMNPrompt;
    /**
     * Set when checkDeregisterBeforeCOPS sends +COPS=2, so that onCREGNotRegistered skips the one
     * "not registered" report this causes.
     */
    boolean mIgnoreNextCREG0ForFPLMN;
    /**
     * IMSI from +CIMI. Responses of five characters or fewer are not cached.
     */
    String mSIMID;
    /**
     * Together these form a small state machine. Started stops a second loader thread, Ended gates
     * isSIMReady, checkEONS and the SIM-ready listeners, and both are reset whenever cached SIM
     * files are dropped.
     */
    boolean mSIMRecordsLoadingStarted;
    boolean mSIMRecordsLoadingEnded;
    /**
     * Index i holds the PNN record number i+1, or null for a blank record, so OPL indices stay
     * aligned.
     */
    Vector mPNNs;
    Vector mOPLs;
    GSMADNRecord mVMPhoneNumber;
    GSMADNRecord mPhoneNumber;
    String mOpName;
    String mSPN;
    String mSPNShort;
    /**
     * Raw bytes of the SIM file read by loadCallForwardFlags. Only the low nibble of byte 0 is
     * interpreted: 0xA is on and 0x5 is off.
     */
    byte[] mCallForwardFlags;
    byte[] mMessageWaitingFlags;
    byte[] mSST;

    /**
     * One prefix subscription. Each unsolicited response starting with startsWith is sent to
     * listener as an Event of this type with the response text as its argument.
     */
    class ULRecord
    {
        String startsWith;
        Listener listener;
        int type;
        
        ULRecord(String startsWith, Listener listener, int type)
        {
            this.startsWith = startsWith;
            this.listener = listener;
            this.type = type;
        }
    }
    
    /**
     * Argument carried by Timer events; mType selects the TCPOLL_RADIO_STATUS or
     * TC_TRY_LOAD_SIMRECORDS handling in ModemAsync.
     */
    class TimerContext
    {
        int mType;
        Object mArg1;
        Object mArg2;
        
        TimerContext(int type)
        {
            mType = type;
        }
    }
    
    /**
     * Decoded names of one PNN record. loadPNNRecords supplies "" when the short name is missing,
     * so neither field is null.
     */
    class PNNRecord
    {
        String mNetName;
        String mShortName;
        
        PNNRecord(String netName, String shortName)
        {
            mNetName = netName;
            mShortName = shortName;
        }
    }

    /**
     * One OPL entry: the network code and the inclusive LAC range it covers, pointing at a PNN
     * record by 1-based index.
     */
    class OPLRecord
    {
        String mMCCMNC;
        int mLACStart;
        int mLACEnd;

        // if an operator record points to a blank PNN entry, just reference 
        // a null record in the mPNNs vector.  We start counting these from
        //  1 and not 0!
        int mPNNIndex;

        /**
         * Inclusive at both ends. For example, a record for "12345" covering 0x0100 to 0x01FF
         * matches lac 336 (0x0150) on that code.
         */
        boolean matches(String mccmnc, int lac)
        {
            if (mccmnc.equals(mMCCMNC) && lac >= mLACStart && lac <= mLACEnd) {
                return true;
            }
            return false;
        }

        /**
         * Ignores the LAC range. EONSNamesForNetwork uses it to gather every name a network may
         * appear under.
         */
        boolean matches(String mccmnc)
        {
            if (mccmnc.equals(mMCCMNC)) {
                return true;
            }
            return false;
        }

        OPLRecord(String MCCMNC, int LACStart, int LACEnd, int PNNIndex)
        {
            mMCCMNC = MCCMNC;
            mLACStart = LACStart;
            mLACEnd = LACEnd;
            mPNNIndex = PNNIndex;
        }
    }

    /**
     * Reads the cached SIM files on a thread of its own. Each load method skips a field that is
     * already non-null, so after a partial SIM refresh only the cleared fields are read again.
     */
    class SIMRecordLoader implements Runnable
    {
        /**
         * The dir/file pair here matches the one EVENT_WRITE_SIMEFRECORD checks in order to
         * refresh this field after a write.
         */
        void loadVMPhoneNumber()
        {
            if (mVMPhoneNumber == null) {
                try {
                    // Reads record 1 only. A parse failure in GSMADNRecord is swallowed as well,
                    // leaving the field null.
                    byte[] data = mAT.readSIMEFRecord(32544, 28439, 1);
                    mVMPhoneNumber = new GSMADNRecord(data);
                } catch (ATDriverError e) {
                    //  mVMPhoneNumber left null
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
        
        /**
         * Same pattern as loadVMPhoneNumber for the subscriber's own number record.
         */
        void loadMSISDN()
        {
            if (mPhoneNumber == null) {
                try {
                    byte[] data = mAT.readSIMEFRecord(32528, 28480, 1);
                    mPhoneNumber = new GSMADNRecord(data);
                } catch (ATDriverError e) {
                    //  mPhoneNumber left null
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }
    
        /**
         * The vector is assigned before the read, so a read failure leaves it empty or partly
         * filled but non-null. It is then not read again until a refresh clears it.
         */
        private final void loadPNNRecords()
        {
            if (mPNNs == null) {
                try {
                    // Elements are appended in record order, which is what makes mPNNIndex - 1 a
                    // valid lookup in checkEONS.
                    mPNNs = new Vector();
                    Vector v = mAT.readSIMEFRecordsAll(32544, 28613);
                    int n = v.size();
                    for (int i = 0; i < n; i++) {
                        byte[] l = (byte[])v.elementAt(i);
                        // Byte 1 is the length of the first name's data. The second name therefore
                        // starts after the 1-byte header, the 1-byte length and that many bytes.
                        int pnnLen = ATDriver.unpackToInt(l, 1, 1);
                        String netName = decodeL3NetworkName(l, 0);
                        // For example, with pnnLen 8 the short name is decoded from offset 10.
                        String shortName = decodeL3NetworkName(l, 2 + pnnLen);
                        if (netName != null) {
                            if (shortName == null) shortName = "";
                            DEBUG.p("PNN record "+i + " '" +netName + "' '" 
                                    + shortName + '\'');
                            mPNNs.addElement(new PNNRecord(netName, shortName));
                        } else {
                            DEBUG.p("PNN record " + i +" blank");
                            // A blank placeholder keeps later records at their positions.
                            mPNNs.addElement(null);
                        }
                    }
                } catch (ATDriverError e) {
                    //  keep whatever was loaded
                }
            }
        }
       
        /**
         * Each record is parsed as 3 bytes of network code, a 2-byte LAC start at 3, a 2-byte LAC
         * end at 5 and a 1-byte PNN index at 7.
         */
        private final void loadOPLRecords()
        {
            if (mOPLs == null) {
                try {
                    mOPLs = new Vector();
                    Vector v = mAT.readSIMEFRecordsAll(32544, 28614);
                    int n = v.size();
                    for (int i = 0; i < n; i++) {
                        byte[] l = (byte[])v.elementAt(i);
                        try {
                            // A first byte of 0xFF marks an unused entry, which
                            // L3NetworkCodeToString reports as null, so the record is skipped.
                            String mccmnc = L3NetworkCodeToString(l, 0);
                            if (mccmnc == null) continue;
                            int lacStart = ATDriver.unpackToInt(l, 3, 2);
                            int lacEnd   = ATDriver.unpackToInt(l, 5, 2);
                            int idx      = ATDriver.unpackToInt(l, 7, 1);
                            // Index 0xFF is skipped and not stored, so mOPLs holds only records
                            // that point at a PNN entry.
                            if (idx == 0xFF) {
                                DEBUG.p("OPL record " +i+ " blank");
                            } else {
                                DEBUG.p("OPL record " + i + " '" + mccmnc + "' "
                                        + lacStart + '-' + lacEnd + " index"+idx);
                                mOPLs.addElement(new OPLRecord(mccmnc, 
                                                               lacStart,
                                                               lacEnd, idx));
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            // A record shorter than 8 bytes ends the whole scan; the records
                            // already added are kept.
                            break;
                        }
                    }
                } catch (ATDriverError e) {
                    //  keep whatever was loaded
                }
            }
        }
        
        /**
         * mOpName is decoded from offset 0 of one file and mSPN from offset 1 of another. An empty
         * result is stored as null so that getters and the operator-name logic treat it as absent.
         */
        void loadSPN()
        {
            if (mOpName == null) {
                try {
                    byte[] t = mAT.readSIMEFTransparent(32544, 28436);
                    mOpName = ATDriver.EFStringToString(t, 0, t.length);
                    if (mOpName.length() == 0) mOpName = null;
                } catch (ATDriverError e) {
                    //  leave mOpName null
                }
            }
            if (mSPN == null) {
                try {
                    byte[] t = mAT.readSIMEFTransparent(32544, 28486);
                    mSPN = ATDriver.EFStringToString(t, 1, t.length);
                    if (mSPN.length() == 0) mSPN = null;
                } catch (ATDriverError e) {
                    //  leave mSPN null
                }
            }
        }
        
        /**
         * The debug line calls getForwardUnconditionalFlag, which reads the field just assigned.
         */
        void loadCallForwardFlags()
        {
            if (mCallForwardFlags == null) {
                try {
                    mCallForwardFlags = mAT.readSIMEFTransparent(32544, 28435);
                    DEBUG.p("Call Forward Flags:" +
                            ATDriver.byteArrayToHexString(mCallForwardFlags) +
                            "  unconditional:" + (getForwardUnconditionalFlag() ? "true" : "false"));
                } catch (ATDriverError e) {
                    //  leave alone  
                }
            }
        }
                
        /**
         * Cached raw bytes; get/setMessageWaitingFlag interpret and update only the low nibble of
         * byte 0.
         */
        void loadMessageWaitingFlags()
        {
            if (mMessageWaitingFlags == null) {
                try {
                    mMessageWaitingFlags = mAT.readSIMEFTransparent(32544, 28433);
                    DEBUG.p("Message Waiting Flags:" +
                        ATDriver.byteArrayToHexString(mMessageWaitingFlags));
                } catch (ATDriverError e) {
                    //  leave alone  
                }
            }
        }

        /**
         * Service table bytes; getSSTBits reads two bits per service number from them.
         */
        void loadSST()
        {
            if (mSST == null) {
                try {
                    mSST = mAT.readSIMEFTransparent(32544, 28472);
                } catch (ATDriverError e) {
                    //  leave null
                }
            }
        }

        // runs on its own loader thread
        public void run()
        {
            // Load order matters little because each step catches its own read errors. A runtime
            // exception, however, skips the remaining loads and still reaches the finally block.
            int startTime = Hardware.getSystemTime();
               
            try {
                loadVMPhoneNumber();
                loadMSISDN();
                loadPNNRecords();
                loadOPLRecords();
                loadSPN();
                loadCallForwardFlags();
                loadMessageWaitingFlags();
                loadSST();

                DEBUG.p("SystemPhone: loaded SIM records, took " + 
                        (Hardware.getSystemTime() - startTime) + "msec");
            } finally {
                // Runs even if a load threw, so the driver's initialization is always marked
                // complete and the ModemAsync thread always gets EVENT_SIMRECORDS_LOADED, which
                // sets mSIMRecordsLoadingEnded.
                mAT.initSequenceComplete();

                // now fire the listeners
                new Event(mModemAsync, EVENT_SIMRECORDS_LOADED).sendToTarget();
            }
        }
        
        /**
         * Construction starts the loading thread at once. tryLoadSIMRecords creates one only after
         * setting mSIMRecordsLoadingStarted.
         */
        SIMRecordLoader()
        {
            Thread t = new Thread(this, "SIM record loader");
            t.start();
        }
    }
    
    // ****************************************************************************
    // UNSOLICITED AT CHANNEL HANDLING
    //
    static class UnsolicitedATDriver extends ATDriver 
    {
        /**
         * Owning phone, used to reach its ModemAsync so that responses are handled on the modem
         * thread and not on the driver's reader.
         */
        final SystemPhone phone;
        
        /**
         * Nothing more needs setting up on this channel, so the driver counts as initialized as
         * soon as it opens.
         */
        protected void onChannelAvailable()
        {
            // also, mark the driver as initialized
            initSequenceComplete();
        }
        
        /**
         * Every unsolicited line from this channel is re-posted as EVENT_UNSOLICITED_RESPONSE, so
         * parsing and listener dispatch happen on the ModemAsync thread.
         */
        protected void handleUnsolicitedResponse(String response)
        {
            // special case for CMT, do a little extra work on the AT channel
            // to put the CMT data on the same response as the CMT line.
            if (response.startsWith("+CMT:")) {
                // Automatic handling is paused while holding this driver's lock so that the line
                // following +CMT: is read here and not dispatched as a response of its own. The
                // finally block turns it back on even when the read fails.
                synchronized (this) {
                    try {
                        stopAutoHandleResponse();
                        response += '\r';
                        // The joined text is "+CMT: ..." + '\r' + the next line, so listeners get
                        // the header and its data in one string.
                        response += getNextLine();
                    } catch (ATDriverError e) {
                        // leave response alone
                    } finally {
                        resumeAutoHandleResponse();
                    }
                }
            }
            // data and what are 0; the response text travels in the argument.
            phone.mModemAsync.sendEvent(new Event(phone.mModemAsync, 
                                                  EVENT_UNSOLICITED_RESPONSE, 
                                                  0, 0, response));
        }
        
        /**
         * Channel number 1 and tag "un" go to the ATDriver constructor. init() is called only
         * after phone is set, because callbacks use it.
         */
        UnsolicitedATDriver(SystemPhone phone) throws ATDriverError
        {
            super(1, "un");
            this.phone = phone;
            init();
        }
    }
    
    // ****************************************************************************
    // SYSTEM AT CHANNEL HANDLING
    //
    static class SystemATDriver extends ATDriver 
    {
        /**
         * Owning phone; the callbacks below reset its state and drive its initialization.
         */
        final SystemPhone phone;
        
        /**
         * Runs each time the system channel opens. It wipes cached state first so that data from
         * before a radio reset cannot leak into the new session, then queues EVENT_INIT_MODEM so
         * the AT setup runs on the modem thread.
         */
        protected void onChannelAvailable()
        {
            phone.clearState();
            phone.mModemAsync.sendEvent(new Event(phone.mModemAsync, 
                                                  EVENT_INIT_MODEM));
            // let SIM validation know the radio was reset
            try {
                // The NullPointerException catch lets the channel come up even when this call
                // fails with one.
                Authentication.simValidationOnRadioReset();
            } catch (NullPointerException e) {
                // do nothing
            }
        }
        
        /**
         * Wipes cached state, reports "not registered" (data 0) to NetworkStatus if it exists,
         * then notifies the channel-close listeners.
         */
        protected void onChannelClose()
        {
            phone.clearState();
            
            NetworkStatus status = NetworkStatus.instance();
            if (status != null) {
                status.sendEvent(new Event(status, NetworkStatus.EVENT_RADIO_REGISTRATION, 0, 0));
            }
            
            
            // call user callbacks
            phone.fire_SysAT_OnChannelClose();
        }
        
        /**
         * Same +CMT joining and re-posting as UnsolicitedATDriver. Unsolicited lines arriving on
         * the system channel get identical handling.
         */
        protected void handleUnsolicitedResponse(String response)
        {
            // special case for CMT, do a little extra work on this channel
            // to put the CMT data on the same response as the CMT line.
            if (response.startsWith("+CMT:")) {
                synchronized (this) {
                    try {
                        stopAutoHandleResponse();
                        response += '\r';
                        response += getNextLine();
                    } catch (ATDriverError e) {
                        // leave response alone
                    } finally {
                        resumeAutoHandleResponse();
                    }
                }
            }
            phone.mModemAsync.sendEvent(new Event(phone.mModemAsync, 
                                                  EVENT_UNSOLICITED_RESPONSE, 
                                                  0, 0, response));
        }
        
        /**
         * Channel number 3 and tag "sys". mModemAsync must already exist when this runs, because
         * onChannelAvailable posts to it; the SystemPhone constructor creates it first.
         */
        SystemATDriver(SystemPhone phone) throws ATDriverError
        {
            super(3, "sys");
            this.phone = phone;
            init();
        }
    };

    // ****************************************************************************
    // MODEM ASYNCHRONOUS CALLS (RUN ON THE MODEM THREAD)
    //
    static class ModemAsync extends Listener
    {
        /**
         * Phone whose fields and helpers the handlers call; all of them run on the Dispatcher
         * thread created in createModemAsync.
         */
        final SystemPhone phone;
        
        /**
         * These helpers only post events, so a caller on any thread returns at once and the work
         * happens later on the modem thread.
         */
        void sendCommand(String s)
        {
            sendEvent(new Event(EVENT_SEND_COMMAND, 0, 0, s));
        }
        
        void updatePollTime()
        {
            sendEvent(new Event(EVENT_UPDATE_POLL_TIME));
        }
        
        /**
         * Without a callback the refresh only updates mCachedStatus. With one, the callback's data
         * is set to the new status and the callback is sent.
         */
        void getSIMStatus()
        {
            sendEvent(new Event(EVENT_GET_SIMSTATUS, 0, 0, null));
        }
        
        void getSIMStatus(Event userCallback)
        {
            sendEvent(new Event(EVENT_GET_SIMSTATUS, 0, 0, userCallback));
        }

        void getSIMID()
        {
            sendEvent(new Event(EVENT_GET_SIMID, 0, 0, null));
        }
        
        /**
         * The file id rides in what, the record argument in data and the bytes in argument.
         * writeSIMEFTransparent is given these as separate arguments.
         */
        void writeSIMEFTransparent(int dirID, int recordNumber, byte[] data)
        {
            sendEvent(new Event(EVENT_WRITE_SIMEFTRANSPARENT, 
                                dirID, recordNumber, data));
        }

        /**
         * Packs the arguments into a Vector in the order [dirID, fileID, recordNum, data,
         * callback]; the EVENT_WRITE_SIMEFRECORD handler unpacks it by these positions.
         */
        void writeSIMEFRecord(int dirID, int fileID, int recordNum, byte[] data, 
                              Event userCallback)
        {
            Vector v = new Vector();
            v.addElement(new Integer(dirID));
            v.addElement(new Integer(fileID));
            v.addElement(new Integer(recordNum));
            v.addElement(data);
            v.addElement(userCallback);
            sendEvent(new Event(EVENT_WRITE_SIMEFRECORD, 0, 0, v));
        }

        /**
         * Lets threads other than the modem thread refresh the operator state, since
         * SystemPhone.initCurrentOperator expects to run on mThread.
         */
        void initCurrentOperator()
        {
            sendEvent(new Event(phone.mModemAsync, EVENT_INIT_CURRENT_OPERATOR));
        }

        /**
         * Handled event types return true. Anything unrecognized goes to Listener.receiveEvent.
         */
        public boolean receiveEvent(Event e)
        {
            ATDriverAsyncResult ar;
            switch (e.type) {
                case Event.EVENT_HEADSET_STATUS: // headset status
                {
                    DEBUG.p("SystemPhone received EventType.EVENT_HEADSET_STATUS");
                    // A what of -2 selects the internal speaker (0) and any other value selects
                    // the headset (1), matching the newType convention of onHeadsetChanged.
                    int h = (e.what == -2 ? 1 : 0);
                    phone.onHeadsetChanged(1 - h);
                    return true;
                }
        
                case Event.EVENT_TIMER: // timer
                {
                    // Unknown timer context types are consumed silently.
                    switch ( ((TimerContext)e.argument).mType ) {
                        case TCPOLL_RADIO_STATUS:
                            // Polling to get signal strength
                            phone.pollSignalStrength();
                            return true;

                        case TC_TRY_LOAD_SIMRECORDS:
                            phone.tryLoadSIMRecords();
                            return true;
                    }
                    return true;
                }
        
                // System alarms are re-posted as EVENT_ALARM_EVENT with the same what, data and
                // argument, so they are dispatched by data value in the internal switch below.
                case Event.EVENT_ALARM: // alarm
                {
                    // convert into an internal Event
                    sendEvent(new Event(this, EVENT_ALARM_EVENT, 
                                            e.what, e.data, e.argument));
                    return true;
                }
                
                case Event.EVENT_MESSAGE: // IPC message
                    // Other what values are consumed and ignored. The forwarded bytes become a
                    // String and are sent as-is; its result is discarded.
                    if (e.what == WHAT_IPC_MODEM) {
                        IPCMessage msg = ((IPCIncoming)e.argument).getMessage();
                        try {
                            DEBUG.p("SysPhone: received sysmodem request");
                            phone.mAT.sendCommand(new String(msg.findByteArray("usb_data")));
                        } catch (ModemErrorResult err) {
                            // do nothing
                        } catch (ATDriverError err) {
                            DEBUG.p("Modem unavailable");
                            // do nothing
                        }
                    }
                    return true;
                
                // Fire-and-forget command from sendCommand; ModemErrorResult and other driver
                // errors are dropped alike.
                case EVENT_SEND_COMMAND:
                    try {
                        phone.mAT.sendCommand((String)e.argument);
                    } catch (ATDriverError err) {
                        // do nothing
                    }
                    return true;
                
                case EVENT_INIT_CURRENT_OPERATOR:
                    phone.initCurrentOperator();
                    return true;
                
                // The order matters: the radio version is read first because
                // doesRadioSupportFeature, used for the CGREG variant and in the vendor steps,
                // depends on it. Then come basic AT settings, identities, vendor setup, speaker
                // routing, operator and SIM status, signal polling and finally the
                // channel-available listeners.
                case EVENT_INIT_MODEM:
                {
                    // get the radio version
                    phone.getRadioVersionFromRadio();

                    // Each command has its own ModemErrorResult catch so that an unsupported
                    // command does not stop the rest. Any other driver error aborts the remaining
                    // set.
                    try {
                        // basic AT channel initalization 
                        try {
                            // enable verbose +CME error reporting
                            phone.mAT.sendCommand("AT+CMEE=2\r");
                        } catch (ModemErrorResult err) {
                            // ignore if the +CMEE command failed; not always
                            // available.
                        }
    
                        try {
                            // echo, result code format and auto-answer settings
                            phone.mAT.sendCommand("ATE1Q0V1S0=0\r");
                        } catch (ModemErrorResult err) {
                            // ignore if the command failed; not always
                            // available.
                        }
    
                        try {
                            // enable +CREG URCs
                            phone.mAT.sendCommand("AT+CREG=2\r");
                        } catch (ModemErrorResult err) {
                            // ignore if the +CREG command failed
                        }
                    
                        // The % form is used only for radios that report
                        // RADIO_FEATURE_EXTENDED_CGREGCOMMAND; the same choice is made in
                        // initCurrentOperator's query.
                        try {
                            // enable GPRS registration URCs; some radios use %CGREG
                            if (phone.doesRadioSupportFeature(RADIO_FEATURE_EXTENDED_CGREGCOMMAND)) {
                                phone.mAT.sendCommand("AT%CGREG=1\r");
                            } else {
                                phone.mAT.sendCommand("AT+CGREG=1\r");
                            }
                        } catch (ModemErrorResult err) {
                            // ignore if the command failed
                        }
                    
                        try {
                            // disable ringing line URCs
                            phone.mAT.sendCommand("AT+CRSL=0\r");
                        } catch (ModemErrorResult err) {
                            // ignore if the +CRSL command failed
                        }
                        
                    } catch (ATDriverError err) {
                        // the channel may have gone away in the meantime
                    }

                    // now, retrieve the IMEI and SIM ID
                    phone.getIMEI();
                    // IMSI is fetched here directly because this already runs on the modem thread;
                    // getSIMID would only queue another event.
                    phone.internalGetIMEISV();
                    phone.internalGetSIMID();
                    
                    // Intel radios need their IMEISV and audio settings checked
                    if (RADIO_VENDOR_INTEL.equals(phone.mRadioVendor)) {
                        // Runs only when the radio answered AT+CGMR with a "Rev" line, the case
                        // where getRadioVersionFromRadio sets RADIO_VENDOR_INTEL.
                        phone.xircomCheckConfigIMEISV();
                        phone.xircomGemOneShotInit();
                    }

                    // Re-applies the current speaker routing and volume, which the radio does not
                    // hold across a channel reset.
                    phone.onHeadsetChanged(phone.mActiveSpeaker);
                
                    // our operator may have changed from whatever was going on
                    // while the radio was off, so get that new state now.
                    initCurrentOperator();
                    
                    // ...and now, get the current SIM status and update the 
                    // SIM records if the SIM is available now.
                    phone.internalGetSIMStatus();
        
                    // update the current signal strength
                    try {
                        // The finally block ensures the periodic timer still starts if this first
                        // poll throws.
                        phone.pollSignalStrength();
                    } finally {
                        // and start the periodic timer which does status 
                        // update..
                        if (phone.mPollRadioStatusTimer == null) {
                            // The null check keeps one timer across repeated channel resets;
                            // EVENT_UPDATE_POLL_TIME is what replaces it.
                            phone.mPollRadioStatusTimer = new 
                                    Timer(phone.mPollFrequently  ?
                                            STATUS_POLL_INTERVAL_DEBUG_SHORT_SECS * 1000 :
                                            STATUS_POLL_INTERVAL_SECS *  1000,
                                          true, 
                                          phone.mModemAsync,
                                          phone.new TimerContext(TCPOLL_RADIO_STATUS));
                            phone.mPollRadioStatusTimer.start();
                        }
                    }
                    
                    // fire initialization completion handlers
                    phone.fire_SysAT_OnChannelAvailable();

                    return true;
                }
        
                case EVENT_TRY_READ_SIMRECORDS:
                    phone.tryLoadSIMRecords();
                    return true;
                    
                // Posted by SIMRecordLoader when it finishes. The flag is set and the listener
                // list copied under the mSIMReadyEvents lock, matching registerForSIMReady, so a
                // listener is notified either here or at registration and never missed.
                case EVENT_SIMRECORDS_LOADED:
                {
                    Vector rpt = null;
                    // initCurrentOperator runs inside this lock so that the operator names are
                    // re-derived (for example through checkEONS, which needs
                    // mSIMRecordsLoadingEnded) before any SIM-ready listener is told.
                    synchronized (phone.mSIMReadyEvents) {
                        // mark the SIM records as loaded
                        phone.mSIMRecordsLoadingEnded = true;
                        
                        // re-read the current operator now that the SIM
                        // records are available
                        initCurrentOperator();
                        
                        if (phone.mSIMReadyEvents != null)
                            rpt = (Vector)phone.mSIMReadyEvents.clone();
                    }
                    
                    // The copies are sent outside the lock, so a listener that registers or
                    // unregisters in response cannot deadlock on mSIMReadyEvents.
                    if (rpt != null) {
                        int n = rpt.size();
                        for (int i = 0; i < n; i++) {
                            new Event((Event)rpt.elementAt(i)).sendToTarget();
                        }
                    }
                    return true;
                }
        
                case EVENT_GET_SIMID:
                    phone.internalGetSIMID();
                    return true;
        
                // Refreshes the status and the IMSI before answering. userCallback.data then
                // carries the fresh mCachedStatus, for example 1 after "+CPIN: READY".
                case EVENT_GET_SIMSTATUS:
                    phone.internalGetSIMStatus();
                    phone.internalGetSIMID();
                    Event userCallback = (Event)e.argument;
                    if (userCallback != null) {
                        userCallback.data = phone.mCachedStatus;
                        userCallback.sendToTarget();
                    }
                    return true;
        
                // Stops and replaces the repeating timer so a new interval from setPollFast takes
                // effect at once, then polls immediately.
                case EVENT_UPDATE_POLL_TIME:
                    if (phone.mPollRadioStatusTimer != null) {
                        phone.mPollRadioStatusTimer.stop();
                    }
                    phone.mPollRadioStatusTimer = new Timer(phone.mPollFrequently  ?
                                    STATUS_POLL_INTERVAL_DEBUG_SHORT_SECS * 1000 :
                                    STATUS_POLL_INTERVAL_SECS *  1000,
                                   true, 
                                   phone.mModemAsync,
                                   phone.new TimerContext(TCPOLL_RADIO_STATUS));
                    phone.mPollRadioStatusTimer.start();
                    phone.pollSignalStrength();
                    return true;
        
                // Errors are dropped, so the cached flag bytes the setters already changed may no
                // longer match the SIM after a failed write.
                case EVENT_WRITE_SIMEFTRANSPARENT:
                    try {
                        phone.mAT.writeSIMEFTransparent(e.what, e.data, 
                                                        (byte[])e.argument);
                    } catch (ATDriverError err) {
                        // do nothing
                    }
                    return true;

                // Unpacks the Vector built by writeSIMEFRecord. The callback's argument becomes an
                // AsyncResult wrapping the original argument, with a null error on success or a
                // PhoneException on driver failure, and the finally block sends it in both cases.
                case EVENT_WRITE_SIMEFRECORD:
                {
                    Vector v = (Vector)e.argument;
                    Event userEvent = (Event)v.elementAt(4);
                    try {
                        int dirID  =((Integer)v.elementAt(0)).intValue();
                        int fileID =((Integer)v.elementAt(1)).intValue();
                        int recNum =((Integer)v.elementAt(2)).intValue();
                        byte[] data = (byte[])v.elementAt(3);
                        phone.mAT.writeSIMEFRecord(dirID, fileID, recNum, data);
                        if (userEvent != null)  {
                            userEvent.argument = 
                                    new AsyncResult(userEvent.argument, null, null);
                        }
                        
                        // Keeps the cached number records in step with what was written, for the
                        // same dir/file pairs the loader reads.
                        try {
                            // update our internal structures for this value too.
                            if (dirID == 32544 && fileID == 28439)
                            {
                                phone.mVMPhoneNumber = new GSMADNRecord(data);
                            } else if (dirID == 32528 && fileID == 28480)
                            {
                                phone.mPhoneNumber = new GSMADNRecord(data);
                            }
                        } catch (Exception err) {
                            DEBUG.p("WriteSIMEFRecord: ERROR couldn't reparse GSMADNRecord after setting");
                        }
                        
                        
                    } catch (ATDriverError err) {
                        if (userEvent != null) {
                            userEvent.argument = 
                                    new AsyncResult(userEvent.argument, null, 
                                                new PhoneException(err));
                        } else {
                            DEBUG.p("SIM write EF record FAILED");
                        }
                    } finally {
                        if (userEvent != null) {
                            userEvent.sendToTarget();
                        }
                    }
                    return true;
                }
        
                // Built-in handling runs first (registration, GPRS state, APN and activation
                // errors, SIM refresh), and only then are prefix listeners dispatched, so they see
                // state that is already updated.
                case EVENT_UNSOLICITED_RESPONSE:
                {
                    String s = (String)e.argument;
                    // Unsolicited +CREG updates registration and then recomputes roaming and data
                    // enabling.
                    if (s.startsWith("+CREG:")) {
                        phone.handleCREGResponse(s);
                        phone.onRegStateChanged();
                    }
                    if (s.startsWith("+CGREG:")) {
                        phone.handleCGREGResponse(s);
                    }
                    if (s.startsWith("%CGREG:")) {
                        phone.handleCGREGResponse(s);
                    }
                    
                    // Exact-case match. It marks the APN as invalid, which keeps data disabled
                    // until apnChanged.
                    if (s.equals("+CME ERROR: requested service option not subscribed")) {
                        phone.handleInvalidAPN();
                    }
                    
                    // examine the GPRS error to see if it meets any of the
                    // conditions required for activating network error 
                    // recovery
                    if (s.equalsIgnoreCase("+CME ERROR: GPRS - regular deactivation")
                        || s.equalsIgnoreCase("+CME ERROR: service option not supported")
                        || s.equalsIgnoreCase("+CME ERROR: service option temporarily out of order")
                        || s.equalsIgnoreCase("+CME ERROR: gprs services not allowed")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - network failure")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - reactivation required")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - unspecified activation rejection")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - NSAPI already used")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - unknown PDP address or type")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - activation rejected by GGSN")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - unspecified protocol error")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - message incompatible with state")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - conditional IE error")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - unknown IE from network")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - message type incompatible with state")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - unknown message from network")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - invalid MAND information")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - semantically incorrect message")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - invalid TI value")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - LLC or SNDCP failure")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - insufficient resources")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - user authorisation failed")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - QOS not accepted")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - invalid dialstring length")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - QOS validation fail")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - invalid character in address string")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - address element out of range")
                        || s.equalsIgnoreCase("+CME ERROR: GPRS - invalid address length"))
                    {
                        // Each listed error text is compared ignoring case; any of them triggers
                        // the service's network activation error handling.
                        Service.handleNetworkActivationError();
                    }
                    
            
                    // if GPRS - LCP negotiation timeout is received, reset the radio
                    if (s.equalsIgnoreCase("+CME ERROR: GPRS - LCP negotiation timeout")) {
                        // This one error text resets the radio, which closes and reopens the
                        // channel and so reruns the whole initialization.
                        Hardware.hackResetRadio();
                    }
                    
                    // log GPRS errors
                    if (s.equals("+CME ERROR: GPRS Error - Wrong slot allocation from NW")) {
                        DEBUG.p("SystemPhone: received GPRS wrong slot allocation error");
                        IPCMessage msg = new IPCMessage();
                        msg.addItem("event", "generic-event");
                        msg.addItem("event-name", "wrong slot alloc");
                        Registrar.sendMessage("ResetLog", msg, null);
                    }
                    else if (s.equals("+CME ERROR: GPRS - Attach counter > 5")) {
                        DEBUG.p("SystemPhone: received GPRS - Attach counter > 5");
                        IPCMessage msg = new IPCMessage();
                        msg.addItem("event", "generic-event");
                        msg.addItem("event-name", "Attach counter > 5");
                        Registrar.sendMessage("ResetLog", msg, null);
                    }
                    else if (s.equals("+CME ERROR: GPRS - RAU counter > 5")) {
                        DEBUG.p("SystemPhone: received GPRS - RAU counter > 5");
                        IPCMessage msg = new IPCMessage();
                        msg.addItem("event", "generic-event");
                        msg.addItem("event-name", "RAU counter > 5");
                        Registrar.sendMessage("ResetLog", msg, null);
                    }
                    
                    if (s.startsWith("+STUD:")) {
                        // SIM refresh notification
                        phone.handleSTUDResponse(s);
                    }
                    
                    if (s.startsWith("GPRS Error - MAC Error")) {
                        Hardware.notifyGprsMacError();
                    }
                                        
                    // dispatch all listeners registered for this prefix
                    synchronized (phone.mUnsolicitedListeners) {
                        // The size is read once under the lock, and the listeners are sent new
                        // Events while it is held, so registration calls from other threads wait
                        // until dispatch ends.
                        int n = phone.mUnsolicitedListeners.size();
                        for (int i = 0; i < n; i++) {
                            ULRecord r = (ULRecord)phone.mUnsolicitedListeners.elementAt(i);
                            if (s.startsWith(r.startsWith)) {
                                r.listener.sendEvent(new Event(r.listener, r.type,
                                                               0, 0, s));
                            }
                        }
                    }
                    return true;
                }
        
                // Completion of an async +CPIN command from unlock or unlockPUK. The SIM status
                // and IMSI are refreshed before the caller's event is sent, so the caller sees the
                // new status.
                case EVENT_ASYNC_SIMCOMMAND_DONE:
                {
                    ar = (ATDriverAsyncResult)e.argument;
                    Event userEvent = (Event)ar.mUserArg;

                    // A correct PIN can move mCachedStatus to 1, and that change posts
                    // EVENT_TRY_READ_SIMRECORDS from internalGetSIMStatus.
                    phone.internalGetSIMStatus();
                    phone.internalGetSIMID();

                    // we can get recoverable errors here
                    if (userEvent != null) {
                        if (ar.mError != null) {
                            userEvent.argument = new PhoneException(ar.mError);
                        } else {
                            userEvent.argument = null;
                        }
                        // The event is delivered through its listener's sendEvent. The catch
                        // covers an event built without a listener.
                        try {
                            userEvent.getListener().sendEvent(userEvent);
                        } catch (NullPointerException ne) {
                            // the caller's event has no listener
                            ne.printStackTrace();
                        }
                    }
                    return true;
                }
                
                // Completion of disableNetPersonalization. It behaves like
                // EVENT_ASYNC_SIMCOMMAND_DONE but also deletes the stored "NLC" setting when the
                // command succeeded.
                case EVENT_NETWORK_PERSONALIZATION_DONE:
                {
                    ar = (ATDriverAsyncResult)e.argument;
                    Event userEvent = (Event)ar.mUserArg;
                    
                    if (ar.mError == null) {
                        // forget the stored NLC once personalization is disabled
                        Settings.remove("NLC");
                    }
                    
                    phone.internalGetSIMStatus();
                    phone.internalGetSIMID();

                    // we can get recoverable errors here
                    if (userEvent != null) {
                        if (ar.mError != null) {
                            userEvent.argument = new PhoneException(ar.mError);
                        } else {
                            userEvent.argument = null;
                        }
                        try {
                            userEvent.sendToTarget();
                        } catch (NullPointerException ne) {
                            // the caller's event has no listener
                        }
                    }
                    return true;
                }
                
                // Alarms with other data values are consumed and ignored.
                case EVENT_ALARM_EVENT:
                    // dispatch only applicable alarms
                    if (e.data == DATA_ALARM_REGISTRATION) {
                        phone.onRegistrationAlarm();
                    }
                    return true;
            }
            return super.receiveEvent(e);
        }
        
        /**
         * The Dispatcher passed here is the one createModemAsync runs on mThread.
         */
        ModemAsync(SystemPhone phone, Dispatcher d)
        {
            super(d);
            this.phone = phone;
        }
    }

    // ****************************************************************************
    // INSTANCE
    //
    public void registerForUnsolicited(String s, Listener listener, int what)
    {
        // Duplicates are allowed. A listener may hold several prefixes, each with its own event
        // type.
        synchronized (mUnsolicitedListeners) {
            mUnsolicitedListeners.addElement(new ULRecord(s, listener, what));
        }
    }

    /**
     * Removes only the first record for this listener; further subscriptions of the same listener
     * stay registered.
     */
    public void unregisterForUnsolicited(Listener listener)
    {
        synchronized (mUnsolicitedListeners) {
            int n = mUnsolicitedListeners.size();
            for (int i = 0; i < n; i++) {
                if (((ULRecord)mUnsolicitedListeners.elementAt(i)).listener == listener) {
                    mUnsolicitedListeners.removeElementAt(i);
                    break;
                }
            }
        }
    }
    
    /**
     * The immediate send happens under the same lock EVENT_SIMRECORDS_LOADED holds while setting
     * the flag, so a listener that registers late still gets exactly one notification for the load
     * that has ended.
     */
    public void registerForSIMReady(Listener listener, int what)
    {
        synchronized (mSIMReadyEvents) {
            mSIMReadyEvents.addElement(new Event(listener, what));
            if (mSIMRecordsLoadingEnded) {
                new Event(listener, what).sendToTarget();
            }
        }
    }
    
    /**
     * Removes only the first matching entry, in the same way as unregisterForUnsolicited.
     */
    public void unregisterForSIMReady(Listener listener)
    {
        synchronized (mSIMReadyEvents) {
            int n = mSIMReadyEvents.size();
            for (int i = 0; i < n; i++) {
                if (((Event)mSIMReadyEvents.elementAt(i)).getListener() == listener) {
                    mSIMReadyEvents.removeElementAt(i);
                    break;
                }
            }
        }
    }

    // returns whether the SIM records have finished loading
    public boolean isSIMReady()
    {
        return mSIMRecordsLoadingEnded;
    }
    
    /**
     * Both flags are set only by voiceStatusChanged and cleared by clearState.
     */
    public boolean isOffHookOrRinging()
    {
        return (mOffHook || mRinging);
    }
    
    public boolean isOffHook()
    {
        return mOffHook;
    }

    /**
     * Selects the SIM phone book, asks +CPBR=? for the valid index range and reads that whole
     * range. For example, a range of (1-250) gives "AT+CPBR=1,250" and a single-entry range gives
     * "AT+CPBR=1". It returns null on any driver error or if the range cannot be parsed.
     */
    public String[] getPhoneBookData()
    {
        // send CPBS to select SM phone book store.
        try {
            // The store selection is held under the lock with a long timeout. The range query and
            // the read that follow are separate commands and do not hold the lock.
            synchronized (mAT) {
                mAT.setNextCommandLongTimeout();
                mAT.sendCommand("AT+CPBS=\"SM\"\r");
            }
            String str = mAT.sendCommandGetResponse("AT+CPBR=?\r",
                                                    "+CPBR:");
            // The "r" field parses to an int[] of range ends; a missing end causes the early null
            // returns below.
            Vector rsp = ATDriver.parseResponseLine("rii", str);
            int index1 = 1;
            try { 
                index1 = ((int[])rsp.elementAt(0))[0];
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
            int index2 = 1000;
            try {
                index2 = ((int[])rsp.elementAt(0))[1];
            } catch (ArrayIndexOutOfBoundsException e) {
                return null;
            }
            
            StringBuffer cmd = new StringBuffer();
            cmd.append("AT+CPBR=");
            cmd.append(index1);
            if (index2 > index1) {
                cmd.append(',');
                cmd.append(index2);
            }
            cmd.append('\r');
            
            return mAT.sendCommandGetMultilineResponse(cmd.toString(), "+CPBR:");
        } catch (ATDriverError e) {
            return null;
        }
    }
    
    /**
     * While the radio is on and the version has not been read, this blocks up to about 10 seconds,
     * polling once per second. It can therefore stall any caller of doesRadioSupportFeature early
     * in start-up.
     */
    public String getRadioVersion()
    {
        if (Hardware.isRadioEnabled()) {
            int  retry = 10;
            while (mRadioVersion == null && retry-- > 0) {
                try { Thread.sleep(1000); } catch (InterruptedException e) { }
            }
        } 
        return mRadioVersion;
    }

    /**
     * Decides quirks from the parsed radio version and returns false whenever the version is
     * unknown. For example, "(1.103.35)" has hardware 65536, revision 103 and minor 35, so
     * RADIO_FEATURE_DIAL0_BROKEN is true; minor 36 would make it false.
     */
    public boolean doesRadioSupportFeature(int feature)
    {
        ComponentVersion v = getRadioComponentVersion();
        if (v == null) return false;

        // hwversion keeps the first version number shifted left by 16 and rev keeps the second
        // number, so one version string yields both.
        int hwversion = v.mPubMajor & RADIO_VERSION_MAJOR_HWMASK;
        int rev = v.mPubMajor & RADIO_VERSION_MAJOR_REV_MASK;

        switch (feature) {
            case RADIO_FEATURE_DIAL0_BROKEN:
                if (hwversion == RADIO_XIRCOM_HW_GEM3501 && rev == 103 && v.mPubMinor < 36) {
                    return true;
                }
                if (hwversion == (RADIO_XIRCOM_HW_GEM3501 + RADIO_XIRCOM_HW_CDA) &&
                    rev == 103 && v.mPubMinor < 36)
                {
                    return true;
                }
                return false;

            case RADIO_FEATURE_SINGLE_CHANNEL:
                if (Config.SIMULATOR()) return true;
                if (hwversion == RADIO_ENFORA_HW_RAINIER) return true;
                return false;

            // True unless the radio is one of the listed older builds. For example, "(3.231.22)"
            // passes because minor 22 is not below 22, while "(3.231.21)" returns false.
            case RADIO_FEATURE_ALPHANUMERIC_SUPPORT_FIXED:
                if (hwversion == RADIO_XIRCOM_HW_GEM3501 && rev < 231)
                    return false;
                if ((hwversion == RADIO_XIRCOM_HW_GEM3503 ||
                     hwversion == (RADIO_XIRCOM_HW_GEM3503 + RADIO_XIRCOM_HW_CDA)) &&
                    ((rev < 231) ||
                     (rev == 231 && v.mPubMinor < 22)))
                    return false;
                return true;
            
            case RADIO_FEATURE_NO_QUOTES_IN_VTSCOMMAND:
            case RADIO_FEATURE_EXTENDED_CGREGCOMMAND: // %CGREG instead of +CGREG
            case RADIO_FEATURE_ENFORA_STYLE_SPEAKER_SELECTOR: // $VIP headset audio commands
                if (hwversion == RADIO_ENFORA_HW_RAINIER) return true;
                return false;
            
            // True for every hardware except the two 3501 values; a radio with any other hardware
            // part counts as multiband.
            case RADIO_FEATURE_MULTIBAND:
                if (hwversion != RADIO_XIRCOM_HW_GEM3501 &&
                    hwversion != (RADIO_XIRCOM_HW_GEM3501 + RADIO_XIRCOM_HW_CDA))
                {
                    return true;
                }
                return false;
            
            // The 3503 hardware always qualifies. The 3501 hardware needs revision 400 or later,
            // so "(101.400.0)" returns true.
            case RADIO_FEATURE_STTONE_COMMAND:
                if (hwversion == RADIO_XIRCOM_HW_GEM3503 ||
                    hwversion == (RADIO_XIRCOM_HW_GEM3503 + RADIO_XIRCOM_HW_CDA)) 
                {
                    return true;
                }
                if ((hwversion == RADIO_XIRCOM_HW_GEM3501 ||
                     hwversion == (RADIO_XIRCOM_HW_GEM3501 + RADIO_XIRCOM_HW_CDA)) &&
                    rev >= 400)
                {
                    return true;
                }
                return false;

            // Limited to 3501-class hardware (with or without the CDA offset) below revision 400.
            // The registration alarm methods return early unless this holds.
            case RADIO_FEATURE_BG7437_WORKAROUND: // registration alarm workaround
                if (checkRadioHWVersionIgnoreCDA(hwversion, RADIO_XIRCOM_HW_GEM3501) && rev < 400) {
                    return true;
                }
                return false;

            case RADIO_FEATURE_TINA_AUDIO: // GEM3503 radio
                if (checkRadioHWVersionIgnoreCDA(hwversion, RADIO_XIRCOM_HW_GEM3503)) {
                    return true;
                }
                return false;
        }
        return false;
    }
    
    /**
     * Volumes outside 0..8 and unknown speaker types are ignored. The value is stored in memory
     * and in Settings, but the radio is changed only when that speaker is the active one.
     */
    public void setSpeakerVolume(int type, int volume)
    {
        if (volume < 0 || volume > 8) return;
        synchronized (this) {
            switch (type) {
                case 0: // internal speaker
                    mInternalVol = volume;
                    Settings.setIntValue(SETTING_INTERNAL_VOL, volume);
                    break;
                    
                case 1: // headset
                    mHeadsetVol = volume;
                    Settings.setIntValue(SETTING_HEADSET_VOL, volume);
                    break;
                
                default:
                    return;
            }
            if (type == mActiveSpeaker) {
                setActiveSpeakerVolume(volume);
            }
        }
    }
    
    /**
     * Unknown types read as 0. The lock matches setSpeakerVolume, so a read never lands in the
     * middle of an update.
     */
    public int getSpeakerVolume(int type)
    {
        synchronized (this) {
            switch (type) {
                case 0:
                    return mInternalVol;
                    
                case 1:
                    return mHeadsetVol;
            }
            return 0;
        }
    }
    
    public int getActiveSpeaker()
    {
        return mActiveSpeaker;
    }
    
    /**
     * Only the first caller sends +CMUT=1. For example, mute, mute, unmute leaves the count at 1
     * and the microphone muted. If the command fails, the count is not incremented.
     */
    public void muteMicrophone()
    {
        synchronized (this) {
            try {
                if (mMuteCount == 0)  {
                    // mute microphone
                    mAT.sendCommand("AT+CMUT=1\r");
                }
                mMuteCount++;
            } catch (ATDriverError e) {
                // phone disappearance is not something this wants to hassle
                // the client about.
            }
        }
    }
    
    /**
     * Only the 1→0 transition sends +CMUT=0, asynchronously. Extra unmute calls at 0 are ignored
     * and do not go negative.
     */
    public void unmuteMicrophone()
    {
        synchronized (this) {
            if (mMuteCount == 1) {
                // unmute microphone
                mAT.sendCommandAsync("AT+CMUT=0\r", null);
            }
            if (mMuteCount > 0) {
                mMuteCount--;
            }
        }
    }
    
    public boolean isMicrophoneMuted()
    {
        return (mMuteCount != 0);
    }
    
    /**
     * Returns null while the radio is disabled, even if a stale name is cached. The other operator
     * getters below follow the same rule.
     */
    public String getOperatorAlpha()
    {
        if (!Hardware.isRadioEnabled()) return null;
        return mOperatorAlphaLong;
    }
    
    public String getOperatorAlphaShort()
    {
        if (!Hardware.isRadioEnabled()) return null;
        return mOperatorAlphaShort;
    }
    
    public String getOperatorNumeric()
    {
        if (!Hardware.isRadioEnabled()) return null;
        return mOperatorNumeric;
    }
    
    /**
     * Reports the radio's mode as last read from +COPS?, not the user's choice recorded in
     * mUserSpecifiedManualMode.
     */
    public boolean isOperatorSelectAutomatic()
    {
        return mOperatorSelectionAutomatic;
    }
    
    /**
     * Used before each +COPS change or scan. When nothing is searching, it does nothing.
     */
    private final void checkDeregisterBeforeCOPS()
    {
        // while the radio is searching, deregister (+COPS=2) and wait for
        // +CREG to report "not registered" before running a +COPS command
        if (mRegistrationStatus == REG_STATUS_SEARCHING) {
            // Callers hold the mAT lock around this method, so the deregistration and the
            // following +COPS command run with no other command between them.
            try {
                mAT.setNextCommandLongTimeout();
                mAT.sendCommand("AT+COPS=2\r");
                
                // the deregistration produces a +CREG 0 we want to ignore
                mIgnoreNextCREG0ForFPLMN = true;
                
                // give the radio up to 60 seconds to report +CREG 0
                for (int repeat = 0; repeat < 60; repeat++) {
                    // Polls at most 60 times, one second apart with no delay before the first, so
                    // a radio that never reports 0 delays the caller by about a minute.
                    if (repeat != 0) {
                        try { Thread.sleep(1000); } catch (InterruptedException e) { }
                    }
                    String s = mAT.sendCommandGetResponse("AT+CREG?\r", "+CREG:");
                    Vector v = ATDriver.parseResponseLine("iiss", s);
                    int status;
                    // Solicited +CREG? replies carry mode,stat[,lac,ci] (2 or 4 fields); otherwise
                    // it is parsed as the unsolicited stat[,lac,ci] form, and an unparseable reply
                    // is polled again.
                    if (v.size() == 4 || v.size() == 2) {
                        status = ((Integer)v.elementAt(1)).intValue();
                    } else {
                        v = ATDriver.parseResponseLine("iss", s);
                        if (v.size() == 0) continue;
                        status = ((Integer)v.elementAt(0)).intValue();
                    }
                    if (status == 0) {
                        // not registered, not searching
                        break;
                    }
                }

            } catch (ModemErrorResult e) {
                // ignore
            } catch (ATDriverError e) {
                // this can happen when turning a radio off during this call;
                // simply ignore.
            }
        }
    }

    /**
     * Undoes a deregistration left by checkDeregisterBeforeCOPS when a scan or manual selection
     * failed. Any mode other than 2 is left untouched.
     */
    private final void checkReregisterAfterCOPS()
    {
        // if the radio was left deregistered (+COPS mode 2), put it back
        // into the mode the user wants.
        try {
            String s = mAT.sendCommandGetResponse("AT+COPS?\r", "+COPS:");
            Vector v = ATDriver.parseResponseLine("i", s);
            
            // Only the mode field is parsed. The catch for a missing field below covers a reply
            // without it.
            int cops = ((Integer)v.elementAt(0)).intValue();
            try {
                if (cops == 2) {
                    if (mUserSpecifiedManualMode) {
                        mAT.sendCommand("AT+COPS=1\r");
                    } else {
                        mAT.sendCommand("AT+COPS=0\r");
                    }
                }
            } catch (ModemErrorResult e) {
                // ignore this error; there is nothing we can do about it.
            }
        } catch (ATDriverError e) {
            // we might find ourselves in this state if we turn off the radio
            // while one of our +COPS commands is executing; ignore.
        } catch (ArrayIndexOutOfBoundsException e) {
            DEBUG.p("unexpected AT response");
            e.printStackTrace();
        }
    }

    /**
     * The intent is cleared before the command is sent, so a failure still leaves the phone
     * wanting automatic mode.
     */
    public void selectOperatorAutomatic()
        throws PhoneException
    {
        mUserSpecifiedManualMode = false;
        try {
            synchronized (mAT) {
                // Deregistering and selecting run under one mAT lock so other threads cannot send
                // commands between them.
                checkDeregisterBeforeCOPS();

                mAT.setNextCommandLongTimeout();
                mAT.sendCommand("AT+COPS=0\r");
            }
        } catch (ModemErrorResult e) {
            throw new PhoneException(e);
        } catch (ATDriverError e) {
            throw new PhoneException(e);
        }
        
        // our operator may have changed, so get that new state now.
        mModemAsync.initCurrentOperator();
    }
    
    /**
     * On failure the radio is put back from mode 2 before the exception is raised. Since
     * mUserSpecifiedManualMode is already true by then, checkReregisterAfterCOPS sends +COPS=1.
     */
    public void selectOperatorManual(String numeric)
        throws PhoneException
    {
        try {
            synchronized (mAT) {
                checkDeregisterBeforeCOPS();
    
                // remember that the user asked for manual operator selection
                mUserSpecifiedManualMode = true;
                
                // The code is quoted with format 2, numeric. For example, numeric "12345" sends
                // AT+COPS=1,2,"12345".
                mAT.setNextCommandLongTimeout();
                mAT.sendCommand("AT+COPS=1,2,\"" + numeric + "\"\r");
            }
        } catch (ModemErrorResult e) {
            checkReregisterAfterCOPS();
            throw new PhoneException(e);
        } catch (ATDriverError e) {
            checkReregisterAfterCOPS();
            throw new PhoneException(e);
        }
        // our operator may have changed, so get that new state now.
        mModemAsync.initCurrentOperator();
    }
    
    /**
     * Asynchronous, unlike selectOperatorManual: the result goes to completion. The manual-mode
     * intent is cleared, so later recovery returns the radio to automatic mode.
     */
    public void selectForbiddenOperator(String numeric, Event completion)
    {
        mUserSpecifiedManualMode = false;
        mAT.sendCommandAsync("AT+COPS=1,2,\"" + numeric +"\"\r", completion);
    }

    /**
     * Runs +COPS=? and rewrites the result. Operator names are overridden from the ROM table and,
     * when CONFIG_VOICESTREAM_STYLE_NETWORK_SCAN is set, merged with SIM names and de-duplicated
     * by applyVoiceStreamScanRules.
     */
    public GSMOperatorRecord[] scanForOperators()
        throws PhoneException
    {
        String list = null;

        // save the current operator state
        String saveLAC = mLAC;
        // The names are saved before deregistering because the "not registered" report that
        // follows makes onCREGNotRegistered clear mOperator*.
        String saveNumeric = mOperatorNumeric;
        String saveAlphaLong = mOperatorAlphaLong;
        String saveAlphaShort = mOperatorAlphaShort;
        // An incomplete saved set is dropped entirely; with ourNumeric null, no scan entry is
        // treated as the current network.
        if (saveNumeric == null || saveAlphaLong == null || saveAlphaShort == null) {
            saveAlphaShort = null;
            saveAlphaLong = null;
            saveNumeric = null;
            saveLAC = null;
        }

        checkDeregisterBeforeCOPS();
        
        // "not found" errors are retried a few times
        int retry;
        // Only "+CME ERROR: not found" is retried, with a 2 s pause each time, for up to four
        // attempts. Any other failure throws at once.
        for (retry = 0; retry < 4; retry++) {
            try {
                synchronized (mAT) {
                    mAT.setNextCommandLongTimeout();
                    list = mAT.sendCommandGetResponse("AT+COPS=?\r", "+COPS:");
                }
                break;
            } catch (ModemErrorResult e) {
                if (e.response.equals("+CME ERROR: not found")) {
                    try { Thread.sleep(2000); } catch (InterruptedException ie) { }
                    continue;
                }
                throw new PhoneException(e);
            } catch (ATDriverError e) {
                throw new PhoneException(e);
            }
        }
        // Reached only when all four attempts gave "not found".
        if (retry == 4) {
            throw new PhoneException(9);
        }
        
        // The ROM override is applied to every entry before the scan rules, so the rules compare
        // and de-duplicate the overridden names.
        GSMOperatorRecord[] ops = parseOperatorList(list);
        applyROMTableOverrideToScan(ops);

        if (CONFIG_VOICESTREAM_STYLE_NETWORK_SCAN) {
            ops = applyVoiceStreamScanRules(ops, saveNumeric, saveAlphaLong,
                                            saveAlphaShort, saveLAC);
        }
        return ops;
    }
    
    /**
     * Called from EVENT_INIT_MODEM on the modem thread and by clients on any thread. After the
     * first success the cached value is returned without another command.
     */
    public String getIMEI()
    {
        if (mIMEI == null) {
            try {
                mIMEI = mAT.sendCommandGetNumericResponse("AT+CGSN\r");
            } catch (ATDriverError e) {
                // leave null
            }
        }
        return mIMEI;
    }
    
    public String getIMEISV()
    {
        return mIMEISV;
    }
    
    /**
     * May return null on the first call. The lookup is then queued on the modem thread, and a
     * later call sees the cached IMSI.
     */
    public String getSIMID()
    {
        if (mSIMID == null) {
            mModemAsync.getSIMID();
        }
        return mSIMID;
    }
    
    /**
     * An empty dialing number is reported as null, the same as a missing record.
     */
    public String getPrimaryPhoneNumber()
    {
        if (mPhoneNumber != null && mPhoneNumber.mDialingNumber.length() > 0) {
            return mPhoneNumber.mDialingNumber;
        }
        return null;
    }
        
    /**
     * Encoding failures are reported to the callback as PhoneException(9) at once. Otherwise the
     * write is queued and the callback is answered from EVENT_WRITE_SIMEFRECORD.
     */
    private final void setADNSIMRecord(GSMADNRecord adn, int dirID, int recordNumber,
                                       int recordMode, Event userCallback)
    {
        try {
            // recordNumber and recordMode fill writeSIMEFRecord's fileID and recordNum parameters
            // in that order. The callers here pass a file id and the value 1 in those places.
            byte[] bytes = adn.getAsEFRecord();
            mModemAsync.writeSIMEFRecord(dirID, recordNumber, recordMode, bytes, userCallback);
        } catch (Exception e) {
            if (userCallback != null) {
                userCallback.argument = new AsyncResult(userCallback.argument, null, 
                                                    new PhoneException(9));
                userCallback.sendToTarget();
            }
        }
    }
    
    /**
     * Every path answers the callback exactly once: PhoneException(3) when the record was never
     * loaded, success with no write when the filtered number is unchanged, otherwise the queued
     * write's outcome.
     */
    private final void updateADNPhoneNumber(GSMADNRecord adn, String newNumber, 
                                            int dirID, int recordNumber, int recordMode, 
                                            Event userCallback)
    {
        if (adn == null) {
            if (userCallback != null) {
                userCallback.argument = 
                    new AsyncResult(userCallback.argument, null, 
                                    new PhoneException(3));
                userCallback.sendToTarget();
            }
            return;
        }

        // Filtering happens before the comparison, so a number differing only in characters the
        // filter removes counts as unchanged.
        newNumber = PhoneUtils.filterStringForDial(newNumber);
        
        if (StringUtils.equalsHandleNulls(adn.mDialingNumber, newNumber)) {
            if (userCallback != null) {
                userCallback.argument = new AsyncResult(userCallback.argument, null, null);
                userCallback.sendToTarget();
            }
            return;
        }
        
        // The write goes from a copy, so the cached record changes only after the SIM write
        // succeeds and EVENT_WRITE_SIMEFRECORD reparses the bytes.
        GSMADNRecord newADN = new GSMADNRecord(adn);
        newADN.mDialingNumber = newNumber;
        setADNSIMRecord(newADN, dirID, recordNumber, recordMode, userCallback);
    }
    
    /**
     * The identifiers match those loadMSISDN reads, so the cache refresh in
     * EVENT_WRITE_SIMEFRECORD applies to this write.
     */
    public void setPrimaryPhoneNumber(String newNumber, Event userCallback)
    {
        updateADNPhoneNumber(mPhoneNumber, newNumber, 
                             32528, 28480, 1, userCallback);
    }
    
    public String getPrimaryPhoneNumberAlphaTag()
    {
        // return the alpha name for that file
        return (mPhoneNumber != null ? mPhoneNumber.mAlphaTag : null); 
    }
    
    public String getVoiceMailboxNumber()
    {
        if (mVMPhoneNumber != null && mVMPhoneNumber.mDialingNumber.length() > 0) {
            return mVMPhoneNumber.mDialingNumber;
        }
        return null;
    }
    
    /**
     * The identifiers match loadVMPhoneNumber, so mVMPhoneNumber is refreshed after a successful
     * write.
     */
    public void setVoiceMailNumber(String newNumber, Event userCallback)
    {
        updateADNPhoneNumber(mVMPhoneNumber, newNumber, 
                             32544, 28439, 1, userCallback);
    }

    public String getVoiceMailNumberAlphaTag()
    {
        // return the alpha name for that file
        return (mVMPhoneNumber != null ? mVMPhoneNumber.mAlphaTag : null); 
    }
    
    /**
     * Both come from the SIM record cache and are null until the loader has read them. mSPNShort
     * is only ever cleared in the shown code.
     */
    public String getSPN()
    {
        return mSPN;
    }
    
    public String getSPNShort()
    {
        return mSPNShort;
    }
    
    public boolean getForwardUnconditionalFlag()
    {
        // low nibble 0xA means on, 0x5 means off
        if (mCallForwardFlags != null && mCallForwardFlags.length > 0 && 
            ((mCallForwardFlags[0] & 0x0F) == 10)) 
        {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The high nibble is kept and only the low nibble is rewritten. For example, byte 0x35 with
     * newFlag true becomes 0x3A. The cache changes at once and the write to the SIM is queued.
     */
    public void setForwardUnconditionalFlag(boolean newFlag)
    {
        // low nibble 0xA means on, 0x5 means off
        if (mCallForwardFlags != null && mCallForwardFlags.length > 0 &&
            (mCallForwardFlags[0] & 0xF) == (newFlag ? 10 : 5))
        {
            // bail if there is no actual change.
            return;
        }
            
        // With no cached file, a one-byte array is created, so the write covers only byte 0.
        if (mCallForwardFlags == null || mCallForwardFlags.length == 0) {
            mCallForwardFlags = new byte[1];
        }
        
        mCallForwardFlags[0] = (byte)((mCallForwardFlags[0] & 0xF0) | (newFlag ? 10 : 5));
        
        mModemAsync.writeSIMEFTransparent(32544, 28435, mCallForwardFlags);
    }
    
    /**
     * Same encoding as the forward flag: only a low nibble of 0xA counts as set.
     */
    public boolean getMessageWaitingFlag()
    {
        // low nibble 0xA means on, 0x5 means off
        if (mMessageWaitingFlags != null && mMessageWaitingFlags.length > 0 && 
            ((mMessageWaitingFlags[0] & 0x0F) == 10)) 
        {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Same read-modify-write as setForwardUnconditionalFlag, applied to the message-waiting file.
     */
    public void setMessageWaitingFlag(boolean newFlag)
    {
        // low nibble 0xA means on, 0x5 means off
        if (mMessageWaitingFlags != null && mMessageWaitingFlags.length > 0 &&
            (mMessageWaitingFlags[0] & 0xF) == (newFlag ? 10 : 5))
        {
            // bail if there is no actual change.
            return;
        }
            
        if (mMessageWaitingFlags == null || mMessageWaitingFlags.length == 0) {
            mMessageWaitingFlags = new byte[1];
        }
        
        mMessageWaitingFlags[0] = (byte)((mMessageWaitingFlags[0] & 0xF0) | (newFlag ? 10 : 5));
        
        mModemAsync.writeSIMEFTransparent(32544, 28433, mMessageWaitingFlags);
    }

    /**
     * The flag is read when EVENT_UPDATE_POLL_TIME rebuilds the timer on the modem thread.
     */
    public void setPollFast(boolean pollFrequently)
    {
        // switch between fast and normal status polling
        mPollFrequently = pollFrequently;
        mModemAsync.updatePollTime(); 
    }

    /**
     * One of 0, 64, 128, 192 or 256, as mapped from RSSI in pollSignalStrength.
     */
    public int getSignalStrength() 
    { 
        return mLastSignalStrength; 
    }
    
    /**
     * Raw +CSQ rssi; -1 until the first successful poll, and 99 when the radio cannot tell.
     */
    public int getSignalStrength_ASU()
    {
        return mRSSI;
    }
    
    /**
     * REG_STATUS_RADIO_OFF overrides the cached status while the radio is disabled, and the cache
     * is left untouched.
     */
    public int getRegistrationStatus() 
    { 
        return (Hardware.isRadioEnabled() ? mRegistrationStatus : REG_STATUS_RADIO_OFF);
    }
    
    public boolean isGPRSAttached() 
    { 
        return Hardware.isRadioEnabled() ? mGprsAttached : false; 
    }

    public boolean isRegisteredToNetwork()
    {
        return (Hardware.isRadioEnabled() ?
                (mRegistrationStatus == REG_STATUS_REGISTERED_HOME ||
                 mRegistrationStatus == REG_STATUS_REGISTERED_ROAM) : false);
    }

    public boolean isRoaming()
    {
        return (Hardware.isRadioEnabled() ? !mInHomePLMN : false);
    }
    
    /**
     * Returns 0 when the radio is disabled, 1 when the driver reports it working, and 2 otherwise.
     */
    public int getRadioStatus()
    {
        if (!Hardware.isRadioEnabled()) return 0;
        if (mAT.isRadioFunctioning()) return 1;
        return 2;
    }
    
    /**
     * The checks run in priority order: 0 radio off, 2 invalid APN, 1 not in home PLMN (including
     * unregistered), 3 home.
     */
    public int getDataStatus()
    {
        if (!Hardware.isRadioEnabled()) return 0;
        if (mInvalidAPN) return 2;
        if (!mInHomePLMN) return 1;
        return 3;
    }
    
    public void dataRoamingChanged()
    {
        // re-evaluate data enabling for the roaming state
        onRegStateChanged();
    }
    
    /**
     * Data is switched off first and the invalid-APN block is cleared, so onRegStateChanged can
     * decide afresh whether to turn data back on.
     */
    public void apnChanged()
    {
        Hardware.enableRadioData(false);
        mInvalidAPN = false;
        Service.clearConnectionErrorOfType(19);
        onRegStateChanged();
    }
    
    /**
     * Builds the version from the text inside the first '(' and last ')' of the radio version. For
     * example, "X(1.400.5)" gives mPubMajor (1 << 16) | 400 and mPubMinor 5. The result is cached
     * until getRadioVersionFromRadio clears it.
     */
    public ComponentVersion getRadioComponentVersion()
    {
        // Only a parsed version is cached. A failed parse returns null and is tried again on the
        // next call.
        if (mComponentVersion != null) return mComponentVersion;
        
        int major0 = -1,major1 = -1,major2 = -1;
        String v = getRadioVersion();
        if (v == null) return null;
        // the version triple is read from inside the parentheses
        int pos1 = v.indexOf('(');
        // If a parenthesis is missing, substring throws and the version counts as unparsed.
        int pos2 = v.lastIndexOf(')');
        try {
            v = v.substring(pos1 + 1, pos2);
        } catch (StringIndexOutOfBoundsException e) {
            v = null;
        }
        if (v != null) {
            try {
                // Exactly three dot-separated integers are needed; a missing or non-numeric part
                // resets all three to -1.
                StringTokenizer st = new StringTokenizer(v, ".");
                major0 = Integer.parseInt(st.nextToken());
                major1 = Integer.parseInt(st.nextToken());
                major2 = Integer.parseInt(st.nextToken());
            } catch (Exception e) {
                major0 = major1 = major2 = -1;
            }
        }
        
        if (major0 == -1) return null;
        mComponentVersion = new ComponentVersion("radio");
        mComponentVersion.mOrigin = "Dress Barn";
        mComponentVersion.mPubFlags = 0;
        mComponentVersion.mPubPartner = 0;
        mComponentVersion.mPubMajor = (major0 << 16) | major1;
        mComponentVersion.mPubMinor = major2;
        
        return mComponentVersion;
    }
    
    /**
     * The flags are only stored here; isOffHook and isOffHookOrRinging read them.
     */
    public void voiceStatusChanged(boolean ringing, boolean offhook)
    {
        mRinging = ringing;
        mOffHook = offhook;
    }
    
    public Listener getPhoneListener()
    {
        return mModemAsync;
    }

    /**
     * +SIMCH=0 is sent without waiting, and a status refresh is queued behind it on the modem
     * thread.
     */
    public void onSIMRemoved()
    {
        mAT.sendCommandAsync("AT+SIMCH=0\r", null);
        mModemAsync.getSIMStatus();
    }
    
    /**
     * Never blocks on the radio. 26 is returned when no SIM is present, otherwise the cached
     * value. An unknown (0) or initializing (20) status also queues a refresh, so a later call can
     * see the new value.
     */
    public int getSIMStatus()
    {
        // return the cached value; refresh it asynchronously when unknown.
        
        if (!Hardware.isSIMPresent()) return 26; 
        
        if (1 == mCachedStatus) {
            return 1;
        }
        
        if (20 == mCachedStatus ||
            0 == mCachedStatus)
        {
            mModemAsync.getSIMStatus();
        }
        
        return mCachedStatus;
    }
    
    /**
     * Answers at once from the cache when it can. For unknown or initializing status, the callback
     * is handed to the modem thread, which fills data after a fresh query.
     */
    public void getSIMStatus(Event userCallback)
    {
        if (!Hardware.isSIMPresent()) {
            userCallback.data = 26;
            userCallback.sendToTarget();
            return;
        }

        if (1 == mCachedStatus) {
            userCallback.data = 1;
            userCallback.sendToTarget();
            return;
        }
        
        if (20 == mCachedStatus ||
            0 == mCachedStatus)
        {
            // status not known yet; query it on the modem thread
            mModemAsync.getSIMStatus(userCallback);
            return;
        }
        
        userCallback.data = mCachedStatus;
        userCallback.sendToTarget();
    }
    
    /**
     * Each service uses two bits, four services per byte. For example, service 5 reads byte 1
     * shifted right by 2. Callers catch the out-of-range index for numbers beyond the table.
     */
    private final byte getSSTBits(int serviceNumber)
    {
        int n = serviceNumber >> 2;
        int bitfield = mSST[n] >> ((serviceNumber & 0x3) << 1);
        bitfield &= 3;
        return (byte)bitfield;
    }
    
    /**
     * Allocated means the low bit of the service's pair is set.
     */
    public boolean isSIMServiceAllocated(int serviceNumber)
    {
        if (mSST != null) {
            try {
                int bitfield = getSSTBits(serviceNumber);
                return (bitfield & 0x1) != 0;
            } catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        }
        return false;
    }
    
    /**
     * Activated requires both bits of the pair, so bits 0b11 give true and 0b01 gives false.
     */
    public boolean isSIMServiceActivated(int serviceNumber)
    {
        if (mSST != null) {
            try {
                int bitfield = getSSTBits(serviceNumber);
                return (bitfield & 0x1) != 0 && (bitfield & 0x2) != 0;
            } catch (ArrayIndexOutOfBoundsException e) {
                return false;
            }
        }
        return false;
    }

    public boolean isPINEnabled()
    {
        return mIsPINEnabled;
    }
    
    /**
     * The result comes back through EVENT_ASYNC_SIMCOMMAND_DONE, which refreshes the status before
     * sending the caller's event.
     */
    public void unlock(String code, Event userCallback)
    {
        mAT.setNextCommandLongTimeout();
        mAT.sendCommandAsync("AT+CPIN=" + code + '\r', 
                             new Event(mModemAsync, EVENT_ASYNC_SIMCOMMAND_DONE, 
                                       0, 0, userCallback));
    }
    
    public void unlockPUK(String puk, String newPin, Event userCallback)
    {
        mAT.setNextCommandLongTimeout();
        mAT.sendCommandAsync("AT+CPIN=\"" + puk + "\",\"" + newPin + "\"\r", 
                             new Event(mModemAsync, EVENT_ASYNC_SIMCOMMAND_DONE,
                                       0, 0, userCallback));
    }

    /**
     * Synchronous form. The status is re-read in the finally block so the cache reflects the
     * outcome whether the command succeeded or threw.
     */
    public void unlockPUK(String puk, String newPin)
        throws PhoneException
    {
        try {
            // lock the AT channel during the entire procedure, which will
            // keep other threads from using the AT to interrupt it.
            synchronized (mAT) {
                mAT.setNextCommandLongTimeout();
                mAT.sendCommand("AT+CPIN=\"" + puk + "\",\"" + newPin + "\"\r");
            }
        } catch (ATDriverError e) {
            throw new PhoneException(e);
        } finally {
            // resynchronize our status state
            internalGetSIMStatus();
        }
    }
    
    /**
     * Uses the "SC" facility; changePIN2 below is identical except for "P2". The SIM status is
     * refreshed afterwards in either case.
     */
    public void changePIN(String oldPin, String newPin)
        throws PhoneException 
    {
         try {
            // lock the AT channel during the entire procedure, which will
            // keep other threads from using the AT to interrupt it.
            synchronized (mAT) {
                mAT.setNextCommandLongTimeout();
                mAT.sendCommand("AT+CPWD=\"SC\",\"" + oldPin + "\",\"" + newPin + "\"\r");
            }
        } catch (ATDriverError e) {
            throw new PhoneException(e);
        } finally {
            // resynchronize our status state
            internalGetSIMStatus();
        }
    }

    public void changePIN2(String oldPin, String newPin)
        throws PhoneException 
    {
         try {
            // lock the AT channel during the entire procedure, which will
            // keep other threads from using the AT to interrupt it.
            synchronized (mAT) {
                mAT.setNextCommandLongTimeout();
                mAT.sendCommand("AT+CPWD=\"P2\",\"" + oldPin + "\",\"" + newPin + "\"\r");
            }
        } catch (ATDriverError e) {
            throw new PhoneException(e);
        } finally {
            // resynchronize our status state
            internalGetSIMStatus();
        }
    }
    
    /**
     * A wrong PIN maps to PhoneException(0) so callers can tell it apart from other failures.
     */
    public void enableLock(boolean enabled, String pin)
        throws PhoneException
    {
        try {
            synchronized (mAT) {
                mAT.setNextCommandLongTimeout();
                mAT.sendCommand("AT+CLCK=\"SC\"," + (enabled ? "1," : "0,") + '"'+ pin + "\"\r");
            }
        } catch (ModemErrorResult e) {
            if (e.response.equals("+CME ERROR: incorrect password")) {
                throw new PhoneException(0);
            }
            throw new PhoneException(e);
        } catch (ATDriverError e) {
            throw new PhoneException(e);
        } finally {
            // resynchronize our status state
            int s = internalGetSIMStatus();
            
            // if the SIM went to PUK, reset the radio
            if (s == 3 && CONFIG_RESET_RADIO_ON_PUK_AFTER_PIN_ENABLE) {
                // Runs from the finally block after success or failure. Whenever the refreshed
                // status equals 3 (the "+CPIN: SIM PUK" mapping), the radio is switched off and
                // on.
                DEBUG.p("SIM went to PUK when trying to enable PIN: resetting radio due to bug #4171");
                Hardware.enableRadio(false);
                Hardware.enableRadio(true);
            }
        }
    }

    /**
     * The code is sent quoted; completion runs through EVENT_NETWORK_PERSONALIZATION_DONE, which
     * also removes the stored "NLC" on success.
     */
    public void disableNetPersonalization(String nlc, Event userCallback)
    {
        mAT.sendCommandAsync("AT+CLCK=\"PN\",0,\"" + nlc + "\"\r",          
                             new Event(mModemAsync, 
                                       EVENT_NETWORK_PERSONALIZATION_DONE,
                                       0, 0, userCallback));
    }
    
    /**
     * Formats mRSSI for debugging. Values 1..31 become -113 + 2 * rssi dBm, so rssi 10 shows "10
     * ASU (-93 dBm)".
     */
    public String debugGetSignalStrength()
    {
        String s;
        if (mRSSI < 0) {
            // not available or not known
            s = "(not avail)";
        } else if (mRSSI == 0) {
            s = "0 ASU ( <= -113dBm)";
        } else if (mRSSI > 31) {
            // unknown or not detectable
            s = mRSSI + " ASU (unknown)";
        } else {
            int dBm = (-113 + (mRSSI * 2));
            s = mRSSI + " ASU (" + dBm + " dBm)";
        }
        return s;
    }

    public String debugGetBitErrorRate()
    {
        String s;
        if (mBER < 0) {
            s = "(not avail)";
        } else if (mBER > 7) {
            s = mBER + " (unknown)";  // not available or not known
        } else if (mBER == 0) {
            s = "0 ( < 0.2%)";
        } else {
            // The shift gives tenths of a percent. For example, mBER 3 gives 8 and 16, shown as "3
            // (0.8%, 1.6%)".
            int lowPercent  = 1 << mBER;
            int highPercent = 2 << mBER;
            s = mBER + " (" + lowPercent / 10 + "." + lowPercent % 10 + "%, "
                    + highPercent / 10 + "." + highPercent % 10 + "%)";
        }
        return s;
    }

    public String debugGetGprsStatus()
    {
        return (mGprsAttached ? "Attached " : "Detached");
    }
    
    /**
     * Uses getRegistrationStatus, so a disabled radio shows "Radio Off" whatever the cached value.
     */
    public String debugGetRegStatus()
    {
        switch (getRegistrationStatus()) {
            case REG_STATUS_UNREGISTERED:
                return "Unregistered";
            case REG_STATUS_REGISTERED_HOME:
                return "Registered [h]";
            case REG_STATUS_SEARCHING:
                return "Searching";
            case REG_STATUS_DENIED:
                return "Denied";
            case REG_STATUS_UNKNOWN:
                return "Unknown";
            case REG_STATUS_REGISTERED_ROAM:
                return "Registered [r]";
            case REG_STATUS_GSMCALL_ACTIVE:
                return "Call Active";
            case REG_STATUS_LIMITED_SERVICE:
                return "Limited Service";
            case REG_STATUS_NO_CELL_AVAILABLE:
                return "No Cell";
            case REG_STATUS_RADIO_OFF:
                return "Radio Off";
            default:
                return mRegistrationStatus + "(unknown)";
        }
    }
    
    /**
     * Each call flips between deregistering (+COPS=2) and automatic selection (+COPS=0), with no
     * deregister-and-wait handshake.
     */
    public void debugToggleOutOfRange()
    {
        try {
            synchronized (mAT) {
                if (mOutOfRange) {
                    // go back in
                    mOutOfRange = false;
                    mAT.setNextCommandLongTimeout();
                    mAT.sendCommand("AT+COPS=0\r");
                } else {
                    // go out
                    mOutOfRange = true;
                    mAT.setNextCommandLongTimeout();
                    mAT.sendCommand("AT+COPS=2\r");
                }
            }
        } catch (ATDriverError e) {
            // do nothing
        }
    }
    
    /**
     * With the value gone, FPLMNHasPromptPeriodElapsed returns true, so the next check may prompt
     * again.
     */
    public void debugWipeLastFPLMNPromptTime()
    {
        mSettingsDB.remove(SETTINGS_DB_LAST_FPLMN_PROMPT_TIME);
        DEBUG.p("Last FPLMN Prompt Time Wiped");
    }
    
    public void debugShowLastFPLMNPromptTime()
    {
        try {
            danger.internal.Date prompt = new danger.internal.Date();
            prompt.setDangerTimeGMT(mSettingsDB.getIntValue(SETTINGS_DB_LAST_FPLMN_PROMPT_TIME));
            DEBUG.p("Last FPLMN Prompt occured on : " +
                    prompt.getDateString() +
                    ' ' + prompt.getTimeString() + " GMT");
        } catch (SettingsDBException e) {
            DEBUG.p("Last FPLMN Prompt Time Unset");
        }
    }

    /**
     * Channel states other than 0, 1, 2 and 4 print no channel line.
     */
    public void dumpStates()
    {
        NETDEBUG.p("+------  SystemPhone States  -----+");
        switch (mAT.mState) {
            case 2:
                NETDEBUG.p("AT Channel: no radio");
                break;
            case 0:
                NETDEBUG.p("AT Channel: opening");
                break;
            case 1:
                NETDEBUG.p("AT Channel: available/initializing");
                break;
            case 4:
                NETDEBUG.p("AT Channel: initialized");
                break;
        }
        NETDEBUG.p("Registration: " + debugGetRegStatus() +
                    " \"" + mOperatorAlphaLong + "\" " +
                  mOperatorNumeric + " " + mLAC);

        NETDEBUG.p("IMEI: " + mIMEI + ((mIMEISV == null) ? "" : " (sv:"+mIMEISV+")"));
        NETDEBUG.p("IMSI: " + mSIMID);
        NETDEBUG.p("Effective Roaming Status: " + (mInHomePLMN ? "home" : "roam"));
        NETDEBUG.p("Data Roam: " + (Settings.isDataRoamingEnabled() ? 
                                        "data always on" : "data off on roam"));
        
        
        NETDEBUG.p("Signal:" + debugGetSignalStrength());
        NETDEBUG.p("Bit Error Rate:" + debugGetBitErrorRate());
        NETDEBUG.p("Registered:" + (isRegisteredToNetwork() ? "yes" : "no"));
        NETDEBUG.p("GPRS: " + (mGprsAttached ? "attached" : "detached"));

        NETDEBUG.p("Radio Version: " + mRadioVersion);
        NETDEBUG.p("");
    }
    
    
    // *******************************************************************************
    // implementation
    //
    void hackPostNOCARRIERToUnsolicitedChannel()
    {
        // simulate an unsolicited NO CARRIER
        mModemAsync.sendEvent(new Event(mModemAsync, EVENT_UNSOLICITED_RESPONSE,
                                        0, 0, "NO CARRIER"));
    }
    
    /**
     * Refreshes the PIN-enabled flag and mCachedStatus from the radio. On a change it posts a
     * SIM-record load attempt when the new status is 1 and notifies NetworkStatus on any change.
     * The new status is returned.
     */
    private final int internalGetSIMStatus()
    {
        int prevStatus = mCachedStatus;
        
        // check whether the PIN lock is enabled
        try {
            // A failed or malformed +CLCK reply leaves mIsPINEnabled as it was.
            String resp = mAT.sendCommandGetResponse("AT+CLCK=\"SC\",2\r", "+CLCK:");
            Vector v = ATDriver.parseResponseLine("i", resp);
            mIsPINEnabled = (1 == ((Integer)v.elementAt(0)).intValue());
        } catch (ATDriverError e) {
            //  leave alone
        } catch (ArrayIndexOutOfBoundsException ioe) { 
            // Do nothing
        }

        // The absence of a SIM is taken from Hardware, and no +CPIN? is sent in that case.
        if (!Hardware.isSIMPresent()) {
            mCachedStatus = 26;
            // fall through to check for events
        } else {
            // See if there is a current PIN required...
            try {
                // Responses are matched exactly. For example, "+CPIN: SIM PIN" becomes 2, and
                // unrecognized text becomes 0 so that callers refresh again later.
                String s = mAT.sendCommandGetResponse("AT+CPIN?\r", "+CPIN:");
                if (s.equals("+CPIN: READY")) {
                    mCachedStatus = 1;
                } else if (s.equals("+CPIN: SIM NOT INSERTED")) {
                    mCachedStatus = 20;
                } else if (s.equals("+CPIN: SIM INITIALIZING")) {
                    mCachedStatus = 20;
                } else if (s.equals("+CPIN: SIM PIN")) {
                    mCachedStatus = 2;
                } else if (s.equals("+CPIN: SIM PUK")) {
                    mCachedStatus = 3;
                } else if (s.equals("+CPIN: PH-SIM PIN")) {
                    mCachedStatus = 4;
                } else if (s.equals("+CPIN: PH-FSIM PIN")) {
                    mCachedStatus = 5;
                } else if (s.equals("+CPIN: PH-FSIM PUK")) {
                    mCachedStatus = 6;
                } else if (s.equals("+CPIN: SIM PIN2")) {
                    mCachedStatus = 7;
                } else if (s.equals("+CPIN: SIM PUK2")) {
                    mCachedStatus = 8;
                } else if (s.equals("+CPIN: PH-NET PIN")) {
                    mCachedStatus = 9;
                } else if (s.equals("+CPIN: PH-NET PUK")) {
                    mCachedStatus = 10;
                } else if (s.equals("+CPIN: PH-NETSUB PIN")) {
                    mCachedStatus = 11;
                } else if (s.equals("+CPIN: PH-NETSUB PUK")) {
                    mCachedStatus = 12;
                } else if (s.equals("+CPIN: PH-SP PIN")) {
                    mCachedStatus = 13;
                } else if (s.equals("+CPIN: PH-SP PUK")) {
                    mCachedStatus = 14;
                } else if (s.equals("+CPIN: PH-CORP PIN")) {
                    mCachedStatus = 15;
                } else if (s.equals("+CPIN: PH-CORP PUK")) {
                    mCachedStatus = 16;
                } else if (s.equals("+CPIN: INVALID SIM")) {
                    mCachedStatus = 25;
                } else {
                    DEBUG.p("Error: unrecognized CPIN response: " + s);
                    mCachedStatus = 0;
                }
            } catch (ModemErrorResult e) {
                // treat as still initializing
                mCachedStatus = 20;
            } catch (ATDriverError e) {
                // Driver error codes 0 and 1 are recorded as unknown (0); all others as
                // initializing (20).
                if (e.mCode == 1 || e.mCode == 0)
                {
                    // status unknown; try again later
                    mCachedStatus = 0;
                } else {
                    // the SIM might be initializing
                    mCachedStatus = 20;
                }
            }
        }
        
        // check to see if there is a state change, and if so, 
        // post to both the system and NetworkStatusListeners
        if (prevStatus != mCachedStatus) {
            // Loading is triggered only on the change to 1, so repeated READY reads do not start
            // new attempts. clearAllCachedSIMFiles resets the status to 0 so that a refresh
            // triggers it again.
            if (mCachedStatus == 1) {
                mModemAsync.sendEvent(new Event(EVENT_TRY_READ_SIMRECORDS));
                
            }
            
            // NetworkStatus.instance() may be null; the catch swallows that and any other failure
            // to notify.
            try {
                new Event(NetworkStatus.instance(), NetworkStatus.EVENT_SIMSTATUS).sendToTarget();
            } catch (Exception e) {
                // ignore
            }
        }
        return mCachedStatus;
    }
    
    /**
     * Replies of five characters or fewer are rejected and left uncached, so later calls query
     * again.
     */
    String internalGetSIMID()
    {
        if (mSIMID == null) {
            try {
                String s = mAT.sendCommandGetNumericResponse("AT+CIMI\r");
                if (s.length() <= 5) {
                    return null;
                }
                mSIMID = s;
            } catch (ATDriverError e) {
                return null;
            }
        }
        return mSIMID;
    }
    
    /**
     * Parses the first quoted field of the "+SV:" reply. A missing field leaves the value null.
     */
    private final String internalGetIMEISV()
    {
        if (mIMEISV == null) {
            try {
                String s = mAT.sendCommandGetResponse("AT+XSV?\r", "+SV:");
                Vector v = ATDriver.parseResponseLine("s", s);
                mIMEISV = (String)v.elementAt(0);
            } catch (ArrayIndexOutOfBoundsException e) {
                // unexpected return
            } catch (ATDriverError e) {
                // do nothing
            }
        }
        return mIMEISV;
    }
    
    
    /**
     * Tries three ways to identify the radio: a "Rev" reply to AT+CGMR, a "(4." reply, then ATI
     * naming the vendor followed by a "S/W" reply and AT$PKG. Each later way is tried only when
     * the one before threw.
     */
    private final String getRadioVersionFromRadio()
    {
        // The cached parse is dropped so that getRadioComponentVersion re-derives it from the
        // version read now.
        mComponentVersion = null;
        
        try {
            // The version is the second space-separated token. For example, "Rev ABC(1.400.5)
            // extra" gives "ABC(1.400.5)". A reply with no second token leaves the version and
            // vendor unchanged.
            String s = mAT.sendCommandGetResponse("AT+CGMR\r", "Rev");
            // the version is the first token after 'Rev'
            int i = 0;
            int l = s.length();
            for (i = 0; i < l; i++) {
                if (s.charAt(i) == ' ') break;
            }
            for (;i < l; i++) {
                if (s.charAt(i) != ' ') break;
            }
            if (i < l) {
                int tok = i;
                while (i < l) {
                    if (s.charAt(i) == ' ') break;
                    i++;
                }
                mRadioVersion = s.substring(tok, i);
                mRadioVendor = RADIO_VENDOR_INTEL;
            }
        } catch (ATDriverError e) {
            // In this form the whole reply follows the "Enfora " prefix, so a parenthesised triple
            // in it can still be parsed by getRadioComponentVersion.
            try {
                String s = mAT.sendCommandGetResponse("AT+CGMR\r", "(4.");
                mRadioVendor = RADIO_VENDOR_ENFORA;
                mRadioVersion = "Enfora " + s;
            } catch (ATDriverError ee) {
                try {
                    // identify the radio with ATI before asking for +CGMR
                    mAT.sendCommandGetResponse("ATI\r", "Enfora");
                    // The ATI reply only has to succeed as a check; its text is not used.
                    String s = mAT.sendCommandGetResponse("AT+CGMR\r", "S/W");
                    mRadioVendor = RADIO_VENDOR_ENFORA;
                    mRadioVersion = "Enfora " + s;
                    
                    s = mAT.sendCommandGetNumericResponse("AT$PKG\r");
                    mRadioVersion += " pkg " + s;
                } catch (ATDriverError eee) {
                    // do nothing
                }
            }
        }
        return (mRadioVersion != null ? mRadioVersion : "(unknown)");
    }
    
    /**
     * Walks a +COPS=? reply, reading one (mode,"long","short","numeric") group per '(' until a
     * group lacks the expected quote or digits. The trailing ranges such as (0-4) end the walk.
     * Groups with an empty numeric field are dropped.
     */
    private final static GSMOperatorRecord[] parseOperatorList(String s)
    {
        Vector v = new Vector();
        
        GSMOperatorRecord rec;
        
        int i = 0;
        int l = s.length();
        
        while (true) {
            // skip to the next opening bracket
            while (i < l) {
                if (s.charAt(i) ==  '(') break;
                i++;
            }
            
            int mode = 0;
            String alphaLong, alphaShort, numeric;
            
            // A missing '(' means the end of input and ends parsing with the records collected so
            // far.
            char ch = (i < l ? s.charAt(i++) : 0);
            if (ch != '(') {
                break;
            }
            
            int startPos = i;
            while (i < l && Character.isDigit(s.charAt(i)))
            {
                mode = (mode * 10) + (s.charAt(i) - '0');
                i++;
            }
            // A '(' not followed by digits also ends parsing.
            if (startPos == i) break;
            
            while (i < l && s.charAt(i) != ',') i++;
            
            // alpha string
            while (i < l && s.charAt(i) != '"') i++;
            // Each quoted field is located by skipping to the next comma, then to the next quote.
            // A missing quote ends parsing, so a truncated last group is dropped.
            ch = (i < l ? s.charAt(i++) : 0);
            if (ch != '"') break;
        
            // build string...
            StringBuffer sb = new StringBuffer();
            while (i < l && s.charAt(i) != '"') {
                sb.append(s.charAt(i));
                i++;
            }
            alphaLong = sb.toString();
            
            // skip the next comma
            while (i < l && s.charAt(i) != ',') i++;
            
            // alpha string
            while (i < l && s.charAt(i) != '"') i++;
            ch = (i < l ? s.charAt(i++) : 0);
            if (ch != '"') break;
            
            // build string...
            sb = new StringBuffer();
            while (i < l && s.charAt(i) != '"') {
                sb.append(s.charAt(i));
                i++;
            }
            alphaShort = sb.toString();
            
            while (i < l && s.charAt(i) != ',') i++;
            
            // numeric string
            while (i < l && s.charAt(i) != '"') i++;
            ch = (i < l ? s.charAt(i++) : 0);
            if (ch != '"') break;

            // build string...
            sb = new StringBuffer(7);
            // Only leading digits of the numeric field are kept, so a quoted value like "12345"
            // yields "12345".
            while (i < l && Character.isDigit(s.charAt(i))) {
                sb.append(s.charAt(i));
                i++;
            }
            numeric = sb.toString();
        
            // For example, ("3","","","54321") becomes a record named "54321" in both name fields
            // with mode 3.
            if (numeric.length() > 0) {
                // some networks report the alpha name as a number or not
                // at all; use the numeric code instead.
                if (stringIsAllIntegers(alphaLong) || alphaLong.length() == 0) {
                    alphaLong  = numeric;
                    alphaShort = numeric;
                }
                
                rec = new GSMOperatorRecord(alphaLong, alphaShort, numeric, mode);
                v.addElement(rec);
            }
        }
        
        GSMOperatorRecord[] list = new GSMOperatorRecord[v.size()];
        for (i = 0; i < list.length; i++) {
            list[i] = (GSMOperatorRecord)v.elementAt(i);
        }
        return list;
    }

    /**
     * Null or empty strings return false. Otherwise it returns true when the index returned after
     * parsing an integer from position 0 equals the length, as for "12345".
     */
    private final static boolean stringIsAllIntegers(String s)
    {
        if (s == null || s.length() == 0) return false;
        int[] v = StringUtils.toIntNextIndex(s, 0);
        return (v[1] == s.length());
    }
    
    /**
     * Must run on mThread. It re-reads +CREG? and +CGREG? (or %CGREG?) and feeds them through the
     * same handlers as unsolicited reports, so the solicited and unsolicited paths update the same
     * state.
     */
    private final void initCurrentOperator()
    {
        if (Thread.currentThread() != mThread) {
            DEBUG.p("WARN: SystemPhone.initCurrentOperator called from wrong thread");
        }
        
        try {
            String s = mAT.sendCommandGetResponse("AT+CREG?\r", "+CREG:");
            handleCREGResponse(s);
            onRegStateChanged();
        } catch (ATDriverError e) {
            // do nothing
        }

        try {
            String s;
            if (doesRadioSupportFeature(RADIO_FEATURE_EXTENDED_CGREGCOMMAND)) {
                s = mAT.sendCommandGetResponse("AT%CGREG?\r", "%CGREG:");
            } else {
                s = mAT.sendCommandGetResponse("AT+CGREG?\r", "+CGREG:");
            }
            handleCGREGResponse(s);
        } catch (ATDriverError e) {
            // see above
        }
    }
    
    /**
     * Applies only to radios with RADIO_FEATURE_BG7437_WORKAROUND. An alarm already pending is
     * left as is, so repeated "not registered" reports do not restart the 1200-second wait.
     */
    private final void activateRegistrationAlarm()
    {
        if (!doesRadioSupportFeature(RADIO_FEATURE_BG7437_WORKAROUND)) {
            return;
        }
        
        if (mRegistrationAlarm == null) {
            mRegistrationAlarm = new Alarm(REGISTRATION_ALARM_SECONDS,
                                           mModemAsync, DATA_ALARM_REGISTRATION, null);
            mRegistrationAlarm.activate();
        }
    }
    
    /**
     * Called on registration and when the alarm fires; a null alarm is a no-op.
     */
    private final void deactivateRegistrationAlarm()
    {
        if (!doesRadioSupportFeature(RADIO_FEATURE_BG7437_WORKAROUND)) {
            return;
        }
        
        if (mRegistrationAlarm != null) {
            mRegistrationAlarm.deactivate();
            mRegistrationAlarm = null;
        }
    }

    /**
     * Runs on the modem thread after EVENT_ALARM_EVENT. It logs to "ResetLog" and forces automatic
     * selection only when the radio is in automatic mode and still not registered.
     */
    private final void onRegistrationAlarm()
    {
        // after this expires, check to make sure we are still not registered; if so, 
        // reselect the operator automatically.
        if (!doesRadioSupportFeature(RADIO_FEATURE_BG7437_WORKAROUND)) {
            return; // saftey check
        }
        
        // Cleared first so a later "not registered" report can arm a fresh alarm.
        deactivateRegistrationAlarm();
        if (mOperatorSelectionAutomatic && !isRegisteredToNetwork()) {
            DEBUG.p("Invoking workaround for registration bug #7437");
            IPCMessage msg = new IPCMessage();
            msg.addItem("event", "bug-7437-alarm");
            Registrar.sendMessage("ResetLog", msg, null);
            
            try {
                selectOperatorAutomatic();
            } catch (PhoneException e) { }
        }
    }
    
    /**
     * Handles any non-registered +CREG status. It clears the operator names, refreshes the radio's
     * selection mode, arms the registration alarm, and after a searching→unregistered change
     * checks for the forbidden-network case and returns the radio to automatic mode if needed.
     */
    private final void onCREGNotRegistered(int prevRegistrationStatus)
    {
        // The names are cleared even when the report is then ignored below, so getters never show
        // a network the phone has left.
        mOperatorNumeric = null;
        mOperatorAlphaShort = null;
        mOperatorAlphaLong = null;
        
        // swallow the +CREG 0 caused by our own deregistration
        if (mRegistrationStatus == REG_STATUS_UNREGISTERED &&
            mIgnoreNextCREG0ForFPLMN)
        {
            mIgnoreNextCREG0ForFPLMN = false;
            return;
        }
        
        // Only the mode field of +COPS? is read here; a failure leaves mOperatorSelectionAutomatic
        // unchanged.
        try {
            String s = mAT.sendCommandGetResponse("AT+COPS?\r", "+COPS:");
            Vector v = ATDriver.parseResponseLine("i", s);
            int mode = ((Integer)v.elementAt(0)).intValue();
            mOperatorSelectionAutomatic = mode == 0;
        } catch (ATDriverError e) {
            // do nothing
        }

        // consider firing the automatic registration alarm
        activateRegistrationAlarm();
        
        // Only the change from searching to plain unregistered counts as "search ended without
        // service"; a report that stays unregistered does not rescan.
        if (mRegistrationStatus == REG_STATUS_UNREGISTERED &&
            prevRegistrationStatus == REG_STATUS_SEARCHING)
        {
            // searching ended without service: check whether only forbidden
            // networks are in range
            checkFPLMNPromptCase();

            // the radio should be in automatic mode unless the user asked
            // for manual selection
            if (!mOperatorSelectionAutomatic && !mUserSpecifiedManualMode) {
                try {
                    DEBUG.p("Radio is in manual network select mode but we want to be in auto; switching....");
                    selectOperatorAutomatic();
                } catch (PhoneException e) { }
            }
        }
    }
       
    /**
     * Parses both +CREG forms into mRegistrationStatus, mLAC and the cell id, and tells
     * NetworkStatus whether the phone is registered. On registration it reads the operator names
     * and applies overrides in order: SIM name on home, ROM table, then EONS. It then publishes
     * cell info and cancels the registration alarm.
     */
    private final void handleCREGResponse(String s)
    {
        // The status before this report; onCREGNotRegistered uses it to spot the
        // searching→unregistered change.
        int prevRegistrationStatus = mRegistrationStatus;

        String lci;
        // A solicited reply parses to 2 or 4 fields (mode first). Any other count is re-parsed
        // without the mode, and a reply with no fields is ignored.
        Vector v = ATDriver.parseResponseLine("iiss", s);
        if (v.size() == 4 || v.size() == 2) {
            // +CREG: mode, state[, LAC, cell id]
            mLAC = (v.size() == 4 ? (String)v.elementAt(2) : null);
            lci = (v.size() == 4 ? (String)v.elementAt(3) : null);

            mRegistrationStatus = ((Integer)v.elementAt(1)).intValue();
        } else {
            // unsolicited form: state[, LAC, cell id]
            v = ATDriver.parseResponseLine("iss", s);
            if (v.size() == 0) return; // malformed; just ignore
            
            if (v.size() == 3) {
                lci = (String)v.elementAt(2);
            } else {
                lci = null;
            }
            
            if (v.size() >= 2) {
                mLAC = (String)v.elementAt(1);
            } else {
                mLAC = null;
            }
            
            mRegistrationStatus = ((Integer)v.elementAt(0)).intValue();
        }

        // Sent before the registered/not-registered split, so listeners hear about every report,
        // including the ones that end up ignored.
        NetworkStatus n = NetworkStatus.instance();
        if (n != null) {
            n.sendEvent(new Event(n, NetworkStatus.EVENT_RADIO_REGISTRATION,
                                  0, isRegisteredToNetwork() ? 1 : 0));
        }
        
        if (mRegistrationStatus != REG_STATUS_REGISTERED_HOME &&
            mRegistrationStatus != REG_STATUS_REGISTERED_ROAM)
        {
            // not registered
            onCREGNotRegistered(prevRegistrationStatus);
            return;
        }

        // Registration resets the forbidden-network handshake and prompt state, so a later loss of
        // service can prompt again.
        mIgnoreNextCREG0ForFPLMN = false;
        mHasShownFPLMNPrompt = false;
        SysApp.hideFPLMNOnlyPrompt();
            

        // +COPS=3,<format> sets the format the next +COPS? reports. The long and short names are
        // read in turn, and the numeric code is read last so that mOperatorNumeric and the
        // selection mode come from the same reply.
        try {
            // registered; get operator and mode
            mOperatorNumeric     = null;
            mOperatorAlphaShort  = null;
            mOperatorAlphaLong   = null;
            
            boolean weProvidedName = false;
            
            // mOpName is the SIM's CPHS operator name; use it on the home network.
            if (mOpName != null && mRegistrationStatus == REG_STATUS_REGISTERED_HOME) {
                mOperatorAlphaShort = null;
                mOperatorAlphaLong  = mOpName;
                weProvidedName = true;
            } else {
                // +COPS=3,1 selects the short alphanumeric format
                mAT.sendCommand("AT+COPS=3,1\r");
                s = mAT.sendCommandGetResponse("AT+COPS?\r", "+COPS:");
                v = ATDriver.parseResponseLine("iis", s);
                mOperatorAlphaShort  = (String)v.elementAt(2);
                
                // +COPS=3,0 selects the long alphanumeric format
                mAT.sendCommand("AT+COPS=3,0\r");
                s = mAT.sendCommandGetResponse("AT+COPS?\r", "+COPS:");
                v = ATDriver.parseResponseLine("iis", s);
                mOperatorAlphaLong   = (String)v.elementAt(2);
            }
            
            // +COPS=3,2 gets the numeric value out
            mAT.sendCommand("AT+COPS=3,2\r");
            // The mode from this reply also refreshes mOperatorSelectionAutomatic.
            s = mAT.sendCommandGetResponse("AT+COPS?\r", "+COPS:");
            v = ATDriver.parseResponseLine("iis", s);
            mOperatorNumeric     = (String)v.elementAt(2);
            // and check to see if we are in auto mode
            mOperatorSelectionAutomatic = ((Integer)v.elementAt(0)).intValue() == 0;

            // some networks report the alpha name as a number or not
            // at all; use the numeric code instead.
            if (stringIsAllIntegers(mOperatorAlphaLong) || mOperatorAlphaLong.length() == 0) {
                // For example, a long name "12345" or "" is replaced in both fields by the numeric
                // code.
                mOperatorAlphaLong = mOperatorAlphaShort = mOperatorNumeric;
            }
            
            // A name taken from the SIM's operator-name field is not passed through the ROM table.
            if (weProvidedName == false) {
                if (CONFIG_ROM_TABLE_OVERRIDE) {
                    mOperatorAlphaLong = mONSOverride.checkOverride(mOperatorNumeric,
                                                                    mOperatorAlphaLong);
                    mOperatorAlphaShort= mONSOverride.checkOverrideShort(mOperatorNumeric,
                                                                         mOperatorAlphaShort);
                }
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            return;
        } catch (ATDriverError e) {
            return;
        }
        
        // Cell info is published only when the network code, LAC and cell id are all known, which
        // the solicited two-field reply does not provide.
        if (mOperatorNumeric != null && mLAC != null && lci != null) {
            SysApp.setCellInfo(mOperatorNumeric, mLAC, lci);
        }

        // EONS names from the SIM, when available, replace whatever name the earlier steps chose.
        if (mLAC != null) {
            checkEONS(mOperatorNumeric, mLAC);
        }
            
        // we have registered to a network; cancel the re-registration alarm.
        deactivateRegistrationAlarm();
    }
    
    /**
     * Accepts stat alone or mode,stat; 1 and 5 count as attached. For example, "+CGREG: 1,5" sets
     * mGprsAttached. Hardware is told the new state on every report, and NetworkStatus when it
     * exists.
     */
    private final void handleCGREGResponse(String s)
    {
        NetworkStatus n = NetworkStatus.instance();
        
        int gprsRegistered;
        try {
            Vector v = ATDriver.parseResponseLine("ii", s);
            if (v.size() == 1) {
                // status only
                gprsRegistered = ((Integer)v.elementAt(0)).intValue();
            } else {
                // mode/status pair
                gprsRegistered = ((Integer)v.elementAt(1)).intValue();
            }

            mGprsAttached = (gprsRegistered == 1 ||
                             gprsRegistered == 5);
            Hardware.notifyRadioAttach(mGprsAttached);
            
            if (n != null) {
                n.sendEvent(new Event(n, NetworkStatus.EVENT_UPDATE_GPRS,
                                      0, mGprsAttached ? 1 : 0));
            }
        } catch (Exception e) {
            // ignore or malformed
        }
    }
    
    /**
     * Sets mInvalidAPN, which makes onRegStateChanged return early, so data stays disabled until
     * apnChanged clears the flag.
     */
    private final void handleInvalidAPN()
    {
        DEBUG.p("SystemPhone: I think the APN is invalid; disabling data");
        Hardware.enableRadioData(false);
        mInvalidAPN = true;
        Service.updateDataConnectionReady();
        
        // inform the user
        DEBUG.p("SystemPhone: Posting invalid APN dialog");
        NoServiceErrorHandler.AlertHandleError(19);
    }
    
    /**
     * Injects text as if it came from the modem, so it goes through the full unsolicited handling,
     * prefix listeners included.
     */
    public void debugPostUnsolicitedResponse(String s)
    {
        mModemAsync.sendEvent(new Event(mModemAsync, EVENT_UNSOLICITED_RESPONSE,
                                        0, 0, s));
    }
    
    /**
     * Handles a SIM refresh report whose first number is 1. Mode 0 drops all cached SIM data,
     * modes 1 and 2 drop only the listed files, and other modes drop nothing. For example, a
     * report listing files 28433 and 28439 clears the message-waiting flags and the voicemail
     * number.
     */
    private final void handleSTUDResponse(String s)
    {
        // Parsed first with three numbers only, to learn the file count, then parsed again with
        // one string field per file.
        Vector v = ATDriver.parseResponseLine("iii", s);
        try {
            int rem = ((Integer)v.elementAt(0)).intValue();
            if (rem != 1) return;
            
            // read the remainder of the report
            int mode = ((Integer)v.elementAt(1)).intValue();
            int nfiles = ((Integer)v.elementAt(2)).intValue();
            
            // parse the list of changed files
            int[] files = new int[nfiles];
            if (nfiles != 0) {
                // One "s" per file. The first three parsed fields are skipped when reading file
                // ids, which StringUtils.toInt converts to the ids clearCacheForSIM_EF switches
                // on.
                StringBuffer fmt = new StringBuffer();
                fmt.append("iii");
                for (int i = 0; i < nfiles; i++) {
                    fmt.append('s');
                }
                v = ATDriver.parseResponseLine(fmt.toString(), s);
                for (int i = 0; i < nfiles; i++) {
                    files[i] = StringUtils.toInt((String)v.elementAt(i + 3));
                }
            }

            // Both clearing paths reset mCachedStatus to 0, so the internalGetSIMStatus call below
            // sees a change to 1 and posts a new record load that refills only the null fields.
            if (mode == 0) {
                DEBUG.p("SystemPhone: Received SIM Refresh; reloading all SIM records");
                clearAllCachedSIMFiles();
                
            } else if (mode == 1 || mode == 2)
            {
                DEBUG.p("SystemPhone: Received SIM Refresh; reloading some SIM records: " + s);
                for (int i = 0; i < files.length; i++) {
                    clearCacheForSIM_EF(files[i]);
                    
                }
            }
            
            // now re-fill in whatever is missing
            internalGetSIMID();
            internalGetSIMStatus();
            
        } catch (ArrayIndexOutOfBoundsException e) {
            DEBUG.p("SystemPhone.handleSTUDResponse: parse error");
        }
    }
    
    /**
     * Same re-fill sequence as a full SIM refresh, but started by sending the refresh command to
     * the radio first; a failed command still clears and re-reads.
     */
    private final void initiateHandsetSIMRefresh()
    {
        try {
            mAT.sendCommand("AT+SIMRFR\r");
        } catch (ATDriverError e) {
        }
        
        // drop all cached SIM data
        clearAllCachedSIMFiles();
                
        // once this is done, re-fill in our cache.
        internalGetSIMID();
        internalGetSIMStatus();
    }
    
    /**
     * Reads +CSQ, stores raw rssi and ber, and maps rssi to the bar level. For example, rssi 13
     * gives 192 and 99 (unknown) counts as 0. NetworkStatus is told the new level on each
     * successful parse.
     */
    private final void pollSignalStrength()
    {
        // Map +CSQ <rssi>,<ber> to mLastSignalStrength.
        //  <rssi>:  0  -- <= -113 dBm
        //           1  -- -111 dBm
        //        2..30 -- -109 .. -53 dBm
        //          31  -- >= -51 dBm
        //          99  -- not known or not detectable
        //
        // <ber>:    0  -- Less than 0.2%
        //           1  -- 0.2% to 0.4%
        //           2  -- 0.4% to 0.8%
        //           3  -- 0.8% to 1.6%
        //           4  -- 1.6% to 3.2%
        //           5  -- 3.2% to 6.4%
        //           6  -- 6.4% to 12.8%
        //           7  -- >= 12.8%
        //          99  -- not known or not detectable
        try {
            NetworkStatus n = NetworkStatus.instance();
            String s;
            synchronized (mAT) {
                // Debug output is muted only for this frequent command. The inner finally
                // re-enables it while the lock is still held.
                mAT.squelchDebugMessages();
                try {
                    s = mAT.sendCommandGetResponse("AT+CSQ\r", "+CSQ:");
                } finally {
                    mAT.unsquelchDebugMessages();
                }
            }
            try {
                Vector v = ATDriver.parseResponseLine("ii", s);
                mRSSI = ((Integer)v.elementAt(0)).intValue();
                mBER = ((Integer)v.elementAt(1)).intValue();
                int rssi = (mRSSI == 99) ? 0 : mRSSI;
    
                // Thresholds: 15 and above is 256, 12-14 is 192, 9-11 is 128, 6-8 is 64, and
                // anything lower is 0.
                if (rssi >= 15) {
                    mLastSignalStrength = 256;
                } else if (rssi >= 12) {
                    mLastSignalStrength = 192;
                } else if (rssi >= 9)  {
                    mLastSignalStrength = 128;
                } else if (rssi >= 6)  {
                    mLastSignalStrength = 64;
                } else {
                    mLastSignalStrength = 0;
                }
                
                if (n != null) {
                    n.sendEvent(new Event(n, NetworkStatus.EVENT_SIGNAL_STRENGTH,
                                0, mLastSignalStrength));
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // weird response?
            }
        } catch (ATDriverError e) {
            // NO CARRIERs will also cause this
        }
    }
    
    /**
     * Returns null for a missing or unsupported name element, including a truncated record. Byte 0
     * is the header, byte 1 the length and byte 2 the coding/spare-bits octet, with 7-bit text
     * from byte 3.
     */
    String decodeL3NetworkName(byte[] data, int pos)
    {
        // see 24.008 section 10.5.3.5a "Network Name" information element;
        // only the GSM 7-bit coding is supported.
        try {
            // Only two header values are accepted; any other returns null.
            int header = ATDriver.unpackToInt(data, pos, 1);
            
            // full or short network name
            if (header != 0x43 && header != 0x45) return null;
    
            // coding scheme must be the GSM default alphabet
            int ext = ATDriver.unpackToInt(data, 2 + pos, 1);
            if ((ext & 0x70) != 0) return null;
            
            // The length counts the coding octet plus the text bytes, hence the -1 below.
            int nameLength = ATDriver.unpackToInt(data, 1 + pos, 1);
            
            // the low three bits give the spare bits in the last octet
            int padMask = ATDriver.unpackToInt(data, 2 + pos, 1);
            // Number of usable bits: text bytes times 8 minus the spare bits. For example, a
            // length of 8 with 0 spare bits gives 56 bits, or 8 characters, and with 7 spare bits
            // gives 49 bits, or 7 characters.
            int trend = (nameLength - 1) * 8 - (padMask & 0x7);

            return ATDriver.decode8BitTo7BitString(data, 3 + pos, 
                                                   trend / 7);
            
        } catch (ArrayIndexOutOfBoundsException e) {
            // truncated record
        }
        return null;
    }

    // check to see if the registered operator is one with an OPL/PNN mapping.  If so,
    // update the mOperatorAlpha{Short,Long} fields.
    private final void checkEONS(String mcc, String hexLAC)
    {
        // Nothing is done until the SIM records have finished loading, which is why
        // EVENT_SIMRECORDS_LOADED re-runs initCurrentOperator.
        if (!mSIMRecordsLoadingEnded || (mPNNs == null && mOPLs == null)) {
            return;
        }

        // The LAC arrives as hex text. For example, "0150" becomes 336 for the range check.
        int lac = ATDriver.unpackToInt(ATDriver.hexStringToByteArray(hexLAC, 0, 4),
                                       0, 2);

        // The first OPL entry whose code and LAC range match decides. A blank PNN entry returns
        // with the names unchanged, while an index past the PNN list moves on to the next OPL
        // entry.
        int sz = mOPLs.size();
        for (int i = 0; i < sz; i++) {
            OPLRecord or = (OPLRecord)mOPLs.elementAt(i);
            if (or.matches(mcc, lac)) {
                try {
                    // or.mPNNIndex is 1-based
                    PNNRecord pr = (PNNRecord)mPNNs.elementAt(or.mPNNIndex - 1);
                    if (pr != null) {
                        mOperatorAlphaLong  = pr.mNetName;
                        mOperatorAlphaShort = pr.mShortName;
                    }
                    return;
                } catch (ArrayIndexOutOfBoundsException e) {
                    // skip OPL records that point past the PNN list
                }
            }
        }
    }
    
    /**
     * Collects {long, short} pairs from every OPL entry for this network, whatever its LAC range,
     * in OPL order. Blank or out-of-range PNN references are skipped, and an empty vector means no
     * SIM names.
     */
    private final Vector EONSNamesForNetwork(String numeric)
    {
        Vector v = new Vector();
        if (!mSIMRecordsLoadingEnded || (mPNNs == null && mOPLs == null)) {
            return v;
        }

        int sz = mOPLs.size();
        for (int i = 0; i < sz; i++) {
            OPLRecord or = (OPLRecord)mOPLs.elementAt(i);
            // One network may appear several times with different PNN indices, which is how one
            // scan entry can become several list items.
            if (or.matches(numeric)) {
                try {
                    // or.mPNNIndex is 1-based
                    PNNRecord pr = (PNNRecord)mPNNs.elementAt(or.mPNNIndex - 1);
                    if (pr != null) v.addElement(new String[] {
                                                        pr.mNetName,
                                                        pr.mShortName} );
                } catch (ArrayIndexOutOfBoundsException e) {
                    // do nothing
                }
            }
        }
        return v;
    }
    
    /**
     * Builds the final scan list. The current network keeps the names saved before the scan, other
     * networks are expanded into their SIM EONS names or, failing that, named with the SIM
     * operator name when the IMSI starts with their code. Entries whose long name was already
     * added are dropped, keeping the first.
     */
    private final GSMOperatorRecord[] applyVoiceStreamScanRules(GSMOperatorRecord[] list,
                                                                String ourNumeric,
                                                                String longName,
                                                                String shortName,
                                                                String lac)
    {
        // ht holds the long names already added; only its keys are used.
        Vector v = new Vector();
        Hashtable ht = new Hashtable();
        
        Vector ons;

        // The current network keeps the names we are registered with; other
        // networks get their EONS names from the SIM if available.  Entries
        // with a long name already seen are dropped.
        for (int i = 0; i < list.length; i++) {
            // With ourNumeric null, as when scanForOperators found the saved names incomplete,
            // equals is false for every entry and all take the other path.
            if (list[i].mNumeric.equals(ourNumeric)) {
                list[i].mAlphaLong = longName;
                list[i].mAlphaShort = shortName;
                if (!ht.containsKey(list[i].mAlphaLong)) {
                    v.addElement(list[i]);
                    ht.put(longName, this);
                }
            } else {
                // For example, a network with two EONS names "A" and "B" produces two records with
                // the same numeric code and mode.
                ons = EONSNamesForNetwork(list[i].mNumeric);
                    
                // one scan entry can produce several list items, one per
                // matching EONS name.
                int onsSize = ons.size();
                // Each EONS name not yet seen becomes a new record; the original scan entry is not
                // added in this branch.
                if (onsSize != 0) {
                    for (int j = 0; j < onsSize; j++) {
                        String[] onsArr = (String[])ons.elementAt(j);
                        if (!ht.containsKey(onsArr[0])) {
                            
                            // construct with the long/short name
                            v.addElement(new GSMOperatorRecord(onsArr[0], onsArr[1], 
                                                             list[i].mNumeric,
                                                             list[i].mMode));
                            ht.put(onsArr[0], this);
                        }
                    }
                } else {
                    // no other name information: if our IMSI begins with the
                    // network code, use the SIM operator name.
                    if (mOpName != null && mSIMID != null && 
                        mSIMID.startsWith(list[i].mNumeric)) 
                    {
                        list[i].mAlphaLong = mOpName;
                        list[i].mAlphaShort = null;
                    }
                    // A scanned network whose long name equals one already added is dropped, so
                    // two codes showing the same name appear once.
                    if (!ht.containsKey(list[i].mAlphaLong)) {
                        v.addElement(list[i]);
                        
                        ht.put(list[i].mAlphaLong, this);
                    }
                }
            }
        }
        
        
        GSMOperatorRecord[] list2 = new GSMOperatorRecord[v.size()];
        for (int i = 0; i < list2.length; i++) list2[i] = (GSMOperatorRecord)v.elementAt(i);
        list = list2;
        return list;
    }

    /**
     * Decodes a 3-byte nibble-swapped BCD network code into 5 or 6 digits. For example, bytes
     * 0x21, 0xF3, 0x54 give "12345" because the high nibble of the middle byte is the 0xF filler.
     * A first byte of 0xFF returns null.
     */
    static String L3NetworkCodeToString(byte[] ba, int offset)
    {
        if (ba[offset] == (byte)0xFF) return null;
        
        StringBuffer sb = new StringBuffer(6);
        // The digits are read low nibble first: byte 0 gives the first two, byte 1's low nibble
        // the third, and byte 2 the fourth and fifth.
        sb.append((char)((ba[offset] & 0xF) + '0'));
        sb.append((char)((ba[offset] >> 4 & 0xF) + '0'));
        sb.append((char)((ba[offset + 1] & 0xF) + '0'));
        sb.append((char)((ba[offset + 2] & 0xF) + '0'));
        sb.append((char)((ba[offset + 2] >> 4 & 0xF) + '0'));
        // When present, this digit is appended last, so a code of six digits ends with the middle
        // byte's high nibble.
        if ((ba[offset + 1] >> 4 & 0xF) != 0xF) {
            // third MNC digit, unless it is the 0xF filler
            sb.append((char)((ba[offset + 1] >> 4 & 0xF) + '0'));
        }
        return sb.toString();
    }

    /**
     * Reads four 3-byte entries at offsets 0, 3, 6 and 9 of the SIM's forbidden-network file and
     * checks the scan list against them. A failed read gives null, meaning "no prompt".
     */
    private final String doesOperatorListContainOnlyFPLMNs(GSMOperatorRecord[] list)
    {
        byte[] padding;
        try {
            padding = mAT.readSIMEFTransparent(32544, 28539);
        } catch (ATDriverError e) {
            return null;
        }
        
        // the forbidden PLMN file holds four 3-byte entries
        String[] plmnCodes = new String[4];
        // Unused entries (first byte 0xFF) decode to null and never match.
        for (int i = 0; i < plmnCodes.length; i++) {
            plmnCodes[i] = L3NetworkCodeToString(padding, i * 3);
            DEBUG.p("FPLMN " +i+ ": " + (plmnCodes[i] == null ? "<none>" : plmnCodes[i]));
        }
        
        return internalDoesOperatorListContainOnlyFPLMNs(list, plmnCodes);
    }
    
    // returns a forbidden PLMN from the list if the list contains only
    // forbidden (3) and unknown (0) networks; otherwise returns null
    private final static String internalDoesOperatorListContainOnlyFPLMNs(GSMOperatorRecord[] list,
                                                                          String[] plmnCodes)
    {
        // For example, modes [0, 3] with the mode-3 entry's code on the list returns that code. A
        // list containing any mode other than 0 or 3 returns null, as does an empty list.
        String fplmnFound = null;
            
        int j;
        // The loop stops at the first entry whose mode is neither 3 nor 0. Only a full pass (j ==
        // list.length) lets a found code be returned.
        for (j = 0; j < list.length; j++) {
            // look for a forbidden network that is on the SIM's FPLMN list
            if (fplmnFound == null && list[j].mMode == 3) {
                for (int k = 0; k < plmnCodes.length; k++) {
                    if (plmnCodes[k] != null && plmnCodes[k].equals(list[j].mNumeric)) {
                        fplmnFound = list[j].mNumeric;
                        break;
                    }
                }
            }
                  
            // Modes 0 and 3 are passed over; any other mode means a network that can be used.
            if (list[j].mMode == 3 ||
                list[j].mMode == 0) continue;
            
            // found a usable network
            break;
        }

        // The code returned is the first forbidden entry in scan order that is on the SIM list.
        if (j == list.length && fplmnFound != null) {
            return fplmnFound;
        }
        return null;
    }
    
    /**
     * True when no prompt time is stored or when the stored time plus FPLMN_PROMPT_PERIOD_DAYS is
     * not after now. For example, a prompt six days ago returns false and one eight days ago
     * returns true.
     */
    private final boolean FPLMNHasPromptPeriodElapsed()
    {
        try {
            danger.internal.Date d = new danger.internal.Date();
            d.setDangerTimeGMT(mSettingsDB.getIntValue(SETTINGS_DB_LAST_FPLMN_PROMPT_TIME));
            d.addDays(FPLMN_PROMPT_PERIOD_DAYS);
            if (d.compareTo(new danger.internal.Date()) <= 0) return true;
        } catch (SettingsDBException e) {
            return true;
        }
        return false;
    }
    
    /**
     * Stored in the private SettingsDB as an int time in GMT, the same form
     * FPLMNHasPromptPeriodElapsed reads back.
     */
    private final void FPLMNUpdateLastPromptTime()
    {
        // write current time.
        mSettingsDB.setIntValue(SETTINGS_DB_LAST_FPLMN_PROMPT_TIME, 
                                (new danger.internal.Date()).getDangerTimeGMT());
    }

    /**
     * Runs on the modem thread when a search ends without service. It may block for a full
     * operator scan, and it shows the forbidden-only prompt only when every gate passes: not yet
     * shown, period elapsed, unregistered and in automatic mode.
     */
    private final void checkFPLMNPromptCase()
    {
        if (mHasShownFPLMNPrompt) {
            DEBUG.p("CheckFPLMNPromptCase: Not checking because prompt has been shown already");
            return;
        }

        // The period check comes before the scan so that the costly +COPS=? is skipped during the
        // quiet period.
        if (!FPLMNHasPromptPeriodElapsed()) {
            DEBUG.p("CheckFPLMNPromptCase: not checking; min time period not elapsed");
            return;
        }
        
        // only check while unregistered and in automatic selection mode
        if (getRegistrationStatus() == REG_STATUS_UNREGISTERED && 
            isOperatorSelectAutomatic())
        {
            // A scan where some other usable network appears hides any prompt still shown.
            try {
                GSMOperatorRecord[] list = scanForOperators();
                String fplmn = doesOperatorListContainOnlyFPLMNs(list);
                if (fplmn != null) {
                    // only forbidden networks are available; display the prompt
                    mHasShownFPLMNPrompt = true;
                    FPLMNUpdateLastPromptTime();
                    SysApp.showFPLMNOnlyPrompt(fplmn);
                } else {
                    SysApp.hideFPLMNOnlyPrompt();
                }
            } catch (PhoneException e) {
                // do not handle...
            } finally {
                // The scan may have deregistered the radio, so it is always put back into the
                // wanted selection mode afterwards, including when the scan throws.
                checkReregisterAfterCOPS();
            }
        }
    }
    
    // newType: 1 = headset, otherwise internal speaker
    private final void onHeadsetChanged(int newType)
    {
        // Holds the phone's lock, the same one as setSpeakerVolume, so routing and the stored
        // volumes change together. The speaker is set before the volume so that
        // setActiveSpeakerVolume applies the matching stored value.
        synchronized (this) {
            // Radios with RADIO_FEATURE_ENFORA_STYLE_SPEAKER_SELECTOR get the two $VIP commands;
            // all others get +SPEAKER. A failed command still records the speaker and sets the
            // volume.
            if (doesRadioSupportFeature(RADIO_FEATURE_ENFORA_STYLE_SPEAKER_SELECTOR)) {
                if (newType == 1) {
                    mActiveSpeaker  = 1;
                    try {
                        mAT.sendCommand("AT$VIP=10\r");
                        mAT.sendCommand("AT$VIP2=6\r");
                    } catch (ATDriverError e) {
                        // do nothing
                    }
                    setActiveSpeakerVolume(mHeadsetVol);
                } else {
                    mActiveSpeaker  = 0;
                    try {
                        mAT.sendCommand("AT$VIP=a\r");
                        mAT.sendCommand("AT$VIP2=0\r");
                    } catch (ATDriverError e) {
                        // do nothing
                    }
                    setActiveSpeakerVolume(mInternalVol);
                }
            } else {
                if (newType == 1) {
                    mActiveSpeaker  = 1;
                    try {
                        mAT.sendCommand("AT+SPEAKER=1\r");
                    } catch (ATDriverError e) {
                        // do nothing
                    }
                    setActiveSpeakerVolume(mHeadsetVol);
                } else {
                    mActiveSpeaker  = 0;
                    try {
                        mAT.sendCommand("AT+SPEAKER=0\r");
                    } catch (ATDriverError e) {
                        // do nothing
                    }
                    setActiveSpeakerVolume(mInternalVol);
                }
            }
        }
    }
    
    /**
     * Maps a stored volume onto the radio's +CLVL range by dropping it to a zero base and scaling
     * in sevenths. For example, range 1..8 and vol 5 send AT+CLVL=5, and range 0..5 with vol 5
     * gives step 714285, scaled 2857140 and AT+CLVL=2.
     */
    private final void setActiveSpeakerVolume(int vol)
    {
        int min, max;

        // The range is read on every call; if it cannot be parsed, 1..8 is assumed.
        try {
            String s = mAT.sendCommandGetResponse("AT+CLVL=?\r", "+CLVL");
            Vector v  = ATDriver.parseResponseLine("r", s);
            try {
                int[] vx = (int[])v.elementAt(0);
                min = vx[0];
                max = vx[1];
            } catch (Throwable e) {
                min = 1;
                max = 8;
            }
            
            // scale the volume onto the radio's range in 1/7 steps,
            // using millionths for rounding
            int step = (max - min) * 1000000 / 7;
            // Stored volumes start at 1 for this mapping, so volume 1 sends the radio's minimum.
            vol--;      // zero base for scaling

            int scaled = vol * step;
            int mod = scaled / 1000000;
            
            if (scaled % step > step / 2) {
                mod++;
            }
            
            // The level sent is min plus whole steps.
            mAT.sendCommand("AT+CLVL=" + (mod + min) + '\r');
        } catch (ATDriverError e) {
            // do nothing.
        }
    }
    
    /**
     * Treats the SIM as ready once +CPMS? shows a non-zero third field. A modem error, driver
     * error or short reply all count as not ready. Debug output is re-enabled in the finally block
     * on every path.
     */
    private final boolean isSIMReadyForIO()
    {
        // the SIM is ready for IO once +CPMS reports a non-zero storage size
        try {
            String s;
            synchronized (mAT) {
                mAT.squelchDebugMessages();
                s = mAT.sendCommandGetResponse("AT+CPMS?\r", "+CPMS:");
            }
            Vector v = ATDriver.parseResponseLine("sii", s);
            if (v.size() == 3 && ((Integer)v.elementAt(2)).intValue() != 0) {
                return true;
            }
        } catch (ModemErrorResult e) {
            // SIM not ready
        } catch (ATDriverError e) {
            // make a guess that the SIM isn't ready
        } finally {
            mAT.unsquelchDebugMessages();
        }
        return false;
        
    }
    
    /**
     * Called on SIM READY and on each retry timer. It either schedules another check in
     * SIM_READY_POLL_MSECS or starts exactly one loader thread.
     */
    private final void tryLoadSIMRecords()
    {
        // don't start a second load while one is in progress
        synchronized (this) {
            if (mSIMRecordsLoadingStarted) {
                return;
            }
        }
        
        // The +CPMS check runs outside the phone lock, so other synchronized methods are not held
        // up by the AT round trip.
        if (!isSIMReadyForIO()) {
            // One non-repeating timer is reused, and it is restarted on each failed check until
            // the SIM storage appears.
            if (mSIMReadyTimer == null) {
                mSIMReadyTimer = new Timer(SIM_READY_POLL_MSECS, false, mModemAsync,
                                           new TimerContext(TC_TRY_LOAD_SIMRECORDS));
            }
            mSIMReadyTimer.start();
            return;
        }
        
        DEBUG.p("SIM ready, starting to load SIM records");
        // Checked again under the lock because another call may have passed the first check while
        // this one was polling.
        synchronized (this) {
            if (mSIMRecordsLoadingStarted) return;
            mSIMRecordsLoadingStarted = true;
        }
    
        // load the records on a separate thread
        new SIMRecordLoader();
    }

    /**
     * Recomputes home/roaming and turns radio data on or off. The roaming event carries the
     * data-enabled state in what and the roaming flag in data. An unregistered state reports zeros
     * and leaves data as it is.
     */
    private final void onRegStateChanged()
    {
        NetworkStatus n = NetworkStatus.instance();            
        
        // once the invalid APN error has been posted, leave data disabled
        if (mInvalidAPN) return;
            
        // Any status other than registered home or roaming counts as unregistered, including
        // searching and denied.
        if (mRegistrationStatus != REG_STATUS_REGISTERED_HOME &&
            mRegistrationStatus != REG_STATUS_REGISTERED_ROAM) 
        {
            // not registered
            try {
                n.sendEvent(new Event(n, NetworkStatus.EVENT_ROAMING_STATUS,
                            0, 0));
            } catch (Exception e) {
                // ignore
            }
            
            mInHomePLMN = false;
            Service.clearConnectionErrorOfType(17);
            
        } else {
            // For example, a roaming registration to a code listed in the home PLMN setting counts
            // as home, so data is enabled regardless of the data roaming setting.
            mInHomePLMN = isHomePLMN();
            if (mInHomePLMN) {
                // always-on for home PLMN.
                DEBUG.p("ROAMING: (home) Data on!");
                Hardware.enableRadioData(true);
                Service.clearConnectionErrorOfType(17);
            } else {
                // roaming: data depends on the data roaming setting
                if (Settings.isDataRoamingEnabled()) {
                    DEBUG.p("ROAMING: Data enabled");
                    Hardware.enableRadioData(true);
                    Service.clearConnectionErrorOfType(17);
                } else {
                    // off
                    DEBUG.p("ROAMING: data off!");
                    Hardware.enableRadioData(false);
                }
            }
            // A missing NetworkStatus makes sendEvent throw inside the try, and that is swallowed.
            try {
                n.sendEvent(new Event(n, NetworkStatus.EVENT_ROAMING_STATUS,
                            Hardware.isRadioDataEnabled() ? 1 : 0,
                            mInHomePLMN ? 0 : 1));
            } catch (Exception e) {
                // ignore
            }
            
            Service.updateDataConnectionReady();
        }
        
    }
    
    // parses four hex digits into an int
    private final int hexShortToInt(String hex, int pos)
    {
        // For example, "0150" at pos 0 gives 336.
        return ATDriver.unpackToInt(ATDriver.hexStringToByteArray(hex, pos, 4), 0, 2);
    }
    
    /**
     * Home is decided in order: a home registration, then the configured home PLMN list ("ONS:"
     * names or "MCCMNC:" codes with LAC rules), or with no list, a match of the network name
     * against the SIM operator name.
     */
    boolean isHomePLMN()
    {
        // A registration reported as home needs no further check.
        if (mRegistrationStatus == REG_STATUS_REGISTERED_HOME) {
            return true;
        }
        
        // An empty or missing setting falls back to comparing names with mOpName.
        String s = Settings.getHomePLMN();
        if (s == null || s.length() == 0) {
            // no home PLMN list; compare against the SIM operator name
            if (mOpName == null || mOpName.length() <= 0) return false;
            return StringUtils.equalsHandleNulls(mOperatorAlphaLong, mOpName) ||
                   StringUtils.equalsHandleNulls(mOperatorAlphaShort, mOpName);
        }
        
        // the home PLMN list is either operator names or MCCMNC codes
        if (s.startsWith("ONS:")) {
            // The names after "ONS:" are split on ';' and matched exactly against the long name.
            // For example, "ONS:A;B" counts long name "B" as home, and running out of tokens ends
            // the search.
            if (mOperatorAlphaLong != null) {
                StringTokenizer st = new StringTokenizer(
                                            s.substring(4),
                                            ";");
                try {
                    while (!st.nextToken().equals(mOperatorAlphaLong)) { }
                    return true;
                } catch (NoSuchElementException e) {
                    // do nothing
                }
            }
        } else if (s.startsWith("MCCMNC:")) {
            // Both the code and the LAC must be known; otherwise the MCCMNC form never matches.
            if (mOperatorNumeric != null && mLAC != null) {
                // entries look like <mccmnc>*, <mccmnc>[LLLL] or <mccmnc>[LLLL-LLLL]
                int i = 0;
                // Searches each occurrence of the code in the string. For example,
                // "MCCMNC:12345[0100-01FF]" with LAC "0150" finds '[', reads 256 and 511 and
                // accepts 336, while "12345*" accepts any LAC.
                while ((i = s.indexOf(mOperatorNumeric, i)) >= 0) {
                    i += mOperatorNumeric.length();
                    try {
                        char ch = s.charAt(i);
                        if (ch == '*') {
                            // all LACs valid for this
                            return true;
                        }
                        if (ch == '[') {
                            int lac0, lac1;
        
                            // ranges are inclusive on both ends; LACs are four hex digits.
                            lac0 = hexShortToInt(s, i + 1);
                            // The registered LAC is read as four hex digits from the start of
                            // mLAC.
                            int regLACValue = hexShortToInt(mLAC, 0);
                            // A '-' right after the first four digits marks an inclusive range;
                            // otherwise the single LAC must match exactly.
                            if (s.charAt(i + 1 + 4) == '-') {
                                lac1 = hexShortToInt(s, i + 1 + 5);
                                if (regLACValue >= lac0 && regLACValue <= lac1) {
                                    return true;
                                }
                            } else {
                                if (lac0 == regLACValue) return true;
                            }
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // malformed string!
                        break;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Resets all per-session state on channel open and close. It keeps the IMEI, radio version,
     * volumes and selection-mode flags, which survive a radio reset.
     */
    private final void clearState()
    {
        clearAllCachedSIMFiles();
        
        mOperatorAlphaLong = null;
        mOperatorAlphaShort = null;
        mOperatorNumeric = null;
        mLAC = null;
        mMuteCount = 0;
        mRegistrationStatus = REG_STATUS_UNKNOWN;
        mLastSignalStrength = 0;
        mRSSI = -1;
        mBER = -1;
        mIsPINEnabled = false;
        mGprsAttached = false;
        mInvalidAPN = false;
        mOffHook = false;
        mRinging = false;
        mInHomePLMN = false;
        mHasShownFPLMNPrompt = false;
        mIgnoreNextCREG0ForFPLMN = false;
    }
    
    
    /**
     * Resetting mCachedStatus to 0 is what lets the next READY read count as a change and post a
     * new record load. The two loading flags are reset so a new SIMRecordLoader can start.
     */
    private final void clearAllCachedSIMFiles()
    {
        mCachedStatus = 0;
        mSIMRecordsLoadingStarted = false;
        mSIMRecordsLoadingEnded = false;
        mSIMID = null;
        mPNNs = null;
        mOPLs = null;
        mVMPhoneNumber = null;
        mPhoneNumber = null;
        mSPN = null;
        mSPNShort = null;
        mOpName = null;
        mCallForwardFlags = null;
        mMessageWaitingFlags = null;
        mSST = null;
    }
    
    /**
     * Like clearAllCachedSIMFiles but drops one file's cache. The status and loading flags are
     * always reset, so even an unlisted id leads to a reload pass that refills only fields that
     * are null.
     */
    private final void clearCacheForSIM_EF(int id)
    {
        // drop the cached data for one SIM file after a SIM refresh, and
        // mark the SIM records as needing a reload.
        mCachedStatus = 0;
        mSIMRecordsLoadingStarted = false;
        mSIMRecordsLoadingEnded = false;
            
        // The ids match the file ids the loaders read. The three name files share one case because
        // SPN and operator name are reloaded together by loadSPN.
        switch (id) {
            case 28423:
                mSIMID = null;
                break;
            
            case 28433:
                mMessageWaitingFlags = null;
                break;
                
            case 28439:
                mVMPhoneNumber = null;
                break;
                
            case 28480:
                mPhoneNumber = null;
                break;
                
            case 28435:
                mCallForwardFlags = null;
                break;
                
            case 28614:
                mOPLs = null;
                break;
            
            case 28613:
                mPNNs = null;
                break;
                
            case 28436:
            case 28486:
            case 28440:
                mSPN = null;
                mSPNShort = null;
                mOpName = null;
                break;
            
            case 28472:
                mSST = null;
                break;
        }
    }
    
    // GEM3501 and GEM3503 also match their CDA hybrid variants
    private final boolean checkRadioHWVersionIgnoreCDA(int hwversion, int format)
    {
        // For example, with format RADIO_XIRCOM_HW_GEM3501, hardware 65536 and 65536 + 6553600
        // both match. Other formats need an exact match.
        if (format == RADIO_XIRCOM_HW_GEM3501) {
            return (hwversion == (RADIO_XIRCOM_HW_GEM3501) ||
                    hwversion == (RADIO_XIRCOM_HW_GEM3501 + RADIO_XIRCOM_HW_CDA));
        } else if (format == RADIO_XIRCOM_HW_GEM3503) {
            return (hwversion == (RADIO_XIRCOM_HW_GEM3503) ||
                    hwversion == (RADIO_XIRCOM_HW_GEM3503 + RADIO_XIRCOM_HW_CDA));
        }
        return (hwversion == format);
    }
    
    /**
     * Reads the IMEISV and, for revision 400 of the two known hardware families, writes the
     * expected value when it differs. It then reads it again so mIMEISV holds what the radio now
     * reports.
     */
    private final void xircomCheckConfigIMEISV()
    {
        internalGetIMEISV();
        String desiredIMEISV = null;
        
        ComponentVersion v = getRadioComponentVersion();
        if (v == null) {
            DEBUG.p("ERROR: radio version not available when checking SV");
            return;
        }
        
        // The same hardware/revision split as doesRadioSupportFeature; other revisions leave the
        // IMEISV as it is.
        int hwversion = v.mPubMajor & RADIO_VERSION_MAJOR_HWMASK;
        int rev = v.mPubMajor & RADIO_VERSION_MAJOR_REV_MASK;
        if (checkRadioHWVersionIgnoreCDA(hwversion,RADIO_XIRCOM_HW_GEM3501) && rev == 400) {
            desiredIMEISV = "04";
        } else if (checkRadioHWVersionIgnoreCDA(hwversion,RADIO_XIRCOM_HW_GEM3503) && rev == 400) {
            desiredIMEISV = "02";
        }
        if (desiredIMEISV != null) {
            if (mIMEISV != null && mIMEISV.equals(desiredIMEISV)) {
                DEBUG.p("IMEISV is configured as expected");
            } else {
                // write the desired IMEISV to the radio.
                try {
                    mAT.sendCommand("AT+XSV=\"" + desiredIMEISV + "\",\"0000\"\r");
                    // Cleared so that the re-read below fetches the value the radio now holds.
                    mIMEISV = null;
                } catch (ModemErrorResult e) {
                    DEBUG.p("FAILED setting IMEISV!");
                } catch (ATDriverError e) {
                    // ignore
                }
            }
        }
        
        // now re-read it
        internalGetIMEISV();
    }
    
    /**
     * Applies the audio configuration only when the radio's current receive gain differs from the
     * expected one. The gain is 7988, 7999 or 8000 depending on Config.ENABLE_FTA_AUDIO and
     * RADIO_FEATURE_TINA_AUDIO, and the same value is written at 2,1 below, so a configured radio
     * is skipped on later starts.
     */
    private final void xircomGemOneShotInit()
    {
        // configure the radio's audio parameters once; they are saved on
        // the radio with +XSAUCFG.
        boolean sancho = Config.ENABLE_FTA_AUDIO();
        
        // GEM3503 (tina) radio
        boolean haveCallback = doesRadioSupportFeature(RADIO_FEATURE_TINA_AUDIO);
    
        // The gain is the value looked for in the +XAUQRY reply and also the value written, which
        // ties the check to the configuration it guards.
        int standardRxvGain;
        if (sancho && !haveCallback) {
            DEBUG.p("Build configured with FTA audio parameters for jet/turner");
            standardRxvGain = 7988;
        } else if (sancho && haveCallback) {
            DEBUG.p("Device should be configured with FTA audio parameters for tina");
            standardRxvGain = 7999;
            
            haveCallback = true;
        } else {
            DEBUG.p("Device should be configured with VoiceStream final audio parameters for jet/turner/tina");
            standardRxvGain = 8000;
        }

        // The whole check-and-write sequence holds the mAT lock, so no other command can slip in
        // between the configuration steps.
        synchronized (mAT) {
            try {
                DEBUG.p("Checking Gem filter values... (AT debug messages squelched)");
                mAT.squelchDebugMessages();
                // The number after the first '=' in the reply is compared with the gain. The early
                // return still runs the finally block that turns debug output back on.
                String s = mAT.sendCommandGetResponse("AT+XAUQRY=2\r", " voxGain=");
                try {
                    if (standardRxvGain == StringUtils.toInt(s, s.indexOf('=') + 1)) {
                        DEBUG.p("Gem filter values appear to be configured");
                        return;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // noop
                }

                DEBUG.p("Gem filter values uninitialized, setting...");
                // Any driver error part way through stops the remaining writes. The save command
                // at the end is then not sent, and the gain check fails again on the next start.
                mAT.sendCommand("AT+XAUCFG=0,0,65535\r");
                mAT.sendCommand("AT+XAUCFG=0,1,65535\r");
                mAT.sendCommand("AT+XAUCFG=1,0,65535\r");
                mAT.sendCommand("AT+XAUCFG=1,1,65535\r");
                
                if (sancho && !haveCallback) {
                    mAT.sendCommand("AT+XAUCFG=0,2,22000\r");
                } else if (sancho && haveCallback) {
                    mAT.sendCommand("AT+XAUCFG=0,2,8500\r");
                } else {
                    mAT.sendCommand("AT+XAUCFG=0,2,2000\r");
                }
    
                if (sancho && haveCallback) {
                    mAT.sendCommand("AT+XAUCFG=0,3,33,0,42,1,58,65452,155,47,306,6,359,483,781,64119,62899,8135,62899,64119,781,483,359,6,306,47,155,65452,58,1,42,0,33,0\r");
                } else {
                    mAT.sendCommand("AT+XAUCFG=0,3,75,79,155,221,257,210,552,840,770,65514,2246,1476,2410,62194,63187,16149,63187,62194,2410,1476,2246,65514,770,840,552,210,257,221,155,79,75,0\r");
                }
    
                mAT.sendCommand("AT+XAUCFG=1,2,2000\r");
                mAT.sendCommand("AT+XAUCFG=1,3,123,23,147,162,582,559,800,231,731,1064,2860,2771,1958,63450,60557,21970,60557,63450,1958,2771,2860,1064,731,231,800,559,582,162,147,23,123,0\r");
    
                mAT.sendCommand("AT+XAUCFG=2,1," + standardRxvGain + "\r");
                mAT.sendCommand("AT+XAUCFG=2,3,5\r");
                mAT.sendCommand("AT+XAUCFG=2,6,2\r");
                if (sancho && haveCallback) {
                    mAT.sendCommand("AT+XAUCFG=2,8,7\r");
                } else {
                    mAT.sendCommand("AT+XAUCFG=2,8,9\r");
                }
                mAT.sendCommand("AT+XAUCFG=2,9,1\r");
                mAT.sendCommand("AT+XAUCFG=2,2,0\r");
                mAT.sendCommand("AT+XAUCFG=2,4,0\r");
                mAT.sendCommand("AT+XAUCFG=2,5,0\r");
                mAT.sendCommand("AT+XAUCFG=2,7,0\r");
    
                mAT.sendCommand("AT+XAUCFG=3,1,0\r");
                mAT.sendCommand("AT+XAUCFG=3,2,0\r");
                mAT.sendCommand("AT+XAUCFG=3,3,0\r");
                mAT.sendCommand("AT+XAUCFG=3,3,12\r");
                mAT.sendCommand("AT+XAUCFG=3,9,1\r");
                mAT.sendCommand("AT+XAUCFG=3,6,2\r");
                mAT.sendCommand("AT+XAUCFG=3,8,9\r");
                mAT.sendCommand("AT+XAUCFG=3,4,0\r");
                mAT.sendCommand("AT+XAUCFG=3,5,0\r");
                mAT.sendCommand("AT+XAUCFG=3,7,0\r");
                
                if (sancho) {
                    mAT.sendCommand("AT+XAUCFG=4,0,31,21,20,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,11\r");
                } else {
                    mAT.sendCommand("AT+XAUCFG=4,0,31,21,20,19,18,17,16,14,14,13,11,11,8,9,8,6,6,4,4,2,2\r");
                }
                mAT.sendCommand("AT+XAUCFG=4,1,31,21,18,19,15,17,16,12,14,13,9,11,7,9,8,4,6,2,4,2,0\r");

                // save the audio configuration on the radio
                mAT.sendCommand("AT+XSAUCFG\r");
            } catch (ATDriverError e) {
                // ignore; this only affects audio quality.
            } finally {
                mAT.unsquelchDebugMessages();
            }
        }
    }
         
    private final void applyROMTableOverrideToScan(GSMOperatorRecord[] list)
    {
        for (int i = 0; i < list.length; i++) {
            // See if the ROM table overrides the operator names
            list[i].mAlphaLong = mONSOverride.checkOverride(list[i].mNumeric,
                                                            list[i].mAlphaLong);
            list[i].mAlphaShort = mONSOverride.checkOverrideShort(list[i].mNumeric,
                                                                  list[i].mAlphaShort);
        }
    }
    
    
    // *********** MANAGE THE USER SysAT REGISTRARS ******************
    public void registerForSysAT_OnChannelAvailable(Listener l, int what)
    {
        // Registration and the immediate send happen under one lock, matching
        // fire_SysAT_OnChannelAvailable, so a listener that registers while the channel is up is
        // notified at once as well as on later re-inits.
        synchronized (mSysAT_OnChannelAvailable_Listeners) {
            mSysAT_OnChannelAvailable_Listeners.addElement(new Event(l, what));
            if (mAT.isChannelAvailable()) {
                new Event(l, what).sendToTarget();
            }
        }
    }

    /**
     * Removes only the first entry for this listener.
     */
    public void unregisterForSysAT_OnChannelAvailable(Listener l)
    {
        synchronized (mSysAT_OnChannelAvailable_Listeners) {
            int sz = mSysAT_OnChannelAvailable_Listeners.size();
            for (int i = 0; i < sz; i++) {
                if (((Event)mSysAT_OnChannelAvailable_Listeners.elementAt(i)).getListener() == l) {
                    mSysAT_OnChannelAvailable_Listeners.removeElementAt(i);
                    break;
                }
            }
        }
    }
    
    /**
     * Called at the end of EVENT_INIT_MODEM, so listeners run after the AT settings, identities
     * and operator state are in place. Each stored template is copied before sending.
     */
    private final void fire_SysAT_OnChannelAvailable()
    {
        synchronized (mSysAT_OnChannelAvailable_Listeners) {
            int sz = mSysAT_OnChannelAvailable_Listeners.size();
            for (int i = 0; i < sz; i++) {
                new Event((Event)mSysAT_OnChannelAvailable_Listeners.elementAt(i)).sendToTarget();
            }
        }
    }
    
    /**
     * Unlike the available list, there is no immediate send; listeners hear only about later
     * channel closes.
     */
    public void registerForSysAT_OnChannelClose(Listener l, int what)
    {
        synchronized (mSysAT_OnChannelClose_Listeners) {
            mSysAT_OnChannelClose_Listeners.addElement(new Event(l, what));
        }
    }

    public void unregisterForSysAT_OnChannelClose(Listener l)
    {
        synchronized (mSysAT_OnChannelClose_Listeners) {
            int sz = mSysAT_OnChannelClose_Listeners.size();
            for (int i = 0; i < sz; i++) {
                if (((Event)mSysAT_OnChannelClose_Listeners.elementAt(i)).getListener() == l) {
                    mSysAT_OnChannelClose_Listeners.removeElementAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Called from SystemATDriver.onChannelClose after clearState and the registration update.
     */
    private final void fire_SysAT_OnChannelClose()
    {
        synchronized (mSysAT_OnChannelClose_Listeners) {
            int sz = mSysAT_OnChannelClose_Listeners.size();
            for (int i = 0; i < sz; i++) {
                new Event((Event)mSysAT_OnChannelClose_Listeners.elementAt(i)).sendToTarget();
            }
        }
    }
    
    /**
     * Callers sharing this driver can synchronize on it, as the methods here do, to keep
     * multi-command sequences intact.
     */
    public ATDriver getSysATDriver()
    {
        return mAT;
    }
    
    /**
     * Sets the starting values. mOperatorSelectionAutomatic starts true, so the radio is assumed
     * to be in automatic mode until a +COPS? reply says otherwise.
     */
    private final void initFields()
    {
        mOutOfRange = false;
        mPollFrequently = false;
        mIMEI = null;
        mIMEISV = null;
        mOperatorSelectionAutomatic = true;
        mUserSpecifiedManualMode = false;
        mRadioVersion = null;
        mRadioVendor = null;
        mOperatorAlphaLong = null;
        mOperatorAlphaShort = null;
        mOperatorNumeric = null;
        mLAC = null;
        mRegistrationStatus = REG_STATUS_UNKNOWN;
        mLastSignalStrength = 0;
        mRSSI = -1;
        mBER = -1;
        mCachedStatus = 0;
        mIsPINEnabled = false;
        mGprsAttached = false;
        mSIMID = null;
        mSIMRecordsLoadingStarted = false;
        mSIMRecordsLoadingEnded = false;
        mPNNs = null;
        mOPLs = null;
        mVMPhoneNumber = null;
        mPhoneNumber = null;
        mOpName = null;
        mSPN = null;
        mSPNShort = null;
        mCallForwardFlags = null;
        mMessageWaitingFlags = null;
        mSST = null;
    }
    
    /**
     * The Dispatcher is set to deliver to mModemAsync by default and runs on the thread stored in
     * mThread, which initCurrentOperator checks against.
     */
    private final void createModemAsync()
    {
        Dispatcher d = new Dispatcher();
        mModemAsync = new ModemAsync(this, d);
        d.setDefaultListener(mModemAsync);
        mThread = new Thread(d, "SystemPhone");
        mThread.start();
    }
    
    /**
     * Order matters: the fields and the modem thread exist before the AT driver is created,
     * because the driver's onChannelAvailable may post to mModemAsync and call clearState.
     */
    SystemPhone()
        throws ATDriverError
    {
        initFields();
        createModemAsync();

        // These lists are created after createModemAsync but before the drivers, whose callbacks
        // may reach them.
        mUnsolicitedListeners = new Vector();
        mSIMReadyEvents = new Vector();
        mSysAT_OnChannelAvailable_Listeners = new Vector();
        mSysAT_OnChannelClose_Listeners = new Vector();

        // Stored volumes are loaded before any speaker routing, so EVENT_INIT_MODEM applies them.
        mInternalVol = Settings.getIntValue(SETTING_INTERNAL_VOL,
                                            DEFAULT_INTERNAL_VOL);
        mHeadsetVol  = Settings.getIntValue(SETTING_HEADSET_VOL,
                                            DEFAULT_HEADSET_VOL);
                                            
        // A mic-jack status of 1 starts with the headset active; every other status uses the
        // internal speaker.
        switch (Hardware.getMicjackStatus()) {
            case 1: // headset plugged in
                mActiveSpeaker = 1;
                break;
            default:
                mActiveSpeaker = 0;
                break;
        }
            
        // AT channel exceptions are the only thing this throws
        mAT = new SystemATDriver(this);
        // SystemATDriver's ATDriverError is not caught here and propagates to the caller. The
        // settings store and override table are created after it.
        mSettingsDB = new danger.app.SettingsDB(SETTING_SDB_NAME);
        mONSOverride = new ONSOverride();
        
        // The unsolicited channel is optional. If it cannot be opened, unsolicited lines arriving
        // on the system channel go through the same dispatch.
        try {
            mUnsolicited = new UnsolicitedATDriver(this);
        } catch (ATDriverError e) {
            // no unsolicited channel available
            DEBUG.p("SystemPhone: Hmm, no Unsolicited channel--must be on the simulator");
        }
        
        // Headset events then reach ModemAsync.receiveEvent as Event.EVENT_HEADSET_STATUS.
        EventManager.registerForHeadsetStatusEvent(mModemAsync);
    }
}
