/*
 * Builds a coarse block tree of PL/SQL source in one pass over the tokens, using a stack of open
 * LazyNodes. Opening words such as DECLARE, BEGIN, IF, LOOP, DML and DDL starts, and '(' push a
 * node. Tokens such as ';', END and ')' close the top node, set its end position and attach it to
 * the node below. Transitions such as AS followed by BEGIN close the top node and open a new one
 * in the same step. A pseudo root spanning all tokens lies at the bottom, and popping it yields a
 * node named error.
 */
package oracle.dbtools.parser.plsql;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;
import oracle.dbtools.util.Service;

public class StackParser {

	public static LazyNode parse(LinkedList<LexerToken> src) {
		
		LinkedList<LazyNode> stack = new LinkedList<LazyNode>();
		LazyNode pseudoRoot = new LazyNode(0,"pseudo root",src);
		pseudoRoot.to = src.size();
		stack.add(pseudoRoot);				
		LexerToken  prior  = null;
		LexerToken  prior2 = null;
		int pos = -1;
		for (LexerToken tok : src) {
			pos++;
			// A null token ends the scan early.
			if (stack.size()==0 || tok == null) {
				break;
			}
			String token = tok.content;
			LazyNode candidate = new LazyNode(pos,token,src);
			LazyNode top = stack.getLast();
			// A DDL word opens a block only at the start or after an operation token. A DML word
			// does not open inside another DML, '(', DDL or AS block, and WITH right after TIME or
			// TIMESTAMP (as in TIMESTAMP WITH TIME ZONE) does not start a query. IF, CASE and LOOP
			// after END do not open a block, and FOR opens one only from the third token on and
			// not in OPEN c FOR.
			if (
				   candidate.isDDL() && (prior == null || prior.type == Token.OPERATION)
				|| candidate.isAs() && top.isCompilationUnit() 
				|| candidate.isCompilationUnit()			
					  && !top.isDDL() 
					  && (prior == null || !".".equals(prior.content))
				|| candidate.isDML()
					  && !top.isDML() && !"(".equals(top.startToken) 
					  && !top.isDDL() && !top.isAs()
					  && (prior == null || !"with".equalsIgnoreCase(token)
					         || (! ("time".equalsIgnoreCase(prior.content)) && !("timestamp".equalsIgnoreCase(prior.content)) ))
				|| "declare".equalsIgnoreCase(token)
					  && !top.isDDL() && !top.isAs() 
				|| "begin".equalsIgnoreCase(token)
					  && !top.isAs() && !top.isDDL()
				|| "if".equalsIgnoreCase(token)
					  && (prior == null || !"end".equalsIgnoreCase(prior.content))
					  && !top.isDDL() 
				|| "case".equalsIgnoreCase(token) 
					  && (prior == null || !"end".equalsIgnoreCase(prior.content))
					  && !top.isDDL() 
				|| "loop".equalsIgnoreCase(token) 
					  && (prior == null || !"end".equalsIgnoreCase(prior.content))
					  && !top.isDDL() 
				|| "for".equalsIgnoreCase(token) 
					  && ((prior2 != null && !("open".equalsIgnoreCase(prior2.content)))
					      && !top.isDDL() && !top.isAs())
				|| "while".equalsIgnoreCase(token) 
					  && !top.isDDL() 
				|| "(".equals(token)
				) {
				stack.add(candidate);
			} else if (
				   "begin".equalsIgnoreCase(token)
			        && top.isAs() 
			    || candidate.isCompilationUnit()			
			          && top.isDDL()
			) {
				// BEGIN after AS ends the declaration section, and a compilation-unit word inside
				// DDL replaces the DDL node. The closed node ends before this token (to = pos,
				// exclusive) and the new node starts at it.
				top.to = pos;
				stack.removeLast();
				if (stack.size() ==0) {
					// Popping the pseudo root means the source closed more blocks than it opened.
					return new LazyNode(0,"error",src);
				}
		    	stack.getLast().addTopLevel(top);
				stack.add(candidate);
			} else if (
					";".equals(token) && top.isCompilationUnit() 			
				|| ";".equals(token) && top.isDML() 				
				|| ";".equals(token) && top.isDDL()
				|| ";".equals(token) && "if".equalsIgnoreCase(top.startToken) 
					   && "if".equalsIgnoreCase(prior.content) 
				|| ";".equals(token) && "for".equalsIgnoreCase(top.startToken) 
					   && "loop".equalsIgnoreCase(prior.content) 				
				|| ";".equals(token) && "while".equalsIgnoreCase(top.startToken) 
					   && "loop".equalsIgnoreCase(prior.content) 
				|| ";".equals(token) && "declare".equalsIgnoreCase(top.startToken) 
					   && "end".equalsIgnoreCase(prior.content) 
				|| "end".equalsIgnoreCase(token) && "case".equalsIgnoreCase(top.startToken) 
				|| "end".equalsIgnoreCase(token) && "begin".equalsIgnoreCase(top.startToken) 				
				|| "end".equalsIgnoreCase(token) && "loop".equalsIgnoreCase(top.startToken) 
				|| "end".equalsIgnoreCase(token) && top.isAs() 
				|| ")".equals(token)
				) {
				// The closing token belongs to the node, so to is one past it: '(' at 3 and ')' at
				// 7 give [3,8).
				top.to = pos+1;
				stack.removeLast();
				if (stack.size() ==0) {
					return new LazyNode(0,"error",src);
				}
				stack.getLast().addTopLevel(top);
			}
			// prior2 holds the token two places back; the FOR test above uses it.
			prior2 = prior;
			prior = tok;
		}
		
		// If we didn't identify objects as expected, set the name to the start token
		if (pseudoRoot.shallowChildren().size() ==0 && pseudoRoot.from < src.size()) {
			pseudoRoot.startToken = src.get(pseudoRoot.from).content;
		}
		
		// If the input was one plsql package, we can get rid of the pseudo root
		if (pseudoRoot.shallowChildren().size() ==1) {
			for (LazyNode child : pseudoRoot.shallowChildren()) {
				// The child must span the whole token range [0, size) to replace the root.
				if (child.from == pseudoRoot.from && child.to == pseudoRoot.to) {
					pseudoRoot = child;
				}
			}
		}
		return pseudoRoot;
	}
	/**
	 * Parses test.sql and compares every descendant with all earlier ones, looking for ranges that
	 * overlap without nesting. It prints the first such pair, the time and then exits; if no pair
	 * is found it prints the tree.
	 */
	public static void main(String [] dummy) throws Exception {
		
		String input = Service.readFile(StackParser.class, "test.sql"); 
        long h = Runtime.getRuntime().totalMemory();
        long hf = Runtime.getRuntime().freeMemory();
        System.out.println("mem="+(h-hf));
        long t1 = System.currentTimeMillis();
		LinkedList<LexerToken> src = LexerToken.parse(input);
		LexerToken.print(src);
		LazyNode root = parse(src);
		System.gc();
        h = Runtime.getRuntime().totalMemory();
        hf = Runtime.getRuntime().freeMemory();
        System.out.println("mem="+(h-hf));
        
        long t2 = System.currentTimeMillis();
        System.out.println("time = " + (t2 - t1));
        
        Set<Long> tmp = new HashSet<Long>();
        for (ParseNode desc : root.descendants()) {
        	for (long t : tmp) {
        		int x = Service.lX(t);
        		int y = Service.lY(t);
        		// The first test matches a node that starts before [x,y) and ends inside it, and
        		// the second matches one that starts inside and ends after it; for example, [2,6)
        		// and [4,9) overlap this way.
        		if (desc.from < x && x < desc.to && desc.to < y
        			||
        			x < desc.from && desc.from < y && y < desc.to
        		) {
	        		System.out.println(
	        				  "[x,y)=[" +x+","+y+")" +"\n"
	        				+ "[from,to)=" +"["+desc.from+","+desc.to+")");

	                t2 = System.currentTimeMillis();
	                System.out.println("time = " + (t2 - t1));
	                System.exit(0);
        		}

        	}
        	// Each range is packed into one long with lPair.
        	tmp.add(Service.lPair(desc.from,desc.to));
        }
        root.printTree();
	}
}
