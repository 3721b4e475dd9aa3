/*
 * Walks a directory tree and rewrites each file whose extension is in the chosen set. After the
 * first token of each SQL statement found in the StackParser tree, it inserts a comment made of
 * the prefix and six random characters, then writes the file back in place. walkDir recurses down
 * to rewrite, which tokenizes and parses the text, asks getInsertionsPoints for token positions
 * and copies the input in slices around them. The file, statement and stamp counters are shared
 * across the whole walk and reported by log.
 */
package oracle.dbtools.parser.plsql;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.util.Service;

public class SqlId {

	/**
	 * fileCnt counts files rewritten, sqlCnt counts every insertion point seen, and changeCnt
	 * counts only those stamped; a statement already followed by a stamp counts in sqlCnt but not
	 * in changeCnt.
	 */
	public int fileCnt = 0;
	private int sqlCnt = 0;
	private int changeCnt = 0;
	private String prefix = " ";
	private Set<String> fileExtensions; 

	public void walkDir(File file) throws FileNotFoundException, Exception {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// A directory that can't be read lists as null; it is reported and the walk goes on.
			if (children == null) {
				System.out.println("Cannot read " + file);
				return;
			}
			for (File child : children) {
				walkDir(child);
			}
		} else {
			rewrite(file);		
		}
	}

	public SqlId(String prefix,Set<String> fileExtensions) {
		this.prefix = prefix;
		this.fileExtensions = fileExtensions;
	}

	public void rewrite(File file) throws FileNotFoundException, Exception {
		// The opening text of a stamp; finding it right after a token marks the statement as
		// already stamped, so a second run adds nothing there.
		String fullPrefix = " /* "+prefix;
		String fileName = file.getName();
		// Names of four characters or fewer are skipped.
		if (fileName.length() > 4) {
			int dotPos = fileName.lastIndexOf('.');
			// Requires at least three characters after the last dot: for a.pks the dot is at 1 and
			// 1 < 5-3, so the file passes; for ab.sq the dot is at 2 and 2 >= 2, so the method
			// returns.
			if (dotPos < 0 || dotPos >= fileName.length()-3) {
				return;
			}
			// The suffix is lower-cased, so FILE.PKB matches the *.pkb pattern; *.* in the set
			// accepts every suffix.
			String suffix = "*" + fileName.substring(dotPos).toLowerCase();
			if (fileExtensions.contains("*.*") || fileExtensions.contains(suffix)) {
					
					String input = Service.readFile(new FileInputStream(file));
					LinkedList<LexerToken> src = LexerToken.parse(input);
					LazyNode root = StackParser.parse(src);
					List<Integer> insertionPoints = getInsertionsPoints(root,src);
					int pos = -1;
					int prior = 0;
					StringBuilder output = new StringBuilder();
					for (LexerToken t : src) {
						pos++;
						if (insertionPoints.contains(pos)) {
							sqlCnt++;
							// The text right after the token's end offset in input is compared
							// with the stamp opening.
							if (!fullPrefix.equals(input.substring(t.end, t.end+fullPrefix.length()))) {
								// Copies everything from the last cut up to the token's end and
								// then appends the stamp, so the stamp lands between the
								// statement's first token and whatever followed it.
								output.append(input.substring(prior,t.end));
								prior = t.end;
								output.append(fullPrefix+UUID.randomUUID().toString().substring(0, 6)+" */ ");	
								changeCnt++;
							}
						}
					} 
					// Copies the tail after the last cut; with no stamps the file is written back
					// with the same text, and it is still counted.
					output.append(input.substring(prior));
					FileWriter fstream = new FileWriter(file);
					BufferedWriter out = new BufferedWriter(fstream);
					out.write(output.toString());
					out.close();
					fileCnt++;
			} 
		} 
	}	
	private static List<Integer> getInsertionsPoints(LazyNode node,LinkedList<LexerToken> src) {

		// Statements are stamped at their first token; cursors and FOR loops
		// are stamped at the first SELECT inside their header.

		List<Integer> ret = new LinkedList<Integer>();
		if ("insert".equalsIgnoreCase(node.startToken)
			|| "update".equalsIgnoreCase(node.startToken)
			|| "delete".equalsIgnoreCase(node.startToken) 
			|| "select".equalsIgnoreCase(node.startToken) 
			|| "with".equalsIgnoreCase(node.startToken) 
			|| "merge".equalsIgnoreCase(node.startToken) ) {
				// node.from is the token position where the statement starts.
				ret.add(node.from);
		} else if ("cursor".equalsIgnoreCase(node.startToken) || "for".equalsIgnoreCase(node.startToken)) {
			int pos = -1;
			int start = node.from;
			int end = node.to;
			int i = -1;
			// For a FOR node, the first child is the loop header, which is searched for SELECT;
			// the remaining children are the loop body and are recursed like any other node. For a
			// cursor, the whole node range is searched.
			if ("for".equalsIgnoreCase(node.startToken)) {
				for (LazyNode child: node.shallowChildren()) {
					i++;
					if (i == 0) {
						start = child.from;
						end = child.to;
					} else {
						ret.addAll(getInsertionsPoints(child,src));
					}
				}
			}
			// Scans tokens from start up to, but not including, end and records only the first
			// SELECT; a header without one adds nothing.
			for (LexerToken t : src) {
				pos++;
				if (pos >= end) {
					break;
				}
				if (pos >= start && "select".equalsIgnoreCase(t.content)) {
					ret.add(pos);
					break;
				}
			}
		} else {
			for (LazyNode child: node.shallowChildren()) {
				ret.addAll(getInsertionsPoints(child,src));
			}
		}
		return ret;
	}	

	/**
	 * One argument gives the directory, and a second replaces the prefix. A path that does not
	 * exist is reported, but the walk still runs; a path that is not a directory is handed
	 * straight to rewrite.
	 */
	static public void main(String[] argv) throws Exception
	{
		File dir = null;
		switch (argv.length) {
		case 1:
		case 2:
			dir = new File(argv[0]);
			HashSet<String> fileExts = new HashSet<String>();
			fileExts.add("*.plb");
			fileExts.add("*.pls");
			fileExts.add("*.pkb");
			SqlId instance = new SqlId(" ",fileExts);
			if(!dir.exists()) {
				System.out.println("Specified directory does not exist.");
			}
			if (argv.length ==2) {
				instance.prefix = argv[1];
			} 
			instance.walkDir(dir);
			System.out.println(instance.log());
		    break;
		default:			
			System.out.println("Usage: java -jar <utils-nodeps.jar> "
				+"\n<directory> <prefix> "
				+"\ne.g. "
				+"\njava -jar C:\\sqld\\sqldeveloper\\lib\\oracle.sqldeveloper.utils-nodeps.jar"
				+"\nC:\\Apex_code APEX"
				);
		}
	}

	public String log() {
		return "Processed "+fileCnt+" files, found "+sqlCnt+" statements, stamped "+changeCnt+" of them";
	}
	
	
}
