/*
 * Drives code completion over a CYK chart for a token fragment, using the one PlsqlCYK grammar
 * that every instance and static helper shares. A chart cell is keyed by Service.pair(x, y) for
 * the tokens [x, y) and holds Service.pair(split, symbol) entries. shiftUpperTriangle and reduce
 * rebuild that chart after tokens are removed, and evaluate and reduce rebuild the parse forest.
 * cover and validatedSymbolsAtPos walk down from the widest cells over a position to find the
 * symbols that may stand there. Lazily cached closures over the grammar rules (starting and ending
 * symbols, keyword sets) answer rule queries. main expands the start symbol breadth first into
 * short keyword templates and serializes them.
 */
package oracle.dbtools.parser.plsql;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.util.Service;

public class CodeCompleter {
    public List<LexerToken> fragment;
    /**
     * Chart read and written by every chart method; shiftUpperTriangle replaces it with a new
     * Matrix instead of editing it.
     */
    public Matrix matrix;
    /**
     * Forest built by evaluate or reduce; maxCover and weightedLength read it.
     */
    public ParseNode root;
    /**
     * Passed as is to the grammar's closure and recalculateRectangle; it stays empty unless a
     * caller fills it.
     */
    public TreeMap<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();    
    /**
     * Static so that static helpers such as isTemplateSymbol and isEndForm can reach it; it is set
     * only by the constructor, so one instance must exist before they run.
     */
    private static PlsqlCYK cyk = null;
    
    //On relabeling
    //    from: (0) (1) (2) (3) (4) (5) (6)  (0) (1) (2) (3) (4) (5) (6) ...
    //      with:                                                    ^^^
    //
    //    to: (0) (1) (3) (4) (5) (6) (0) ...
    //
    public 
    CodeCompleter() {
        // Fetches the shared grammar only on the first construction; later instances reuse it.
        if (cyk == null)
            cyk = PlsqlCYK.getInstance();
    }
    
    /**
     * Removes delta tokens starting at pos from a copy of the fragment and rebuilds the chart.
     * Cells ending at or before pos are kept as they are. Cells starting at or after pos + delta
     * move left by delta, and so do their split points. Cells spanning the removed tokens are
     * dropped. Example: pos = 3, delta = 2 keeps (1,3), moves (5,7) to (3,5) and drops (2,6).
     */
    public void
    shiftUpperTriangle(int pos, int delta) {
        
        List<LexerToken> fragment1 = new ArrayList<LexerToken>();
        
        // Copying first means the list passed in by the caller is never altered.
        fragment1.addAll(fragment);
        for (int i = 0; i < delta; i++)
            fragment1.remove(pos);
        fragment = fragment1;
        
        Matrix matrix1 = new Matrix(cyk);
        
        for (Integer key: matrix.keySet()) {
            
            int x = Service.X(key);
            int y = Service.Y(key);
            
            if (y <= pos) { //x < y
                matrix1.put(key, matrix.get(key));
            }
            
            if ( pos + delta <= x) { // assume !(y <= pos + 1)
                
                int newKey = Service.pair(x - delta, y - delta);
                
                // The payload array is rewritten in place, so the same array object moves to the
                // new key with shifted split points.
                int[] payload = matrix.get(key);
                for (int i = 0; i < payload.length; i++) {
                    int tmp = payload[i];
                    payload[i] = Service.pair(Service.X(tmp)-delta, Service.Y(tmp));
                }
                
                matrix1.put(newKey, payload);
            }
        }
        matrix = matrix1;
    }
    
    /**
     * With delta = -1 the removal loop does nothing, and cells from pos - 1 onward move one place
     * right.
     */
    public void
    shiftUpperTriangle(int pos) {
        shiftUpperTriangle(pos, -1);
    }
    
