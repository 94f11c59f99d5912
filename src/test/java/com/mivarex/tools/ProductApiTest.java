package com.mivarex.tools;

import static com.mivarex.tools.ToolRun.run;
import static com.mivarex.tools.ToolRun.runWithInput;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ProductServer;

/**
 * The API tools, each run as a user runs it, against the stand-in of the product's API.
 */
class ProductApiTest {

	/** Relative, as a user may give it with -P. */
	static final Path PRODUCT = Paths.get("target", "api-test", "server");
	static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	static ProductServer server;
	static String port;

	@TempDir
	static Path tmp;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(PRODUCT.resolve("conf"));
		Files.writeString(PRODUCT.resolve("conf").resolve("api.cookie"), "test-cookie\n");
		StringBuilder jobs = new StringBuilder();
		for (int i = 0; i < 55; i++)
			jobs.append(job(String.format("job%02d", i))).append(',');
		Files.writeString(tmp.resolve("state.json"), "{\"administrators\":[{\"name\":\"admin\",\"password\":\"a\"},"
				+ "{\"name\":\"operator\",\"password\":\"o\"}],\"scheduler\":[" + jobs + job("obsolete")
				+ "],\"clusteredScheduler\":[" + job("report") + "]}");
		server = new ProductServer(PRODUCT, tmp.resolve("state.json"), tmp.resolve("uploads"),
				new PrintStream(LOG, true, StandardCharsets.UTF_8));
		port = String.valueOf(server.start(0));
		Preferences.userNodeForPackage(CreateAdminUser.class).remove("userId");
	}

	static String job(String name) {
		return String.format("{\"name\":\"%s\",\"status\":\"IDLE\",\"timeTaken\":3723000,\"description\":\"d\","
				+ "\"realm\":null,\"nextFire\":null,\"lastFire\":null}", name);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static String log() {
		return LOG.toString(StandardCharsets.UTF_8);
	}

	static ToolRun api(Object tool, String... args) {
		List<String> all = new ArrayList<>(List.of(args));
		all.addAll(List.of("-P", PRODUCT.toString(), "-p", port));
		return run(tool, all.toArray(new String[0]));
	}

	static String date(String day) {
		return DateFormat.getDateInstance(DateFormat.SHORT)
				.format(Date.from(LocalDate.parse(day).atStartOfDay(ZoneId.systemDefault()).toInstant()));
	}

	/** Imports a license from a file, and gives its id as the list shows it. */
	static String importLicense(String name) throws Exception {
		Path file = Files.writeString(tmp.resolve(name + ".lic"), "name=" + name + "\nexpires=2027-12-31\n");
		assertEquals(0, api(new Licenses(), "import", file.toString()).exit());
		return api(new Licenses(), "list", "-H", "-q", name).out().trim().split("\\s+")[0];
	}

	@Test
	void importLicenseFromFile() throws Exception {
		importLicense("Gold Edition");
		String row = api(new Licenses(), "list", "-H", "-q", "gold").out();
		assertTrue(row.matches("\\s+\\d+ Gold Edition\\s+" + Pattern.quote(date(LocalDate.now().toString()))
				+ "\\s+N/A\\s+" + Pattern.quote(date("2027-12-31")) + "\\s*"), row);
	}

	@Test
	void importLicenseFromStandardInputAndRefused() {
		assertEquals("Completed OK\n", runWithInput("name=Piped Edition\nupdatesUntil=2027-06-30\n", new Licenses(),
				"import", "-P", PRODUCT.toString(), "-p", port).out());
		assertTrue(api(new Licenses(), "list", "-q", "piped").out().contains(date("2027-06-30")));

		ToolRun refused = runWithInput("expires=2027-01-01\n", new Licenses(), "import", "-P", PRODUCT.toString(), "-p",
				port);
		assertEquals(1, refused.exit());
		assertTrue(refused.err().contains("Failed to import license. \"The license has no name.\""), refused.err());
	}

	@Test
	void listLicensesSortedWithHeader() throws Exception {
		importLicense("Sort Beta");
		importLicense("Sort Alpha");
		String[] lines = api(new Licenses(), "list", "-F", "name", "-q", "sort").out().split("\n");
		assertEquals(3, lines.length);
		assertTrue(lines[0].matches("\\s+ID Name\\s+Created\\s+Updates\\s+Expires\\s*"), lines[0]);
		assertTrue(lines[1].contains("Sort Alpha") && lines[2].contains("Sort Beta"));
	}

	@Test
	void showLicense() throws Exception {
		String id = importLicense("Show Edition");
		assertEquals("name=Show Edition\nexpires=2027-12-31\n\n", api(new Licenses(), "show", id).out());

		ToolRun unknown = api(new Licenses(), "show", "9999");
		assertEquals(1, unknown.exit());
		assertTrue(unknown.err().contains("Failed to get license."));
	}

	@Test
	void deleteLicense() throws Exception {
		String id = importLicense("Delete Edition");
		assertEquals(0, api(new Licenses(), "delete", id).exit());
		assertEquals("", api(new Licenses(), "list", "-H", "-q", "delete edition").out());
		assertEquals(1, api(new Licenses(), "delete", id).exit());
	}

	@Test
	void listJobsOfBothSchedulersOverSeveralPages() {
		String out = api(new Scheduler(), "list", "-H").out();
		assertTrue(out.startsWith("Scheduler: LOCAL\n\n"));
		for (int i = 0; i < 55; i++)
			assertTrue(out.contains(String.format("IDLE       job%02d ", i)));
		assertTrue(out.contains("Scheduler: CLUSTERED\n\nIDLE       report                         1:02:03      d"));
		assertTrue(out.indexOf("job54") < out.indexOf("CLUSTERED"));
	}

	@Test
	void listJobsOfOneSchedulerSearched() {
		String out = api(new Scheduler(), "list", "-H", "-s", "LOCAL", "-q", "JOB1").out();
		assertEquals(10, out.split("\n").length);
		assertFalse(out.contains("Scheduler:") || out.contains("job20"));
		assertEquals("", api(new Scheduler(), "list", "-H", "-s", "CLUSTERED", "-q", "job").out());
	}

	@Test
	void deleteJob() {
		assertEquals(0, api(new Scheduler(), "delete", "LOCAL", "obsolete").exit());
		assertTrue(log().contains("scheduler obsolete deleted"));
		assertEquals("", api(new Scheduler(), "list", "-H", "-s", "LOCAL", "-q", "obsolete").out());

		ToolRun unknown = api(new Scheduler(), "delete", "CLUSTERED", "obsolete");
		assertEquals(1, unknown.exit());
		assertTrue(unknown.err().contains("Failed to delete job."));
	}

	@Test
	void createAdminUserOnceUntilDeleted() {
		ToolRun created = api(new CreateAdminUser(), "-e", "2027-01-01");
		String name = created.out().split("\n")[0].substring("Username: ".length());
		assertTrue(created.out().matches("Username: admin\\d{5}\nPassword: \\S{24}\n"), created.out());
		assertTrue(log().contains(name + " created: [{\"id\":\"fullname\"") && log().contains("\"value\":\"2027-01-01\""));
		assertTrue(api(new ListAdminUsers()).out().contains(name));

		ToolRun again = api(new CreateAdminUser());
		assertEquals(1, again.exit());
		assertTrue(again.err().contains("please delete this first"));
		assertEquals(0, api(new CreateAdminUser(), "-d").exit());
	}

	@Test
	void deleteAdminUser() {
		String name = api(new CreateAdminUser()).out().split("\n")[0].substring("Username: ".length());
		assertEquals(0, api(new CreateAdminUser(), "-d").exit());
		assertFalse(api(new ListAdminUsers()).out().contains(name));
		assertEquals(-1, Preferences.userNodeForPackage(CreateAdminUser.class).getLong("userId", -1));

		ToolRun nothing = api(new CreateAdminUser(), "-d");
		assertEquals(1, nothing.exit());
		assertTrue(nothing.err().contains("No known admin user created"));
	}

	@Test
	void listAdminUsers() {
		assertEquals("admin\noperator\n", api(new ListAdminUsers()).out());
	}

	/** At a terminal: the default user, a mismatched confirmation, then a match. */
	@Test
	void resetAdminPasswordAtTerminal() throws Exception {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		String command = String.format("%s -cp '%s' %s -P %s -p %s", java, System.getProperty("java.class.path"),
				ResetAdminPassword.class.getName(), PRODUCT, port);
		Process p = new ProcessBuilder("script", "-qc", command, "/dev/null").redirectErrorStream(true).start();
		p.getOutputStream().write("\nfirst1\nother2\nnew-pass\nnew-pass\n".getBytes());
		p.getOutputStream().flush();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(out.contains("    admin\r\n    operator\r\n") && out.contains("Passwords do not match"), out);
		assertTrue(out.contains("Password reset"), out);
		assertTrue(log().contains("password of admin set to new-pass\n"));
	}

	/** An unknown name is resolved, and refused, before the console is read. */
	@Test
	void resetPasswordOfUnknownUser() {
		ToolRun unknown = api(new ResetAdminPassword(), "nobody");
		assertEquals(1, unknown.exit());
		assertTrue(unknown.err().contains("Failed to get resource given a path. \"No user nobody\""), unknown.err());
	}

	static void openssl(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("openssl"));
		command.addAll(List.of(args));
		assertEquals(0, new ProcessBuilder(command).directory(tmp.toFile()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	static void keyAndCertificate(String name) throws Exception {
		openssl("req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", name + ".key", "-out", name + ".pem",
				"-subj", "/CN=" + name, "-days", "2");
	}

	@Test
	void importPemCertificateAndMismatchedKey() throws Exception {
		keyAndCertificate("pem.test");
		keyAndCertificate("ca.test");
		String cert = tmp.resolve("pem.test.pem").toString(), bundle = tmp.resolve("ca.test.pem").toString();
		ToolRun ok = api(new ImportCertificate(), "-m", "PEM", "-c", cert, "-b", bundle, "-k",
				tmp.resolve("pem.test.key").toString(), "-w", "");
		assertEquals("Completed OK\n", ok.out());
		assertTrue(log().contains("certificate imported: CN=pem.test\n"));

		ToolRun mismatch = api(new ImportCertificate(), "-m", "PEM", "-c", cert, "-b", bundle, "-k",
				tmp.resolve("ca.test.key").toString(), "-w", "");
		assertEquals(1, mismatch.exit());
		assertTrue(mismatch.err().contains("The key does not match the certificate."));
	}

	@Test
	void importPfxCertificateAndWrongPassphrase() throws Exception {
		keyAndCertificate("pfx.test");
		openssl("pkcs12", "-export", "-in", "pfx.test.pem", "-inkey", "pfx.test.key", "-out", "pfx.test.pfx", "-passout",
				"pass:secret");
		String pfx = tmp.resolve("pfx.test.pfx").toString();
		assertEquals(0, api(new ImportCertificate(), "-m", "PFX", "-k", pfx, "-w", "secret").exit());
		assertTrue(log().contains("certificate imported: CN=pfx.test\n"));

		ToolRun wrong = api(new ImportCertificate(), "-m", "PFX", "-k", pfx, "-w", "wrong");
		assertEquals(1, wrong.exit());
		assertTrue(wrong.err().contains("Failed to import certificate."));

		ToolRun noConsole = api(new ImportCertificate(), "-m", "PFX", "-k", pfx);
		assertEquals(1, noConsole.exit());
		assertTrue(noConsole.err().contains("No console to prompt for the password"), noConsole.err());
	}

	@Test
	void uploadLogsKeptFromRelativeProduct() throws Exception {
		Files.createDirectories(PRODUCT.resolve("logs").resolve("old"));
		Files.writeString(PRODUCT.resolve("logs").resolve("server.log"), "started\n");
		Files.writeString(PRODUCT.resolve("logs").resolve("old").resolve("server.log.1"), "stopped\n");
		ToolRun kept = run(new UploadLogs(), "-U", "-n", "Tester", "-e", "t@example.com", "-d", "Slow start", "-P",
				PRODUCT.toString());
		String archive = kept.out().substring(kept.out().indexOf("Archived to ") + 12).trim();
		Path logs = PRODUCT.toAbsolutePath().getRoot().relativize(PRODUCT.toAbsolutePath().resolve("logs"));
		try (ZipFile zip = new ZipFile(archive)) {
			assertEquals("started\n", new String(zip.getInputStream(zip.getEntry(logs + "/server.log")).readAllBytes()));
			assertEquals("stopped\n",
					new String(zip.getInputStream(zip.getEntry(logs + "/old/server.log.1")).readAllBytes()));
		}
		Files.delete(Paths.get(archive));

		ToolRun noConsole = run(new UploadLogs(), "-U", "-P", PRODUCT.toString());
		assertEquals(1, noConsole.exit());
		assertTrue(noConsole.err().contains("No console to prompt for the details"), noConsole.err());
	}

	/** The upload host is this machine by a hosts file, where the upload service cannot save. */
	@Test
	void uploadLogsRefused() throws Exception {
		ProductServer uploads = new ProductServer(PRODUCT, tmp.resolve("state.json"), tmp.resolve("state.json"),
				new PrintStream(LOG, true, StandardCharsets.UTF_8));
		uploads.start(443);
		try {
			Path hosts = Files.writeString(tmp.resolve("hosts"), "127.0.0.1 uploads.example\n");
			String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
			Process p = new ProcessBuilder(java, "-Djdk.net.hosts.file=" + hosts, "-cp",
					System.getProperty("java.class.path"), UploadLogs.class.getName(), "-n", "Tester", "-e",
					"t@example.com", "-d", "Refused", "-P", PRODUCT.toString()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			assertEquals(1, p.waitFor());
			assertTrue(out.contains("Failed to upload logs. Unexpected return status 500") && !out.contains("Completed OK"), out);
		} finally {
			uploads.stop();
		}
	}
}
