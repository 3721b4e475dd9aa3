/*
 * Harvests SQL grammar rules from BNF syntax diagrams written as HTML pre blocks, turns each one
 * into RuleTuple productions, and serializes the result as a resource. A small CYK grammar built
 * in bnfParser parses the markup, which consists of pre and b tags, brackets, braces, bars and
 * ellipses. extractRules seeds leaf rules and then calls recursiveCollectBNF for each statement
 * family, which looks each name up first in the SqlBnf.fixed resource and only then in a fetched
 * page. bnf, evaluate and BnfTypes.eval then walk the parse forest, emitting one rule per token
 * span and recursing into every non-terminal name they meet. All these calls share the static cyk
 * parser, the notFound set and the debugNoRecursiveDescend flag. memorizeRules writes the
 * transformed set into the resources tree, and getRules reads it back from the classpath.
 */
package oracle.dbtools.parser.plsql;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.RuleTransforms;
import oracle.dbtools.parser.RuleTuple;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.Visual;
import oracle.dbtools.util.Service;

public class SqlRules
{
    /**
     * Selects main's mode: false regenerates the serialized rule file, and true runs the
     * single-page parsing test instead.
     */
    static boolean test                         = false;
    public static void     main(String[] args) throws Exception
    {
        if (!test)
            memorizeRules();
        else
            testParseSqlBnf();
    }
    /**
     * When true, recursiveCollectBNF returns without any lookup, so only the rules of the text
     * being parsed are emitted and the names they reference stay unresolved; testParseSqlBnf sets
     * it before parsing.
     */
    static boolean debugNoRecursiveDescend = false;
    /**
     * Parses one local BNF text with the markup grammar, prints the tokens and the tree, then
     * extracts and prints the rules for data_mining_function; references are not followed because
     * the flag is set first.
     */
    private static void testParseSqlBnf() throws Exception
    {
        debugNoRecursiveDescend = true;
        String ss = Service.readFile("d:/eclipse/raptor_trunk/utils-nodeps/src/oracle/dbtools/parser/plsql/testsql.bnf");
        List<LexerToken> parsed = LexerToken.parse(ss, false, false);
        correctDots(parsed);
        new Visual(parsed,cyk);
        LexerToken.print(parsed);
        // The same initArray1, closure, forest sequence is used by fetchFromDocWebsite and
        // parseFixesFile, with n being the size of the initial matrix.
        Matrix a1 = cyk.initArray1(parsed);
        int n = a1.size();
        cyk.closure(a1, 0, n + 1, null, -1);
        ParseNode forest = cyk.forest(n, a1);
        forest.printTree();
        Set<RuleTuple> ret = new TreeSet<RuleTuple>();
        SqlRules.descend(forest, ret, "data_mining_function", parsed);
        System.out.println("-------------Chomsky Rules---------------");
        for (RuleTuple rt: ret)
            System.out.println(rt.toString());
        System.out.println("-------------------------------------");
    }

    /**
     * Single characters that BNF text writes bare. bnfIdentifiers lets the markup grammar accept
     * each of them as an identifier, and evaluate emits any one-character token from this list as
     * a quoted terminal. Static fields initialize in textual order, and bnfParser reads this array
     * while initializing cyk, so the array must stay declared above cyk.
     */
    private static char[] identifiers = {'(', ')','\'',',',';',':','=','+','-','*','/','@','!','^','e','f','d'} ;
    /**
     * Adds identifier -> 'c' for each listed character; for example, identifier -> '(' lets "("
     * stand where the markup grammar expects an identifier.
     */
    private static void bnfIdentifiers(Set<RuleTuple> ret)
    {
        for (char id: identifiers)
        {
            ret.add(new RuleTuple("identifier", new String[]{"'" + id + "'"}));
        }
    }

