// Stand-in for the NAS's web API (not a real NAS): serves a folder, whose sub-folders are the shares, on 127.0.0.1,
// through the new firmware's /rpc calls and the old firmware's JSON-RPC listing and /shares/ downloads, over http or
// https with a self-signed certificate made by the JDK's keytool. Started with a user and password, it asks for them.
// By hand: java stubs/nas/NasServer.java <folder> <port, 0 = free> [user password] [https]
package nas;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class NasServer implements Closeable {
	record Reply(int status, String header, byte[] body) {}

	final File root;
	final String user, password;
	final String session = "session=" + UUID.randomUUID();
	final ServerSocket server;

	public NasServer(File root, int port, String user, String password, boolean https) throws Exception {
		this.root = root.getCanonicalFile();
		this.user = user;
		this.password = password;
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = https ? selfSigned().getServerSocketFactory().createServerSocket(port, 50, loopback)
				: new ServerSocket(port, 50, loopback);
		Thread accept = new Thread(this::serve, "nas");
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws Exception {
		boolean https = args[args.length - 1].equals("https");
		boolean login = args.length - (https ? 1 : 0) > 3;
		NasServer nas = new NasServer(new File(args[0]), Integer.parseInt(args[1]), login ? args[2] : null,
				login ? args[3] : null, https);
		System.out.println("NAS stand-in: " + nas.root + " on " + (https ? "https" : "http") + "://127.0.0.1:" + nas.port());
		Thread.currentThread().join();
	}

	static SSLContext selfSigned() throws Exception {
		File store = new File(Files.createTempDirectory("nas").toFile(), "nas.p12");
		char[] pass = "nasnas".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "nas",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "365", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", new String(pass)).inheritIO().start();
		if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	void serve() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> handle(socket)).start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	void handle(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String[] request = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String h = readLine(in); !h.isEmpty(); h = readLine(in))
				headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			String body = new String(in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), UTF_8);
			String path = URLDecoder.decode(request[1].split("\\?")[0].replace("+", "%2B"), UTF_8);
			Reply reply = answer(request[0], path, headers, body);
			System.out.println(request[0] + " " + request[1] + " -> " + reply.status);
			OutputStream out = socket.getOutputStream();
			out.write(("HTTP/1.1 " + reply.status + " NAS\r\n" + (reply.header == null ? "" : reply.header + "\r\n")
					+ "Content-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
			out.write(reply.body);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n' && c != -1; c = in.read())
			if (c != '\r') line.write(c);
		return line.toString(ISO_8859_1);
	}

	Reply answer(String method, String path, Map<String, String> headers, String body) throws IOException {
		boolean open = user == null;
		boolean basic = open || headers.containsKey("authorization") && headers.get("authorization").equals("Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8)));
		boolean cookie = open || session.equals(headers.get("cookie"));
		if (method.equals("POST") && path.equals("/rpc/login")) {
			Map<String, String> form = new HashMap<>();
			for (String field : body.split("&"))
				form.put(URLDecoder.decode(field.split("=")[0], UTF_8), URLDecoder.decode(field.substring(field.indexOf('=') + 1), UTF_8));
			if (open || user.equals(form.get("user")) && password.equals(form.get("password")))
				return new Reply(200, "Set-Cookie: " + session, "{\"success\":true}".getBytes(UTF_8));
		} else if (path.startsWith("/rpc/ls") && cookie) {
			return listing(path.substring("/rpc/ls".length()), true);
		} else if (path.startsWith("/rpc/cat") && cookie) {
			return file(path.substring("/rpc/cat".length()));
		} else if (method.equals("POST") && (path.equals("/cgi") && open || path.equals("/login/cgi") && basic)) {
			Matcher m = Pattern.compile("\"params\":\\[\"([^\":]*):([^\"]*)\"\\],\"method\":\"GetFileList\"").matcher(body);
			if (m.find()) return listing(m.group(1) + "/" + m.group(2), false);
		} else if (path.startsWith("/shares/") && basic) {
			return file(path.substring("/shares/".length()));
		}
		return new Reply(401, null, "refused".getBytes(UTF_8));
	}

	File inRoot(String path) throws IOException {
		File f = new File(root, path).getCanonicalFile();
		return f.toPath().startsWith(root.toPath()) ? f : root;
	}

	Reply file(String path) throws IOException {
		File f = inRoot(path);
		return f.isFile() ? new Reply(200, "Content-Type: application/octet-stream", Files.readAllBytes(f.toPath()))
				: new Reply(404, null, "not found".getBytes(UTF_8));
	}

	// new firmware: [{name, directory}] with . and .. as a directory lists them; old: [{fileName, isDirectory "0"/"1"}]
	Reply listing(String path, boolean rpc) throws IOException {
		File dir = inRoot(path);
		String[] names = dir.list();
		if (names == null) return new Reply(404, null, "[]".getBytes(UTF_8));
		Arrays.sort(names);
		StringJoiner json = new StringJoiner(",", "[", "]");
		if (rpc) json.add("{\"name\":\".\",\"directory\":true}").add("{\"name\":\"..\",\"directory\":true}");
		for (String name : names) {
			boolean d = new File(dir, name).isDirectory();
			json.add(rpc ? "{\"name\":" + quote(name) + ",\"directory\":" + d + "}"
					: "{\"fileName\":" + quote(name) + ",\"isDirectory\":\"" + (d ? 1 : 0) + "\"}");
		}
		return new Reply(200, "Content-Type: application/json", json.toString().getBytes(UTF_8));
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return b.append('"').toString();
	}
}
