/*
 * Holds the analyses and the active ones, in activation order. resetData and copyFromProtocol
 * rebuild them from parameter strings through JyAnalysisFactory, and each analysis has its
 * wavelength parameters bound to the model's protocol. The process methods wrap the image stack in
 * a JyImageStack, run each active analysis, and write one CSV results file per instance. In
 * between-protocols mode they can also trim the next protocol's wells and points. copyToProtocol
 * and updateXDCE write the set back, and listeners are told of every change.
 */
package com.api.applications.boxer.data.analysis;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.imagestack.ImageStackConfig;
import com.api.applications.boxer.data.protocoldesign.AcquisitionMap;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.Exclude;
import com.api.applications.boxer.data.protocoldesign.ExcludeMutable;
import com.api.applications.boxer.data.protocoldesign.OffsetPoint;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.ReviewScanProtocol;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.events.AnalysisEvent;
import com.api.applications.boxer.events.AnalysisListener;
import com.api.applications.boxer.events.LclAnalysisResultEvent;
import com.api.applications.boxer.managers.ReviewScanManager;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.formats.ScannerImage;
import com.api.scripting.IJyAnalysis;
import com.api.scripting.IJyResults;
import com.api.scripting.IJySettings;
import com.api.scripting.impl.DefaultJyAnalysis;
import com.api.scripting.impl.DefaultJyAnalysisWellsToPoints;
import com.api.scripting.impl.JyWavelengthParameter;
import com.api.scripting.impl_p.JyImageStack;
import com.api.scripting.impl_p.JySettings;
import com.api.scripting.impl_p.JySnapshotImage;
import com.api.scripting.impl_p.JyUtils;

import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The analyses of a protocol's Smart Scan settings, which of them are active, and their runs on
 * snapshots and image stacks. An active analysis is named in protocols as
 * "ClassName.InstanceName". Listeners hear of analyses added, removed, activated, deactivated and
 * reset.
 */
public class AnalysisModel
{
	/**
	 * Between protocols, analyses run after a scan select the wells (or points) of the next
	 * protocol of a review scan chain.
	 */
	public enum Mode
	{
		/**
		 * The only mode. Runs choose whether to touch the next protocol by comparing against it.
		 */
		ANALYZE_BETWEEN_PROTOCOLS
	}

	public enum ProcessingReason
	{
		/**
		 * Only REVIEW_SCAN changes behaviour: it keeps a pending stop request instead of clearing
		 * it.
		 */
		RELOAD, MANUAL_RUN, MANUAL_RUN_ALL, REVIEW_SCAN
	}

	public enum SaveStatus
	{
		SAVED, NO_IMAGE_STACK, FAILED_TO_WRITE
	}

	public enum ProtocolCopyStatus
	{
		COPIED, NO_PROTOCOL, MULTIPLE_ACTIVE
	}

	/**
	 * Results are applied to whichever protocol ProtocolConfig finds under this name.
	 */
	private static final String NEXT_PROTOCOL = "NextProtocol";

	private final Mode m_Mode;
	private final Vector<IJyAnalysis> m_Analyses = new Vector<IJyAnalysis>();
	/**
	 * Always a subset of m_Analyses, because setActive refuses others. Order matters, since
	 * copyToProtocol keeps only the first entry.
	 */
	private final Vector<IJyAnalysis> m_ActiveAnalyses = new Vector<IJyAnalysis>();
	/**
	 * Copy-on-write, so a listener can be added while events are being delivered without breaking
	 * the loops.
	 */
	private final List<AnalysisListener> m_Listeners = new CopyOnWriteArrayList<AnalysisListener>();
	/**
	 * The protocol that wavelength parameters are bound to. Null means analyses are added without
	 * binding.
	 */
	private AcquisitionProtocol m_Protocol = null;
	private ImageStack m_CurrentImageStack = null;

	public AnalysisModel(Mode mode)
	{
		m_Mode = mode;
	}

