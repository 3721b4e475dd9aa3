package oracle.dbtools.parser;

/**
 * The kinds of lexer tokens.
 */
public enum Token {
	OPERATION, IDENTIFIER, QUOTED_STRING, DQUOTED_STRING, DIGITS
}
