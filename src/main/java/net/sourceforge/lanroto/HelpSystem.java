package net.sourceforge.lanroto;

import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * The help window, showing the HTML pages under resources/help.
 */
public class HelpSystem extends JFrame implements HyperlinkListener {

	/** Folder of the help pages, next to this class */
	private static final String HELP_DIR = "resources/help/";

	private LanroTo parent;
	private JEditorPane page;

	/** Create the (hidden) help window */
	public HelpSystem(LanroTo parentWindow) {
		super(LanroTo.resString("helpsystem.title"));
		parent = parentWindow;
		if (LanroTo.windowIcon != null)
			setIconImage(LanroTo.windowIcon);
		page = new JEditorPane();
		page.setEditable(false);
		page.addHyperlinkListener(this);
		JScrollPane scroll = new JScrollPane(page);
		scroll.setPreferredSize(new Dimension(600, 450));
		getContentPane().add(scroll);
		pack();
		setLocationRelativeTo(parent);
	}

	/** Shows the named help page and brings the window up */
	public void loadPage(String name) {
		// The name is resolved relative to this class's package, so "index.html" means
		// resources/help/index.html next to the class file. The result is null when it is missing.
		URL url = getClass().getResource(HELP_DIR + name);
		showPage(url, name);
		setVisible(true);
		toFront();
	}

	private void showPage(URL url, String name) {
		try {
			// A missing page takes the same error path as a page that fails to load, with the
			// looked-up path as the message.
			if (url == null)
				throw new IOException(HELP_DIR + name);
			page.setPage(url);
		} catch (IOException e) {
			parent.displayError(MessageFormat.format(LanroTo.resString("helpsystem.error.page_missing"), name, e.getLocalizedMessage()));
		}
	}

	/** Follows a link between help pages */
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only clicks follow a link; entering and leaving links are ignored. The link's
		// description names the page in any error.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
			showPage(e.getURL(), e.getDescription());
	}

	/** Applies the current look and feel to the window */
	public void updateUI() {
		// This restyles every component of the window, including the page and its scroll pane.
		SwingUtilities.updateComponentTreeUI(this);
	}
}
