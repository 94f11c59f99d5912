/*
 * Groups the license subcommands named in its annotation; picocli sends the arguments to the named
 * subcommand, which does the work.
 */
package com.mivarex.tools;

import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(name = "licenses", mixinStandardHelpOptions = true, version = "Manage licenses.", subcommands = { ListLicenses.class,
		ShowLicense.class, DeleteLicense.class, ImportLicense.class })
public class Licenses extends AbstractCommand implements Callable<Integer> {

	public Licenses() {
		super("licenses");
	}

	@Override
	public Integer call() throws Exception {
		// Reached only when no subcommand is given, so the run fails with this message.
		throw new IllegalStateException("You must supply a subcommand.");
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new Licenses()).execute(args));
	}

}
