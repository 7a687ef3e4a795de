package com.api.applications.boxer.events;

import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.CameraRoiSettings;
import com.api.applications.boxer.data.protocoldesign.LaserAutoFocus;
import com.api.applications.boxer.data.protocoldesign.ObjectiveLensInfo;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.SoftwareAutoFocus;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.framework.util.Debug;
import com.api.iwl.util.Cursors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EventNotifier notifies events to all listeners that are registerd with EventNotifier.
 */
@SuppressWarnings("unchecked")
public class EventNotifier {

	/**
	 * Name of the property addIcsScannerStatusListener
	 */
	public static final String ICS_SCANNERSTATUS_PROPERTY = "ics.status";
	
	/**
	 * Name of the property for addOthUIModeListener
	 */
	public static final String OTH_UIMODE_PROPERTY = "ui.mode";
	
	/**
	 * Name of the property for addIcsScannerFaultListener
	 */
	public static final String ICS_SCANNERFAULT_PROPERTY = "ics.fault";
	
	/**
	 * Name of the property for addImgProcessListener
	 */
	public static final String IMG_PROCESS_PROPERTY = "img.process";
	
	/**
	 * Name of the property for addOthMainFrameRequestListener
	 */
	public static final String OTH_MAINFRAMEREQUEST_PROPERTY = "mainframe.request";
	
	/**
	 * Name of the property for addOthImageTransformRefreshListener
	 */
	public static final String OTH_IMAGETRANSFORMREFRESH_PROPERTY = "image.transform.refresh";
	
	/**
	 * Name of the property for addOthPixelSizeListener
	 */
	public static final String OTH_PIXELSIZE_PROPERTY = "camera.pixel_size";
	
	/**
	 * Name of the property for addCrtChannelListener
	 */
	public static final String CRT_CHANNEL_PROPERTY = "channelmodel.channel";
	
	/**
	 * Name of the property for addCrtZListener
	 */
	public static final String CRT_Z_PROPERTY = "zmodel.z";
	
	/**
	 * Name of the property for addCrtZStepListener
	 */
	public static final String CRT_ZSTEP_PROPERTY = "zmodel.zstep";
	
	/**
	 * Name of the property for addCrtImageStackListener
	 */
	public static final String CRT_IMAGESTACK_PROPERTY = "imagestack.config";
	
	/**
	 * Name of the property for addCrtProtocolListener
	 */
	public static final String CRT_PROTOCOL_PROPERTY = "current.protocol";
	
	/**
	 * Name of the property for addPclBinningListener
	 */
	public static final String PCL_BINNING_PROPERTY = "protocol.binning";
	
	/**
	 * Name of the property for addPclCameraRoiListener
	 */
	public static final String PCL_CAMERAROI_PROPERTY = "protocol.roi";
	
	/**
	 * Name of the property for addPclChannelListListener
	 */
	public static final String PCL_CHANNELLIST_PROPERTY = "protocol.channels";
	
	/**
	 * Name of the property for addPclChannelModifiedListener
	 */
	public static final String PCL_CHANNELMODIFIED_PROPERTY = "protocol.channels.channel_modified";
	
	/**
	 * Name of the property for addPclDeviceListener
	 */
	public static final String PCL_DEVICE_PROPERTY = "protocol.device";
	
	/**
	 * Name of the property for addPclHwafListener
	 */
	public static final String PCL_HWAF_PROPERTY = "protocol.hwaf";
	
	/**
	 * Name of the property for addPclLink3DListener
	 */
	public static final String PCL_LINK3D_PROPERTY = "protocol.link_3d";
	
	/**
	 * Name of the property for addPclLockStateListener
	 */
	public static final String PCL_LOCKSTATE_PROPERTY = "protocol.lock";
	
	/**
	 * Name of the property for addPclNameListener
	 */
	public static final String PCL_NAME_PROPERTY = "protocol.name";
	
	/**
	 * Name of the property for addPclObjectiveLensListener
	 */
	public static final String PCL_OBJECTIVELENS_PROPERTY = "protocol.objectiveLensInfo";
	
	/**
	 * Name of the property for addPclPlateMapListener
	 */
	public static final String PCL_PLATEMAP_PROPERTY = "protocol.plate_map";
	
	/**
	 * Name of the property for addPclPolychroicListener
	 */
	public static final String PCL_POLYCHROIC_PROPERTY = "protocol.polychroic";
	
	/**
	 * Name of the property for addPclSwafListener
	 */
	public static final String PCL_SWAF_PROPERTY = "protocol.swaf";
	
	/**
	 * Name of the property for addPclTimeScheduleListener
	 */
	public static final String PCL_TIMESCHEDULE_PROPERTY = "protocol.time_series";
	
	/**
	 * Name of the property for addImgAcquisitionListener
	 */
	public static final String IMG_ACQUISITION_PROPERTY = "img.acquisition";
	
	/**
	 * Name of the property for addOthDataReviewRequestListener
	 */
	public static final String OTH_DATAREVIEWREQUEST_PROPERTY = "data_review.request";
	
