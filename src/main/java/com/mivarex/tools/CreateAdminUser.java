/*
 * Creates or removes a temporary administrator account on the local server, and both modes first
 * look up the System Administrator role ID. Create mode posts a new user with a random name and
 * password, prints the credentials and records the new ID in user preferences. It then adds the
 * user to the role. Delete mode removes the role membership, deletes the recorded user and clears
 * the preference. The stored ID allows one temporary account at a time, as far as this command's
 * records go.
 */
package com.mivarex.tools;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.prefs.Preferences;

import javax.json.Json;
import javax.json.JsonObject;

import picocli.CommandLine;

@CommandLine.Command(name = "create-admin-user", mixinStandardHelpOptions = true, version = "Create temporary administrator user.")
public class CreateAdminUser extends AbstractAPICommand {

	/**
	 * Sent unchanged as the expires property value in the user JSON; this class does not parse it.
	 */
	@CommandLine.Option(names = { "-e", "--expire" }, description = "When to expire the account.")
	private String expire = "tomorrow";

	@CommandLine.Option(names = { "-d", "--delete" }, description = "Delete the last created administrator user.")
	private boolean delete = false;

	public CreateAdminUser() {
		super("create-admin-user");
	}

	public String getExpire() {
		return expire;
	}

	public void setExpire(String expire) {
		this.expire = expire;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	@Override
	protected Integer onBeforeCall() throws Exception {
		return null;
	}

	@Override
	protected Integer onCall(URI server, String csrf) throws Exception {

		// Stored per OS user under this package's node, so the remembered ID survives between
		// runs.
		Preferences prefs = Preferences.userNodeForPackage(CreateAdminUser.class);
		// -1 means no account is recorded.
		long lastUserId = prefs.getLong("userId", -1);

		long admRoleId = getSystemAdministrationRoleId(server, csrf);
		debug(1, "System administrator role ID is %d", admRoleId);

		if (delete) {
			// Delete mode

			if (lastUserId == -1) {
				error("No known admin user created, it may required manual deletion.");
				return 1;
			}

			var roleUserUri = URI.create(String.format("%s/api/roles/%d/user/%d", server.toString(), admRoleId, lastUserId));
			debug(1, "Disassociating user to role using : %s", roleUserUri);
			var r = newClient()
					.send(HttpRequest.newBuilder(roleUserUri).setHeader("X-Csrf-Token", csrf).DELETE().build(),
							HttpResponse.BodyHandlers.ofString())
					.body();
			debug(2, "Response: %s", r);
			checkSuccess(Json.createReader(new StringReader(r)).readObject(), "Failed to disassociate role.");

			// Role membership is removed before the user is deleted, and the preference is cleared
			// only if both succeed, since checkSuccess throws otherwise.
			deleteUser(server, csrf, lastUserId);

			prefs.remove("userId");
		} else {

			// Create mode

			if (lastUserId != -1) {
				error("The previous admin user with ID of '%d' still exists (at least as far as this script knows), please delete this first with '%s -d'",
						lastUserId, getCommandName());
				return 1;
			}

			byte[] passwordBytes = new byte[16];
			new SecureRandom().nextBytes(passwordBytes);
			// 16 random bytes encode to a 24-character Base64 string that ends in ==.
			var password = Base64.getEncoder().encodeToString(passwordBytes);
			// Math.random times 90000 lies in 0 to 89999, so names run from admin10000 to
			// admin99999.
			var username = String.format("admin%d", 10000 + (int) (Math.random() * 90000));

			long userId = createUser(server, csrf, username, password);

			System.out.println(String.format("Username: %s", username));
			System.out.println(String.format("Password: %s", password));

			// The ID is saved before the role request, so a failed association still leaves it
			// recorded for a later -d run.
			prefs.putLong("userId", userId);

			var roleUserUri = URI.create(String.format("%s/api/roles/%d/user/%d", server.toString(), admRoleId, userId));
			debug(1, "Associating user to role using : %s", roleUserUri);
			var r = newClient()
					.send(HttpRequest.newBuilder(roleUserUri).setHeader("X-Csrf-Token", csrf)
							.method("PATCH", HttpRequest.BodyPublishers.noBody()).build(),
							HttpResponse.BodyHandlers.ofString());
			debug(2, "Response: %s", r);
			// Here only the HTTP status is checked, while the delete path checks the JSON success
			// field.
			checkSuccess(r, "Failed to associate user.");
		}
		return 0;
	}

	private void deleteUser(URI uri, String csrf, long userId)
			throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
		uri = URI.create(uri.toString() + "/api/currentRealm/user/" + userId);
		debug(1, "Deleting user using: %s", uri);

		var req = HttpRequest.newBuilder(uri).header("X-Csrf-Token", csrf).header("Content-Type", "application/json")
				.DELETE().build();

		var r = newClient().send(req, HttpResponse.BodyHandlers.ofString()).body();
		debug(2, "Response: %s", r);

		JsonObject o = Json.createReader(new StringReader(r)).readObject();
		checkSuccess(o, "Failed to delete user.");
	}

	private long createUser(URI uri, String csrf, String username, String password)
			throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
		uri = URI.create(uri.toString() + "/api/currentRealm/user");
		debug(1, "Creating user using: %s", uri);

		// The generated name and Base64 password contain no quotes or backslashes, so they need no
		// JSON escaping; expire is inserted unchanged.
		var json = String.format(
				"{\"id\":\"\",\"name\":\"%s\",\"password\":\"%s\",\"forceChange\":false,\"properties\":[{\"id\":\"fullname\",\"value\":\"Temporary Administrator\"},{\"id\":\"email\",\"value\":\"\"},{\"id\":\"expires\",\"value\":\"%s\"},{\"id\":\"createLocalAccount\",\"value\":\"true\"}],\"groups\":[]}",
				username, password, expire);

		var req = HttpRequest.newBuilder(uri).header("X-Csrf-Token", csrf).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(json)).build();

		var r = newClient().send(req, HttpResponse.BodyHandlers.ofString());
		checkSuccess(r, "Failed to create user.");
		var body = r.body();
		debug(2, "Response: %s", body);
		JsonObject o = Json.createReader(new StringReader(body)).readObject();

		// The new user's ID comes from the resource object in the reply.
		return o.getJsonObject("resource").getJsonNumber("id").longValue();
	}

	private long getSystemAdministrationRoleId(URI uri, String csrf)
			throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
		// The space in the role name is already encoded as %20 because getId appends the path
		// without encoding it.
		return getId(uri, csrf, "/api/roles/byName/System%20Administrator");
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new CreateAdminUser()).execute(args));
	}

}
