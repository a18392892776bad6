/*
 * Runs GarmeVo.main end to end on its own thread named "GarmeVo", answers its Swing dialogs from
 * the test thread, then checks the CSV it writes into a temporary directory. A security manager
 * installed once for the class turns System.exit in that thread into a SecurityException. start
 * stores that exception in ended, and exited reads it after joining. answer must follow start, and
 * each call handles exactly one dialog. exited comes last. The final test calls shuffleActCol
 * directly after setting the Global sizes.
 */
package garmevo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs GarmeVo.main as a user would, answering its dialogs; needs a display (xvfb-run).
 */
class GarmeVoTest
{
	static
	{
		// System.exit in the program's thread becomes an exception, so a test sees the program end.
		System.setSecurityManager(new SecurityManager()
		{
			// Leaving this empty grants every other permission, so the manager changes only exit
			// behaviour.
			@Override
			public void checkPermission(Permission perm)
			{
			}

			@Override
			public void checkExit(int status)
			{
				// Only an exit from the program thread is refused, with a message such as "exit
				// 0". An exit from any other thread passes the check.
				if (Thread.currentThread().getName().equals("GarmeVo"))
					throw new SecurityException("exit " + status);
			}
		});
	}

	@TempDir
	Path dir;

	private Thread program;
	private Throwable ended;

	private void start()
	{
		ended = null;
		program = new Thread(() ->
		{
			try
			{
				GarmeVo.main(new String[0]);
			}
			catch (Throwable t)
			{
				ended = t;
			}
		}, "GarmeVo");
		program.start();
	}

	/**
	 * Waits for the next dialog, types text into its field when it has one, presses OK (or
	 * Cancel) and returns the dialog's message.
	 */
	private Object answer(String text, boolean ok) throws Exception
	{
		// If no showing dialog appears within 10 seconds, the loop ends and the AssertionError
		// below fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				if (!(w instanceof JDialog) || !w.isShowing())
					continue;
				List<Component> all = new ArrayList<>();
				collect(w, all);
				// The button is found by its look-and-feel text, so the match depends on the
				// UIManager defaults.
				String label = UIManager.getString(ok ? "OptionPane.okButtonText" : "OptionPane.cancelButtonText");
				Object[] message = new Object[1];
				// Components are read and clicked on the event thread. The one-element array
				// carries the message out of the lambda.
				SwingUtilities.invokeAndWait(() ->
				{
					for (Component c : all)
					{
						if (c instanceof JOptionPane)
							message[0] = ((JOptionPane) c).getMessage();
						// A null text leaves any field untouched, which suits plain message
						// dialogs.
						if (c instanceof JTextField && text != null)
							((JTextField) c).setText(text);
					}
					for (Component c : all)
						if (c instanceof AbstractButton && label.equals(((AbstractButton) c).getText()))
							((AbstractButton) c).doClick();
				});
				// Waiting for the dialog to close stops the next call from finding and answering
				// the same dialog again.
				while (w.isShowing())
					Thread.sleep(20);
				return message[0];
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog showed");
	}

	/**
	 * Depth-first walk that adds every descendant, not just direct children.
	 */
	private static void collect(Container c, List<Component> all)
	{
		for (Component child : c.getComponents())
		{
			all.add(child);
			if (child instanceof Container)
				collect((Container) child, all);
		}
	}

	/** Waits for main to end and tells whether it ended through System.exit. */
	private boolean exited() throws Exception
	{
		// ended is safe to read after join returns with the thread finished.
		program.join(20000);
		assertFalse(program.isAlive(), "program still running");
		// A SecurityException means System.exit was called. Any other throwable fails assertNull.
		if (ended instanceof SecurityException)
			return true;
		assertNull(ended);
		return false;
	}

	private Path csv(String name, String text) throws Exception
	{
		// For example, "train" becomes dir/train.csv. The dialog is given the path without an
		// extension.
		return Files.writeString(dir.resolve(name + ".csv"), text);
	}

