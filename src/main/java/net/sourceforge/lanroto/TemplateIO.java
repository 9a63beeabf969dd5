package net.sourceforge.lanroto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Handles creating, saving, and loading job templates
 * 
 */
public class TemplateIO {

	// Private static namespace for XML tags
	private static final Namespace ns = Namespace.getNamespace("lanroto","http://lanroto.sourceforge.net");
	// Private static string for attribute names
	private static final String value = "value";
	

	/** Handler to print error messages to */
	private MessageHandler parent = null;
	
	/** Create a template loader/saver and assign message log */
	public TemplateIO(MessageHandler parent) {
		this.parent = parent;
	}

	// Template loader methods 
	
	/** Main method call to load a job template from a file */
	public JobTemplate loadTemplate(File file) {
		JobTemplate jt = null;
		try {
			// Non-validating parser. The two features below stop it from fetching external general
			// and parameter entities.
			SAXBuilder builder = new SAXBuilder(false);
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(file);
			Element root = doc.getRootElement();
			
			// A standalone template checks its own format and version.
			jt = parseTemplate(root,true);
		} catch (NullPointerException e) {
			// Unable to parse the template file
			try {
				// A missing required element or attribute surfaces as a NullPointerException from
				// the unchecked getChild chains in parseTemplate. It is reported the same as a
				// parse failure. If getCanonicalPath itself fails, no message is shown.
				parent.displayError(MessageFormat.format(LanroTo.resString("templateio.error.template_read"),file.getCanonicalPath()));
				e.printStackTrace();
			} catch (IOException ex) {}
		} catch (JDOMException e) {
			// Unable to parse the template file
			try {
				parent.displayError(MessageFormat.format(LanroTo.resString("templateio.error.template_read"),file.getCanonicalPath()));
			} catch (IOException ex) {}
		} catch (IOException e) {
			// Unable to open the template file
			try {
				parent.displayError(MessageFormat.format(LanroTo.resString("templateio.error.template_read"),file.getCanonicalPath()));
				e.printStackTrace();
			} catch (IOException ex) {}
		}
		// Null on any failure, so callers must check the result.
		return jt;
	}
	
	/** Main method call to load a meta-template from a file */
	public MetaTemplate loadMetaTemplate(File file) {
		MetaTemplate mt = null;
		try {
			SAXBuilder builder = new SAXBuilder(false);
			// Do not resolve external entities
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(file);
			Element root = doc.getRootElement();
			// Check format and version
			String format = root.getAttributeValue("format");
			// A missing format or version attribute throws NullPointerException, which is caught
			// below. Versions compare as plain strings, so "0.10" sorts before "0.9". An equal
			// version with a different format gets the "newer" warning.
			if (!format.equals(LanroTo.metaTemplateFormat)) {
				// File format doesn't match, show version warning
				String version = root.getAttributeValue("version");
				
				// Check for newer/older version
				if (version.compareTo(LanroTo.version) >= 0) {
					// File is version newer or equal, warn user of possible problems
					parent.displayMessage(MessageFormat.format(LanroTo.resString("templateio.error.newer_version"),LanroTo.version, version));
				} else {
					// File is version older, warn user of possible problems
					parent.displayMessage(MessageFormat.format(LanroTo.resString("templateio.error.older_version"),version,LanroTo.version));
				}
			}
		
			// Only the outer meta-template's format is checked. Its child templates are parsed
			// without their own version warning.
			mt = new MetaTemplate();
			Iterator iter = root.getChildren("template", ns).iterator();
			while (iter.hasNext()) {
				mt.addTemplate(parseTemplate((Element) iter.next(),false));
			}
		} catch (NullPointerException e) {
			// Unable to parse the template file
			try {
				parent.displayError(MessageFormat.format(LanroTo.resString("templateio.error.template_read"),file.getCanonicalPath()));
				e.printStackTrace();
			} catch (IOException ex) {}
		} catch (JDOMException e) {
			// Unable to parse the template file
			try {
				parent.displayError(MessageFormat.format(LanroTo.resString("templateio.error.template_read"),file.getCanonicalPath()));
			} catch (IOException ex) {}
		} catch (IOException e) {
			// Unable to open the template file
			try {
				parent.displayError(MessageFormat.format(LanroTo.resString("templateio.error.template_read"),file.getCanonicalPath()));
				e.printStackTrace();
			} catch (IOException ex) {}
		}
		return mt;
	}
	
