/*
 * Loads the objective lens table once into a lazily created singleton and answers lens queries
 * against it, filtered by the lens list the shared scanner reports at call time. The table never
 * changes after construction, but the filtered list is rebuilt on every call, so results follow
 * the instrument without a reload.
 */
package com.api.applications.boxer.config;

import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICLenList;
import com.api.icsconnector.hardware.ICScanner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The objective lens table, read from the class path resource {@value #LENS_TABLE_RESOURCE}: one
 * lens element per objective with the attributes id, description, magnification,
 * numerical_aperture, immersion_type, immersion_index, focal_length_mm, working_distance_mm and
 * manufacturer_pn. The lenses of the configuration are those of the table that the instrument
 * has; while the instrument reports no lenses, every lens of the table counts.
 */
public class DeltaVisionObjectiveLensConfigEngine
{
	public static final String LENS_TABLE_RESOURCE = "/config/objective_lenses.xml";

	private static DeltaVisionObjectiveLensConfigEngine s_Instance = null;

	private final List<DeltaVisionObjectiveLensConfigInfo> m_Table = new ArrayList<DeltaVisionObjectiveLensConfigInfo>();

	public static synchronized DeltaVisionObjectiveLensConfigEngine getInstance()
	{
		// Creation runs under the class lock, so concurrent first callers share one instance and
		// the table is read only once.
		if (s_Instance == null)
			s_Instance = new DeltaVisionObjectiveLensConfigEngine();
		return s_Instance;
	}

	private DeltaVisionObjectiveLensConfigEngine()
	{
		try (InputStream in = DeltaVisionObjectiveLensConfigEngine.class.getResourceAsStream(LENS_TABLE_RESOURCE))
		{
			if (in == null)
			{
				Debug.warn("Objective lens table " + LENS_TABLE_RESOURCE + " not found");
				// A missing resource leaves the table empty, and every query then returns an empty
				// list, null or false.
				return;
			}
			// getElementsByTagName finds lens elements at any depth, in document order, which
			// becomes the table order.
			NodeList lenses = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("lens");
			for (int i = 0; i < lenses.getLength(); i++)
			{
				Element e = (Element) lenses.item(i);
				// Integer.parseInt rejects surrounding spaces, hence the trim; Double.parseDouble
				// already ignores them. A bad number throws, is logged below and stops the loop,
				// keeping only the lenses read before it.
				m_Table.add(new DeltaVisionObjectiveLensConfigInfo(Integer.parseInt(e.getAttribute("id").trim()), e.getAttribute("description"),
						Double.parseDouble(e.getAttribute("magnification")), Double.parseDouble(e.getAttribute("numerical_aperture")),
						e.getAttribute("immersion_type"), Double.parseDouble(e.getAttribute("immersion_index")),
						Double.parseDouble(e.getAttribute("focal_length_mm")), Double.parseDouble(e.getAttribute("working_distance_mm")),
						e.getAttribute("manufacturer_pn")));
			}
		}
		catch (Exception e)
		{
			Debug.warn("Failed to read the objective lens table", e);
		}
	}

	/**
	 * The lenses of the table that the instrument has, in table order.
	 */
	public List<DeltaVisionObjectiveLensConfigInfo> getDVObjectiveLensConfigList()
	{
		ICLenList installed = ICScanner.getSharedInstance().getICLenList();
		// A null lens list at either level, or an empty one, counts as no report. The copy lets
		// callers change the returned list without touching the table.
		if (installed == null || installed.getLensList() == null || installed.getLensList().isEmpty())
			return new ArrayList<DeltaVisionObjectiveLensConfigInfo>(m_Table);
		List<DeltaVisionObjectiveLensConfigInfo> list = new ArrayList<DeltaVisionObjectiveLensConfigInfo>();
		for (DeltaVisionObjectiveLensConfigInfo info : m_Table)
		{
			// Membership depends only on the id: table ids 1, 2 and 3 with reported lens 2 give
			// the list [2].
			if (installed.getLensById(info.getId()) != null)
				list.add(info);
		}
		return list;
	}

	/**
	 * The lens of the configuration with that id, or null.
	 */
	public DeltaVisionObjectiveLensConfigInfo getDeltaVisionObjectiveLensConfigInfoById(int id)
	{
		return getDeltaVisionObjectiveLensConfigInfoById(id, false);
	}

	/**
	 * The lens with that id, or null; with ignoreBoxerConfig the whole table is searched, not only
	 * the lenses of the instrument.
	 */
	public DeltaVisionObjectiveLensConfigInfo getDeltaVisionObjectiveLensConfigInfoById(int id, boolean ignoreBoxerConfig)
	{
		// In that example, id 3 gives null by default but returns the lens of id 3 with
		// ignoreBoxerConfig. With duplicate ids the first in table order is returned.
		for (DeltaVisionObjectiveLensConfigInfo info : ignoreBoxerConfig ? m_Table : getDVObjectiveLensConfigList())
		{
			if (info.getId() == id)
				return info;
		}
		return null;
	}

	/**
	 * True when a lens of the configuration is a water immersion lens.
	 */
	public boolean hasWaterTypeLens()
	{
		for (DeltaVisionObjectiveLensConfigInfo info : getDVObjectiveLensConfigList())
		{
			// Case is ignored, so "Water" counts, and a null immersion type never matches.
			if ("water".equalsIgnoreCase(info.immersionType))
				return true;
		}
		return false;
	}
}
