/*
 * Offers the polychroic mirror positions reported by the scanner and keeps the selection in step
 * with the current protocol's polychroic. The list is filled once, and only when the application
 * has a polychroic changer. A tooltip list in the same order goes to the renderer. Protocol and
 * polychroic events set the selection, with the optional change action detached while they do.
 * evtLclWorking blocks these events while the action is WORKING and refreshes the tooltip once it
 * has finished.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.PclPolychroicEvent;
import com.api.applications.boxer.events.PclPolychroicListener;
import com.api.applications.boxer.ui.actions.ChangePolychroicAction;
import com.api.framework.applications.BaseApplication;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.hardware.ICScanner;
import com.api.ui.UIUtility;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class PolychroicComboBox extends JComboBox<ICPolychroicMirror> implements LclWorkingListener<Void>, CrtProtocolListener, PclPolychroicListener {
	/**
	 * Null when the box is built without a change action, so every use of it is guarded.
	 */
	private ChangePolychroicAction m_PolychroicAction;
	private boolean m_IsListening = true;
	private ComboboxToolTipRenderer m_ComboBoxRenderer;

	public PolychroicComboBox(boolean addChangeAction) {
		super(new DefaultComboBoxModel());
		_buildComboBox(addChangeAction);
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclPolychroicEventListener(this);
	}

	public void cleanup() {
		EventNotifier.removePropertyListener("current.protocol", this);
		EventNotifier.removePropertyListener("protocol.polychroic", this);
		if (m_PolychroicAction != null) {
			m_PolychroicAction.LocalWorkingEvents.removeEventListener(this);
		}
	}

	private void _buildComboBox(boolean addChangeAction) {
		m_ComboBoxRenderer = new ComboboxToolTipRenderer();
		this.setRenderer(m_ComboBoxRenderer);
		this.setMaximumSize(new Dimension(1000, UIUtility.getDefaultWidgetHeight()));
		// Only the preferred width is fixed, at 90 pixels; the height is kept from the current
		// preferred size.
		this.setPreferredSize(new Dimension(90, this.getPreferredSize().height));
		ArrayList<String> tooltips = new ArrayList<>();
		DefaultComboBoxModel model = (DefaultComboBoxModel) this.getModel();
		if (BaseApplication.getInstance().hasPolychroicChanger()) {
			for (ICPolychroicMirror optics : ICScanner.getSharedInstance().getICPolychroicMirrorList().getPolychroicMirrorList()) {
				model.addElement(optics);
				// Tooltips are added in model order, so the renderer can pair each one with its
				// row by position.
				tooltips.add(optics.getHtmlToolTipsString());
			}
		}
		m_ComboBoxRenderer.setTooltips(tooltips);

		if (addChangeAction) {
			m_PolychroicAction = new ChangePolychroicAction();
			m_PolychroicAction.LocalWorkingEvents.addEventListener(this);
			this.addItemListener(m_PolychroicAction);
		}
	}

	@Override
	public void evtCrtProtocol(CrtProtocolEvent evt) {
		if (m_IsListening && evt.isFromCurrentProtocol()) {
			_setPolychroicComboBoxSelection(evt.getProtocol().getPolychroic());
		}
	}

	@Override
	public void evtPclPolychroic(PclPolychroicEvent evt) {
		if (m_IsListening && evt.isFromCurrentProtocol()) {
			_setPolychroicComboBoxSelection(evt.getPolychroic());
		}
	}

	@Override
	public void evtLclWorking(LclWorkingEvent<Void> event) {
		// While the action is WORKING, protocol events are ignored, so its own polychroic change
		// does not reset the selection.
		m_IsListening = event.getState() != LclWorkingEvent.State.WORKING;
		if (m_IsListening && getSelectedItem() instanceof ICPolychroicMirror) {
			ICPolychroicMirror selected = (ICPolychroicMirror) this.getSelectedItem();
			this.setToolTipText("<HTML>Select the position of the polychroic changer.<BR><BR>" + selected.getDisplayedName() + ": " + selected.getHtmlToolTipsString());
		}
	}

	/**
	 * The protocol's polychroic is matched by its id through a lookup by name in the scanner's
	 * mirror list. A null polychroic, an empty id, an empty name or a mirror that is not listed
	 * clears the selection by setting index -1.
	 */
	private void _setPolychroicComboBoxSelection(Polychroic protocolPolychroic) {
		if (m_PolychroicAction != null) {
			this.removeItemListener(m_PolychroicAction);
		}
		if (protocolPolychroic != null) {
			if (protocolPolychroic.getId() != null && protocolPolychroic.getId().length() > 0 && protocolPolychroic.getName() != null
					&& protocolPolychroic.getName().length() > 0) {
				DefaultComboBoxModel model = (DefaultComboBoxModel) this.getModel();
				ICPolychroicMirror found = ICScanner.getSharedInstance().getICPolychroicMirrorList().getPolychroicMirrorByName(protocolPolychroic.getId());
				int index = model.getIndexOf(found);
				if (index == -1) {
					this.setSelectedIndex(index);
				} else {
					// The combo box tooltip is updated only when a listed mirror is found; it
					// shows the mirror's displayed name and its details.
					this.setToolTipText("<HTML>Select the position of the polychroic changer.<BR><BR>" + found.getDisplayedName() + ": " + found.getHtmlToolTipsString());
					this.setSelectedItem(found);
				}
			} else {
				this.setSelectedIndex(-1);
			}
		} else {
			this.setSelectedIndex(-1);
		}

		if (m_PolychroicAction != null) {
			this.addItemListener(m_PolychroicAction);
		}
	}
}
