/*
 * Names the two schedulers and maps each to its table name.
 */
package com.mivarex.tools;

public enum SchedulerType {
	LOCAL, CLUSTERED;
	
	public String toTableName() {
		switch (this) {
		case CLUSTERED:
			return "clusteredScheduler";
		default:
			return "scheduler";
		}
	}
}