    /**
     * Closes the chart over the whole fragment plus one, then rebuilds the forest. The timing line
     * reads the tokens at index 1 and size - 2, so the fragment needs at least two tokens.
     */
    public void 
    evaluate(int pos) {
        
        long t1 = System.currentTimeMillis();
        
        cyk.closure(matrix, 0, fragment.size() + 1, skipRanges, pos);
        root = cyk.forest(fragment.size(), matrix);
        
        long t2 = System.currentTimeMillis();
        
        System.out.println(fragment.get(1).content + "..." + fragment.get(fragment.size()-2).content + ", parse time = " + (t2-t1));        
    }
    
    /**
     * Drops delta tokens at pos, has the grammar recompute the chart around the seam at pos and
     * pos + 1, then rebuilds the forest.
     */
    public void
    reduce(int pos, int delta) {
        shiftUpperTriangle(pos, delta);
        cyk.recalculateRectangle(matrix, skipRanges, fragment.size()+1, pos, pos+1);
        
        root = cyk.forest(fragment.size(), matrix);
    }

    /**
     * Returns the span around pos as Service.pair(from, to). A non-auxiliary root gives its own
     * span. An auxiliary root gives the span of its first child whose [from, to) holds pos, or the
     * empty pair (pos, pos) when no child holds it.
     */
    public static int 
    maxCover(ParseNode root, int pos) {

        if (root.isAuxiliary()) {
            int ret = Service.pair(pos, pos);
            for (ParseNode p: root.children()) {
                if (p.from <= pos && pos <p.to) {
                    ret = Service.pair(p.from, p.to);
                    break;
                }
            }
            return ret;
        } else {
            return Service.pair(root.from, root.to);
        }
    }
    
    /**
     * Weighs the part left of pos quadratically and the part right of it linearly. Example: x = 2,
     * pos = 5, y = 9 gives 4 + 9 = 13.
     */
    public static int
    weightedLength(int x, int pos, int y) {
        return y - pos + (pos - x)*(pos-x);
    }

    public int
    weightedLength(int pos) {
        int seg = maxCover(root, pos);
        return weightedLength(Service.X(seg), pos, Service.Y(seg));
    }
    
    /**
     * True as soon as any symbol's name contains '+'; an empty set gives false.
     */
    public boolean
    containsAuxiliary(Set<Integer> content) {
        boolean hasAux = false;
        for (Integer symbol: content)
            if (isAuxiliary(symbol)) {
                hasAux = true;
                break;
            }
        return hasAux;
    }
    
    /**
     * Walks down the chart from the widest cells over pos, following only the binary split whose
     * half holds pos. At each step the right half is taken when mid <= pos, otherwise the left. A
     * one-token cell ends its branch and adds every index i whose singleRhsRules entry contains
     * that cell's symbol. The walk stops and returns the collected indices once a round yields no
     * new cells.
     */
    public Set<Integer>
    validatedSymbolsAtPos(int pos, Matrix P) {
        Set<SymbolAtCell> cover = cover(pos, P);
        Set<SymbolAtCell> newCover = new TreeSet<SymbolAtCell>();
        Set<Integer> ret = new TreeSet<Integer>();
        while (true) {
            for (SymbolAtCell rc: cover) { //rc[2][5)[booleanExpr] <-, Y=rc.symbol
                int x = Service.X(rc.interval);
                int y = Service.Y(rc.interval);
                // One-token cells have no split to follow.
                if (x + 1 == y) {
                    for (int i = 0; i < cyk.singleRhsRules.length; i++)
                        if (cyk.singleRhsRules[i].contains(rc.symbol))
                            ret.add(i);
                } else { 
                    for (int srs: P.get(rc.interval)) { //[2][5)[exp_1+exp_2] <-, Y=srs
                        int symbol = Service.Y(srs);
                        // Only split entries that derived this cell's own symbol are followed.
                        if (symbol == rc.symbol) {
                            int mid = Service.X(srs);
                            //[2][3)[exp_0], [2][5)[exp_1+exp_2] <-, [3][5)[exp_1+exp_3]
                            for (int pre: P.get(Service.pair(x, mid))) //[2][3)[exp_0] ->, Y=pre
                                for (int post: P.get(Service.pair(mid,y))) {//[3][5)[exp_1] ->, Y=post
                                    int s1 = Service.Y(pre);
                                    int s2 = Service.Y(post);
                                    // A null set means no rule has this pair of symbols on its
                                    // right side.
                                    Set<Integer> A = cyk.doubleRhsRules.get(Service.pair(s1, s2));
                                    if (A != null)
                                        if (A.contains(symbol)) {
                                            if (mid <= pos)
                                                newCover.add(new SymbolAtCell(Service.pair(mid,y), s2)); //right
                                            else
                                                newCover.add(new SymbolAtCell(Service.pair(x,mid), s1)); //left
                                        }
                                }
                        }
                    }
                }
            }
            if (newCover.size() == 0) 
                return ret;
            // Using TreeSets removes duplicate cells reached through different splits before the
            // next round.
            cover = newCover;
            newCover = new TreeSet<SymbolAtCell>();
        }
    }
    
