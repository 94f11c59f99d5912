package com.mivarex.tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import picocli.CommandLine;

/**
 * Runs a tool as its main does, with the given standard input, and keeps what it printed.
 */
record ToolRun(int exit, String out, String err) {

	static ToolRun run(Object command, String... args) {
		return runWithInput("", command, args);
	}

	static synchronized ToolRun runWithInput(String input, Object command, String... args) {
		PrintStream oldOut = System.out, oldErr = System.err;
		InputStream oldIn = System.in;
		var out = new ByteArrayOutputStream();
		var err = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		try {
			int exit = new CommandLine(command).execute(args);
			return new ToolRun(exit, out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
			System.setIn(oldIn);
		}
	}
}
