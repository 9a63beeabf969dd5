package net.sourceforge.lanroto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JobsGenerator is a class with utility methods for
 * processing job lists, such as for generating processed job lists
 * from templates, and checking file validity.  
 * Also contains static methods for saving a job list, so that saving and
 * temporary job file generation will be consistently formatted.
 */
public class JobsGenerator {
    /** The MessageHandler object to handle status reporting */
    private MessageHandler parent;
    
    /** Matches a single backslash */
    private static final Pattern backslash = Pattern.compile("\\\\");
    /** Matches the # placeholder used for numbered bulk processing */
    private static final Pattern numberSign = Pattern.compile("#");
    /** Matches the * placeholder used for the other bulk processing types */
    private static final Pattern starSign = Pattern.compile("\\*");
    
    
    /**
     * Constructor for JobsGenerator.  Stores the
     * reference to the MessageHandler (usually LanroTo) object
     * to allow handling of status reporting.
     * 
     * @param handler		The MessageHandler object
     */
    public JobsGenerator(MessageHandler handler) {
        // Every error this class reports goes to this handler instead of being thrown, so it must
        // be set before fileCheck, save or wildcard expansion run.
        parent = handler;
    }
    
    /**
     * Generate a master list using a meta-template, which consists 
     * of zero or more job templates.
     * Calls {@link #generateJobList(JobTemplate)} multiple times
     * and returns a single list.
     *
     * @param metaTemplate      The input MetaTemplate object
     * @return			A List containing JobProcess instances.  
     */
    public List generateJobList(MetaTemplate metaTemplate) {
        // Jobs are appended template by template, so a later template's jobs can use the outputs
        // of an earlier one during fileCheck. An empty meta-template gives an empty list.
        ArrayList jobsList = new ArrayList();
        Iterator itr = metaTemplate.getTemplateList().iterator();
        while (itr.hasNext())
            jobsList.addAll(generateJobList((JobTemplate)itr.next()));
        return jobsList;
    }
    
    /**
     * Generate a list of jobs, possibly using bulk processing.
     * The template jobs are copied for each bulk processing entry.
     * 
     * @param jobTemplate 	The input JobTemplate object
     * @return			A List containing JobProcess instances.
     */
    public List generateJobList(JobTemplate jobTemplate) {
        ArrayList jobsList = new ArrayList();
        List templateList = jobTemplate.getJobList();
        int type = jobTemplate.getBulkType();
        // Bulk type 0 copies each job once and leaves any '*' or '#' in the names as written.
        if (type == 0) {
        	// Simple processing, copy the list elements as given
        	Iterator itr = templateList.iterator();
        	while (itr.hasNext()) {
        		Job clone = (Job) itr.next();
        		JobProcess jp = new JobProcess();
        		jp.setJobName(clone.getJobName());
        		jp.setInputFileName(clone.getInputFileName());
        		jp.setOutputFileName(clone.getOutputFileName());
        		jp.setOutputFormat(clone.getOutputFormat());
        		jp.setLoadAudio(clone.isLoadAudio());
        		jp.setLoadAudioFile(clone.getLoadAudioFile());
        		jp.setSaveWavFile(clone.getSaveWavFile());
        		jp.setRunCommand(clone.getRunCommand());
        		// The %1 and %2 substitution runs here too, so it applies even without bulk
        		// processing.
        		setRest(clone, jp);        		
        		jobsList.add(jp);
        	}
            return jobsList;
        }
        // We have a bulk processing, so first 
        // calculate the replacements needed for the selection,
        // wildcard or range
        List replacements = calculateReplacements(jobTemplate);

        // Numbered bulk processing uses '#', the other types use '*'
        Pattern pattern = type == 3 ?
                numberSign : starSign;
        
        // Then for each replacement, copy the list elements as given,
        // with the placeholder replaced, then return the list
        for (int i = 0; i < replacements.size(); i++) {
            // Quoted, so a '\' or '$' in a file name stays as it is in the names it goes into.
            String replacement = Matcher.quoteReplacement((String) replacements.get(i));
            for (int j = 0; j < templateList.size(); j++) {
                JobProcess jp = new JobProcess();
                Job clone = (Job) templateList.get(j);
                jp.setJobName(pattern.matcher(clone.getJobName()).
                        replaceAll(replacement));
                // type 1 means #1 is selection files,
                // so only replace if j is not first job
                if (type == 1
                        && j == 0) {
                    jp.setInputFileName((String)
                        jobTemplate.getBulkSelectionFiles().get(i));
                } else {
                    jp.setInputFileName(pattern.matcher
                            (clone.getInputFileName()).
                            replaceAll(replacement));
                }
                jp.setOutputFormat(clone.getOutputFormat());
                jp.setOutputFileName(pattern.matcher
                        (clone.getOutputFileName()).
                        replaceAll(replacement));
                jp.setLoadAudio(clone.isLoadAudio());
                jp.setLoadAudioFile(pattern.matcher
                        (clone.getLoadAudioFile()).
                        replaceAll(replacement));
                jp.setSaveWavFile(pattern.matcher
                        (clone.getSaveWavFile()).
                        replaceAll(replacement));
                // The run command is only copied when it is enabled
                if (clone.isRunCommand()) {
                    jp.setRunCommand(pattern.matcher
                            (clone.getRunCommand()).
                            replaceAll(replacement));
                }
                // Called after the placeholders are replaced, so %1 and %2 pick up the substituted
                // file names.
                setRest(clone, jp);
                jobsList.add(jp);
            }
        }
        
        return jobsList;
    }

