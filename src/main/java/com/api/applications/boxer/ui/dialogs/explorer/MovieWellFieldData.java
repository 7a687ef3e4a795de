/*
 * Holds one movie's well id, zero-based field index and destination folder, and builds its file
 * name as the well id plus "(fld N).avi" with N one-based.
 */
package com.api.applications.boxer.ui.dialogs.explorer;

import java.io.File;

public class MovieWellFieldData {
	
	public String m_WellId;
	public File m_DestDir;
	public String m_FileName;
	public int m_FieldIndex;

	
	public MovieWellFieldData(String wellId, int fieldIndex, File destDir){
		m_WellId = wellId;
		m_FieldIndex = fieldIndex;
		m_DestDir = destDir;
		m_FileName = String.format("%s(fld %d).avi", m_WellId, m_FieldIndex+1);
	}
	
	public String getFilePath() {
		return m_DestDir.getAbsolutePath() + File.separator + m_FileName;
	}
}
