/*
 * One class covers two kinds of entry in the report list, told apart by whether the path is null.
 * Report rows are built from a path and a kind; title rows are built from a title. Names and HTML
 * labels come from the path or the title, and the two static methods give the shared and personal
 * folders that hold the report files. Equality uses the path and title, so the checked flag never
 * affects lookups.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.utils.BoxerUtil;

import java.io.File;
import java.nio.file.Path;

/**
 * A report type file (".xatt") as a row of the report list, with its kind ("system" or "custom")
 * and whether it is checked; or, without a path, a title row that heads a group of rows. Two rows
 * are equal when they have the same path and title.
 */
public class ReportPathWrapper
	implements Cloneable
{
	/**
	 * getName strips this suffix only when the file name ends with it exactly. The match is
	 * case-sensitive, so "a.XATT" keeps its suffix.
	 */
	private static final String REPORT_SUFFIX = ".xatt";

	private final Path m_Path;
	private final String m_Type;
	private final String m_Title;
	/**
	 * Mutable and left out of equals and hashCode, so a checked row stays equal to an unchecked
	 * copy.
	 */
	private boolean m_Selected = false;

	/** A title row. */
	public ReportPathWrapper(String title)
	{
		m_Path = null;
		m_Type = null;
		m_Title = title;
	}

	/** A report row. */
	public ReportPathWrapper(Path path, String type)
	{
		m_Path = path;
		m_Type = type;
		m_Title = null;
	}

	/** Folder of the report types that come with the application, shared by all users. */
	public static String getSystemReportDir()
	{
		return new File(BoxerUtil.getSharedInstance().getUserAppDataDir_shared(), "ReportTypes").getAbsolutePath();
	}

	/** Folder of the user's own report types. */
	public static String getCustomReportDir()
	{
		return new File(BoxerUtil.getSharedInstance().getUserAppDataDir_personal(), "ReportTypes").getAbsolutePath();
	}

	public Path getPath()
	{
		return m_Path;
	}

	public String getType()
	{
		return m_Type;
	}

	/** The title of a title row; null for a report row. */
	public String getTitle()
	{
		return m_Title;
	}

	/** The report's name: its file name without ".xatt"; null for a title row. */
	public String getName()
	{
		if (m_Path == null) {
			return null;
		}
		String name = m_Path.getFileName().toString();
		// "plate.xatt" gives "plate". A file name without the suffix is returned unchanged.
		return name.endsWith(REPORT_SUFFIX) ? name.substring(0, name.length() - REPORT_SUFFIX.length()) : name;
	}

	public boolean isSelected()
	{
		return m_Selected;
	}

	public void setSelected(boolean selected)
	{
		m_Selected = selected;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Object.clone makes a shallow copy. The clone shares the Path and strings and takes the
		// checked flag as it is now.
		return super.clone();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ReportPathWrapper)) {
			return false;
		}
		ReportPathWrapper other = (ReportPathWrapper) obj;
		// The kind is ignored, so the same path as "system" and as "custom" compares equal. A
		// title row never equals a report row that has a path.
		return java.util.Objects.equals(m_Path, other.m_Path) && java.util.Objects.equals(m_Title, other.m_Title);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(m_Path, m_Title);
	}

	/**
	 * Title rows in bold; report rows indented under them.
	 */
	@Override
	public String toString()
	{
		if (m_Path == null) {
			return "<html><b>" + m_Title + "</b></html>";
		}
		// Three non-breaking spaces indent report rows under their title.
		return "<html>&nbsp;&nbsp;&nbsp;" + getName() + "</html>";
	}
}