	/** Parse the elements of the template to get the job information */
	private JobTemplate parseTemplate(Element root, boolean showVersionWarn)
			throws JDOMException, NullPointerException {
		// Unlike the lookups for optional elements, required elements are read without null
		// checks, so a missing one throws NullPointerException and aborts the whole template.
		JobTemplate jt = null;
		// Check format and version
		if (showVersionWarn) {
			String format = root.getAttributeValue("format");
			if (!format.equals(LanroTo.templateFormat)) {
				// File format doesn't match, show version warning
				String version = root.getAttributeValue("version");
				
				// Check for newer/older version
				if (version.compareTo(LanroTo.version) >= 0) {
					// File is version newer or equal, warn user of possible problems
					parent.displayMessage(MessageFormat.format(LanroTo.resString("templateio.error.newer_version"),LanroTo.version, version));
				} else {
					// File is version older, warn user of possible problems
					parent.displayMessage(MessageFormat.format(LanroTo.resString("templateio.error.older_version"),version,LanroTo.version));
				}
			}
		}
		
		// Build the template from the parsed elements
		jt = new JobTemplate();
		// Extract the template name
		String name = root.getAttributeValue("name");
		if (name != null)
			jt.setName(name);
		// Bulk type codes are 1 selection, 2 wildcard, 3 number and 0 none, tried in that order,
		// and the first child present wins. These codes must match the switch in exportTemplate.
		Element bulk = root.getChild("bulk", ns);
		Element bulkType = bulk.getChild("selection", ns);
		if (bulkType != null) {
			jt.setBulkType(1);
			List files = new ArrayList();
			// A file element without a value attribute adds a null entry to the list.
			Iterator itr = bulkType.getChildren("file",ns).iterator();
			while (itr.hasNext())
				files.add(((Element) itr.next()).getAttributeValue(value));
			jt.setBulkSelectionFiles(files);
		} else {
			bulkType = bulk.getChild("wildcard",ns);
			if (bulkType != null) {
				jt.setBulkType(2);
			} else {
				bulkType = bulk.getChild("number",ns);
				if (bulkType != null) {
					jt.setBulkType(3);
					Attribute attr = bulkType.getAttribute("start");
					// A non-numeric value throws DataConversionException, which is a
					// JDOMException. A missing attribute throws NullPointerException.
					jt.setBulkNumStart(attr.getIntValue());
					attr = bulkType.getAttribute("end");
					jt.setBulkNumEnd(attr.getIntValue());
					attr = bulkType.getAttribute("zeroPad");
					jt.setBulkNumZeroPad(attr.getBooleanValue());
				} else {
					jt.setBulkType(0);				
				}
			}
		}
		
		// The jobs element is required, even when it is empty.
		Iterator itr = root.getChild("jobs",ns).getChildren("job",ns).iterator();
		while (itr.hasNext()) {
			Element cur = (Element) itr.next();
			Job j = new Job();
			// The name, input, output and deleteInput elements are required for every job.
			j.setJobName(cur.getChild("name",ns).getAttributeValue(value));
			j.setInputFileName(cur.getChild("input",ns).getAttributeValue(value));
			j.setOutputFileName(cur.getChild("output",ns).getAttributeValue(value));
			// set output format
			if (j.getOutputFileName().length() > 0) {
				// The output format is derived from the file extension only when an output name is
				// given.
				j.setOutputFormat(JobFileFilter.calculateFileFormat(j.getOutputFileName()));
			}
			j.setDeleteInput(cur.getChild("deleteInput",ns).getAttribute(value).getBooleanValue());
			Element temp = cur.getChild("command",ns);
			// A command element marks a run-command job. Without it, the script and runWith
			// elements are required.
			if (temp != null) {
				j.setRunCommand(temp.getAttributeValue(value));
			} else {
				j.setJobSettings(cur.getChild("script",ns).getText());
				j.setRunWith(cur.getChild("runWith",ns).getAttribute(value).getIntValue());
				temp = cur.getChild("audio-in",ns);
				if (temp != null) {
					j.setLoadAudio(true);
					j.setLoadAudioFile(temp.getAttributeValue(value));
				}
				temp = cur.getChild("audio-out",ns);
				if (temp != null) {
					// The presence of audio-out replaces the format derived from the output name
					// with 11.
					j.setOutputFormat(11);
					j.setSaveWavFile(temp.getAttributeValue(value));
				}
				temp = cur.getChild("avisynth",ns);
				if (temp != null) {
					j.setAviSynthScript(temp.getText());
				}
			}
			jt.addJob(j);
		}
		
		return jt;
	}
	
	// Template writer methods
	
