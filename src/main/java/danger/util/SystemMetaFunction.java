/*
 * Builds the text for one of four meta ids fixed at construction: a date stamp, a time stamp, the
 * user name joined by '@' to the default mail domain, or the primary phone number. getMetaString
 * works it out again from the current date and settings on every call, and gives null for any
 * other id.
 */
package danger.util;

import danger.internal.Date;
import danger.system.Hardware;
import danger.system.ServiceInfo;
import danger.system.Settings;

class SystemMetaFunction 
{

/**
These are the system meta function Enum's.
*/
static final int DATE_STAMP_META_ID = 1;
static final int TIME_STAMP_META_ID = 2;
static final int EMAIL_META_ID = 3;
static final int PHONE_META_ID = 4;

int mID;


final String getMetaString() {
	String str=null;
	switch (mID) {
		case DATE_STAMP_META_ID: {
			Date date = new Date();
			// Gives a date of the form "<day string>, <month string> <day> , <year>" without the
			// space before the comma.
			str = new StringBuffer()
						.append(date.getDayString())
						.append(", ")
						.append(date.getMonthString())
						.append(' ')
						.append(date.getDay())
						.append(", ")
						.append(date.getYear()).toString();
			break;
			}
		case TIME_STAMP_META_ID: {
			Date date = new Date();
			str = date.getTimeString();
			break;
			}
		case EMAIL_META_ID: {
			str = new StringBuffer().append(Settings.getUserName()).append('@').append(ServiceInfo.getDefaultMailDomain()).toString();
			break;
			}
		case PHONE_META_ID: {
			str = Hardware.getPhoneInterface().getPrimaryPhoneNumber();
			break;
			}
		}
	return str;
}

SystemMetaFunction(int id) {
	mID = id;
}
}
