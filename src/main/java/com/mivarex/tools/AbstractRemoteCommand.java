/*
 * Adds what every networked command needs: the localhost HTTPS base URI built from port and app
 * path, the exchange of the on-disk auth key for a session, and helpers that turn bad responses
 * into IOExceptions. getSession must run before other API calls. It stores the session cookie in
 * the shared cookie store and returns the CSRF token that later requests send as X-Csrf-Token.
 */
package com.mivarex.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.json.Json;
import javax.json.JsonObject;

import picocli.CommandLine;

/**
 * Something that is accessed over the network.
 */
public abstract class AbstractRemoteCommand extends AbstractCommand {

	/**
	 * Defaults to false, so unless -S is given isSecure reports false and newClient builds the
	 * permissive TLS client.
	 */
	@CommandLine.Option(names = { "-S",
			"--secure" }, description = "Don't ignore SSL certificate errors. This will likely fail, as it is unlikely the certificate is correct for localhost.")
	protected boolean secure = false;

	@CommandLine.Option(names = { "-p",
			"--port" }, description = "The port on which the service is running it's HTTPS service.")
	protected int port = 443;

	@CommandLine.Option(names = { "-a", "--apppath" }, description = "The base path of this application.")
	protected String path = "app";

	protected AbstractRemoteCommand(String commandName) {
		super(commandName);
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void setSecure(boolean secure) {
		this.secure = secure;
	}
	
	@Override
	public boolean isSecure() {
		return secure;
	}

	protected URI getURI() throws URISyntaxException {
		// With the defaults, port 443 and path app, this points at the app path on local port 443,
		// and every API path is appended to it.
		return new URI(String.format("https://localhost:%d/%s", port, path));
	}

	protected void checkSuccess(HttpResponse<?> response, String message) throws IOException {
		if(response.statusCode() != 200)
			throw new IOException(String.format("%s Unexpected return status %d", message, response.statusCode()));
	}
	
	protected void checkSuccess(JsonObject object, String message) throws IOException {
		// Requires a success field: a missing field gives an Unexpected response error, false
		// carries the server's message, and true only logs the message.
		if(!object.containsKey("success"))
			throw new IOException(String.format("%s Unexpected response.",  message));
		else if(!object.getBoolean("success"))
			throw new IOException(String.format("%s %s",  message, object.get("message")));
		else
			debug(1, "Server responded with '%s'.",  object.get("message"));
	}

	protected String getSession(URI uri, String cookie)
			throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
		// The auth key is appended as it is, so it must already be valid in a query string.
		uri = URI.create(uri.toString() + "/api/logon/localApi?authkey=" + cookie);
		debug(1, "Getting session from: %s", uri);
		var r = newClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString()).body();
		debug(2, "Response: %s", r);
		JsonObject s = Json.createReader(new StringReader(r)).readObject().getJsonObject("session");
		HttpCookie seshCookie = new HttpCookie("HYPERSOCKET_API_SESSION", s.getString("id"));
		debug(1, "Session ID: %s", seshCookie.getValue());
		// The cookie path matches the app path, so the cookie is sent on every request under it.
		seshCookie.setPath("/" + path);
		seshCookie.setVersion(0);
		// Secure limits the cookie to HTTPS, which getURI always uses.
		seshCookie.setSecure(true);
		cookies.getCookieStore().add(uri, seshCookie);
		return s.getString("csrfToken");
	}

	protected String getCookie() throws IOException {
		try (BufferedReader r = Files.newBufferedReader(getProductDir().resolve("conf").resolve("api.cookie"))) {
			// Only the first line of the file is used as the key; an empty file yields null.
			return r.readLine();
		}
	}

	protected long getId(URI uri, String csrf, String path)
			throws IOException, InterruptedException, NoSuchAlgorithmException, KeyManagementException {
		uri = URI.create(uri.toString() + path);
		debug(1, "Getting ID from: %s", uri);
		var r = newClient()
				.send(HttpRequest.newBuilder(uri).setHeader("X-Csrf-Token", csrf).build(),
						HttpResponse.BodyHandlers.ofString())
				.body();
		debug(2, "Response: %s", r);
		JsonObject o = Json.createReader(new StringReader(r)).readObject();
		// Handles two response shapes: a wrapper holding resource, which is checked for success
		// first, or an object that carries id itself.
		if (o.containsKey("resource")) {
			checkSuccess(o, "Failed to get resource given a path.");
			return o.getJsonObject("resource").getJsonNumber("id").longValue();
		} else
			return o.getJsonNumber("id").longValue();
	}

}
