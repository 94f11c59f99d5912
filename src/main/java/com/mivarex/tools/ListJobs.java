/*
 * Prints the jobs of one scheduler, or of each scheduler in turn, as a fixed-width table; the list
 * request itself is handled by the inherited onCall. The -s option picks the scheduler, and
 * getTableName turns the chosen SchedulerType into a table name, so the field must be set before
 * each inherited call. printHeader and printRow supply the column layout for the heading and for
 * each returned row.
 */
package com.mivarex.tools;

import java.net.URI;
import java.text.DateFormat;
import java.util.Date;

import javax.json.JsonObject;

import org.apache.commons.lang3.time.DurationFormatUtils;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

@Command(name = "list", mixinStandardHelpOptions = true, version = "List scheduled jobs.")
public class ListJobs extends AbstractListCommand {

	@Option(names = { "-s", "--scheduler" }, description = "Which scheduler to work on. Default is both.")
	private SchedulerType schedulerType;

	public ListJobs() {
		super("list", "scheduler");
	}
	
	protected Integer onCall(URI server, String csrf) throws Exception {
		// With no scheduler chosen, the field is set to each enum value in turn before the
		// inherited call, so getTableName reads a different table on each pass. Afterwards the
		// field keeps the last value, CLUSTERED, and the result is 0 whatever the passes returned.
		if (schedulerType == null) {
			for (SchedulerType s : SchedulerType.values()) {
				schedulerType = s;
				System.out.println("Scheduler: " + s);
				System.out.println();
				super.onCall(server, csrf);
				System.out.println();
			}
			return 0;
		}
		else
			return super.onCall(server, csrf);
	}
	
	@Override
	protected String getTableName() {
		return schedulerType.toTableName();
	}

	public SchedulerType getScheduler() {
		return schedulerType;
	}

	public void setScheduler(SchedulerType schedulerType) {
		this.schedulerType = schedulerType;
	}

	public static void main(String[] args) {
		System.exit(new CommandLine(new ListJobs()).execute(args));
	}

	@Override
	protected void printRow(JsonObject response, JsonObject row, int offset, int index) {
		Date nextFire = getDateOrNull("nextFire", row);
		Date lastFire = getDateOrNull("lastFire", row);
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		// A timeTaken of 0 prints blank, and any other value is raised to at least 1000 ms, so 250
		// prints 0:00:01 and 3723000 prints 1:02:03.
		System.out.println(String.format("%-10s %-30s %-12s %-30s %-12s %-12s %-12s", row.getString("status"),
				row.getString("name"),
				row.getJsonNumber("timeTaken").longValue() == 0 ? ""
						: DurationFormatUtils.formatDuration(Math.max(1000, row.getJsonNumber("timeTaken").longValue()),
								"H:mm:ss"),
				row.isNull("description") ? "" : row.getString("description"),
				row.isNull("realm") ? "N/A" : row.getString("realm"), nextFire == null ? "" : dateFormat.format(nextFire),
				lastFire == null ? "" : dateFormat.format(lastFire)));
	}

	@Override
	protected void printHeader() {
		System.out.println(String.format("%-10s %-30s %-12s %-30s %-12s %-17s %-17s", "Status", "Name", "Taken",
				"Description", "Realm", "Next", "Last"));
	}

}
