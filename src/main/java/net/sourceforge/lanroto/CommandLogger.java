package net.sourceforge.lanroto;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintWriter;
import java.net.URLDecoder;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 
 * Class that encapsulates the "Logging" frame for the LanroTo GUI.
 * 
 */
public class CommandLogger extends JFrame
{

	/**
	 * Created in the directory holding the LanroTo classes or jar, and overwritten on each run.
	 */
	public static final String LogFileName = "runcmdlog.txt";

	// the refresh-rate of the Input Display (in milliseconds)
	// smaller numbers will update it faster, but may grind the GUI (and user might miss txt)
	// larger numbers will slow it down, but output will come in chunks.
	private static final int DISPLAY_UPDATE_DELAY = 500;

	/**
	 * Used both as the pipe's writer buffer and as the most characters one display refresh takes.
	 */
	private static final int BUFFER_SIZE = 10240;

	private JFrame parent;

	// widgets specific to the display.
	private JTextArea consoleText;
	private JScrollBar verticalScroll;

	private StreamListener outPipe;
	private StreamListener errorPipe;
	private Thread outThread;
	private Thread errorThread;
	private DisplayListener display;
	private Thread displayThread;

	private PrintWriter outputFile;
	private PrintWriter outputDisplay;

	// Lets us hide the console.
	private boolean showConsole = true;

	private boolean initialized;	// whether initialize() has been called

	public CommandLogger(JFrame p, boolean showConsole)
	{
		this.showConsole = showConsole;
		initialized = false;

		parent = p;

		outPipe = new StreamListener();
		errorPipe = new StreamListener();
	}

	/**
	 * Finish initializing the CommandLogger on first use.
	 */
	private void initialize()
	{
		// Runs once, on the first logged command, so no window or log file appears until something
		// is executed.
		if (!initialized)
		{
			if (showConsole)
			{
				// Initialize GUI
				setupGUI();

				// Set up connections for displaying
				PipedWriter pipe = new PipedWriter();
				display = new DisplayListener();
				display.connect(pipe);

				// Output lines go through a pipe to the display thread so the stream reader
				// threads never touch Swing components directly. Each line is flushed into the pipe.
				outputDisplay = new PrintWriter(new BufferedWriter(pipe, BUFFER_SIZE), true);

				displayThread = new Thread(display, "Display Listener");
				displayThread.start();
			}

			try
			{
				// Get the directory that holds the LanroTo classes or jar; the log file goes there.
				Class c = LanroTo.class;
				
				// The code source location is URL-encoded, so it is decoded as UTF-8 before becoming
				// a path; paths with spaces would otherwise not resolve, and a '+' stays a plus sign.
				File lanrotoDir = new File(URLDecoder.decode(
					c.getProtectionDomain().getCodeSource().getLocation().getFile().replaceAll("\\+", "%2B"),
					"UTF-8"));
	
				// When running from a jar the location is the jar file itself, so its parent
				// directory is used.
				if (lanrotoDir.getPath().endsWith(".jar"))	   //$NON-NLS-1$
					lanrotoDir = lanrotoDir.getParentFile();

				// Each line is flushed, so the file holds the output while the program runs.
				outputFile = new PrintWriter(new BufferedWriter(
				    new FileWriter(new File(lanrotoDir, LogFileName))), true);
			}
			catch (IOException e)
			{	// If we can't log to the file, just continue.
			}
			
			initialized = true;
		}
	}

