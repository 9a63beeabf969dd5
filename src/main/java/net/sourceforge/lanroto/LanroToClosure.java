/*
 * Forwards a window-closing event to the given LanroTo's doExit, so closing the window runs its
 * exit handling.
 */
package net.sourceforge.lanroto;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Listens for Close-the-window commands.
 *
 */
final class LanroToClosure extends WindowAdapter
{
	final LanroTo lanroTo;

	LanroToClosure(LanroTo man)
	{
		lanroTo = man;
	}

	public void windowClosing(WindowEvent e)
	{
		lanroTo.doExit();
	}

}