	public void addAnalysisListener(AnalysisListener listener)
	{
		m_Listeners.add(listener);
	}

	public Vector<IJyAnalysis> getAnalyses()
	{
		return new Vector<IJyAnalysis>(m_Analyses);
	}

	public Vector<IJyAnalysis> getActiveAnalyses()
	{
		return new Vector<IJyAnalysis>(m_ActiveAnalyses);
	}

	public boolean isActive(IJyAnalysis analysis)
	{
		return m_ActiveAnalyses.contains(analysis);
	}

	/**
	 * Adds an analysis, renaming its instance to the next free number when another analysis of
	 * its class already uses the name.
	 */
	public void addAnalysis(IJyAnalysis analysis)
	{
		// For example, if "Cells.Main" is taken, instance names "Cells.1", "Cells.2", … are tried
		// in turn. The first free number becomes the new instance name, so a text name becomes a
		// number.
		if (_findAnalysis(analysis.getClassName() + "." + analysis.getInstanceName()) != null)
		{
			int number = 1;
			while (_findAnalysis(analysis.getClassName() + "." + number) != null)
			{
				number++;
			}
			analysis.setInstanceName(Integer.toString(number));
		}
		// Binds to the protocol set at this moment. Analyses added before any protocol is set stay
		// unbound.
		_bindSettings(analysis);
		m_Analyses.add(analysis);
		for (AnalysisListener listener : m_Listeners)
		{
			listener.evtAnalysisAdded(new AnalysisEvent(this));
		}
	}

	public void removeAnalysis(IJyAnalysis analysis)
	{
		// Deactivating first means listeners hear that the active analysis was removed before they
		// hear that the analysis was removed.
		setActive(analysis, false);
		if (m_Analyses.remove(analysis))
		{
			for (AnalysisListener listener : m_Listeners)
			{
				listener.evtAnalysisRemoved(new AnalysisEvent(this));
			}
		}
	}

	/**
	 * Only analyses of the model can be activated.
	 */
	public void setActive(IJyAnalysis analysis, boolean active)
	{
		// Activating an analysis that is already active, or that is not in the model, changes
		// nothing and fires nothing.
		if (active && m_Analyses.contains(analysis) && !m_ActiveAnalyses.contains(analysis))
		{
			m_ActiveAnalyses.add(analysis);
			for (AnalysisListener listener : m_Listeners)
			{
				listener.evtActiveAnalysisAdded(new AnalysisEvent(this));
			}
		}
		else if (!active && m_ActiveAnalyses.remove(analysis))
		{
			for (AnalysisListener listener : m_Listeners)
			{
				listener.evtActiveAnalysisRemoved(new AnalysisEvent(this));
			}
		}
	}

	/**
	 * Replaces the analyses with those described by the parameter strings, activating the ones
	 * named in activeAnalyses. Analyses whose script cannot be loaded are left out.
	 */
	public void resetData(HashSet<String> analyses, Vector<String> activeAnalyses, AcquisitionProtocol protocol)
	{
		_resetData(analyses, activeAnalyses, protocol);
		// Unlike copyFromProtocol, always notifies.
		_fireReset();
	}

	/**
	 * Takes the analyses of the protocol's Smart Scan settings, telling the listeners when
	 * notify is set.
	 */
	public void copyFromProtocol(AcquisitionProtocol protocol, boolean notify)
	{
		ReviewScanProtocol rsp = (protocol != null) ? protocol.getReviewScanProtocol() : null;
		if (rsp != null)
		{
			_resetData(rsp.getAnalyses(), rsp.getActiveAnalyses(), protocol);
		}
		else
		{
			// A protocol without Smart Scan settings, or a null protocol, leaves the model empty
			// but bound to that protocol.
			_resetData(new HashSet<String>(), new Vector<String>(), protocol);
		}
		if (notify)
		{
			_fireReset();
		}
	}

