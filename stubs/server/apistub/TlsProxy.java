package apistub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The https side of the stand-in for the shop's API server (see ApiServer): a proxy port that accepts "CONNECT host:443", ends TLS itself with a
 * certificate made at start by the JDK's keytool (its SAN lists every https host in src/main/java),
 * and pipes the decrypted stream to the HTTP server. The JSSE classes come from SunJSSE by name,
 * because Robolectric may put Conscrypt first.
 */
class TlsProxy {
	static final char[] PASSWORD = "stubpass".toCharArray();

	final KeyStore keyStore;
	final SSLSocketFactory serverFactory;
	final ServerSocket serverSocket;
	final int httpPort;

	TlsProxy(int httpPort) throws Exception {
		this.httpPort = httpPort;
		File file = makeKeyStore(httpsHosts());
		keyStore = KeyStore.getInstance("PKCS12", "SUN");
		try (FileInputStream in = new FileInputStream(file)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keyStore, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		serverFactory = context.getSocketFactory();

		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		ApiServer.daemon(() -> {
			while (true) {
				try {
					Socket s = serverSocket.accept();
					ApiServer.daemon(() -> tunnel(s));
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	int port() {
		return serverSocket.getLocalPort();
	}

	/** A client socket factory that trusts the stand-in's certificate. */
	SSLSocketFactory clientFactory() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(null, tmf.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	void tunnel(Socket s) {
		try (Socket client = s) {
			InputStream in = client.getInputStream();
			String[] request = readLine(in).split(" ");
			while (!readLine(in).isEmpty()) {
				// the proxy headers are not needed
			}
			if (request.length < 2 || !request[0].equals("CONNECT"))
				return;
			String[] hostPort = request[1].split(":");
			OutputStream out = client.getOutputStream();
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			SSLSocket ssl = (SSLSocket) serverFactory.createSocket(client, hostPort[0],
					hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 443, true);
			ssl.setUseClientMode(false);
			try (Socket back = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
				ApiServer.daemon(() -> pipe(ssl, back));
				pipe(back, ssl);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** Copies from's input to to's output until from ends, then ends to's output. */
	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			if (to instanceof SSLSocket)
				to.close();
			else
				to.shutdownOutput();
		} catch (IOException e) {
			// either side closed
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n')
			if (b != '\r')
				line.write(b);
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/** The https hosts the app's code names. */
	static List<String> httpsHosts() throws IOException {
		TreeSet<String> hosts = new TreeSet<>();
		Pattern p = Pattern.compile("https://([a-zA-Z0-9.-]+)");
		try (Stream<Path> files = Files.walk(ApiServer.projectFile("src/main/java").toPath())) {
			for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
				Matcher m = p.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
				while (m.find())
					hosts.add(m.group(1));
			}
		}
		return new ArrayList<>(hosts);
	}

	/** Runs keytool for a new PKCS12 key pair whose certificate names the given hosts. */
	static File makeKeyStore(List<String> hosts) throws Exception {
		File file = File.createTempFile("apistub", ".p12");
		file.delete();
		file.deleteOnExit();
		StringBuilder san = new StringBuilder("SAN=dns:localhost");
		for (String host : hosts)
			san.append(",dns:").append(host);
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"apistub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=apistub",
				"-ext", san.toString(), "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass",
				new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + output);
		return file;
	}
}