    /**
     * Descends the forest toward pos. A child that starts exactly at pos returns its content;
     * otherwise the walk recurses into the child whose [from, to) holds pos. If no child matches,
     * it throws.
     */
    public static Set<Integer>
    validatedSymbolsAtPos(int pos, ParseNode root) {
        
        for (ParseNode child: root.children()) {
            if (child.from == pos)
                return child.content();
            if (child.from <= pos && pos < child.to)
                return validatedSymbolsAtPos(pos, child);
        }
        
        throw new RuntimeException("VT: Impossible Case");
    }
    
    /**
     * Gathers chart cells whose [x, y) holds pos and keeps only those not strictly nested in
     * another gathered cell. Of these it keeps only the longest, paired with their symbols.
     * Example: for pos = 4 with keys (3,5), (2,6) and (0,8), only (0,8) is left.
     */
    private Set<SymbolAtCell>
    cover(int pos, Matrix P) {
        
        Set<Integer> cover = new TreeSet<Integer>();
        for (int key: P.keySet()) {
            
            // Skips cells that do not cover pos: a cell starts after pos, or ends at or before it.
            if (pos < Service.X(key) || Service.Y(key) <= pos)
                continue;
            
            List<Integer> nodes = new ArrayList<Integer>();
            boolean alreadyCovered = false;
            for (int n: cover) {
                // Earlier cells strictly inside the new key are marked for removal.
                if (Service.X(key) <= Service.X(n) && Service.Y(key) > Service.Y(n)
                    || Service.X(key) < Service.X(n) && Service.Y(key) >= Service.Y(n))
                    nodes.add(n);
                //x_key >= x_n && y_key < y_n
                if (Service.X(key) >= Service.X(n) && Service.Y(key) < Service.Y(n)
                    || Service.X(key) > Service.X(n) && Service.Y(key) <= Service.Y(n)) {
                    // A key strictly inside an earlier cell is not added; cells already marked
                    // before the break are still removed below.
                    alreadyCovered = true;
                    break;
                };
            }
            cover.removeAll(nodes);
            if (!alreadyCovered)
                cover.add(key);
        }
        
        Set<SymbolAtCell> ret = new TreeSet<>();
        int maxLen = 0;
        for (int n: cover)
            if (Service.Y(n) - Service.X(n) > maxLen)
                maxLen = Service.Y(n) - Service.X(n);
        for (int n: cover) {
            if (Service.Y(n) - Service.X(n) < maxLen)
                continue;
            // When a cell has any non-auxiliary symbol, its auxiliary symbols are left out; a cell
            // with only auxiliary symbols keeps them all.
            boolean filter = false;
            int[] topSymbols = P.get(n);
            for (int ss: topSymbols)
                if (!isAuxiliary(Service.Y(ss)))
                    filter = true;
            for (int ss: topSymbols)
                if (!filter || !isAuxiliary(Service.Y(ss)))
                    ret.add(new SymbolAtCell(n, Service.Y(ss)));
        }
        
        return ret;
    }
    
