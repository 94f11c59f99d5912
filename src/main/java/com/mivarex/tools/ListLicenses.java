/*
 * Prints the installed licenses as a fixed-width table of ID, name, creation date, updates-until
 * date and expiry date, with the listing itself done by the inherited command for the licenses
 * resource.
 */
package com.mivarex.tools;

import java.text.DateFormat;
import java.util.Date;

import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.lang3.StringUtils;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(name = "list", mixinStandardHelpOptions = true, version = "List installed licenses.")
public class ListLicenses extends AbstractListCommand {

	public ListLicenses() {
		super("list", "licenses");
	}
	
	public static void main(String[] args) {
		System.exit(new CommandLine(new ListLicenses()).execute(args));
	}

	@Override
	protected void printRow(JsonObject response, JsonObject row, int offset, int index) {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
		
		Date created = new Date(row.getJsonNumber("createDate").longValue());
		// updatesUntil and expires may be absent or non-numeric, such as JSON null, and either
		// case prints N/A; createDate is read without a check and must be a number.
		Date updatesUntil = row.containsKey("updatesUntil") && row.get("updatesUntil").getValueType().equals(JsonValue.ValueType.NUMBER) ? new Date(row.getJsonNumber("updatesUntil").longValue()) : null;
		Date expires = row.containsKey("expires") && row.get("expires").getValueType().equals(JsonValue.ValueType.NUMBER) ? new Date(row.getJsonNumber("expires").longValue()) : null;
				
		// Names over 30 characters are cut to 27 plus an ellipsis, so the column stays aligned.
		System.out.println(String.format("%6d %-30s %-12s %-12s %-12s",
				row.getJsonNumber("id").longValue(),
				StringUtils.abbreviate(row.getString("name"), 30),
				dateFormat.format(created),
				updatesUntil == null ? "N/A" : dateFormat.format(updatesUntil),
				expires == null ? "N/A" : dateFormat.format(expires)
		));
	}

	@Override
	protected void printHeader() {
		System.out.println(String.format("%6s %-30s %-12s %-12s %-12s",
				"ID",
				"Name",
				"Created",
				"Updates",
				"Expires"
		));
	}

}