	/**
	 * Name of the property for addOthProtocolLoadedListener
	 */
	public static final String OTH_PROTOCOLLOADED_PROPERTY = "loaded";
	
	/**
	 * Name of the property for addOthPlateViewListener
	 */
	public static final String OTH_PLATEVIEW_PROPERTY = "plate.view.event";

	/**
	 * Name of the property for addOthPerformanceSettingListener
	 */
	public static final String OTH_PERFORMANCESETTING_PROPERTY = "performance";
	
	/**
	 * All state is static; the single instance returned by getInstance holds no fields of its own.
	 */
	private static EventNotifier s_Instance = new EventNotifier();
	/**
	 * Maps a property name to its listeners in call order. Every list is created as an ArrayList
	 * in _addPropertyListener, and getPropertyListeners relies on that when it clones one.
	 */
	private static Map<String, List<EventListener>> s_ListenerMap = new HashMap();
	/**
	 * Maps a property name to the one callback that _notify invokes by reflection. Only the static
	 * block below fills it.
	 */
	private static Map<String, Method> s_MethodMap = new HashMap();
	/**
	 * This is one switch for every property. While it is false, events are dropped rather than
	 * queued, so nothing sent during that time ever reaches listeners.
	 */
	private static boolean s_IsNotifying = true;
	
	static {
		// Every property constant must be registered here, otherwise _notify logs a warning and
		// delivers nothing for it. If registration fails, the stack trace is printed and the
		// process ends with status 0 during class initialization.
		try {
			_addMethod(CRT_CHANNEL_PROPERTY, CrtChannelListener.class);
			_addMethod(CRT_IMAGESTACK_PROPERTY, CrtImageStackListener.class);
			_addMethod(CRT_PROTOCOL_PROPERTY, CrtProtocolListener.class);
			_addMethod(CRT_Z_PROPERTY, CrtZListener.class);
			_addMethod(CRT_ZSTEP_PROPERTY, CrtZStepListener.class);
			_addMethod(ICS_SCANNERFAULT_PROPERTY, IcsScannerFaultListener.class);
			_addMethod(ICS_SCANNERSTATUS_PROPERTY, IcsScannerStatusListener.class);
			_addMethod(IMG_PROCESS_PROPERTY, ImgProcessListener.class);
			_addMethod(IMG_ACQUISITION_PROPERTY, ImgAcquisitionListener.class);
			_addMethod(OTH_DATAREVIEWREQUEST_PROPERTY, OthDataReviewRequestListener.class);
			_addMethod(OTH_IMAGETRANSFORMREFRESH_PROPERTY, OthImageTransformRefreshListener.class);
			_addMethod(OTH_MAINFRAMEREQUEST_PROPERTY, OthMainFrameRequestListener.class);
			_addMethod(OTH_PERFORMANCESETTING_PROPERTY, OthPerformanceSettingListener.class);
			_addMethod(OTH_PIXELSIZE_PROPERTY, OthPixelSizeListener.class);
			_addMethod(OTH_PLATEVIEW_PROPERTY, OthPlateViewListener.class);
			_addMethod(OTH_PROTOCOLLOADED_PROPERTY, OthProtocolLoadedListener.class);
			_addMethod(OTH_UIMODE_PROPERTY, OthUIModeListener.class);
			_addMethod(PCL_BINNING_PROPERTY, PclBinningListener.class);
			_addMethod(PCL_CAMERAROI_PROPERTY, PclCameraRoiListener.class);
			_addMethod(PCL_CHANNELLIST_PROPERTY, PclChannelListListener.class);
			_addMethod(PCL_CHANNELMODIFIED_PROPERTY, PclChannelModifiedListener.class);
			_addMethod(PCL_DEVICE_PROPERTY, PclDeviceListener.class);
			_addMethod(PCL_HWAF_PROPERTY, PclHwafListener.class);
			_addMethod(PCL_LINK3D_PROPERTY, PclLink3DListener.class);
			_addMethod(PCL_LOCKSTATE_PROPERTY, PclLockStateListener.class);
			_addMethod(PCL_NAME_PROPERTY, PclNameListener.class);
			_addMethod(PCL_OBJECTIVELENS_PROPERTY, PclObjectiveLensListener.class);
			_addMethod(PCL_PLATEMAP_PROPERTY, PclPlateMapListener.class);
			_addMethod(PCL_POLYCHROIC_PROPERTY, PclPolychroicListener.class);
			_addMethod(PCL_SWAF_PROPERTY, PclSwafListener.class);
			_addMethod(PCL_TIMESCHEDULE_PROPERTY, PclTimeScheduleListener.class);
			} catch (Exception ex) {
				ex.printStackTrace();
				System.exit(0);
			}
		}
	
	// Each listener interface declares exactly one callback method.
	private static void _addMethod(String property, Class<? extends EventListener> clazz) {
		// The assertion is checked only when assertions are enabled. getDeclaredMethods returns
		// methods in no fixed order, so a second method on the interface, including a default or
		// static one, would make the chosen callback unpredictable.
		assert clazz.getDeclaredMethods().length == 1;
		s_MethodMap.put(property, clazz.getDeclaredMethods()[0]);
	}
	