    /**
     * A chart cell paired with one symbol. It sorts by interval and then by symbol, so TreeSets
     * hold each pair once.
     */
    private
    class SymbolAtCell implements Comparable<SymbolAtCell> {
        
        int interval;
        int symbol;
        SymbolAtCell (int p, int r) {
            interval = p;
            symbol = r;
        }
        
        @Override
        public 
        int compareTo(SymbolAtCell arg) {
            if (arg.interval != interval)
                return interval - arg.interval;
            return symbol - arg.symbol;
        }

        @Override
        public 
        String toString() {
            // Prints the symbol name followed by the half-open interval, for example name[2,5).
            return  cyk.allSymbols[symbol] + 
                    "[" + Service.X(interval) + "," + Service.Y(interval) + ")";
        }
    }
    
    /**
     * A symbol counts as auxiliary when its name contains '+'.
     */
    private 
    boolean isAuxiliary(int symbol) {
        return cyk.allSymbols[symbol].indexOf('+') >= 0;
    }
    
    /**
     * Builds the table of starting symbols for all symbols on the first call, then looks up s in
     * it.
     */
    public Set<Integer>
    startingSymbols(int s) {
        if (startingSymbolsMap == null)
            startingSymbolsMap = startingSymbols();
        return startingSymbolsMap[s];
    }
    
    /**
     * Keeps only starting symbols that are quoted names with no '+' after index 1, stripping the
     * first and last character, so 'CURRENT' becomes CURRENT.
     */
    public Set<String>
    startingKeywords(int s) {
        Set<Integer> symbols = startingSymbols(s);
        Set<String> ret = new TreeSet<String>();
        for (int candidate: symbols) {
            String symbol = cyk.allSymbols[candidate];
            if (symbol.charAt(0) == '\'' && symbol.lastIndexOf('+') <= 1)
                ret.add(symbol.substring(1, symbol.length() - 1));
        }
        return ret;
    }

    private Set<Integer>[] startingSymbolsMap = null;
    /**
     * Computes, for each symbol, the symbols reachable by repeatedly taking the first right-hand
     * symbol of its rules. Each symbol includes itself. The loop repeats until a full pass over
     * the rules adds nothing.
     */
    private Set<Integer>[] startingSymbols() {
        
        Map<Integer, Set<Integer>> tmp = new TreeMap<Integer, Set<Integer>>();
        for (int i = 0; i < cyk.allSymbols.length; i++) {
            Set<Integer> symbols = new TreeSet<Integer>();
            symbols.add(i);
            tmp.put(i, symbols);
        }
        
        for (CYK.ChomskiTuple rule: cyk.rules) {
            Set<Integer> symbols = tmp.get(rule.head);
            if (symbols == null)
                symbols = new TreeSet<Integer>();
            symbols.add(rule.rhs0);
            tmp.put(rule.head, symbols);
        }
        
        boolean grown = true;
        while (grown){
            grown = false;
            for (CYK.ChomskiTuple rule: cyk.rules) {
                Set<Integer> set = new TreeSet<Integer>();
                Set<Integer> rhs0s = tmp.get(rule.rhs0);
                if (rhs0s != null)
                    set.addAll(rhs0s);
                Set<Integer> heads = tmp.get(rule.head);
                if (heads != null)
                    set.addAll(heads);
                // Growth is judged against the head's previous set; since every index was seeded
                // above, both lookups return a set for rule symbols inside the table.
                if (rhs0s  != null && heads != null && set.size() > heads.size())
                    grown = true;
                tmp.put(rule.head, set);
            }
        }
        
        @SuppressWarnings("unchecked") //Generic array creation
        Set<Integer>[] ret = new Set[cyk.allSymbols.length];
        for (int i: tmp.keySet())
            ret[i] = tmp.get(i);

        return ret;
    }
    
    public Set<Integer>
    endingSymbols(int s) {
        if (endingSymbolsMap == null)
            endingSymbolsMap = endingSymbols();
        return endingSymbolsMap[s];
    }
    
