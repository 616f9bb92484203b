// Stand-in for the taxi dispatch web service host: a small HTTP and HTTPS server on 127.0.0.1 (both
// on one port) that hands each WSHelper call to Dispatch. start() runs it once per JVM, makes the
// JVM trust its self-signed certificate and sets taxiapp.host, the setting Common reads to point
// the app at it. Run alone: java -cp target/classes dispatch.DispatchServer [port]
package dispatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class DispatchServer {
	private static final String PASSWORD = "dispatch";
	private final ServerSocket server;
	private final SSLSocketFactory tls;
	private final Dispatch dispatch = new Dispatch();

	private DispatchServer(int port, File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		// The JDK's own provider: Robolectric puts Conscrypt first, which cannot take over a socket
		// whose first byte has been read, and under which the JDK's TLS classes fail to initialize
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		Provider conscrypt = Security.getProvider("Conscrypt");
		if (conscrypt != null) Security.removeProvider(conscrypt.getName());
		try {
			context.createSSLEngine(); // initializes the JDK's TLS classes now
		}
		finally {
			if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
		}
		tls = context.getSocketFactory();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Starts the server on a free port, or reuses the one already running in this JVM; returns its port. */
	public static int start() {
		return start(0);
	}

	public static synchronized int start(int port) {
		// A property, not a field: each Robolectric sandbox loads this class anew, the JVM is shared
		String running = System.getProperty("dispatch.port");
		if (running != null) return Integer.parseInt(running);
		try {
			File keystore = keystore();
			System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			final DispatchServer ds = new DispatchServer(port, keystore);
			Thread t = new Thread(ds::accept, "dispatch-server");
			t.setDaemon(true);
			t.start();
			int bound = ds.server.getLocalPort();
			System.setProperty("dispatch.port", String.valueOf(bound));
			System.setProperty("taxiapp.host", "127.0.0.1:" + bound);
			return bound;
		}
		catch (Exception ex) {
			throw new IllegalStateException("Dispatch stand-in failed to start", ex);
		}
	}

	/** A self-signed certificate for 127.0.0.1 made by the JDK's keytool, kept in target/dispatch. */
	private static File keystore() throws Exception {
		File file = new File("target/dispatch/dispatch.p12");
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "dispatch", "-keyalg", "RSA",
					"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
					"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
					.redirectErrorStream(true).start();
			p.getInputStream().transferTo(OutputStream.nullOutputStream());
			if (p.waitFor() != 0 || !file.exists()) throw new IllegalStateException("keytool failed");
		}
		return file;
	}

	private void accept() {
		while (true) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "dispatch-connection");
				t.setDaemon(true);
				t.start();
			}
			catch (Exception ex) {
				System.err.println("Dispatch stand-in: " + ex);
			}
		}
	}

	private void serve(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			InputStream raw = socket.getInputStream();
			int first = raw.read();
			if (first < 0) { socket.close(); return; }
			// 0x16 opens a TLS handshake; anything else is plain HTTP
			Socket s = first == 0x16 ? tls.createSocket(socket, new ByteArrayInputStream(new byte[] { (byte) first }), true) : socket;
			InputStream in = s.getInputStream();
			String requestLine = (first == 0x16 ? "" : String.valueOf((char) first)) + line(in);
			Map<String, String> headers = new HashMap<>();
			for (String h; !(h = line(in)).isEmpty();) {
				int colon = h.indexOf(':');
				if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
			}
			// Only a body with a Content-Length header is read here, so a chunked request body,
			// which an HTTP/1.1 server must accept, is taken as empty and its form fields are
			// lost.
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
			String[] parts = requestLine.split(" ");
			String target = parts.length > 1 ? parts[1] : "/";
			int qm = target.indexOf('?');
			String path = qm < 0 ? target : target.substring(0, qm);
			Map<String, String> query = new HashMap<>();
			parse(qm < 0 ? "" : target.substring(qm + 1), query);
			parse(new String(body, "UTF-8"), query);
			String host = headers.getOrDefault("host", "127.0.0.1:" + server.getLocalPort());
			respond(s.getOutputStream(), path, query, host);
			s.close();
		}
		catch (Exception ex) {
			System.err.println("Dispatch stand-in: " + ex);
			try { socket.close(); } catch (Exception ignored) { }
		}
	}

	private void respond(OutputStream out, String path, Map<String, String> query, String host) throws Exception {
		String method = path.substring(path.lastIndexOf('/') + 1);
		String dir = path.substring(0, path.lastIndexOf('/') + 1);
		byte[] body = null;
		String type = "application/json; charset=utf-8";
		if (dir.equals("/Phone_websvcs/iPhone/") && method.equals("DriverPhoto")) {
			body = png((int) Double.parseDouble(query.getOrDefault("cab", "0")));
			type = "image/png";
		}
		else if (dir.equals("/Phone_websvcs/iPhone/") || dir.equals("/Premium_websvcs/Service.asmx/")
				|| (dir.equals("/Phone_websvcs/Braintree/") && method.equals("ChargeCustomerFromPhone"))) {
			String answer = dispatch.handle(method, query, host);
			if (answer != null) body = answer.getBytes("UTF-8");
		}
		String status = body == null ? "404 Not Found" : "200 OK";
		if (body == null) body = ("No such service: " + path).getBytes("UTF-8");
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	private static String line(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1 && c != '\n';) if (c != '\r') b.write(c);
		return b.toString("ISO-8859-1");
	}

	private static void parse(String form, Map<String, String> into) throws Exception {
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** The driver's photo: a solid 48x48 square, its colour taken from the cab number. */
	private static byte[] png(int cab) throws Exception {
		int size = 48, rgb = 0x204080 + (cab * 0x3a5f17 & 0x7f7f7f);
		byte[] raw = new byte[size * (size * 3 + 1)];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				int i = y * (size * 3 + 1) + 1 + x * 3;
				raw[i] = (byte) (rgb >> 16); raw[i + 1] = (byte) (rgb >> 8); raw[i + 2] = (byte) rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buf = new byte[raw.length + 64];
		byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(png, "IHDR", new byte[] { 0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0 });
		chunk(png, "IDAT", idat);
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("ISO-8859-1"));
		crc.update(data);
		png.write(new byte[] { (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length });
		png.write(type.getBytes("ISO-8859-1"));
		png.write(data);
		long c = crc.getValue();
		png.write(new byte[] { (byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c });
	}

	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Dispatch stand-in listening on 127.0.0.1:" + port + " (HTTP and HTTPS)");
		System.out.println("Run the app with: -Dtaxiapp.host=127.0.0.1:" + port
				+ " -Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore")
				+ " -Djavax.net.ssl.trustStorePassword=" + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
		Thread.currentThread().join();
	}
}
