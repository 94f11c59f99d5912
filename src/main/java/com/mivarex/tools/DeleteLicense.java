/*
 * Deletes the license whose resource ID is given on the command line, and treats any reply without
 * success true as a failure.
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

@CommandLine.Command(name = "delete", mixinStandardHelpOptions = true, version = "Delete a license given its ID.")
public class DeleteLicense extends AbstractAPICommand implements Callable<Integer> {

	/**
	 * Picocli converts the single required argument to int, so a non-numeric ID is rejected before
	 * any request.
	 */
	@CommandLine.Parameters(arity = "1", description = "The resource ID of the license to delete.")
	protected int id;

	public DeleteLicense() {
		super("delete");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	protected Integer onCall(URI server, String csrf) throws Exception {
		var uri = URI.create(String.format("%s/api/licenses/license/%d", server.toString(), id));
		debug(1, "Deleting licenses using: %s", uri);
		var r = newClient()
				.send(HttpRequest.newBuilder(uri).setHeader("X-Csrf-Token", csrf).DELETE().build(),
						HttpResponse.BodyHandlers.ofString())
				.body();
		debug(2, "Response: %s", r);
		JsonObject o = Json.createReader(new StringReader(r)).readObject();
		// The JSON body is checked rather than the HTTP status, so a reply that is not a JSON
		// object fails during parsing.
		checkSuccess(o, "Failed to delete license.");
		return 0;
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new DeleteLicense()).execute(args));
	}
}