    private Set<Integer>[] endingSymbolsMap = null;

    /**
     * Works like startingSymbols but follows the second right-hand symbol. Unary rules (rhs1 < 0)
     * are skipped when seeding.
     */
    private Set<Integer>[] endingSymbols() {
        
        Map<Integer, Set<Integer>> tmp = new TreeMap<Integer, Set<Integer>>();
        for (int i = 0; i < cyk.allSymbols.length; i++) {
            Set<Integer> symbols = new TreeSet<Integer>();
            symbols.add(i);
            tmp.put(i, symbols);
        }
        
        for (CYK.ChomskiTuple rule: cyk.rules) {
            if (rule.rhs1 < 0)
                continue;
            Set<Integer> symbols = tmp.get(rule.head);
            if (symbols == null)
                symbols = new TreeSet<Integer>();
            symbols.add(rule.rhs1);
            tmp.put(rule.head, symbols);
        }
        
        boolean grown = true;
        while (grown){
            grown = false;
            for (CYK.ChomskiTuple rule: cyk.rules) {
                Set<Integer> set = new TreeSet<Integer>();
                // For a unary rule the negative rhs1 finds no entry, so the head's set is put back
                // unchanged and counts as no growth.
                Set<Integer> rhs1s = tmp.get(rule.rhs1);
                if (rhs1s != null)
                    set.addAll(rhs1s);
                Set<Integer> heads = tmp.get(rule.head);
                if (heads != null)
                    set.addAll(heads);
                if (rhs1s  != null && heads != null && set.size() > heads.size())
                    grown = true;
                tmp.put(rule.head, set);
            }
        }
        
        @SuppressWarnings("unchecked") //Generic array creation
        Set<Integer>[] ret = new Set[cyk.allSymbols.length];
        for (int i: tmp.keySet())
            ret[i] = tmp.get(i);
        return ret;
    }
    
    /**
     * Cache of every symbol index, filled on the first call and returned as the same set after
     * that.
     */
    private Set<Integer> allSymbols = null;

    public Set<Integer>
    allSymbols() {
        if (allSymbols != null)
            return allSymbols;
        allSymbols = new TreeSet<Integer>();
        for (int i = 0; i < cyk.allSymbols.length; i++)
            allSymbols.add(i);
        return allSymbols;
    }
    
    private Set<Integer> allKeywords = null;

    /**
     * Unions the singleRhsRules entries of every quoted name that has no '+' after index 1; the
     * result is cached on the first call.
     */
    public Set<Integer>
    allKeywords() {
        if (allKeywords != null)
            return allKeywords;
        allKeywords = new TreeSet<Integer>();
        for (int i = 0; i < cyk.allSymbols.length; i++) {
            String symbol = cyk.allSymbols[i];
            if (symbol.charAt(0) == '\'' && symbol.lastIndexOf('+') <= 1) 
                allKeywords.addAll(cyk.singleRhsRules[i]);
        }
        return allKeywords;
    }
    
    private Set<Integer> allKeywordsPlusId = null;

    /**
     * Like allKeywords, but only quoted names longer than three characters count, so a single
     * quoted character is left out; the identifier symbol's entry is added as well.
     */
    public Set<Integer>
    allKeywordsPlusId() {
        if (allKeywordsPlusId != null)
            return allKeywordsPlusId;
        allKeywordsPlusId = new TreeSet<Integer>();
        for (int i = 0; i < cyk.allSymbols.length; i++) {
            String symbol = cyk.allSymbols[i];
            if (symbol.charAt(0) == '\'' && symbol.lastIndexOf('+') <= 1
                    && symbol.length() > 3
                || i == cyk.identifier)
                allKeywordsPlusId.addAll(cyk.singleRhsRules[i]);
        }
        return allKeywordsPlusId;
    }
    
