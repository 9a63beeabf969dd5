package net.sourceforge.lanroto;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens for Close-the-window commands on the job dialog.
 *
 */
final class JobEditDialogClosure extends WindowAdapter
{
	final JobEditDialog dialog;

	JobEditDialogClosure(JobEditDialog edit)
	{
		dialog = edit;
	}

	/**
	 * The window's close box acts the same as the dialog's cancel.
	 */
	public void windowClosing(WindowEvent e)
	{
		dialog.cancel();
	}

}