    /**
     * Calculate the proper replacements when in bulk processing mode.
     * The replacements are for #1 the names of the selected files,
     * for #2 the wildcard portions, or for #3 the entered range.
     * This is a List of Strings to return to generateJobList.
     * 
     * @param jobTemplate	The JobTemplate object being bulk processed
     * @return			List of String's of the bulk replacements
     */
    private List calculateReplacements(JobTemplate jobTemplate) {
        List replacements = new ArrayList();
        switch (jobTemplate.getBulkType()) {
        case 1:
            Iterator itr = jobTemplate.getBulkSelectionFiles().iterator();
            while (itr.hasNext()) {
                String f = (String) itr.next();
                // The replacement is the file name without directory and extension, e.g.
                // "C:\clips\ep01.avi" gives "ep01". A path with no separator starts at index 0,
                // and a name with no extension is taken whole.
                int start = f.lastIndexOf(File.separator) + 1;
                int dot = f.lastIndexOf(".");
                replacements.add(f.substring(start, dot < start ? f.length() : dot));
            }
            break;
        case 2:
            replacements = calculateWildcard(jobTemplate);
            break;
        case 3:
            // The range is inclusive and counts up, so a start above the end yields no
            // replacements.
            for (int i = jobTemplate.getBulkNumStart(); 
                    i <= jobTemplate.getBulkNumEnd(); i++) {
                String number = String.valueOf(i);
                // Padding widens each number to the digit count of the end value, e.g. start 1,
                // end 120 gives "001" through "120".
                if (jobTemplate.isBulkNumZeroPad()) {
                    String endNumber = String.valueOf(jobTemplate.
                            getBulkNumEnd());
                    while (number.length() < endNumber.length())
                            number = new StringBuffer("0").
                                append(number).toString();
                }
                replacements.add(number);
            }
            break;
        }

        // Type 0 and any unlisted type fall through the switch and return an empty list.
        return replacements;
    }
    
