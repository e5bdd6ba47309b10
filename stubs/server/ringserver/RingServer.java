// Stand-in for the app's ring server (test and local-run host set-up, not app code): a small HTTP
// server on 127.0.0.1:80 that answers every host the app names (stubs/hosts maps them here) from
// the catalogue in stubs/data and the files in stubs/files. Built on plain sockets rather than
// com.sun.net.httpserver, because the app sends "||" unescaped in the query of ring/up.asp and that
// server rejects such a request line with 400. One request per connection (Connection: close).
package ringserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class RingServer {
	private static final Charset GBK = Charset.forName("GBK");
	private static ServerSocket server;
	private static Catalogue catalogue;
	private static Path filesDir;
	private static final Map<String, String> aliases = new HashMap<>();

	/** Starts the server in this process, once, unless port 80 is already served. */
	public static synchronized void ensureStarted() {
		if (server != null)
			return;
		Path base = Paths.get(System.getProperty("ringserver.dir", "stubs"));
		try {
			filesDir = base.resolve("files");
			catalogue = new Catalogue(base.resolve("data"), filesDir);
			for (String[] a : Catalogue.rows(base.resolve("data/files.tsv")))
				aliases.put(a[0], a[1]);
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			try {
				s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 50);
			} catch (BindException e) {
				s.close();
				return; // another process (e.g. main below) serves port 80 already
			}
			server = s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Thread accept = new Thread(RingServer::acceptLoop, "ring-server");
		accept.setDaemon(true);
		accept.start();
	}

	public static void main(String[] args) throws InterruptedException {
		ensureStarted();
		if (server == null) {
			System.err.println("port 80 is already in use");
			System.exit(1);
		}
		System.out.println("ring server on http://127.0.0.1:80/");
		Thread.currentThread().join();
	}

	/**
	 * The app update entry (ring/up.asp and sound_version) advertises this version from now on.
	 * Kept in the system properties ringserver.versionCode / ringserver.versionName, read on each
	 * request, so it reaches the running server from any class loader (Robolectric sandboxes).
	 */
	public static void setVersion(int code, String name) {
		System.setProperty("ringserver.versionName", name);
		System.setProperty("ringserver.versionCode", "" + code);
	}

	/** As setVersion, with the name code + ".0". */
	public static void setVersionCode(int code) {
		setVersion(code, code + ".0");
	}

	/** Back to the version in stubs/data/soft.tsv. */
	public static void resetVersion() {
		System.clearProperty("ringserver.versionCode");
		System.clearProperty("ringserver.versionName");
	}

	/**
	 * Files are sent from now on as a failing network or a plain server would: "drop:N" resets the
	 * connection after N bytes of a file's body; "plain" answers as an HTTP/1.0 server, the whole
	 * file with no Content-Length and no ranges, and "plain:N" as one that closes after N bytes.
	 * Null sends them as usual. Kept in the system
	 * property ringserver.files, as setVersion does.
	 */
	public static void setFileMode(String mode) {
		if (mode == null)
			System.clearProperty("ringserver.files");
		else
			System.setProperty("ringserver.files", mode);
	}

	/** Thrown once a file's body has been cut: the connection is reset. */
	private static class Dropped extends IOException {
	}

	private static void acceptLoop() {
		while (true) {
			try {
				Socket c = server.accept();
				Thread t = new Thread(() -> serve(c), "ring-server-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void serve(Socket c) {
		try (Socket socket = c) {
			socket.setSoTimeout(15000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null)
				return;
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
				int colon = h.indexOf(':');
				if (colon > 0)
					headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
			}
			int s1 = requestLine.indexOf(' '), s2 = requestLine.lastIndexOf(' ');
			OutputStream out = socket.getOutputStream();
			if (s1 < 0 || s2 <= s1) {
				send(out, 400, "text/plain", "bad request".getBytes(), null, false);
				return;
			}
			String method = requestLine.substring(0, s1);
			String target = requestLine.substring(s1 + 1, s2);
			try {
				answer(method, target, headers, out);
			} catch (Dropped e) {
				socket.setSoLinger(true, 0);
			} catch (IllegalArgumentException e) { // includes NumberFormatException
				send(out, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(), null, false);
			}
		} catch (IOException e) {
			// client went away
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	private static void answer(String method, String target, Map<String, String> headers, OutputStream out)
			throws IOException {
		boolean head = method.equals("HEAD");
		if (!head && !method.equals("GET")) {
			send(out, 405, "text/plain", "method not allowed".getBytes(), null, false);
			return;
		}
		int qm = target.indexOf('?');
		String path = (qm < 0 ? target : target.substring(0, qm)).replaceAll("/+", "/");
		Map<String, String> q = query(qm < 0 ? "" : target.substring(qm + 1));
		String xml = "text/xml; charset=utf-8";
		switch (path) {
		case "/ring/xml.asp":
			String a = q.getOrDefault("a", "");
			if (a.equals("0") || a.equals("3")) {
				send(out, 200, xml, catalogue.ringList(q).getBytes(StandardCharsets.UTF_8), null, head);
			} else if (a.equals("2")) {
				send(out, 200, "text/plain; charset=GBK", catalogue.hotKeys().getBytes(GBK), null, head);
			} else if (a.equals("1") && catalogue.hit(Integer.parseInt(q.get("id")))) {
				send(out, 200, "text/plain", "ok".getBytes(), null, head);
			} else {
				send(out, 404, "text/plain", "not found".getBytes(), null, head);
			}
			return;
		case "/up.asp":
			String[] market = catalogue.soft("market");
			send(out, 200, xml, catalogue.softXml(market, Integer.parseInt(market[5]), market[4])
					.getBytes(StandardCharsets.UTF_8), null, head);
			return;
		case "/ring/up.asp":
		case "/index.php":
			String[] app = catalogue.soft("app");
			String vc = System.getProperty("ringserver.versionCode");
			int code = Integer.parseInt(vc != null ? vc : app[5]);
			String name = System.getProperty("ringserver.versionName", vc != null ? vc + ".0" : app[4]);
			if (path.equals("/ring/up.asp")) {
				send(out, 200, xml, catalogue.softXml(app, code, name).getBytes(StandardCharsets.UTF_8), null, head);
			} else if ("sound_version".equals(q.get("a"))) {
				send(out, 200, "application/json; charset=utf-8",
						catalogue.versionJson(app, code, name).getBytes(StandardCharsets.UTF_8), null, head);
			} else {
				send(out, 404, "text/plain", "not found".getBytes(), null, head);
			}
			return;
		default:
			sendFile(out, path.substring(path.lastIndexOf('/') + 1), headers.get("range"), head);
		}
	}

	/** A ring's audio or a file of stubs/files by the last part of the path, whole or the one range asked for. */
	private static void sendFile(OutputStream out, String name, String range, boolean head) throws IOException {
		String ringFile = catalogue.ringFile(name);
		Path file = filesDir.resolve(ringFile != null ? ringFile : aliases.getOrDefault(name, name));
		if (name.isEmpty() || !Files.isRegularFile(file)) {
			send(out, 404, "text/plain", "not found".getBytes(), null, head);
			return;
		}
		byte[] data = Files.readAllBytes(file);
		String type = name.endsWith(".mp3") ? "audio/mpeg"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive"
				: name.endsWith(".png") ? "image/png" : "application/octet-stream";
		String mode = System.getProperty("ringserver.files", "");
		if (mode.equals("plain") || mode.startsWith("plain:")) {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			if (!head)
				out.write(data, 0, mode.equals("plain") ? data.length : Math.min(data.length, Integer.parseInt(mode.substring(6))));
			out.flush();
			return;
		}
		if (mode.startsWith("drop:") && !head) {
			int n = Math.min(data.length, Integer.parseInt(mode.substring(5)));
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.write(data, 0, n);
			out.flush();
			try {
				Thread.sleep(200); // the client reads what was sent before the reset
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			throw new Dropped();
		}
		if (range == null || !range.startsWith("bytes=")) {
			send(out, 200, type, data, "Accept-Ranges: bytes\r\n", head);
			return;
		}
		String[] ab = range.substring(6).split("-", -1);
		long first = Long.parseLong(ab[0].trim());
		long last = ab[1].trim().isEmpty() ? data.length - 1 : Math.min(data.length - 1, Long.parseLong(ab[1].trim()));
		if (first > last) {
			send(out, 416, "text/plain", new byte[0], "Content-Range: bytes */" + data.length + "\r\n", head);
			return;
		}
		send(out, 206, type, Arrays.copyOfRange(data, (int) first, (int) last + 1),
				"Accept-Ranges: bytes\r\nContent-Range: bytes " + first + "-" + last + "/" + data.length + "\r\n", head);
	}

	private static void send(OutputStream out, int status, String type, byte[] body, String extraHeaders, boolean head)
			throws IOException {
		String reason = status == 200 ? "OK" : status == 206 ? "Partial Content" : status == 404 ? "Not Found"
				: status == 416 ? "Range Not Satisfiable" : status == 405 ? "Method Not Allowed" : "Bad Request";
		String h = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
				+ body.length + "\r\n" + (extraHeaders == null ? "" : extraHeaders) + "Connection: close\r\n\r\n";
		out.write(h.getBytes(StandardCharsets.ISO_8859_1));
		if (!head)
			out.write(body);
		out.flush();
	}

	/** Query parameters, names without case; values are decoded as GBK (the app encodes searches in GB2312). */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, GBK), URLDecoder.decode(v, GBK));
		}
		return q;
	}

	/** One header line (ISO-8859-1, without CR LF); null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			line.write(b);
		if (b == -1 && line.size() == 0)
			return null;
		String s = line.toString(StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}
}
