/*
 * Lists a server table page by page and hands each row to subclass printers. onCall prints the
 * header unless --no-header was given. printContent then requests batches of 50 rows from the
 * table named by getTableName, sorted ascending by the chosen column and filtered by the search
 * text. It stops when the reported total is reached or a batch comes back empty.
 */
package com.mivarex.tools;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import picocli.CommandLine;

/**
 * Designed for commands that query against the API for list of records, and then
 * describe them.
 */
public abstract class AbstractListCommand extends AbstractAPICommand implements Callable<Integer> {

	/**
	 * Null when built with the one-argument constructor; the default printContent then formats it
	 * into the path as the text null.
	 */
	private final String tableName;

	@CommandLine.Option(names = { "-F",
			"--sort" }, description = "The column name to use for sorting.")
	private String sort = "name";

	@CommandLine.Option(names = { "-q", "--search" }, description = "Search text.")
	private String search = "";

	@CommandLine.Option(names = { "-H", "--no-header" }, description = "Do not output a table header.")
	private boolean noHeader;

	/**
	 * Constructor for subclasses that don't have a table of their own.
	 */
	public AbstractListCommand(String commandName) {
		this(commandName, null);
	}
	
	public AbstractListCommand(String commandName, String tableName) {
		super(commandName);
		this.tableName = tableName;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	protected String getTableName() {
		return tableName;
	}

	@Override
	protected Integer onCall(URI server, String csrf) throws Exception {
		if(!noHeader) {
			printHeader();
		}
		printContent(server, csrf);
		return 0;
	}

	protected void printContent(URI server, String csrf)
			throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
		// A total of -1 means no page has been read yet, so the loop always makes a first request.
		int total = -1;
		int offset = 0;
		while (total == -1 || offset < total) {

			// Get the next batch
			var uri = URI.create(String.format(
					"%s/api/%s/table?sort=%s&order=asc&limit=50&offset=%s&search=%s", server.toString(), getTableName(),
					sort, offset, search == null ? null : URLEncoder.encode(search, StandardCharsets.UTF_8)));
			debug(1, "Listing using: %s", uri);
			var r = newClient()
					.send(HttpRequest.newBuilder(uri).setHeader("X-Csrf-Token", csrf).build(),
							HttpResponse.BodyHandlers.ofString())
					.body();
			debug(2, "Response: %s", r);
			JsonObject o = Json.createReader(new StringReader(r)).readObject();

			if (total == -1) {
				// The total is read once from the first page; later pages do not change the loop
				// bound.
				total = o.getInt("total");
				debug(2, "There are a total of %d rows.", total);
			}

			// An empty batch ends the listing, as rows may have gone since the total was given.
			if (o.getJsonArray("rows").isEmpty())
				break;

			int idx = 0;

			for (JsonValue e : o.getJsonArray("rows")) {
				JsonObject row = e.asJsonObject();
				// offset is the row's position across the whole listing and idx its position in
				// this page; with pages of 50, the 51st row gets offset 50 and index 0.
				printRow(o, row, offset, idx++);
				offset++;
			}
		}
	}
	
	protected abstract void printRow(JsonObject response, JsonObject row, int offset, int index);
	
	protected abstract void printHeader();

	protected Date getDateOrNull(String key, JsonObject row) {
		// Returns null when the key is absent or not numeric, for example a JSON null; a number is
		// taken as epoch milliseconds.
		return row.containsKey(key) && row.get(key).getValueType().equals(JsonValue.ValueType.NUMBER)
				? new Date(row.getJsonNumber(key).longValue())
				: null;
	}
}
