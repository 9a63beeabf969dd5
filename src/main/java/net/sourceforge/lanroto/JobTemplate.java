package net.sourceforge.lanroto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of jobs with its bulk settings.
 */
public class JobTemplate implements Serializable {

	private String name = "";
	/**
	 * Holds Job objects, in run order.
	 */
	private List jobList = new ArrayList();
	/** 0 none, 1 selection of files, 2 wildcard, 3 number range */
	private int bulkType = 0;
	/** Paths of the selected files (bulk type 1) */
	private List bulkSelectionFiles = new ArrayList();
	/**
	 * -1 marks a range that hasn't been set.
	 */
	private int bulkNumStart = -1;
	private int bulkNumEnd = -1;
	private boolean bulkNumZeroPad = false;

	public String getName() {
		return name;
	}
	public void setName(String templateName) {
		name = templateName;
	}
	/** The template's name, as the meta-template editor lists it */
	public String toString() {
		return name;
	}

	/** The live list of jobs */
	public List getJobList() {
		return jobList;
	}
	public void addJob(Job job) {
		jobList.add(job);
	}
	public Job getJob(int index) {
		return (Job) jobList.get(index);
	}
	public void removeJob(int index) {
		// Later jobs move down one index.
		jobList.remove(index);
	}
	public void replaceJob(Job job, int index) {
		jobList.set(index, job);
	}
	public void swapJob(int a, int b) {
		// An index out of range throws IndexOutOfBoundsException.
		Collections.swap(jobList, a, b);
	}
	public int numJobs() {
		return jobList.size();
	}
	/** Adds the jobs of another template after these */
	public void appendTemplate(JobTemplate other) {
		// The same Job objects are added, not copies, so a later change to one shows in both
		// templates.
		jobList.addAll(other.getJobList());
	}

	public int getBulkType() {
		return bulkType;
	}
	public void setBulkType(int type) {
		bulkType = type;
	}
	public List getBulkSelectionFiles() {
		return bulkSelectionFiles;
	}
	public void setBulkSelectionFiles(List files) {
		// The given list itself is kept, so later changes to it change the template.
		bulkSelectionFiles = files;
	}
	public int getBulkNumStart() {
		return bulkNumStart;
	}
	public void setBulkNumStart(int start) {
		bulkNumStart = start;
	}
	public int getBulkNumEnd() {
		return bulkNumEnd;
	}
	public void setBulkNumEnd(int end) {
		bulkNumEnd = end;
	}
	public boolean isBulkNumZeroPad() {
		return bulkNumZeroPad;
	}
	public void setBulkNumZeroPad(boolean zeroPad) {
		bulkNumZeroPad = zeroPad;
	}
}
