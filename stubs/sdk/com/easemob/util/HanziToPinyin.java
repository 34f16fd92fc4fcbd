package com.easemob.util;

import java.util.ArrayList;

/**
 * Stand-in for the chat service's Chinese-to-pinyin splitter. It carries no pinyin table: a run of
 * Latin letters and digits becomes one token spelled as written, and every other character becomes a
 * token of its own whose target is the character itself.
 */
public class HanziToPinyin {
	private static HanziToPinyin instance;

	public static class Token {
		public String source;
		public String target;

		Token(String source, String target) {
			this.source = source;
			this.target = target;
		}
	}

	public static synchronized HanziToPinyin getInstance() {
		if (instance == null) {
			instance = new HanziToPinyin();
		}
		return instance;
	}

	public ArrayList<Token> get(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null) {
			return tokens;
		}
		StringBuilder latin = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (c < 128 && Character.isLetterOrDigit(c)) {
				latin.append(c);
				continue;
			}
			if (latin.length() > 0) {
				tokens.add(new Token(latin.toString(), latin.toString()));
				latin.setLength(0);
			}
			if (!Character.isWhitespace(c)) {
				tokens.add(new Token(String.valueOf(c), String.valueOf(c)));
			}
		}
		if (latin.length() > 0) {
			tokens.add(new Token(latin.toString(), latin.toString()));
		}
		return tokens;
	}
}
