/*
 * Splits a string into tokens at any of a set of delimiter characters, and can also return each
 * delimiter as a one-character token. Every public query goes through parseNext: hasMoreTokens
 * calls it without advancing and caches the result, so the following nextToken returns that cached
 * token instead of scanning again.
 */
package danger.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class StringTokenizer implements Enumeration {

	String str;
	int strLen;
	String delim;
	int delimLen;
	boolean returnTokens;
	int pos;
	
	String preParsedToken;
	boolean preParsedAvailable;
	int nextPos;
	
	public boolean hasMoreTokens() {
		try {
			if (parseNext(false) == null)
				return false;
			return true;
			}
		catch (NoSuchElementException e) { 
			return false;
			}
		}
	
	public String nextToken() throws NoSuchElementException {
		String token = parseNext(true);
		
		if (token == null)
			throw new NoSuchElementException();
		
		return token;
		}
	
	public String nextToken(String delimiters) throws NoSuchElementException {
		delim = delimiters;
		delimLen = delim.length();
		// The cached look-ahead was parsed with the old delimiters, so it is dropped before
		// parsing with the new ones.
		preParsedAvailable = false;
		preParsedToken = null;
		
		return nextToken();
		}
		
	public boolean hasMoreElements() {
		return hasMoreTokens();
		}
		
	public Object nextElement() throws NoSuchElementException {
		return nextToken();
		}

	/**
	 * Counts each run of non-delimiter characters from pos; delimiters are never counted, even
	 * when returnTokens is set.
	 */
	public int countTokens() {
		boolean firstChar = true, delimFound;
		int count = 0, tmpPos = pos;
		
		while (tmpPos < strLen) {
			delimFound = false;
			for (int i = 0; i < delimLen; i++) {
				if (delim.charAt(i) == str.charAt(tmpPos)) {
					delimFound = true; 
					break;
					}
				}
			if (!delimFound && firstChar)
				count++;
			firstChar = delimFound ? true : false;
			tmpPos++;
			}
			return count;
		}
		
	/**
	 * Scans from pos and returns the next token, or null if no token is left; with advance false
	 * it stores the token and its end in preParsedToken and nextPos instead of moving pos.
	 */
	String parseNext(boolean advance) {

		// A null result is cached too, so a peek that found nothing is not repeated.
		if (preParsedAvailable) {
			if (advance) {
				pos = nextPos;
				preParsedAvailable = false;
				}
			return preParsedToken;
			}
		
		int tmpPos;
		boolean nonDelimFound = false, delimFound = false;
		
		for (tmpPos = pos; tmpPos < strLen; tmpPos++) {
			boolean existingDelimFound = false;
			for (int i = 0; i < delimLen; i++) {
				if (delim.charAt(i) == str.charAt(tmpPos)) {
					existingDelimFound = true; 
					break;
					}
				}
			if (!existingDelimFound)
				nonDelimFound = true;
			else if (returnTokens) {
				// A delimiter at the start becomes its own token: for "a,b" with returnTokens, the
				// calls give "a", then ",", then "b".
				if (tmpPos - pos == 0) {
					nonDelimFound = true;
					tmpPos++;
					}
				break;
				}
			else {
				// Without returnTokens, leading delimiters are skipped by moving pos; for "a,,b"
				// the second call skips the comma at 2 and returns "b" from 3.
				if (tmpPos - pos == 0)
					pos++;
				else {
					delimFound = true;
					break;
					}
				}
			}
			
		String returnValue = str.substring(pos, tmpPos);
		
		// The delimiter that ended the token is consumed so the next scan starts after it; when
		// returnTokens is set it is left in place to be returned next.
		if (delimFound)
			tmpPos++;

		if (advance)
			pos = tmpPos;
		else {
			nextPos = tmpPos;
			if (!nonDelimFound)
				preParsedToken = null;
			else
				preParsedToken = returnValue;
			preParsedAvailable = true;
			}
			
		return nonDelimFound ? returnValue : null;
		}
		
	private final void initialize() {
		pos = 0;
		preParsedToken = null;
		preParsedAvailable = false;
		nextPos = 0;
		}
		
	public StringTokenizer(String string, String delimiters, boolean returnTokens) {
		initialize();
		str = string; 
		strLen = str.length(); 
		delim = delimiters;
		delimLen = delim.length();
		this.returnTokens = returnTokens;
		}
	
	public StringTokenizer(String string, String delimiters) {
		initialize();
		str = string; 
		strLen = str.length(); 
		delim = delimiters;
		delimLen = delim.length();
		returnTokens = false;
		}
	
	public StringTokenizer(String string) {
		initialize();
		str = string; 
		strLen = str.length(); 
		delim = " ";	// the default characters for String Tokenizer
		delimLen = 1;
		returnTokens = false;
		}
	}
