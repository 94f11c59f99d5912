/*
 * Removes installed extensions by name. Each zip in the product's dist folder whose extension name
 * is among the arguments is deleted, and an empty marker file with that name is created in the
 * removed folder. Names that match no zip are reported afterwards, but the result stays 0.
 */
package com.mivarex.tools;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;
import picocli.CommandLine.ParentCommand;

@Command(name = "uninstall", mixinStandardHelpOptions = true, version = "Uinstall one or more extensions.")
public class UninstallExtension implements Callable<Integer> {
	@Parameters(arity = "1..", description = "Uninstall extension.")
	protected List<String> extensions;

	/* This is set by Extensions command */
	@ParentCommand
	private Extensions parent;

	public List<String> getExtensions() {
		return extensions;
	}

	public void setExtensions(List<String> extensions) {
		this.extensions = extensions;
	}

	@Override
	public Integer call() throws Exception {
		// Works on a copy so that matched names can be struck off, leaving only the unmatched ones
		// for the error loop.
		ArrayList<String> exts = new ArrayList<>(extensions);
		Path prd = parent.getProductDir();
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(prd.resolve("dist"),
				f -> f.toString().endsWith(".zip"))) {
			for (Path file : dir) {
				parent.debug(3, "Checking extension file %s", file);
				String name = file.getFileName().toString();
				String baseName = name.substring(0, name.length() - 4);
				// Splits at the second-to-last hyphen, so foo-bar-1.2-SNAPSHOT gives name foo-bar
				// and version 1.2-SNAPSHOT. A name with fewer than two hyphens makes idx -1, and
				// substring throws.
				int idx = baseName.lastIndexOf('-', baseName.lastIndexOf('-') - 1);
				String extName = baseName.substring(0, idx);
				String extVersion = baseName.substring(idx + 1);
				if (exts.contains(extName)) {
					parent.debug(1, "Uninstalling extension file %s", file);
					Files.delete(file);
					
					Path removed = prd.resolve("removed");
					Files.createDirectories(removed);
					Files.createFile(removed.resolve(extName));
					
					exts.remove(extName);
					System.out.println(String.format("Deleting extension file %s", file));
				} else {
					parent.debug(3, "Will not process %s - %s", extName, extVersion);
				}
			}
		}
		for(String ext : exts) {
			parent.error("%s could not uninstalled, it doesn't exist.", ext);
		}
		return 0;
	}

}