    /**
     * Calculate the proper replacements when having a '*'.
     * This method finds the first input entry with a '*', and creates
     * a regular expression to be evaluated against the files in the
     * appropriate directory, returning a list of replacements
     * to use for the '*'.
     * 
     * @param jobTemplate	The JobTemplate object being bulk processed
     * @return 			List of String's of the wildcard portions
     */
    private List calculateWildcard(JobTemplate jobTemplate) {
        List results = new ArrayList();
        List filesList = null;
        
        // First get the regular expression - find the first input
        // with a '*'
        String input = "";
        // Stops at the first job whose input contains '*'. If none does, the check below returns
        // the empty list, so there are no jobs.
        Iterator itr = jobTemplate.getJobList().iterator();
        while (itr.hasNext()) {
            input = ((Job)itr.next()).getInputFileName();
            if (input.indexOf('*') != -1) break;
        }
        
        if (input.indexOf('*') == -1) return results;
        
        int index = input.lastIndexOf('*');

        // Only files directly inside the directory before the last separator are listed, so the
        // '*' is expected in the file name part.
        String dirString = input.substring(0, input.lastIndexOf(File.separator));        
        File dir = new File(dirString);
        if (!dir.exists()) {
            parent.displayError(MessageFormat.
                    format(LanroTo.resString("jobsgenerator.error.bad_wild_dir"),
                            dirString));
            return results;
        }
        filesList = Arrays.asList(dir.listFiles());
        // Escapes '\' characters to '\\' in pattern:
        input = input.replaceAll("\\\\", "\\\\\\\\");
        // Escapes the other pattern characters but '*' and '.', such as '(' or '+', the same way:
        input = input.replaceAll("([\\[\\](){}+?^$|])", "\\\\$1");
        // Escapes '.' characters to '\.' in pattern:
        input = input.replaceAll("\\.", "\\\\.");
        // Escapes '*' characters to '(.*)' in pattern:
        input = input.replaceAll("\\*", "(.*)");
        // Anchors to match the regular expression to 
        // the whole file name (and not just a portion):
        input = new StringBuffer("^").append(input).append("$").toString();
        // Backslashes are escaped before dots; the other order would double the backslashes added
        // for the dots. Example: "C:\clips\ep*.avi" becomes ^C:\\clips\\ep(.*)\.avi$, matched
        // without regard to case.
        Pattern regex = Pattern.compile(input, Pattern.CASE_INSENSITIVE);
        itr = filesList.iterator();
        // Now retrieve the "*" portion from each matching file
        while (itr.hasNext()) {
            try {
                File f = (File) itr.next();
                // Subdirectories are skipped even when their names match.
                if (f.isDirectory()) continue;
                // The canonical path is matched, so the template input must be written in the same
                // absolute form for any file to match. Group 1 is the text under the first '*',
                // e.g. "C:\clips\ep07.avi" gives "07".
                String curFile = f.getCanonicalPath();
                Matcher m = regex.matcher(curFile);
                if (m.matches()) {
                    results.add(m.group(1));
                }
            } catch (IOException e) {
                // didn't get canonical path, so skip this file
                continue;
            }
        }
        return results;
    }
    
    /**
     * Sets the rest of the properties of the generated job.
     * 
     * @param clone	The JobTemplate object that is being converted
     * @param jp	The JobProcess object that is being created
     */
    private void setRest (Job clone, JobProcess jp) {
        // For run commands, replace %1 and %2 with input and output file
        if (jp.isRunCommand()) {
            // Replacement text treats backslash and '$' as special, so the file name is quoted
            // first in order to come out as it is in the command.
            jp.setRunCommand(jp.getRunCommand().
                    replaceAll("%1",
                            Matcher.quoteReplacement(jp.getInputFileName())));
            jp.setRunCommand(jp.getRunCommand().
                    replaceAll("%2",
                            Matcher.quoteReplacement(jp.getOutputFileName())));
        }
        // Reset AviSynth script for updated files
        jp.setAviSynthScript(clone.getAviSynthScript());
        // The script is recopied from the template for every job, and only %1 is replaced, with
        // the job's input file name.
        if (jp.isAviSynth()) {
            jp.setAviSynthScript(jp.getAviSynthScript().
                                 replaceAll("%1",
                                 Matcher.quoteReplacement(jp.getInputFileName())));
        }
        // Modify Save Wav file for new output entry
        if (jp.isSaveWav()) {
            jp.setSaveWavFile(jp.getSaveWavFile().
                              replaceAll("%2", Matcher.quoteReplacement(jp.getOutputFileName())));
        }
        jp.setJobSettings(clone.getJobSettings());
        jp.setDeleteInput(clone.isDeleteInput());
        jp.setRunWith(clone.getRunWith());
    }
    
