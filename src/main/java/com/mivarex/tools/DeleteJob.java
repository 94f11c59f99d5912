/*
 * Deletes one named job from the chosen scheduler through the API, and fails with an IOException
 * unless the JSON reply reports success.
 */
package com.mivarex.tools;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.json.Json;
import javax.json.JsonObject;

import picocli.CommandLine;

@CommandLine.Command(name = "delete", mixinStandardHelpOptions = true, version = "Delete a job given its name.")
public class DeleteJob extends AbstractAPICommand implements Callable<Integer> {

	/**
	 * Picocli fills the two positional parameters in order: the scheduler first, then the job
	 * name.
	 */
	@CommandLine.Parameters(arity = "1", description = "The scheduler to delete the job from.")
	protected SchedulerType schedulerType;
	
	@CommandLine.Parameters(arity = "1", description = "The name of the job to delete.")
	protected String name;

	public DeleteJob() {
		super("delete");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	protected Integer onCall(URI server, String csrf) throws Exception {
		// URLEncoder turns a space into +, which is a form-data encoding; replacing + with %20
		// makes a valid path segment, so my job becomes my%20job, while a literal + was already
		// encoded as %2B.
		var uri = URI.create(String.format("%s/api/%s/job/%s", server.toString(), schedulerType.toTableName(),
				URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")));
		debug(1, "Deleting job using: %s", uri);
		var r = newClient()
				.send(HttpRequest.newBuilder(uri).setHeader("X-Csrf-Token", csrf).DELETE().build(),
						HttpResponse.BodyHandlers.ofString())
				.body();
		debug(2, "Response: %s", r);
		JsonObject o = Json.createReader(new StringReader(r)).readObject();
		checkSuccess(o, "Failed to delete job.");
		return 0;
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new DeleteJob()).execute(args));
	}
}