	/**
	 * Writes the analyses into the protocol's Smart Scan settings. Only the first active analysis
	 * is marked active; MULTIPLE_ACTIVE tells that there were more.
	 */
	public ProtocolCopyStatus copyToProtocol(AcquisitionProtocol protocol)
	{
		if (protocol == null || protocol.getReviewScanProtocol() == null)
		{
			return ProtocolCopyStatus.NO_PROTOCOL;
		}
		HashSet<String> analyses = new HashSet<String>();
		for (IJyAnalysis analysis : m_Analyses)
		{
			// One parameter string per analysis. Identical strings collapse into one entry in the
			// HashSet.
			analyses.add(analysis.getParams());
		}
		Vector<String> active = new Vector<String>();
		if (m_ActiveAnalyses.size() > 0)
		{
			IJyAnalysis first = m_ActiveAnalyses.get(0);
			active.add(first.getClassName() + "." + first.getInstanceName());
		}
		protocol.getReviewScanProtocol().setAnalyses(analyses);
		protocol.getReviewScanProtocol().setActiveAnalyses(active);
		// For example, three active analyses still write only the first, and return
		// MULTIPLE_ACTIVE.
		return (m_ActiveAnalyses.size() > 1) ? ProtocolCopyStatus.MULTIPLE_ACTIVE : ProtocolCopyStatus.COPIED;
	}

	/**
	 * Takes the analyses of another model as they are, the same ones and not copies, with the
	 * protocol they are bound to, so that this model runs them on its own image stack.
	 */
	public void shareAnalysesOf(AnalysisModel model)
	{
		// The analysis objects are shared, so changing one analysis's parameters shows in both
		// models. The lists themselves are this model's own, so later setActive calls do not cross
		// over. No listener is told.
		m_Protocol = model.m_Protocol;
		m_Analyses.clear();
		m_Analyses.addAll(model.m_Analyses);
		m_ActiveAnalyses.clear();
		m_ActiveAnalyses.addAll(model.m_ActiveAnalyses);
	}

	public void setCurrentImageStack(ImageStack imageStack)
	{
		m_CurrentImageStack = imageStack;
	}

	/**
	 * The image stack set on the model, or else the current image stack of the application.
	 */
	public ImageStack getCurrentImageStack()
	{
		// A stack set on the model takes precedence over the application's current one.
		return (m_CurrentImageStack != null) ? m_CurrentImageStack : ImageStackConfig.getCurrentImageStack();
	}

	/**
	 * The results file of the analysis instance in the current image stack, or null without a
	 * stack.
	 */
	public File getResultsFile(String instanceName)
	{
		return _getResultsFile(getCurrentImageStack(), instanceName);
	}

	/**
	 * Deletes the results file of the analysis instance in the current image stack, if there is
	 * one.
	 */
	public void removeResultsFile(String instanceName)
	{
		File file = _getResultsFile(getCurrentImageStack(), instanceName);
		// A failed delete only logs a warning. The old file then stays in place.
		if (file != null && file.exists() && !file.delete())
		{
			Debug.warn("Failed to delete the analysis results file " + file.getAbsolutePath());
		}
	}

	/**
	 * Runs an analysis on every well of the image stack and writes its results file, forgetting
	 * the stop of an earlier run as processImageStackUsingActiveAnalyses does for Run All. A
	 * Python error in the script is thrown on as PyException.
	 */
	public IJyResults.ResultsStatus processImageStackUsingGivenAnalysis(ImageStack imageStack, IJyAnalysis analysis)
	{
		// Clears any earlier stop request, so this run is not cancelled by it.
		ReviewScanManager.getInstance().setAnalysisStopRequested(false);
		IJyResults results = analysis.processImageStack(new JyImageStack(imageStack), null, new JyUtils());
		_writeResults(imageStack, analysis, results);
		// Results are written whatever their status, including Failed or Cancelled.
		return results.getStatus();
	}