	/**
	 * Every member is static, so the instance adds no behaviour beyond giving callers a reference
	 * to hold.
	 */
	public static EventNotifier getInstance() {
		return s_Instance;
	}
	
	private EventNotifier() {
	}
	
	/**
	 * Returns true is this notifier is notifying or false otherwise.
	 * @return true is this notifier is notifying or false otherwise.
	 */
	public static boolean isNotifying() {
		return s_IsNotifying;
	}
	
	/**
	 * Starts notifying all listeners if aFlag is true or stops
	 * notifying otherwise.
	 * @param aFlag true to start notifying or false otherwise.
	 */
	public static void setNotifying(boolean aFlag) {
		// The flag takes effect at the next _notify call. A notification already looping over its
		// listeners finishes its pass.
		s_IsNotifying = aFlag;
	}

	/**
	 * Removes an event listener.
	 * @param aProperty property name.
	 * @param aListener  an event listener or subtype of EventListener.
	 */
	public static void removePropertyListener(String aProperty, EventListener aListener) {
		List<EventListener> listenerList = null;
		// This returns quietly when the property never had a listener or when aListener is absent;
		// matching uses equals. An emptied list stays in the map, so _notify still finds the
		// property and then calls no one.
		if ((listenerList = s_ListenerMap.get(aProperty)) == null || !listenerList.contains(aListener)) {
			return;
		}
		synchronized (s_ListenerMap) {
			listenerList.remove(aListener);
		}
	}
	
	public static final List<EventListener> getPropertyListeners(String aProperty) {
		List<EventListener> listenerList = null;
		synchronized (s_ListenerMap) {
			// A copy is handed out so that listeners can add or remove themselves during a
			// notification without changing the pass in progress. A list must already exist for
			// aProperty; _notify checks containsKey before calling here.
			listenerList = (List<EventListener>)((ArrayList<EventListener>)s_ListenerMap.get(aProperty)).clone();
		}
		return listenerList;
	}
	
	private static void _addPropertyListener(String aProperty, EventListener aListener) {
		// -1 falls outside the valid range and so means append.
		_addPropertyListener(aProperty, aListener, -1);
	}
	
	/**
	 * Listeners are called in list order, so the insertion index decides which listener runs first
	 * for this property.
	 */
	private static void _addPropertyListener(String aProperty, EventListener aListener, int anIndex) {
		List<EventListener> listenerList = s_ListenerMap.get(aProperty);
		if (listenerList == null) {
			listenerList = new ArrayList<EventListener>();
			s_ListenerMap.put(aProperty, listenerList);
		}
		// An index below zero, or at or past the size, appends. With three listeners, index 1
		// inserts in second place and shifts the old second and third back, while index 5 appends
		// as the fourth.
		if (anIndex < 0 || anIndex >= listenerList.size()) {
			anIndex = listenerList.size();
		}
		synchronized (s_ListenerMap) {
			// A listener already present (by equals) stays where it is, so adding it again with a
			// different index does not move it.
			if (!listenerList.contains(aListener)) {
				listenerList.add(anIndex, aListener);
			}
		}
	}

	/**
	 * Adds a CrtChannelListener.
	 * @param aListener a CrtChannelListener
	 */
	public static void addCrtChannelEventListener(CrtChannelListener aListener) {
		_addPropertyListener(CRT_CHANNEL_PROPERTY, aListener);
	}

	/**
	 * Adds a CrtImageStackListener.
	 * @param aListener a CrtImageStackListener.
	 */
	public static void addCrtImageStackEventListener(CrtImageStackListener aListener) {
		_addPropertyListener(CRT_IMAGESTACK_PROPERTY, aListener);
	}

	/**
	 * Adds a CrtProtocolListener.
	 * @param aListener a CrtProtocolListener
	 */
	public static void addCrtProtocolEventListener(CrtProtocolListener aListener) {
		_addPropertyListener(CRT_PROTOCOL_PROPERTY, aListener);
	}

	/**
	 * Adds a CrtZListener.
	 * @param aListener a CrtZListener
	 */
	public static void addCrtZEventListener(CrtZListener aListener) {
		_addPropertyListener(CRT_Z_PROPERTY, aListener);
	}

	/**
	 * Adds a CrtZStepListener.
	 * @param aListener a CrtZStepListener
	 */
	public static void addCrtZStepEventListener(CrtZStepListener aListener) {
		_addPropertyListener(CRT_ZSTEP_PROPERTY, aListener);
	}

	/**
	 * Adds a IcsScannerFaultListener.
	 * @param aListener a IcsScannerFaultListener
	 */
	public static void addIcsScannerFaultEventListener(IcsScannerFaultListener aListener) {
		_addPropertyListener(ICS_SCANNERFAULT_PROPERTY, aListener);
	}

	/**
	 * Adds a IcsScannerStatusListener.
	 * @param aListener a IcsScannerStatusListener
	 */
	public static void addIcsScannerStatusEventListener(IcsScannerStatusListener aListener) {
		_addPropertyListener(ICS_SCANNERSTATUS_PROPERTY, aListener);
	}

