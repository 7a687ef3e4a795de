/*
 * Holds the state for building fused images: the list of fused definitions, the set of selected
 * wells and an optional single field to fuse. clear resets the selection and the single field but
 * leaves the fused definitions untouched, and print logs each selected well's id with its current
 * field index.
 */
package com.api.applications.boxer.data.imagestack;

import com.api.applications.boxer.data.ScannedWellInfo;
import com.api.framework.util.Debug;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class FusedImageModel {

	private Vector<FusedDefinition> fusedDefinition;
	private Set<ScannedWellInfo> selectedWells;
	private ScannedWellInfo singleFieldToFuse;
	
	
	
	public FusedImageModel () {
		fusedDefinition = new Vector<FusedDefinition>();
		selectedWells = new HashSet<ScannedWellInfo>();
		singleFieldToFuse = null;
	}
	
	
	public Set<ScannedWellInfo> getSelectedWells() {
		return selectedWells;
	}



	public void setSelectedWells(Set<ScannedWellInfo> selectedWells) {
		// The given set is stored as is, not copied, so a later clear() also empties the caller's
		// set.
		this.selectedWells = selectedWells;
	}



	public Vector<FusedDefinition> getFusedDefinition() {
		return fusedDefinition;
	}

	public void setFusedDefinition(Vector<FusedDefinition> fusedDefinition) {
		this.fusedDefinition = fusedDefinition;
	}

	
	
	public ScannedWellInfo getSingleFieldToFuse() {
		return singleFieldToFuse;
	}


	public void setSingleFieldToFuse(ScannedWellInfo singleFieldToFuse) {
		this.singleFieldToFuse = singleFieldToFuse;
	}

	
	
	public void clearSingleFieldToFuse() {
		this.singleFieldToFuse = null;
	}


	public void clear() {
		clearSingleFieldToFuse();
		selectedWells.clear();
	}

	public void print() {
		Debug.info("Fused Image Model: Selected Wells");
		Iterator<ScannedWellInfo> it = selectedWells.iterator();
		while (it.hasNext()) {
			ScannedWellInfo w = it.next();
			Debug.info("   Well: " + w.getWellId() + "; Field = " + w.getCurrentSelectedFieldIndex());
		}
		
	}
	
}