	/**
	 * Runs the active analyses on one well of the image stack as it is acquired; a null well runs
	 * them on every well.
	 */
	public void processImageStackForWell(ImageStack imageStack, String wellId)
	{
		JyImageStack jyImageStack = new JyImageStack(imageStack);
		// Iterates a copy of the active list, so setActive during the run does not affect this
		// loop. Results are not written on this path.
		for (IJyAnalysis analysis : getActiveAnalyses())
		{
			analysis.processImageStack(jyImageStack, wellId, new JyUtils());
		}
	}

	/**
	 * Runs the active analyses on the current image stack and writes their results files. After
	 * a scan that chains into a review scan, the results select the wells (or points) of the next
	 * protocol. Returns Cancelled when a stop was requested before an analysis, Failed when there
	 * is no image stack, Complete otherwise; a run not made for a review scan forgets the stop of
	 * an earlier run, as the start of a scan does. A Python error is thrown on as PyException.
	 */
	public IJyResults.ResultsStatus processImageStackUsingActiveAnalyses(ProcessingReason reason, boolean analysisAfterReviewScan)
	{
		ImageStack imageStack = getCurrentImageStack();
		if (imageStack == null)
		{
			return IJyResults.ResultsStatus.Failed;
		}
		if (reason != ProcessingReason.REVIEW_SCAN)
		{
			// A review scan keeps the flag, so a stop requested during the scan cancels the
			// analyses that follow it.
			ReviewScanManager.getInstance().setAnalysisStopRequested(false);
		}
		Debug.info("Running the active analyses (" + reason + ")");
		JyImageStack jyImageStack = new JyImageStack(imageStack);
		for (IJyAnalysis analysis : getActiveAnalyses())
		{
			// The check happens only between analyses. One that is already running finishes, and
			// results written by earlier analyses stay.
			if (ReviewScanManager.getInstance().isAnalysisStopRequested())
			{
				return IJyResults.ResultsStatus.Cancelled;
			}
			// The old file is removed first, so a run whose write fails leaves no stale results
			// behind.
			removeResultsFile(analysis.getInstanceName());
			IJyResults results = analysis.processImageStack(jyImageStack, null, new JyUtils());
			_writeResults(imageStack, analysis, results);
			// Both conditions are needed. Manual runs in this mode, or runs not flagged as after a
			// review scan, leave the next protocol alone.
			if (m_Mode == Mode.ANALYZE_BETWEEN_PROTOCOLS && analysisAfterReviewScan)
			{
				_selectInNextProtocol(analysis, results);
			}
		}
		return IJyResults.ResultsStatus.Complete;
	}