    /**
     * Checks input and output file(s) to ensure validity.
     * Iterates through each job checking for the existence of each
     * input. Output files are stored in a list and input files must
     * exist in the filesystem  or be in the output file list. 
     * Specifically, the following are checked:<br>
     * <ul>
     *      <li>Input & output files are not the same</li>
     *      <li>Input files are readable</li>
     *      <li>Output files are writable</li>
     *      <li>Input & output Wav files are not the same</li>
     *      <li>Input Wav files are readable</li>
     *      <li>Output Wav files are writable</li>
     *      <li><b>Order of processing is correct</b> 
     *      (input must exist before being used)<li>
     * </ul>
     *
     * @param jobsList 	The List of jobs to be verified
     * @return 		True if all jobs pass verification, false otherwise.
     */
    public boolean fileCheck(List jobsList) {
        // Outputs of earlier jobs collect here. A job may read a file that does not exist yet as
        // long as an earlier job in the list writes it, so list order matters.
        List outputFiles = new ArrayList();
        try {
            // An empty list fails the check with an error instead of passing.
            if (jobsList.size() <= 0)
                throw new FileCheckException(LanroTo.resString
                        ("jobsgenerator.error.no_jobs"));
            // The first failing job stops the check, and only its error is reported.
            Iterator itr = jobsList.iterator();
            while (itr.hasNext()) {
                checkJob((Job) itr.next(), outputFiles);
            }
        } catch (FileCheckException e) {
            parent.displayError(MessageFormat.format
                    (LanroTo.resString("jobsgenerator.error.file_check_problem"),
                            e.getLocalizedMessage()));
            return false;
        }
        return true;
    }
    
    /**
     * Checks the input and output files of a single job for validity.
     * 
     * @param job The job to be checked
     * @param outputFiles The list of previous output files
     * @throws FileCheckException if file check fails
     * @see #fileCheck(List)
     */
    private void checkJob(Job job, List outputFiles) throws FileCheckException {
        File 	inputFile = null, 
        		outputFile = null, 
        		loadFile = null, 
        		saveFile = null;
        
        // Set convenience strings
        String input = job.getInputFileName();
        String output = job.getOutputFileName();
        String loadWav = job.getLoadAudioFile();
        String saveWav = job.getSaveWavFile();
        
        // A run command without an input file is not checked
        if (job.isRunCommand() && input.length() < 1) return;
        
        inputFile = new File(input);
        outputFile = new File(output);
        // File.equals compares path names, not resolved files, so a relative and an absolute
        // spelling of the same file are not caught here.
        if (inputFile.equals(outputFile)) throw
            new FileCheckException(MessageFormat.format
                    (LanroTo.resString("jobsgenerator.error.in-out_same"),
                            input));
        // The input must be an existing readable file or an output recorded by an earlier job.
        if (inputFile.isFile()) {
            if (!inputFile.canRead()) throw
                new FileCheckException(MessageFormat.format
                        (LanroTo.resString("jobsgenerator.error.input_read"),
                                input));
        } else if (!outputFiles.contains(inputFile)) {
            throw new FileCheckException(MessageFormat.format
                    (LanroTo.resString("jobsgenerator.error.no_input_found"),
                            input));
        }
        // A deleted input no longer counts as available to the jobs after this one.
        if (job.isDeleteInput()) outputFiles.remove(inputFile);
        
        // A run command without an output file is not checked further
        if (job.isRunCommand() && output.length() < 1) return;
        
        // Output file need not exist but must be writable.
        // If we are saving just the Wav file, then make sure we
        // check it here
        if (!job.isSaveWav()) {
            // A file that does not exist yet passes, since it will be created.
            if (outputFile.isFile() && !outputFile.canWrite())
                throw new FileCheckException(MessageFormat.format
                        (LanroTo.resString("jobsgenerator.error.output_write"),
                                output));
            outputFiles.add(outputFile);
        } else {
            // With Wav saving on, printJob writes to the Wav file instead, so only that file is
            // recorded as this job's output.
            saveFile = new File(saveWav);
            if (saveFile.isFile() && !saveFile.canWrite())
                throw new FileCheckException(MessageFormat.format
                        (LanroTo.resString("jobsgenerator.error.save_write"),
                                saveWav));
            outputFiles.add(saveFile);
        }
        // If we are loading Wav, the file can exist, but must 
        // be readable.  It may already be in outputFiles.
        // But it can't also be the Wav output file.
        if (job.isLoadAudio()) {
            // This job's own output is already in outputFiles at this point.
            loadFile = new File(loadWav);
            if (job.isSaveWav() && loadFile.equals(saveFile))
                throw new FileCheckException(MessageFormat.format
                        (LanroTo.resString("jobsgenerator.error.in-out_wav_same"),
                                loadWav));
            if (loadFile.isFile()) {
                if (!loadFile.canRead())
                    throw new FileCheckException(MessageFormat.format
                            (LanroTo.resString("jobsgenerator.error.loadWav_read"),
                                    loadWav));
            } else {
                if (!outputFiles.contains(loadFile))
                    throw new FileCheckException(MessageFormat.format
                            (LanroTo.resString("jobsgenerator.error.no_loadWav_found"),
                                    loadWav));
            }
        }
    }
    
