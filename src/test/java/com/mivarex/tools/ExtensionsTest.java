package com.mivarex.tools;

import static com.mivarex.tools.ToolRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StoreServer;

/**
 * The extension jobs on a product folder, against a store served over plain HTTP.
 */
class ExtensionsTest {

	static StoreServer store;
	static String url;

	@TempDir
	static Path storeDir;
	@TempDir
	Path product;

	@BeforeAll
	static void start() throws Exception {
		for (String ext : new String[] { "foo", "bar" }) {
			Path dir = Files.createDirectories(storeDir.resolve("2.4.0-5").resolve(ext));
			Files.writeString(dir.resolve(ext + "-2.4.0-5.zip"), ext + " from store");
		}
		store = new StoreServer(storeDir);
		url = "http://localhost:" + store.start(0);
	}

	@AfterAll
	static void stop() {
		store.stop();
	}

	@BeforeEach
	void product() throws Exception {
		Files.createDirectories(product.resolve("dist"));
		for (String zip : new String[] { "server-core-2.4.0-5", "foo-2.3.0-1", "my-ext-2.4.0-5" })
			Files.writeString(dist(zip), zip);
	}

	Path dist(String name) {
		return product.resolve("dist").resolve(name + ".zip");
	}

	ToolRun extensions(String... args) {
		String[] all = new String[args.length + 4];
		System.arraycopy(new String[] { "-P", product.toString(), "-u", url }, 0, all, 0, 4);
		System.arraycopy(args, 0, all, 4, args.length);
		return run(new Extensions(), all);
	}

	@Test
	void listExtensions() {
		String out = extensions("list").out();
		assertEquals(3, out.split("\n").length);
		assertTrue(out.contains(String.format("%-50s %20s\n", "server-core", "2.4.0-5")));
		assertTrue(out.contains(String.format("%-50s %20s\n", "foo", "2.3.0-1")));
		assertTrue(out.contains(String.format("%-50s %20s\n", "my-ext", "2.4.0-5")));
	}

	@Test
	void installExtensionOnceUnlessReinstalled() throws Exception {
		Files.createDirectories(product.resolve("removed"));
		Files.createFile(product.resolve("removed").resolve("bar"));
		assertEquals("Installed bar OK\n", extensions("install", "bar").out());
		assertEquals("bar from store", Files.readString(dist("bar-2.4.0-5")));
		assertFalse(Files.exists(product.resolve("removed").resolve("bar")));

		ToolRun again = extensions("install", "bar");
		assertEquals(1, again.exit());
		assertTrue(again.err().contains("bar is already installed."));
		Files.writeString(dist("bar-2.4.0-5"), "damaged");
		assertEquals(0, extensions("install", "-r", "bar").exit());
		assertEquals("bar from store", Files.readString(dist("bar-2.4.0-5")));

		ToolRun missing = extensions("install", "nosuch");
		assertEquals(1, missing.exit());
		assertTrue(missing.err().contains("nosuch could not be downloaded, status 404."), missing.err());
		assertFalse(Files.exists(dist("nosuch-2.4.0-5")));
	}

	@Test
	void uninstallExtensions() {
		ToolRun out = extensions("uninstall", "my-ext", "baz");
		assertFalse(Files.exists(dist("my-ext-2.4.0-5")));
		assertTrue(Files.exists(product.resolve("removed").resolve("my-ext")));
		assertTrue(Files.exists(dist("foo-2.3.0-1")));
		assertTrue(out.err().contains("baz could not uninstalled, it doesn't exist."));
	}

	@Test
	void updateExtensionsToProductVersion() throws Exception {
		assertEquals(0, extensions("update").exit());
		assertFalse(Files.exists(dist("foo-2.3.0-1")));
		assertEquals("foo from store", Files.readString(dist("foo-2.4.0-5")));
		assertEquals("my-ext-2.4.0-5", Files.readString(dist("my-ext-2.4.0-5")));

		Files.writeString(dist("gone-2.3.0-1"), "gone");
		assertEquals(1, extensions("update").exit());
		assertEquals("gone", Files.readString(dist("gone-2.3.0-1")));
		assertFalse(Files.exists(dist("gone-2.4.0-5")));

		Files.delete(dist("server-core-2.4.0-5"));
		assertEquals(1, extensions("update").exit());
	}
}
