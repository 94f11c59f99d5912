/*
 * Prints the principal name of each of the current realm's system administrators, one per line.
 * AbstractAPICommand supplies the server URI and CSRF token to onCall, which sends a GET request
 * carrying the token header, checks the JSON response for success, and then reads its resources
 * array.
 */
package com.mivarex.tools;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.concurrent.Callable;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(name = "list-admin-users", mixinStandardHelpOptions = true, version = "List temporary administrator users.")
public class ListAdminUsers extends AbstractAPICommand implements Callable<Integer> {

	public ListAdminUsers() {
		super("list-admin-users");
	}

	@Override
	protected Integer onCall(URI server, String csrf) throws Exception {

		URI uri = URI.create(String.format("%s/api/currentRealm/systemAdministrators", server.toString()));

		debug(1, "Listing users using: %s", uri);

		String response = newClient()
				.send(HttpRequest.newBuilder(uri).setHeader("X-Csrf-Token", csrf).build(),
						BodyHandlers.ofString())
				.body();
		// The raw body is logged at the higher debug level before it is parsed.
		debug(2, "Response: %s", response);
		JsonObject json = Json.createReader(new StringReader(response)).readObject();
		// Checked before resources is read, so a failed response does not reach the loop.
		checkSuccess(json, "Failed to list users.");
		for (JsonValue value : json.getJsonArray("resources")) {
			// Each element of resources must be an object with a principalName string.
			System.out.println(value.asJsonObject().getString("principalName"));
		}

		return 0;
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new ListAdminUsers()).execute(args));
	}

}
