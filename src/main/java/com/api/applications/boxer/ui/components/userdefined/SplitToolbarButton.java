/*
 * A tool bar version of SplitButton that replaces three of its hooks: where the drop-down menu
 * opens, what a press on the arrow part does, and what a press on the main part does. Drop-down
 * listeners are kept in their own EventListenerList and are all called before the superclass
 * handles the press, so they act before the menu opens. In sticky mode a main press only selects
 * the main button, and isActing and endStickyAction read and clear that selection.
 */
package com.api.applications.boxer.ui.components.userdefined;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.event.EventListenerList;

/**
 * A split button for tool bars. Its drop-down menu opens at a location the owner sets, and
 * listeners may be told each time it opens. A sticky button stays pressed ("acting") after a
 * press on its main part until endStickyAction is called.
 */
public class SplitToolbarButton
	extends SplitButton
{
	private Point m_DropDownLocation = null;
	private boolean m_Sticky = false;
	private final EventListenerList m_DropDownListeners = new EventListenerList();

	public SplitToolbarButton(Icon icon)
	{
		super(icon);
		// The main part takes no keyboard focus, so clicking it leaves focus where it was.
		getMainButton().setFocusable(false);
	}

	/** Size of the triangle of the drop-down part, in pixels; 0 draws none. */
	public void setDropDownSize(int size)
	{
		getArrowButton().setTriangleSize(size);
	}

	/** Where the drop-down menu opens, relative to the button. */
	public void setDropDownLocation(Point location)
	{
		m_DropDownLocation = location;
	}

	@Override
	protected Point getDropDownLocation()
	{
		// Null means no location was set, so the superclass's default position is used.
		return (m_DropDownLocation != null) ? m_DropDownLocation : super.getDropDownLocation();
	}

	/** Adds a listener told each time the drop-down part is pressed, before the menu opens. */
	public void addDropDownActionListener(ActionListener listener)
	{
		m_DropDownListeners.add(ActionListener.class, listener);
	}

	@Override
	protected void dropDownPressed()
	{
		// All listeners share one event object, with this button as source and "dropDown" as
		// command.
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "dropDown");
		for (ActionListener listener : m_DropDownListeners.getListeners(ActionListener.class)) {
			listener.actionPerformed(event);
		}
		super.dropDownPressed();
	}

	public void setSticky(boolean sticky)
	{
		m_Sticky = sticky;
	}

	@Override
	protected void mainButtonPressed()
	{
		if (m_Sticky) {
			// Selecting takes the place of the superclass action, so a sticky press never runs it;
			// the part stays selected until endStickyAction.
			getMainButton().setSelected(true);
		} else {
			super.mainButtonPressed();
		}
	}

	/** True while a sticky button's action is going on. */
	public boolean isActing()
	{
		// A button that is not sticky never counts as acting, even while its main part is
		// selected.
		return m_Sticky && getMainButton().isSelected();
	}

	/** Ends a sticky button's action: the main part is released. */
	public void endStickyAction()
	{
		getMainButton().setSelected(false);
	}
}