    /**
     * An empty prefix returns the cached set itself, so callers must not modify it; any other
     * prefix yields a new filtered set.
     */
    public Set<Integer>
    allKeywordsPlusId(String prefix) {
        if ("".equals(prefix))
            return allKeywordsPlusId();
        Set<Integer> ret = new TreeSet<Integer>();
        for (int s: allKeywordsPlusId())
            if (cyk.allSymbols[s].startsWith("'"+prefix))
                ret.add(s);
        return ret;
    }
    
    private Set<Integer>[] rulesStartedWithMap = null;
    private Set<Integer>[] rulesEndingWithMap = null;
    
    /**
     * Returns the symbols whose starting closure holds start and whose ending closure holds end.
     * On the first call it builds two inverted maps from each symbol to the symbols that can start
     * or end with it. Every symbol starts and ends with itself, so each valid index has a non-null
     * entry.
     */
    public Set<Integer>
    rules(int start, int end) {
        if (rulesStartedWithMap == null) {
            @SuppressWarnings("unchecked") //Generic array creation
            Set<Integer>[] tmp = new Set[cyk.allSymbols.length];
            rulesStartedWithMap = tmp;
            for (int i = 0; i < cyk.allSymbols.length; i++) {
                Set<Integer> ss = startingSymbols(i);
                if (ss != null)
                    for (int s: ss) {
                        Set<Integer> candidate = rulesStartedWithMap[s];
                        if (candidate == null) {
                            candidate = new HashSet<Integer>();
                            rulesStartedWithMap[s] = candidate;
                        }
                        candidate.add(i);
                    }
            }
        }
        if (rulesEndingWithMap == null) {
            @SuppressWarnings("unchecked") //Generic array creation
            Set<Integer>[] tmp = new Set[cyk.allSymbols.length];
            rulesEndingWithMap = tmp;
            for (int i = 0; i < cyk.allSymbols.length; i++) {
                Set<Integer> ss = endingSymbols(i);
                if (ss != null)
                    for (int s: ss) {
                        Set<Integer> candidate = rulesEndingWithMap[s];
                        if (candidate == null) {
                            candidate = new HashSet<Integer>();
                            rulesEndingWithMap[s] = candidate;
                        }
                        candidate.add(i);
                    }
            }
        }
        Set<Integer> ret = new HashSet<Integer>();
        for (int candidate: rulesStartedWithMap[start]) {
            if (rulesEndingWithMap[end].contains(candidate))
                ret.add(candidate);
        }
        return ret;
    }
    
    /**
     * Prints each symbol that can start with the quoted keyword and end with ';'. The returned
     * list is always empty.
     */
    List<String>
    snippets(String keyword) { 
        
        List<String> ret = new LinkedList<String>();
        
        int ik = cyk.symbolIndexes.get("'" + keyword + "'");
        int in = cyk.symbolIndexes.get("';'");
        for (int ss: rules(ik, in))
            System.out.println(cyk.allSymbols[ss]);
        
        return ret;
    }
    
