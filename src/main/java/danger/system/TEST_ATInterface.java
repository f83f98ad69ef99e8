/*
 * Simulates a phone modem for testing: AT commands written to the stream from getOutputStream are
 * read line by line by a thread of its own, answered on the stream from getInputStream, and
 * applied to a six-slot table of calls. Timers delivered to MyListener, on a second thread's
 * Dispatcher, move calls along over time. An outgoing call goes active after 5 seconds, an
 * unanswered incoming call ends with NO CARRIER after 10, and a setting can trigger a ring at
 * start. Commands without special handling are answered from test overrides, then from a sorted
 * table of canned responses. The command thread and the timer handler both take the mInStreamOut
 * lock before the mDCIs lock.
 */
package danger.system;

import danger.app.Dispatcher;
import danger.app.Event;
import danger.app.Listener;
import danger.app.Timer;
import danger.io.ATInterface;
import danger.util.Arrays;
import danger.util.DEBUG;
import danger.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Comparator;
import java.util.Vector;

/**
 * Implements Comparator so that handleATCommand can pass itself to the binary search and look up a
 * canned row by a plain key string.
 */
public class TEST_ATInterface extends ATInterface implements Runnable, Comparator
{
	// Call states used below: 0 active, 1 held, 2 dialing, 4 ringing.

