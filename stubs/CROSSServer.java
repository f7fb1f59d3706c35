/*
 * A small working stand-in for the CROSS web server, which receives customer information and
 * problem reports. A single-file program on the JDK's com.sun.net.httpserver:
 *
 *     java stubs/CROSSServer.java PORT FOLDER
 *
 * GET /TS answers 200 with the server's current time. POST /<OPERATION> stores the request's one
 * MIME part, decoded from BASE64, as FOLDER/<custID>/<targetFolder>/<filename> (headers custID,
 * targetFolder, filename; an empty targetFolder stores under FOLDER/<custID>) and answers 200, or
 * 400 when a header or the part is missing or can't be decoded, or a name holds ".." or a path
 * separator. Anything else is 404. One line per request is printed.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CROSSServer {
	static Path folder;

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/CROSSServer.java PORT FOLDER");
			System.exit(2);
		}
		folder = Paths.get(args[1]).toAbsolutePath();
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", CROSSServer::handle);
		server.start();
		System.out.println("CROSSServer listening on port " + args[0] + ", storing into " + folder);
	}

	static void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		int status;
		String answer;
		try {
			if (method.equals("GET") && path.equals("/TS")) {
				status = 200;
				answer = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z").format(new Date());
			} else if (method.equals("POST") && path.matches("/[^/]+")) {
				answer = store(ex);
				status = answer.startsWith("stored ") ? 200 : 400;
			} else {
				status = 404;
				answer = "not found";
			}
		} catch (IOException e) {
			status = 500;
			answer = "could not store: " + e;
		}
		System.out.println(method + " " + path + " " + status + " " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Stores the request's one part; answers "stored ..." or why it was refused. */
	static String store(HttpExchange ex) throws IOException {
		String custID = ex.getRequestHeaders().getFirst("custID");
		String targetFolder = ex.getRequestHeaders().getFirst("targetFolder");
		String filename = ex.getRequestHeaders().getFirst("filename");
		byte[] request = ex.getRequestBody().readAllBytes();
		if (custID == null || custID.isEmpty() || targetFolder == null || filename == null || filename.isEmpty()) {
			return "missing header custID, targetFolder or filename";
		}
		if (!plainName(custID) || !(targetFolder.isEmpty() || plainName(targetFolder)) || !plainName(filename)) {
			return "names must not hold \"..\" or a path separator";
		}
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (!m.find()) {
			return "no multipart boundary";
		}
		String text = new String(request, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + m.group(1).trim();
		int start = text.indexOf(delimiter);
		int end = (start < 0 ? -1 : text.indexOf(delimiter, start + delimiter.length()));
		if (end < 0) {
			return "no MIME part";
		}
		String part = text.substring(start + delimiter.length(), end);
		int headersEnd = part.indexOf("\r\n\r\n");
		int skip = 4;
		if (headersEnd < 0) {
			headersEnd = part.indexOf("\n\n");
			skip = 2;
		}
		if (headersEnd < 0) {
			return "no MIME part body";
		}
		byte[] data;
		try {
			data = Base64.getMimeDecoder().decode(part.substring(headersEnd + skip).trim());
		} catch (IllegalArgumentException e) {
			return "part is not BASE64: " + e.getMessage();
		}
		Path dir = (targetFolder.isEmpty() ? folder.resolve(custID) : folder.resolve(custID).resolve(targetFolder));
		Files.createDirectories(dir);
		Path file = dir.resolve(filename);
		Files.write(file, data);
		return "stored " + file + " (" + data.length + " bytes)";
	}

	static boolean plainName(String name) {
		return !name.contains("..") && !name.contains("/") && !name.contains("\\");
	}
}