	@Test
	void writesOriginalAndRandomModels() throws Exception
	{
		csv("train", "logP,MR,pIC50\n2.38,0.44,4.609\n6.26,-4.34,16.682\n0.13,3.37,-0.468\n"
			+ "9.96,-0.3,21.799\n8.36,-0.24,17.473\n6.35,3.68,11.422\n5.23,2.41,10.083\n"
			+ "7.58,0.91,15.385\n3.01,-4.69,10.116\n7.19,3.79,12.639\n7.14,4.21,11.756\n4.45,4.36,8.822\n");
		start();
		answer(dir.resolve("train").toString(), true);
		// Asks for three random models, which are checked as rows "Random 1" to "Random 3".
		answer("3", true);
		assertFalse(exited());

		List<String> lines = Files.readAllLines(dir.resolve("train_YrandomResult.csv"));
		assertEquals("Model,R,R^2,Q^2", lines.get(0));
		assertEquals("Original,0.993,0.986,0.9769", lines.get(1));
		double sumR2 = 0;
		for (int s = 1; s <= 3; s++)
		{
			String[] v = lines.get(1 + s).split(",");
			assertEquals("Random " + s, v[0]);
			// In each random row, R must equal the square root of R^2 to within 1e-3.
			assertEquals(Math.sqrt(Double.parseDouble(v[2])), Double.parseDouble(v[1]), 1e-3);
			sumR2 += Double.parseDouble(v[2]);
		}
		assertEquals(Arrays.asList("", "Random Models Parameters", ""), lines.subList(5, 8));
		assertTrue(lines.get(10).startsWith("Average Q^2 :,"));
		assertEquals(sumR2 / 3, value(lines.get(9), "Average r^2 :,"), 1e-3);
		double avgR = value(lines.get(8), "Average r :,");
		// Checks cRp^2 as sqrt(0.98604) times sqrt(0.98604 minus avgR squared).
		assertEquals(Math.sqrt(0.98604) * Math.sqrt(0.98604 - avgR * avgR), value(lines.get(12), "cRp^2 :,"), 1e-3);
	}

	private static double value(String line, String label)
	{
		assertTrue(line.startsWith(label), line);
		// Parses whatever follows the label, e.g. "Average r :,0.5" gives 0.5.
		return Double.parseDouble(line.substring(label.length()));
	}

	@Test
	void missingFileShowsMessageAndEnds() throws Exception
	{
		start();
		answer(dir.resolve("nothing").toString(), true);
		// After the path is given, the second dialog must be the not-found message, and then the
		// program exits.
		assertEquals("File Not Found!!!!!", answer(null, true));
		assertTrue(exited());
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void cancelEndsWithoutOutput() throws Exception
	{
		start();
		answer(null, false);
		assertTrue(exited());
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void compoundToDescriptorRatio() throws Exception
	{
		// Three compounds with three descriptors trigger both the ratio note and the
		// compound-count warning, then an exit with no output.
		csv("few", "a,b,c,y\n1,2,3,4\n2,1,5,3\n3,4,1,8\n");
		start();
		answer(dir.resolve("few").toString(), true);
		assertTrue(answer(null, true).toString().startsWith("Note: Ratio"));
		assertTrue(answer(null, true).toString().startsWith("Warning: Number of Compounds"));
		assertTrue(exited());
		assertFalse(Files.exists(dir.resolve("few_YrandomResult.csv")));

		// Six compounds with two descriptors show only the note, then accept one random model.
		csv("low", "a,b,y\n1,2,5.1\n2,1,4.2\n3,4,11.3\n4,2,8.1\n5,5,15.2\n6,1,8.9\n");
		start();
		answer(dir.resolve("low").toString(), true);
		assertTrue(answer(null, true).toString().startsWith("Note: Ratio"));
		answer("1", true);
		assertFalse(exited());
		assertTrue(Files.readAllLines(dir.resolve("low_YrandomResult.csv")).get(1).startsWith("Original,"));
	}

	@Test
	void shuffleMovesOnlyTheActivityColumn()
	{
		// Sizes match the matrix built below: six rows, two descriptor columns, then the activity
		// column.
		Global.NComp = 6;
		Global.NDesc = 2;
		double[][] m = new double[6][];
		for (int i = 0; i < 6; i++)
			m[i] = new double[] { i, 10 * i, 100 * i };
		GarmeVo.shuffleActCol(m);
		double[] act = new double[6];
		for (int i = 0; i < 6; i++)
		{
			// Descriptor columns must stay fixed in each row. The sorted activity column must hold
			// the same values as before.
			assertEquals(i, m[i][0]);
			assertEquals(10 * i, m[i][1]);
			act[i] = m[i][2];
		}
		Arrays.sort(act);
		assertArrayEquals(new double[] { 0, 100, 200, 300, 400, 500 }, act);
	}
}
