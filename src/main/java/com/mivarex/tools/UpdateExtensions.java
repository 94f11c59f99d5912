/*
 * Brings every extension zip in the dist folder to the version reported by the parent command. For
 * each zip it builds the name that extension would have at that version. When that file is absent,
 * it downloads the file from the parent's base URL, saves it and deletes the old zip. Any failed
 * download makes the result 1.
 */
package com.mivarex.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.ParentCommand;

@Command(name = "update", mixinStandardHelpOptions = true, version = "Update all extensions so they are at the same version.")
public class UpdateExtensions implements Callable<Integer> {

	/* This is set by Extensions command */
    @ParentCommand
    private Extensions parent;

	@Override
	public Integer call() throws Exception {
		boolean fail = false;
		String version = parent.getVersion();
		Path dist = parent.getProductDir().resolve("dist");
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(dist, f -> f.toString().endsWith(".zip"))) {
			for (Path file : dir) {
				String name = file.getFileName().toString();
				String baseName = name.substring(0, name.length() - 4);
				// Same split as for uninstalling: the name is everything before the second-to-last
				// hyphen, so web-ui-1.0-SNAPSHOT.zip with version 2.0-SNAPSHOT targets
				// web-ui-2.0-SNAPSHOT.zip.
				int idx = baseName.lastIndexOf('-', baseName.lastIndexOf('-') - 1);
				String extName = baseName.substring(0, idx);
				String fullname = extName + "-" + version;
				Path zip = dist.resolve(fullname + ".zip");
				// A zip already at the target version resolves to a file that exists, so it is
				// skipped.
				if (!Files.exists(zip) && !zip.equals(file)) {
					System.out.println(String.format("%s does not exist, downloading.", fullname));
					URI uri = URI.create(parent.url + "/"  + version + "/" + extName + "/" + fullname + ".zip");
					parent.debug(1, "Getting extension from: %s", uri);
					HttpResponse<InputStream> res = parent.newClient().send(HttpRequest.newBuilder(uri).build(),
							HttpResponse.BodyHandlers.ofInputStream());
					try (InputStream in = res.body()) {
						// On an error answer the old zip is kept, and nothing is written.
						if (res.statusCode() != 200) {
							parent.error("%s could not be downloaded, status %d.", fullname, res.statusCode());
							fail = true;
							continue;
						}
						try (OutputStream out = Files.newOutputStream(zip)) {
							// The new zip is fully written before the old one is deleted, so a
							// failed write leaves the old zip in place.
							in.transferTo(out);
						}
						System.out.println(String.format("Installed %s OK", fullname));
						Files.delete(file);
					}
				}
			}
		}
		return fail ? 1 : 0;
	}

}
