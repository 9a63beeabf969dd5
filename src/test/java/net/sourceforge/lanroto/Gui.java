package net.sourceforge.lanroto;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * Test helper: actions go to the event thread, where modal dialogs may block, and the test
 * thread waits (bounded) for what they show.
 */
final class Gui {
	/**
	 * This is the bound of every wait, in milliseconds (30 s).
	 */
	static final long TIMEOUT = 30000;

	/** Points user.home at a new folder, so lanroto.cfg and lanroto.avs stay out of the real one. */
	static File newHome() throws IOException {
		File home = Files.createTempDirectory("lanroto-home").toFile();
		// This must run before LanroTo is made, as start does. The property stays set for the rest
		// of the JVM.
		System.setProperty("user.home", home.getPath());
		return home;
	}

	static LanroTo start() throws Exception {
		newHome();
		LanroTo[] app = new LanroTo[1];
		// LanroTo is built on the event thread. The one-slot array carries it out of the lambda.
		SwingUtilities.invokeAndWait(() -> app[0] = new LanroTo());
		return app[0];
	}

	/** Closes every window the test left. */
	static void closeAll() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/**
	 * invokeLater, not invokeAndWait, so a modal dialog the action opens doesn't block the test
	 * thread.
	 */
	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static void click(AbstractButton b) {
		// A press time of 0 keeps doClick from sleeping on the event thread.
		later(() -> b.doClick(0));
	}

	static void type(JTextComponent field, String text) {
		later(() -> field.setText(text));
	}

