package apistub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the shop's PHP API server (apisecond.php / api.php on the many hosts the app names),
 * which cannot be had. The app keeps its URLs and reaches this server through the JVM proxy settings:
 * an HTTP server on 127.0.0.1 takes the proxied http requests (absolute URI in the request line) and
 * a CONNECT port (TlsProxy) takes the https ones. Calls are routed on the query's c and a to the
 * controller classes (MainApi, ShopApi, MemberApi, SeedApi); other paths are served by Assets.
 *
 * Tests call startForTests(); by hand:
 * mvn -q test-compile exec:java -Dexec.mainClass=apistub.ApiServer -Dexec.classpathScope=test
 */
public class ApiServer {

	private static ApiServer instance;

	public final Store store = Store.get();
	final Router router = new Router();
	final HttpServer http;
	final TlsProxy tls;
	final SSLSocketFactory clientFactory;

	ApiServer() throws Exception {
		new MainApi(store).register(router);
		new ShopApi(store).register(router);
		new OrderApi(store).register(router);
		new CouponApi(store).register(router);
		new MemberApi(store).register(router);
		new AccountApi(store).register(router);
		new SeedApi(store).register(router);
		new FarmApi(store).register(router);
		new VideoApi(store).register(router);
		new SeedOrderApi(store).register(router);
		new ForumApi(store).register(router);
		new ActivityApi(store).register(router);
		new InviteApi(store).register(router);
		new ConsigneeApi(store).register(router);
		new AccountMoneyApi(store).register(router);
		new IntegralApi(store).register(router);
		new MessageApi(store).register(router);

		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "apistub");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		tls = new TlsProxy(httpPort());
		clientFactory = tls.clientFactory();
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int httpsPort() {
		return tls.port();
	}

	/**
	 * Starts the stand-in once per class loader and points this JVM's http and https traffic at it:
	 * the proxy properties (nothing bypasses them) and a default SSL socket factory that trusts its
	 * certificate. Every call points them again, so the latest caller's server is the one in use.
	 */
	public static synchronized ApiServer startForTests() throws Exception {
		if (instance == null) {
			// Started from a daemon thread, the HTTP server's own dispatcher thread is a daemon too.
			Exception[] failure = new Exception[1];
			Thread starter = daemon(() -> {
				try {
					instance = new ApiServer();
				} catch (Exception e) {
					failure[0] = e;
				}
			});
			starter.join();
			if (failure[0] != null)
				throw failure[0];
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(instance.httpPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(instance.httpsPort()));
		System.setProperty("http.nonProxyHosts", "");
		HttpsURLConnection.setDefaultSSLSocketFactory(instance.clientFactory);
		return instance;
	}

	public static void main(String[] args) throws Exception {
		ApiServer server = new ApiServer();
		System.out.println("apistub: http proxy 127.0.0.1:" + server.httpPort() + ", https (CONNECT) proxy 127.0.0.1:"
				+ server.httpsPort());
		System.out.println("seed user " + Store.SEED_PHONE + " / " + Store.SEED_PASSWORD);
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			Map<String, String> query = Request.parseForm(uri.getRawQuery());
			if (query.containsKey("c") && query.containsKey("a"))
				answer(ex, query.get("c"), query.get("a"));
			else
				Assets.serve(ex, uri.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	void answer(HttpExchange ex, String c, String a) throws Exception {
		byte[] body = ex.getRequestBody().readAllBytes();
		Request q = new Request(store, c, a, ex.getRequestHeaders().getFirst("Content-Type"), body);
		Object out;
		synchronized (store) {
			out = router.dispatch(q);
		}
		if (out == null)
			send(ex, 404, "text/plain; charset=utf-8", ("no handler for c=" + c + "&a=" + a).getBytes(StandardCharsets.UTF_8));
		else if (out instanceof String)
			send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, "application/json; charset=utf-8", Router.wrap((JSONObject) out).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	static Thread daemon(Runnable r) {
		Thread t = new Thread(r, "apistub");
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** A file of the project, relative to the Maven base directory (the working directory by default). */
	static File projectFile(String path) {
		return new File(System.getProperty("basedir", System.getProperty("user.dir")), path);
	}
}
