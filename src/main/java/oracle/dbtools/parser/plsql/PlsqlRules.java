package oracle.dbtools.parser.plsql;

import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.parser.RuleTuple;

/**
 * The PL/SQL grammar.
 */
public class PlsqlRules {
	public static Set<RuleTuple> getRules() {
		Set<RuleTuple> ret = new TreeSet<RuleTuple>();
		return ret;
	}
}
