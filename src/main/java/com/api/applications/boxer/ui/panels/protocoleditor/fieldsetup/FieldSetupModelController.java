package com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup;

import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthPixelSizeEvent;
import com.api.applications.boxer.events.OthPixelSizeListener;
import com.api.applications.boxer.events.PclCameraRoiEvent;
import com.api.applications.boxer.events.PclCameraRoiListener;
import com.api.applications.boxer.events.PclDeviceEvent;
import com.api.applications.boxer.events.PclDeviceListener;
import com.api.applications.boxer.events.PclObjectiveLensEvent;
import com.api.applications.boxer.events.PclObjectiveLensListener;
import com.api.applications.boxer.events.PclPlateMapEvent;
import com.api.applications.boxer.events.PclPlateMapListener;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.WellInfo;

import java.util.Vector;

/**
 * A <code>FieldSetupModelController</code> listens to protocol and device change events in order
 * to maintain consistency of the user's selected field layout within the <code>FieldSetupModel</code>.
 */
public class FieldSetupModelController implements CrtProtocolListener,
		OthPixelSizeListener, PclDeviceListener, PclObjectiveLensListener, PclPlateMapListener,
        PclCameraRoiListener {

	private FieldSetupModel m_Model;

	/**
	 * The constructor sets up event registrations
	 * @param model The model for which this controller assists in event recognition
	 */
	public FieldSetupModelController(FieldSetupModel model) {
		// The model is assigned before registering, because an event may be delivered as soon as a
		// listener is added.
		this.m_Model = model;
		EventNotifier.addOthPixelSizeEventListener(this);
		EventNotifier.addCrtProtocolEventListener(this);
		EventNotifier.addPclDeviceEventListener(this);
		EventNotifier.addPclObjectiveLensEventListener(this);
		EventNotifier.addPclPlateMapEventListener(this);
		EventNotifier.addPclCameraRoiEventListener(this);
	}

	@Override
	/**
	 * Responds to plate map changes of the current protocol.
	 */
	public void evtPclPlateMap(PclPlateMapEvent evt) {
		if (!evt.isFromCurrentProtocol())
			return;		// Discard deferred events that are not current

		if (evt.getReason() == PclPlateMapEvent.Reason.NUMBER_OF_FIELDS_CHANGED
			|| evt.getReason() == PclPlateMapEvent.Reason.NUMBER_OF_FIELD_ROWS_OR_COLUMNS_CHANGED
			|| evt.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_X_CHANGED
			|| evt.getReason() == PclPlateMapEvent.Reason.FIELD_SPACING_Y_CHANGED) {

			// These changes alter the layout's size or spacing, so positions are reset for every
			// layout type, not only fixed ones.
			m_Model.resetCCDPanelPositions(true);

		} else if (evt.getReason() == PclPlateMapEvent.Reason.FIELD_ACQUISITION_PATTERN_CHANGED) {
			// Only update the model if the field pattern is FIXED spacing
			if (m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED ||
					m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR)
				m_Model.resetCCDPanelPositions(false);
		} else if (evt.getReason() == PclPlateMapEvent.Reason.NEW_ACQUISITION_MODE) {
			// The acquisition mode has changed, so we
			// must rebuild the pointlist:
			if (m_Model.getType() == FieldSetupModel.FieldSpacingType.POINTLIST) {
				// The point list is rebuilt from the model's own absolute positions. No device
				// change is involved here.
				m_Model.rebuildPointList(m_Model.getFieldsInAbsoluteCoordinates());
			}
		}
	}

	@Override
	/**
	 * Given a new lens and possibly a magnifier,
     * recalculate the field images.
	 */
	public void evtPclObjectiveLens(PclObjectiveLensEvent evt) {
		if (!evt.isFromCurrentProtocol())
			return;		// Discard deferred events that are not current

		_updateLocalModelInfo();

		// Only fixed layouts derive positions from the lens. Point lists and other layouts keep
		// their existing offsets.
		if (m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED ||
				m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR)
			m_Model.resetCCDPanelPositions(false);
	}

	@Override
	/**
	 * If the plate definition has changed, update the field layout for the new device.
	 */
	public void evtPclDevice(PclDeviceEvent event) {
		if (!event.isFromCurrentProtocol())
			return;

		// In case the algorithm for updating the model wants to use
		// the well offsets currently specified.
		Vector<CCDPanelInfo> oldPanels = m_Model.getPanelInfoList();

		WellInfo oldRep = m_Model.getRepresentativeWell() != null ?
				m_Model.getRepresentativeWell().clone() : null;

		// The representative well and spacing type are refreshed before the layout type is
		// checked. The old representative well was cloned first.
		_updateLocalModelInfo();
		// Point lists are rebuilt from the absolute coordinates on the previous device
		if (m_Model.getType() == FieldSetupModel.FieldSpacingType.POINTLIST) {
			Vector<WellInfo> oldWellList = null;
			// Last Well/Plate Type referenced to calculate pointlist points
			PlateTypeConfigInfo oldPlateType = null;

			// With no old device, oldPlateType and oldWellList stay null and are passed on as
			// null.
			if (event.getOldDevice() != null) {
                oldWellList = new Vector<>();
				// Now store the well/plate info from the previous protocol to calculate
				// the absolute coordinates for the pointlist points.
				oldPlateType = ProtocolConfig.mapDeviceToPlateTypeConfigInfo(event.getOldDevice());
				// Copies of the wells are passed so that
				// FieldSetupModel.getFieldsInAbsoluteCoordinates() gets the right offsets.
				for (WellInfo wi : event.getOldDevice().getWellMap().values())
				{
					// Center positions are set explicitly on each copy, so the copy carries the
					// old device's well centers.
					WellInfo copyWell = wi.clone();
					copyWell.setCenterPositionX_um(wi.getCenterPositionX_um());
					copyWell.setCenterPositionY_um(wi.getCenterPositionY_um());
					oldWellList.add(copyWell);
				}
			}

			// Points are turned into absolute plate positions using the old device's wells. They
			// are then rebuilt against the new device's wells.
			Vector<CCDPanelInfo> toFieldsList = m_Model.getFieldsInAbsoluteCoordinates(oldPlateType, oldWellList);
			m_Model.rebuildPointList(toFieldsList);
		    // A second refresh runs after the rebuild, so the spacing type matches the rebuilt
		    // point list.
		    _updateLocalModelInfo();
		} else if (m_Model.getType() != FieldSetupModel.FieldSpacingType.FIXED
				&& m_Model.getType() != FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR) {
			// Other non-fixed layouts scale their offsets with the well width,
			// when a loaded protocol switches between two known devices.
			if (event.getProtocol() != null &&
					event.getProtocol().getProtocolState() == AcquisitionProtocol.ProtocolState.LOADED &&
					event.getOldDevice() != null &&
					event.getNewDevice() != null) {
				// The offsets and shift scale by the well width ratio. For example, 8 mm old wells
				// and 4 mm new wells give 0.5, so a 1000 um offset becomes 500 um.
				double rescaling = event.getNewDevice().getWellParametersWidth_MM()/event.getOldDevice().getWellParametersWidth_MM();
				// oldPanels was read before the local refresh, so these are the offsets the layout
				// had on the old device.
				_rescaleOffsetPointsForNewWellSize(oldPanels, rescaling);
			}
            _updateLocalModelInfo();
		}

    }


    @Override
	/**
	 * If the ROI has changed, update the field layout.
	 */
	public void evtPclCameraRoi(PclCameraRoiEvent event) {
		if (!event.isFromCurrentProtocol())
			return;		// Discard deferred events that are not current

		_updateLocalModelInfo();

		// If the ROI changed, it will certainly change the
		// positions of the fields in the field layout.
		if (m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED ||
				m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR)
			m_Model.resetCCDPanelPositions(false);

    }


    @Override
	/** Respond to a change in the CCD pixel size, which may affect
	 * the estimated spacing between the fields.
	 */
	public void evtOthPixelSize(OthPixelSizeEvent evt) {
		if (!evt.isFromCurrentProtocol())
			return;		// Discard deferred events that are not current

		_updateLocalModelInfo();

		// If the pixel size changed, then the physical dimensions of the field will change also.
		if (m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED ||
				m_Model.getType() == FieldSetupModel.FieldSpacingType.FIXED_CIRCULAR)
			m_Model.resetCCDPanelPositions(false);

    }

    @Override
	/**
	 * Refreshes the local model information whenever the current protocol changes.
	 */
	public void evtCrtProtocol(CrtProtocolEvent evt) {
		// A protocol change only refreshes the local info. It has no currentness check and no
		// reset.
		_updateLocalModelInfo();
    }

	/**
	 * Centralized method to update view's indicative mirror of model.
	 */
	private void _updateLocalModelInfo() {

		// The representative well is updated before the overlap is read.
		m_Model.updateRepresentativeWell();

		double fixedSpacingActualOverlap = m_Model.getFixedSpacingOverlap();
		// -Double.MAX_VALUE marks an overlap that is not set.
		boolean presentInFixedSpacing = fixedSpacingActualOverlap != -Double.MAX_VALUE;

		// Only the -Double.MAX_VALUE marker selects XY spacing. Any real overlap, including 0,
		// selects overlap spacing.
		if (!presentInFixedSpacing)
			m_Model.setFixedSpacingType(FieldSetupModel.FixedSpacingType.FIXED_SPACING_XY);
		else
			m_Model.setFixedSpacingType(FieldSetupModel.FixedSpacingType.FIXED_SPACING_OVERLAP);
	}

    /**
     * Scales the field offsets and the shift position by the given factor, so that
     * the layout follows a change of the well size.
     *
     * @param panelInfoList Fields whose center positions are scaled
     * @param wellScale Ratio of the new well width to the old well width
     */
    private void _rescaleOffsetPointsForNewWellSize(Vector<CCDPanelInfo> panelInfoList, double wellScale) {

		// The given list is changed in place and then handed back to the model.
		for (CCDPanelInfo panelInfo : panelInfoList) {
			panelInfo.setPanelCenterPositionX(panelInfo.getPanelCenterPositionX() * wellScale);
			panelInfo.setPanelCenterPositionY(panelInfo.getPanelCenterPositionY() * wellScale);
		}
        // The shift is scaled by the same factor as the field offsets.
        m_Model.setShiftPositionX(m_Model.getShiftPositionX()*wellScale);
        m_Model.setShiftPositionY(m_Model.getShiftPositionY()*wellScale);

		m_Model.setPanelInfoList(panelInfoList);
	}

}
