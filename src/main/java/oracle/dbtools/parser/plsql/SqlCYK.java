/*
 * Specializes the CYK chart parser for SQL. It builds one shared instance from the SqlRules rule
 * set. For each token it seeds a chart cell with the grammar rules the token can start, and it
 * tells the base parser which symbols are atomic and which are delimited lists. getInstance calls
 * init lazily; init creates the instance and then fills the keyword set through getSymbol, so
 * getSymbol works only after init has assigned instance. The main method shows the call order:
 * initArray, then closure over the full range, then print and forest.
 */
package oracle.dbtools.parser.plsql;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.util.Service;

public class SqlCYK extends CYK {
	public static SqlCYK instance = null;
	/**
	 * Returns null when init failed, because init logs the error and clears instance; each later
	 * call then tries init again.
	 */
	public static SqlCYK getInstance() {
		if (instance!=null) {
			return instance;
		}
		init();
		return instance;
	}
	public static void main(String argv[]) throws Exception {
		String test = "test.sql";
		
		long h = Runtime.getRuntime().totalMemory();
        long hf = Runtime.getRuntime().freeMemory();
        System.out.println("mem="+(h-hf));
        
        

        getInstance().printSelectedChomskiRules("query_name");
        System.out.println(getInstance().allSymbols[1010]);
        
        String input = Service.readFile(SqlCYK.class,test);
		List<LexerToken> src = LexerToken.parse(input);
		Visual visual = new Visual(src,getInstance());
        long t1 = System.currentTimeMillis();
		Matrix matrix = getInstance().initArray(src); 
        long t2 = System.currentTimeMillis();
        System.out.println("Init array time = " + (t2 - t1));
        int size = matrix.size();
        int begin = 0;
        int end = size;
        TreeMap<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();
        t1 = System.currentTimeMillis();
        getInstance().closure(matrix, begin, end + 1, skipRanges, -1);
        t2 = System.currentTimeMillis(); 
        System.out.println("Parse time = " + (t2 - t1));
        // skipRanges is printed after closure, so any entries that call adds to it are shown.
        System.out.println(skipRanges);
        instance.print(matrix,begin,end);
        t1 = System.currentTimeMillis();
        instance.forest(end, matrix);
        t2 = System.currentTimeMillis(); 
        System.out.println("Reduction time = " + (t2 - t1));
        visual.draw(matrix);
		
        h = Runtime.getRuntime().totalMemory();
        hf = Runtime.getRuntime().freeMemory();
        System.out.println("mem="+(h-hf));
        
        
	}

	/**
	 * Symbol numbers of reserved words. Even when such a word is lexed as an identifier, it is not
	 * also read as the identifier symbol. init fills the set once.
	 */
	private static Set<Integer> keywords = new TreeSet<Integer>();
	
	static void init() {		
		try {
			Set<RuleTuple> originalRules = SqlRules.getRules();
			instance = new SqlCYK(originalRules);
			// getSymbol reads the static instance, so these lookups must follow the assignment
			// above. A quoted name that the grammar lacks makes get return null, and unboxing it
			// throws; the catch below then leaves instance null.
			keywords.add(SqlCYK.getSymbol("'SELECT'"));
			keywords.add(SqlCYK.getSymbol("'FROM'"));
			keywords.add(SqlCYK.getSymbol("'WHERE'"));
			keywords.add(SqlCYK.getSymbol("'AND'"));
			keywords.add(SqlCYK.getSymbol("'OR'"));
			keywords.add(SqlCYK.getSymbol("'NOT'"));
			keywords.add(SqlCYK.getSymbol("'CREATE'"));
			keywords.add(SqlCYK.getSymbol("'ALTER'"));
			keywords.add(SqlCYK.getSymbol("'TABLE'"));
			keywords.add(SqlCYK.getSymbol("'TABLESPACE'"));
			keywords.add(SqlCYK.getSymbol("'VALUES'"));
			keywords.add(SqlCYK.getSymbol("'NUMBER'"));
			keywords.add(SqlCYK.getSymbol("'VARCHAR2'"));
			keywords.add(SqlCYK.getSymbol("'DATE'"));
			keywords.add(SqlCYK.getSymbol("'INTEGER'"));
			
		} catch (Exception e) {
            // A failed build leaves no instance, and the logged message is the top stack frame of
            // the exception.
            instance = null;
            Logger.getLogger(SqlCYK.class.getName())
            .log(Level.WARNING, e.getStackTrace()[0].toString(), e);
		}
	}		
	public SqlCYK(Set<RuleTuple> originalRules) {
		super(originalRules);
        System.out.println(originalRules.size());
	}

