/*
 * Reads table definitions and rows through a JDBC connection and writes them out as SQL text:
 * CREATE TABLE statements, then optional TRUNCATE and one INSERT per row, to standard output or a
 * file. call() loads the driver and connection properties, opens the connection and passes it to
 * dumpToSQL, which runs the schema pass before the data pass as the dump mode asks. Each pass
 * lists the schema's tables, filters them through isExclude and calls itself again with one table
 * name at a time. An OutputDriver picked by the output mode renders column types and values, and
 * its inner classes read this command's quote character.
 */
package com.mivarex.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "jdbc-dump", mixinStandardHelpOptions = true, version = "Dump data from JDBC database.")
public class JDBCDump extends AbstractCommand implements Callable<Integer> {

	/**
	 * Renders a column type for CREATE TABLE and a single non-null column value for INSERT;
	 * dumpRow writes NULL itself, so columnValue is never handed null.
	 */
	public interface OutputDriver {
		/**
		 * rs is positioned on a row from DatabaseMetaData.getColumns, not on a data row, so it
		 * carries TYPE_NAME, COLUMN_SIZE and DECIMAL_DIGITS.
		 */
		String columnType(ResultSet rs) throws SQLException;

		/**
		 * col is one-based as in JDBC, and value is what getObject returned for that column of the
		 * current row.
		 */
		String columnValue(int col, ResultSetMetaData meta, ResultSet rs, Object value)
				throws SQLException, IOException;

	}

	/**
	 * Writes generic SQL literals: numbers and booleans bare, text, temporal values and UUIDs
	 * quoted, and binary data as x'..' hex.
	 */
	public class DefaultOutputDriver implements OutputDriver {

		@Override
		public String columnType(ResultSet rs) throws SQLException {
			String columnType = rs.getString("TYPE_NAME");
			int columnSize = rs.getInt("COLUMN_SIZE");
			// A size of 0 means the metadata gave none, so no size is written. Only character, binary
			// and decimal types take a size, and decimal types their scale with it.
			if (columnSize == 0 || !columnType.matches("(?i)(n?var|n|bp)?char(acter)?|(var)?binary|decimal|numeric")) {
				// No column size
				return columnType;
			} else if (columnType.matches("(?i)decimal|numeric")) {
				// The type name keeps the case the driver reports, since the match ignores case;
				// DECIMAL with size 10 and 2 decimal digits gives "DECIMAL (10, 2)".
				return columnType + " (" + columnSize + ", " + rs.getInt("DECIMAL_DIGITS") + ")";
			} else {
				// VARCHAR with COLUMN_SIZE 255 gives "VARCHAR (255)"; a size of 0 never gets here.
				return columnType + " (" + columnSize + ")";
			}
		}

		@Override
		public String columnValue(int col, ResultSetMetaData meta, ResultSet rs, Object value)
				throws SQLException, IOException {
			// The string form is built first but only used by the Number, Boolean, String, date,
			// time and UUID branches.
			String outputValue = value.toString();
			if (value instanceof Number || value instanceof Boolean) {
				// Leave as is
				return outputValue;
			} else if (value instanceof String || value instanceof Timestamp || value instanceof Date
					|| value instanceof Time || value instanceof UUID) {
				// Each quote inside the text is doubled so it stays part of the literal: with the
				// default quote, O'Brien becomes 'O''Brien'.
				outputValue = outputValue.replace(String.valueOf(quoteCharacter), "" + quoteCharacter + quoteCharacter);
				return quoteCharacter + outputValue + quoteCharacter;
			} else if (value instanceof Clob) {
				Clob clob = (Clob) value;
				StringWriter sw = new StringWriter();
				// The whole CLOB is read into memory before it is quoted, so a large value takes
				// that much heap.
				try (Reader in = clob.getCharacterStream()) {
					in.transferTo(sw);
				}
				// The LOB is released once its stream has been read and closed, because this value
				// is not read again.
				clob.free();
				outputValue = sw.toString();
				// The same quote doubling as for plain strings is applied to the CLOB text.
				outputValue = outputValue.replace(String.valueOf(quoteCharacter), "" + quoteCharacter + quoteCharacter);
				return quoteCharacter + outputValue + quoteCharacter;
			} else if (value instanceof Blob) {
				Blob blob = (Blob) value;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = blob.getBinaryStream()) {
					in.transferTo(out);
				}
				blob.free();
				// Goes through toHexString rather than bytesToHex, so a subclass's literal form
				// applies to BLOBs as well.
				return toHexString(out.toByteArray());

			} else if (value instanceof byte[]) {
				// Raw byte arrays that getObject returns for binary columns get the same hex
				// literal as BLOBs.
				return toHexString((byte[]) value);
			} else {
				// Any other value class propagates out of dumpRow as this exception and ends the
				// dump.
				throw new UnsupportedOperationException("Unknown type " + value.getClass().getName());
			}
		}