	/**
	 * Adds a ImgAcquisitionListener.
	 * @param aListener a ImgAcquisitionListener
	 */
	public static void addImgAcquisitionEventListener(ImgAcquisitionListener aListener) {
		_addPropertyListener(IMG_ACQUISITION_PROPERTY, aListener);
	}

	/**
	 * Adds a ImgAcquisitionListener.
	 * @param aListener a ImgAcquisitionListener
	 * @param anIndex   an index in list
	 */
	public static void addImgAcquisitionEventListener(ImgAcquisitionListener aListener, int anIndex) {
		// This works like the one-argument form but lets the listener run ahead of listeners added
		// earlier; index 0 puts it first.
		_addPropertyListener(IMG_ACQUISITION_PROPERTY, aListener, anIndex);
	}

	/**
	 * Adds a ImgProcessListener.
	 * @param aListener a ImgProcessListener
	 */
	public static void addImgProcessEventListener(ImgProcessListener aListener) {
		_addPropertyListener(IMG_PROCESS_PROPERTY, aListener);
	}

	/**
	 * Adds a OthDataReviewRequestListener.
	 * @param aListener a OthDataReviewRequestListener
	 */
	public static void addOthDataReviewRequestEventListener(OthDataReviewRequestListener aListener) {
		_addPropertyListener(OTH_DATAREVIEWREQUEST_PROPERTY, aListener);
	}

	/**
	 * Adds a OthImageTransformRefreshListener.
	 * @param aListener a OthImageTransformRefreshListener
	 */
	public static void addOthImageTransformRefreshEventListener(OthImageTransformRefreshListener aListener) {
		_addPropertyListener(OTH_IMAGETRANSFORMREFRESH_PROPERTY, aListener);
	}

	/**
	 * Adds a OthMainFrameRequestListener.
	 * @param aListener a OthMainFrameRequestListener
	 */
	public static void addOthMainFrameRequestEventListener(OthMainFrameRequestListener aListener) {
		_addPropertyListener(OTH_MAINFRAMEREQUEST_PROPERTY, aListener);
	}

	/**
	 * Adds a OthPerformanceSettingListener.
	 * @param aListener a OthPerformanceSettingListener
	 */
	public static void addOthPerformanceSettingEventListener(OthPerformanceSettingListener aListener) {
		_addPropertyListener(OTH_PERFORMANCESETTING_PROPERTY, aListener);
	}

	/**
	 * Adds a OthPixelSizeListener.
	 * @param aListener a OthPixelSizeListener
	 */
	public static void addOthPixelSizeEventListener(OthPixelSizeListener aListener) {
		_addPropertyListener(OTH_PIXELSIZE_PROPERTY, aListener);
	}

	/**
	 * Adds a OthPlateViewListener.
	 * @param aListener a OthPlateViewListener
	 */
	public static void addOthPlateViewEventListener(OthPlateViewListener aListener) {
		_addPropertyListener(OTH_PLATEVIEW_PROPERTY, aListener);
	}

	/**
	 * Adds a OthProtocolLoadedListener.
	 * @param aListener a OthProtocolLoadedListener
	 */
	public static void addOthProtocolLoadedEventListener(OthProtocolLoadedListener aListener) {
		_addPropertyListener(OTH_PROTOCOLLOADED_PROPERTY, aListener);
	}

	/**
	 * Adds a OthUIModeListener.
	 * @param aListener a OthUIModeListener
	 */
	public static void addOthUIModeEventListener(OthUIModeListener aListener) {
		_addPropertyListener(OTH_UIMODE_PROPERTY, aListener);
	}

	/**
	 * Adds a PclBinningListener.
	 * @param aListener a PclBinningListener
	 */
	public static void addPclBinningEventListener(PclBinningListener aListener) {
		_addPropertyListener(PCL_BINNING_PROPERTY, aListener);
	}

	/**
	 * Adds a PclCameraRoiListener.
	 * @param aListener a PclCameraRoiListener
	 */
	public static void addPclCameraRoiEventListener(PclCameraRoiListener aListener) {
		_addPropertyListener(PCL_CAMERAROI_PROPERTY, aListener);
	}

	/**
	 * Adds a PclChannelListListener.
	 * @param aListener a PclChannelListListener
	 */
	public static void addPclChannelListEventListener(PclChannelListListener aListener) {
		_addPropertyListener(PCL_CHANNELLIST_PROPERTY, aListener);
	}

	/**
	 * Adds a PclChannelModifiedListener.
	 * @param aListener a PclChannelModifiedListener
	 */
	public static void addPclChannelModifiedEventListener(PclChannelModifiedListener aListener) {
		_addPropertyListener(PCL_CHANNELMODIFIED_PROPERTY, aListener);
	}

	/**
	 * Adds a PclDeviceListener.
	 * @param aListener a PclDeviceListener
	 */
	public static void addPclDeviceEventListener(PclDeviceListener aListener) {
		_addPropertyListener(PCL_DEVICE_PROPERTY, aListener);
	}