	@Override
	public int[] atomicSymbols() {
		// Both names are looked up on every call; if either is absent from the grammar, unboxing
		// it into the int array throws.
		return new int[] {symbolIndexes.get("scalar_subquery_expression"),symbolIndexes.get("parenthesized_condition")};
	}
	
	@Override
	public Map<Integer, Integer> delimitedSymbols() {
		// Maps each list symbol to the separator symbol between its items; for example, items of
		// select_list are split by the ',' symbol.
		HashMap<Integer, Integer> ret = new HashMap<Integer, Integer>();
		ret.put(symbolIndexes.get("select_list"), symbolIndexes.get("','"));
		ret.put(symbolIndexes.get("compound_condition"),symbolIndexes.get("AND_OR"));
		ret.put(symbolIndexes.get("subquery"),symbolIndexes.get("SET_OPER"));
		return ret;
	};	
	
	@Override
	public void initArrayElement(Matrix ret, int p, LexerToken t,boolean aggressive) {
    	// Keyword symbols are stored as the upper-cased text in single quotes, so the token select
    	// looks up 'SELECT'; Locale.ROOT keeps the case change independent of the default locale.
    	Integer k = symbolIndexes.get("'"+t.content.toUpperCase(Locale.ROOT)+"'");
    	// The TreeSet holds each rule number once, so a rule reached both through the keyword and
    	// through the identifier symbol is stored only once.
    	Set<Integer> ls = new TreeSet<Integer>();
    	if (k != null) {
            ls.addAll(singleRhsRules[k]);
    	}
    	if (t.type==Token.IDENTIFIER) {
            // A word with no keyword symbol, or one not in keywords, may also be an identifier.
            // For example, TABLE gets only its keyword rules, while a keyword outside the set gets
            // both kinds.
            if (k == null || !keywords.contains(k)) {
            	int id = symbolIndexes.get("identifier");
            	ls.addAll(singleRhsRules[id]);
            }
    	} else if (t.type==Token.DQUOTED_STRING) {
        	// A double-quoted name is read as an identifier even when its text matches a keyword.
        	int id = symbolIndexes.get("identifier");
        	ls.addAll(singleRhsRules[id]);
    	} else if (t.type==Token.QUOTED_STRING) {
        	int id = symbolIndexes.get("string_literal");
        	ls.addAll(singleRhsRules[id]);
    	} else if (t.type==Token.DIGITS) {
        	int id = symbolIndexes.get("digits");
        	ls.addAll(singleRhsRules[id]);
    	}
        int[] tmp = new int[ls.size()];
        int i = 0;
        for (int e : ls) {
            // Each entry packs the position p with a rule number through Service.pair; the whole
            // array goes into the cell for the one-token span [p, p+1).
            tmp[i++] = Service.pair(p, e);
        }
        ret.put(Service.pair(p, p + 1),tmp);		
	}

	/**
	 * Collects rules whose head contains the name, with any bracketed suffix cut off, or whose
	 * right side contains it, and prints them as a tree starting from the name. The match uses
	 * contains, so a short name also picks up longer symbol names that include it.
	 */
	public void printChomskiRulesHierachy(String name) {
    	System.out.println("-------------Chomsky Rules Hierachy------------");
    	int p = name.indexOf('[');
    	List<ChomskiTuple> subset = new LinkedList<ChomskiTuple>();
		for (ChomskiTuple rule : rules) {
			// The name is cut at '[' only when p > 0, so a name that starts with '[' is matched
			// whole.
			if (allSymbols[rule.head].contains(p>0?name.substring(0, p):name)
		    		|| allSymbols[rule.rhs0].contains(name)
		    		|| (rule.rhs1 >= 0 && allSymbols[rule.rhs1].contains(name))) {
		    		subset.add(rule);
		    	} 
		}
		printRule(name,subset,0);	
    	System.out.println("-------------------------------------");
	}

	/**
	 * Heads are matched here with equals, unlike the caller's contains filter, so only symbols
	 * whose names match exactly are expanded.
	 */
	private void printRule(String name, List<ChomskiTuple> subset, int ident) {
		// Below a name its own rules are left out, so a recursive rule such as S -> S S ends.
		List<ChomskiTuple> below = new LinkedList<ChomskiTuple>(subset);
		below.removeIf(rule -> allSymbols[rule.head].equals(name));
		for (ChomskiTuple rule : subset) {
			if (allSymbols[rule.head].equals(name)) {
				Service.identln(ident, rule.toString());
				printRule(allSymbols[rule.rhs0],below, ident+1); 
				if (rule.rhs1>=0) {
					printRule(allSymbols[rule.rhs1],below, ident+1);
				}
			}
		}
	}	
	/**
	 * Valid only after init has set instance; an unknown name makes get return null, and unboxing
	 * it throws.
	 */
	static public int getSymbol(String string) {
		return instance.symbolIndexes.get(string);
	}
}
