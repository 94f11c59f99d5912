/*
 * Downloads each named extension archive for the installed core version from the store root into
 * the product's dist folder. Each name is handled on its own: an existing archive without
 * --reinstall, or a non-200 reply, marks a failure and moves on. The exit code is 1 if any name
 * failed, else 0.
 */
package com.mivarex.tools;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "install", mixinStandardHelpOptions = true, version = "Install one or more extensions.")
public class InstallExtension implements Callable<Integer> {

	@Parameters(arity = "1..", description = "Extension(s) to install.")
	protected List<String> extensions;

	@Option(names = { "-r", "--reinstall" }, description = "Re-install if already exists.")
	private boolean reinstall = false;

	@ParentCommand
	private Extensions parent;

	public List<String> getExtensions() {
		return extensions;
	}

	public void setExtensions(List<String> extensions) {
		this.extensions = extensions;
	}

	public boolean isReinstall() {
		return reinstall;
	}

	public void setReinstall(boolean reinstall) {
		this.reinstall = reinstall;
	}

	@Override
	public Integer call() throws Exception {

		boolean fail = false;

		// The version is read once, so every extension is fetched for the same version; the call
		// throws when no core archive is found.
		String version = parent.getVersion();

		for (String ext : extensions) {

			String fullname = ext + "-" + version;
			String filename = fullname + ".zip";
			Path prd = parent.getProductDir();
			Path filepath = prd.resolve("dist").resolve(filename);
			if (Files.exists(filepath) && !reinstall) {
				parent.error("%s is already installed.", ext);
				fail = true;
				continue;

			}
			// For extension foo at version 1.2.3-45 this is url/1.2.3-45/foo/foo-1.2.3-45.zip.
			URI uri = URI.create(parent.url + "/" + version + "/" + ext + "/" + filename);
			parent.debug(1, "Getting extension from: %s", uri);
			// A failed send throws and ends the loop, so any remaining names are not tried.
			var res = parent.newClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofInputStream());
			try (var in = res.body()) {
				// An error answer is not an extension, so nothing is written.
				if (res.statusCode() != 200) {
					parent.error("%s could not be downloaded, status %d.", ext, res.statusCode());
					fail = true;
					continue;
				}
				try (
						var out = Files.newOutputStream(filepath)) {
							in.transferTo(out);
				}
				// This runs only after the archive is fully written, so the entry named after the
				// extension in the removed folder is cleared only once the download is saved.
				Files.deleteIfExists(prd.resolve("removed").resolve(ext));
				System.out.println(String.format("Installed %s OK", ext));
			}
		}
		return fail ? 1 : 0;
	}

}
