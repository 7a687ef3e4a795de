/*
 * Holds a protocol's output options: an image format (default "TIFF"), two save flags and a list
 * of report path wrappers. Each setter records a change through addChangeCode in the "Acquisition
 * Options" group only when the value differs. The copy constructor clones each report wrapper into
 * a new list for the copy. equals covers the format, reports and flags while hashCode leaves
 * reports out, so equal objects still hash alike.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.ui.components.userdefined.ReportPathWrapper;

import java.util.ArrayList;
import java.util.List;

public class Output extends ProtocolMember implements IProtocolParameter {

	private String image_format = "TIFF";
	private boolean save3DImageAsDV;
	private boolean saveCellProfiler;
	private List<ReportPathWrapper> reports;
	
	public Output(AcquisitionProtocol protocolBelongsTo){
		super(protocolBelongsTo);
	}
	
	/**
	 * Only this constructor creates the reports list; the one-argument constructor leaves reports
	 * null until something assigns it.
	 */
	public Output(AcquisitionProtocol protocolBelongsTo, String image_format){
		super(protocolBelongsTo);
		this.image_format = image_format;
		reports = new ArrayList<ReportPathWrapper>();
	}

	public Output(Output oldObj, AcquisitionProtocol newProtocolBelongsTo) {
		super(oldObj, newProtocolBelongsTo);
		
		image_format = (oldObj.image_format!=null) ? new String(oldObj.image_format) : null;
		save3DImageAsDV = oldObj.save3DImageAsDV;
		saveCellProfiler = oldObj.saveCellProfiler;
		reports = new ArrayList<ReportPathWrapper>();
		// A wrapper whose clone throws is left out, so the copy can hold fewer reports than the
		// source.
		for(ReportPathWrapper rpw : oldObj.reports){
			try {
				reports.add((ReportPathWrapper)rpw.clone());
			} catch (Exception e) {
				//do nothing
			}
		}
	}

	public String getImage_format() {
		return image_format;
	}

	public void setImage_format(String image_format) {
		if((this.image_format==null && image_format!=null) || (this.image_format!=null && this.image_format.equals(image_format)==false)){
			this.image_format = image_format;
			addChangeCode("image_format","Acquisition Options");
		}
	}

	public boolean shouldSave3DImageAsDV() {
		return save3DImageAsDV;
	}

	public void setSave3DImageAsDV(boolean save3DImageAsDV) {
		if(this.save3DImageAsDV!=save3DImageAsDV){
			this.save3DImageAsDV = save3DImageAsDV;
			addChangeCode("save3DImageAsDv","Acquisition Options");
		}
	}
	
	public boolean shouldSaveAsCellProfiler() {
		return saveCellProfiler;
	}

	public void setSaveAsCellProfiler(boolean saveCellProfiler) {
		if(this.saveCellProfiler!=saveCellProfiler){
			this.saveCellProfiler = saveCellProfiler;
			addChangeCode("saveCellProfiler","Acquisition Options");
		}
	}


	public List<ReportPathWrapper> getReports() {
		return reports;
	}

	public void setReports(List<ReportPathWrapper> reports) {
		// Both lists must be non-null; the assert checks this only when assertions are enabled.
		assert this.reports!=null && reports!=null;
		
		// The lists differ when their sizes differ or any pair at the same position is unequal, so
		// the same reports in another order count as a change. An equal list is not stored; a
		// differing one is kept by reference.
		boolean isDifferent = this.reports.size() != reports.size();
		//if same size, make sure each report path wrapper class is the same.
		if(isDifferent==false){
			for(int k  = 0; k < this.reports.size(); k++){
				isDifferent = this.reports.get(k).equals(reports.get(k))==false;
				if(isDifferent){
					break;
				}
			}
		}
		
		if(isDifferent){
			this.reports = reports;
			addChangeCode("reports", "Acquisition Options");
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((image_format == null) ? 0 : image_format.hashCode());
		result = prime * result + (save3DImageAsDV ? 1231 : 1237);
		result = prime * result + (saveCellProfiler ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Output other = (Output) obj;
		if (image_format == null) {
			if (other.image_format != null)
				return false;
		} else if (!image_format.equals(other.image_format))
			return false;
		
		if(reports == null){
			if(other.reports != null)
				return false;
		} else if( reports.equals(other.reports) == false){
			return false;
		}
		
		if (save3DImageAsDV != other.save3DImageAsDV)
			return false;
		if (saveCellProfiler != other.saveCellProfiler)
			return false;
		return true;
	}

}
