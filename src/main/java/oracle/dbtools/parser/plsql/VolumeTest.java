/*
 * Runs the PL/SQL CYK parser over many source texts read from a database, one text at a time. It
 * stops at the first text whose top chart cell lacks a goal symbol, or whose parse throws an
 * exception whose message does not mention Skipped. The static initializer opens the connection
 * and runs the query once. next then hands out texts: nextPLSQL joins dba_source lines into one
 * unit, and nextSQL returns one row at a time. The loop prints cumulative timing and member counts
 * every ten texts.
 */
package oracle.dbtools.parser.plsql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.dbtools.parser.CYK;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Matrix;
import oracle.dbtools.util.Service;

public class VolumeTest {

    static boolean isSQL = false; // when false it runs the volume test over PL/SQL package bodies
	static private Connection c = null;
	private static String query = null;
	private static ResultSet rs = null;
	static {
		try 
		{
		    Class.forName("oracle.jdbc.OracleDriver");
		    if (isSQL) {
			    c = DriverManager.getConnection("jdbc:oracle:thin:@db1.example:1526:VIS", "<username>", "<password>");
			    query = "select sql_text||';' from statements\n"
						+"where sql_id between 0 and 20000\n"
			    		+"and length(sql_text) between 1000 and 5000\n"
						+"and sql_text not like '%:symbolic_arguments:i_symargs%'\n"
						+"and sql_text not like '%for update of order_number%'\n"
						+"and sql_text not like '%and service_line_id = :B2 for update of unit_effectivity_id%'\n"
			    		+"order by sql_id";		    	
		    } else {

			    c = DriverManager.getConnection("jdbc:oracle:thin:@db2.example:1552:seed120", "<username>", "<password>");
			    query = "select * from dba_source\n"
			    		+"where owner = 'APPS'\n"
			    		+"and type = 'PACKAGE BODY'\n"
			    		+"and name like 'AMS%'"
			    		+"order by name,line";
			}
		    PreparedStatement stmt = c.prepareStatement(query);
		    rs = stmt.executeQuery();
		    // Moves onto the first row so nextPLSQL can read it immediately; nextSQL moves on itself.
		    if (!isSQL) rs.next();	    
		} catch (Exception e) {
			throw new RuntimeException("failed to connect to database");
		}
	}
	public static String nextPLSQL () throws Exception {
	    if (rs.getRow() == 0) return null; // no current row: past the last one, or none at all
	    StringBuffer sb=new StringBuffer();
	    int priorLine = 0;
    	while(true) {
	        int line = rs.getInt("line");
	        if (line == 1 && priorLine != 0) {
	        	return sb.toString();
	        }
	        sb.append(rs.getString("text"));	        
	        if (!rs.next()) {
		        return sb.toString();	        	
	        }
	        priorLine++;
	    }
	}
	public static String nextSQL() throws Exception {
		// Advances before reading, because in SQL mode the initializer leaves the cursor before
		// the first row.
		if (rs.next()) {
			return rs.getString(1);
		}
		return null;
	}
	
	public static String next() throws Exception {
		if (isSQL) {
			return nextSQL();
		} else {
			return nextPLSQL();
		}
	}	
		
	public static void main(String[] args) throws Exception
	{	
		Set<Integer> goal = new TreeSet<Integer>();
		// goal stays empty in SQL mode, so no text can pass the check below.
		if (!isSQL) {
			goal.add(PlsqlCYK.getInstance().getSymbol("compilation_unit"));
		}
		String text = null;
		int count = 0;
		int cumulativeTime = 0;
		int cumulativeMembers = 0;
		while(((text=next()) != null)) {
			count++;
			if (count%10 == 0) {
				System.out.println("============== "+count+" ==============");	
			    System.out.println("Cumulative parse time: " + cumulativeTime);
			    System.out.println("Cumulative member count: " + cumulativeMembers);
			}
           	try {
                long t1 = System.currentTimeMillis();
            	int [] s = parse(text);
                long t2 = System.currentTimeMillis();        
                // Cumulative time is kept as int milliseconds.
                cumulativeTime = (int) (cumulativeTime+(t2-t1));              
                boolean ok = false;
				for (int i : goal) {
					for (int ii : s) {
						// ok is set when Service.Y of any top-cell entry equals a goal symbol.
						if (Service.Y(ii)==i) {
							ok = true; 
						} 
					}
				}					 
				if (!ok) {
	           		System.out.println(text);
	           		return;						
	           	}
           	} catch (Exception e) {
           		System.out.println(count);
           		System.out.println(e.getMessage());
           		// An exception whose message contains Skipped is only printed, and the loop goes
           		// on; any other exception, or one with a null message, prints the text and stack
           		// trace and ends the run.
           		if (e.getMessage() == null || !e.getMessage().contains("Skipped")) {
	           		System.out.println(text);
	           		e.printStackTrace();
	           		return;			    			
           		}
        	}
		}
	}
	/**
	 * Seeds the chart with initArray1, runs closure over the whole range and returns the entries
	 * of the cell spanning all tokens, [0, end).
	 */
	static int[] parse(String txt) throws Exception {
		List<LexerToken> src = LexerToken.parse(txt);
    	Matrix ret = getInstance().initArray1(src);
        int begin = 0;
        int end = ret.size();
        Map<Integer, Integer> skipRanges = new TreeMap<Integer, Integer>();
        long t1 = System.currentTimeMillis();
        getInstance().closure(ret, begin, end + 1, skipRanges,-1);
        long t2 = System.currentTimeMillis(); 
    	int[] s = ret.get(Service.pair(begin, end)); // Symbols from top cell	
        System.out.print("txt.length="+txt.length());
        System.out.print(", #tokens="+end);
        System.out.println(", time = " + (t2 - t1));
		return s;
	}
	/**
	 * Returns no parser in SQL mode; only the PL/SQL grammar is wired in here.
	 */
	private static CYK getInstance() {
		if (isSQL) return null;
		return PlsqlCYK.getInstance();
	}

}