	/**
	 * Writes the analyses and the active ones into the image stack's XDCE file, in place of the
	 * ones written before.
	 */
	public SaveStatus updateXDCE(ImageStack imageStack)
	{
		if (imageStack == null || imageStack.getFile() == null)
		{
			return SaveStatus.NO_IMAGE_STACK;
		}
		File xdceFile = imageStack.getFile();
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xdceFile);
			Element root = doc.getDocumentElement();
			NodeList children = root.getChildNodes();
			// Walks backwards because removing a child shifts the indices of the live NodeList.
			for (int i = children.getLength() - 1; i >= 0; i--)
			{
				Node child = children.item(i);
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Analyses"))
				{
					root.removeChild(child);
				}
			}
			XmlWriter xmlWriter = new XmlWriter(doc, root);
			xmlWriter.writeAnalysesElement(getAnalyses(), getActiveAnalyses());
			// write returns a message, and any non-empty message counts as a failed write.
			if (!xmlWriter.write(xdceFile).isEmpty())
			{
				return SaveStatus.FAILED_TO_WRITE;
			}
		}
		catch (Exception e)
		{
			Debug.warn("Failed to write the analyses to " + xdceFile.getAbsolutePath(), e);
			return SaveStatus.FAILED_TO_WRITE;
		}
		return SaveStatus.SAVED;
	}

	/**
	 * Runs the active analyses on a preview snapshot and shows their results below the preview
	 * image.
	 */
	public void processSnapshot(ScannerImage image)
	{
		// Without a bound protocol, uses the application's current protocol.
		AcquisitionProtocol protocol = (m_Protocol != null) ? m_Protocol : ProtocolConfig.getCurrentProtocol();
		IJySettings settings = new JySettings(protocol);
		JySnapshotImage snapshot = new JySnapshotImage(settings, ICScanner.getSharedInstance().getCamera(), image);
		for (IJyAnalysis analysis : getActiveAnalyses())
		{
			analysis.processImage(settings, snapshot, new JyUtils());
			// Sends one event per analysis, carrying that analysis, so the renderer updates as
			// each one finishes.
			BoxerAppWindow.getProtocolByChannelRenderer().evtLclAnalysisResult(new LclAnalysisResultEvent(this, analysis));
		}
	}

	/**
	 * Removes the results shown below the preview image.
	 */
	public void clearResults()
	{
		// A null analysis in the event tells the renderer to clear.
		BoxerAppWindow.getProtocolByChannelRenderer().evtLclAnalysisResult(new LclAnalysisResultEvent(this, null));
	}

	private void _resetData(HashSet<String> analyses, Vector<String> activeAnalyses, AcquisitionProtocol protocol)
	{
		// Set before the loop so that _bindSettings below binds each new analysis to this
		// protocol.
		m_Protocol = protocol;
		m_Analyses.clear();
		m_ActiveAnalyses.clear();
		JyAnalysisFactory factory = new JyAnalysisFactory();
		for (String params : analyses)
		{
			HashMap<String, String> values = DefaultJyAnalysis.toParams(params);
			// The class comes from the "ClassName" value of the parameter string. When the factory
			// returns null, the analysis is skipped without a message.
			IJyAnalysis analysis = factory.createAnalysis(values.get("ClassName"));
			if (analysis != null)
			{
				// Takes the instance name from the string. Unlike addAnalysis, nothing is renamed,
				// so two strings with the same "ClassName.InstanceName" both load, and
				// _findAnalysis returns the first.
				analysis.setParams(params);
				_bindSettings(analysis);
				m_Analyses.add(analysis);
			}
		}
		for (String name : activeAnalyses)
		{
			IJyAnalysis analysis = _findAnalysis(name);
			// Names that match no analysis are skipped, and a name listed twice is activated once.
			if (analysis != null && !m_ActiveAnalyses.contains(analysis))
			{
				m_ActiveAnalyses.add(analysis);
			}
		}
	}

	private void _fireReset()
	{
		for (AnalysisListener listener : m_Listeners)
		{
			listener.evtAnalysesReset(new AnalysisEvent(this));
		}
	}

	/**
	 * The analysis named "ClassName.InstanceName", or null.
	 */
	private IJyAnalysis _findAnalysis(String name)
	{
		for (IJyAnalysis analysis : m_Analyses)
		{
			// Exact, case-sensitive match on "ClassName.InstanceName".
			if ((analysis.getClassName() + "." + analysis.getInstanceName()).equals(name))
			{
				return analysis;
			}
		}
		return null;
	}

	/**
	 * Gives the channel parameters the channels of the model's protocol.
	 */
	private void _bindSettings(IJyAnalysis analysis)
	{
		if (m_Protocol == null)
		{
			return;
		}
		// One JySettings is shared by all the wavelength parameters of the analysis.
		JySettings settings = new JySettings(m_Protocol);
		for (Object value : analysis.getParameters().values())
		{
			if (value instanceof JyWavelengthParameter)
			{
				((JyWavelengthParameter) value).setSettings(settings);
			}
		}
	}

	private static File _getResultsFile(ImageStack imageStack, String instanceName)
	{
		if (imageStack == null || imageStack.getFile() == null)
		{
			return null;
		}
		// The file name is the instance name plus ".csv"; for example, instance "2" asks the stack
		// for "2.csv".
		return new File(imageStack.getResultsFileName(instanceName + ".csv"));
	}

	private static void _writeResults(ImageStack imageStack, IJyAnalysis analysis, IJyResults results)
	{
		File file = _getResultsFile(imageStack, analysis.getInstanceName());
		// A null file means there is no stack, so nothing is written and nothing is logged.
		if (file != null && !results.write(file))
		{
			Debug.warn("Failed to write the results of " + analysis.getName() + " to " + file.getAbsolutePath());
		}
	}

	/**
	 * Leaves only the selected wells, or the wells with points, in the next protocol; for a
	 * wells-to-points analysis its points become the next protocol's point list.
	 */
	private static void _selectInNextProtocol(IJyAnalysis analysis, IJyResults results)
	{
		AcquisitionProtocol next = ProtocolConfig.findProtocolByName(NEXT_PROTOCOL);
		// Without a protocol named NEXT_PROTOCOL, or without its plate map, the results change
		// nothing.
		if (next == null || next.getPlateMap() == null)
		{
			return;
		}
		if (next.getPlateMap().getAcquisitionMap() == null)
		{
			next.getPlateMap().setAcquisitionMap(new AcquisitionMap(next));
		}
		// Starts from the rows the analysis selected.
		HashSet<String> selectedWells = new HashSet<String>(results.getSelectedRows());
		HashSet<OffsetPoint> points = new HashSet<OffsetPoint>();
		for (String row : results.getRows())
		{
			for (Point2D.Double point : results.getPoints(row))
			{
				// A row with at least one point counts as selected. Points are numbered 0, 1, 2, …
				// in the order they are read, across all rows.
				selectedWells.add(row);
				OffsetPoint offsetPoint = new OffsetPoint(next);
				offsetPoint.setIndex(points.size());
				offsetPoint.setX(point.x);
				offsetPoint.setY(point.y);
				points.add(offsetPoint);
			}
		}
		// An exclude lists every field of the well it leaves out, as a protocol file's does once read.
		List<Integer> allFields = new ArrayList<Integer>();
		// The field count is stored as text. For example, "4" gives the fields 0 to 3, and text
		// that is not a number throws NumberFormatException.
		int fieldCount = Integer.parseInt(next.getPlateMap().getAcquisitionMode().getFieldOffsets().getNumber_of_fields());
		for (int field = 0; field < fieldCount; field++)
		{
			allFields.add(field);
		}
		HashSet<Exclude> excludes = new HashSet<Exclude>();
		// Rows and columns are 1-based.
		for (int row = 1; row <= next.getDevice().getRows(); row++)
		{
			for (int column = 1; column <= next.getDevice().getColumns(); column++)
			{
				// For example, row 2 and column 3 give the label "B - 3", turned into an id that
				// must match the row ids of the results.
				String wellId = ImageStack.makeIdFromLabel(_rowLetters(row) + " - " + column);
				if (!selectedWells.contains(wellId))
				{
					ExcludeMutable exclude = new ExcludeMutable(next);
					exclude.setRow(row);
					exclude.setCol(column);
					exclude.setFields(allFields);
					excludes.add(exclude);
				}
			}
		}
		// Replaces every earlier exclude of the next protocol, so only this run's selection
		// remains.
		next.getPlateMap().getAcquisitionMap().setExcludes(excludes);
		if (analysis instanceof DefaultJyAnalysisWellsToPoints)
		{
			// Only a wells-to-points analysis replaces the point list. Other analyses only change
			// which wells run.
			next.getPlateMap().getAcquisitionMode().getFieldOffsets().setOffset_point(points);
		}
	}

	/**
	 * Row 1 is "A", row 26 "Z", row 27 "AA".
	 */
	private static String _rowLetters(int row)
	{
		StringBuilder letters = new StringBuilder();
		// Works like base 26 without a zero digit. For example, 28 gives 'B' with n=(28-1)/26=1,
		// then 'A' with n=0, so the result is "AB". Zero or a negative row gives "".
		for (int n = row; n > 0; n = (n - 1) / 26)
		{
			letters.insert(0, (char) ('A' + (n - 1) % 26));
		}
		return letters.toString();
	}
}
