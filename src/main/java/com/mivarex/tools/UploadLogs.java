/*
 * Gathers log files into a temporary zip. Unless --no-upload is given, it then posts the zip as a
 * multipart form with the user's name, email and description, and deletes the archive. Missing
 * details are asked for on the console, and the description also shapes the upload file name. The
 * product's logs folder is always included, plus several system log paths on Linux; folders are
 * walked recursively, and missing paths are reported and skipped.
 */
package com.mivarex.tools;

import static com.mivarex.tools.http.Multipart.ofFormData;
import static com.mivarex.tools.http.Multipart.ofParts;

import com.mivarex.tools.http.Multipart;

import java.io.Console;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.SystemUtils;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "upload-logs", mixinStandardHelpOptions = true, version = "Upload an archive of logs to ExampleCorp for support.")
public class UploadLogs extends AbstractRemoteCommand implements Callable<Integer> {

	/**
	 * A random number below 2^256 written in decimal, shared by every instance and passed to both
	 * the Content-Type header and ofParts so the two agree.
	 */
	static String boundary = new BigInteger(256, new Random()).toString();

	@Option(names = { "-U", "--no-upload" }, description = "Don't upload or delete the archive file.")
	protected boolean noUpload = false;
	@Option(names = { "-n", "--name" }, description = "Use this as name, do not prompt.")
	protected String name = "";
	@Option(names = { "-e", "--email" }, description = "Use this as email, do not prompt.")
	protected String email = "";
	@Option(names = { "-d", "--description" }, description = "Use this as description, do not prompt.")
	protected String description = "";

	public UploadLogs() {
		super("upload-logs");
	}

	public boolean isNoUpload() {
		return noUpload;
	}

	public void setNoUpload(boolean noUpload) {
		this.noUpload = noUpload;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new UploadLogs()).execute(args));
	}

	@Override
	public Integer call() throws Exception {

		if (name.equals("") || email.equals("") || description.equals(""))
			System.out.println("Please provide some basic details to help us locate your upload (press Ctrl+C to abort).");

		Console c = System.console();
		// There is no console when input or output is redirected.
		if (c == null && (name.equals("") || email.equals("") || description.equals(""))) {
			error("No console to prompt for the details, give them with --name, --email and --description.");
			return 1;
		}
		// Each field loops until it is non-empty, so a blank entry is asked for again.
		while (name.equals("")) {
			name = c.readLine("Your Name: ");
		}
		while (email.equals("")) {
			email = c.readLine("Your Email: ");
		}
		while (description.equals("")) {
			description = c.readLine("Description: ");
		}

		Path pdir = getProductDir();
		String productName = pdir.getFileName().toString();
		// Lower-cases product_description and collapses runs of spaces or underscores to one
		// underscore. It then drops a leading underscore, removes an underscore or hyphen before a
		// dot and turns a double dot into dot-underscore. For product Server and description "Disk
		// full. Help" this yields server_disk_full._help.
		String filename = String.format("%s_%s", productName, description).toLowerCase()
				.replaceAll("( |_)+", "_").replaceAll("^_", "")
				.replaceAll("(_|-)\\.", ".")
				.replaceAll("\\.\\.", "._");

		debug(1, "Uploaded file will be named %s", filename);

		// The archive lives in the system temp folder; the finally block removes it only when
		// uploading, so with --no-upload it stays and its path is printed.
		Path archive = Files.createTempFile("logs", ".zip");
		debug(1, "Saving archive to %s", archive);
		try {
			ArrayList<Path> logPaths = new ArrayList<Path>();

			/* Add product specific paths */
			logPaths.add(pdir.resolve("logs"));

			if (SystemUtils.IS_OS_LINUX) {
				/* Linux specific paths */
				logPaths.add(Paths.get("/var/log/syslog"));
				logPaths.add(Paths.get("/var/log/auth.log"));
				logPaths.add(Paths.get("/var/log/boot.log"));
				logPaths.add(Paths.get("/var/log/dmesg"));
				logPaths.add(Paths.get("/var/log/mysql"));
			}

			System.out.println("Archiving, please wait ... ");

			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {

				for (Path path : logPaths) {
					// Entry names are paths relative to the root of the product folder's drive, so
					// /var/log/syslog is stored as var/log/syslog.
					zipAndRecurse(filename, path, pdir.toAbsolutePath().getRoot(), zip);
				}
			}
			debug(1, "Archive is %d bytes", Files.size(archive));

			if (noUpload) {
				System.out.println(String.format("Archived to %s", archive));
			} else {
				System.out.println("Uploading, please wait ... ");

				URI uri = URI.create("https://uploads.example/upload/public/UPLOAD_ID");
				debug(1, "Sending request to %s", uri);
				HttpRequest request = HttpRequest.newBuilder().uri(uri)
						.header("Content-Type", "multipart/form-data;boundary=" + boundary)
						.POST(ofParts(boundary, Multipart.ofFile("file", archive, filename, "application/zip"),
								ofFormData("name", name), ofFormData("email", email),
								ofFormData("reference", description), ofFormData("filename", filename)))
						.build();
				HttpResponse<String> res = newClient().send(request, HttpResponse.BodyHandlers.ofString());
				debug(1, "Response: %s", res);
				checkSuccess(res, "Failed to upload logs.");
				System.out.println("Completed OK");
			}
		} finally {
			// Deletion happens whether the upload succeeded or threw.
			if (!noUpload)
				Files.delete(archive);
		}
		return 0;
	}

	/**
	 * Adds a file, or every file under a folder, to the open zip, naming each entry by its
	 * absolute path relative to parent; paths that do not exist are logged as errors and skipped
	 * instead of failing the archive.
	 */
	private void zipAndRecurse(String filename, Path file, Path parent, ZipOutputStream zip) throws FileNotFoundException, IOException {
		debug(1, "Processing %s", file);
		if (Files.isDirectory(file)) {
			try (DirectoryStream<Path> stream = Files.newDirectoryStream(file)) {
				for (Path child : stream) {
					zipAndRecurse(filename, child, parent, zip);
				}
			}
		} else {
			if (Files.exists(file)) {
				zip.putNextEntry(new ZipEntry(parent.relativize(file.toAbsolutePath()).toString()));
				try (InputStream fin = Files.newInputStream(file)) {
					fin.transferTo(zip);
				}
				// closeEntry ends this entry so the next putNextEntry starts a fresh one.
				zip.closeEntry();
			} else {
				error("File %s does not exist, skipping", file);
			}
		}
	}

}
