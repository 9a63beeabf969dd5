package net.sourceforge.lanroto;

/**
 * A job generated from a template, ready to run, with its run status and timer.
 */
public class JobProcess extends Job {

	/* Status values; ExecutionManager shows them through "executionmanager.status_" + value */
	public static final String WAITING_STATE = "waiting";
	public static final String RUN_STATE = "running";
	public static final String DONE_STATE = "done";
	public static final String PAUSED_STATE = "paused";
	public static final String ERROR_STATE = "error";

	/** How long the job has run */
	public Timer timer = new Timer();

	/**
	 * Every new job starts as waiting. The value is also part of a string key, so a new status
	 * needs its own string.
	 */
	private String status = WAITING_STATE;

	public String getStatus() {
		return status;
	}
	public void setStatus(String state) {
		status = state;
	}
}
