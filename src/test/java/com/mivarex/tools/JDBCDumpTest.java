package com.mivarex.tools;

import static com.mivarex.tools.ToolRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Dumps of an embedded database, through the tool as a user runs it.
 */
class JDBCDumpTest {
	static final String URL = "jdbc:hsqldb:mem:dump";
	static Connection db;

	@BeforeAll
	static void database() throws Exception {
		db = DriverManager.getConnection(URL, "SA", "");
		try (var st = db.createStatement()) {
			st.execute("CREATE TABLE items (id INT PRIMARY KEY, qty INT, label VARCHAR(300), active BOOLEAN, data VARBINARY(4), created TIMESTAMP, note VARCHAR(10))");
			st.execute("INSERT INTO items VALUES (1, 5, 'O''Brien', TRUE, X'0FA0', TIMESTAMP '2026-01-02 03:04:05', NULL)");
			st.execute("INSERT INTO items VALUES (2, 7, 'say \"hi\"', FALSE, X'FF', TIMESTAMP '2026-01-03 00:00:00', 'n')");
			st.execute("CREATE TABLE other (id INT)");
		}
	}

	static String dump(String... args) {
		String[] all = new String[args.length + 3];
		System.arraycopy(new String[] { "-u", "SA", URL }, 0, all, 0, 3);
		System.arraycopy(args, 0, all, 3, args.length);
		ToolRun r = run(new JDBCDump(), all);
		assertEquals(0, r.exit(), r.err());
		return r.out();
	}

	static final String ITEMS = "CREATE TABLE ITEMS (\n    ID INTEGER NULL,\n    QTY INTEGER NULL,\n"
			+ "    LABEL VARCHAR (300) NULL,\n    ACTIVE BOOLEAN NULL,\n    DATA VARBINARY (4) NULL,\n"
			+ "    CREATED TIMESTAMP NULL,\n    NOTE VARCHAR (10) NULL,\n    PRIMARY KEY SYS_PK_";
	static final String INSERT = "INSERT INTO ITEMS (ID, QTY, LABEL, ACTIVE, DATA, CREATED, NOTE) VALUES ";
	static final String ROW_1 = "(1, 5, 'O''Brien', true, x'0FA0', '2026-01-02 03:04:05.0', NULL);\n";

	@TempDir
	Path tmp;

	@Test
	void dumpSchemaAndData() {
		String out = dump();
		assertTrue(out.startsWith(ITEMS), out);
		assertTrue(out.contains(" (ID)\n);\n\nCREATE TABLE OTHER (\n    ID INTEGER NULL\n);\n\n" + INSERT + ROW_1 + INSERT
				+ "(2, 7, 'say \"hi\"', false, x'FF', '2026-01-03 00:00:00.0', 'n');\n"), out);
	}

	@Test
	void mysqlOutputWritesBitsAndHexNumbers() {
		String out = dump("-O", "MYSQL");
		assertTrue(out.contains("    ACTIVE bit NULL,\n"));
		assertTrue(out.contains("(1, 5, 'O''Brien', 1, 0x0FA0, "));
		assertTrue(out.contains("(2, 7, 'say \"hi\"', 0, 0xFF, "));
	}

	@Test
	void includeAndExcludeTables() {
		assertFalse(dump("-X", "other").contains("OTHER"));
		assertFalse(dump("--exclude-table-pattern", "oth.*").contains("OTHER"));
		assertFalse(dump("-Y", "other").contains("ITEMS"));
		assertFalse(dump("--include-table-pattern", "it.*", "-m", "SCHEMA").contains("OTHER"));
		assertFalse(dump("--include-table-pattern", "it", "-m", "SCHEMA").contains("ITEMS"));
		assertEquals("", dump("-Y", "items", "-X", "ITEMS", "-m", "SCHEMA"));
	}

	@Test
	void truncateNamesTablesInTheirCaseMode() {
		String out = dump("-t", "--table-case-mode", "LOWER", "-Y", "items");
		assertTrue(out.startsWith("CREATE TABLE items (\n"));
		assertTrue(out.contains("TRUNCATE TABLE items;\nINSERT INTO items (ID, "));
		assertFalse(out.contains("ITEMS"));
	}

	@Test
	void quoteCharacterQuotesAndDoubles() {
		String out = dump("-q", "\"", "-m", "DATA");
		assertTrue(out.contains("(1, 5, \"O'Brien\", true, x'0FA0', \"2026-01-02 03:04:05.0\", NULL);"), out);
		assertTrue(out.contains("(2, 7, \"say \"\"hi\"\"\", false, "), out);
	}

	@Test
	void dumpModes() {
		String data = dump("-m", "DATA");
		assertTrue(data.startsWith(INSERT + ROW_1) && !data.contains("CREATE TABLE"));
		assertFalse(dump("-m", "SCHEMA").contains("INSERT"));
	}

	@Test
	void insertValuesOnly() {
		assertTrue(dump("-I", "VALUES").contains("INSERT INTO ITEMS VALUES " + ROW_1));
	}

	@Test
	void outputFileHoldsTheScript() throws Exception {
		Path file = tmp.resolve("dump.sql");
		assertEquals("", dump("-o", file.toString()));
		assertEquals(dump(), Files.readString(file));
	}

	/** A table of another schema, with a table of the same name in the default one. */
	@Test
	void schemaTableWithCompositeKeyAndOtherTypes() throws Exception {
		String url = "jdbc:hsqldb:mem:schemas";
		try (var st = DriverManager.getConnection(url, "SA", "").createStatement()) {
			st.execute("CREATE TABLE lines (id INT PRIMARY KEY)");
			st.execute("INSERT INTO lines VALUES (1)");
			st.execute("CREATE SCHEMA s2 CREATE TABLE lines (order_no INT, line INT, price DECIMAL(10,2), due TIME, "
					+ "code UUID, PRIMARY KEY (order_no, line))");
			st.execute("INSERT INTO s2.lines VALUES (7, 2, 12.34, TIME '03:04:05', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11')");
		}
		ToolRun r = run(new JDBCDump(), "-u", "SA", "--schema", "S2", url);
		assertEquals(0, r.exit(), r.err());
		assertTrue(r.out().matches("(?s)CREATE TABLE LINES \\(\n    ORDER_NO INTEGER NULL,\n    LINE INTEGER NULL,\n"
				+ "    PRICE DECIMAL \\(10, 2\\) NULL,\n    DUE TIME NULL,\n    CODE UUID NULL,\n"
				+ "    PRIMARY KEY SYS_PK_\\d+ \\(ORDER_NO, LINE\\)\n\\);\n+"
				+ "INSERT INTO LINES \\(ORDER_NO, LINE, PRICE, DUE, CODE\\) VALUES "
				+ "\\(7, 2, 12.34, '03:04:05', 'a0eebc99-9c0b-4ef8-bb6d-6bb9bd380a11'\\);\n+"), r.out());
	}

	@Test
	void promptNeedsConsole() {
		ToolRun r = run(new JDBCDump(), "-r", URL);
		assertEquals(1, r.exit());
		assertTrue(r.err().contains("No console to prompt for the username and password"), r.err());
	}
}
