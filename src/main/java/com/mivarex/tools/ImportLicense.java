/*
 * Uploads a license to the server's license upload endpoint as a one-part multipart form. The
 * license comes from the given path or, when none is given, from standard input copied first into
 * a temporary file, because Multipart.ofFile takes a path.
 */
package com.mivarex.tools;

import com.mivarex.tools.http.Multipart;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Random;

import javax.json.Json;
import javax.json.JsonObject;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "import", mixinStandardHelpOptions = true, version = "Import a license.")
public class ImportLicense extends AbstractAPICommand {

	/**
	 * A random decimal boundary, shared by all requests in the process, is repeated in the header
	 * and the body.
	 */
	static String boundary = new BigInteger(256, new Random()).toString();

	@Parameters(arity = "0..1", description = "Path to license file. If omitted, license content will be expected on standard input.")
	protected Path licensePath;

	public ImportLicense() {
		super("import");
	}

	public Path getLicensePath() {
		return licensePath;
	}

	public void setLicensePath(Path licensePath) {
		this.licensePath = licensePath;
	}

	@Override
	protected Integer onCall(URI server, String csrf) throws Exception {
		URI uri = URI.create(String.format("%s/api/licenses/upload", server.toString()));

		var parts = new ArrayList<BodyPublisher>();

		if (licensePath == null) {
			debug(1, "Awaiting license on standard input");
			// The field itself is replaced, so any later call uploads this temporary file instead
			// of reading input again.
			licensePath = Files.createTempFile("lbtls", ".lic");
			try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(licensePath), true)) {
				BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
				String line;
				// Reading continues until end of input. Each line is rewritten with the platform
				// line separator, so the copy can differ from the input in line endings.
				while ((line = r.readLine()) != null) {
					out.println(line);
				}
			}
			// The writer is closed by this point, so the file is complete; it is removed when the
			// JVM exits, not after the upload.
			licensePath.toFile().deleteOnExit();
		}
		parts.add(Multipart.ofFile("file", licensePath));

		debug(1, "Sending request to %s", uri);

		HttpRequest request = HttpRequest.newBuilder().uri(uri)
				.header("Content-Type", "multipart/form-data;boundary=" + boundary).header("X-Csrf-Token", csrf)
				.POST(Multipart.ofParts(boundary, parts.toArray(new BodyPublisher[0]))).build();

		var res = newClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		debug(1, "Response: %s", res);
		JsonObject o = Json.createReader(new StringReader(res)).readObject();
		checkSuccess(o, "Failed to import license.");
		System.out.println("Completed OK");
		return 0;
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new ImportLicense()).execute(args));
	}

}