	//===========================================================================
	public void RefuseIncomingCall()
	{
		int i;

		// Drops the ringing call in the lowest slot. When the loop ends without a break, i equals
		// the length, no call was ringing, and the result is ERROR.
		synchronized (mDCIs) {
			for (i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] != null && mDCIs[i].state == 4) {
					mDCIs[i] = null;
					break;
				}
			}
			if (i == mDCIs.length) {
				writeResponse("ERROR\n");
			} else {
				writeResponse("OK\n");
			}
		}
	}

	//===========================================================================
	public void Hangup(int line)
	{
		int i;

		synchronized (mDCIs) {
			if (line < 0) {
				for (i = 0; i < mDCIs.length; i++) {
					if (mDCIs[i] != null) {
						mDCIs[i] = null;
						break;
					}
				}
			} else {
				line--;
				if (line < 0 || line >= mDCIs.length || mDCIs[line] == null) {
					writeResponse("ERROR\n");
					return;
				}
				// The slot is cleared before CheckEndMpty so the leaving member is not counted. If
				// two conference members remain and one hangs up, the other stops being a
				// conference member.
				if (mDCIs[line].isMpty) {
					mDCIs[line] = null;
					CheckEndMpty();
				}
				mDCIs[line] = null;
			}
		}

		writeResponse("OK\n");
	}

	//===========================================================================
	public void HangupActivePickupHeld()
	{
		boolean	foundActive = false;
		int i;

		synchronized (mDCIs) {
			for (i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] != null) {
					// Active calls are dropped first. A call in state 4 or 5 becomes the new
					// active call, and held calls are resumed only if no such call was promoted.
					if (mDCIs[i].state == 0) {
						mDCIs[i] = null;
					} else if (mDCIs[i].state == 4  ||
							   mDCIs[i].state == 5) {
						foundActive = true;
						mDCIs[i].state = 0;
					}
				}
			}
			// Example: slots holding active, held and ringing calls end as empty, held, active.
			// Without the ringing call they end as empty, active.
			if (!foundActive) {
				for (i = 0; i < mDCIs.length; i++) {
					if (mDCIs[i] != null &&
						mDCIs[i].state == 1) {
						mDCIs[i].state = 0;
					}
				}
			}
			writeResponse("OK\n");
		}
	}

	//===========================================================================
	public void HoldActivePickupHeld()
	{
		boolean	foundRinging = false;
		int i;

		// The first pass only looks for a ringing call, because the second pass must know, before
		// touching any slot, whether to accept it or to resume held calls.
		synchronized (mDCIs) {
			for (i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] != null && mDCIs[i].state == 4) {
					foundRinging = true;
				}
			}

			// Each slot takes at most one branch, so a call just changed is not changed back in
			// the same pass. Example without ringing: active, held becomes held, active. With a
			// call ringing, held calls stay held, the active call is held and the ringing one goes
			// active.
			for (i = 0; i < mDCIs.length; i++) {
				if (foundRinging && mDCIs[i] != null && mDCIs[i].state == 4) {	// accept the ringing call
					mDCIs[i].state = 0;
				} else if (!foundRinging && mDCIs[i] != null && mDCIs[i].state == 1) {	// resume the held call
					mDCIs[i].state = 0;
				} else if (mDCIs[i] != null && mDCIs[i].state == 0) {	// hold the active call
					mDCIs[i].state = 1;
				}
			}

			writeResponse("OK\n");
		}
	}

	//===========================================================================
	public void HoldAllExcept(int line)
	{
		synchronized (mDCIs) {
			// line is 1-based, as in AT+CHLD=2x. The chosen call goes active alone and leaves any
			// conference, and CheckEndMpty dissolves a conference that is left with one member.
			line--;
			if (line < 0 || line >= mDCIs.length || mDCIs[line] == null) {
				writeResponse("ERROR\n");
			} else {
				for (int i = 0; i < mDCIs.length; i++) {
					if (mDCIs[i] != null) {
						mDCIs[i].state = 1;
					}
				}

				mDCIs[line].state = 0;
				mDCIs[line].isMpty = false;
				CheckEndMpty();

				writeResponse("OK\n");
			}
		}
	}

	//===========================================================================
	public void AddHeldToConference()
	{
		int i;

		synchronized (mDCIs) {
			// Every held call goes active and every call that is then active joins the conference.
			// Dialing and ringing calls are left as they are.
			for (i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] != null && mDCIs[i].state == 1) {
					mDCIs[i].state = 0;
					mDCIs[i].isMpty = true;
				} else if (mDCIs[i] != null && mDCIs[i].state == 0) {	// treat all actives as already in mpty
					mDCIs[i].isMpty = true;
				}
			}

			writeResponse("OK\n");
		}
	}

	//===========================================================================
	private final void CheckEndMpty()
	{
		int numMptys = 0;
		int i;

		synchronized (mDCIs) {
			// Counting stops at two, which is enough to know a conference still has partners. Zero
			// members needs no change.
			for (i = 0; i < mDCIs.length && numMptys < 2; i++) {
				if (mDCIs[i] != null && mDCIs[i].isMpty) {
					numMptys++;
				}
			}

			// A conference with a single member is no conference.
			if (numMptys == 1) {
				for (i = 0; i < mDCIs.length; i++) {
					if (mDCIs[i] != null)
						mDCIs[i].isMpty = false;
				}
			}
		}
	}

	//===========================================================================
	public void run()
	{
		String commandLine;

		while (true) {
			// readLine returns null when the stream fails or ends. A failed read (the thread
			// that wrote has exited) is tried again after a pause; this thread ends once the
			// stream has ended.
			commandLine = readLine();
			if (commandLine == null) {
				if (mInputEnded)
					return;
				try { Thread.sleep(100); } catch (InterruptedException e) {}
				continue;
			}
			// An IOException from one command is logged, and the loop goes on to the next line.
			try {
				handleATCommand(commandLine);
			} catch (IOException e) {
				DEBUG.p("TEST_ATInterface: IOException");
				e.printStackTrace();
			}
		}
	}

	//===========================================================================
	void pushResponseForCommand(String command, String response)
	{
		// Registers a test override. command is compared with the whole uppercased line, AT prefix
		// included (such as "AT+CSQ"), and response is written as is, so it must carry its own
		// terminators. Later pushes for the same command win because lookup starts from the newest
		// entry.
		String [] p = new String [2];
		p[0] = command;
		p[1] = response;
		mOverrideResponses.addElement(p);
	}

	//===========================================================================
	void popResponseForCommand(String command)
	{
		// Removes every override for command, not just the latest. Walking backward keeps
		// removeElementAt from shifting entries not yet visited.
		for (int i = mOverrideResponses.size()-1; i >= 0; i--) {
			String [] p = (String [])mOverrideResponses.elementAt(i);
			if (p[0].equals(command)) {
				mOverrideResponses.removeElementAt(i);
			}
		}
	}

	//===========================================================================
	void handleATCommand(String commandLine)
		throws IOException
	{
		int index;

		// Uppercasing the whole line also uppercases its parameters, such as a dialed number or a
		// quoted PIN, before any handler sees them.
		commandLine = commandLine.toUpperCase();

		// Lines without the AT prefix get ERROR and leave call state untouched.
		if (!commandLine.startsWith("AT")) {
			writeResponse("ERROR\r");
			return;
		}

		// We have to serialize responses
		synchronized (mInStreamOut) {
			// ATA, ATH, AT+CLCC and a bare AT must match exactly. AT+CHLD and ATD match by prefix
			// and parse their own parameters.
			if (commandLine.equals("ATA")) {
				handleAnswer();
			} else if (commandLine.equals("ATH")) {
				handleHangup();
			} else if (commandLine.equals("AT+CLCC")) {
				handleCLCC();
			} else if (commandLine.startsWith("AT+CHLD")) {
				handleCHLD(commandLine);
			} else if (commandLine.startsWith("ATD")) {
				handleATD(commandLine);
			} else if (commandLine.equals("AT")) {
				writeResponse("OK\r");
			} else {
				// Overrides first, then the exact default, then the "=*" default
				String tmpBfr = commandLine.substring(2);
				// Overrides match the full line and are tried newest first, so a test can even
				// replace the AT+CPIN handling below.
				for (int i = mOverrideResponses.size()-1; i >= 0; i--) {
					String [] p = (String [])mOverrideResponses.elementAt(i);
					if (p[0].equals(commandLine)) {
						mInStreamOut.write(p[1].getBytes());
						mInStreamOut.flush();
						return;
					}
				}
				// AT+CPIN in any form, query or setting, goes to handleCPIN unless an override
				// matched, and never to the table.
				if (tmpBfr.startsWith("+CPIN")) {
					handleCPIN(commandLine);
					return;
				}
				// A hit at any slot, slot 0 included, gives the default response.
				int response = Arrays.binarySearch(sDefaultResponses, tmpBfr, this);
				// The table is searched with the line minus its AT prefix. compare takes a table
				// row as its first argument and the key as its second. Example: AT+CSQ searches
				// for +CSQ and writes its canned signal report.
				if (response >= 0) {
					mInStreamOut.write(sDefaultResponses[response][1].getBytes());
					mInStreamOut.flush();
					return;
				}
				// A setting like AT+CMGF=1 has no exact row, so the text after '=' is replaced by
				// '*'. +CMGF=1 becomes +CMGF=* and gets OK. A line with no '=', or with no
				// wildcard row, falls through to the unsupported error.
				index = tmpBfr.indexOf('=');
				if (index >= 0) {
					tmpBfr = tmpBfr.substring(0,index) + "=*";
					response = Arrays.binarySearch(sDefaultResponses, tmpBfr, this);
					if (response >= 0) {
						mInStreamOut.write(sDefaultResponses[response][1].getBytes());
						mInStreamOut.flush();
						return;
					}
				}
				writeResponse("+CME ERROR: unsupported AT command\r");
			}
		}
	}

	//===========================================================================
	//------------------------------------------------------------------
	// private final void handleAnswer();
	// Purpose:
	//      Answer the first ringing call.
	//------------------------------------------------------------------
	private final void handleAnswer()
		throws IOException
	{
		int	i;

		synchronized (mDCIs) {
			// The 10-second AfterAnswer timer started on success does nothing when it fires.
			for (i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] != null &&
					mDCIs[i].state == 4)
				{
					mDCIs[i].state = 0;
					break;
				}
			}

			if (i == mDCIs.length) {
				writeResponse("+CME ERROR: no calls ringing\r");
			} else {
				writeResponse("OK\r");
				scheduleTimer(10000, kTC_AfterAnswer, mDCIs[i]);
			}
		}
	}

	//===========================================================================
	//------------------------------------------------------------------
	// private final void handleHangup();
	// Purpose:
	//      Drop the first call found, whatever its state.
	//------------------------------------------------------------------
	private final void handleHangup()
		throws IOException
	{
		int	i;

		synchronized (mDCIs) {
			// Conference flags of the remaining calls are not rechecked here, unlike in Hangup.
			for (i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] != null) {
					mDCIs[i] = null;
					break;
				}
			}
		}
		// OK is written even when no call existed.
		writeResponse("OK\r");
	}

	//===========================================================================
	//------------------------------------------------------------------
	// private final void handleCLCC();
	// Purpose:
	//      List the state of the calls.
	//------------------------------------------------------------------
	private final void handleCLCC()
		throws IOException
	{
		int	i;

		synchronized (mDCIs) {
			// Writes one line per occupied slot, in slot order, each built by
			// DriverCallInfo.toCLCCLine, then a single OK. With no calls, only OK is sent.
			for (i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] != null) {
					mInStreamOut.write(mDCIs[i].toCLCCLine().getBytes());
					mInStreamOut.flush();
				}
			}
		}
		writeResponse("OK\r");
	}

	//===========================================================================
	// The SIM: asks for its PIN (if the setting names one) until AT+CPIN=<pin> gives it; three
	// wrong PINs block it until AT+CPIN=<puk>,<new pin>.
	private final void handleCPIN(String commandLine)
	{
		Vector params = parseCommandLine("ss", commandLine);
		// blocked is taken before any change, so the wrong entry that uses up the last try shows
		// as SIM PUK only on the next query.
		boolean blocked = mPinTries == 0;

		// params is null only when the line has no '=', as in AT+CPIN?, which reports the state.
		if (params == null) {
			writeResponse("+CPIN: " + (!mPinLocked ? "READY" : blocked ? "SIM PUK" : "SIM PIN")
					+ "\rOK\r");
		} else if (mPinLocked && params.size() == (blocked ? 2 : 1)
				&& params.elementAt(0).equals(blocked ? mPuk : mPin)) {
			// Example with PIN 1234: AT+CPIN=1234 parses to one parameter and unlocks. After three
			// wrong PINs, AT+CPIN=<puk>,5678 needs exactly two parameters and makes 5678 the new
			// PIN.
			if (blocked)
				mPin = (String)params.elementAt(1);
			mPinLocked = false;
			mPinTries = 3;
			writeResponse("OK\r");
		} else {
			// Tries drop only for a wrong PIN while not blocked, so they stop at zero. A wrong
			// PUK, or any attempt while already unlocked, costs nothing but still gives the error.
			if (mPinLocked && !blocked)
				mPinTries--;
			writeResponse("+CME ERROR: incorrect password\r");
		}
	}

	//===========================================================================
	private final void handleCOPS(String commandLine)
		throws IOException
	{
	}

	//===========================================================================
	private final void handleCHLD(String commandLine)
		throws IOException
	{
		// Only the first two characters of the parameter count: the first is the operation, the
		// second a 1-based call index, so AT+CHLD=21 calls HoldAllExcept(1). A missing '=' (null
		// params), an empty parameter or a non-digit, as in AT+CHLD=?, throws here and gives
		// ERROR.
		Vector params = parseCommandLine("s", commandLine);
		int operation = -1;
		int line = -1;

		try {
			String s = (String)params.elementAt(0);
			operation = Integer.parseInt(s.charAt(0) + "");
			if (s.length() > 1)
				line = Integer.parseInt(s.charAt(1) + "");
		} catch (Throwable e) {
			writeResponse("ERROR\r");
			return;
		}

		// Each helper writes the command's one final result, OK or ERROR.
		synchronized (mDCIs) {
			switch (operation) {
				case 0:
					RefuseIncomingCall();
					break;
				case 1:
					// 1 alone releases the active calls; 1x releases call x, and 10 is refused by
					// Hangup's range check.
					if (line < 0)
						HangupActivePickupHeld();
					else
						Hangup(line);
					break;
				case 2:
					// 2x makes call x the only active call; 2 alone accepts a ringing call or
					// swaps active and held calls.
					if (line >= 0)
						HoldAllExcept(line);
					else
						HoldActivePickupHeld();
					break;
				case 3:
					AddHeldToConference();
					break;
				default:
					writeResponse("ERROR\r");
					return;
			}
		}
	}

	//===========================================================================
	private final void handleATD(String commandLine)
		throws IOException
	{
		String toDial;
		int i;
		int ii;

		// The number is everything before the first ';'
		ii = commandLine.indexOf(';');
		// A dial with no ';' is refused. The number starts after the three characters ATD, so
		// ATD5551234; dials 5551234, and ATD; is refused as empty.
		if (ii < 0) {
			writeResponse("ERROR\r");
			return;
		}
		toDial = commandLine.substring(3,ii);

		if (toDial.length() == 0) {
			writeResponse("ERROR\r");
			return;
		}

		synchronized (mDCIs) {
			// Stick all of the current calls on hold.
			for (i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] != null)
					mDCIs[i].state = 1;
			}

			// Find an open call index
			for (i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] == null)
					break;
			}

			if (i == mDCIs.length) {
				writeResponse("+CME ERROR: no more lines\r");
				return;
			}

			// now let's create a call in the dialing state.
			// and kick off a 5 second timer
			mDCIs[i] = new DriverCallInfo();
			// index is the slot plus one. AT+CLCC and AT+CHLD use this number, and the timer
			// handlers subtract one from it to find the slot again.
			mDCIs[i].index = i+1;
			mDCIs[i].isMT = false;
			mDCIs[i].state = 2;
			mDCIs[i].number = toDial;
			scheduleTimer(5000, kTC_AfterConnecting, mDCIs[i]);
		}
		writeResponse("OK\r");
	}

	//===========================================================================
	void writeResponse(String response)
	{
		// We have to serialize responses
		synchronized (mInStreamOut) {
			// A failed write is only logged, so callers go on as if the response had been sent.
			try {
				mInStreamOut.write(response.getBytes());
				mInStreamOut.flush();
			} catch (IOException e) {
				DEBUG.p("TEST_ATInterface: IO exception in mInStreamOut.write");
			}
		}
	}

	//===========================================================================
	public void	close()
	{
	}

	//===========================================================================
	public void setReadTimeout(int ms)
	{
		// Read timeouts are not supported.
	}

	//===========================================================================
	public InputStream getInputStream()
	{
		// Read end of the response pipe: everything written to mInStreamOut arrives here.
		return mInStreamIn;
	}

	//===========================================================================
	public OutputStream getOutputStream()
	{
		// Write end of the command pipe, which run reads through mOutStreamIn.
		return mOutStreamOut;
	}

	//===========================================================================
	//------------------------------------------------------------------
	// private final void readLine();
	// Purpose:
	//      Return a whole line of text, skipping empty lines.
	// Result:
	//      the line, or null if the stream fails or ends
	//------------------------------------------------------------------
	private final String readLine()
	{
		// Reads one byte per call and widens each byte to a char as is, with no charset decoding.
		byte	ch[] = new byte[1];
		StringBuffer		line = new StringBuffer();
		int bytesRead;

		while (true) {
			try {
				bytesRead = mOutStreamIn.read(ch);
			} catch (IOException e) {
				// A failed read returns null without setting mInputEnded, so run pauses and tries
				// again.
				return null;
			} catch (NullPointerException e) {
				// A null stream, left when the constructor could not create the pipes, is handled
				// like a failed read.
				return null;
			}
			if (bytesRead < 0) {
				mInputEnded = true;
				return null;
			}
			// A read of zero bytes is tried again.
			if (bytesRead != 1) {
				continue;
			}
			// CR, LF and Ctrl-Z end a line
			if (ch[0] == '\r' || ch[0] == '\n' || ch[0] == 26) {
				// Empty lines are skipped, so a CR LF pair ends one line and does not yield an
				// extra empty one.
				if (line.length() == 0) {
					continue;
				} else {
					return line.toString();
				}
			} else {
				line.append((char)ch[0]);
			}

		}
	}

	//===========================================================================
	// Splits the parameters after '=' in line according to format:
	// 'i' an integer, 'r' a range "(low-high)", 's' a string, quoted or not.
	public static Vector parseCommandLine(String format, String line)
	{
		// The result is null only when line has no '='. Otherwise it holds the parameters parsed
		// before the first one that fails or before the line ends, so its size can be smaller than
		// format's length. Example: format "ss" with ="1234","5678" gives the two strings without
		// their quotes.
		Vector params = new Vector();
		int lineLength = line.length();
		int formatLength = format.length();
		int pos = line.indexOf('=');

		if (pos < 0) {
			return null;
		}
		pos++;
		while (pos < lineLength && line.charAt(pos) == ' ') {
			pos++;
		}

		for (int i = 0; i < formatLength; i++) {
			boolean seenComma;

			if (i != 0) {
				// Skip to the next comma, then past any blanks
				seenComma = false;
				while (pos < lineLength && (!seenComma || line.charAt(pos) == ' ')) {
					if (line.charAt(pos) == ',') {
						seenComma = true;
					}
					pos++;
				}
			} else {
				seenComma = true;
			}

			// At the line end, a comma just passed (or a bare '=' for the first field) means an
			// empty last string: =1, with format "is" gives 1 and "". Without that comma, the
			// string is simply absent.
			if (pos >= lineLength) {
				if (seenComma && format.charAt(i) == 's') {
					params.addElement("");
				}
				return params;
			}

			switch (format.charAt(i)) {
				case 'i': {
					// toIntNextIndex gives the value and the index after it. An unchanged index
					// means no number was there, which ends parsing.
					int[] result = StringUtils.toIntNextIndex(line, pos);
					int value = result[0];
					if (pos == result[1]) {
						return params;
					}
					pos = result[1];
					params.addElement(new Integer(value));
					break; }

				case 'r': {
					// A range must look exactly like (low-high), for example (1-5), which gives
					// int[]{1, 5}. Any break in that shape ends parsing without adding the range.
					if (line.charAt(pos) != '(') {
						return params;
					}
					if (++pos >= lineLength) {
						return params;
					}
					int[] lowResult = StringUtils.toIntNextIndex(line, pos);
					if (pos == lowResult[1]) {
						return params;
					}
					int low = lowResult[0];
					int next = lowResult[1];
					if (next >= lineLength) {
						return params;
					}
					if (line.charAt(next) != '-') {
						return params;
					}
					if (++next >= lineLength) {
						return params;
					}
					int[] highResult = StringUtils.toIntNextIndex(line, next);
					if (next == highResult[1]) {
						return params;
					}
					int high = highResult[0];
					pos = highResult[1];
					if (pos >= lineLength) {
						return params;
					}
					if (line.charAt(pos) != ')') {
						return params;
					}
					// pos stays on the ')', which the comma skip for the next parameter passes
					// over.
					int[] range = new int[2];
					range[0] = low;
					range[1] = high;
					params.addElement(range);
					break; }

				case 's': {
					// An unquoted string runs to the next comma or the line end and keeps any
					// trailing blanks.
					if (line.charAt(pos) != '"') {
						int start = pos;
						while (pos < lineLength && line.charAt(pos) != ',') {
							pos++;
						}
						if (pos > start) {
							params.addElement(line.substring(start, pos));
						} else {
							params.addElement("");
						}
						break;
					}
					// A quoted string runs to the next '"' with no escapes, so commas inside are
					// kept. An unclosed quote ends parsing without adding the string.
					pos++;
					int start = pos;
					while (pos < lineLength && line.charAt(pos) != '"') {
						pos++;
					}
					if (pos == lineLength) {
						return params;
					}
					if (pos > start) {
						params.addElement(line.substring(start, pos));
					} else {
						params.addElement("");
					}
					pos++;
					break; }

				// Unknown format letters consume nothing and add no element.
				default:
					break;
			}
		}
		return params;
	}

	/**
	 * Used only as the binary search comparator for sDefaultResponses: a is a table row and b the
	 * key string. Its order must match DefaultResponseSorter's, or the search misses rows.
	 */
	public int compare(Object a, Object b)
	{
		String [] s1 = (String [])a;
		return s1[0].compareTo((String)b);
	}
	public boolean equals(Object obj)
	{
		return false;
	}

	//===========================================================================
	public TEST_ATInterface()
	{
		// initFields creates the call table and the override list, which every handler relies on.
		initFields();

		// The table is static and is sorted again for each instance under its own lock. The binary
		// search in handleATCommand depends on this order.
		synchronized (sDefaultResponses) {
			Arrays.sort(sDefaultResponses, new DefaultResponseSorter());
		}

		try {
			// Two pipes are created: commands go from mOutStreamOut to mOutStreamIn, and responses
			// go from mInStreamOut to mInStreamIn.
			mOutStreamOut = new PipedOutputStream();
			mOutStreamIn = new PipedInputStream(mOutStreamOut);
			mInStreamOut = new PipedOutputStream();
			mInStreamIn = new PipedInputStream(mInStreamOut);
		} catch (IOException e) {
			DEBUG.p("TEST_ATInterface: IOException!");
			e.printStackTrace();
		}

		// Create a thread of our own to answer the commands.
		new Thread(this, "TEST_ATInterface").start();

		// MyListener becomes this Dispatcher's default listener, and the Dispatcher runs on its
		// own thread. scheduleTimer gives every Timer this listener.
		Dispatcher d = new Dispatcher();
		mMyListener = new MyListener(this, d);

		d.setDefaultListener(mMyListener);

		new Thread(d, "TEST_ATInterface Listener").start();

		// The setting danger.ring names a number that rings the device 30 seconds after the start.
		if (System.getProperty("danger.ring") != null)
			scheduleTimer(30000, kTC_TriggerRing, System.getProperty("danger.ring"));
	}

	//===========================================================================
	private final void startRinging(String inboundNumber)
	{
		// Puts an incoming call in the first free slot and announces it with RING and +CLIP, using
		// number type 145 if the number starts with '+' and 129 otherwise. The 10-second timer
		// then ends it with NO CARRIER unless it was answered, refused or dropped. With all six
		// slots taken, only a debug line is logged and nothing is sent.
		synchronized (mDCIs) {
			// Find an open call index
			for (int i = 0; i < mDCIs.length; i++) {
				if (mDCIs[i] == null) {
					mDCIs[i] = new DriverCallInfo();
					mDCIs[i].index = i+1;
					mDCIs[i].state = 4;
					mDCIs[i].isMT = true;
					mDCIs[i].number = inboundNumber;

					writeResponse("RING\r+CLIP: \"" + inboundNumber + "\","
							+ (inboundNumber.startsWith("+") ? 145 : 129) + "\r");

					scheduleTimer(10000, kTC_MTRingStops, mDCIs[i]);
					return;
				}
			}

			DEBUG.p("SimPhone: TriggerRing, but no more slots");
		}
	}

	//===========================================================================
	void scheduleTimer(int delay, int timerContext, Object arg1)
	{
		// The kind and the argument ride in a TimerContext, which receiveEvent reads back from the
		// event. delay is in milliseconds.
		TimerContext tc = new TimerContext(timerContext);
		tc.mArg1 = arg1;
		Timer t = new Timer(delay, false, mMyListener, tc);
		t.start();
	}

	private final void initFields()
	{	
		// Six slots cap the number of calls; slot k holds the call with index k+1.
		mDCIs = new DriverCallInfo[6];
		mOverrideResponses = new Vector();
	}

 	/**
 	 * Keys are commands without their AT prefix. A key ending in "=*" answers any setting of that
 	 * command once no exact key matches.
 	 */
 	static final String sDefaultResponses[][] =
	{
		// Sorted with DefaultResponseSorter at construction, so that
		// it can be binary searched.
		{"+CMGF=*", "OK\r"},
		{"+CSQ", "+CSQ: 31,0\rOK\r"},
		{"+CMEE=*", "OK\r"},
		{"E1Q0V1S0=0", "OK\r"},
		{"+CLIP=*", "OK\r"},
		{"+CLIR=*", "OK\r"},
		{"+CCWA=*", "OK\r"},
		{"+CSSN=*", "OK\r"},
		{"+CGURC=*", "OK\r"},
		{"+VTD=*", "OK\r"},
		{"+XMICCFG=*", "OK\r"},
		{"+CCFC=*", "OK\r"},
		{"+SMSSCC=*", "OK\r"},
		{"+CREG=*", "OK\r"},
		{"+CGREG=*", "OK\r"},
		{"%CGREG=*", "OK\r"},
		{"+CGREG?", "+CGREG: 0,1\rOK\r"},
		{"+CRSL=*", "OK\r"},
		{"+CMUT=*", "OK\r"},
		{"+CLVL=*", "OK\r"},
		{"+XAUCFG=*", "OK\r"},
		{"+XAUQRY=*", " voxGain=7990\rOK\r"},
		{"+XSV?", "+SV: 04\rOK\r"},
		{"+XSAUCFG", "OK\r"},
		{"+CEER", "+CEER: No cause was given\rOK\r"},
		{"+CGMR", "Revision: DNGRTEST(1.400.99)\rOK\r"},
		{"+CLCK=\"SC\",2", "+CLCK: 1\rOK\r"},
		{"+CGSN", "012345678901234\rOK\r"},
		{"+CIMI", "999999999999999\rOK\r"},    // subscriber IMSI
		{"+SIMCH=*", "OK\r"},
		{"+CPMS?", "+CPMS: \"SM\",0,35,\"SM\",0,35,\"SM\",0,35\rOK\r"},
		{"+CPMS=?", "+CPMS: (\"SM\"),(\"SM\"),(\"SM\")\rOK\r"},
		{"+CPMS=\"SM\",\"SM\",\"SM\"", "+CPMS: 0,35,0,35,0,35\rOK\r"},
		{"+SPEAKER=*", "OK\r"},
		{"+CREG?", "+CREG: 2,5,\"010E\",\"62F5\"\rOK\r"},
		{"+COPS=3,0", "OK\r"},
		{"+COPS=3,1", "OK\r"},
		{"+COPS=3,2", "OK\r"},
		{"+COPS?", "+COPS: 0,2,\"310170\"\rOK\r"},
		{"+CSMS=?", "+CSMS: (0,128)\rOK\r"},
	    {"+CSMS=0", "+CSMS: 1,1,1\rOK\r"},
		{"+CGATT=1", "OK\r"},
		{"+CMGL=4", "OK\r"},
		{"+CNMI=2,1,0,0,0", "OK\r"}
	};

	//------------------------------------------------------------------
	// Variables...
	//------------------------------------------------------------------
	final static int kTimerValue = 5000;		// 5 seconds

	/**
	 * Timer kinds, read back as TimerContext.mType in MyListener.receiveEvent.
	 */
	final static int kTC_TriggerRing			=	2;
	final static int kTC_AfterOutgoingPickedUp	=	3;
	final static int kTC_MTRingStops			=	4;
	final static int kTC_AfterConnecting		=	5;
	final static int kTC_AfterAnswer			=	6;

	/**
	 * The client's ends: responses are read from mInStreamIn, and commands are written to
	 * mOutStreamOut.
	 */
	PipedInputStream mInStreamIn;
	PipedOutputStream mOutStreamOut;

	/**
	 * This side's ends: run reads commands from mOutStreamIn, and responses go to mInStreamOut,
	 * which is also the lock that keeps responses whole.
	 */
	PipedInputStream mOutStreamIn;
	PipedOutputStream mInStreamOut;

	MyListener	mMyListener;

	/**
	 * Call table indexed by slot; null marks a free slot. Guarded by its own lock.
	 */
	DriverCallInfo[] mDCIs;
	Vector	mOverrideResponses;
	/**
	 * Set by readLine at end of stream, after which run returns.
	 */
	private boolean mInputEnded;

	// The SIM's PIN and PUK (the settings danger.simpin, none: no PIN asked, and danger.simpuk),
	// whether the PIN is still to be given, and the wrong PINs left before the SIM is blocked.
	String mPin = System.getProperty("danger.simpin");
	String mPuk = System.getProperty("danger.simpuk", "12345678");
	boolean mPinLocked = mPin != null;
	int mPinTries = 3;

	static class MyListener extends Listener
	{
		final TEST_ATInterface outer;

		MyListener(TEST_ATInterface outer, Dispatcher d)
		{
			super(d);
			this.outer = outer;
		}

		public boolean receiveEvent(Event e)
		{
			switch (e.type) {
			    case Event.EVENT_TIMER:	// timer fired
					// The responses' lock, which handleATCommand takes before mDCIs: a ring
					// written under mDCIs first could deadlock with a command.
					synchronized (outer.mInStreamOut) {
						TimerContext tcInfo = (TimerContext)e.argument;
						switch (tcInfo.mType) {
							case kTC_MTRingStops: {
								// They stopped answering.  They get "NO CARRIER."
								DriverCallInfo targetDCI = (DriverCallInfo)tcInfo.mArg1;
								// Comparing with the slot's current occupant, not just the index,
								// keeps a newer call in a reused slot from being ended. A call no
								// longer ringing was answered and is left alone.
								if (targetDCI == outer.mDCIs[targetDCI.index-1] &&
										targetDCI.state == 4) {
									outer.mDCIs[targetDCI.index-1] = null;
									outer.writeResponse("NO CARRIER\r");
								}
								return true; }

							case kTC_AfterAnswer:
							case kTC_AfterOutgoingPickedUp: {
								// Nothing to do here.
								DriverCallInfo targetDCI = (DriverCallInfo)tcInfo.mArg1;
								// AfterAnswer and AfterOutgoingPickedUp only consume the event.
								return true; }

							case kTC_TriggerRing: {
								// Incoming call
								outer.startRinging((String)tcInfo.mArg1);
								return true; }

							case kTC_AfterConnecting: {
								// The outgoing call goes active
								DriverCallInfo targetDCI = (DriverCallInfo)tcInfo.mArg1;
								// The same identity check skips a call hung up or replaced in its
								// slot during the 5 seconds. A live call goes active whatever its
								// current state.
								if (targetDCI == outer.mDCIs[targetDCI.index-1]) {
									targetDCI.state = 0;


									outer.scheduleTimer(kTimerValue,
											kTC_AfterOutgoingPickedUp,
											null);
								}
								return true; }

							default:
								return true;
						}
					}
				default:
					// Events other than timers go to Listener's own handling. Every timer case
					// returns, so none falls through to here.
					return super.receiveEvent(e);
			}
		}
	}

	class DefaultResponseSorter implements Comparator
	{
		public int compare(Object a, Object b)
		{
			String [] s1 = (String [])a;
			String [] s2 = (String [])b;
			// Orders rows by key with String.compareTo, the same order that compare uses during
			// the search.
			return s1[0].compareTo(s2[0]);
		}
		public boolean equals(Object obj)
		{
			return false;
		}
	}

	class TimerContext
	{
		/**
		 * mType is one of the kTC_ kinds. mArg1 is its argument: the call for ring-stop, connect
		 * and answer timers, and the number for a triggered ring.
		 */
		int mType;
		Object mArg1;
		Object mArg2;

		TimerContext(int type)
		{
			mType = type;
		}
	}
}
