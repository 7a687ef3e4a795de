/*
 * Plots a laser autofocus trace fetched through the ScanManager's instrument commands, with the
 * expected peak positions drawn as dashed vertical lines. retrieve parses the trace text into two
 * parallel arrays, Z and intensity, updates the status label and repaints. The Measure button
 * exists only outside verify mode; it runs a new measurement and then calls retrieve. The inner
 * panel reads the trace arrays and the peak array on every paint, so each setter replaces an array
 * whole and then repaints. Failures are logged, shown in the status label and handed to the
 * ScanManager for recovery.
 */
package com.api.icsconnector.ui.dialogs;

import com.api.framework.util.Debug;
import com.api.icsconnector.managers.ScanManager;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the trace of the last laser autofocus measurement (reflected intensity over Z) with the
 * expected surface positions marked. Outside the verify mode it can measure again.
 */
public class LaserAutofocusHardwareTestDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final ScanManager m_ScanManager;
	private final TracePanel m_TracePanel = new TracePanel();
	private final JLabel m_StatusLabel = new JLabel(" ");
	private double[] m_ExpectedPeakLocations = new double[0];
	/**
	 * All three arrays start empty, so a paint before any data shows "No trace". m_TraceZ and
	 * m_TraceIntensity always have equal length.
	 */
	private double[] m_TraceZ = new double[0];
	private double[] m_TraceIntensity = new double[0];

	/**
	 * @param bVerifyMode true when the trace of a verification is shown; false adds a button that
	 *            measures with the current laser power.
	 */
	public LaserAutofocusHardwareTestDialog(Frame owner, ScanManager scanManager, boolean bVerifyMode)
	{
		super(owner, "Laser autofocus trace", false);
		m_ScanManager = scanManager;
		setLayout(new BorderLayout());
		add(m_TracePanel, BorderLayout.CENTER);
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(m_StatusLabel);
		if (!bVerifyMode)
		{
			JButton measure = new JButton("Measure");
			measure.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					_measure();
				}
			});
			south.add(measure);
		}
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});
		south.add(close);
		add(south, BorderLayout.SOUTH);
		setSize(700, 450);
		setLocationRelativeTo(owner);
	}

	public void setExpectedPeakLocations(double[] locations)
	{
		// Cloning keeps later changes to the caller's array off the plot. A null argument becomes
		// an empty array, so paint needs no null check.
		m_ExpectedPeakLocations = locations != null ? locations.clone() : new double[0];
		m_TracePanel.repaint();
	}

	/**
	 * Reads the trace of the last measurement from the instrument: one "z,intensity" line a
	 * sample.
	 */
	public void retrieve()
	{
		try
		{
			String trace = new String(m_ScanManager.getICCommands().getLastLafTrace(), StandardCharsets.UTF_8);
			List<double[]> samples = new ArrayList<double[]>();
			// Lines that do not hold exactly two comma-separated fields, such as blank lines, are
			// skipped. A field that is not a number throws and goes to the catch.
			for (String line : trace.split("\n"))
			{
				String[] v = line.trim().split(",");
				if (v.length == 2)
				{
					samples.add(new double[] {Double.parseDouble(v[0]), Double.parseDouble(v[1])});
				}
			}
			// The arrays are replaced only after every line has parsed, so a failed read leaves
			// the previous trace on screen.
			m_TraceZ = new double[samples.size()];
			m_TraceIntensity = new double[samples.size()];
			for (int i = 0; i < samples.size(); i++)
			{
				m_TraceZ[i] = samples.get(i)[0];
				m_TraceIntensity[i] = samples.get(i)[1];
			}
			m_StatusLabel.setText(samples.size() + " samples");
		}
		catch (Exception e)
		{
			Debug.warn(this, "Failed to read the laser autofocus trace", e);
			m_StatusLabel.setText("Failed to read the trace: " + e.getMessage());
			m_ScanManager.recoverFromException(e);
		}
		// Repaints after both success and failure, so the panel always matches the current arrays.
		m_TracePanel.repaint();
	}

	private void _measure()
	{
		try
		{
			// Uses the configured power fraction when it is positive, else 0.5. For example, a
			// configured 0 measures at 0.5.
			m_ScanManager.getICCommands().laserAutoFocus(m_ScanManager.getLaserAutoFocusPower_frac() > 0 ? m_ScanManager.getLaserAutoFocusPower_frac() : 0.5);
		}
		catch (Exception e)
		{
			Debug.warn(this, "Laser autofocus measurement failed", e);
			m_StatusLabel.setText("Measurement failed: " + e.getMessage());
			m_ScanManager.recoverFromException(e);
			// Returning here skips retrieve, so a failed measurement leaves the old trace in
			// place.
			return;
		}
		retrieve();
	}

	/** Draws the trace, and the expected peaks as dashed lines. */
	private class TracePanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		TracePanel()
		{
			setPreferredSize(new Dimension(600, 350));
			setBackground(Color.white);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			// At least two samples are needed to draw a segment and to form a Z range.
			if (m_TraceZ.length < 2)
			{
				g.drawString("No trace", 20, 20);
				return;
			}
			Graphics2D g2 = (Graphics2D) g;
			int w = getWidth() - 40;
			int h = getHeight() - 40;
			// The first and last samples bound the Z axis, so the trace is taken to be in Z order.
			double zMin = m_TraceZ[0];
			double zMax = m_TraceZ[m_TraceZ.length - 1];
			// Starting at 1 keeps small intensities from being stretched to full height. If every
			// value is 0.2, iMax stays 1 and the trace fills the bottom fifth of the plot.
			double iMax = 1;
			for (double v : m_TraceIntensity)
			{
				iMax = Math.max(iMax, v);
			}
			g2.setColor(Color.red);
			g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] {4f, 4f}, 0f));
			for (double z : m_ExpectedPeakLocations)
			{
				// Maps Z linearly into the plot width inside a 20-pixel margin. On a
				// 700-pixel-wide panel w is 660, so a Z halfway between zMin and zMax lands at x =
				// 20 + 330 = 350. Peaks outside the range fall outside the plot.
				int x = 20 + (int) ((z - zMin) / (zMax - zMin) * w);
				g2.drawLine(x, 20, x, 20 + h);
			}
			g2.setColor(Color.blue);
			g2.setStroke(new BasicStroke(1.5f));
			for (int i = 1; i < m_TraceZ.length; i++)
			{
				int x0 = 20 + (int) ((m_TraceZ[i - 1] - zMin) / (zMax - zMin) * w);
				int x1 = 20 + (int) ((m_TraceZ[i] - zMin) / (zMax - zMin) * w);
				// Screen y grows downward, so intensity is subtracted from the bottom edge at 20 +
				// h: zero sits on the bottom and iMax on the top.
				int y0 = 20 + h - (int) (m_TraceIntensity[i - 1] / iMax * h);
				int y1 = 20 + h - (int) (m_TraceIntensity[i] / iMax * h);
				g2.drawLine(x0, y0, x1, y1);
			}
			g2.setColor(Color.black);
			g2.drawString(String.format("Z %.0f .. %.0f um", zMin, zMax), 20, getHeight() - 5);
		}
	}
}
