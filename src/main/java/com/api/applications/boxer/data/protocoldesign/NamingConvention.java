/*
 * Keeps a protocol's grid naming scheme: row and column counts, a type string, and two sets of
 * RowColNaming entries for rows and columns. Each setter stores a new value only when it differs
 * from the current one, then reports it through addChangeCode under the field's name, so setting
 * an equal value is silent. The copy constructor ties the copy to a new protocol and gives it its
 * own sets, but the RowColNaming elements are shared with the source. Equality and hashing cover
 * all five fields.
 */
package com.api.applications.boxer.data.protocoldesign;

import java.util.HashSet;

public class NamingConvention extends ProtocolMember implements IProtocolParameter {

	private HashSet<RowColNaming> namingRows;
	private HashSet<RowColNaming> namingColumns;
	private int rows;
	private int columns;
	private String type;
	
	public NamingConvention(AcquisitionProtocol protocolBelongsTo){
		super(protocolBelongsTo);
	}

	public NamingConvention(NamingConvention oldObj, AcquisitionProtocol newProtocolBelongsTo) {
		
		super(oldObj, newProtocolBelongsTo);
		
		// The copy gets new HashSet instances, so adding to or removing from them does not touch
		// the original's sets, but the entries are the same objects.
		namingRows = (oldObj.namingRows!=null) ? new HashSet<RowColNaming>(oldObj.namingRows) : null;
		namingColumns =(oldObj.namingColumns!=null) ? new HashSet<RowColNaming>(oldObj.namingColumns) : null;
		rows = oldObj.rows;
		columns = oldObj.columns;
		type = (oldObj.type!=null) ? new String(oldObj.type) : null;
	}
	
	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		if(this.rows!=rows){
			this.rows = rows;
			addChangeCode("rows");
		}
	}

	public int getColumns() {
		return columns;
	}

	public void setColumns(int columns) {
		if(this.columns!=columns){
			this.columns = columns;
			addChangeCode("columns");
		}
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		if((this.type==null && type!=null) || (this.type!=null && this.type.equals(type)==false)){
			this.type = type;
			addChangeCode("type");
		}
	}

	public HashSet<RowColNaming> getNamingRows() {
		return namingRows;
	}

	public void setNamingRows(HashSet<RowColNaming> namingRows) {
		// Sets are compared with HashSet.equals, so a different set holding the same entries
		// counts as unchanged and is not stored. A differing set is kept by reference, so later
		// edits to the caller's set show through here with no change code. Setting null over a
		// non-null set is stored and recorded.
		if((this.namingRows==null && namingRows!=null) || (this.namingRows!=null && this.namingRows.equals(namingRows)==false)){
			this.namingRows = namingRows;
			addChangeCode("namingRows");
		}
	}

	public HashSet<RowColNaming> getNamingColumns() {
		return namingColumns;
	}

	public void setNamingColumns(HashSet<RowColNaming> namingColumns) {
		if((this.namingColumns == null && namingColumns!=null) || (this.namingColumns!=null && this.namingColumns.equals(namingColumns)==false)){
			this.namingColumns = namingColumns;
			addChangeCode("namingColumns");
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + columns;
		result = prime * result
				+ ((namingColumns == null) ? 0 : namingColumns.hashCode());
		result = prime * result
				+ ((namingRows == null) ? 0 : namingRows.hashCode());
		result = prime * result + rows;
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		NamingConvention other = (NamingConvention) obj;
		if (columns != other.columns)
			return false;
		if (namingColumns == null) {
			if (other.namingColumns != null)
				return false;
		} else if (!namingColumns.equals(other.namingColumns))
			return false;
		if (namingRows == null) {
			if (other.namingRows != null)
				return false;
		} else if (!namingRows.equals(other.namingRows))
			return false;
		if (rows != other.rows)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}
}