	/**
	 * Adds a PclHwafListener.
	 * @param aListener a PclHwafListener
	 */
	public static void addPclHwafEventListener(PclHwafListener aListener) {
		_addPropertyListener(PCL_HWAF_PROPERTY, aListener);
	}

	/**
	 * Adds a PclLink3DListener.
	 * @param aListener a PclLink3DListener
	 */
	public static void addPclLink3DEventListener(PclLink3DListener aListener) {
		_addPropertyListener(PCL_LINK3D_PROPERTY, aListener);
	}

	/**
	 * Adds a PclLockStateListener.
	 * @param aListener a PclLockStateListener
	 */
	public static void addPclLockStateEventListener(PclLockStateListener aListener) {
		_addPropertyListener(PCL_LOCKSTATE_PROPERTY, aListener);
	}

	/**
	 * Adds a PclLockStateListener.
	 * @param aListener a PclLockStateListener
	 * @param anIndex   an index in the list
	 */
	public static void addPclLockStateEventListener(PclLockStateListener aListener, int anIndex) {
		// This works like the one-argument form but places the listener at anIndex in the call
		// order; an out-of-range index appends.
		_addPropertyListener(PCL_LOCKSTATE_PROPERTY, aListener, anIndex);
	}

	/**
	 * Adds a PclNameListener.
	 * @param aListener a PclNameListener
	 */
	public static void addPclNameEventListener(PclNameListener aListener) {
		_addPropertyListener(PCL_NAME_PROPERTY, aListener);
	}

	/**
	 * Adds a PclObjectiveLensListener.
	 * @param aListener a PclObjectiveLensListener
	 */
	public static void addPclObjectiveLensEventListener(PclObjectiveLensListener aListener) {
		_addPropertyListener(PCL_OBJECTIVELENS_PROPERTY, aListener);
	}

	/**
	 * Adds a PclPlateMapListener.
	 * @param aListener a PclPlateMapListener
	 */
	public static void addPclPlateMapEventListener(PclPlateMapListener aListener) {
		_addPropertyListener(PCL_PLATEMAP_PROPERTY, aListener);
	}

	/**
	 * Adds a PclPolychroicListener.
	 * @param aListener a PclPolychroicListener
	 */
	public static void addPclPolychroicEventListener(PclPolychroicListener aListener) {
		_addPropertyListener(PCL_POLYCHROIC_PROPERTY, aListener);
	}

	/**
	 * Adds a PclSwafListener.
	 * @param aListener a PclSwafListener
	 */
	public static void addPclSwafEventListener(PclSwafListener aListener) {
		_addPropertyListener(PCL_SWAF_PROPERTY, aListener);
	}

	/**
	 * Adds a PclTimeScheduleListener.
	 * @param aListener a PclTimeScheduleListener
	 */
	public static void addPclTimeScheduleEventListener(PclTimeScheduleListener aListener) {
		_addPropertyListener(PCL_TIMESCHEDULE_PROPERTY, aListener);
	}	

	/**
	 * Notifies all CrtChannelListener listeners of the specified event.
	 * @param aChannel a current channel.
	 */
	public static void notifyCrtChannelListeners(Wavelength aChannel) {
		CrtChannelEvent event = new CrtChannelEvent(aChannel);
		_notify(CRT_CHANNEL_PROPERTY, event);
	}

	/**
	 * Notifies all CrtImageStackListener listeners of the specified event.
	 *
	 * @param imageStack the image stack that was actually incremented.
	 */
	public static void notifyCrtImageStackListeners(int imageStack) {
		CrtImageStackEvent event = new CrtImageStackEvent(imageStack);
		_notify(CRT_IMAGESTACK_PROPERTY, event);
	}

	/**
	 * Notifies all CrtProtocolListener listeners of the specified event.
	 * @param aProtocol an AcquisitionProtocol.
	 */
	public static void notifyCrtProtocolListeners(AcquisitionProtocol aProtocol) {
		// The protocol fills both leading constructor arguments, as in most of the protocol
		// notifiers below.
		CrtProtocolEvent event = new CrtProtocolEvent(aProtocol, aProtocol);
		_notify(CRT_PROTOCOL_PROPERTY, event);
	}

	/**
	 * Notifies all CrtZListener listeners of the specified event.
	 * @param aZPos the current Z position.
	 */
	public static void notifyCrtZListeners(Double aZPos) {
		CrtZEvent event = new CrtZEvent(aZPos);
		_notify(CRT_Z_PROPERTY, event);
	}

	/**
	 * Notifies all CrtZStepListener listeners of the specified event.
	 * @param aZStep a z-step
	 */
	public static void notifyCrtZStepListeners(Double aZStep) {
		CrtZStepEvent event = new CrtZStepEvent(aZStep);
		_notify(CRT_ZSTEP_PROPERTY, event);
	}

	/**
	 * Notifies all IcsScannerFaultListener listeners of the specified
	 * event.
	 * @param anEvent an IcsScannerFaultEvent.
	 */
	public static void notifyIcsScannerFaultListeners(IcsScannerFaultEvent anEvent) {
		_notify(ICS_SCANNERFAULT_PROPERTY, anEvent);
	}

