/*
 * Replaces the exclude list of the current protocol's acquisition map with the entries from a
 * SetAcquisitionMap message, then saves the protocol. Each entry becomes a protocol exclude tied
 * to that protocol, and problems come back as strings instead of being thrown.
 */
package com.api.applications.boxer.robotics.messages;

import com.api.applications.boxer.data.protocoldesign.AcquisitionMap;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ExcludeMutable;
import com.api.applications.boxer.robotics.messages.jaxb.Exclude;
import com.api.applications.boxer.robotics.messages.jaxb.SetAcquisitionMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//set acquisition map 
public class SetAcquisitionMapCmd extends ProtocolCreationExt<SetAcquisitionMap> {
    protected List<Exclude> exclude;

	public SetAcquisitionMapCmd(SetAcquisitionMap dataSetAcquisitionMap) {
		super(dataSetAcquisitionMap);
	}
	public List<Exclude> getExclude() {
        if (exclude == null) {
            exclude = new ArrayList<Exclude>();
        }
        return this.exclude;
    }

	@Override
	public List<String> DoAction() {
		List<String> errs=new ArrayList<>();
		try {

			AcquisitionProtocol prot=getProtocol();
			AcquisitionMap am=prot.getPlateMap().getAcquisitionMap();
			// An empty exclude list in the message gives an empty set here, and that empty set is
			// still passed to setExcludes.
			HashSet<com.api.applications.boxer.data.protocoldesign.Exclude> exMut=new HashSet<>();
	      	for(Exclude e : data().getExcludes())
	      	{
	      		exMut.add(toProtocolExclude(prot, e));
	      	}
	      	am.setExcludes(exMut);
	      
			// On success the returned list comes from save(). If any step throws, the exception
			// text is added to the list instead.
			errs=save();

		}catch(Exception e) {
			errs.add(e.toString());
		}
		return errs;
	}
	
    /**
     * Only the row and the column are copied into the new exclude.
     */
    private ExcludeMutable toProtocolExclude(AcquisitionProtocol prot,Exclude jaxbExclude)
    {
    	ExcludeMutable exc=new ExcludeMutable(prot);
    	
    	exc.setRow(jaxbExclude.getRow());
	  	exc.setCol(jaxbExclude.getColumn());
	  
	  	return exc;
    }
}
