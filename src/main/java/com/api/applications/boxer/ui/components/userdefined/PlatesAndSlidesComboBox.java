/*
 * Lists plate and slide definitions in a grouped combo box and keeps its selection in step with
 * the current protocol's device. The list is rebuilt from PlateConfig: an HTML heading string for
 * each well-array size, then its sorted plates, then a "Slides" heading and the sorted slides.
 * User selections go through ChangeDeviceAction as an item listener. The action reports its
 * progress back through evtLclWorking. Protocol and device events move the selection, with the
 * item listener detached each time so that moving it programmatically does not run the action.
 * Device-manager add, remove and edit events trigger a rebuild.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.config.devicemanager.Device;
import com.api.applications.boxer.config.devicemanager.DeviceWrapper;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.LclDeviceManagerEvent;
import com.api.applications.boxer.events.LclDeviceManagerListener;
import com.api.applications.boxer.events.LclWorkingEvent;
import com.api.applications.boxer.events.LclWorkingListener;
import com.api.applications.boxer.events.PclDeviceEvent;
import com.api.applications.boxer.events.PclDeviceListener;
import com.api.applications.boxer.ui.actions.ChangeDeviceAction;
import com.api.applications.boxer.ui.actions.devicemanager.SaveAsAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.frames.devicemanager.DeviceManagerDialog;
import com.api.framework.util.Debug;
import com.api.ui.UIUtility;

import java.awt.Dimension;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

public class PlatesAndSlidesComboBox extends JComboBox implements LclWorkingListener<IDevice>, CrtProtocolListener, PclDeviceListener {
	private ChangeDeviceAction m_DeviceAction;
	private boolean m_IsListening = true;
	/**
	 * True during a rebuild, so selection churn caused by removing and re-adding items does not
	 * reach evtLclWorking.
	 */
	private boolean m_Updating = false;

	public PlatesAndSlidesComboBox() {
		super(new DefaultComboBoxModel());
		_buildComboBox();
		_addDeviceManagerListener();
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclDeviceEventListener(this);
	}

	private void _buildComboBox() {
		setMaximumSize(new Dimension(1000, UIUtility.getDefaultWidgetHeight()));
		updatePlateComboBox();
		m_DeviceAction = new ChangeDeviceAction();
		m_DeviceAction.LocalWorkingEvents.addEventListener(this);
		addItemListener(m_DeviceAction);
	}

	public void cleanup() {
		EventNotifier.removePropertyListener("current.protocol", this);
		EventNotifier.removePropertyListener("protocol.device", this);
		m_DeviceAction.LocalWorkingEvents.removeEventListener(this);
	}

	public void updatePlateComboBox() {
		m_Updating = true;
		DefaultComboBoxModel model = (DefaultComboBoxModel) this.getModel();
		// The old selection is kept so it can be restored by equality after the model is refilled.
		Object item = model.getSelectedItem();
		model.removeAllElements();
		for (Integer key : PlateConfig.getWellArrays()) {
			// Key 1 gets a "Special Plates" heading instead of a well count; for example, key 96
			// produces "96-Well Plates".
			if (key == 1) {
				model.addElement(String.format("<HTML><B>Special Plates</B>", key));
			} else {
				model.addElement(String.format("<HTML><B>%d-Well Plates</B>", key));
			}
			for (Plate plate : PlateConfig.getSortedPlates(key)) {
				model.addElement(new DeviceWrapper(plate));
			}
		}
		model.addElement("<HTML><B>Slides</B>");
		for (Slide slide : PlateConfig.getSortedSlides()) {
			model.addElement(new DeviceWrapper(slide));
		}
		if (item != null) {
			if (model.getIndexOf(item) < 0) {
				// If the old item is gone, index 1 is selected, which is the first entry after the
				// first heading. setSelectedItem below then leaves that in place, because a
				// non-editable JComboBox ignores items that are not in its model.
				this.setSelectedIndex(1);
			}
		}
		m_Updating = false;
		setSelectedItem(item);
	}

	/**
	 * Swaps each wrapper's device for the instance that currently has the same name among devices
	 * of its type, so that edited definitions replace stale objects in the list.
	 */
	private void _updateDevice() {
		//---- This makes sure the combo box points at the updated devices
		DefaultComboBoxModel model = (DefaultComboBoxModel) getModel();
		for (int ii = 0; ii < model.getSize(); ii++) {
			if (model.getElementAt(ii) instanceof DeviceWrapper) {
				DeviceWrapper device = ((DeviceWrapper) model.getElementAt(ii));
				IDevice wrapperDevice = device.getDevice();
				if (wrapperDevice != null) {
					String deviceName = wrapperDevice.getName();
					Device currentDevice = (Device) wrapperDevice.getDevicesOfSameType().get(deviceName);
					if (currentDevice != null && !currentDevice.equals(wrapperDevice)) {
						device.setDevice(currentDevice);
					}
				}
			}
		}

	}

	private void _addDeviceManagerListener() {
		LclDeviceManagerListener listener = new LclDeviceManagerListener() {
			@Override
			public void evtLclDeviceManager(LclDeviceManagerEvent evt) {
				switch (evt.getEventID()) {
				case LclDeviceManagerEvent.DME_PLATE_ADDED:
				case LclDeviceManagerEvent.DME_SLIDE_ADDED:
					updatePlateComboBox();
					break;
				case LclDeviceManagerEvent.DME_PLATE_REMOVED:
				case LclDeviceManagerEvent.DME_SLIDE_REMOVED:
					updatePlateComboBox();
					break;
				case LclDeviceManagerEvent.DME_PLATE_EDITED:
				case LclDeviceManagerEvent.DME_SLIDE_EDITED:
					// Wrappers are refreshed before the rebuild, so the selected wrapper that is
					// carried across holds the edited device.
					_updateDevice();
					updatePlateComboBox();
					break;
				}
			}
		};

		DeviceManagerDialog.getSharedInstance(null).getLocalEvents().addEventListener(listener);
	}

	@Override
	public void evtPclDevice(PclDeviceEvent e) {
		if (m_IsListening && e.isFromCurrentProtocol()) {
			_setPlateComboBoxSelection(e.getNewDevice());
		}
	}

	@Override
	public void evtCrtProtocol(CrtProtocolEvent evt) {
		if (m_IsListening && evt.isFromCurrentProtocol()) {
			_setPlateComboBoxSelection(evt.getProtocol().getDevice());
		}
	}

	@Override
	public void evtLclWorking(LclWorkingEvent<IDevice> event) {
		if (m_Updating) {
			return;
		}
		if (event.getState() == LclWorkingEvent.State.VETOED) {
			// A vetoed change puts the selection back on the device carried by the event.
			_setPlateComboBoxSelection(event.getArg());
		} else {
			// Protocol events are ignored while the action is WORKING, so the device change it
			// makes does not reset the selection part-way through.
			m_IsListening = event.getState() != LclWorkingEvent.State.WORKING;
		}
	}

	/**
	 * A null argument falls back to the current protocol's device. If that is also null, nothing
	 * is selected.
	 */
	private void _setPlateComboBoxSelection(IDevice protocolPlate) {
		if (protocolPlate == null) {
			protocolPlate = ProtocolConfig.getCurrentProtocol().getDevice();
		}

		DeviceWrapper deviceWrapper;
		IDevice foundDevice = null;

		DefaultComboBoxModel model = (DefaultComboBoxModel) this.getModel();

		// The action is detached so that selecting a device here does not count as a user change;
		// it is reattached at the end.
		this.removeItemListener(m_DeviceAction);
		deviceWrapper = new DeviceWrapper(protocolPlate);
		int index = model.getIndexOf(deviceWrapper);
		if (index == -1) {
			// There is no match by wrapper equality, so this looks for a listed device with the
			// same class and name. For example, a protocol plate whose stored values are out of
			// date still matches the listed plate with its name.
			for (int ii = 0; ii < model.getSize(); ii++) {
				if (model.getElementAt(ii) instanceof DeviceWrapper) {
					DeviceWrapper wrappedPlate = ((DeviceWrapper) model.getElementAt(ii));
					IDevice plate2 = wrappedPlate.getDevice();
					if (protocolPlate == null || plate2 == null || !protocolPlate.getClass().equals(plate2.getClass())
							|| !protocolPlate.getName().equals(plate2.getName())) {
						continue;
					} else {
						foundDevice = plate2;
						break;
					}
				}
			}
			if (protocolPlate != null && foundDevice != null) {
				DeviceWrapper protocolDevice = new DeviceWrapper(foundDevice);
				index = model.getIndexOf(protocolDevice);
				// The protocol takes the listed instance, so later lookups match it directly.
				ProtocolConfig.getCurrentProtocol().setDevice(foundDevice);
				BoxerAppWindow.getSharedInstance().displayStatus(
						String.format("The protocol's sample definition has been updated to the latest values."));
			} else if (protocolPlate != null) {
				// If no device has that name, the protocol's own definition is saved as a new type
				// and appended to the end of the list, after the slides.
				SaveAsAction saveAction = new SaveAsAction(null);
				saveAction.writeDevice(protocolPlate);
				if (BoxerAppWindow.isReady()) {
					BoxerAppWindow.getSharedInstance().displayStatus(String.format("The protocol's plate/slide type is undefined. A new type has been created for \"%s\".", protocolPlate.getName()));
				} else {
					Debug.warn("The protocol's plate/slide type is undefined. A new type has been created for \"%s\".", protocolPlate.getName());
				}
				model.addElement(new DeviceWrapper(protocolPlate));
				index = model.getIndexOf(new DeviceWrapper(protocolPlate));
			}
		}
		if (index != -1) {
			setSelectedIndex(index);
		}

		this.addItemListener(m_DeviceAction);
	}

}
