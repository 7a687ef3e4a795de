/*
 * Shows a message and a progress bar in a dialog that background work may drive from any thread.
 * Each progress call is wrapped in a Runnable and passed to _onEDT, which runs it at once on the
 * event dispatch thread and otherwise queues it there, so the Swing changes happen in call order.
 * setTitle gets the same handling.
 */
package com.api.ui.dialogs;

import com.api.framework.swing.ProgressBarInterface;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * A small dialog with a message and a progress bar. The progress calls may come from any thread;
 * the dialog is changed on the event dispatch thread.
 */
public class ProgressBarDialog extends JDialog implements ProgressBarInterface
{
	private static final long serialVersionUID = 1L;

	private final JProgressBar m_ProgressBar;
	private final JLabel m_MessageLabel;

	/**
	 * @param owner the frame the dialog is centred on
	 * @param title the dialog title
	 * @param message the text above the bar
	 * @param modal true for a dialog that blocks its owner while shown
	 * @param showPercent true for a bar that shows the percentage done, false for a busy bar
	 */
	public ProgressBarDialog(Frame owner, String title, String message, boolean modal, boolean showPercent)
	{
		super(owner, title, modal);
		// The window's close button does nothing, so only display(false) or dispose hides the
		// dialog.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		m_MessageLabel = new JLabel(message);
		m_ProgressBar = new JProgressBar(0, 100);
		m_ProgressBar.setStringPainted(showPercent);
		m_ProgressBar.setIndeterminate(!showPercent);

		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(m_MessageLabel, BorderLayout.NORTH);
		panel.add(m_ProgressBar, BorderLayout.CENTER);
		getContentPane().add(panel);
		pack();
		// pack gives the content's natural size, and the width is then raised to at least 320 so
		// that a short message doesn't make a narrow bar.
		setSize(Math.max(getWidth(), 320), getHeight());
		setLocationRelativeTo(owner);
	}

	/**
	 * Shows or hides the dialog.
	 */
	public void display(final boolean show)
	{
		_onEDT(new Runnable()
		{
			@Override
			public void run()
			{
				// For a modal dialog, setVisible(true) blocks on the dispatch thread until the
				// dialog is hidden, but a call from another thread only queues it and returns.
				setVisible(show);
			}
		});
	}

	@Override
	public void setPercentDone(final int percent)
	{
		_onEDT(new Runnable()
		{
			@Override
			public void run()
			{
				m_ProgressBar.setIndeterminate(false);
				// Values are clamped to the bar's range, so 150 shows 100 and -5 shows 0; any
				// value also turns a busy bar into a filling one.
				m_ProgressBar.setValue(Math.max(0, Math.min(100, percent)));
			}
		});
	}

	@Override
	public void setDone()
	{
		setPercentDone(100);
	}

	@Override
	public void setBusy(final boolean isBusy)
	{
		_onEDT(new Runnable()
		{
			@Override
			public void run()
			{
				m_ProgressBar.setIndeterminate(isBusy);
			}
		});
	}

	@Override
	public void setBusy(boolean isBusy, final String title)
	{
		setBusy(isBusy);
		// The busy state and the title are queued as two separate tasks, in that order.
		setTitle(title);
	}

	@Override
	public void setTitle(final String title)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			super.setTitle(title);
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					// ProgressBarDialog.super skips this override, which would otherwise call
					// itself again instead of setting the title.
					ProgressBarDialog.super.setTitle(title);
				}
			});
		}
	}

	/**
	 * On the dispatch thread the task runs before the call returns; from any other thread
	 * invokeLater returns at once and the task runs later.
	 */
	private static void _onEDT(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}
}
