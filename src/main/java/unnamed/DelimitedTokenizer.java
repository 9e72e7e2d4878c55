/*
 * Splits a string into tokens separated by any character of a delimiter set, and serves them as an
 * Enumeration. It can optionally return each delimiter character as its own one-character token.
 * hasMoreTokens stores where the next token starts in nextDelimiter, and nextToken reuses that
 * position. maxDelimiter lets any character above the highest delimiter skip the indexOf lookup.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public final class DelimitedTokenizer implements Enumeration {

	private int position = 0;
	private int nextDelimiter = -1;
	private int length;
	private String text;
	private String delimiters;
	private boolean returnDelimiters;
	private boolean hasPeeked = false;
	/**
	 * No character above this value can be a delimiter, so the scans test it before calling
	 * indexOf.
	 */
	private char maxDelimiter;

	private void computeMaxDelimiter() {
		if (delimiters == null) {
			this.maxDelimiter = 0;
			return;
		}
		int m = 0;
		for (int i = 0; i < delimiters.length(); i++) {
			int c = delimiters.charAt(i);
			if (m < c) {
				m = c;
			}
		}
		this.maxDelimiter = (char)m;
	}

	/**
	 * str must not be null here; a null delim fails with NullPointerException only once tokens are
	 * counted or read.
	 */
	public DelimitedTokenizer(String str, String delim, boolean delimiters)	{
		this.text = str;
		this.length = str.length();
		this.delimiters = delim;
		this.returnDelimiters = delimiters;
		computeMaxDelimiter();
	}

	public DelimitedTokenizer(String str, String delim)	{
		this(str, delim, false);
	}

	private int skipDelimiters(int startPos)	{
		if (delimiters == null)	{
			throw new NullPointerException();
		}
		int position = startPos;
		// When delimiters are returned as tokens nothing is skipped, so the loop does not run.
		while (!returnDelimiters && position < length)	{
			char c = text.charAt(position);
			if ((c > maxDelimiter) || (delimiters.indexOf(c) < 0)) {
				break;
			}
			position++;
		}
		return position;
	}

	private int scanToken(int startPos)	{
		int position = startPos;
		while	(position < length) {
			char c = text.charAt(position);
			if ((c <= maxDelimiter) && (delimiters.indexOf(c) >= 0)) {
				break;
			}
			position++;
		}
		// An empty scan means the token starts on a delimiter; with returnDelimiters that one
		// character becomes the token, so "a,b" yields "a", ",", "b".
		if ((returnDelimiters) && (startPos == position)) {
			char c = text.charAt(position);
			if ((c <= maxDelimiter) && (delimiters.indexOf(c) >= 0)) {
				position++;
			}
		}
		return position;
	}

	public final boolean hasMoreTokens() {
		nextDelimiter = skipDelimiters(position);
		return (nextDelimiter < length);
	}

	public final String nextToken() {
		// Uses the start found by the last hasMoreTokens call when there is one; otherwise it
		// skips delimiters from the current position itself.
		position = ((nextDelimiter < 0) || hasPeeked) ? skipDelimiters(position) : nextDelimiter;
		hasPeeked = false;
		nextDelimiter = -1;
		if (position >= length)	{
			throw new NoSuchElementException();
		}
		int start = position;
		position = scanToken(position);
		return text.substring(start, position);
	}

	public final boolean hasMoreElements() {
		return hasMoreTokens();
	}

	public final Object nextElement() {
		return nextToken();
	}

	/**
	 * Works on a local position, so counting leaves the tokenizer's state unchanged; ",a,,b"
	 * counts 2 tokens when delimiters are not returned.
	 */
	public final int countTokens() {
		int count = 0;
		int position = this.position;
		while (position < length) {
			int delimiter = skipDelimiters(position);
			if (delimiter >= length) break;
			int start = scanToken(delimiter);
			count++;
			position = start;
		}
		return count;
	}
}
