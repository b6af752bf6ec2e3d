/*
 * Stand-in for the song site (http://www.music-files.example) used by HttpFileSystem, written for
 * this project from HttpFileSystem's side of the conversation only. It serves a local folder: each
 * subfolder is a site folder, and uploads land in the subfolder "upload".
 */
package com.dradanor.site;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SongSite {
	private static final String FOLDERS = "/cgi-bin/me-folders-j2me.cgi";
	private static final String LIST = "/cgi-bin/me-list-j2me.cgi";
	private static final String UPLOAD = "/cgi-bin/me-upload-j2me.cgi";
	private static final String FILES = "/midifiles/";

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: SongSite <folder> <port>");
			System.exit(2);
		}
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("SongSite listening on 127.0.0.1:" + server.getAddress().getPort());
		System.out.flush();
	}

	/** Serves folder on 127.0.0.1:port (0 picks a free port) and returns the started server. */
	public static HttpServer start(final File folder, int port) throws IOException {
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("cannot create " + folder);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// One root context that dispatches on the path (unknown paths get a plain-text 404).
		server.createContext("/", exchange -> {
			try {
				handle(folder, exchange);
			} catch (IOException e) {
				reply(exchange, 500, "error");
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(File root, HttpExchange ex) throws IOException {
		// Through a proxy the request URI is absolute; only its path and query matter.
		String path = String.valueOf(ex.getRequestURI().getPath());
		String method = ex.getRequestMethod();
		if (path.equals(FOLDERS) && method.equals("GET")) {
			reply(ex, 200, names(root, true));
		} else if (path.equals(LIST) && method.equals("GET")) {
			String folder = param(ex.getRequestURI().getQuery(), "folder");
			File dir = folder == null || !safe(folder) ? null : new File(root, folder);
			if (dir == null || !dir.isDirectory()) {
				reply(ex, 404, "no such folder");
			} else {
				reply(ex, 200, names(dir, false));
			}
		} else if (path.startsWith(FILES) && method.equals("GET")) {
			String rel = path.substring(FILES.length());
			File file = new File(root, rel);
			if (!safe(rel) || !file.isFile()) {
				reply(ex, 404, "no such file");
				return;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			ex.getResponseHeaders().set("Content-Type", "audio/midi");
			ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
			OutputStream out = ex.getResponseBody();
			out.write(data);
			out.close();
		} else if (path.equals(UPLOAD) && method.equals("POST")) {
			byte[] body = readAll(ex.getRequestBody());
			int semi = 0;
			while (semi < body.length && body[semi] != ';') {
				semi++;
			}
			String name = new String(body, 0, semi, StandardCharsets.ISO_8859_1);
			if (semi == body.length) {
				reply(ex, 400, "incorrect name");
				return;
			}
			File dir = new File(root, "upload");
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			byte[] data = Arrays.copyOfRange(body, semi + 1, body.length);
			Files.write(new File(dir, name + ".MID").toPath(), data);
			reply(ex, 200, "Uploaded " + name + ".MID (" + data.length + " bytes)");
		} else {
			reply(ex, 404, "not found");
		}
	}

	/** Names of the subfolders (folders true) or files of dir, sorted, each followed by ';'. */
	private static String names(File dir, boolean folders) {
		File[] entries = dir.listFiles();
		if (entries == null) {
			return "";
		}
		Arrays.sort(entries);
		StringBuilder sb = new StringBuilder();
		for (File f : entries) {
			if (folders ? f.isDirectory() : f.isFile()) {
				sb.append(f.getName()).append(';');
			}
		}
		return sb.toString();
	}

	/** A relative path that is non-empty and cannot climb out of the served folder. */
	private static boolean safe(String rel) {
		return rel.length() > 0 && !rel.contains("..") && !rel.contains("\\") && !rel.startsWith("/");
	}

	/** The (already decoded) value of key in query, or null. */
	private static String param(String query, String key) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(key + "=")) {
					return pair.substring(key.length() + 1);
				}
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) != -1;) {
			buf.write(chunk, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=US-ASCII");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