	/**
	 * Notifies all IcsScannerStatusListener listeners of the specified
	 * event.
	 * @param anEvent an IcsScannerStatusEvent.
	 */
	public static void notifyIcsScannerStatusListeners(IcsScannerStatusEvent anEvent) {
		_notify(ICS_SCANNERSTATUS_PROPERTY, anEvent);
	}

	/**
	 * Notifies all ImgProcessListener listeners of the specified
	 * event.
	 * @param anEvent an ImgProcessEvent.
	 */
	public static void notifyImgProcessListeners(ImgProcessEvent anEvent) {
		_notify(IMG_PROCESS_PROPERTY, anEvent);
	}

	/**
	 * Notifies all OthDataReviewRequestListener listeners of the specified
	 * event.
	 * @param aRequestCode a request code.
	 * @param aData a data associated with the request code.
	 * @param addtionalData addtional data associated with the request code.
	 */
	public static void notifyOthDataReviewRequestListeners(int aRequestCode, Object aData, Object addtionalData) {
		OthDataReviewRequestEvent event = new OthDataReviewRequestEvent(aRequestCode, aData, addtionalData);
		_notify(OTH_DATAREVIEWREQUEST_PROPERTY, event);
	}

	/**
	 * Notifies all OthImageTransformRefreshListener listeners of the specified
	 * event.
	 * @param flags flags for the refresh.
	 */
	public static void notifyOthImageTransformRefreshListeners(int flags) {
		OthImageTransformRefreshEvent event = new OthImageTransformRefreshEvent(flags);
		_notify(OTH_IMAGETRANSFORMREFRESH_PROPERTY, event);
	}

	/**
	 * Notifies all OthMainFrameRequestListener listeners of the specified
	 * event.
	 * @param aRequestCode a request code.
	 * @param aData a data associated with the request code.
	 * @param additonalData addtional data associated with the request code.
	 */
	public static void notifyOthMainFrameRequestListeners(int aRequestCode, Object aData, Object additonalData) {
		OthMainFrameRequestEvent event = new OthMainFrameRequestEvent(aRequestCode, aData, additonalData);
		_notify(OTH_MAINFRAMEREQUEST_PROPERTY, event);
	}

	/**
	 * Notifies all OthPerformanceSettingListener listeners of the specified
	 * event.
	 * @param aSetting a setting being changed.
	 * @param aValue   a new value.
	 */
	public static void notifyOthPerformanceSettingListeners(String aSetting, Object aValue) {
		OthPerformanceSettingEvent event = new OthPerformanceSettingEvent(aSetting, aValue);
		_notify(OTH_PERFORMANCESETTING_PROPERTY, event);
	}

	/**
	 * Notifies all OthPixelSizeListener listeners of the specified
	 * event.
	 * @param aPixelSize a new pixel size.
	 */
	public static void notifyOthPixelSizeListeners(Double aPixelSize) {
		OthPixelSizeEvent event = new OthPixelSizeEvent(aPixelSize);
		_notify(OTH_PIXELSIZE_PROPERTY, event);
	}

	/**
	 * Notifies all OthPlateViewListener listeners of the specified
	 * event.
	 * @param source a source of the event
	 * @param reason a reason for the event
	 * @param option option parameter depending on what reason is.
	 */
	public static void notifyOthPlateViewListeners(Object source, OthPlateViewEvent.Reason reason, Object option) {
		OthPlateViewEvent event = new OthPlateViewEvent(source, reason, option);
		_notify(OTH_PLATEVIEW_PROPERTY, event);
	}

	/**
	 * Notifies all OthProtocolLoadedListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol loaded.
	 */
	public static void notifyOthProtocolLoadedListeners(AcquisitionProtocol aProtocol) {
		OthProtocolLoadedEvent event = new OthProtocolLoadedEvent(aProtocol, aProtocol);
		_notify(OTH_PROTOCOLLOADED_PROPERTY, event);
	}

	/**
	 * Notifies all OthUIModeListener listeners of the specified
	 * event.
	 * @param aMode a UI mode.
	 */
	public static void notifyOthUIModeListeners(OthUIModeListener.UIMode aMode) {
		OthUIModeEvent event = new OthUIModeEvent(aMode);
		_notify(OTH_UIMODE_PROPERTY, event);
	}

	/**
	 * Notifies all of the default cursor.
	 */
	public static void notifyOthCursorDefaultListeners() {
		// Both cursor notifiers send request code 1 to main-frame listeners. Only the data
		// differs: null here, and Cursors.WAIT_CURSOR in the wait variant.
		notifyOthMainFrameRequestListeners(
			OthMainFrameRequestEvent.CURSOR_REQUEST,
			null,
			null
		);
	}
	
	/**
	 * Notifies all of the wait cursor.
	 */
	public static void notifyOthCursorWaitListeners() {
		notifyOthMainFrameRequestListeners(
			OthMainFrameRequestEvent.CURSOR_REQUEST, 
			Cursors.WAIT_CURSOR, 
			null
		);
	}