	/** Waits until the condition, read on the event thread, holds. */
	static void until(String what, BooleanSupplier ok) {
		long end = System.currentTimeMillis() + TIMEOUT;
		// The condition is polled every 20 ms. A modal dialog keeps the event thread running
		// events, so the poll still gets an answer.
		while (!onEventThread(ok)) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				fail("interrupted");
			}
		}
	}

	private static boolean onEventThread(BooleanSupplier ok) {
		boolean[] result = new boolean[1];
		try {
			SwingUtilities.invokeAndWait(() -> result[0] = ok.getAsBoolean());
		} catch (InvocationTargetException e) {
			// An exception from the condition fails the test with its own cause.
			throw new AssertionError(e.getCause());
		} catch (InterruptedException e) {
			fail("interrupted");
		}
		return result[0];
	}

	/** Every component of the type in the container's tree, shown or not (as on a hidden tab). */
	static <T> List<T> all(Container root, Class<T> type) {
		// Hidden components are included, such as the contents of a tab that isn't selected.
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		return found;
	}

	private static <T> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, type, found);
	}

	/** Waits for a showing component of the type, in any window, that passes the test. */
	static <T> T find(Class<T> type, Predicate<T> test) {
		List<T> hit = new ArrayList<T>();
		until(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				for (T t : all(w, type))
					if (((Component) t).isShowing() && test.test(t)) {
						hit.add(t);
						return true;
					}
			return false;
		});
		// until returns only after the match was added, so exactly one entry is here.
		return hit.get(0);
	}

	static <T extends Window> T window(Class<T> type, String titlePart) {
		return find(type, w -> title(w).contains(titlePart));
	}

	static String title(Window w) {
		// Any window that isn't a JFrame is taken as a Dialog. Other window types throw
		// ClassCastException.
		return w instanceof JFrame ? ((JFrame) w).getTitle() : ((java.awt.Dialog) w).getTitle();
	}

	static AbstractButton button(Container root, String text) {
		// The text must match exactly. The first button in tree order wins.
		for (AbstractButton b : all(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** The text field a label names. */
	static JTextComponent field(Container root, String label) {
		for (JLabel l : all(root, JLabel.class))
			if (label.equals(l.getText()))
				return (JTextComponent) l.getLabelFor();
		throw new AssertionError("no field " + label);
	}

	/** Clicks the item at the end of a path of menus, such as Options > Themes > Metal. */
	static void menu(JFrame frame, String... path) {
		MenuElement menu = frame.getJMenuBar();
		for (String label : path) {
			MenuElement next = null;
			// A menu's own sub-element is its popup, whose sub-elements are the items, so the
			// popup is opened up here. The last match wins.
			for (MenuElement e : menu.getSubElements())
				for (MenuElement item : e instanceof JPopupMenu ? e.getSubElements() : new MenuElement[] {e})
					if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(label))
						next = item;
			if (next == null)
				throw new AssertionError("no menu item " + label);
			menu = next;
		}
		click((JMenuItem) menu);
	}

	/** Waits for a message or question, answers it with the option value, and returns its text. */
	static String answer(int value) {
		// A pane not answered yet still holds UNINITIALIZED_VALUE, so a pane that was answered but
		// is still closing is skipped.
		JOptionPane pane = find(JOptionPane.class, p -> p.getValue() == JOptionPane.UNINITIALIZED_VALUE);
		String message = String.valueOf(pane.getMessage());
		// Setting the value closes the option dialog. An Integer matches what the show... methods
		// return.
		later(() -> pane.setValue(Integer.valueOf(value)));
		// Waiting for the close keeps the next find from hitting the same pane.
		until("the message to close", () -> !pane.isShowing());
		return message;
	}

	static String ok() {
		return answer(JOptionPane.OK_OPTION);
	}

	/** Approves the open or save chooser with the files. */
	static void choose(File... files) {
		JFileChooser chooser = find(JFileChooser.class, c -> true);
		later(() -> {
			// A chooser with multi-selection gets all the files, any other gets only the first. At
			// least one file must be given.
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			chooser.approveSelection();
		});
		until("the chooser to close", () -> !chooser.isShowing());
	}

	/** Every text a window shows: labels, buttons, menus, tabs and titled borders. */
	static List<String> texts(Window w) {
		List<String> texts = new ArrayList<String>();
		texts.add(title(w));
		for (JComponent c : all(w, JComponent.class)) {
			if (c instanceof JLabel)
				texts.add(((JLabel) c).getText());
			if (c instanceof AbstractButton)
				texts.add(((AbstractButton) c).getText());
			if (c instanceof JMenu)
				for (Component item : ((JMenu) c).getMenuComponents())
					if (item instanceof JMenuItem)
						texts.add(((JMenuItem) item).getText());
			if (c instanceof JTabbedPane)
				for (int i = 0; i < ((JTabbedPane) c).getTabCount(); i++)
					texts.add(((JTabbedPane) c).getTitleAt(i));
			Border b = c.getBorder();
			// Only the outside of a compound border is checked for a title.
			if (b instanceof CompoundBorder)
				b = ((CompoundBorder) b).getOutsideBorder();
			if (b instanceof TitledBorder)
				texts.add(((TitledBorder) b).getTitle());
		}
		return texts;
	}

	/** Fails on a "!key!" text, the sign of a key missing from the strings file. */
	static void assertLabelled(Window w) {
		for (String text : texts(w))
			if (text != null && text.matches("(?s).*![\\w.\\-]+!.*"))
				fail("missing string in " + title(w) + ": " + text);
	}

	static String read(File f) throws IOException {
		// ISO-8859-1 maps each byte to one char, so read and write give back the same bytes.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	static File write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/** A message handler that keeps what it is given. */
	static MessageHandler recorder(List<String> messages) {
		return new MessageHandler() {
			public void displayError(String msg) {
				messages.add(msg);
			}

			public void displayMessage(String msg) {
				messages.add(msg);
			}
		};
	}

	/** A job of the kind JobEditDialog makes for VirtualDub. */
	static Job job(String name, String input, String output) {
		Job job = new Job();
		job.setJobName(name);
		job.setInputFileName(input);
		job.setOutputFileName(output);
		// The settings text makes isSettingsLoaded true.
		job.setJobSettings("VirtualDub.audio.SetMode(0);\n");
		job.setRunWith(0);
		return job;
	}
}
