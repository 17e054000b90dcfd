package app.image;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * String tokenizer exposed as an Enumeration. Delimiters can be swapped per call, and when
 * returnDelims is true each delimiter character comes back as its own token.
 */
public class TokenEnumerator implements Enumeration {
private int position;
private int tokenEnd;
private int length;
private String text;
private String delimiters;
private boolean returnDelims;
private boolean delimsChanged;
private int maxDelim;
/**
 * If any delimiter char is in the high-surrogate range, lookups go through delimChars instead of
 * String.indexOf.
 */
private boolean hasSurrogates = false; // true if the delimiters contain a high surrogate
private int[] delimChars; // delimiter chars; null if 
                          // hasSurrogates is false

public TokenEnumerator(String string, String delimiters, boolean returnDelims) {
    position = 0;
    tokenEnd = -1;
    delimsChanged = false;
    text = string;
    length = string.length();
    this.delimiters = delimiters;
    this.returnDelims = returnDelims;
    initDelimiters();
}

/**
 * Constructs a new instance.
 *
 * @param string
 *            the string to be tokenized.
 * @param delimiters
 *            the initial delimiters to use for tokenizing.
 */
public TokenEnumerator(String string, String delimiters) {
    this(string, delimiters, false);
}

/**
 * Constructs a new instance.
 *
 * @param string
 *            the string to be tokenized.
 */
public TokenEnumerator(String string) {
    this(string, " \t\n\r\f", false);	
}

/**
 * UTF-16 length of a code point: values below 0x10000 take one char, all others take two.
 */
private int charCount(int codePoint) {
	return codePoint < 0x10000 ? 1 : 2;
}

/**
 * maxDelim allows a fast reject: any char above it cannot be a delimiter. A null delimiter string
 * leaves maxDelim at 0, and skipDelimiters then throws.
 */
private void initDelimiters() {
    if (delimiters == null){
    	maxDelim = 0;
        return;
    }
    int max = '\0';
    char ch;
	int i = 0, count = 0;
	// The loop steps by charCount of a char, which is always below 0x10000, so it always advances
	// by 1.
	for (i=0;i<delimiters.length();i+=charCount(ch)){
		ch = delimiters.charAt(i);
		if (ch >= 0xD800 && ch <= 0xDBFF) {
			ch = delimiters.charAt(i);
			hasSurrogates = true;
		} 
		if (max < ch)
			max = ch;
		count++;
	}
	maxDelim = max;
    // hasSurrogates is never reset here, so once set it stays true after nextToken(String)
    // installs new delimiters.
    if(hasSurrogates){
    	delimChars = new int[count];
    	for(i=0, count = 0; i<delimChars.length; i++){
    		char delim = delimiters.charAt(count);
    		delimChars[i] = delim;
    		count+=charCount(delim);
    	}
    }
}

/**
 * Returns the first position at or after startPos that is not a delimiter,
 * or startPos itself when delimiters are returned as tokens.
 */
private int skipDelimiters(int startPos) {
	if (delimiters == null)
		throw new NullPointerException();
		
	int position = startPos;
	while (!returnDelims && position < length) {
		if(!hasSurrogates){
			char c = text.charAt(position);
			if ((c > maxDelim) || (delimiters.indexOf(c) < 0))
				break;
			position++;
		} else {
			char c = text.charAt(position);
			if ((c > maxDelim) || !isDelimChar(c)){
				break;
			}
			position+=charCount(c);
		}
	}
	return position;
}

/**
 * Returns the position just past the token that starts at startPos.
 */
private int scanToken(int startPos) {
	int position = startPos;
	while (position < length) {
		if (!hasSurrogates) {
			char c = text.charAt(position);
			if ((c <= maxDelim) && (delimiters.indexOf(c) >= 0))
				break;
			position++;
		} else {
			char c = text.charAt(position);
			if ((c <= maxDelim) && isDelimChar(c))
				break;
			position+=charCount(c);
		}
	}
	// Entered only when returnDelims is set and no token chars were found: the single delimiter at
	// startPos becomes the token.
	if (returnDelims && (startPos == position)) {
		if (!hasSurrogates) {
			char c = text.charAt(position);
			if ((c <= maxDelim) && (delimiters.indexOf(c) >= 0))
				position++;
		} else {
			char c = text.charAt(position);
			if ((c <= maxDelim) && isDelimChar(c))
				position+=charCount(c);
		}
	}
	return position;
}

private boolean isDelimChar(int codepoint){
	for(int i = 0; i<delimChars.length; i++) {
		if (delimChars[i] == codepoint)
			return true;
	}
	return false;
}


/**
 * Answers a boolean indicating whether there are more tokens in the target
 * string.
 * 
 * @return <code>true</code> if there are more tokens, <code>false</code>
 *         otherwise.
 */
public boolean hasMoreTokens() {
    // Caches the start of the next token so that nextToken can reuse it without rescanning.
    tokenEnd = skipDelimiters(position);
    return tokenEnd < length;
}

/**
 * Answers a String containing the next token in the target string. A
 * NoSuchElementException is thrown if there are no more tokens in the target
 * string.
 * 
 * @return a String containing the next token.
 * 
 * @exception java.util.NoSuchElementException
 *                when there are no more tokens
 */
public String nextToken() {
    // The cached position is valid only when hasMoreTokens ran since the last call and the
    // delimiters have not changed.
    position = tokenEnd >= 0 && !delimsChanged ? tokenEnd : skipDelimiters(position);
    delimsChanged = false;
    tokenEnd = -1;
    if (position >= length) {
        throw new NoSuchElementException();
    }
    int start = position;
    position = scanToken(position);
    return text.substring(start, position);
}

/**
 * Answers a String containing the next token in the target string after
 * changing the delimiters. A NoSuchElementException is thrown if there are no
 * more tokens in the target string.
 * 
 * @param delim
 *            the new delimiters.
 * 
 * @return a String containing the next token.
 * 
 * @exception java.util.NoSuchElementException
 *                when there are no more tokens
 */
public String nextToken(String delim) {
    // Scanning resumes from the current position under the new delimiters, and they stay in effect
    // for later calls.
    delimiters = delim;
    delimsChanged = true;
    initDelimiters();
    return nextToken();
}

/**
 * Answers a boolean indicating whether there are more tokens in the target
 * string.
 * 
 * @return true if there are more tokens, false otherwise
 */
public boolean hasMoreElements() {
    return hasMoreTokens();
}

/**
 * Answers the next token Object in the target string.
 * 
 * @return the next token
 * 
 * @exception java.util.NoSuchElementException
 *                When there are no more tokens.
 */
public Object nextElement() {
    return nextToken();
}

/**
 * Returns the number of tokens remaining.
 * 
 * @return the number of remaining tokens.
 */
public int countTokens() {
    int count = 0;
    int start = position;
    while (start < length) {
        int end = skipDelimiters(start);
        if (end >= length) {
            break;
        }
        start = scanToken(end);
        count++;
    }
    return count;
}
}