    /**
     * Built once at class load; bnfParser also assigns this field itself before returning. Every
     * parse, descend, evaluate and type call reads this parser's symbolIndexes.
     */
    private static CYK cyk = bnfParser();
    /**
     * Name of the rules resource; its content is Java object serialization despite the extension.
     */
    private final static String fname = "serializedSqlBNF.xml";
    private final static String path = "/oracle/dbtools/parser/plsql/";
    /**
     * Defines the markup grammar. A bnflist is one or more bnf pre blocks. Each block holds
     * alternatives separated by '|', and each alternative is a concatenation of blocks: an
     * identifier, a dotted name, bold literal text, or a bracketed or braced group, optionally
     * followed by three dots.
     */
    private static CYK bnfParser()
    {
        Set<RuleTuple> ret = new TreeSet<RuleTuple>();
        // Tag names are accepted in both lower and upper case.
        ret.add(new RuleTuple("pre", new String[]{"'pre'"}));
        ret.add(new RuleTuple("pre", new String[]{"'PRE'"}));
        ret.add(new RuleTuple("b", new String[]{"'b'"}));
        ret.add(new RuleTuple("b", new String[]{"'B'"}));
        bnfIdentifiers(ret);
        // Two identifiers around a dot; evaluate turns this into a three-symbol rule using the raw
        // token texts.
        ret.add(new RuleTuple("qualifid", new String[]{"identifier","'.'","identifier"}));
        ret.add(new RuleTuple("block", new String[] { "identifier" }));
        ret.add(new RuleTuple("block", new String[] { "qualifid" }));
        // Bold markup marks literal text. The variants below accept a bold bracket, a bold pair of
        // bars, or a bold comparison sign, since those characters would otherwise be read as BNF
        // syntax.
        ret.add(new RuleTuple("boldrawbnf", new String[] { "'<'", "b", "'>'","rawbnf","'<'","'/'","b","'>'" }));  // <b>rule_or_bnf</b>
        ret.add(new RuleTuple("boldrawbnf", new String[] { "'<'", "b", "'>'","'['","'<'","'/'","b","'>'" })); // <b>rule_or_bnf</b>
        ret.add(new RuleTuple("boldrawbnf", new String[] { "'<'", "b", "'>'","']'","'<'","'/'","b","'>'" }));  // <b>rule_or_bnf</b>
        ret.add(new RuleTuple("boldrawbnf", new String[] { "'<'", "b", "'>'","'|'","'|'","'<'","'/'","b","'>'" })); // <b>rule_or_bnf</b>
        // lt and gt wrap the angle brackets so that a bold '<', '>' or '<>' can be recognised
        // inside bold markup; evaluate looks for these symbols when gathering such tokens.
        ret.add(new RuleTuple("lt", new String[] { "'<'" }));
        ret.add(new RuleTuple("gt", new String[] { "'>'" }));
        // Necessary kludge for ne operator in table of expressions.
        ret.add(new RuleTuple("boldrawbnf", new String[] { "'<'", "b", "'>'","lt","'<'","'/'","b","'>'" }));  // <b>rule_or_bnf</b>
        ret.add(new RuleTuple("boldrawbnf", new String[] { "'<'", "b", "'>'","gt","'<'","'/'","b","'>'" }));  // <b>rule_or_bnf</b>
        ret.add(new RuleTuple("boldrawbnf", new String[] { "'<'", "b", "'>'","lt","gt","'<'","'/'","b","'>'" }));  // <b>rule_or_bnf</b>
        // end kludge
        ret.add(new RuleTuple("block", new String[] { "boldrawbnf" }));
        ret.add(new RuleTuple("block", new String[] { "bnfid" }));
        ret.add(new RuleTuple("block", new String[] { "'['","rawbnf","']'" }));
        ret.add(new RuleTuple("block", new String[] { "'{'","rawbnf","'}'" }));
        // Braces or brackets followed by three dot tokens mean repetition; correctDots leaves such
        // runs of dots as '.' tokens so these rules can match.
        ret.add(new RuleTuple("block", new String[] { "'{'", "rawbnf", "'}'", "'.'", "'.'", "'.'" }));
        ret.add(new RuleTuple("block", new String[] { "'['", "rawbnf", "']'", "'.'", "'.'", "'.'" }));
        ret.add(new RuleTuple("concat", new String[] { "block" }));
        // Right recursion makes concat a sequence of one or more blocks, and rawbnf places '|'
        // above concat, so "A B | C" parses as (A B) | C.
        ret.add(new RuleTuple("concat", new String[] { "block", "concat" }));
        ret.add(new RuleTuple("rawbnf", new String[] { "concat" }));
        ret.add(new RuleTuple("rawbnf", new String[] { "concat", "'|'", "rawbnf" }));
        // The second form carries a name inside the opening tag; descend matches that name against
        // the wanted rule when searching the fixes file.
        ret.add(new RuleTuple("bnf", new String[] { "'<'", "pre", "'>'", "rawbnf","'<'","'/'","pre","'>'" }));
        ret.add(new RuleTuple("bnf", new String[] { "'<'", "pre", "identifier", "'>'", "rawbnf","'<'","'/'","pre","'>'" }));
        ret.add(new RuleTuple("bnflist", new String[] { "bnf" }));
        // The binary form lets any number of pre blocks make one bnflist, which is the symbol
        // parseFixesFile requires for the whole fixes file.
        ret.add(new RuleTuple("bnflist", new String[] { "bnflist", "bnflist" }));
        cyk = new CYK(ret)
            {
            @Override
            public int[] atomicSymbols()
            {
                return new int[] {symbolIndexes.get("bnflist")};
            }
            };
        return cyk;
    }
    /**
     * Seeds rules for leaf names, collects the eight statement families, then normalizes the set.
     * The seeds matter because recursiveCollectBNF stops at any name that already heads a rule;
     * for example, column_name -> identifier means column_name is never looked up.
     */
    private static Set<RuleTuple> extractRules() throws Exception
    {
        Set<RuleTuple> sqlRules = new TreeSet<RuleTuple>();
        sqlRules.add(new RuleTuple("#", new String[]{"'#'"}));
        sqlRules.add(new RuleTuple("access_driver_type", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("aggregate_function", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("alias", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("argument", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("attribute", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("c_alias", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("char1", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("char2", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("cluster", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("class", new String[]{"literal"}));
        sqlRules.add(new RuleTuple("class_value", new String[]{"literal"}));
        sqlRules.add(new RuleTuple("cost_value", new String[]{"literal"}));
        sqlRules.add(new RuleTuple("collection_item", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("column_expression", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("column_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("comparison_expr", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("constant", new String[]{"literal"}));
        sqlRules.add(new RuleTuple("constraint_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("constraint", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("data_item", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("dimension_column", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("else_expr", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("esc_char", new String[]{"string_literal"}));
        sqlRules.add(new RuleTuple("expr1", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("expr2", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("expr3", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("filename", new String[]{"string_literal"}));
        sqlRules.add(new RuleTuple("fractional_seconds_precision", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("fractional_second_precision", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("hash_partition_quantity", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("hash_subpartition_quantity", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("index", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("integer", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("java_ext_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("leading_field_precision", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("len", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("lib_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("literal", new String[]{"string_literal"}));
        sqlRules.add(new RuleTuple("literal", new String[]{"number"}));
        sqlRules.add(new RuleTuple("literal", new String[]{"expr"}));               // anything in a pinch.
        sqlRules.add(new RuleTuple("LOB_item", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("LOB_segname", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("main_model_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("measure_column", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("method", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("model", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("nested_item", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("nested_table", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("nested_table1", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("nested_table2", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("new_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("new_table_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("object", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("object_table_alias", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("old_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("old_password", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("package", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("parameter", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("partition", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("password", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("pattern", new String[]{"string_literal"}));
        sqlRules.add(new RuleTuple("position", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("precision", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("procedure_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("query_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("reference_spreadsheet_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("return_expr", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("role", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("sample_percent", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("scale", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("schema", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("scope_table", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("seed_value", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("sequence", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("size", new String[]{"digits"}));
        sqlRules.add(new RuleTuple("storage_table", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("string", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("string", new String[]{"string_literal"}));
        sqlRules.add(new RuleTuple("subpartition", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("synonym", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("t_alias", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("table", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("tablespace", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("table_alias", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("tablespace", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("type_name", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("type", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("user", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("user_defined_types", new String[]{"identifier"}));
        sqlRules.add(new RuleTuple("value_expr", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("value_expression", new String[]{"expr"}));
        sqlRules.add(new RuleTuple("view", new String[]{"identifier"}));
        // A colon followed by a name or a number, with the colon as a quoted terminal.
        sqlRules.add(new RuleTuple("variable_expression", new String[]{"':'","identifier"}));
        sqlRules.add(new RuleTuple("variable_expression", new String[]{"':'", "number"}));
        sqlRules.add(new RuleTuple("varray_type", new String[]{"identifier"}));

        // Each call adds the named rule plus every rule reachable from it that is not yet in the
        // set; a failure at this top level is not caught and ends the run.
        recursiveCollectBNF(sqlRules, "create");
        recursiveCollectBNF(sqlRules, "alter");
        recursiveCollectBNF(sqlRules, "select");
        recursiveCollectBNF(sqlRules, "insert");
        recursiveCollectBNF(sqlRules, "delete");
        recursiveCollectBNF(sqlRules, "update");
        recursiveCollectBNF(sqlRules, "merge");
        recursiveCollectBNF(sqlRules, "SET_OPER");
        RuleTransforms.printSelectedRules("measure_column", sqlRules);
        // OPT and ITER0 emit rules with empty right-hand sides; the set returned here replaces the
        // old one.
        sqlRules = RuleTransforms.eliminateEmptyProductions(sqlRules);
        RuleTransforms.substituteAll(sqlRules);     // eliminate intermediate length 2 symbols
        // correctDots turned each lone dot into the identifier "<b>.</b>", and here that symbol is
        // replaced by the terminal '.'.
        RuleTransforms.substituteSymbol("<b>.</b>", "'.'", sqlRules);  // correction of bnf file error.
        RuleTransforms.printSelectedRules("create", sqlRules);
        return sqlRules;
    }
    /**
     * Writes the set with Java serialization to src/main/resources under the package path. The
     * path is resolved against the working directory, so this must run from the project root;
     * getRules later loads the same name from the classpath.
     */
    public static void memorizeRules() throws Exception
    {
        Set<RuleTuple> sqlRules = extractRules();
        FileOutputStream fos= new FileOutputStream("src/main/resources" + path + fname);
        ObjectOutputStream out= new ObjectOutputStream(fos);
        out.writeObject(sqlRules);
        out.close();
    }
    public static Set<RuleTuple> getRules() throws Exception
    {
        // getResource returns null when the resource is absent, and the following openStream then
        // throws NullPointerException.
        URL u = SqlRules.class.getResource(path + fname);
        InputStream is = u.openStream();
        ObjectInputStream in=new ObjectInputStream(is);
        // Unchecked cast of whatever memorizeRules wrote, which is a TreeSet of RuleTuple.
        Set<RuleTuple> rules = (Set<RuleTuple>)in.readObject();
        in.close();
        return rules;
    }

    /**
     * Names whose page could not be found; recursiveCollectBNF and evaluate skip them, so a
     * missing page is requested at most once per run.
     */
    private static Set<String> notFound = new HashSet<String>();
    /**
     * Skips a name that already heads some rule, is recorded as missing, or equals hint. bnf adds
     * the head's rule before expanding its body, so a rule that refers back to itself, directly or
     * through others, finds its name already present and the recursion stops.
     */
    private static void recursiveCollectBNF(Set<RuleTuple> ret, String masterRuleName) throws Exception
    {
        if (contains(ret, masterRuleName))
            return;
        if (notFound.contains(masterRuleName))
            return;
        if ("hint".equals(masterRuleName))
            return;
        // The fixes file takes precedence; the page is fetched only when descend finds no pre
        // block with this name there.
        if (!debugNoRecursiveDescend)
            if (!fetchFromFixes(ret, masterRuleName))
                fetchFromDocWebsite(ret, masterRuleName);
    }
    /**
     * Fetches the page for the name, parses it with the markup grammar, and turns its first rawbnf
     * into rules under masterRuleName.
     */
    private static void fetchFromDocWebsite(Set<RuleTuple> ret, String masterRuleName) throws Exception
    {
        String sqlBNFfiles = "http://grammar-docs.example/sql_grammar/sqlbnf/bnffiles";
        String input = null;
        try
        {
            input = readURL(sqlBNFfiles + "/" + masterRuleName + ".htm");
        }
        catch (Exception e)
        {
            // Falls back to the plural page name, for example "partition" then "partitions". If
            // this read also fails, its exception propagates, and evaluate treats a
            // FileNotFoundException as a missing page.
            input = readURL(sqlBNFfiles + "/" + masterRuleName + "s.htm");
        }
        List<LexerToken> parsed = LexerToken.parse(input, false, false);
        correctDots(parsed);

        System.out.println(masterRuleName + "...");
        Matrix ret1 = null;
        try
        {
            ret1 = cyk.initArray1(parsed);
        }
        catch (Exception e)
        { // the cause is passed on with the page's name
            throw new Exception("failed to parse >>>" + masterRuleName + "<<<", e);
        }
        int n = ret1.size();
        cyk.closure(ret1, 0, n + 1, null, -1);
        ParseNode forest = cyk.forest(n, ret1);
        // The forest must contain a bnf node; otherwise the page is rejected with an exception.
        if (!forest.contains(cyk.symbolIndexes.get("bnf")))
            throw new Exception("failed to parse >>>" + masterRuleName + "<<< to bnf");
        // Passes the whole forest; bnf takes the first of its children that holds rawbnf.
        bnf(ret, forest, masterRuleName, parsed);
    }

    /**
     * Linear scan that returns true as soon as any rule has this head.
     */
    private static boolean contains(Set<RuleTuple> ret, String masterRuleName)
    {
        for (RuleTuple rt: ret)
            if (rt.head.equals(masterRuleName))
                return true;
        return false;
    }
    /**
     * Parses the entire fixes text as one bnflist. On failure it prints the text around the gap
     * between the first two top-level nodes, which is where the parse broke, and then throws.
     */
    private static ParseNode parseFixesFile(List<LexerToken> parsed, String input) throws Exception
    {
        correctDots(parsed);
        Matrix ret = cyk.initArray1(parsed);
        int n = ret.size();
        cyk.closure(ret, 0, n + 1, new TreeMap<>(), -1);
        ParseNode forest = cyk.forest(n, ret);
        if (!forest.contains(cyk.symbolIndexes.get("bnflist")))
        {
            ParseNode first = null;
            ParseNode second = null;
            // Takes the first two nodes of topLevel in iteration order; the loop exits once second
            // is set.
            for (ParseNode n1:forest.topLevel)
            {
                if (first== null)
                { first = n1; continue;}
                if (second!= null)
                    break;
                else
                    second = n1;
            }
            // Character offsets: the end of the first node's last token and the start of the
            // second node's first token. They are swapped if reversed, so substring receives an
            // increasing range.
            int from = parsed.get(first.to - 1).end;
            int to = parsed.get(second.from).begin;
            if (from> to)
            {
                int tmp = from;
                from = to;
                to = tmp;
            }
            // Prints 20 characters of context on each side of the gap.
            System.out.println("..." + input.substring(from - 20, to + 20)+ "...\n");
            throw new Exception("Parse error in SqlBnf.fixed");
        }
        return forest;
    }
    /**
     * Reads and parses the whole fixes resource again on every call, then searches it for a pre
     * block named masterRuleName; returns whether one was found and converted.
     */
    private static boolean fetchFromFixes(Set<RuleTuple> ret, String masterRuleName) throws Exception
    {
        String input = Service.readFile(SqlRules.class, "SqlBnf.fixed");
        List<LexerToken> parsed = LexerToken.parse(input, false, false);
        ParseNode forest = parseFixesFile(parsed, input);
        return descend(forest, ret, masterRuleName, parsed);
    }
    /**
     * Depth-first search for a bnf node whose identifier child equals masterRuleName. The first
     * match is converted by bnf and ends the search with true; a bnf node without such a child
     * still has its children searched.
     */
    private static boolean descend(ParseNode forest, Set<RuleTuple> ret, String masterRuleName, List<LexerToken> parsed) throws Exception
    {
        if (forest.contains(cyk.symbolIndexes.get("bnf")))
            for (ParseNode child: forest.children())
            {
                if (child.contains(cyk.symbolIndexes.get("identifier")))
                {
                    // Compares the child's text, as given by content, with the wanted name.
                    if (masterRuleName.equals(child.content(parsed)))
                    {
                        bnf(ret, forest, masterRuleName, parsed);
                        return true;
                    }
                }
            }
        for (ParseNode child: forest.children())
        {
            if (descend(child, ret, masterRuleName, parsed))
                return true;
        }
        return false;
    }
    /**
     * Replaces each "." that has no "." token right before or after it with the identifier
     * "<b>.</b>", leaving runs of two or more dots as '.' tokens for the ellipsis rules. For
     * example, in "x . y" the dot is replaced, while in "[ a ] . . ." none are.
     */
    private static void correctDots(List<LexerToken> parsed)
    {                    // correction of bnf file error.
        int i = -1;
        for (LexerToken t: parsed)
        {
            i += 1;
            if (".".equals(t.content))
            {
                // The checks i == 0 and i == size-1 keep the neighbour lookups inside the list at
                // both ends.
                if (i == 0 || ! ".".equals(parsed.get(i-1).content))
                    if (i == parsed.size()-1 || ! ".".equals(parsed.get(i+1).content))
                    {
                        t.content = "<b>.</b>";
                        // With the identifier type, the rewritten token is read as an identifier
                        // by the markup grammar rather than as a '.' terminal.
                        t.type = Token.IDENTIFIER;
                    }
            }
        }
    }
    /**
     * For the first child of n that holds rawbnf, emits head -> span-name and then expands that
     * span. For example, a body over tokens 3 to 17 gives head -> head[3,17). Throws if n has no
     * such child.
     */
    static void bnf(Set<RuleTuple> ret, ParseNode n, String head, List<LexerToken> parsed) throws Exception
    { // name rule rawbnf
        for (ParseNode child: n.children())
        {
            if (child.contains(cyk.symbolIndexes.get("rawbnf")))
            {
                ret.add(new RuleTuple(head, new String[] {ruleName(head,child)}));
                evaluate(ret, child, head, parsed, false);
                return;
            }
        }
        throw new Exception("no rawbnf child");
    }

    /**
     * Recursively turns subtree n into rules named by their span. isBold is passed down from bold
     * markup and makes single tokens quoted terminals instead of references to other rules.
     */
    private static void evaluate(Set<RuleTuple> ret, ParseNode n, String head, List<LexerToken> parsed, boolean isBold) throws Exception
    {
        // A one-token span becomes a rule with that token's text. For example, it gives head[6,7)
        // -> 'SELECT' when bold, or head[6,7) -> table otherwise.
        if (n.to == n.from + 1)
        {// singleton
            String id = parsed.get(n.from).content;
            // One-character tokens listed in identifiers become terminals even outside bold
            // markup.
            if (id.length()==1)
            {
                for (char bnfId: identifiers)
                {
                    if (id.charAt(0) == bnfId) {
                        isBold = true;
                    }
                }
            }

            if (isBold)
                ret.add(new RuleTuple(ruleName(head,n), new String[]{"'" + id + "'"}));
            else
            {
                // The token names another rule. Unless that name already heads a rule or is known
                // to be missing, its definition is collected right away, depth first.
                ret.add(new RuleTuple(ruleName(head,n), new String[]{id}));
                if (!contains(ret, id) && !notFound.contains(id))
                    try
                    {
                        recursiveCollectBNF(ret, id);
                    }
                    catch (FileNotFoundException e)
                    {
                        // A missing page is logged with the referring head and remembered so later
                        // references skip it; the rule pointing at the name stays in the set.
                        System.out.println(head + " -> " + id);
                        notFound.add(id);
                    }
            }
        }
        else if (n.contains(cyk.symbolIndexes.get("boldrawbnf")))
        {// recurse
            // Bold markup. With a rawbnf inside, the span gets a rule to that child, and the child
            // is expanded in bold mode. Otherwise, the text of each child matching lt, gt, '[',
            // ']' or '|' is gathered in order as a quoted terminal.
            List<String> candidate = new LinkedList<String>();
            for (ParseNode child: n.children())
            {
                if (child.contains(cyk.symbolIndexes.get("rawbnf")))
                {
                    ret.add(new RuleTuple(ruleName(head,n), new String[] { ruleName(head,child)}));
                    evaluate(ret, child, head, parsed, true);
                    return;
                }
                else if (child.contains(cyk.symbolIndexes.get("lt")) ||
                        child.contains(cyk.symbolIndexes.get("gt")) ||
                        child.contains(cyk.symbolIndexes.get("'['")) ||
                        child.contains(cyk.symbolIndexes.get("']'")) ||
                        child.contains(cyk.symbolIndexes.get("'|'")))
                    candidate.add("'"+parsed.get(child.from).content+"'");
            }
            // A rule is added only when at least one token was gathered.
            if (candidate.size() > 0)
                ret.add(new RuleTuple(ruleName(head,n), candidate.toArray(new String[0])));
        }
        else if (n.contains(cyk.symbolIndexes.get("qualifid")))
        {
            // qualifid always has three children, so the array is filled in order, and their raw
            // texts form the rule body without quotes.
            String[] children = new String[3];
            int i = 0;
            for (ParseNode child: n.children())
            {
                children[i]= parsed.get(child.from).content;
                i++;
            }
            ret.add(new RuleTuple(ruleName(head,n), children));
        }
        else
        {// BNF constructions: union, join, iteration, group
            if (n.from == 9 && n.to == 17)
                n.from = 9;
            // Classifies the construct by the layout of its children and lets the enum emit the
            // rules.
            BnfTypes tmp = type(n);
            tmp.eval(ret, n, head, parsed, isBold);
        }
    }
    /**
     * Builds a rule name from the head and the half-open token range; for example, head select
     * with n.from 4 and n.to 9 gives "select[4,9)". Because the name depends only on head and
     * span, reaching the same node twice adds the same rules, which the set stores once.
     */
    static String ruleName(String head, ParseNode n) {
        return head + "[" + n.from + "," + n.to + ")";
    }
    /**
     * The six constructs that type recognises. eval adds the rules for the span and recurses into
     * the operand children with the same bold flag.
     */
    public enum BnfTypes
    {
        UNION, JOIN, OPT, ITER0, ITER1, GRP;

        void eval(Set<RuleTuple> ret, ParseNode n, String head, List<LexerToken> parsed, boolean isBold) throws Exception
        {
            // Child positions follow the markup grammar. For UNION, 0 and 2 are the operands
            // around '|'; for JOIN, 0 and 1 are the block and the rest; for the bracket and brace
            // forms, 1 is the body.
            ParseNode[] children = n.children().toArray(new ParseNode[0]);
            switch (this)
            {
                case UNION:
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{ruleName(head,children[0])}));
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{ruleName(head,children[2])}));
                    evaluate(ret, children[0], head, parsed, isBold);
                    evaluate(ret, children[2], head, parsed, isBold);
                    return;
                case JOIN:
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{ruleName(head,children[0]), ruleName(head,children[1])}));
                    evaluate(ret, children[0], head, parsed, isBold);
                    evaluate(ret, children[1], head, parsed, isBold);
                    return;
                // For example, "[ A ]" over tokens 10 to 13 gives head[10,13) -> head[11,12) and
                // head[10,13) -> nothing.
                case OPT:
                    // S := [A]
                    // S :=  A
                    // S := []
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{ruleName(head,children[1])}));
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{}));
                    evaluate(ret, children[1], head, parsed, isBold);
                    return;
                // Brackets followed by dots mean zero or more repetitions, expressed as the body,
                // a doubled self-reference, or empty.
                case ITER0:
                    // S := {S / A}
                    // S := A
                    // S := S S
                    // S := []
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{ruleName(head,children[1])}));
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{ruleName(head,n), ruleName(head,n)}));
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{}));
                    evaluate(ret, children[1], head, parsed, isBold);
                    return;
                // Braces followed by dots mean one or more repetitions, which is ITER0 without the
                // empty alternative.
                case ITER1:
                    // S := {S / A}
                    // S := A
                    // S := S S
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{ruleName(head,children[1])}));
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{ruleName(head,n), ruleName(head,n)}));
                    evaluate(ret, children[1], head, parsed, isBold);
                    return;
                // Braces without dots only group their body.
                case GRP:
                    // S := (A)
                    // S := A
                    ret.add(new RuleTuple(ruleName(head,n), new String[]{ruleName(head,children[1])}));
                    evaluate(ret, children[1], head, parsed, isBold);
                    return;
            }
            // Every current constant returns from its own case, so this line is reached only by a
            // constant that has no case.
            throw new RuntimeException("Unknown op: "+this);
        }
    }

    /**
     * Reads the layout of a construct's children. A '[' opener gives ITER0 for six children with a
     * '.' fourth, and OPT otherwise. A '{' opener gives GRP for three children and ITER1 for six.
     * Otherwise, three children with '|' in the middle give UNION, and two children give JOIN. Any
     * other layout returns null.
     */
    static BnfTypes type(ParseNode n)
    {
        ParseNode[] children = n.children().toArray(new ParseNode[0]);
        ParseNode child = children[0];
        if (child.contains(cyk.symbolIndexes.get("'['")))
        {
            child = children[2];
            if (!child.contains(cyk.symbolIndexes.get("']'")))
                return null;
            // Six children are the opener, the body, the closer and three dots; checking the
            // fourth child is enough to tell the ellipsis form apart.
            if (children.length == 6)
            {
                child = children[3];
                if (!child.contains(cyk.symbolIndexes.get("'.'")))
                    return null;
                return BnfTypes.ITER0;
            }
            else
                return BnfTypes.OPT;
        }
        else if (child.contains(cyk.symbolIndexes.get("'{'")))
        {
            child = children[2];
            if (!child.contains(cyk.symbolIndexes.get("'}'")))
                return null;
            if (children.length == 3)
                return BnfTypes.GRP;
            if (children.length == 6)
            {
                child = children[3];
                if (!child.contains(cyk.symbolIndexes.get("'.'")))
                    return null;
                return BnfTypes.ITER1;
            }
        }
        else
        {
            child = children[1];
            if (children.length == 3 && child.contains(cyk.symbolIndexes.get("'|'")))
                return BnfTypes.UNION;
            if (children.length == 2)
                return BnfTypes.JOIN;
        }
        return null;
    }
    /**
     * Downloads the page into memory, cuts off trailing notes, and ensures a closing pre tag
     * exists so the bnf rule can match.
     */
    static String readURL(String masterBNFurl) throws Exception
    {
        byte[] bytes = new byte[4096];
        int bytesRead = 0;
        // The whole URL, rule name included, is lowercased; Locale.ROOT keeps the mapping
        // independent of the default locale.
        URL url = new URL(masterBNFurl.toLowerCase(Locale.ROOT));
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        // The bytes are decoded once, at the end, so a character split between reads stays whole.
        try (BufferedInputStream bin = new BufferedInputStream(url.openStream()))
        {
            bytesRead = bin.read(bytes, 0, bytes.length);
            while (bytesRead != -1)
            {
                sb.write(bytes, 0, bytesRead);
                bytesRead = bin.read(bytes, 0, bytes.length);
            }
        }
        // Decodes the bytes with the platform default charset.
        String ret = sb.toString();
        // cut off trailing notes of the page
        int ind = ret.indexOf("<p>Note:");
        // A note at offset 0 is kept, because the test is ind > 0. The plain "Note:" search that
        // follows also catches notes without the <p> prefix.
        if (ind > 0)
            ret = ret.substring(0, ind);
        ind = ret.indexOf("Note:");
        if (ind > 0)
            ret = ret.substring(0, ind);

        ind = ret.indexOf("</pre>");
        if (ind < 0)
            ind = ret.indexOf("</PRE>");
        // If truncation removed the closing tag, or the page never had one, a lowercase tag is
        // appended, which the pre rule accepts.
        if (ind < 0)
            ret += "</pre>";
        return ret;
    }

}
