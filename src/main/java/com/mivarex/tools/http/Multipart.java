package com.mivarex.tools.http;

import java.io.FileNotFoundException;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;

/**
 * Builds multipart/form-data request bodies (RFC 7578) from form fields and files.
 */
public final class Multipart {

	private Multipart() {
	}

	/**
	 * A form field part.
	 */
	public static BodyPublisher ofFormData(String name, String value) {
		return BodyPublishers.concat(headers(String.format("form-data; name=\"%s\"", name), null),
				BodyPublishers.ofString(value, StandardCharsets.UTF_8));
	}

	/**
	 * A file part, named after the file.
	 */
	public static BodyPublisher ofFile(String name, Path file) throws FileNotFoundException {
		return ofFile(name, file, file.getFileName().toString(), "application/octet-stream");
	}

	/**
	 * A file part with the given file name and content type.
	 */
	public static BodyPublisher ofFile(String name, Path file, String filename, String contentType)
			throws FileNotFoundException {
		return BodyPublishers.concat(
				headers(String.format("form-data; name=\"%s\"; filename=\"%s\"", name, filename), contentType),
				BodyPublishers.ofFile(file));
	}

	/**
	 * The whole body: each part behind a delimiter line, then the closing delimiter.
	 */
	public static BodyPublisher ofParts(String boundary, BodyPublisher... parts) {
		var all = new ArrayList<BodyPublisher>();
		for (BodyPublisher part : parts) {
			all.add(BodyPublishers.ofString("--" + boundary + "\r\n"));
			all.add(part);
			all.add(BodyPublishers.ofString("\r\n"));
		}
		all.add(BodyPublishers.ofString("--" + boundary + "--\r\n"));
		return BodyPublishers.concat(all.toArray(new BodyPublisher[0]));
	}

	private static BodyPublisher headers(String disposition, String contentType) {
		return BodyPublishers.ofString("Content-Disposition: " + disposition + "\r\n"
				+ (contentType == null ? "" : "Content-Type: " + contentType + "\r\n") + "\r\n",
				StandardCharsets.UTF_8);
	}
}
