/*
 * Tests the lexer and the block tree of StackParser. LexerToken.parse splits text into typed
 * tokens with character offsets, and StackParser.parse nests LazyNode blocks by their opening
 * keywords. The node queries then find intermediates, leaves, ancestors, parents and statements by
 * token interval. The helper first is shared with the other tests of the package.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

class StackParserTest {

	/**
	 * Returns the nth match, counting from 0, in shallowDescendants order of the nodes whose start
	 * token equals startToken ignoring case. nth is decremented only on a match, so nth = 2 skips
	 * two matches. When there are too few matches it fails with the token as the message.
	 */
	static LazyNode first(LazyNode root, String startToken, int nth) {
		for (LazyNode node : root.shallowDescendants())
			if (node.startToken.equalsIgnoreCase(startToken) && nth-- == 0)
				return node;
		throw new AssertionError(startToken);
	}

	@Test
	void lexerMakesTokenKindsAndOffsets() {
		String text = "x := 'it''s' || \"Q\" -- note\n/* c */ 1..10 a$#_1;";
		List<LexerToken> src = LexerToken.parse(text);
		// := and || come out as single-character tokens, 1..10 splits into 1, two dots and 10,
		// comments are dropped, doubled quotes stay inside a string, and $, # and _ stay inside an
		// identifier.
		assertEquals(List.of("x", ":", "=", "'it''s'", "|", "|", "\"Q\"", "1", ".", ".", "10", "a$#_1", ";"),
				src.stream().map(t -> t.content).toList());
		assertEquals(List.of(Token.IDENTIFIER, Token.OPERATION, Token.OPERATION, Token.QUOTED_STRING,
				Token.OPERATION, Token.OPERATION, Token.DQUOTED_STRING, Token.DIGITS),
				src.subList(0, 8).stream().map(t -> t.type).toList());
		// For every token, begin and end are character offsets into the text, with end exclusive.
		for (LexerToken t : src)
			assertEquals(t.content, text.substring(t.begin, t.end));
		// grammar pages: quotes delimit nothing and -- starts no comment
		src = LexerToken.parse("<pre x> 'a -- b </pre>", false, false);
		assertEquals(List.of("<", "pre", "x", ">", "'", "a", "-", "-", "b", "<", "/", "pre", ">"),
				src.stream().map(t -> t.content).toList());
	}

	@Test
	void mainPrintsTheBlockTreeOfTheSample() throws Throwable {
		String out = PlsqlCYKTest.run(() -> StackParser.main(new String[0]));
		// Token lines give index, character span, type and content; the tree prints each node's
		// token span, indented two spaces per level.
		assertTrue(out.contains("0 [0,6) IDENTIFIER select"), out);
		assertTrue(out.contains("[0,83)   pseudo root\n  [0,49)   select\n    [6,9)   (\n"), out);
		assertTrue(out.contains("  [68,83)   update"), out);
		assertFalse(out.contains("[x,y)="), out);
	}

	@Test
	void blockTreeNestsThePackageBody() throws Exception {
		LinkedList<LexerToken> src = LexerToken.parse(PlsqlCYKTest.packageBody());
		LazyNode root = StackParser.parse(src);
		// The root is the PACKAGE block, and it spans every token.
		assertEquals("PACKAGE", root.startToken);
		assertEquals(src.size(), root.to);
		// Children must lie inside their parent, in order and without overlap; end holds where the
		// previous child stopped.
		for (LazyNode node : root.shallowDescendants()) {
			int end = node.from;
			for (LazyNode child : node.shallowChildren()) {
				assertTrue(end <= child.from && child.to <= node.to, child + " in " + node);
				end = child.to;
			}
		}
		LazyNode as = root.shallowChildren().get(0);
		assertTrue(as.isAs());
		LazyNode function = first(root, "FUNCTION", 0);
		LazyNode select = first(function, "SELECT", 0);
		assertEquals("SELECT budget INTO l_budget FROM ams_campaigns WHERE campaign_id = p_id ;",
				select.content(src));
		// The interval starts one token after SELECT, and the path still runs from the root down
		// to the select inside the function's BEGIN block.
		assertEquals(List.of(root, as, function, first(function, "BEGIN", 0), select),
				root.shallowIntermediates(select.from + 1, select.to));
		assertEquals(select, root.shallowLeaf(select.from + 1, select.to));
		// A one-token interval inside the select has the select as its ancestor.
		assertEquals(select, root.ancestor(select.from + 1, select.from + 2));
		// Given a node's exact span, shallowParent returns the block that encloses that node, and
		// the root has none.
		assertEquals(first(function, "BEGIN", 0), root.shallowParent(select.from, select.to));
		assertNull(root.shallowParent(root.from, root.to));

		assertTrue(select.isStmt(root));
		assertFalse(first(function, "BEGIN", 0).isStmt(root)); // the body of the function
		LazyNode forLoop = first(root, "FOR", 0);
		assertTrue(forLoop.isStmt(root));
		assertFalse(first(forLoop, "LOOP", 0).isStmt(root)); // the loop of the FOR statement
		assertTrue(first(root, "LOOP", 4).isStmt(root)); // a plain LOOP
		assertTrue(first(root, "CASE", 0).isStmt(root));
		assertTrue(first(root, "IF", 0).isStmt(root));
		// The first child of the third FOR is its parenthesized query.
		LazyNode query = first(root, "FOR", 2).shallowChildren().get(0);
		assertEquals("( SELECT campaign_id FROM ams_campaigns WHERE ROWNUM < 5 )", query.content(src));
	}

	@Test
	void aTextMayStartWithIfCaseOrLoop() {
		// the block ends at the semicolon after END IF, and at END for CASE and LOOP
		Map<String, Integer> ends = Map.of("IF x THEN y := 1; END IF;", 11, "CASE x WHEN 1 THEN NULL; END CASE;", 8,
				"LOOP EXIT; END LOOP;", 4);
		for (Map.Entry<String, Integer> text : ends.entrySet()) {
			// Each text's first word is the start token looked up. The IF block takes all 11
			// tokens, while the CASE block ends at 8 of 10, leaving CASE ; outside.
			LazyNode block = first(StackParser.parse(LexerToken.parse(text.getKey())), text.getKey().split(" ")[0], 0);
			assertEquals("[0," + text.getValue() + ")", "[" + block.from + "," + block.to + ")", text.getKey());
		}
	}
}
