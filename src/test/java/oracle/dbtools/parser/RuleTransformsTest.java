/*
 * Checks two grammar rewrites on small rule sets built by CYKTest.grammar:
 * eliminateEmptyProductions returns a new set with every empty rule gone, and substituteAll and
 * substituteSymbol change the given set in place by inlining symbols into the rules that use them.
 */
package oracle.dbtools.parser;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;

import org.junit.jupiter.api.Test;

class RuleTransformsTest {

	@Test
	void emptyProductionsGoWithoutChangingTheLanguage() {
		// O and R are both nullable, so S -> 'a' O 'b' O yields four variants with each O kept or
		// dropped; in the expected set R -> R R gains no R -> R, and S -> R gains no empty S rule.
		Set<RuleTuple> rules = RuleTransforms.eliminateEmptyProductions(CYKTest.grammar("S -> 'a' O 'b' O",
				"O -> 'c'", "O -> ", "R -> R R", "R -> 'r'", "R -> ", "S -> R"));
		assertEquals(CYKTest.grammar("S -> 'a' O 'b' O", "S -> 'a' 'b' O", "S -> 'a' O 'b'", "S -> 'a' 'b'",
				"O -> 'c'", "R -> R R", "R -> 'r'", "S -> R"), rules);
	}

	@Test
	void intermediateSymbolsOfAtMostTwoAreSubstituted() {
		Set<RuleTuple> rules = CYKTest.grammar("select -> select[0,4)", "select[0,4) -> select[0,1) select[1,4)",
				"select[0,1) -> 'SELECT'", "select[1,4) -> expr", "select[1,4) -> 'DISTINCT' expr",
				"list[0,2) -> list[0,2) list[0,2)", "list[0,2) -> expr", "x -> list[0,2)");
		// select[0,4) and select[0,1), which have one production each, are inlined into their
		// users; select[1,4), with two productions, and the self-referencing list[0,2) stay.
		RuleTransforms.substituteAll(rules);
		assertEquals(CYKTest.grammar("select -> 'SELECT' select[1,4)", "select[1,4) -> expr",
				"select[1,4) -> 'DISTINCT' expr", "list[0,2) -> list[0,2) list[0,2)", "list[0,2) -> expr",
				"x -> list[0,2)"), rules);
		// After this call no rule mentions expr anywhere, so every right-hand-side occurrence is
		// replaced.
		RuleTransforms.substituteSymbol("expr", "'.'", rules);
		assertTrue(rules.contains(new RuleTuple("select[1,4)", new String[] { "'DISTINCT'", "'.'" })));
		assertFalse(rules.toString().contains("expr"));
	}
}
