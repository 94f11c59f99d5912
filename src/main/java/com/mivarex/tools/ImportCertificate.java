/*
 * Uploads a certificate and its key to the server as a multipart form POST, in either PEM or PFX
 * form. onBeforeCall checks that PEM uploads have all three paths and reads a missing passphrase
 * from the console. onCall builds the form from whichever paths are set, posts it with the CSRF
 * token, parses the JSON reply and prints a success line.
 */
package com.mivarex.tools;

import com.mivarex.tools.http.Multipart;

import java.io.Console;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Random;

import javax.json.Json;
import javax.json.JsonObject;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "import-certificate", mixinStandardHelpOptions = true, version = "Import an SSL cerificate.")
public class ImportCertificate extends AbstractAPICommand {

	public enum Mode {
		PEM, PFX
	}

	/**
	 * A single random 256-bit value, written in decimal, is the multipart boundary for every
	 * request in this process; the Content-Type header and the body built by Multipart.ofParts
	 * must use the same value.
	 */
	static String boundary = new BigInteger(256, new Random()).toString();

	@Option(required = true, names = { "-k", "--key" }, description = "The path to the key file.")
	protected Path key;
	@Option(names = { "-b", "--cabundle" }, description = "The path to the CA bundle.")
	protected Path cabundle;
	@Option(names = { "-c", "--certificate" }, description = "The path to the certificate.")
	protected Path certificate;
	@Option(required = true, names = { "-m", "--mode" }, description = "Type of upload.")
	protected Mode mode;
	@Option(names = { "-w", "--password" }, description = "The passphrase for the key. Will be prompted for if not supplied. May be blank.")
	protected String password;

	public ImportCertificate() {
		super("import-certificate");
	}

	public Path getKey() {
		return key;
	}

	public void setKey(Path key) {
		this.key = key;
	}

	public Path getCabundle() {
		return cabundle;
	}

	public void setCabundle(Path cabundle) {
		this.cabundle = cabundle;
	}

	public Path getCertificate() {
		return certificate;
	}

	public void setCertificate(Path certificate) {
		this.certificate = certificate;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	

	@Override
	protected Integer onBeforeCall() throws Exception {
		switch (mode) {
		case PEM:
			// PFX needs no certificate or bundle here; --key is already required through its
			// option.
			if (key == null || cabundle == null || certificate == null) {
				throw new IllegalStateException("Must supply --certificate, --key and --cabundle for PEM uploads.");
			}
			break;
		default:
			// No mandatory parameters
			break;
		}

		/* Password */
		if (password == null) {
			Console c = System.console();
			// There is no console when input or output is redirected.
			if (c == null) {
				error("No console to prompt for the password, give it with --password.");
				return 1;
			}
			// readPassword hides the typed text and returns null at end of input, such as Ctrl-D,
			// in which case this returns 1.
			char[] r = c.readPassword("Password: ");
			if (r == null) {
				return 1;
			}
			// An empty entry gives an empty passphrase, which the --password description allows.
			password = new String(r);
		}
		
		return null;
	}

	@Override
	protected Integer onCall(URI server, String csrf) throws Exception {
		// For PFX this gives the server URI followed by /api/certificates/pfx/, the mode name
		// lower-cased.
		URI uri = URI.create(server.toString() + "/api/certificates/" + mode.name().toLowerCase() + "/");
		debug(1, "Sending request to %s", uri);

		var parts = new ArrayList<BodyPublisher>();

		// The passphrase part is always sent, even when blank. The file parts follow in
		// certificate, bundle, key order, each only when its path is set, so a PFX upload with
		// only --key sends passphrase and key.
		parts.add(Multipart.ofFormData("passphrase", password));
		if (certificate != null) {
			parts.add(Multipart.ofFile("file", certificate));
		}
		if (cabundle != null) {
			parts.add(Multipart.ofFile("bundle", cabundle));
		}
		if (key != null) {
			parts.add(Multipart.ofFile("key", key));
		}

		HttpRequest request = HttpRequest.newBuilder().uri(uri)
				.header("Content-Type", "multipart/form-data;boundary=" + boundary).header("X-Csrf-Token", csrf)
				.POST(Multipart.ofParts(boundary, parts.toArray(new BodyPublisher[0]))).build();

		var res = newClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		debug(1, "Response: %s", res);
		// The reply must be a single JSON object, or readObject throws before checkSuccess sees
		// it.
		JsonObject o = Json.createReader(new StringReader(res)).readObject();
		checkSuccess(o, "Failed to import certificate.");
		System.out.println("Completed OK");
		return 0;
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new ImportCertificate()).execute(args));
	}

}