	/**
	 * Notifies all PclBinningListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aBinning a camera binning.
	 */
	public static void notifyPclBinningListeners(AcquisitionProtocol aProtocol,
			 int aBinning) {
		PclBinningEvent event = new PclBinningEvent(aProtocol, aProtocol, aBinning);
		_notify(PCL_BINNING_PROPERTY, event);
	}

	/**
	 * Notifies all PclCameraRoiListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aCameraRoi a camera ROI settings.
	 */
	public static void notifyPclCameraRoiListeners(AcquisitionProtocol aProtocol,
			 CameraRoiSettings aCameraRoi) {
		PclCameraRoiEvent event = new PclCameraRoiEvent(aProtocol, aProtocol, aCameraRoi);
		_notify(PCL_CAMERAROI_PROPERTY, event);
	}

	/**
	 * Notifies all PclChannelListListener listeners of the specified
	 * event.
	 */
	public static void notifyPclChannelListListeners() {
		// This reads the current protocol and its wavelengths at call time, so a current protocol
		// must be set before calling.
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		List<Wavelength> channelList = protocol.getWavelengths();
		PclChannelListEvent event = new PclChannelListEvent(protocol, protocol, channelList);
		_notify(PCL_CHANNELLIST_PROPERTY, event);
	}

	/**
	 * Notifies all PclChannelListListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aChannelList channels in the protocol.
	 */
	public static void notifyPclChannelListListeners(AcquisitionProtocol aProtocol,
			List<Wavelength> aChannelList) {
		PclChannelListEvent event = new PclChannelListEvent(aProtocol, aProtocol, aChannelList);
		_notify(PCL_CHANNELLIST_PROPERTY, event);
	}

	/**
	 * Notifies all PclChannelModifiedListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aWavelength a wavelength modified.
	 */
	public static void notifyPclChannelModifiedListeners(AcquisitionProtocol aProtocol,
			Wavelength aWavelength) {
		// The reason defaults to UNSPECIFIED for callers that do not give one.
		notifyPclChannelModifiedListeners(aProtocol, aWavelength, PclChannelModifiedEvent.Reason.UNSPECIFIED);
	}

	/**
	 * Notifies all PclChannelModifiedListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aWavelength a wavelength modified.
	 * @param reason a reason for modifying a channel.
	 */
	public static void notifyPclChannelModifiedListeners(AcquisitionProtocol aProtocol,
			Wavelength aWavelength, PclChannelModifiedEvent.Reason reason) {
		// Unlike most protocol events, the protocol is passed only once, followed by the
		// wavelength and the reason.
		PclChannelModifiedEvent event = new PclChannelModifiedEvent(aProtocol, aWavelength, reason);
		_notify(PCL_CHANNELMODIFIED_PROPERTY, event);
	}

	/**
	 * Notifies all PclDeviceListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aDevice a device.
	 * @param aSetting a device setting.
	 * @param isCurrent true if aSetting is the current setting or false otherwise.
	 */
	public static void notifyPclDeviceListeners(AcquisitionProtocol aProtocol,
			IDevice aDevice, IDevice aSetting, boolean isCurrent) {
		PclDeviceEvent event = new PclDeviceEvent(aProtocol, aProtocol, aDevice,
		aSetting, isCurrent);
		_notify(PCL_DEVICE_PROPERTY, event);
	}

	/**
	 * Notifies all PclHwafListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param anHwafInfo a hardware auto focus info.
	 * @param aCallReason a call reason.
	 * @param aDisabledReason a disabled reason
	 */
	public static void notifyPclHwafListeners(AcquisitionProtocol aProtocol,
			LaserAutoFocus anHwafInfo, PclHwafEvent.CallReason aCallReason, PclHwafEvent.DisabledReason aDisabledReason) {
		PclHwafEvent event = new PclHwafEvent(aProtocol, aProtocol, anHwafInfo, aCallReason, aDisabledReason);
		_notify(PCL_HWAF_PROPERTY, event);
	}

	/**
	 * Notifies all PclLink3DListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 */
	public static void notifyPclLink3DListeners(AcquisitionProtocol aProtocol) {
		PclLink3DEvent event = new PclLink3DEvent(aProtocol);
		_notify(PCL_LINK3D_PROPERTY, event);
	}

	/**
	 * Notifies all PclLockStateListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aReason a lock reason.
	 */
	public static void notifyPclLockStateListeners(AcquisitionProtocol aProtocol,
			PclLockStateEvent.Reason aReason) {
		PclLockStateEvent event = new PclLockStateEvent(aProtocol, aReason);
		_notify(PCL_LOCKSTATE_PROPERTY, event);
	}

	/**
	 * Notifies all PclNameListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aName a loaded protocol name.
	 */
	public static void notifyPclNameListeners(AcquisitionProtocol aProtocol,
			String aName) {
		PclNameEvent event = new PclNameEvent(aProtocol, aProtocol, aName);
		_notify(PCL_NAME_PROPERTY, event);
	}