    /**
     * Produces every sentence one rewrite away from the given one. Template symbols and plain
     * quoted keywords are left as they are. Any other symbol is replaced by each of its unary
     * alternatives, or split into the two right-hand symbols of each binary rule whose parts are
     * not escaped. Needs initAuxStructures to have run first.
     */
    List<ArrayInt>
    unroll(ArrayInt sentence) {

        List<ArrayInt> ret = new LinkedList<ArrayInt>();
        
        int pos = -1;
        for (int i: sentence.data) {
            pos++;
            if (isTemplateSymbol(i))
                continue;
            String symbol = cyk.allSymbols[i];
            if (symbol.startsWith("'") && symbol.indexOf("+") < 0)
                continue;
            Set<Integer> singleRhs = singleRhsProductions[i];
            if (0 < singleRhs.size())
                for (int r: singleRhs) {
                    // The clone keeps the same length and only the symbol at pos is replaced.
                    int[] clone = new int[sentence.data.length]; 
                    for (int j = 0; j < clone.length; j++)
                        clone[j] = j == pos ? r : sentence.data[j];
                    ret.add(new ArrayInt(clone));
                }
            for (CYK.ChomskiTuple t: cyk.rules) {
                if (i == t.head && 0 <= t.rhs1 && !escape(t.rhs0) && !escape(t.rhs1)){
                    // Example: for [a, b, c], pos = 1 and rule b -> d e, the clone is [a, d, e,
                    // c].
                    int[] clone = new int[sentence.data.length + 1]; 
                    for (int j = 0; j < clone.length; j++) {
                        if (j < pos)
                            clone[j] = sentence.data[j];
                        else if (pos + 1 < j) 
                            clone[j] = sentence.data[j - 1];
                        else if (j == pos)
                            clone[j] = t.rhs0;
                        else
                            clone[j] = t.rhs1;
                    }
                    ret.add(new ArrayInt(clone));
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Symbols that unroll never expands into and that block unary chains passing through them.
     */
    private List<Integer> escape = new LinkedList<Integer>();
    /**
     * For each symbol i, the other symbols j whose singleRhsRules entry holds i, minus obscure and
     * escaped chains; filled by initAuxStructures.
     */
    private Set<Integer>[] singleRhsProductions;
    /**
     * Holds plain symbol indices and Service.pair(i, j) keys in the same set.
     */
    private Set<Integer> obscureProductions = new HashSet<Integer>();
    
    private void
    initAuxStructures() {
        
        escape.add(cyk.symbolIndexes.get("..label.."));
        escape.add(cyk.symbolIndexes.get("mark_sql_stmt"));
        for (int i = 0; i < cyk.allSymbols.length; i++)
            if (cyk.allSymbols[i].contains("..prag..")
                || cyk.allSymbols[i].contains(".BULKandCOLLECT."))
                escape.add(i);
        escape.add(cyk.symbolIndexes.get("datetime_link_expanded_n"));
        escape.add(cyk.symbolIndexes.get("interval_literal"));
        escape.add(cyk.symbolIndexes.get("stmt"));
        escape.add(cyk.symbolIndexes.get("':'"));
        
        obscureProductions.add(cyk.symbolIndexes.get("'CURRENT'"));
        obscureProductions.add(cyk.symbolIndexes.get("'EXECUTE'"));
        obscureProductions.add(cyk.symbolIndexes.get("'FORALL'"));
        obscureProductions.add(cyk.symbolIndexes.get("'PIPE'"));
        obscureProductions.add(Service.pair(cyk.symbolIndexes.get("set_function_specification"), cyk.symbolIndexes.get("'COUNT'")));
        obscureProductions.add(Service.pair(cyk.symbolIndexes.get("pri"), cyk.symbolIndexes.get("'NULL'")));
        
        singleRhsProductions = new Set[cyk.allSymbols.length];
                
        for (int i = 0; i < cyk.allSymbols.length; i++) {
            
            Set<Integer> tmp = new HashSet<Integer>();
            
            for (int j = 0; j < cyk.allSymbols.length; j++)
              if (   cyk.singleRhsRules[j].contains(i) 
                  && i != j
                  && !obscureProductions.contains(j)
                  && !escapeIntermediatory(i, j))
                  tmp.add(j);
            
            singleRhsProductions[i] = tmp;
        }
    }
    
    /**
     * Rejects the unary step from i to j when the pair is marked obscure. It also rejects it when
     * j's chain goes back to i through some other symbol k that is escaped, a template symbol, or
     * obscure together with j.
     */
    private boolean
    escapeIntermediatory(int i, int j) {
        if (obscureProductions.contains(Service.pair(i,j)))
            return true;
        //Before mark it as good, we check intermediatory productions for being good as well
        for (int k: cyk.singleRhsRules[j])
            if (i != k && j != k
                && (
                       escape(k) 
                    || isTemplateSymbol(k)
                    || obscureProductions.contains(Service.pair(k,j))
                    )) {
                for (int l: cyk.singleRhsRules[k])
                    if (l == i)
                        return true;
            }
        return false;
    }
    
    /**
     * Linear scan of the escape list.
     */
    private boolean 
    escape(int symbol) {
        for (int e: escape)
            if (e == symbol)
                return true;
        return false;
    }
    
    /**
     * Counts templates printed by print across all instances; main reports it at the end.
     */
    static int cnt = 0;
    void
    print(ArrayInt stmt) {
        for (int t: stmt.data)
            System.out.print(cyk.allSymbols[t] + " ");
        System.out.println();
        cnt++;
    }
    
    /**
     * Symbol indices resolved by name on first use; -1 means not resolved yet.
     */
    public static int seq_of_stmts = -1;
    public static int boolean_primary = -1;
    public static int query_expression = -1;

    
    /**
     * True for the identifier symbol and for three named symbols, all treated as placeholders that
     * are never expanded.
     */
    public static boolean
    isTemplateSymbol(int s) {
        if (s == cyk.identifier)
            return true;
        if (seq_of_stmts == -1)
            seq_of_stmts = cyk.getSymbol("..stmt..");
        if (s == seq_of_stmts)
            return true;
        if (boolean_primary == -1)
            boolean_primary = cyk.getSymbol("boolean_primary");
        if (s == boolean_primary)
            return true;
        if (query_expression == -1)
            query_expression = cyk.getSymbol("query_expression");
        if (s == query_expression)
            return true;
        return false;
    }
    
    /**
     * True when every symbol is a template symbol or a plain quoted keyword; an empty sentence
     * also counts as finished.
     */
    private static boolean
    isEndForm(ArrayInt sentence) {
        for (int i: sentence.data) {
            if (isTemplateSymbol(i))
                continue;
            String symbol = cyk.allSymbols[i];
            if (symbol.startsWith("'") && symbol.indexOf("+") < 0)
                continue;
            return false;
        }
        return true;
    }
    
    /**
     * Maps the first symbol of a finished sentence to at most three such sentences.
     */
    private Map<Integer, Set<ArrayInt>> templates = new HashMap<Integer, Set<ArrayInt>>();
    private static final String fname = "serializedTemplates.xml";
    /**
     * The output file is opened under src/main/resources with this path, relative to the working
     * directory.
     */
    private static final String path = "/oracle/dbtools/parser/plsql/";

    /**
     * Expands the statement symbol for ten breadth-first rounds. Each finished sentence is
     * recorded under its first symbol, at most three per symbol. Each round's frontier is the new
     * sentences minus the previous frontier.
     */
    public static void
    main(String[] args) throws Exception {
        CodeCompleter cc = new CodeCompleter();
        // Must run before unroll, which reads singleRhsProductions.
        cc.initAuxStructures();
        
        Set<ArrayInt> current = new HashSet<ArrayInt>();
        current.addAll(cc.unroll(new ArrayInt(new int[]{cyk.stmt})));

        try {
            for (int i = 0; i < 10; i++) {
                Set<ArrayInt> next = new HashSet<ArrayInt>();
                for (ArrayInt s: current) {
                    String sym = cyk.allSymbols[s.data[0]];
                    List<ArrayInt> gen = cc.unroll(s);
                    for (ArrayInt g: gen) {
                        if (isEndForm(g)) {
                            Set<ArrayInt> ts = cc.templates.get(g.data[0]);
                            if (ts == null) {
                                ts = new HashSet<ArrayInt>();
                                cc.templates.put(g.data[0], ts);
                            }
                            // The add is only tried while fewer than three are held, and a
                            // sentence is printed only if it was not already there.
                            if (ts.size() < 3 && ts.add(g))
                                cc.print(g);
                        }
                    }
                    next.addAll(gen);
                }
                next.removeAll(current);
                current = next;
                System.out.println("-----------------");
            }
        } finally {
            System.out.println(cnt);
            // Runs inside finally, so whatever templates were collected are written with Java
            // object serialization even when expansion throws.
            FileOutputStream fos = new FileOutputStream("src/main/resources" + path + fname);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(cc.templates);
            out.close();
        }
    }
}
