/*
 * Checks that DRAnimationPanel.step moves the model's Z index one section at a time, wrapping back
 * to 0 by default and turning back at either end once its "Ping-pong" check box is selected. A
 * dynamic proxy implements the model interface with only the section count and a Z index held in
 * m_Z. _steps calls step repeatedly and records that index after each call, so each test compares
 * a plain sequence of Z indexes.
 */
package com.api.applications.boxer.ui.components.datareview;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.Test;

/** The animation steps the model through its Z sections: round again, or back in ping-pong. */
public class DRAnimationPanelTest
{
	/**
	 * A one-element array lets the proxy's lambda write the index. JUnit builds a new test
	 * instance for each test, so every test starts at Z 0, and its first step gives 1.
	 */
	private final int[] m_Z = { 0 };

	private IDataReviewViewerModel _model(final int zSections)
	{
		return (IDataReviewViewerModel) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IDataReviewViewerModel.class }, (proxy, method, args) -> {
				// Every other model method returns null. That only works for void or reference
				// return types; a primitive return would fail when the proxy unboxes it.
				switch (method.getName()) {
				case "getDRNumberOfZSections":
					return zSections;
				case "getDRZIndex":
					return m_Z[0];
				case "setDRZIndex":
					m_Z[0] = (Integer) args[0];
					return null;
				default:
					return null;
				}
			});
	}

	private List<Integer> _steps(DRAnimationPanel panel, int n)
	{
		List<Integer> seen = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			panel.step();
			seen.add(m_Z[0]);
		}
		return seen;
	}

	private static JCheckBox _checkBox(Container c, String text)
	{
		// Searches nested containers depth first and returns the first check box whose text
		// matches exactly, or null when none does.
		for (Component child : c.getComponents()) {
			if (child instanceof JCheckBox && text.equals(((JCheckBox) child).getText())) {
				return (JCheckBox) child;
			}
			if (child instanceof Container) {
				JCheckBox found = _checkBox((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void loopStartsAgainAfterTheLastSection()
	{
		DRAnimationPanel panel = new DRAnimationPanel(_model(3));
		// With 3 sections, starting from 0, the steps give 1 and 2, wrap to 0, then go on to 1.
		assertEquals(List.of(1, 2, 0, 1), _steps(panel, 4));
	}

	@Test
	public void pingPongTurnsBackAtBothEnds()
	{
		DRAnimationPanel panel = new DRAnimationPanel(_model(3));
		_checkBox(panel, "Ping-pong").setSelected(true);
		// From 0 the steps rise to 2, the last section, turn back down to 0, then turn up again to
		// 1.
		assertEquals(List.of(1, 2, 1, 0, 1), _steps(panel, 5));
	}
}