	/**
	 * Notifies all PclObjectiveLensListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param anObjectiveLensInfo an objective lens info.
	 */
	public static void notifyPclObjectiveLensListeners(AcquisitionProtocol aProtocol, 
			ObjectiveLensInfo anObjectiveLensInfo) {
		// Objective lens and sac collar changes share PCL_OBJECTIVELENS_PROPERTY. Listeners tell
		// them apart by the Reason, which is NEW_OBJECTIVE here.
		PclObjectiveLensEvent event = new PclObjectiveLensEvent(
				aProtocol,
				aProtocol,
				anObjectiveLensInfo,
				PclObjectiveLensEvent.Reason.NEW_OBJECTIVE
		);
		_notify(PCL_OBJECTIVELENS_PROPERTY, event);
	}

	/**
	 * Notifies all PclPlateMapListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aReason another reason for the event.
	 */
	public static void notifyPclPlateMapListeners(AcquisitionProtocol aProtocol, PclPlateMapEvent.Reason aReason) {
		PclPlateMapEvent event = new PclPlateMapEvent(aProtocol, aProtocol, aReason);
		_notify(PCL_PLATEMAP_PROPERTY, event);
	}

	/**
	 * Notifies all PclPolychroicListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aPolychroic a polychroic.
	 */
	public static void notifyPclPolychroicListeners(AcquisitionProtocol aProtocol, Polychroic aPolychroic) {
		PclPolychroicEvent event = new PclPolychroicEvent(
				aProtocol,
				aProtocol,
				aPolychroic
		);
		_notify(PCL_POLYCHROIC_PROPERTY, event);
	}

	/**
	 * Notifies all PclObjectiveLensListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aSacCollarInfo a sac collar info.
	 */
	public static void notifyPclSacCollarListeners(AcquisitionProtocol aProtocol, ObjectiveLensInfo aSacCollarInfo) {
		// This goes to PclObjectiveLensListener listeners rather than a separate collar listener,
		// with the event marked NEW_SAC_COLLAR.
		PclObjectiveLensEvent event = new PclObjectiveLensEvent(
				aProtocol,
				aProtocol,
				aSacCollarInfo,
				PclObjectiveLensEvent.Reason.NEW_SAC_COLLAR
		);
		_notify(PCL_OBJECTIVELENS_PROPERTY, event);
	}

	/**
	 * Notifies all PclSwafListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aSwafInfo a software auto focus info.
	 */
	public static void notifyPclSwafListeners(AcquisitionProtocol aProtocol,
			SoftwareAutoFocus aSwafInfo) {
		PclSwafEvent event = new PclSwafEvent(aProtocol, aProtocol, aSwafInfo);
		_notify(PCL_SWAF_PROPERTY, event);
	}

	/**
	 * Notifies all PclTimeScheduleListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aTimeSchedule a time schedule.
	 */
	public static void notifyPclTimeScheduleListenersOrig(AcquisitionProtocol aProtocol,
			TimeSchedule aTimeSchedule) {
		PclTimeScheduleEvent event = new PclTimeScheduleEvent(aProtocol, aProtocol, aTimeSchedule);
		_notify(PCL_TIMESCHEDULE_PROPERTY, event);
	}
	
	/**
	 * Notifies all PclTimeScheduleListener listeners of the specified
	 * event.
	 * @param aProtocol a protocol being loaded.
	 * @param aTimeSchedule a time schedule.
	 */
	public static void notifyPclTimeScheduleListeners(AcquisitionProtocol aProtocol,
			TimeSchedule aTimeSchedule) {
		PclTimeScheduleEvent event = new PclTimeScheduleEvent(aProtocol, aProtocol, aTimeSchedule);
		_notify(PCL_TIMESCHEDULE_PROPERTY, event);
	}

	/**
	 * Notifies all listeners.
	 * @param aProperty property name.
	 * @param anEvent an event.
	 */
	private static <E> void _notify(String aProperty, E anEvent) {
		// Delivery is synchronous on the caller's thread, one listener after another in list
		// order. No exception reaches the caller: each is logged, and an exception thrown by one
		// listener's callback does not stop listeners later in the list from getting that event.
		try {
			// This returns without a warning when notifying is off or when no listener was ever
			// added for the property.
			if (!s_IsNotifying || !s_ListenerMap.containsKey(aProperty)) {
				return;
			}
			Method method = s_MethodMap.get(aProperty);
			// The method is null only for a property left out of the static block.
			if (method == null) {
				Debug.warn("Failed to notify a listener: No such method");
				return;
			}
			// The copy is taken under the lock, but the callbacks run outside it, so a listener
			// may add or remove listeners from inside its callback.
			List<EventListener> listenerList = EventNotifier.getPropertyListeners(aProperty);
			for (EventListener listener: listenerList) {
				// The event type is not checked at compile time. An event that does not fit the
				// callback's parameter raises IllegalArgumentException, which is logged below.
				try {
					method.invoke(listener, anEvent);
				} catch (InvocationTargetException ex) {
					// The reflection wrapper is unwrapped so the log shows the listener's own exception.
					Debug.warn("Failed to notify a listener", ex.getCause());
				}
			}
		} catch (Exception ex) {
			Debug.warn("Failed to notify a listener", ex);
		}
	}
}
