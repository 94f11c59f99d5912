/*
 * Lists the extension archives in the product's dist directory, printing each one's name and
 * version in aligned columns. Picocli injects the parent Extensions command before call runs, and
 * that command supplies the product directory.
 */
package com.mivarex.tools;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.ParentCommand;

@Command(name = "list", mixinStandardHelpOptions = true, version = "List all available extensions.")
public class ListExtensions implements Callable<Integer> {

	@ParentCommand
	private Extensions extensions;

	public Integer call() throws Exception {
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(extensions.getProductDir().resolve("dist"),
				f -> f.toString().endsWith(".zip"))) {
			for (Path file : dir) {
				String name = file.getFileName().toString();
				// Drops the four-character ".zip" suffix that the directory filter guarantees.
				String baseName = name.substring(0, name.length() - 4);
				// The version is taken to be the last two dash-separated parts of the name
				int idx = baseName.lastIndexOf('-', baseName.lastIndexOf('-') - 1);
				// "foo-bar-1.2-SNAPSHOT.zip" gives the name "foo-bar" and the version
				// "1.2-SNAPSHOT".
				String extName = baseName.substring(0, idx);
				String extVersion = baseName.substring(idx + 1);
				// The name is left-aligned in 50 characters and the version right-aligned in 20.
				System.out.println(String.format("%-50s %20s", extName, extVersion));
			}
		}
		return 0;
	}

}
