/*
 * Keeps the image stack settings and their XML in step: every setter stores its value and then
 * rebuilds m_SoapMessage, so the message never lags the fields. The getters return the stored
 * values, and getBaseFolderPathWithReviewScan joins the base folder with the trimmed review scan
 * subfolder.
 */
package com.api.applications.boxer.robotics.messages;

import java.io.File;

/**
 * Where and how the next image stack is written: the base folder, the folder naming style, the
 * annotation (plate ID) and an optional review scan subfolder of the base folder.
 */
public class ImageStack extends RoboticsMessage
{
	private String  m_BaseFolderPath        = "";
	/**
	 * Starts as the date-time naming style; setFolderNaming may set it to null, which drops the
	 * FolderNaming element from the message.
	 */
	private String  m_FolderNaming          = IMAGE_STACK_FOLDER_NAMING_DATETIME;
	private String  m_Annotation            = "";
	private boolean m_PrependAnnotation     = false;
	private String  m_ReviewScanFolderName  = "";

	public ImageStack()
	{
		_createMessage();
	}

	public void setBaseFolderPath(String baseFolderPath)
	{
		// Null is stored as "", so the getters never return null and BaseFolder is always written.
		m_BaseFolderPath = (baseFolderPath != null) ? baseFolderPath : "";
		_createMessage();
	}

	public String getBaseFolderPath()
	{
		return m_BaseFolderPath;
	}

	public void setFolderNaming(String folderNaming)
	{
		// Unlike the other string setters there is no null check here, so null is kept and the
		// FolderNaming element is left out.
		m_FolderNaming = folderNaming;
		_createMessage();
	}

	public String getFolderNaming()
	{
		return m_FolderNaming;
	}

	public void setAnnotation(String annotation)
	{
		m_Annotation = (annotation != null) ? annotation : "";
		_createMessage();
	}

	public String getAnnotation()
	{
		return m_Annotation;
	}

	public void setPrependAnnotation(boolean prependAnnotation)
	{
		m_PrependAnnotation = prependAnnotation;
		_createMessage();
	}

	public boolean isPrependAnnotation()
	{
		return m_PrependAnnotation;
	}

	/**
	 * The review scan subfolder as given; null is kept as "".
	 */
	public void setReviewScanFolderName(String reviewScanFolderName)
	{
		m_ReviewScanFolderName = (reviewScanFolderName != null) ? reviewScanFolderName : "";
		_createMessage();
	}

	public String getReviewScanFolderName()
	{
		return m_ReviewScanFolderName;
	}

	/**
	 * The review scan subfolder without surrounding blanks; "" when there is none.
	 */
	public String getReviewScanFolder()
	{
		return m_ReviewScanFolderName.trim();
	}

	/**
	 * The base folder, followed by the review scan subfolder when one is given. For example base
	 * "/data" and review scan folder "Review" give "/data/Review".
	 */
	public String getBaseFolderPathWithReviewScan()
	{
		String reviewScanFolder = getReviewScanFolder();
		// Tested after trimming, so a name of only blanks counts as none and the base path comes
		// back unchanged.
		if (reviewScanFolder.length() == 0)
		{
			return m_BaseFolderPath;
		}
		return m_BaseFolderPath + File.separator + reviewScanFolder;
	}

	@Override
	public String toString()
	{
		return getMessageNameFromTag("m:ImageStack");
	}

	private void _createMessage()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append("m:ImageStack").append(">");
		// BaseFolder, Annotation and ReviewScanFolder are always written, empty when unset;
		// FolderNaming and PrependAnnotation are written only when set.
		sb.append("<").append("m:BaseFolder").append(">").append(_xmlEncode(m_BaseFolderPath)).append("</").append("m:BaseFolder").append(">");
		if (m_FolderNaming != null)
		{
			sb.append("<").append("m:FolderNaming").append(">").append(_xmlEncode(m_FolderNaming)).append("</").append("m:FolderNaming").append(">");
		}
		sb.append("<").append("m:Annotation").append(">").append(_xmlEncode(m_Annotation)).append("</").append("m:Annotation").append(">");
		// A flag element with no text: present when true, absent when false.
		if (m_PrependAnnotation)
		{
			sb.append("<").append("m:PrependAnnotation").append("/>");
		}
		// Written as stored, blanks included; only getReviewScanFolder trims it.
		sb.append("<").append("m:ReviewScanFolder").append(">").append(_xmlEncode(m_ReviewScanFolderName)).append("</").append("m:ReviewScanFolder").append(">");
		sb.append("</").append("m:ImageStack").append(">");
		m_SoapMessage = sb.toString();
	}
}
