/*
 * Contract that both the device manager dialog and its inner panel implement, so a caller can
 * drive either one. It covers finding or showing a device card by name, opening, reaching the
 * toolbar and tree, reloading from a config file, and the notifier that refresh fires.
 */
package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.events.LclDeviceManagerEvent;
import com.api.applications.boxer.events.LclDeviceManagerListener;
import com.api.applications.boxer.events.LocalEventNotifier;
import com.api.applications.boxer.ui.components.DeviceManagerToolBar;
import com.api.applications.boxer.ui.panels.devicemanager.DeviceCard;
import com.api.applications.boxer.ui.panels.devicemanager.DeviceManagerTreePanel;

import java.io.File;

public interface IDeviceManagerUI
{
	String PLACEHOLDER = "PLACEHOLDER";
	void showWizardCard(String devicename);
	DeviceCard findCardByName(String devicename);
	void open();
	DeviceManagerToolBar getDeviceManagerToolBar();
	DeviceManagerTreePanel getDeviceManagerTreePanel();
	/**
	 * eventName is an int event id, passed to the event fired after the reload.
	 */
	void refresh(File pathFile, int eventName);
	void refreshToolbar();
	void reloadTree();
	LocalEventNotifier<LclDeviceManagerEvent, LclDeviceManagerListener> getLocalEvents();
}
