package com.api.framework.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.List;

public class SwingUtil {

	private static final Toolkit m_Toolkit  = Toolkit.getDefaultToolkit();

	public static void centerWindowInWindow(Window inWindow, Window window) {

		Point loc = inWindow.getLocation();

		Dimension inSize = inWindow.getSize();

		Dimension size = window.getSize();

		// The difference is cast before halving, so odd gaps round toward zero. For example,
		// widths 800 and 300 give x = 250, which is then offset by the parent's location. A window
		// larger than its parent gets a negative offset.
		int x = (int) (inSize.getWidth() - size.getWidth()) / 2;

		int y = (int) (inSize.getHeight() - size.getHeight()) / 2;

		window.setLocation(x + loc.x, y + loc.y);
	}

	public static void centerWindow(Window window) {

		// Centered on the whole screen size from the default toolkit, regardless of the window's
		// current position.
		Dimension screenSize = m_Toolkit.getScreenSize();

		window.setLocation(
				(int)(screenSize.getWidth()-window.getWidth()) / 2,
				(int)(screenSize.getHeight()-window.getHeight()) / 2
				);
	}

	public static int getScreenWidth() {
		return (int)m_Toolkit.getScreenSize().getWidth();
	}

	public static int getScreenHeight() {
		return (int)m_Toolkit.getScreenSize().getHeight();
	}

	/**
	 * Recursively extracts all controls of the requested class within the
	 * given component.  Found controls are stored in the supplied list.
	 * @param comp The component containing controls to be extracted.
	 * @param clss The desired class of the components to be extracted.  If
	 * this is Component.class, all components will be found.
	 * @param retval The list that will be populated with the extracted
	 * components.
	 */
	public static <T> void findChildCtrls(Component comp, Class<? extends T> clss, List<T> retval) {

		// A Container's children are searched first; the component itself is then added if it
		// matches.
		if (comp instanceof Container) {
			Component[] cmps = ((Container)comp).getComponents();
			for(int i=0; i<cmps.length; i++)
				SwingUtil.findChildCtrls(cmps[i], clss, retval);
		}
		if (clss.isInstance(comp)) {
			retval.add((T)comp);
		}
	}
}
