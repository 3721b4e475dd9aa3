/*
 * Builds a coarse parse of PL/SQL source as a tree of nodes, each covering a half-open token range
 * [from, to) of a shared token list and tagged with the token that opens it. Range queries walk
 * only these lazy nodes to find the nodes that contain a range. expand parses one node's tokens on
 * demand with the shared PlsqlCYK instance and keeps the result as branch. collectIdentifiers
 * drives that expansion over the subtree to map identifier and table-reference nodes to the token
 * ranges where they apply.
 */
package oracle.dbtools.parser.plsql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.javatools.util.Pair;

public class LazyNode extends ParseNode {
	public String startToken;
	/**
	 * Whole token list shared by the nodes; from and to are positions in it, so expand and
	 * getSrcFragment walk it from its start each time.
	 */
	LinkedList<LexerToken> src;

	/**
	 * Only the start is known here; the end and both symbols are passed to ParseNode as -1.
	 */
	public LazyNode(int begin, String start, LinkedList<LexerToken> src) {
		super(begin, -1, -1, -1, PlsqlCYK.getInstance());
		this.startToken = start;
		this.src = src;
	}

	/**
	 * Detailed parse of this node's tokens, null until expand runs or collectIdentifiers attaches
	 * a loop identifier to a for node; the shallow walks below never include it.
	 */
	private ParseNode branch = null;

	public ParseNode getBranch() {
		return branch;
	}

	@Override
	public Set<ParseNode> children() {
		if (branch == null)
			return super.children();
		Set<ParseNode> ret = new TreeSet<ParseNode>();
		ret.addAll(super.children());
		ret.add(branch);
		return ret;
	}

	/**
	 * Uses super.children(), so branch is never among the result and every shallow walk stays on
	 * the coarse tree.
	 */
	public List<LazyNode> shallowChildren() {
		List<LazyNode> ret = new ArrayList<LazyNode>();
		for (ParseNode child : super.children()) {
			if (child instanceof LazyNode)
				ret.add((LazyNode) child);
		}
		return ret;
	}

	public List<LazyNode> shallowDescendants() {
		List<LazyNode> ret = new ArrayList<LazyNode>();
		ret.add(this);
		for (Iterator<LazyNode> iterator = shallowChildren().iterator(); iterator.hasNext();) {
			ret.addAll(iterator.next().shallowDescendants());
		}
		return ret;
	}

	/**
	 * Collects the nodes containing [head, tail), outermost first, descending only into children
	 * that contain it. Example: root [0,100) with child [10,40) holding [20,30); for (22,25) the
	 * result is root, [10,40), [20,30). This node is added only if it contains the range, though
	 * its children are still checked.
	 */
	public List<LazyNode> shallowIntermediates(int head, int tail) {
		List<LazyNode> ret = new ArrayList<LazyNode>();
		if (from <= head && tail <= to) ret.add(this);
		for (LazyNode n : shallowChildren()) {
			if (n.from <= head && tail <= n.to)
				ret.addAll(n.shallowIntermediates(head, tail));
		}
		return ret;
	}

	/**
	 * Returns the first containing node, outermost first, that has a lazy child spanning exactly
	 * [head, tail), or null if none has.
	 */
	public LazyNode shallowParent(int head, int tail) {
		for (LazyNode descendant : shallowIntermediates(head, tail))
			for (LazyNode child : descendant.shallowChildren())
				if (child.from == head && child.to == tail)
					return descendant;
		return null;
	}

	/**
	 * Because the list runs outermost first, this is the innermost node on the first containing
	 * path, or null if no containing leaf exists.
	 */
	public LazyNode shallowLeaf(int head, int tail) {
		for (LazyNode descendant : shallowIntermediates(head, tail)) {
			if (descendant.shallowChildren().size() == 0 && descendant.from <= head && tail <= descendant.to)
				return descendant;
		}
		return null;
	}

	/**
	 * Follows the first child containing the range at each level; unlike shallowIntermediates it
	 * never returns null and may return this even when this does not contain the range.
	 */
	public LazyNode ancestor(int head, int tail) {
		List<LazyNode> candidates = this.shallowChildren();
		if (candidates.size() == 0)
			return this;
		for (LazyNode child : candidates)
			if (child.from <= head && tail <= child.to)
				return child.ancestor(head, tail);
		return this;
	}

	@Override
	public boolean isAuxiliary() {
		return false;
	}