		/**
		 * Bytes {0x1F, 0xA0} give x'1FA0'.
		 */
		protected String toHexString(byte[] arr) {
			return "x'" + bytesToHex(arr) + "'";
		}
	}

	/**
	 * Adapts the output for MySQL: boolean columns become bit with 1 or 0 values, and binary
	 * literals use the 0x form.
	 */
	public class MySQLOutputDriver extends DefaultOutputDriver {

		@Override
		public String columnType(ResultSet rs) throws SQLException {
			String columnType = rs.getString("TYPE_NAME");
			// Boolean is caught before the superclass, so it is never given a size.
			if (columnType.equalsIgnoreCase("boolean")) {
				return "bit";
			} else {
				return super.columnType(rs);
			}
		}

		@Override
		public String columnValue(int col, ResultSetMetaData meta, ResultSet rs, Object value)
				throws SQLException, IOException {
			String columnType = meta.getColumnTypeName(col);
			// The decision uses the result set's column type name, not the value's class; in a
			// boolean column anything other than Boolean.TRUE is written as 0.
			if (columnType.equalsIgnoreCase("boolean")) {
				if (value.equals(Boolean.TRUE)) {
					return "1";
				} else {
					return "0";
				}
			} else {
				return super.columnValue(col, meta, rs, value);
			}
		}

		@Override
		protected String toHexString(byte[] arr) {
			// Bytes {0x1F, 0xA0} give 0x1FA0, with no quotes.
			return "0x" + bytesToHex(arr);
		}

	}

	/**
	 * Uppercase hex digits indexed by a nibble's value, 0 to 15.
	 */
	final private static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two hex digits, high nibble first, so the result is twice the array's
	 * length; an empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			// Masking with 0xFF turns a signed byte such as -1 into 255, keeping both indexes
			// within 0 to 15; -1 comes out as "FF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Used by formatTableName, which is applied to the names in CREATE TABLE, TRUNCATE and INSERT
	 * but not to the SELECT.
	 */
	public static enum CaseMode {
		DEFAULT, UPPER, LOWER
	}

	public static enum OutputMode {
		DEFAULT, MYSQL
	}

	/**
	 * ALL writes every CREATE TABLE before any INSERT.
	 */
	public static enum DumpMode {
		DATA, SCHEMA, ALL
	}

	/**
	 * NAMES_AND_VALUES puts a column name list, read from the table's metadata, before VALUES.
	 */
	public static enum InsertMode {
		NAMES_AND_VALUES, VALUES
	}

	/**
	 * Wraps string, temporal, UUID and CLOB values, and is doubled wherever it occurs inside them.
	 */
	@Option(names = { "-q", "--quote-character" }, description = "Character to use for string quoting.")
	private char quoteCharacter = '\'';

	@Option(names = { "-o", "--output-file" }, description = "Optional output file.")
	private Path outputFile;

	@Option(names = { "-u", "--username" }, description = "Optional username.")
	private String username;

	@Option(names = { "-p", "--password" }, description = "Optional password.")
	private String password;

	/**
	 * Loaded by class name before connecting, which runs the class's static initialiser.
	 */
	@Option(names = { "-D", "--driver" }, description = "Driver.")
	private String driver;

	@Option(names = { "-r", "--prompt" }, description = "Prompt for username and password.")
	private boolean prompt;

	/**
	 * When set, each table's INSERTs are preceded by a TRUNCATE TABLE statement.
	 */
	@Option(names = { "-t", "--truncate" }, description = "Truncate before inserting data.")
	private boolean truncate;

	@Option(names = { "-m", "--dump-mode" }, description = "Dump mode.")
	private DumpMode dumpMode = DumpMode.ALL;

	@Option(names = { "-I", "--insert-mode" }, description = "Insert mode.")
	private InsertMode insertMode = InsertMode.NAMES_AND_VALUES;

	@Option(names = { "-O", "--output-mode" }, description = "Output mode.")
	private OutputMode outputMode = OutputMode.DEFAULT;

	@Option(names = "--table-case-mode", description = "Table name case mode.")
	private CaseMode tableCaseMode = CaseMode.DEFAULT;

	/**
	 * Loaded as a Properties file; a user or password given as an option or at the prompt replaces
	 * the keys of the same name.
	 */
	@Option(names = { "-f",
			"--properties" }, description = "File containing other properties to pass to the driver.")
	private Path properties;

	/**
	 * Compared with each table name exactly, ignoring case.
	 */
	@Option(names = { "-X",
			"--exclude-table" }, description = "Tables to exclude. If ommitted, none will be excluded.")
	private String[] excludeTables;

	/**
	 * Each pattern must match the whole table name, ignoring case.
	 */
	@Option(names = {
			"--exclude-table-pattern" }, description = "Regular expression of tables to exclude. If ommitted, none will be excluded.")
	private String[] excludeTablesPattern;

	@Option(names = { "-Y",
			"--include-table" }, description = "Tables to include. If ommitted, all will be included except those explicitly excluded.")
	private String[] includeTables;

	@Option(names = {
			"--include-table-pattern" }, description = "Regular expression of tables to exclude. If ommitted, all will be included except those explicitly excluded.")
	private String[] includeTablesPattern;

	/**
	 * Passed as the schema pattern to the metadata lookups and put before the table name in the
	 * SELECT; when null, the metadata search is not narrowed by schema.
	 */
	@Option(names = {
			"--schema" }, description = "The database schema to use.")
	private String schema;

	@Parameters(arity = "1", description = "The full JDBC URL.")
	private String jdbcUrl;

	public JDBCDump() {
		super("jdbc-dump");
	}

	public char getQuoteCharacter() {
		return quoteCharacter;
	}

	public void setQuoteCharacter(char quoteCharacter) {
		this.quoteCharacter = quoteCharacter;
	}

	public Path getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(Path outputFile) {
		this.outputFile = outputFile;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public boolean isPrompt() {
		return prompt;
	}

	public void setPrompt(boolean prompt) {
		this.prompt = prompt;
	}

	public boolean isTruncate() {
		return truncate;
	}

	public void setTruncate(boolean truncate) {
		this.truncate = truncate;
	}

	public DumpMode getDumpMode() {
		return dumpMode;
	}

	public void setDumpMode(DumpMode dumpMode) {
		this.dumpMode = dumpMode;
	}

	public InsertMode getInsertMode() {
		return insertMode;
	}

	public void setInsertMode(InsertMode insertMode) {
		this.insertMode = insertMode;
	}

	public OutputMode getOutputMode() {
		return outputMode;
	}

	public void setOutputMode(OutputMode outputMode) {
		this.outputMode = outputMode;
	}

	public CaseMode getTableCaseMode() {
		return tableCaseMode;
	}

	public void setTableCaseMode(CaseMode tableCaseMode) {
		this.tableCaseMode = tableCaseMode;
	}

	public Path getProperties() {
		return properties;
	}

	public void setProperties(Path properties) {
		this.properties = properties;
	}

	public String[] getExcludeTables() {
		return excludeTables;
	}

	public void setExcludeTables(String[] excludeTables) {
		this.excludeTables = excludeTables;
	}

	public String[] getExcludeTablesPattern() {
		return excludeTablesPattern;
	}

	public void setExcludeTablesPattern(String[] excludeTablesPattern) {
		this.excludeTablesPattern = excludeTablesPattern;
	}

	public String[] getIncludeTables() {
		return includeTables;
	}

	public void setIncludeTables(String[] includeTables) {
		this.includeTables = includeTables;
	}

	public String[] getIncludeTablesPattern() {
		return includeTablesPattern;
	}

	public void setIncludeTablesPattern(String[] includeTablesPattern) {
		this.includeTablesPattern = includeTablesPattern;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	/**
	 * Returns 0 once the dump is written and 1 when prompting is asked for but there is no
	 * console; driver, SQL and I/O errors propagate to picocli.
	 */
	public Integer call() throws Exception {

		if (driver != null) {
			Class.forName(driver);
		}

		Properties info = new Properties();
		if (properties != null) {
			// The file is loaded first so that the user and password set below override any values
			// it holds.
			try (InputStream in = Files.newInputStream(properties)) {
				info.load(in);
			}
		}

		String cUsername = username;
		String cPassword = password;
		// The prompt is only used for values not given as options. There is no console when input
		// or output is redirected.
		if (prompt && (cUsername == null || cPassword == null) && System.console() == null) {
			error("No console to prompt for the username and password, give them with --username and --password.");
			return 1;
		}
		// Only missing values are asked for: with --username and -r given, only the password
		// prompt appears.
		if (cUsername == null && prompt) {
			cUsername = System.console().readLine("Username: ");
		}
		if (cPassword == null && prompt) {
			// readPassword reads without echoing the typed characters.
			cPassword = new String(System.console().readPassword("Password: "));
		}
		if (cUsername != null) {
			info.put("user", cUsername);
		}
		if (cPassword != null) {
			info.put("password", cPassword);
		}

		// The password value is masked so it never reaches the debug output
		info.forEach((key, value) -> debug(1, "Property %s=%s", key, "password".equals(key) ? "********" : value));
		debug(1, "Dump Mode %s", dumpMode);
		debug(1, "Insert Mode %s", insertMode);
		debug(1, "Output Mode %s", outputMode);

		var outputDriver = createOutputDriver();
		if (outputFile == null) {
			debug(1, "Connecting to %s", jdbcUrl);
			// The PrintWriter on System.out flushes on each println and is not closed; only the
			// connection is closed.
			try (var conn = DriverManager.getConnection(jdbcUrl, info)) {
				dumpToSQL(outputDriver, new PrintWriter(System.out, true), conn);
			}
		} else {
			debug(1, "Outputting to %s", outputFile);
			// The file is opened before connecting, so a bad path fails before any connection is
			// made; an existing file is overwritten.
			try (var out = Files.newBufferedWriter(outputFile)) {
				debug(1, "Connecting to %s", jdbcUrl);
				try (var conn = DriverManager.getConnection(jdbcUrl, info)) {
					dumpToSQL(outputDriver, new PrintWriter(out, true), conn);
				}
			}
		}

		debug(1, "Done");
		return 0;
	}

	public static void main(String[] args) {
		// The exit status is call's return value, or picocli's error code when parsing or the
		// command fails.
		System.exit(new CommandLine(new JDBCDump()).execute(args));
	}

	/**
	 * Passing null tables makes each pass list the schema's tables itself.
	 */
	@SuppressWarnings("resource")
	public void dumpToSQL(OutputDriver outputDriver, PrintWriter writer, Connection conx) throws Exception {

		if (dumpMode == DumpMode.ALL || dumpMode == DumpMode.SCHEMA) {
			debug(1, "Dumping schema");
			dumpTable(outputDriver, writer, conx, null);
		}
		if (dumpMode == DumpMode.ALL || dumpMode == DumpMode.DATA) {
			debug(1, "Dumping data");
			dumpData(outputDriver, writer, conx, null);
		}
	}

	/**
	 * With tables null, lists every object in the schema, skips excluded names and any type other
	 * than TABLE, such as views, and calls itself with one name each time; with names given,
	 * writes one CREATE TABLE per name.
	 */
	@SuppressWarnings("resource")
	public void dumpTable(OutputDriver outputDriver, PrintWriter writer, Connection jdbcConnection, String[] tables)
			throws Exception {

		DatabaseMetaData dbMetaData = jdbcConnection.getMetaData();
		if (tables == null) {
			ResultSet rs = dbMetaData.getTables(null, schema, null, null);

			try {
				while (rs.next()) {
					String tableName = rs.getString("TABLE_NAME");
					String tableType = rs.getString("TABLE_TYPE");
					if (isExclude(tableName)) {
						debug(1, "Excluding %s", tableName);
						continue;
					}
					if ("TABLE".equalsIgnoreCase(tableType)) {
						dumpTable(outputDriver, writer, jdbcConnection, new String[] { tableName });
					}
				}
			} finally {
				rs.close();
			}
		} else {
			for (int i = 0; i < tables.length; i++) {
				String tableName = tables[i];
				debug(1, "Dumping table creation for %s", tableName);

				// For each table it writes "CREATE TABLE T (", then the column lines, then any
				// primary key clause and ");".
				writer.println("CREATE TABLE " + formatTableName(tableName) + " (");

				boolean first = true;

				// The name is escaped because getColumns treats it as a pattern: MY_TABLE
				// unescaped would also match MYXTABLE.
				try (ResultSet columns = dbMetaData.getColumns(null, schema, searchPattern(dbMetaData, tableName), "%")) {
					while (columns.next()) {
						// The comma is written before every column except the first, so the last
						// column line ends without one, and the key clause adds its own leading
						// comma.
						if (first)
							first = false;
						else
							writer.println(",");

						String columnName = columns.getString("COLUMN_NAME");

						String nullable = columns.getString("IS_NULLABLE");
						String nullString = "NULL";
						// IS_NULLABLE may be YES, NO or empty; only NO gives NOT NULL, so an
						// unknown answer is written as NULL.
						if ("NO".equalsIgnoreCase(nullable)) {
							nullString = "NOT NULL";
						}

						// The column name is written as reported, with neither case conversion nor
						// quoting.
						writer.print("    " + columnName + " " + outputDriver.columnType(columns));
						writer.print(" " + nullString);
					}
				}

				// getPrimaryKeys takes the table name as given, not as a pattern, so it is not
				// escaped here.
				try (ResultSet primaryKeys = dbMetaData.getPrimaryKeys(null, schema, tableName)) {
					String primaryKeyName = null;
					// By key sequence, as the metadata lists the key columns by name.
					TreeMap<Short, String> primaryKeyColumns = new TreeMap<>();
					while (primaryKeys.next()) {
						String thisKeyName = primaryKeys.getString("PK_NAME");
						// True whenever PK_NAME differs from the name of the group being
						// collected, null included; the collected group is then written and a new
						// one started.
						if ((thisKeyName != null && primaryKeyName == null)
								|| (thisKeyName == null && primaryKeyName != null)
								|| (thisKeyName != null && !thisKeyName.equals(primaryKeyName))
								|| (primaryKeyName != null && !primaryKeyName.equals(thisKeyName))) {
							if (!primaryKeyColumns.isEmpty()) {
								writer.print(",\n    PRIMARY KEY ");
								if (primaryKeyName != null && !primaryKeyName.equals("PRIMARY")) {
									writer.print(primaryKeyName);
								}
								writer.print("(" + String.join(", ", primaryKeyColumns.values()) + ")");
							}

							primaryKeyColumns = new TreeMap<>();
							primaryKeyName = thisKeyName;
						}

						// KEY_SEQ orders the columns: rows (B, 2) and (A, 1) under PK_T give
						// "PRIMARY KEY PK_T (A, B)".
						primaryKeyColumns.put(primaryKeys.getShort("KEY_SEQ"), primaryKeys.getString("COLUMN_NAME"));
					}

					// The last group is written here, because the loop writes a group only when
					// the name changes.
					if (!primaryKeyColumns.isEmpty()) {
						writer.print(",\n    PRIMARY KEY ");

						// MySQL names every primary key PRIMARY, a reserved word, so that name is not
						// written.
						if (primaryKeyName != null && !primaryKeyName.equals("PRIMARY")) {
							writer.print(primaryKeyName);
						}

						writer.print(" (" + String.join(", ", primaryKeyColumns.values()) + ")");
					}
				}

				// Closes the column list after the last column or key clause, then leaves a blank
				// line between tables.
				writer.println("\n);");
				writer.println();
			}
		}
	}

	/**
	 * Lists and filters tables the same way as dumpTable, then for each table reads every row with
	 * SELECT * and writes it through dumpRow.
	 */
	@SuppressWarnings("resource")
	public void dumpData(OutputDriver outputDriver, PrintWriter writer, Connection jdbcConnection, String[] tables)
			throws Exception {

		DatabaseMetaData dbMetaData = jdbcConnection.getMetaData();

		if (tables == null) {
			try (ResultSet rs = dbMetaData.getTables(null, schema, null, null)) {
				while (rs.next()) {
					String tableName = rs.getString("TABLE_NAME");
					String tableType = rs.getString("TABLE_TYPE");
					if (isExclude(tableName)) {
						debug(1, "Excluding %s", tableName);
						continue;
					}
					if ("TABLE".equalsIgnoreCase(tableType)) {
						dumpData(outputDriver, writer, jdbcConnection, new String[] { tableName });
					}
				}
			}
		} else {
			for (int i = 0; i < tables.length; i++) {
				String tableName = tables[i];

				debug(1, "Dumping data for table %s", tableName);

				// TRUNCATE uses the formatted name, but the SELECT below must use the name as the
				// database reports it, in the schema that was asked for.
				if (truncate) {
					// Written before the table's INSERTs, so loading the output replaces the
					// table's rows.
					writer.println("TRUNCATE TABLE " + formatTableName(tableName) + ";");
				}

				// Without a schema the table name is used on its own and resolves against the
				// connection's current schema.
				try (PreparedStatement stmt = jdbcConnection.prepareStatement("SELECT * FROM " + (schema == null ? "" : schema + ".") + tableName);
						ResultSet rows = stmt.executeQuery();) {
					while (rows.next()) {
						// One INSERT per row; in NAMES_AND_VALUES mode each row queries the column
						// metadata again.
						dumpRow(tableName, outputDriver, jdbcConnection, writer, rows);
					}
				}

				// A blank line separates one table's statements from the next.
				writer.println();
			}
		}
	}

	/**
	 * Returns true when the table is skipped. When both include options are non-empty the name
	 * must be in the list and match a pattern; after that, a listed or pattern-matched exclusion
	 * skips the table anyway. Null or empty arrays add no condition, so with no options every
	 * table passes; with -Y ORDERS and --exclude-table-pattern "ORD.*", ORDERS is skipped.
	 */
	public boolean isExclude(String tableName) {
		if (includeTables != null && includeTables.length > 0) {
			boolean match = false;
			for (String table : includeTables) {
				if (table.equalsIgnoreCase(tableName)) {
					match = true;
					break;
				}
			}
			if (!match) {
				return true;
			}
		}
		if (includeTablesPattern != null && includeTablesPattern.length > 0) {
			boolean match = false;
			for (String pattern : includeTablesPattern) {
				if (matches(tableName, pattern)) {
					match = true;
					break;
				}
			}
			if (!match) {
				return true;
			}
		}
		debug(1, "%s is included", tableName);
		if (excludeTables != null && excludeTables.length > 0) {
			boolean match = false;
			for (String table : excludeTables) {
				if (table.equalsIgnoreCase(tableName)) {
					match = true;
					break;
				}
			}
			if (match) {
				debug(1, "%s is excluded", tableName);
				return true;
			}
		}
		if (excludeTablesPattern != null && excludeTablesPattern.length > 0) {
			boolean match = false;
			for (String pattern : excludeTablesPattern) {
				if (matches(tableName, pattern)) {
					match = true;
					break;
				}
			}
			if (match) {
				debug(1, "%s is excluded", tableName);
				return true;
			}
		}
		debug(1, "%s matches", tableName);
		return false;
	}

	/**
	 * Writes one INSERT for the row the result set is positioned on, without moving the cursor.
	 */
	public void dumpRow(String tableName, OutputDriver outputDriver, Connection connection, PrintWriter writer,
			ResultSet resultSet) throws SQLException, IOException {

		ResultSetMetaData meta = resultSet.getMetaData();
		int columnCount = meta.getColumnCount();

		writer.print("INSERT INTO " + formatTableName(tableName) + " ");
		if (insertMode == InsertMode.NAMES_AND_VALUES) {
			writer.print("(");
			DatabaseMetaData dbMetaData = connection.getMetaData();

			// The names come from the table's metadata in the order it reports them, while the
			// values below follow the result set's column order.
			try (ResultSet columns = dbMetaData.getColumns(null, schema, searchPattern(dbMetaData, tableName), "%")) {
				boolean first = true;
				while (columns.next()) {
					if (first) {
						first = false;
					} else {
						writer.print(", ");
					}

					writer.print(columns.getString("COLUMN_NAME"));
				}
			}

			writer.print(") ");
		}
		writer.print("VALUES (");

		for (int j = 0; j < columnCount; j++) {
			if (j > 0) {
				writer.print(", ");
			}

			// A SQL NULL is written as the keyword without consulting the output driver.
			Object value = resultSet.getObject(j + 1);

			if (value == null) {
				writer.print("NULL");
			} else {
				// For a row (1, 'x') this completes "INSERT INTO T (ID, NAME) VALUES (1, 'x');".
				writer.print(outputDriver.columnValue(j + 1, meta, resultSet, value));
			}
		}

		writer.println(");");
	}

	protected String formatTableName(String tableName) {
		// toUpperCase and toLowerCase without an argument use the default locale; DEFAULT keeps
		// the name as the database reports it.
		switch (tableCaseMode) {
		case UPPER:
			return tableName.toUpperCase();
		case LOWER:
			return tableName.toLowerCase();
		default:
			return tableName;
		}
	}

	/**
	 * The drivers are inner instances, so they read this command's quoteCharacter.
	 */
	protected OutputDriver createOutputDriver() {
		switch (outputMode) {
		case MYSQL:
			return new MySQLOutputDriver();
		default:
			return new DefaultOutputDriver();
		}
	}

	/**
	 * The name as a metadata search pattern that matches only itself, as _ and % are wildcards.
	 */
	private static String searchPattern(DatabaseMetaData dbMetaData, String name) throws SQLException {
		// The escape is doubled first so the escapes added for _ and % are not doubled again; with
		// a backslash escape, MY_T% becomes MY\_T\%.
		String escape = dbMetaData.getSearchStringEscape();
		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	private boolean matches(final String tableName, final String pattern) {
		// The pattern must match the whole name, ignoring case: "ORD" does not match ORDERS but
		// "ORD.*" does; an invalid pattern throws PatternSyntaxException, and the pattern is
		// compiled again on every call.
		return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE).matcher(tableName).matches();
	}
}
