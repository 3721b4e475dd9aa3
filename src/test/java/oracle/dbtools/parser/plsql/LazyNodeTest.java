/*
 * Tests LazyNode on the sample package body. StackParser builds the block tree.
 * collectIdentifiers, called with one procedure's body interval, maps each declaring node to the
 * token interval where its name is visible. expand parses a node's tokens into a full tree kept as
 * its branch. Expected intervals are computed from token positions and from nodes found with
 * StackParserTest.first, not written as numbers.
 */
package oracle.dbtools.parser.plsql;

import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.javatools.util.Pair;

class LazyNodeTest {

	/**
	 * Returns the index of the first token whose text equals token exactly, with case significant,
	 * or -1 when none matches; expected intervals start at this declaring token.
	 */
	static int position(LinkedList<LexerToken> src, String token) {
		for (int i = 0; i < src.size(); i++)
			if (src.get(i).content.equals(token))
				return i;
		return -1;
	}

	@Test
	void collectsTheIdentifiersVisibleInAnInterval() throws Exception {
		LinkedList<LexerToken> src = LexerToken.parse(PlsqlCYKTest.packageBody());
		LazyNode root = StackParser.parse(src);
		LazyNode procedure = StackParserTest.first(root, "PROCEDURE", 0);
		// The procedure's third shallow child is taken as its body, and its [from, to) becomes the
		// interval passed to collectIdentifiers.
		LazyNode body = procedure.shallowChildren().get(2);
		Map<ParseNode, Pair<Integer, Integer>> ids = root.collectIdentifiers(new Pair<Integer, Integer>(body.from, body.to));
		Map<String, String> visible = new TreeMap<String, String>();
		for (Map.Entry<ParseNode, Pair<Integer, Integer>> id : ids.entrySet())
			visible.merge(id.getKey().content(src), id.getValue().toString(), (a, b) -> a + " " + b);
		// Names declared in the procedure's header and declarations are expected to stay visible
		// until two tokens before the procedure's end.
		int end = procedure.to - 2;
		LazyNode forLoop = StackParserTest.first(procedure, "FOR", 0);
		LazyNode insert = StackParserTest.first(procedure, "INSERT", 1);
		// Pair prints as (from,to), which the expected strings rebuild from positions.
		assertEquals("(" + position(src, "p_status") + "," + end + ")", visible.get("p_status")); // parameter
		assertEquals("(" + position(src, "l_ids") + "," + end + ")", visible.get("l_ids")); // variable
		assertEquals("(" + position(src, "log_it") + "," + end + ")", visible.get("log_it")); // procedure
		assertEquals("(" + (forLoop.from + 1) + "," + forLoop.to + ")", visible.get("r").split(" ")[0]); // loop index
		assertEquals("(" + (insert.from + 1) + "," + insert.to + ")", visible.get("ams_log").split(" ")[0]); // table
		assertNull(visible.get("l_budget")); // declared in a function that the interval leaves out
		assertNull(visible.get("g_debug")); // the package's own declarations are left out

		// expand parses a node's tokens and keeps the tree in its branch
		LazyNode select = StackParserTest.first(root, "SELECT", 0);
		// The branch must start at the node's first token, contain a stmt and be listed among the
		// node's children.
		select.expand(true);
		assertEquals(select.from, select.getBranch().from);
		assertTrue(select.getBranch().contains(PlsqlCYK.getInstance().stmt));
		assertTrue(select.children().contains(select.getBranch()));
	}
}