	@Override
	protected String toString(int depth) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < depth; i++)
			sb.append("  ");
		sb.append("[" + from + "," + to + ") ");
		sb.append("  " + startToken);
		return sb.toString();
	}

	public boolean isAs() {
		return "is".equalsIgnoreCase(startToken) || "as".equalsIgnoreCase(startToken)
				|| "before".equalsIgnoreCase(startToken) || "after".equalsIgnoreCase(startToken);
	}

	public boolean isCompilationUnit() {
		return "package".equalsIgnoreCase(startToken) || "trigger".equalsIgnoreCase(startToken) || isProcedure();
	}

	public boolean isProcedure() {
		return "function".equalsIgnoreCase(startToken) || "procedure".equalsIgnoreCase(startToken);
	}

	public boolean isDML() {
		return "insert".equalsIgnoreCase(startToken) || "update".equalsIgnoreCase(startToken)
				|| "delete".equalsIgnoreCase(startToken) || "select".equalsIgnoreCase(startToken)
				|| "with".equalsIgnoreCase(startToken) || "cursor".equalsIgnoreCase(startToken)
				|| "merge".equalsIgnoreCase(startToken) || "fetch".equalsIgnoreCase(startToken);
	}

	public boolean isDDL() {
		return "alter".equalsIgnoreCase(startToken) || "create".equalsIgnoreCase(startToken)
				|| "grant".equalsIgnoreCase(startToken) || "drop".equalsIgnoreCase(startToken)
				|| "comment".equalsIgnoreCase(startToken);
	}

	/**
	 * && binds tighter than ||, so the parent test applies only to loop: a loop counts when the
	 * node root.parent returns for this range does not start with for or while.
	 */
	boolean isControlStmt(LazyNode root) {
		return "if".equalsIgnoreCase(startToken) || "case".equalsIgnoreCase(startToken)
				|| "for".equalsIgnoreCase(startToken) || "while".equalsIgnoreCase(startToken)
				|| "loop".equalsIgnoreCase(startToken)
						&& !"for".equalsIgnoreCase(((LazyNode) root.parent(from, to)).startToken)
						&& !"while".equalsIgnoreCase(((LazyNode) root.parent(from, to)).startToken);
	}

	/**
	 * A begin whose parent is a declare, procedure or function falls through to tests that never
	 * match begin, so it yields false.
	 */
	public boolean isStmt(LazyNode root) {
		if ("declare".equalsIgnoreCase(startToken))
			return true;
		if ("begin".equalsIgnoreCase(startToken)) {
			LazyNode parent = (LazyNode) root.parent(from, to);
			if (!"declare".equalsIgnoreCase(parent.startToken) && !parent.isProcedure())
				return true;
		}
		return isControlStmt(root) || isDML() || isDDL();
	}

	/**
	 * Created on first use and never cleared, so each call adds to earlier entries and returns the
	 * same map.
	 */
	private Map<ParseNode, Pair<Integer, Integer>> identifiers = null;

	public Map<ParseNode, Pair<Integer, Integer>> collectIdentifiers(Pair<Integer, Integer> interval) {
		if (identifiers == null)
			identifiers = new TreeMap<ParseNode, Pair<Integer, Integer>>();
		for (LazyNode node : shallowDescendants()) {
			if (node.isAs() || "declare".equalsIgnoreCase(node.startToken) || "(".equals(node.startToken)
					|| node.isDML()) {
				LazyNode parent = null;
				if (node.isAs() || "(".equals(node.startToken))
					parent = shallowParent(node.from, node.to);
				// Skipped when the parent starts with package, or when the parent (or the node
				// itself, if there is no parent) lies wholly outside interval. Example: interval
				// (20,30) with parent [30,50) is skipped since 30 <= parent.from.
				if (parent != null && "package".equalsIgnoreCase(parent.startToken)
						|| (parent != null && (parent.to <= interval.first
								|| interval.second <= parent.from))
						|| (parent == null && (node.to <= interval.first
								|| interval.second <= node.from))) {
					continue;
				}

				// A node with lazy children is parsed only up to its first nested begin; a leaf is
				// parsed in full.
				node.expand(node.shallowChildren().size() == 0);
				for (ParseNode id : node.branch.descendants()) {
					// An idents match applies from its own position to two tokens before the
					// parent's end (or to the node's end); a table reference from just after the
					// start to the end. Example: parent [10,50) gives idents [id.from, 48) and
					// tables [11,50).
					if (id.contains(PlsqlCYK.getInstance().idents))
						identifiers.put(id, new Pair<Integer, Integer>(id.from, (parent != null) ? parent.to - 2 : node.to));
					else if (id.contains(PlsqlCYK.getInstance().table_reference_or_subquery)
							|| id.contains(PlsqlCYK.getInstance().from_table_reference_or_subquery))
						identifiers.put(id,
								new Pair<Integer, Integer>((parent != null) ? parent.from + 1 : node.from + 1,
										(parent != null) ? parent.to : node.to));
				}
			} else if ("for".equalsIgnoreCase(node.startToken)
					&& (node.to > interval.first && interval.second > node.from)) {
				// The token right after for becomes a one-token identifier node, stored as branch
				// so children() exposes it.
				ParseNode id = new ParseNode(node.from + 1, node.from + 2,
						PlsqlCYK.getInstance().identifier, PlsqlCYK.getInstance().identifier, PlsqlCYK.getInstance());
				node.branch = id;
				identifiers.put(id, new Pair<Integer, Integer>(node.from + 1, node.to));
			}
		}
		return identifiers;
	}

	public void expand(boolean isLeaf) {
		LinkedList<LexerToken> fragment = new LinkedList<LexerToken>();
		int k = -1;
		for (LexerToken tok : src) {
			k++;
			if (from <= k && k < to) {
				// A begin at the first position is kept; a later one ends the copy for non-leaf
				// nodes.
				if (!isLeaf && from != k && "begin".equalsIgnoreCase(tok.content))
					break;
				fragment.add(tok);
			}
		}
		// Caps the fragment length, since the chart parse grows cubically with it.
		if (1000 < fragment.size())
			throw new RuntimeException("fragment too large");

		Matrix matrix = PlsqlCYK.getInstance().initArray1(fragment);
		int size = matrix.size();
		TreeMap<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();

		PlsqlCYK.getInstance().closure(matrix, 0, size + 1, skipRanges, -1);

		branch = PlsqlCYK.getInstance().forest(size, matrix);
		// The fragment was parsed from position 0; moveInterval receives from, the fragment's
		// offset in src.
		branch.moveInterval(from);
	}

	/**
	 * Unlike expand, never stops at begin and has no size limit.
	 */
	public LinkedList<LexerToken> getSrcFragment() {
		LinkedList<LexerToken> fragment = new LinkedList<LexerToken>();
		int k = -1;
		for (LexerToken tok : src) {
			k++;
			if (to <= k)
				break;
			if (from <= k)
				fragment.add(tok);
		}
		return fragment;
	}
}