	/** Main method call to save a job template; false when it could not be written */
	public boolean saveTemplate(JobTemplate jt, File file){
		Document doc = new Document(exportTemplate(jt));
		PrintWriter out = null;
		try {
			// The file is truncated on open, so a failed write leaves a partial or empty file. It
			// is written in the encoding that its XML declaration names.
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1")));
			Format format = Format.getPrettyFormat();
			format.setEncoding("ISO-8859-1");
			XMLOutputter fmt = new XMLOutputter(format);
			fmt.output(doc,out);
			out.close();
			// PrintWriter keeps write errors, such as a full disk, to itself until asked.
			if (out.checkError())
				throw new IOException(LanroTo.resString("lanroto.error.write_failed"));
			return true;
		} catch (IOException e) {
			// Unable to write the template file
			try {
				if (out != null)
					out.close();
				// If getCanonicalPath fails, the IOException is dropped and no message is shown.
				parent.displayError(MessageFormat.format(LanroTo.resString("templateio.error.template_write"),file.getCanonicalPath(),e.getLocalizedMessage()));
			} catch (IOException ex) {}
		}
		return false;
	}
	/** Main method call to save a meta-template; false when it could not be written */
	public boolean saveMetaTemplate(MetaTemplate mt, File file){
		Element root = new Element("meta-template",ns);
		// loadMetaTemplate compares this format attribute against LanroTo.metaTemplateFormat.
		root.setAttribute("format",LanroTo.metaTemplateFormat);
		root.setAttribute("version",LanroTo.version);
		ArrayList rootChildren = new ArrayList(mt.numTemplates());
		Iterator iter = mt.getTemplateList().iterator();
		while (iter.hasNext()) {
			// Each child keeps its own format and version attributes, but these are not checked
			// when a meta-template is loaded.
			rootChildren.add(exportTemplate((JobTemplate) iter.next()));
		}
		root.setContent(rootChildren);
		
		Document doc = new Document(root);
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1")));
			Format format = Format.getPrettyFormat();
			format.setEncoding("ISO-8859-1");
			XMLOutputter fmt = new XMLOutputter(format);
			fmt.output(doc,out);
			out.close();
			if (out.checkError())
				throw new IOException(LanroTo.resString("lanroto.error.write_failed"));
			return true;
		} catch (IOException e) {
			// Unable to write the template file
			try {
				if (out != null)
					out.close();
				parent.displayError(MessageFormat.format(LanroTo.resString("templateio.error.metatemplate_write"),file.getCanonicalPath(),e.getLocalizedMessage()));
			} catch (IOException ex) {}
		}
		return false;
	}
	
	/** Builds an xml element from the a template */
	private Element exportTemplate(JobTemplate jt) {
		// Build root element
		Element root = new Element("template",ns);
		root.setAttribute("name",jt.getName());
		root.setAttribute("format",LanroTo.templateFormat);
		root.setAttribute("version",LanroTo.version);

		// Build the child elements for the template
		ArrayList rootChildren = new ArrayList(2);
		
		// Build the bulk element 
		Element e = new Element("bulk",ns);
		ArrayList bulkChildren = new ArrayList(1);
		// Must match the bulk codes read in parseTemplate. Any other value writes an empty bulk
		// element, which loads back as type 0.
		switch (jt.getBulkType()) {
		case 1:
			ArrayList files = new ArrayList(jt.getBulkSelectionFiles().size());
			Iterator itr = jt.getBulkSelectionFiles().iterator();
			while (itr.hasNext())
				files.add(new Element("file",ns).setAttribute(value,(String) itr.next()));
			bulkChildren.add(new Element("selection",ns).setContent(files));
			break;
		case 2:
			bulkChildren.add(new Element("wildcard",ns));
			break;
		case 3:
			bulkChildren.add(new Element("number",ns)
					.setAttribute("start",String.valueOf(jt.getBulkNumStart()))
					.setAttribute("end",String.valueOf(jt.getBulkNumEnd()))
					.setAttribute("zeroPad",String.valueOf(jt.isBulkNumZeroPad())));
			break;
		default:
			break;
		}
		e.setContent(bulkChildren);
		rootChildren.add(e);

		// Build the jobs element
		e = new Element("jobs",ns);
		ArrayList jobChildren = new ArrayList(jt.getJobList().size());
		Iterator itr = jt.getJobList().iterator();
		while (itr.hasNext())
			jobChildren.add(job2Child((Job) itr.next()));
		e.setContent(jobChildren);
		rootChildren.add(e);
		
		// Add all children to root and return
		root.setContent(rootChildren);
		return root;				
	}
	/** Converts a job to an xml element */
	private Element job2Child(Job job) {
		Element e = new Element("job",ns);
		ArrayList children = new ArrayList(8);
		children.add(new Element("name",ns).setAttribute(value,job.getJobName()));
		children.add(new Element("input",ns).setAttribute(value,job.getInputFileName()));
		children.add(new Element("output",ns).setAttribute(value,job.getOutputFileName()));
		children.add(new Element("deleteInput",ns).setAttribute(value,Boolean.toString(job.isDeleteInput())));
		// This mirrors parseTemplate. A command job writes no script or runWith, and loading
		// relies on the presence of command to tell the two apart.
		if (job.isRunCommand()) {
			children.add(new Element("command",ns).setAttribute(value,job.getRunCommand()));
		} else {
			// The script is stored as element text and is read back with getText.
			children.add(new Element("script",ns).addContent(job.getJobSettings()));
			children.add(new Element("runWith",ns).setAttribute(value,String.valueOf(job.getRunWith())));
			if (job.isLoadAudio())
				children.add(new Element("audio-in",ns).setAttribute(value,job.getLoadAudioFile()));
			// On load, the presence of audio-out sets the output format rather than a separate
			// save flag.
			if (job.isSaveWav())
				children.add(new Element("audio-out",ns).setAttribute(value,job.getSaveWavFile()));
			if (job.isAviSynth())
				children.add(new Element("avisynth",ns).addContent(job.getAviSynthScript()));
		}
		e.setContent(children);
		return e;
	}

}
