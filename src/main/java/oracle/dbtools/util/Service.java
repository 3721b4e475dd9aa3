package oracle.dbtools.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers: whole-file reading, and two small numbers packed into one int or long.
 */
public class Service {

	/**
	 * Reads the stream to its end as UTF-8 and closes it.
	 */
	public static String readFile(InputStream is) throws IOException {
		try (InputStream in = is) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	public static String readFile(String path) throws IOException {
		return readFile(new FileInputStream(path));
	}

	/**
	 * Reads the resource name that lies beside the class c.
	 */
	public static String readFile(Class<?> c, String name) throws IOException {
		InputStream is = c.getResourceAsStream(name);
		if (is == null)
			throw new IOException("resource not found: " + name);
		return readFile(is);
	}

	/**
	 * Packs x and y (each 0..65535) into one int ordered by y first, then x.
	 */
	public static int pair(int x, int y) {
		return (y << 16) | (x & 0xFFFF);
	}

	public static int X(int pair) {
		return pair & 0xFFFF;
	}

	public static int Y(int pair) {
		return pair >>> 16;
	}

	public static long lPair(int x, int y) {
		return ((long) y << 32) | (x & 0xFFFFFFFFL);
	}

	public static int lX(long pair) {
		return (int) pair;
	}

	public static int lY(long pair) {
		return (int) (pair >>> 32);
	}

	/**
	 * Prints line indented by two spaces a level.
	 */
	public static void identln(int indent, String line) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++)
			sb.append("  ");
		System.out.println(sb.append(line));
	}
}
