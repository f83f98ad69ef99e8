/*
 * Receives server-supplied configuration as key/value string pairs and applies each pair as it is
 * read. Some pairs are kept in static fields that the getters expose; the rest are passed straight
 * on to Settings, SysApp, Authentication, ProxySocketImpl or Hardware. The stream format is a
 * short count followed by that many key and value strings; the write side writes nothing. Keys it
 * does not recognise are ignored, and values only change when a matching pair arrives.
 */
package danger.system;

import danger.io.ObjectInputStream;
import danger.io.ObjectOutputStream;
import danger.io.Storable;
import danger.net.ProxySocketImpl;
import danger.util.DEBUG;
import danger.util.StringUtils;

import java.io.IOException;

//----------------------------------------------------------
// ServiceInfo
//----------------------------------------------------------

public class ServiceInfo implements Storable
{
	//----------------------------------------------------------
	// Key Value pairs
	//----------------------------------------------------------

	static final String DEFAULT_SEARCH_REDIRECT_URL = "search.vendor.example";
	static final String DEFAULT_MAIL_DOMAIN = "";
	/**
	 * Returned as is until a ping_interval_seconds pair arrives; received values are scaled by
	 * addPingTimeoutFactor, but this default is not.
	 */
	static final int DEFAULT_PING_TIMEOUT = 495;

	//----------------------------------------------------------
	// writeToStream
	//----------------------------------------------------------

	public void writeToStream(ObjectOutputStream inStream) throws IOException
	{
	}

	//----------------------------------------------------------
	// readFromStream
	//----------------------------------------------------------

	public void readFromStream(ObjectInputStream inStream, int inVersion) throws IOException
	{
		// inVersion is not consulted; every version is read as count-then-pairs.
		int numKeyValuePairs = inStream.readShort();
		DEBUG.p(new StringBuffer().append("ServiceInfo: received ").append(numKeyValuePairs).append(" key/value pair(s)").toString());

		// Pairs are applied in stream order, so a key repeated later overwrites the earlier value.
		for (short i = 0; i < numKeyValuePairs; i++)
		{
			String key = inStream.readString();
			String value = inStream.readString();
			processKeyValue(key, value);
		}
	}
	//----------------------------------------------------------
	// getClassID
	//----------------------------------------------------------

	public int getClassID()
	{
		return 42;
	}

	//----------------------------------------------------------
	// getClassVersion
	//----------------------------------------------------------

	public int getClassVersion()
	{
		return 1;
	}

	//----------------------------------------------------------
	// processKeyValue
	//----------------------------------------------------------