	/**
	 * Set up GUI stuff here.
	 */
	private void setupGUI()
	{
		setTitle(LanroTo.resString("CommandLogger.FrameTitle"));	   //$NON-NLS-1$
		if (LanroTo.windowIcon != null)
			setIconImage(LanroTo.windowIcon);
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				hideWindow();
			}
		});

		Container cp = getContentPane();
		cp.setLayout(new BorderLayout(5, 5));

		consoleText = new JTextArea();
		consoleText.setBackground(Color.black);
		consoleText.setForeground(Color.lightGray);
		consoleText.setFont(new Font("Monospaced", Font.BOLD, 12)); //$NON-NLS-1$
		consoleText.setRows(20);
		consoleText.setColumns(80);

		JScrollPane scroll = new JScrollPane(consoleText);
		verticalScroll = scroll.getVerticalScrollBar();

		cp.add(scroll, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		JButton closeButton = new JButton(LanroTo.resString("CommandLogger.CloseWindowButton"));	   //$NON-NLS-1$
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				hideWindow();
			}
		});
		buttonPanel.add(closeButton);

		cp.add(buttonPanel, BorderLayout.SOUTH);

		pack();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	private void logLine(String text)
	{
		if (outputFile != null)
			outputFile.println(text);
		if (showConsole)
		{
			// Both stream listener threads write here, so the writer is locked to keep their lines
			// from interleaving mid-line.
			synchronized (outputDisplay)
			{
				outputDisplay.println(text);
			}
		}
	}

	/**
	 * Appends the text to the console and scrolls to the bottom.
	 * Called by the DisplayListener.
	 */
	public void displayString(final String text)
	{
		// The DisplayListener's thread calls this, so the console is changed on the event thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				consoleText.append(text);

				verticalScroll.setValue(verticalScroll.getMaximum());
			}
		});
	}

	/**
	 * Start logging of the command to be run.
	 */
	public void logCommand(JobProcess job, Process proc)
	{
		initialize();
		
		logLine(new StringBuffer("*** ")	   //$NON-NLS-1$
		    .append(LanroTo.resString("CommandLogger.ExecutingMessage"))	   //$NON-NLS-1$
		    .append(' ').append(job.getJobName()).append(" ***").toString());	   //$NON-NLS-1$
		logLine(new StringBuffer("*** ").append(job.getRunCommand())	   //$NON-NLS-1$
		    .append(" ***").toString());	   //$NON-NLS-1$

		outPipe.setStream(new BufferedReader(new InputStreamReader(proc.getInputStream())));
		errorPipe.setStream(new BufferedReader(
		    new InputStreamReader(proc.getErrorStream())));

		outThread = new Thread(outPipe, "Stdout Logger");
		outThread.start();
		errorThread = new Thread(errorPipe, "Stderr Logger");
		errorThread.start();
	}

	/**
	 * Hides the window.
	 */
	final void hideWindow()
	{
		// if running, stop display
		if (showConsole)
		{
			// Cleared first so logLine stops writing to the display writer that is closed just
			// below.
			showConsole = false;

			display.stopLog();
			displayThread.interrupt();
			synchronized (outputDisplay)
			{
				outputDisplay.close();
			}
		}

		setVisible(false);
	}

	/**
	 * Stop logging, once the readers have logged every line of the command's output: they reach
	 * its end when the process has exited.
	 */
	public void stopLogging()
	{
		try
		{
			if (outThread != null)
				outThread.join();
			if (errorThread != null)
				errorThread.join();
		}
		catch (InterruptedException e)
		{
			// stop at once
		}
		outPipe.stopLog();
		errorPipe.stopLog();
	}

	/**
	 * Stop things and shutdown. Call before quiting.
	 */
	public void shutdownLogger()
	{
		stopLogging();

		if (outputFile != null)
		{
			outputFile.close();
		}

		// The console exists only once a command has been logged.
		if (showConsole && initialized)
		{
			display.stopLog();
			displayThread.interrupt();
			synchronized (outputDisplay)
			{
				outputDisplay.close();
			}
		}
	}

	/**
	 * Reads lines from the given stream and logs them until EOF or until stopped.
	 */
	private class StreamListener implements Runnable
	{
		private BufferedReader stream;

		StreamListener()
		{
		}

		/**
		 * Starts true and is set false only when run begins, so stopLog called before a thread
		 * starts has no lasting effect.
		 */
		private boolean stopLog = true;

		/** Set the stream to be read. */
		public void setStream(BufferedReader stream)
		{
			this.stream = stream;
		}

		/**
		 * Tell the thread to stop.
		 */
		public void stopLog()
		{
			stopLog = true;
		}

		/**
		 * The infinite-length listener.
		 */
		public void run()
		{
			String text;
			stopLog = false;

			try
			{
				// The stop flag is checked only between lines, so a blocked readLine still waits
				// for the next line or end of stream.
				while (!stopLog && (text = stream.readLine()) != null)
				{
					logLine(text);
				}
			}
			catch (IOException ioe)
			{ // if there's an error, quit.
			}
			finally
			{
				try
				{
					stream.close();
				}
				catch (IOException e2)
				{
					// pass
				}
			}

			stopLog = true;
		}
	}

	/**
	 * Outputs to the proper place.
	 */
	private class DisplayListener implements Runnable
	{
		DisplayListener()
		{
		}

		private Boolean stopLog = Boolean.TRUE;
		private PipedReader input;
		private StringBuffer buffer;

		/**
		 * Sets up the input from the given pipe.
		 */
		public void connect(PipedWriter source)
		{
			try
			{
				input = new PipedReader(source);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Tell the thread to stop.
		 */
		public void stopLog()
		{
			synchronized (stopLog)
			{
				stopLog = Boolean.TRUE;
			}
		}

		/**
		 * Tells whether the pipe holds text. An empty pipe whose last writer thread has ended
		 * throws "Write end dead"; that only means no text yet, as the next command writes again.
		 */
		private boolean pipeReady()
		{
			try
			{
				return input.ready();
			}
			catch (IOException e)
			{
				return false;
			}
		}

		/**
		 * The infinite-length listener.
		 */
		public void run()
		{
			if (input == null)
				return;

			char ch = 0;

			buffer = new StringBuffer(BUFFER_SIZE);

			try
			{
				synchronized (stopLog)
				{
					stopLog = Boolean.FALSE;
				}

				// A char cast of -1 is never equal to -1, so this loop ends only through stopLog
				// or an interrupt, and the inner loop ends on ready() or a full buffer.
				while (ch != -1 && stopLog == Boolean.FALSE)
				{
					buffer.delete(0, buffer.length());

					while (pipeReady() && buffer.length() < buffer.capacity()
					    && (ch = (char) input.read()) != -1)
					{
						buffer.append(ch);
					}

					// now would be the right time to refresh the display.
					displayString(buffer.toString());

					// Waiting between refreshes batches output into chunks, every 500
					// milliseconds.
					if (ch != -1)
						Thread.sleep(DISPLAY_UPDATE_DELAY);
				}
			}
			catch (IOException ioe)
			{ // silently ignore errors
			}
			catch (InterruptedException e)
			{
				// Pass
			}
			finally
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					// pass
				}
			}
		}
	}
}
