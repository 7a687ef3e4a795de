/*
 * Edits the software autofocus settings of the protocol that ProtocolConfig reports as current.
 * Every control's listener calls _retrieve, which refreshes which controls are enabled and writes
 * the whole set of values into the protocol's SoftwareAutoFocus object. In the other direction,
 * _show copies that object into the controls with m_IsListening cleared, so the control events
 * this triggers are not written back. The panel registers with EventNotifier and refreshes from
 * the protocol on current-protocol and software-autofocus events, except while it is writing.
 * checkStatus combines the lock and role flags with the current selections to decide which
 * controls are enabled.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.PclSwafEvent;
import com.api.applications.boxer.events.PclSwafListener;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The software autofocus of the current protocol: whether it is used, its search (adaptive, with
 * a tracking range, or static, with a number of steps), whether only the first channel is focused,
 * and on which wells and fields it runs. Changes go to the protocol at once; the panel follows
 * the protocol when it changes elsewhere.
 */
@SuppressWarnings("serial")
public class SoftwareAutofocusPanel extends JPanel implements CrtProtocolListener, PclSwafListener
{
	/** The adaptive tracking ranges, as the protocol stores them. */
	public static final String[] s_TrackingRangeList = { "Small", "Medium", "Large" };

	/**
	 * Mode names written to the protocol. When reading, a stored mode counts as static only when
	 * it equals "Static" ignoring case; anything else, including null, counts as adaptive.
	 */
	private static final String MODE_ADAPTIVE = "Adaptive";
	private static final String MODE_STATIC = "Static";

