/*
 * Fetches one license's properties by its numeric ID and prints the value of the first template of
 * the first resource in the reply.
 */
package com.mivarex.tools;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.Callable;

import javax.json.Json;
import javax.json.JsonObject;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "show", mixinStandardHelpOptions = true, version = "Show a license given its ID.")
public class ShowLicense extends AbstractAPICommand implements Callable<Integer> {
	/**
	 * Exactly one positional argument is required, parsed as an int.
	 */
	@Parameters(arity = "1", description = "The resource ID of the license to show.")
	protected int id;

	public ShowLicense() {
		super("show");
	}

	protected Integer onCall(URI server, String csrf) throws Exception {
		URI uri = URI.create(String.format("%s/api/licenses/properties/%d", server.toString(), id));
		debug(1, "Showing license using: %s", uri);
		String r = newClient().send(
				HttpRequest.newBuilder(uri).setHeader("X-Csrf-Token", csrf).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		debug(2, "Response: %s", r);
		JsonObject o = Json.createReader(new StringReader(r)).readObject();
		checkSuccess(o, "Failed to get license.");
		// Both the resources and the templates arrays must be non-empty: getJsonObject(0) on an
		// empty array throws, and getString throws if value is missing or not a string.
		System.out.println(o.getJsonArray("resources").getJsonObject(0).getJsonArray("templates").getJsonObject(0).getString("value"));
		return 0;
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new ShowLicense()).execute(args));
	}

}