	void processKeyValue(String inKey, String inValue)
	{
		if (inKey.equals(DEFAULT_MAIL_DOMAIN_KEY))
		{
			sDefaultMailDomain = inValue;
		}
		else
		if (inKey.equals(SEARCH_REDIRECT_URL_KEY))
		{
			sSearchRedirectURL = inValue;
		}
		else
		if (inKey.equals(SERVICE_PING_TIMEOUT_KEY))
		{
			// The new timeout is stored before SysApp is told to reset the connection timeout. For
			// example, "300" becomes 450.
			sPingTimeout = addPingTimeoutFactor(StringUtils.toInt(inValue));
			SysApp.resetConnectionTimeout();
		}
		else
		if (inKey.equals(HOME_PLMNKEY))
		{
			// Settings is written only when the value differs from the stored home PLMN.
			if (!inValue.equals(Settings.getHomePLMN()))
			{
				Settings.setHomePLMN(inValue);
			}
		}
		else
		if (inKey.equals(SEND_RADIO_REPORT))
		{
			SysApp.sendRadioReport(StringUtils.toInt(inValue));
		}
		else
		if (inKey.equals(SEND_RADIO_RESET_LOG))
		{
			// Any integer above zero enables it; zero or negative disables it.
			Settings.setSendRadioResetLog(StringUtils.toInt(inValue) > 0 ? true : false);
		}
		else
		if (inKey.equals(SEND_EVENT_LOG))
		{
			Settings.setSendEventLog(StringUtils.toInt(inValue) > 0 ? true : false);
		}
		else
		if (inKey.equals(ALLOW_CACHE_PIN))
		{
			Authentication.setAllowCachePIN(StringUtils.toInt(inValue));
		}
		else
		if (inKey.equals(SESSION_COOKIE_KEY))
		{
			ProxySocketImpl.setSessionCookie(inValue);
		}
		else
		if (inKey.equals(REPEATER_HOST_KEY))
		{
			int colon = inValue.indexOf(':');
			// For example, "host:8080" sets host "host" and port 8080. A value with no colon sets
			// only the host and leaves the port unchanged.
			if (colon >= 0)
			{
				ProxySocketImpl.setRepeaterHost(inValue.substring(0, colon));
				ProxySocketImpl.setRepeaterPort(StringUtils.toInt(inValue.substring(colon + 1)));
			}
			else
			{
				ProxySocketImpl.setRepeaterHost(inValue);
			}
		}
		else
		if (inKey.equals(BATTERY_CHARGE_PARAMETER_KEY))
		{
			int i = 0;
			boolean foundParams = false;
			// Called with a null key before parsing starts. The closing call with false is made
			// only when at least one parameter parsed.
			Hardware.installChargeParameter(null, 0, true);
			// Spaces and tabs are removed first, so "a = 1" is parsed as "a=1".
			inValue = StringUtils.stripChar(inValue, ' ');
			inValue = StringUtils.stripChar(inValue, '\t');
			int len = inValue.length();

			while (i < len)
			{
				// Skip any empty parameters.
				// (allows embedded ';' and ignored trailing ';')
				while ((i < len) && (inValue.charAt(i) == ';'))
				{
					i++;
				}
				if (i >= len)
				{
					break;
				}

				// i is start of nonempty parameter
				int end = inValue.indexOf(';', i);
				if (end < 0)
				{
					end = len;
				}

				// Require param to have minimum length = len("a=1")
				if (end - i < 3)
				{
					i = end + 1;
					continue;
				}

				// An '=' found only in a later parameter lies at or past end, so the check below
				// rejects this one. "=5" and "a=" are rejected as well.
				int equals = inValue.indexOf('=', i);

				// Require equals enclosed by other characters.
				if ((equals <= i) || (equals >= end - 1))
				{
					i = end + 1;
					continue;
				}

				String key = inValue.substring(i, equals);
				String value = inValue.substring(equals + 1, end);
				try
				{
					// For example, "a=1;;b=x;cc=20" installs a=1, skips b because "x" does not
					// parse, then installs cc=20.
					Hardware.installChargeParameter(key, Integer.parseInt(value), true);
					foundParams = true;
				}
				catch (NumberFormatException e)
				{
					// Skip this parameter.
				}

				i = end + 1;
			}

			// Only install charge parameters if at least one was returned
			if (foundParams)
			{
				Hardware.installChargeParameter(null, 0, false);
			}
		}
	}

	//----------------------------------------------------------
	// Static methods for accessing parameters
	//----------------------------------------------------------

	//----------------------------------------------------------
	// getDefaultMailDomain
	//----------------------------------------------------------

	public static String getDefaultMailDomain()
	{
		// Falls back to the defaults until a matching pair has been read.
		return sDefaultMailDomain != null ? sDefaultMailDomain : DEFAULT_MAIL_DOMAIN;
	}

	//----------------------------------------------------------
	// getSearchRedirectURL
	//----------------------------------------------------------

	public static String getSearchRedirectURL()
	{
		return sSearchRedirectURL != null ? sSearchRedirectURL : DEFAULT_SEARCH_REDIRECT_URL;
	}

	public static int getConnectionTimeout()
	{
		return sPingTimeout;
	}

	//----------------------------------------------------------
	// addPingTimeoutFactor
	//----------------------------------------------------------

	private static final int addPingTimeoutFactor(int inValue)
	{
		// Integer arithmetic truncates, so 5 becomes 7.
		return (inValue * 3) / 2;
	}

	//----------------------------------------------------------
	// Global variables
	//----------------------------------------------------------

	private static String	sSearchRedirectURL = null;
	private static String 	sDefaultMailDomain = null;
	/**
	 * Static fields are initialized in text order when the class loads, before any pair is
	 * processed.
	 */
	private static int		sPingTimeout = DEFAULT_PING_TIMEOUT;

	//----------------------------------------------------------
	// Key-Value Pair Keys
	//----------------------------------------------------------

	static final String	SEARCH_REDIRECT_URL_KEY	= "search_redirector_url";
	static final String	DEFAULT_MAIL_DOMAIN_KEY	= "mail_domain";
	static final String	SERVICE_PING_TIMEOUT_KEY = "ping_interval_seconds";
	static final String HOME_PLMNKEY = "home-plmn";
	static final String SEND_RADIO_REPORT = "send_radio_crashlog";
	static final String SEND_RADIO_RESET_LOG = "send_radio_reset_log";
	static final String SEND_EVENT_LOG = "send_event_log";
	static final String ALLOW_CACHE_PIN = "allow_cache_pin";
	static final String SESSION_COOKIE_KEY = "session_cookie";
	static final String REPEATER_HOST_KEY = "repeater_host";
	static final String BATTERY_CHARGE_PARAMETER_KEY = "battery_charge_parameters";
}