    /**
     * Saves jobsList to a file through a PrintWriter. Iterates through
     * the list and outputs each item.
     * 
     * @param jobFile 	the file to save to
     * @param jobsList 	list of jobs to save
     */
    public void save(File jobFile, List jobsList) {
    	PrintWriter out = null;
        // The header count is the list size and must match the number of jobs printed below.
        int numJobs = jobsList.size();
        
        try { 
			// FileOutputStream replaces any existing content. A failure to open the file is
			// reported through the handler rather than thrown, and the writer is closed in every
			// case.
			out = new PrintWriter(new FileOutputStream(jobFile));
		
			//
			// Print the header toward the beginning of the list file
			//
			
			printHeader(out, numJobs);
			
			Iterator itr = jobsList.iterator();
			while (itr.hasNext()) {
			    printJob(out, (Job) itr.next());
			}
			printFooter(out);
			// PrintWriter keeps write errors, such as a full disk, to itself until asked.
			if (out.checkError())
				throw new IOException(LanroTo.resString("lanroto.error.write_failed"));
		} catch (IOException e) {
		    parent.displayError(MessageFormat.format(
		            LanroTo.resString("jobsgenerator.error.write_problem"),
		            	jobFile, e.getLocalizedMessage()));
		} finally {
		    if (out != null) out.close();
		}
	}

    /**
     * Saves a single job to a job list file for execution.
     * Performs the same output operation as saving a full job list.
     * Throws exception if occurs, for the caller is in a better
     * position to decide what to do.
     * 
     * @param step	The Job to save 
     * @param jf	The file of the temporary job list
     * @throws IOException if saving fails
     */
    public static void saveStep(Job step, File jf)
    		throws IOException {
    	// Unlike save, a failure to open the file reaches the caller.
    	PrintWriter out = new PrintWriter(new FileOutputStream(jf));
			
    	//
    	// Only one job will go in this file for running
    	//
			
    	printHeader(out, 1);
    	printJob(out, step);
    	printFooter(out);
    	out.close();
    	if (out.checkError())
    		throw new IOException(LanroTo.resString("lanroto.error.write_failed"));
    }
    
    /**
     * Prints the header information for the list file.
     * 
     * @param out the PrintWriter to write to
     * @param numJobs the number of jobs to appear in the file
     * @throws IOException if an I/O error occurs
     */
    private static void printHeader(PrintWriter out, int numJobs)
    	throws IOException {
		out.println("// VirtualDub job list");
		out.println("// This is a program generated file -- " +
				"edit at your own risk.");
	    out.println("// Job file generated by " +
	            "LanroTo VirtualDub Job Manager");
		out.println("//");
		// Writes the job count, e.g. three jobs give "// $numjobs 3".
		out.println(new StringBuffer("// $numjobs ").
		        append(numJobs).toString());
		out.println("//");
    }
    