	private final JCheckBox m_UseCheckBox = new JCheckBox("Software Autofocus");
	private final JRadioButton m_AdaptiveRadioButton = new JRadioButton("Adaptive, tracking range:");
	private final JComboBox<String> m_RangeComboBox = new JComboBox<String>(s_TrackingRangeList);
	private final JRadioButton m_StaticRadioButton = new JRadioButton("Static, search steps:");
	/**
	 * Search steps range from 1 to 1000 and start at 10.
	 */
	private final JSpinner m_StaticSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 1000, 1));
	private final JCheckBox m_FirstWavelengthCheckBox = new JCheckBox("Focus on the first channel only");
	/**
	 * Both skip spinners start at 1 and accept values from 1 to 10000.
	 */
	private final JSpinner m_NthWellSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10000, 1));
	private final JSpinner m_NthFieldSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 10000, 1));
	/**
	 * Cleared while _show fills the controls and while _retrieve writes to the protocol; this
	 * keeps each direction from triggering the other.
	 */
	private boolean m_IsListening = true;
	/**
	 * Either this flag or m_IsRestricted makes checkStatus disable every control, including the
	 * use check box.
	 */
	private boolean m_IsUILocked = false;
	private boolean m_IsRestricted = false;

	public SoftwareAutofocusPanel(String borderLabel)
	{
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(borderLabel));
		ButtonGroup modes = new ButtonGroup();
		modes.add(m_AdaptiveRadioButton);
		modes.add(m_StaticRadioButton);
		m_AdaptiveRadioButton.setSelected(true);

		int row = 0;
		// The use check box spans both columns with a 10-pixel indent. The options below it are
		// indented 20 pixels, and their editors sit in column 1.
		_add(m_UseCheckBox, 0, row++, 2, 10);
		_add(m_AdaptiveRadioButton, 0, row, 1, 20);
		_add(m_RangeComboBox, 1, row++, 1, 1);
		_add(m_StaticRadioButton, 0, row, 1, 20);
		_add(m_StaticSpinner, 1, row++, 1, 1);
		_add(m_FirstWavelengthCheckBox, 0, row++, 2, 20);
		_add(new JLabel("Focus every Nth well:"), 0, row, 1, 20);
		_add(m_NthWellSpinner, 1, row++, 1, 1);
		_add(new JLabel("Focus every Nth field:"), 0, row, 1, 20);
		_add(m_NthFieldSpinner, 1, row++, 1, 1);

		// All listeners funnel into _retrieve, which rewrites every setting, not just the one that
		// changed.
		m_UseCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_retrieve();
			}
		});
		m_AdaptiveRadioButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_retrieve();
			}
		});
		m_StaticRadioButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_retrieve();
			}
		});
		m_RangeComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_retrieve();
			}
		});
		m_StaticSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				_retrieve();
			}
		});
		m_FirstWavelengthCheckBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				_retrieve();
			}
		});
		m_NthWellSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				_retrieve();
			}
		});
		m_NthFieldSpinner.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				_retrieve();
			}
		});

		// Registered before the first fill, so protocol changes made after construction reach the
		// panel.
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclSwafEventListener(this);
		// With no current protocol or no autofocus object, the defaults set above stay in place.
		updateGuiInfoFromProtocol();
	}

	private void _add(JComponent c, int x, int y, int width, int indent)
	{
		// weightx equals the column x, so column 0 gets weight 0 and column 1 gets weight 1 and
		// takes the spare width.
		add(c, new GridBagConstraints(x, y, width, 1, x, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(1, indent, 1, 1), 0, 0));
	}

	public boolean useSoftwareAutoFocus()
	{
		return m_UseCheckBox.isSelected();
	}

	public boolean isAdaptive()
	{
		return m_AdaptiveRadioButton.isSelected();
	}

	/** The adaptive tracking range, one of s_TrackingRangeList. */
	public String getAdaptiveRange()
	{
		return (String) m_RangeComboBox.getSelectedItem();
	}

	/** The number of search steps of a static search. */
	public Integer getStaticValue()
	{
		return Integer.valueOf(((Number) m_StaticSpinner.getValue()).intValue());
	}

	public boolean useFirstWavelength()
	{
		return m_FirstWavelengthCheckBox.isSelected();
	}

	public Integer getEveryNthWell()
	{
		return Integer.valueOf(((Number) m_NthWellSpinner.getValue()).intValue());
	}

	public Integer getEveryNthField()
	{
		return Integer.valueOf(((Number) m_NthFieldSpinner.getValue()).intValue());
	}

	/** Shows the software autofocus of the current protocol. */
	public void updateGuiInfoFromProtocol()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// When there is nothing to show, the controls keep their last values.
		if (protocol != null && protocol.getSoftwareAutofocus() != null)
			_show(protocol.getSoftwareAutofocus());
	}

	private void _show(SoftwareAutoFocus swaf)
	{
		// The combo action and spinner change events fired by the setters below reach _retrieve,
		// which returns early; the finally block restores listening even if a setter throws.
		m_IsListening = false;
		try
		{
			m_UseCheckBox.setSelected(swaf.isEnabled());
			// For example, "static" or "STATIC" selects static, while null or "Adaptive" selects
			// adaptive.
			boolean adaptive = !MODE_STATIC.equalsIgnoreCase(swaf.getMode_type());
			m_AdaptiveRadioButton.setSelected(adaptive);
			m_StaticRadioButton.setSelected(!adaptive);
			if (adaptive)
				m_RangeComboBox.setSelectedItem(_trackingRange(swaf.getMode_value()));
			else
				m_StaticSpinner.setValue(Integer.valueOf(_parse(swaf.getMode_value(), 10)));
			// Only the exact string "every" clears the first-channel box; null or any other value,
			// such as "first", checks it.
			m_FirstWavelengthCheckBox.setSelected(!"every".equals(swaf.getFocus_channel()));
			// An empty, null or non-numeric skip value shows as 1.
			m_NthWellSpinner.setValue(Integer.valueOf(_parse(swaf.getSkip_well(), 1)));
			m_NthFieldSpinner.setValue(Integer.valueOf(_parse(swaf.getSkip_field(), 1)));
		}
		finally
		{
			m_IsListening = true;
		}
		// Runs after all values are set, so enablement matches the new mode and use state.
		checkStatus();
	}

	/**
	 * Matches the trimmed value case-insensitively against the list, so " medium " gives "Medium";
	 * null, empty or unknown values give "Small".
	 */
	private static String _trackingRange(String value)
	{
		for (String range : s_TrackingRangeList)
		{
			if (range.equalsIgnoreCase(value == null ? "" : value.trim()))
				return range;
		}
		return s_TrackingRangeList[0];
	}

	/**
	 * Values below 1 are raised to 1, so "0" or "-5" give 1. A null value, which fails on trim, or
	 * a non-numeric one such as "abc" gives the fallback.
	 */
	private static int _parse(String value, int fallback)
	{
		try
		{
			return Math.max(1, Integer.parseInt(value.trim()));
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	/** Writes the choices to the current protocol's software autofocus. */
	private void _retrieve()
	{
		// Runs before the listening check, so the enabled state also follows selections made by
		// _show.
		checkStatus();
		if (!m_IsListening)
			return;
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		if (protocol == null || protocol.getSoftwareAutofocus() == null)
			return;
		// Protocol events delivered while the setters run are ignored by evtCrtProtocol and
		// evtPclSwaf, which check this flag.
		m_IsListening = false;
		try
		{
			SoftwareAutoFocus swaf = protocol.getSoftwareAutofocus();
			swaf.setEnabled(useSoftwareAutoFocus());
			// Only the selected mode's value is stored; the other editor keeps its value in the
			// panel only.
			if (isAdaptive())
				swaf.setMode(MODE_ADAPTIVE, getAdaptiveRange());
			else
				swaf.setMode(MODE_STATIC, getStaticValue().toString());
			// Stored as "first" or "every", which _show reads back through its check for "every".
			swaf.setFocus_channel(useFirstWavelength() ? "first" : "every");
			swaf.setSkip_well(getEveryNthWell().toString());
			swaf.setSkip_field(getEveryNthField().toString());
		}
		finally
		{
			m_IsListening = true;
		}
	}

	/** Enables the controls that apply: none while locked or for an analyst, the options only while used. */
	public void checkStatus()
	{
		// For example, unlocked, not an analyst, use checked and static selected leaves the range
		// combo disabled and the steps spinner enabled; while locked, everything is disabled.
		boolean editable = !m_IsUILocked && !m_IsRestricted;
		boolean used = editable && m_UseCheckBox.isSelected();
		m_UseCheckBox.setEnabled(editable);
		m_AdaptiveRadioButton.setEnabled(used);
		m_StaticRadioButton.setEnabled(used);
		m_RangeComboBox.setEnabled(used && m_AdaptiveRadioButton.isSelected());
		m_StaticSpinner.setEnabled(used && m_StaticRadioButton.isSelected());
		m_FirstWavelengthCheckBox.setEnabled(used);
		m_NthWellSpinner.setEnabled(used);
		m_NthFieldSpinner.setEnabled(used);
	}

	public void lockUI()
	{
		m_IsUILocked = true;
		checkStatus();
	}

	public void unlockUI()
	{
		m_IsUILocked = false;
		checkStatus();
	}

	/** An analyst may look at the settings but not change them. */
	public void setRolePermissions(String userName, String role)
	{
		// The role must match "Analyst" exactly, including case; any other role, or null, leaves
		// the panel editable.
		m_IsRestricted = "Analyst".equals(role);
		checkStatus();
	}

	@Override
	public void evtCrtProtocol(CrtProtocolEvent e)
	{
		// Skipped while this panel is writing to the protocol.
		if (m_IsListening)
			updateGuiInfoFromProtocol();
	}

	@Override
	public void evtPclSwaf(PclSwafEvent e)
	{
		// Only events for the current protocol that carry an autofocus object are shown; the
		// event's object is displayed directly instead of re-reading the protocol.
		if (m_IsListening && e.isFromCurrentProtocol() && e.getSwaf() != null)
			_show(e.getSwaf());
	}
}
