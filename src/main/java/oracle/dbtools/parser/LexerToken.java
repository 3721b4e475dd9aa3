package oracle.dbtools.parser;

import java.util.LinkedList;
import java.util.List;

/**
 * A token of SQL or PL/SQL text: its content, its kind, and the character offsets [begin, end)
 * it was read from.
 */
public class LexerToken {
	public String content;
	public Token type;
	public int begin;
	public int end;

	public LexerToken(String content, int begin, int end, Token type) {
		this.content = content;
		this.begin = begin;
		this.end = end;
		this.type = type;
	}

	/**
	 * Lexes SQL and PL/SQL: quotes delimit strings, and -- and /* start comments.
	 */
	public static LinkedList<LexerToken> parse(String input) {
		return parse(input, true, true);
	}

	/**
	 * White space makes no token. With quotes, '...' ('' inside) is a QUOTED_STRING and "..." a
	 * DQUOTED_STRING; without, a quote is an OPERATION token. With comments, -- to the end of the
	 * line and a slash-star comment make no token. A run of digits is DIGITS, a word of letters, digits,
	 * _, $ and # an IDENTIFIER, and every other character a one-character OPERATION.
	 */
	public static LinkedList<LexerToken> parse(String input, boolean quotes, boolean comments) {
		LinkedList<LexerToken> ret = new LinkedList<LexerToken>();
		int n = input.length();
		int i = 0;
		while (i < n) {
			char c = input.charAt(i);
			int start = i;
			Token type;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (comments && input.startsWith("--", i)) {
				i = input.indexOf('\n', i);
				if (i < 0)
					i = n;
				continue;
			} else if (comments && input.startsWith("/*", i)) {
				i = input.indexOf("*/", i + 2);
				i = i < 0 ? n : i + 2;
				continue;
			} else if (quotes && (c == '\'' || c == '"')) {
				i++;
				while (i < n && (input.charAt(i) != c || c == '\'' && i + 1 < n && input.charAt(i + 1) == c))
					i += input.charAt(i) == c ? 2 : 1;
				i = Math.min(i + 1, n);
				type = c == '\'' ? Token.QUOTED_STRING : Token.DQUOTED_STRING;
			} else if (Character.isDigit(c)) {
				while (i < n && Character.isDigit(input.charAt(i)))
					i++;
				type = Token.DIGITS;
			} else if (isWordChar(c)) {
				while (i < n && (isWordChar(input.charAt(i)) || Character.isDigit(input.charAt(i))))
					i++;
				type = Token.IDENTIFIER;
			} else {
				i++;
				type = Token.OPERATION;
			}
			ret.add(new LexerToken(input.substring(start, i), start, i, type));
		}
		return ret;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetter(c) || c == '_' || c == '$' || c == '#';
	}

	/**
	 * Prints one token a line: its index, offsets, type and content.
	 */
	public static void print(List<LexerToken> src) {
		int i = 0;
		for (LexerToken t : src)
			System.out.println((i++) + " [" + t.begin + "," + t.end + ") " + t.type + " " + t.content);
	}
}