    /**
     * Prints a single Job's definition to the PrintWriter stream.
     * 
     * @param out the PrintWriter to write to
     * @param job the Job to write
     * @throws IOException if an I/O error occurs
     */
    private static void printJob(PrintWriter out, Job job)
    	throws IOException {

        String name = job.getJobName();
        String output = job.getOutputFileName();
        String settings = job.getJobSettings();
        String loadAudio = job.getLoadAudioFile();
        String saveWav = job.getSaveWavFile();
        String input;
        // An AviSynth job opens the fixed script lanroto.avs in the user's home directory instead
        // of its own input file.
        if (job.isAviSynth()) {
            input = new StringBuffer(String.valueOf(System.getProperty("user.home"))).
                append(System.getProperty("file.separator")).
                append("lanroto.avs").toString();
        } else {
            input = job.getInputFileName();
        }

	    // Replace backslashes with doubled backslashes
	    String backslashes = "\\\\\\\\";
	    // Paths go inside quoted script strings, so each backslash is doubled. The replacement
	    // literal holds four backslashes, which replaceAll turns into two, e.g. "C:\v\a.avi" is
	    // written as "C:\\v\\a.avi". The job name is not escaped.
	    Matcher match = backslash.matcher(input);
	    input = match.replaceAll(backslashes);
	    match = backslash.matcher(output);
	    output = match.replaceAll(backslashes);
	    match = backslash.matcher(loadAudio);
	    loadAudio = match.replaceAll(backslashes);
	    match = backslash.matcher(saveWav);
	    saveWav = match.replaceAll(backslashes);
	    
	    out.println(new StringBuffer("// $job \"").
	            append(name).append("\"").toString());
	    out.println(new StringBuffer("// $input \"").
	            append(input).append("\"").toString());
	    out.println(new StringBuffer("// $output \"").
	            append(output).append("\"").toString());
	    // Each job is written as not yet run, with zero start and end times.
	    out.println("// $state 0");
	    out.println("// $start_time 0 0");
	    out.println("// $end_time 0 0");
	    out.println("// $script");
	    out.println(new StringBuffer("VirtualDub.Open(\"").
	            append(input).append("\",0,0);").toString());
	    // print rather than println, so the settings text must end with its own line break or the
	    // next line joins its last line.
	    out.print(settings);
	    
	    // Add audio load
	    if (job.isLoadAudio()) {
		    // Run-with mode 2 uses the stream form. If the file format has no audio constant, no
		    // audio load is written at all.
		    if (job.getRunWith() == 2) {
		        String inputType = JobFileFilter.getAudioConstant
			    (JobFileFilter.calculateFileFormat(loadAudio));
		        if (inputType != null) {
		        	out.println("VirtualDub.RemoveInputStreams();");
			        out.println(new StringBuffer
			        	("VirtualDub.stream[0].SetSource(\"").append
			        	(loadAudio).append("\", ").append
			        	(inputType).append(");").toString());
			        out.println("VirtualDub.stream[0].SetMode(0);");
		        }
		    } else {
		        out.println(new StringBuffer
		        		("VirtualDub.audio.SetSource(\"").append
		        		(loadAudio).append("\");").toString());
		    }
		}
	    // With Wav saving on, the save target is the Wav file, already escaped above.
	    if (job.isSaveWav()) output=saveWav;
	    out.print("VirtualDub.");
	    // Check for ogm, mkv and wav, and default to avi
	    switch (job.getOutputFormat()) {
	    case 11:
	        out.print("SaveWAV(\"");
	        break;
	    case 1:
	        out.print("SaveOGM(\"");
	        break;
	    case 2:
	        out.print("SaveMKV(\"");
	        break;
	    default:
	        out.print("SaveAVI(\"");
	        break;
	    }
	    out.println(new StringBuffer(output).append("\");").toString());
	    out.println("VirtualDub.Close();");
	    out.println("// $endjob");
    }
    
    /**
     * Prints the tail of a job list to the stream.
     * 
     * @param out the PrintWriter to write to
     * @throws IOException if an I/O error occurs
     */
    private static void printFooter(PrintWriter out)
    	throws IOException {
    	// Ends the list. Both save and saveStep write header, jobs and this marker in that order.
    	out.println("// $done");
    }

    /**
     * Saves an empty job list to the specified file.
     * Throws an I/O exception if saving failed.
     * 
     * @param jf The job file
     * @throws IOException if an I/O error occurs
     */
    public static void saveEmpty(File jf) 
    		throws IOException {
		PrintWriter out = new PrintWriter(new FileOutputStream(jf));
		
		// The empty list has count 0 and no jobs, and its header wording differs from
		// printHeader's.
		out.println("// VirtualDub job list (Sylia script format)");
		out.println("// This is a program generated file -- " +
				"edit at your own risk.");
		out.println("//");
		out.println("// $numjobs 0");
		out.println("//");
		out.println();
		out.println("// $done");
		out.close();
	}
}
