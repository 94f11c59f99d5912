/*
 * Stand-in for the product's local HTTPS API and for the support upload service, which cannot be
 * had here. It answers the calls that the tools make, from real state kept in memory: it starts
 * from a JSON state file (scheduled jobs and administrators), and prints each change of state as
 * one line on its standard output. It is not the product.
 *
 * java -cp "target/classes:target/lib/*" stubs/ProductServer.java PRODUCT_DIR PORT STATE_FILE [UPLOADS_DIR]
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ProductServer {

	/** The session cookie that the tools set after logon. */
	static final String SESSION_COOKIE = "HYPERSOCKET_API_SESSION";
	static final String ADMIN_ROLE = "System Administrator";
	static final long ADMIN_ROLE_ID = 1;

	private final Path product;
	private final Path uploads;
	private final PrintStream out;
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, List<JsonObject>> tables = new HashMap<>();
	private final Map<Long, String> licenseTexts = new HashMap<>();
	private final Map<Long, String[]> users = new LinkedHashMap<>();
	private final Set<Long> admins = new LinkedHashSet<>();
	private long nextId = 1;
	private long nextLicense = 1;
	private volatile X509KeyManager keyManager;
	private HttpsServer server;

	public ProductServer(Path product, Path stateFile, Path uploads, PrintStream out) throws IOException {
		this.product = product;
		this.uploads = uploads;
		this.out = out;
		JsonObject state = Json.createReader(Files.newBufferedReader(stateFile)).readObject();
		tables.put("licenses", new ArrayList<>());
		for (String table : new String[] { "scheduler", "clusteredScheduler" })
			tables.put(table, new ArrayList<>(state.getJsonArray(table).getValuesAs(JsonObject.class)));
		for (JsonObject admin : state.getJsonArray("administrators").getValuesAs(JsonObject.class))
			admins.add(addUser(admin.getString("name"), admin.getString("password")));
	}

	public static void main(String[] args) throws Exception {
		ProductServer server = new ProductServer(Paths.get(args[0]), Paths.get(args[2]),
				Paths.get(args.length > 3 ? args[3] : "uploads"), System.out);
		System.out.println("Listening on port " + server.start(Integer.parseInt(args[1])));
	}

	/** Starts serving HTTPS with a new self-signed certificate for localhost, and gives the port. */
	public int start(int port) throws Exception {
		Path store = Files.createTempFile("stub", ".p12");
		Files.delete(store);
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
				"-ext", "san=dns:localhost", "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.toString(),
				"-storepass", "changeit").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(Files.readAllBytes(store)), "changeit".toCharArray());
		Files.delete(store);
		useKeyStore(ks, "changeit".toCharArray());

		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(new X509ExtendedKeyManager[] { new CurrentKeyManager() }, null, null);
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		JsonObject answer;
		int status = 200;
		try {
			if (method.equals("POST") && path.startsWith("/upload/public/")) {
				answer = upload(path.substring("/upload/public/".length()), multipart(ex));
			} else if (!path.startsWith("/app/api/")) {
				status = 404;
				answer = failure("No such resource " + path);
			} else if (path.equals("/app/api/logon/localApi")) {
				answer = logon(ex);
				status = answer.getBoolean("success", true) ? 200 : 401;
			} else if (!authorized(ex)) {
				status = 403;
				answer = failure("No session, or a wrong CSRF token.");
			} else {
				answer = api(method, path.substring("/app/api/".length()), ex);
			}
		} catch (Exception e) {
			status = 500;
			answer = failure(e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private JsonObject logon(HttpExchange ex) throws IOException {
		String key = Files.readAllLines(product.resolve("conf").resolve("api.cookie")).get(0);
		if (!key.equals(query(ex).get("authkey")))
			return failure("Wrong authentication key.");
		String id = UUID.randomUUID().toString();
		String csrf = UUID.randomUUID().toString();
		sessions.put(id, csrf);
		return Json.createObjectBuilder()
				.add("session", Json.createObjectBuilder().add("id", id).add("csrfToken", csrf)).build();
	}

	private boolean authorized(HttpExchange ex) {
		String csrf = ex.getRequestHeaders().getFirst("X-Csrf-Token");
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String cookie : header.split(";"))
				for (HttpCookie c : HttpCookie.parse(cookie.trim()))
					if (c.getName().equals(SESSION_COOKIE) && csrf != null && csrf.equals(sessions.get(c.getValue())))
						return true;
		return false;
	}

	private JsonObject api(String method, String call, HttpExchange ex) throws Exception {
		Matcher m;
		if (method.equals("GET") && (m = match("(\\w+)/table", call)) != null && tables.containsKey(m.group(1)))
			return table(tables.get(m.group(1)), query(ex));
		if (method.equals("POST") && call.equals("licenses/upload"))
			return addLicense(new String(multipart(ex).get("file"), StandardCharsets.UTF_8));
		if (method.equals("GET") && (m = match("licenses/properties/(\\d+)", call)) != null)
			return showLicense(Long.parseLong(m.group(1)));
		if (method.equals("DELETE") && (m = match("licenses/license/(\\d+)", call)) != null)
			return deleteRow("licenses", "id", Long.parseLong(m.group(1)));
		if (method.equals("DELETE") && (m = match("(scheduler|clusteredScheduler)/job/(.+)", call)) != null)
			return deleteRow(m.group(1), "name", m.group(2));
		if (method.equals("GET") && (m = match("roles/byName/(.+)", call)) != null)
			return m.group(1).equals(ADMIN_ROLE) ? resource(ADMIN_ROLE_ID) : noResource("No role " + m.group(1));
		if ((m = match("roles/(\\d+)/user/(\\d+)", call)) != null && (method.equals("PATCH") || method.equals("DELETE")))
			return member(method.equals("PATCH"), Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
		if (method.equals("POST") && call.equals("currentRealm/user"))
			return createUser(Json.createReader(ex.getRequestBody()).readObject());
		if (method.equals("POST") && call.equals("currentRealm/user/credentials"))
			return setPassword(Json.createReader(ex.getRequestBody()).readObject());
		if (method.equals("DELETE") && (m = match("currentRealm/user/(\\d+)", call)) != null)
			return deleteUser(Long.parseLong(m.group(1)));
		if (method.equals("GET") && call.equals("currentRealm/systemAdministrators"))
			return administrators();
		if (method.equals("GET") && (m = match("currentRealm/resolve/(.+)", call)) != null)
			return resolve(m.group(1));
		if (method.equals("POST") && (m = match("certificates/(pem|pfx)/", call)) != null)
			return importCertificate(m.group(1), multipart(ex));
		return failure("No such call " + method + " " + call);
	}

	private static Matcher match(String regex, String call) {
		Matcher m = Pattern.compile(regex).matcher(call);
		return m.matches() ? m : null;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	/** One page of the rows whose name holds the search text, sorted by a column. */
	private JsonObject table(List<JsonObject> rows, Map<String, String> q) {
		String search = q.getOrDefault("search", "").toLowerCase();
		String sort = q.getOrDefault("sort", "name");
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject row : rows)
			if (row.getString("name").toLowerCase().contains(search))
				found.add(row);
		found.sort(Comparator.comparing((JsonObject row) -> row.get(sort), ProductServer::compare));
		int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
		int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
		JsonArrayBuilder page = Json.createArrayBuilder();
		found.stream().skip(offset).limit(limit).forEach(page::add);
		return Json.createObjectBuilder().add("total", found.size()).add("rows", page).build();
	}

	private static int compare(JsonValue a, JsonValue b) {
		boolean aNull = a == null || a == JsonValue.NULL, bNull = b == null || b == JsonValue.NULL;
		if (aNull || bNull)
			return Boolean.compare(!aNull, !bNull);
		if (a instanceof JsonNumber && b instanceof JsonNumber)
			return ((JsonNumber) a).bigDecimalValue().compareTo(((JsonNumber) b).bigDecimalValue());
		return text(a).compareToIgnoreCase(text(b));
	}

	private static String text(JsonValue v) {
		return v instanceof JsonString ? ((JsonString) v).getString() : v.toString();
	}

	/** A license file is a properties text: name, and optional expires and updatesUntil (yyyy-MM-dd). */
	private JsonObject addLicense(String text) throws IOException {
		Properties p = new Properties();
		p.load(new StringReader(text));
		if (p.getProperty("name") == null)
			return failure("The license has no name.");
		long id = nextLicense++;
		JsonObject row = Json.createObjectBuilder().add("id", id).add("name", p.getProperty("name"))
				.add("createDate", System.currentTimeMillis()).add("updatesUntil", date(p.getProperty("updatesUntil")))
				.add("expires", date(p.getProperty("expires"))).build();
		tables.get("licenses").add(row);
		licenseTexts.put(id, text);
		out.println("license " + id + " imported: " + row);
		return success("License imported.");
	}

	private static JsonValue date(String date) {
		return date == null ? JsonValue.NULL
				: Json.createValue(LocalDate.parse(date.trim()).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	private JsonObject showLicense(long id) {
		if (!licenseTexts.containsKey(id))
			return failure("No license " + id);
		return Json.createObjectBuilder().add("success", true).add("resources", Json.createArrayBuilder()
				.add(Json.createObjectBuilder().add("templates", Json.createArrayBuilder()
						.add(Json.createObjectBuilder().add("value", licenseTexts.get(id))))))
				.build();
	}

	private JsonObject deleteRow(String table, String key, Object value) {
		List<JsonObject> rows = tables.get(table);
		for (JsonObject row : rows) {
			if (text(row.get(key)).equals(value.toString())) {
				rows.remove(row);
				licenseTexts.remove(value);
				out.println(table + " " + value + " deleted");
				return success("Deleted.");
			}
		}
		return failure("No " + table + " row " + value);
	}

	private long addUser(String name, String password) {
		long id = nextId++;
		users.put(id, new String[] { name, password });
		return id;
	}

	private JsonObject createUser(JsonObject user) {
		String name = user.getString("name");
		if (findUser(name) != null)
			return noResource("The name " + name + " is taken.");
		long id = addUser(name, user.getString("password"));
		out.println("user " + id + " " + name + " created: " + user.get("properties"));
		return resource(id);
	}

	private Long findUser(String name) {
		for (Map.Entry<Long, String[]> e : users.entrySet())
			if (e.getValue()[0].equals(name))
				return e.getKey();
		return null;
	}

	private JsonObject member(boolean add, long role, long user) {
		if (role != ADMIN_ROLE_ID || !users.containsKey(user))
			return failure("No role " + role + " or user " + user);
		if (add ? admins.add(user) : admins.remove(user))
			out.println("user " + user + (add ? " added to " : " removed from ") + ADMIN_ROLE);
		return success(null);
	}

	private JsonObject deleteUser(long id) {
		if (users.remove(id) == null)
			return failure("No user " + id);
		admins.remove(id);
		out.println("user " + id + " deleted");
		return success(null);
	}

	private JsonObject administrators() {
		JsonArrayBuilder list = Json.createArrayBuilder();
		for (long id : admins)
			list.add(Json.createObjectBuilder().add("principalName", users.get(id)[0]));
		return Json.createObjectBuilder().add("success", true).add("resources", list).build();
	}

	private JsonObject resolve(String name) {
		Long id = findUser(name);
		return id == null ? noResource("No user " + name) : resource(id);
	}

	private JsonObject setPassword(JsonObject credentials) {
		long id = Long.parseLong(credentials.getString("principalId"));
		if (!users.containsKey(id))
			return failure("No user " + id);
		users.get(id)[1] = credentials.getString("password");
		out.println("password of " + users.get(id)[0] + " set to " + users.get(id)[1]);
		return success(null);
	}

	/** Checks what is sent, and serves HTTPS with it from the next connection on. */
	private JsonObject importCertificate(String mode, Map<String, byte[]> parts) throws Exception {
		char[] pass = new String(parts.getOrDefault("passphrase", new byte[0]), StandardCharsets.UTF_8).toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		if (mode.equals("pfx")) {
			ks.load(new ByteArrayInputStream(parts.get("key")), pass);
		} else {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			List<Certificate> chain = new ArrayList<>(cf.generateCertificates(new ByteArrayInputStream(parts.get("file"))));
			Collection<? extends Certificate> bundle = cf.generateCertificates(new ByteArrayInputStream(parts.get("bundle")));
			if (chain.isEmpty() || bundle.isEmpty())
				return failure("No certificate, or no CA bundle.");
			PrivateKey key = pemKey(new String(parts.get("key"), StandardCharsets.US_ASCII));
			String algorithm = "SHA256with" + (key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm());
			Signature sign = Signature.getInstance(algorithm);
			sign.initSign(key);
			byte[] probe = new byte[32];
			new SecureRandom().nextBytes(probe);
			sign.update(probe);
			byte[] signature = sign.sign();
			Signature verify = Signature.getInstance(algorithm);
			verify.initVerify(chain.get(0));
			verify.update(probe);
			if (!verify.verify(signature))
				return failure("The key does not match the certificate.");
			ks.load(null, null);
			ks.setKeyEntry("imported", key, pass, chain.toArray(new Certificate[0]));
		}
		String subject = useKeyStore(ks, pass);
		out.println("certificate imported: " + subject);
		return success("Certificate imported for " + subject);
	}

	private static PrivateKey pemKey(String pem) throws Exception {
		Matcher m = Pattern.compile("-----BEGIN PRIVATE KEY-----([^-]+)-----END PRIVATE KEY-----").matcher(pem);
		if (!m.find())
			throw new IOException("The key is not an unencrypted PKCS#8 PEM key.");
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(m.group(1)));
		for (String algorithm : new String[] { "RSA", "EC", "DSA" }) {
			try {
				return java.security.KeyFactory.getInstance(algorithm).generatePrivate(spec);
			} catch (java.security.spec.InvalidKeySpecException e) {
				// Try the next algorithm
			}
		}
		throw new IOException("The key could not be read.");
	}

	/** Serves with the key store's key from the next handshake on, and gives its subject. */
	private String useKeyStore(KeyStore ks, char[] pass) throws Exception {
		for (String alias : java.util.Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias)) {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, pass);
				keyManager = (X509KeyManager) kmf.getKeyManagers()[0];
				return ((X509Certificate) ks.getCertificate(alias)).getSubjectX500Principal().getName();
			}
		}
		throw new IOException("The key store holds no key.");
	}

	/** Saves an uploaded archive, and a text of its fields beside it. */
	private JsonObject upload(String id, Map<String, byte[]> parts) throws IOException {
		Path dir = Files.createDirectories(uploads.resolve(id));
		String filename = new String(parts.get("filename"), StandardCharsets.UTF_8);
		Files.write(dir.resolve(filename + ".zip"), parts.get("file"));
		StringBuilder fields = new StringBuilder();
		for (String field : new String[] { "name", "email", "reference", "filename" })
			fields.append(field).append(": ").append(new String(parts.get(field), StandardCharsets.UTF_8)).append('\n');
		Files.writeString(dir.resolve(filename + ".txt"), fields);
		out.println("upload " + dir.resolve(filename + ".zip") + " saved");
		return success("Uploaded.");
	}

	/** The parts of a multipart/form-data body, by name. */
	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.US_ASCII);
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		Map<String, byte[]> parts = new HashMap<>();
		int start = indexOf(all, delimiter, 0);
		while (start >= 0) {
			int headers = start + delimiter.length + 2;
			int next = indexOf(all, delimiter, headers);
			if (next < 0)
				break;
			int content = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), headers) + 4;
			Matcher name = Pattern.compile("name=\"([^\"]*)\"")
					.matcher(new String(all, headers, content - headers, StandardCharsets.UTF_8));
			if (name.find())
				parts.put(name.group(1), java.util.Arrays.copyOfRange(all, content, next));
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] sought, int from) {
		outer: for (int i = from; i <= data.length - sought.length; i++) {
			for (int j = 0; j < sought.length; j++)
				if (data[i + j] != sought[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static JsonObject resource(long id) {
		return Json.createObjectBuilder().add("success", true).add("resource", Json.createObjectBuilder().add("id", id))
				.build();
	}

	/** A failure of a call that answers with a resource. */
	private static JsonObject noResource(String message) {
		return Json.createObjectBuilder(failure(message)).addNull("resource").build();
	}

	private static JsonObject success(String message) {
		return Json.createObjectBuilder().add("success", true).add("message", message == null ? "OK" : message).build();
	}

	private static JsonObject failure(String message) {
		return Json.createObjectBuilder().add("success", false).add("message", String.valueOf(message)).build();
	}

	/** Hands each new handshake to the key manager of the certificate in use. */
	private class CurrentKeyManager extends X509ExtendedKeyManager {
		@Override
		public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
			String[] aliases = keyManager.getServerAliases(keyType, issuers);
			return aliases == null ? null : aliases[0];
		}

		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return chooseEngineServerAlias(keyType, issuers, null);
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return keyManager.getServerAliases(keyType, issuers);
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return keyManager.getCertificateChain(alias);
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return keyManager.getPrivateKey(alias);
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return null;
		}

		@Override
		public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
			return null;
		}
	}
}
