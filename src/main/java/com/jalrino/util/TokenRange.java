package com.jalrino.util;

/**
 * The word under the cursor: its start (on the '@' or '#' it begins with), its end (exclusive),
 * and the character that follows it, or null at the end of the text.
 */
public class TokenRange {

	public final int start;
	public final int end;
	public final Character character;

	public TokenRange(int start, int end, Character character) {
		this.start = start;
		this.end = end;
		this.character = character;
	}
}
