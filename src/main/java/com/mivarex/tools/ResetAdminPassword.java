/*
 * Resets a system administrator's password through the server's REST API. onCall lists the
 * administrators and asks which one to use when no username argument was given. It resolves that
 * name to a principal id, then reads a new password twice from the console until both entries
 * match. resetPassword posts the id and password as JSON. Each request carries the CSRF token
 * passed in, and each reply is checked with checkSuccess.
 */
package com.mivarex.tools;

import java.io.Console;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonValue;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "reset-admin-password", mixinStandardHelpOptions = true, version = "Reset an administrators password.")
public class ResetAdminPassword extends AbstractAPICommand implements Callable<Integer> {
	@Parameters(arity = "0..1", description = "The username to reset. Will be prompted for if not supplied.")
	protected String user;

	public ResetAdminPassword() {
		super("reset-admin-password");
	}
	
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	protected Integer onCall(URI server, String csrf) throws Exception {
		Console console = System.console();
		
		URI uri = URI
				.create(String.format("%s/api/currentRealm/systemAdministrators", server.toString()));
		debug(1, "Listing users using: %s", uri);
		String r = newClient().send(
				HttpRequest.newBuilder(uri)
						.setHeader("X-Csrf-Token", csrf).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		debug(2, "Response: %s", r);
		JsonObject o = Json.createReader(new StringReader(r)).readObject();
		checkSuccess(o, "Failed to list users.");
		if(user == null) {
			String first = null;
			// The first name listed triggers the prompt heading and becomes the default choice.
			for(JsonValue e : o.getJsonArray("resources")) {
				String n = e.asJsonObject().getString("principalName");
				if(first == null)
				{
					System.out.println("Please choose which administrator you wish to reset the password for :-");
					first = n;
				}
				System.out.println("    " + n);
			}
			// An empty resources array leaves nobody to choose, so the command ends with 1.
			if(first == null) {
				error("No adminstrator users!?");
				return 1;
			}
			System.out.println();
			user = console.readLine("Username (ENTER for %s): ", first);
			// readLine gives null at end of input, which aborts with 1; an empty line takes the
			// first administrator listed.
			if(user == null)
				return 1;
			else if(user.equals(""))
				user = first;
		}
			
		// The resolve call turns the user name into the numeric principal id that is sent with the
		// new password.
		long id = getId(server, csrf, "/api/currentRealm/resolve/" + user);
		while(true) {
			char[] password = console.readPassword("New password (or ENTER to exit):");
			// An empty first entry exits with 1, while a mismatched confirmation loops back to ask
			// again instead of ending.
			if(password.length == 0)
				return 1;
			char[] confirm = console.readPassword("Confirm new password:");
			if(Arrays.equals(password, confirm)) {
				resetPassword(server, csrf, id, password);
				System.out.println("Password reset");
				return 0;
			}
			System.out.println("Passwords do not match. Try again");
		}
	}
	
	private void resetPassword(URI uri, String csrf, long id, char[] password) throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
		
		uri = URI.create(uri.toString() + "/api/currentRealm/user/credentials");
		debug(1, "Setting password using: %s", uri);
		
		// The principal id is sent as a JSON string, not a number, alongside the password and
		// forceChange.
		String json = Json.createObjectBuilder()
				.add("principalId", String.valueOf(id))
				.add("password", new String(password))
				.add("forceChange", false)
				.build().toString();
		HttpRequest req = HttpRequest.newBuilder(uri).
				header("X-Csrf-Token", csrf).
				header("Content-Type", "application/json").
				POST(HttpRequest.BodyPublishers.ofString(json)).build();
		
		String r = newClient().send(req,
				HttpResponse.BodyHandlers.ofString()).body();
		debug(2, "Response: %s", r);
		JsonObject o = Json.createReader(new StringReader(r)).readObject();
		checkSuccess(o, "Failed to set password.");
	}
	

	public static void main(String[] args) {
		System.exit(new CommandLine(new ResetAdminPassword()).execute(args));
	}

}
