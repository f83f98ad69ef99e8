/*
 * Builds plain-text radio error reports and routes them either to the crash-log service or, after
 * an alert, to an outgoing mail message. receiveEvent is the entry point: network errors,
 * AT-driver timeouts and radio error conditions each read the current operator, LAC and CID under
 * SysApp's cell lock and build a report with the three-argument constructor, which fills mTitle
 * and mLog through buildReport. When the show_radio_resets setting is above zero, an alert's first
 * control posts a report event carrying that report back to this listener, which then mails it.
 * Reset notices also go to the ResetLog target.
 */
package danger.system;

import danger.SystemStrings;
import danger.app.ComponentVersion;
import danger.app.Event;
import danger.app.IPCMessage;
import danger.app.Listener;
import danger.app.Registrar;
import danger.app.ResourceDatabase;
import danger.app.ResourceIDs;
import danger.internal.StringResources;
import danger.io.Service;
import danger.io.ServiceObjects.CrashLog;
import danger.ui.AlertWindow;
import danger.util.DEBUG;
import danger.util.format.StringFormat;

class RadioBugReport
extends Listener
implements SystemStrings, ResourceIDs, StringResources
{
	/**
	 * Only the mail body starts with this prompt; the crash-log text built by sendCrashLog does
	 * not include it.
	 */
	private static final String MAIL_PREFIX =
		"Before sending this email, please summarize what you were doing preceding this error below:\n\n\n";

	/**
	 * Event types handled in receiveEvent; the two report events are posted by alert controls with
	 * the RadioBugReport as the event argument.
	 */
	public static final int EVENT_AT_DRIVER_TIME_OUT			= 2400;
	public static final int EVENT_NET_ERROR_REPORT				= 2550;
	public static final int EVENT_AT_TIMEOUT_ERROR_REPORT		= 2560;
	public static final int EVENT_RADIO_ERROR_CONDITION		= 2570;

	/**
	 * Read with a default of -1, so the alert path is taken only when the key holds a value of 1
	 * or more.
	 */
	static final String SHOW_RADIO_RESET_KEY = "show_radio_resets";							// Provisioning key.

	/**
	 * Both fields stay null under the no-argument constructor; only the three-argument constructor
	 * fills them.
	 */
	private String mTitle;
	private String mLog;

	/**
	 * Assembles mLog in a fixed order: date, call state, OS version, radio version, cell info,
	 * signal strength, then an error section if one is given, then the two log tails.
	 */
	private final void buildReport(String inCellInfo, String inError)
	{
		StringBuffer sb = new StringBuffer();

		// Defaults to one resource string and switches to another only while the phone is off hook
		// or ringing.
		String callState = Strings.get(-9803);
		if (Hardware.getPhoneInterface().isOffHookOrRinging())
			callState = Strings.get(-9188);

		// Each log tail is capped at 8192 bytes, and only the count actually returned is turned
		// into text.
		byte[] bcLog = new byte[8192];
		byte[] bcNvData = new byte[8192];

		int logByteCount = 0;
		int nvByteCount = 0;

		// Any failure is swallowed. If the first tail fails, both counts stay 0; if only the
		// second fails, the first log is still included.
		try
		{
			Log log = new Log(0);
			logByteCount = log.tail(bcLog, bcLog.length);

			log = new Log(121479);

			nvByteCount = log.tail(bcNvData, bcNvData.length);
		}
		catch (Throwable e)
		{
		}


		// Get the current OS component version
		String osVersion = "";
		// With no "OS" component found, the version line is left blank rather than omitted.
		ComponentVersion c = Registrar.findComponentVersionByName("OS");
		if (c != null)
			osVersion = new StringBuffer().append(c.getDescription()).append(" (build #").append(c.mBuildNumber).append(')').toString();

		sb.append(new StringBuffer().append(Strings.get(-9804)).append(Hardware.getDate()).append('\n').toString());
		sb.append(new StringBuffer().append(Strings.get(-9805)).append(callState).append('\n').toString());
		sb.append(new StringBuffer().append(Strings.get(-9806)).append(osVersion).append('\n').toString());
		sb.append(new StringBuffer().append(Strings.get(-9807)).append(Hardware.getPhoneInterface().getRadioVersion()).append('\n').toString());
		sb.append(new StringBuffer().append(Strings.get(-9808)).append(inCellInfo).append('\n').toString());
		sb.append(new StringBuffer().append(Strings.get(-9809)).append(Hardware.getPhoneInterface().debugGetSignalStrength()).append('\n').toString());

		// A null error leaves out the whole error section. Network-error reports pass null here;
		// AT-timeout reports pass the channel and command detail.
		if (inError != null)
			sb.append(new StringBuffer().append(Strings.get(-9810)).append('\n').append(inError).append('\n').toString());

		sb.append(Strings.get(-9811));
		// Bytes become characters with the platform default charset.
		sb.append(new String(bcLog, 0, logByteCount));
		sb.append("\n");

		sb.append(Strings.get(-9812));
		sb.append(new String(bcNvData, 0, nvByteCount));
		sb.append("\n");

		mLog = sb.toString();
	}

	//==========================================================

	public RadioBugReport() { }

	/**
	 * The arguments are reordered for buildReport: inCellInfo goes first, and inCmd becomes its
	 * error text.
	 */
	public RadioBugReport(String inTitle, String inCmd, String inCellInfo)
	{
		mTitle = inTitle;
		buildReport(inCellInfo, inCmd);
	}

	//----------------------------------------------------------
	// sendCrashLog
	//----------------------------------------------------------

	public void sendCrashLog()
	{
		// The crash-log text is a resource prefix, the title on its own line, then the full
		// report.
		CrashLog cr = new CrashLog(100,
			new StringBuffer().append(Strings.get(-9813)).append(mTitle).append('\n').append(mLog).toString());

		Service.send(cr);
	}

	//----------------------------------------------------------
	// sendMail
	//----------------------------------------------------------

	public void sendMail()
	{
		// Uses the same title-plus-report text as sendCrashLog, preceded by MAIL_PREFIX, and uses
		// the title as the subject.
		IPCMessage mSendMessage = new IPCMessage();
		mSendMessage.addItem("action", "send");
		mSendMessage.addItem("subject", getTitle());
		mSendMessage.addItem("to", new String[]{"radio@vendor.example"});
		mSendMessage.addItem("body", new StringBuffer(MAIL_PREFIX).append(Strings.get(-9813)).append(mTitle).append('\n').append(mLog).toString());
		// The message goes to "Email" only when the send to "Genie-Mail" returns 0.
		if (Registrar.sendMessage("Genie-Mail", mSendMessage, null) == 0)
			Registrar.sendMessage("Email", mSendMessage, null);
	}

	//----------------------------------------------------------
	// tellResetLogApp
	//----------------------------------------------------------

	void tellResetLogApp(String inEvent, int inWasReset)
	{
		// inWasReset goes out as an int flag. receiveEvent passes 0 only for network error code -7
		// and 1 otherwise.
		IPCMessage ipc = new IPCMessage();
		ipc.addItem("event", "reset");
		ipc.addItem("event-name", inEvent);
		ipc.addItem("was-reset-forced", inWasReset);
		Registrar.sendMessage("ResetLog", ipc, null);
	}

	//----------------------------------------------------------
	// receiveEvent
	//----------------------------------------------------------

	public boolean receiveEvent(Event inEvent)
	{
		String cellInfo;
		IPCMessage ipcMessage;
		// Each branch reads the cell fields through this shared SysApp instance and holds its
		// mCellLock, so operator, LAC and CID come from one consistent snapshot.
		SysApp app = SysApp.sSysApp;

		switch (inEvent.type)
		{
			case Event.EVENT_NETWORK_ERROR:
				ipcMessage = new IPCMessage();
				// The raw error code is forwarded to "Genie" before any report is built, whichever
				// path follows.
				ipcMessage.addItem("what", inEvent.what);
				Registrar.sendMessage("Genie", ipcMessage, null);

				String shortErr = getNetworkErrorString(inEvent.what);	// Short error string...
				synchronized (app.mCellLock)
				{
					cellInfo = new StringBuffer().append("Operator ").append(app.mCurOper).append(" LAC ").append(app.mCurLac).append(" CID ").append(app.mCurCid).toString();
				}

				RadioBugReport br;

				// The report is built the same way on both paths; only what happens to it differs.
				if (Settings.getIntValue(SHOW_RADIO_RESET_KEY, -1) > 0)
				{
					// Users wants to see the alert before we send out the email..
					br = new RadioBugReport(shortErr, null, cellInfo);
					AlertWindow aw = ResourceDatabase.getSysAlert(-11188, this);
					// The report travels inside the event, so the later EVENT_NET_ERROR_REPORT
					// handler mails this exact report, not a fresh one.
					aw.setEventForControlWithID(1, new Event(RadioBugReport.EVENT_NET_ERROR_REPORT, 0, 0, br));
					aw.setMessageFormatText(br.getTitle());
					aw.show();
				}
				else
				{
					// Just send out the crash log..
					br = new RadioBugReport(shortErr, null, cellInfo);
					br.sendCrashLog();
				}

				// For example, code -7 sends was-reset-forced 0 and code -12 sends 1; the reset
				// log is told in both the alert and the direct path.
				tellResetLogApp(shortErr, inEvent.what != -7 ? 1 : 0);

				return true;

			case RadioBugReport.EVENT_AT_DRIVER_TIME_OUT:
				ipcMessage = (IPCMessage)inEvent.argument;
				String state = ipcMessage.findString("state");

				// Messages whose state is missing or not "timeout" are still consumed, since the
				// case returns true without doing anything.
				if ((state != null) && (state.equals("timeout")))
				{
					String detail = "";

					// Message from AT Command Driver indicating that a command timed out...
					detail = new StringBuffer().append(detail).append("Channel ").append(ipcMessage.findInt("channel")).append(" (").append(ipcMessage.findString("channel-debug")).append("): ").append(ipcMessage.findString("command")).toString();

					synchronized (app.mCellLock)
					{
						cellInfo = new StringBuffer().append("Operator ").append(app.mCurOper).append(" LAC ").append(app.mCurLac).append(" CID ").append(app.mCurCid).toString();
					}

					// The radio is reset and the thread then sleeps 7000 ms before the report is
					// built. Radio version, signal strength and log tails are therefore read after
					// the reset. The calling thread is blocked for the whole wait.
					Hardware.hackResetRadio();
					try
					{
						// An interrupt only cuts the wait short; the report is still built and
						// sent.
						Thread.sleep(7000);
					}
					catch (InterruptedException e)
					{
					}

					// The title is a fixed resource string, and the channel and command detail
					// fills the error section.
					br = new RadioBugReport(Strings.get(-9801), detail, cellInfo);

					if (Settings.getIntValue(SHOW_RADIO_RESET_KEY, -1) > 0)
					{
						// Users wants to see the alert before we send out the email..
						AlertWindow aw = ResourceDatabase.getSysAlert(-11189, this);
						aw.setMessageFormatText(detail);
						aw.setEventForControlWithID(1, new Event(RadioBugReport.EVENT_AT_TIMEOUT_ERROR_REPORT, 0, 0, br));
						aw.show();
					}
					else
					{
						// Just send out the crash log..
						br.sendCrashLog();
					}

					tellResetLogApp(detail, 1);
				}

				return true;

			// Both report events do the same thing: they mail the report carried in the event
			// argument.
			case RadioBugReport.EVENT_NET_ERROR_REPORT:
				((RadioBugReport)inEvent.argument).sendMail();
				return true;

			case RadioBugReport.EVENT_AT_TIMEOUT_ERROR_REPORT:
				((RadioBugReport)inEvent.argument).sendMail();
				return true;

			// Unlike the other two error paths, this one always sends the crash log and never
			// shows an alert, whatever the setting.
			case RadioBugReport.EVENT_RADIO_ERROR_CONDITION:
				synchronized (app.mCellLock)
				{
					cellInfo = new StringBuffer().append("Operator ").append(app.mCurOper).append(" LAC ").append(app.mCurLac).append(" CID ").append(app.mCurCid).toString();
				}

				ipcMessage = (IPCMessage)inEvent.argument;
				String title = ipcMessage.findString("title");
				String evt = ipcMessage.findString("event");

				DEBUG.p(new StringBuffer().append("+EVENT_RADIO_ERROR_CONDITION: ").append(title).append(' ').append(evt).toString());

				br = new RadioBugReport(title, null, cellInfo);
				br.sendCrashLog();

				// The ResetLog message here carries only the event item, without the event-name
				// and was-reset-forced items that tellResetLogApp adds.
				if (evt != null)
				{
					ipcMessage = new IPCMessage();

					ipcMessage.addItem("event", evt);
					Registrar.sendMessage("ResetLog", ipcMessage, null);
				}

				return true;

			default:
				return super.receiveEvent(inEvent);
		}
	}


	//----------------------------------------------------------
	// getTitle
	//----------------------------------------------------------

	public String getTitle()
	{
		return mTitle;
	}

	//----------------------------------------------------------
	// getNetworkErrorString
	//----------------------------------------------------------

	public static String getNetworkErrorString(int inWhatVal)
	{
		// Maps each known error code from -1 to -18 to a resource string. Any other code, for
		// example 5, is formatted through StringFormat.fromRsrc with "5" as the argument.
		String rval = null;

		switch (inWhatVal)
		{
			case -16:
				rval = Strings.get(-9835);
				break;
			case -17:
				rval = Strings.get(-9834);
				break;
			case -18:
				rval = Strings.get(-9836);
				break;
			case -11:
				rval = Strings.get(-9827);
				break;
			case -8:
				rval = Strings.get(-9825);
				break;
			case -15:
				rval = Strings.get(-9831);
				break;
			case -14:
				rval = Strings.get(-9830);
				break;
			case -13:
				rval = Strings.get(-9828);
				break;
			case -12:
				rval = Strings.get(-9800);
				break;
			case -10:
				rval = Strings.get(-9826);
				break;
			case -9:
				rval = Strings.get(-9150);
				break;
			// Code -7 prefers the hardware's own reset reason text and falls back to a fixed
			// resource string only when that text is empty.
			case -7:
				String s = Hardware.getRadioResetReason();
				if (s.length() == 0)
				{
					rval = Strings.get(-9824);
				}
				else
				{
					rval = s;
				}
				break;
			case -6:
				rval = Strings.get(-9823);
				break;
			case -5:
				rval = Strings.get(-9822);
				break;
			case -4:
				rval = Strings.get(-9821);
				break;
			case -3:
				rval = Strings.get(-9820);
				break;
			case -2:
				rval = Strings.get(-9819);
				break;
			case -1:
				rval = Strings.get(-9818);
				break;
			default:
				rval = StringFormat.fromRsrc(-9829, String.valueOf(inWhatVal));
				break;
		}
		return rval;
	}
}
