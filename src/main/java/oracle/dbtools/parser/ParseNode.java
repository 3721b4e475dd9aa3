package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A node of a parse tree over the tokens [from, to), holding the symbols it was recognized as.
 */
public class ParseNode implements Comparable<ParseNode> {
	public int from;
	public int to;
	public SortedSet<ParseNode> topLevel = new TreeSet<ParseNode>();
	private Set<Integer> content = new TreeSet<Integer>();
	protected CYK cyk;

	/**
	 * Each symbol that is not negative goes into the content.
	 */
	public ParseNode(int from, int to, int symbol, int symbol2, CYK cyk) {
		this.from = from;
		this.to = to;
		this.cyk = cyk;
		if (symbol >= 0)
			content.add(symbol);
		if (symbol2 >= 0)
			content.add(symbol2);
	}

	public void addTopLevel(ParseNode child) {
		topLevel.add(child);
	}

	public Set<ParseNode> children() {
		return topLevel;
	}

	public Set<Integer> content() {
		return content;
	}

	public boolean contains(int symbol) {
		return content.contains(symbol);
	}

	/**
	 * The text of the node's tokens, separated by blanks.
	 */
	public String content(List<LexerToken> src) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(i > from ? " " : "").append(src.get(i).content);
		return sb.toString();
	}

	/**
	 * Pre-order: this node first.
	 */
	public List<ParseNode> descendants() {
		List<ParseNode> ret = new ArrayList<ParseNode>();
		ret.add(this);
		for (ParseNode child : children())
			ret.addAll(child.descendants());
		return ret;
	}

	/**
	 * The first node, in pre-order, with a child spanning exactly [from, to); null if none.
	 */
	public ParseNode parent(int from, int to) {
		for (ParseNode node : descendants())
			for (ParseNode child : node.children())
				if (child.from == from && child.to == to)
					return node;
		return null;
	}

	/**
	 * Shifts the node and all its descendants by offset tokens.
	 */
	public void moveInterval(int offset) {
		for (ParseNode node : descendants()) {
			node.from += offset;
			node.to += offset;
		}
	}

	/**
	 * True when no symbol of the content is a grammar symbol of its own, only auxiliary ones.
	 */
	public boolean isAuxiliary() {
		for (int s : content)
			if (!cyk.isAuxiliary(s))
				return false;
		return true;
	}

	/**
	 * From first, then the longer first.
	 */
	@Override
	public int compareTo(ParseNode o) {
		return from != o.from ? from - o.from : o.to - to;
	}

	protected String toString(int depth) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append("[" + from + "," + to + ")");
		for (int s : content)
			sb.append("  " + cyk.allSymbols[s]);
		return sb.toString();
	}

	@Override
	public String toString() {
		return toString(0);
	}

	public void printTree() {
		printTree(0);
	}

	private void printTree(int depth) {
		System.out.println(toString(depth));
		for (ParseNode child : children())
			child.printTree(depth + 1);
	}
}
