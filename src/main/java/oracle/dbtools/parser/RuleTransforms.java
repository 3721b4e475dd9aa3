package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Transformations of a grammar that keep its language.
 */
public class RuleTransforms {

	/**
	 * Prints the rules that name a symbol containing name.
	 */
	public static void printSelectedRules(String name, Set<RuleTuple> rules) {
		for (RuleTuple rule : rules)
			if (rule.head.contains(name) || Arrays.stream(rule.rhs).anyMatch(s -> s.contains(name)))
				System.out.println(rule);
	}

	/**
	 * The same language without empty right sides: each rule comes again without each
	 * combination of its nullable symbols.
	 */
	public static Set<RuleTuple> eliminateEmptyProductions(Set<RuleTuple> rules) {
		Set<String> nullable = new TreeSet<String>();
		for (boolean grown = true; grown;) {
			grown = false;
			for (RuleTuple rule : rules)
				if (!nullable.contains(rule.head) && nullable.containsAll(Arrays.asList(rule.rhs)))
					grown = nullable.add(rule.head);
		}
		Set<RuleTuple> ret = new TreeSet<RuleTuple>();
		for (RuleTuple rule : rules) {
			List<List<String>> variants = new ArrayList<List<String>>();
			variants.add(new ArrayList<String>());
			for (String s : rule.rhs) {
				int n = variants.size();
				for (int i = 0; i < n; i++) {
					List<String> with = new ArrayList<String>(variants.get(i));
					with.add(s);
					if (nullable.contains(s))
						variants.add(with);
					else
						variants.set(i, with);
				}
			}
			for (List<String> rhs : variants)
				if (!rhs.isEmpty() && !(rhs.size() == 1 && rhs.get(0).equals(rule.head)))
					ret.add(new RuleTuple(rule.head, rhs.toArray(new String[0])));
		}
		return ret;
	}

	/**
	 * Eliminates intermediate symbols (names such as select[3,10) made from a rule's name and a
	 * token span) that head a single rule of at most two symbols: each is replaced on every right
	 * side by its own right side, and its rule goes.
	 */
	public static void substituteAll(Set<RuleTuple> rules) {
		for (boolean found = true; found;) {
			found = false;
			Map<String, List<RuleTuple>> byHead = new HashMap<String, List<RuleTuple>>();
			for (RuleTuple rule : rules)
				byHead.computeIfAbsent(rule.head, k -> new ArrayList<RuleTuple>()).add(rule);
			for (List<RuleTuple> heads : byHead.values()) {
				RuleTuple single = heads.get(0);
				if (heads.size() == 1 && single.rhs.length <= 2 && single.head.matches(".*\\[\\d+,\\d+\\)")
						&& !Arrays.asList(single.rhs).contains(single.head)) {
					rules.remove(single);
					substitute(single.head, single.rhs, rules);
					found = true;
					break;
				}
			}
		}
	}

	/**
	 * Renames the symbol from to to everywhere.
	 */
	public static void substituteSymbol(String from, String to, Set<RuleTuple> rules) {
		if (from.equals(to))
			return;
		for (RuleTuple rule : new ArrayList<RuleTuple>(rules))
			if (rule.head.equals(from)) {
				rules.remove(rule);
				rules.add(new RuleTuple(to, rule.rhs));
			}
		substitute(from, new String[] { to }, rules);
	}

	/**
	 * Replaces symbol on every right side by replacement.
	 */
	private static void substitute(String symbol, String[] replacement, Set<RuleTuple> rules) {
		for (RuleTuple rule : new ArrayList<RuleTuple>(rules)) {
			if (!Arrays.asList(rule.rhs).contains(symbol))
				continue;
			List<String> rhs = new ArrayList<String>();
			for (String s : rule.rhs)
				if (s.equals(symbol))
					rhs.addAll(Arrays.asList(replacement));
				else
					rhs.add(s);
			rules.remove(rule);
			if (!(rhs.size() == 1 && rhs.get(0).equals(rule.head)))
				rules.add(new RuleTuple(rule.head, rhs.toArray(new String[0])));
		}
	}
}
