// Stand-in for the grammar documentation site http://grammar-docs.example/sql_grammar/sqlbnf/bnffiles/NAME.htm.
// It is the HTTP proxy of the JVM that reads the site (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT),
// serves stubs/grammar-site/NAME.htm and answers 404 to every other request, whatever the name holds.
// Usage: GrammarSite [port, default 8089] [folder, default stubs/grammar-site]
// A plain socket server: com.sun.net.httpserver answers 400 by itself to names such as <b>.</b>,
// which the reader takes for an error, where a 404 is a name not found.
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;

public class GrammarSite {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/grammar-site");
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("GrammarSite serving " + dir + " on port " + port);
            while (true)
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10000);
                    serve(s, dir);
                } catch (IOException e) {
                    System.out.println(e);
                }
        }
    }

    static void serve(Socket s, Path dir) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String line = in.readLine(), target = "";
        for (String h = line; h != null && !h.isEmpty();)
            h = in.readLine();
        if (line != null && line.startsWith("GET ") && line.lastIndexOf(' ') > 3)
            target = line.substring(4, line.lastIndexOf(' ')).replaceFirst("^http://grammar-docs\\.example(:80)?/", "/");
        String prefix = "/sql_grammar/sqlbnf/bnffiles/";
        Path file = null;
        if (target.startsWith(prefix) && target.substring(prefix.length()).matches("[A-Za-z0-9_$]+\\.htm"))
            file = dir.resolve(target.substring(prefix.length()));
        byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        System.out.println((body == null ? "404 " : "200 ") + target);
        String head = body == null ? "404 Not Found" : "200 OK";
        if (body == null)
            body = "not found\n".getBytes(StandardCharsets.ISO_8859_1);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + head + "\r\nContent-Type: text/html\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
