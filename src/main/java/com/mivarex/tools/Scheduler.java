/*
 * Groups the scheduler subcommands, listing and deleting jobs, under one command; if it is run
 * without a subcommand, call throws IllegalStateException.
 */
package com.mivarex.tools;

import java.util.concurrent.Callable;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(name = "scheduler", mixinStandardHelpOptions = true, version = "Scheduler.",
		subcommands = {
				ListJobs.class,
				DeleteJob.class,
		})
public class Scheduler extends AbstractCommand implements Callable<Integer> {
	

	public Scheduler() {
		super("scheduler");
	}
	
	
	@Override
	public Integer call() throws Exception {
		throw new IllegalStateException("You must supply a subcommand.");
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new Scheduler()).execute(args));
	}
}
