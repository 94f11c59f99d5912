/*
 * Defines the parent command for extension management; on its own it does nothing and only hosts
 * the list, uninstall, install and update subcommands. It holds the store root URL option that
 * subcommands read. getVersion finds the installed core version by scanning the product's dist
 * folder for zip archives.
 */
package com.mivarex.tools;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "extensions", mixinStandardHelpOptions = true, version = "Manage extensions.", subcommands = { ListExtensions.class, UninstallExtension.class,
		InstallExtension.class, UpdateExtensions.class })
public class Extensions extends AbstractCommand implements Callable<Integer> {

	@Option(names = { "-u", "--url" }, description = "Extension store root.")
	protected String url = "https://s3-eu-west-1.amazonaws.com/hypersocket-extensions";

	public Extensions() {
		super("extensions");
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public Integer call() throws Exception {
		// Runs when no subcommand is given, so a bare call fails.
		throw new IllegalStateException("You must supply a subcommand.");
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new Extensions()).execute(args));
	}

	public String getVersion() throws IOException {
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(getProductDir().resolve("dist"),
				f -> f.toString().endsWith(".zip"))) {
			for (Path file : dir) {

				/* File names are <name>-<version>.zip, where the version itself contains one '-' */
				String name = file.getFileName().toString();
				String baseName = name.substring(0, name.length() - 4);
				// The search runs backward from just before the last hyphen, so for
				// server-core-1.2.3-45 idx lands before 1.2.3, giving name server-core and version
				// 1.2.3-45. A name with fewer than two hyphens makes idx -1, and substring throws.
				int idx = baseName.lastIndexOf('-', baseName.lastIndexOf('-') - 1);
				String extName = baseName.substring(0, idx);
				String extVersion = baseName.substring(idx + 1);

				if (extName.equals("server-core")) {
					return extVersion;
				}
			}

			throw new IllegalStateException(
					"Could not determine current version from existing versions. hypersocket-core extension must be installed.");
		}

	}
}
