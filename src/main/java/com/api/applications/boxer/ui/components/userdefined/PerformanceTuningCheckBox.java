/*
 * Shows and sets whether performance marks are written to the log, and mirrors changes made
 * elsewhere. The initial state comes from PerfUtil. Only a non-passive box writes clicks back to
 * PerfUtil. Every instance, passive or not, subscribes to performance-setting events and follows
 * "perf_marks" updates.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPerformanceSettingEvent;
import com.api.applications.boxer.events.OthPerformanceSettingListener;
import com.api.iwl.util.PerfUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class PerformanceTuningCheckBox extends JCheckBox implements OthPerformanceSettingListener {

	public final static String toolTip = "<HTML>Select this option to include Performance Diagnostics information in the log file.<BR>The Performance Diagnostics information is very verbose. This option should only be used for diagnosing and tuning performance problems.";

	public PerformanceTuningCheckBox() {
		this(false);
	}

	public PerformanceTuningCheckBox(boolean isPassive) {
		super("Performance Diagnostics");
		setToolTipText(toolTip);
		setSelected(PerfUtil.arePerfMarksOn());

		if (!isPassive) {
			addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The new checkbox state is written straight into PerfUtil, with no
					// confirmation step.
					PerfUtil.setPerfMarksOn(isSelected());
				}
			});
		}
		EventNotifier.addOthPerformanceSettingEventListener(this);
	}

	@Override
	public void evtOthPerformanceSetting(OthPerformanceSettingEvent evt) {
		// Other properties, and values that are not Boolean, are ignored, so a malformed event
		// cannot change the checkbox.
		if (evt.getProperty().equals("perf_marks") && evt.getValue() instanceof Boolean) {
			setSelected((Boolean) evt.getValue());
		}
	}
}
