package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Direction;
import com.api.applications.boxer.robotics.messages.jaxb.Point;
import com.api.applications.boxer.robotics.messages.jaxb.SetAcquisitionMode;
import com.api.applications.boxer.robotics.messages.jaxb.Type;
import com.api.applications.boxer.ui.panels.protocoleditor.fieldsetup.FieldSetupModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies the field layout from the request to the protocol, then saves it.
 */
public class SetAcquisitionModeCmd extends ProtocolCreationExt<SetAcquisitionMode> {

	public SetAcquisitionModeCmd(SetAcquisitionMode dataSetAcquisitionMode) {
		super(dataSetAcquisitionMode);

	}

	@Override
	public List<String> DoAction() {
		List<String> errs=new ArrayList<>();
		try {
			AcquisitionProtocol prot=getProtocol();
			//field settings are applied through the field setup model
			FieldSetupModel prot_md=new FieldSetupModel(prot);

			//only FIXED and POINTLIST are handled
			Type t=data().getType();
			if(t==Type.FIXED) {
				prot_md.setType(FieldSetupModel.FieldSpacingType.FIXED);
				prot_md.setFixedSpacingType(FieldSetupModel.FixedSpacingType.FIXED_SPACING_XY);
				// The field count is rows times columns, e.g. 3 rows and 4 columns give 12 fields.
				// The excludes follow the new count, as the Fields card has them: a well left out
				// whole stays out whole.
				int oldNumFields=prot_md.getCurrentNumFields();
				prot_md.setCurrentNumFields(data().getLayout().getRows()*data().getLayout().getColumns());
				prot_md.rebuildExcludes(oldNumFields, prot_md.getCurrentNumFields());
				prot_md.setCurrentNumRows(data().getLayout().getRows());
				prot_md.setCurrentNumCols(data().getLayout().getColumns());
				prot_md.setFixedSpacingXY_X(data().getSpacing().getX());
				prot_md.setFixedSpacingXY_Y(data().getSpacing().getY());
				prot_md.setShiftPositionX(data().getShift().getX());
				prot_md.setShiftPositionY(data().getShift().getY());
				// Direction is set on the protocol directly, not through the model, and only for
				// FIXED.
				prot.getPlateMap().getAcquisitionMode().setDirection(toProtocolDirection(prot, data().getDirection()));
			}else if(t==Type.POINTLIST) {
				prot_md.setType(FieldSetupModel.FieldSpacingType.POINTLIST);
				//replace the current points of the protocol
				prot_md.clear();
				// After the clear, only the points in the request remain, so an empty list leaves
				// no points.
				for(Point p:data().getPoints()) {
					prot_md.addOffsetPointField(p.getX(),p.getY());
				}
			}
			
			errs=save();

		}catch(Exception e) {
			errs.add(e.toString());
		}
		return errs;
	}
	
    /**
     * Copies the value string of the request direction into a new protocol Direction.
     */
    private Direction toProtocolDirection(AcquisitionProtocol prot,com.api.applications.boxer.robotics.messages.jaxb.Direction jd)
    {
    	Direction d=new Direction(prot);
    	d.setValue(jd.value());
    	return d;
    }

}
