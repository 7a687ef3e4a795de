/*
 * Keeps one tree with a fixed Deconvolution Jobs node, whose children are built from the
 * deconvolution manager's queue and consumers. Other code can hang further nodes through
 * addProcessingJobTreeNodeObject. m_RootNode is the lock for every tree change and for
 * m_DeconvolutionJobNodes, because background threads add nodes while refresh and the event thread
 * read them. refresh gathers jobs and relabels nodes under that lock, then reloads the model and
 * expands every row on the event dispatch thread. Job nodes are never removed, so finished jobs
 * stay listed with their last status.
 */
package com.api.applications.boxer.ui.dialogs;

import com.api.applications.boxer.data.ProcessingJobTreeNodeObject;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.utils.DeconvolutionConsumer;
import com.api.icsconnector.data.DeconvolutionJob;
import com.api.icsconnector.managers.DeconvolutionManager;
import com.api.iwl.util.IQueueConsumer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Application/Processing Queue: the background jobs of the application and how far they are.
 * Deconvolution jobs are listed from the deconvolution queue under their own node, each with its
 * status; the jobs that save scans to a network drive are added by their manager under one node
 * per experiment. A deconvolution job that is waiting or running can be cancelled, which makes its
 * consumer skip the deconvolution.
 * <p>
 * Jobs are added and their states change on background threads; the tree is redrawn on the event
 * dispatch thread by refresh.
 */
public class ProcessingQueueInfoDialog extends RefreshableDialog
{
	/** Deconvolution job states, as the deconvolution consumer sets them. */
	static final int STATUS_WAITING = 0;
	static final int STATUS_FINISHED = 1;
	static final int STATUS_FAILED = 2;
	static final int STATUS_CANCELLED = 3;
	static final int STATUS_IN_PROGRESS = 4;
	static final int STATUS_SCAN_FINISHED = 5;
	static final int STATUS_SCAN_CANCELLED = 6;
	/**
	 * Any status outside 0 to 7 is still shown, as Unknown with its number.
	 */
	static final int STATUS_SCAN_FAILED = 7;

	private static ProcessingQueueInfoDialog s_Instance = null;

	private final DefaultMutableTreeNode m_RootNode = new DefaultMutableTreeNode("Processing Queue");
	private final DefaultMutableTreeNode m_DeconvolutionNode = new DefaultMutableTreeNode("Deconvolution Jobs");
	private final DefaultTreeModel m_TreeModel = new DefaultTreeModel(m_RootNode);
	private final JTree m_Tree = new JTree(m_TreeModel);
	private final JLabel m_Status = new JLabel(" ");
	/**
	 * Enabled only while the selected node is a waiting or in-progress deconvolution job; the
	 * selection listener and every redraw recompute this.
	 */
	private final JButton m_CancelJobButton = new JButton("Cancel Job");
	/** One node per deconvolution job seen, in the order they were seen. */
	private final Map<DeconvolutionJob, DefaultMutableTreeNode> m_DeconvolutionJobNodes = new LinkedHashMap<DeconvolutionJob, DefaultMutableTreeNode>();

	/**
	 * Only the first call's mainFrame is used; later calls return the same dialog.
	 */
	public static synchronized ProcessingQueueInfoDialog getSharedInstance(BoxerAppWindow mainFrame)
	{
		if (s_Instance == null)
		{
			s_Instance = new ProcessingQueueInfoDialog(mainFrame);
		}
		return s_Instance;
	}

	private ProcessingQueueInfoDialog(BoxerAppWindow mainFrame)
	{
		super(mainFrame, "Processing Queue");

		m_RootNode.add(m_DeconvolutionNode);
		// Hiding the root with handles shown makes the Deconvolution Jobs node and the added nodes
		// appear as top-level entries.
		m_Tree.setRootVisible(false);
		m_Tree.setShowsRootHandles(true);
		m_Tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e)
			{
				m_CancelJobButton.setEnabled(_getSelectedCancellableJob() != null);
			}
		});

		m_CancelJobButton.setToolTipText("Cancel the selected deconvolution job.");
		m_CancelJobButton.setEnabled(false);
		m_CancelJobButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				DeconvolutionJob job = _getSelectedCancellableJob();
				if (job != null)
				{
					// Only the job's status object changes; the job stays where it is, and its
					// node stays in the tree, labelled Cancelled after the refresh below.
					job.getDeconvolutionJobStatus().setStatus(STATUS_CANCELLED);
					showStatus("Deconvolution cancelled: " + job.getJobTitle());
					refresh();
				}
			}
		});
		layOut(new JScrollPane(m_Tree), m_Status, m_CancelJobButton, createRefreshButton());
		setSize(520, 400);
		setLocationRelativeTo(mainFrame);
	}

	/**
	 * The node the experiments of the network drive jobs go under.
	 */
	public DefaultMutableTreeNode getRootNode()
	{
		return m_RootNode;
	}

	/**
	 * Adds a job under the parent node (the root when the parent is null) and returns its node,
	 * under which further jobs may be added. The tree shows it on the next refresh.
	 */
	public DefaultMutableTreeNode addProcessingJobTreeNodeObject(ProcessingJobTreeNodeObject jobObject, DefaultMutableTreeNode parent)
	{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(jobObject);
		// The same lock as refresh, so a node added from a background thread cannot change a child
		// list while refresh or the redraw walks the tree.
		synchronized (m_RootNode)
		{
			((parent != null) ? parent : m_RootNode).add(node);
		}
		// The returned node can be passed back as parent to nest later jobs under it.
		return node;
	}

	/**
	 * Takes in the deconvolution jobs queued since the last refresh, brings every job's status up
	 * to date and redraws the tree, keeping it expanded.
	 */
	public void refresh()
	{
		synchronized (m_RootNode)
		{
			// the queued jobs and those the consumers took
			List<DeconvolutionJob> jobs = new ArrayList<DeconvolutionJob>();
			// Queued and running jobs are gathered into one list first, then nodes are made for
			// those not yet seen.
			Iterator<DeconvolutionJob> queued = DeconvolutionManager.getSharedInstance().getDeconvolutionQueue().iterator();
			while (queued.hasNext())
			{
				jobs.add(queued.next());
			}
			List<IQueueConsumer> consumers = DeconvolutionManager.getSharedInstance().getDeconvolutionQueueConsumers();
			for (int i = 0; consumers != null && i < consumers.size(); i++)
			{
				// Only DeconvolutionConsumer instances with a current job contribute; a consumer
				// with no job returns null and is skipped.
				DeconvolutionJob job = consumers.get(i) instanceof DeconvolutionConsumer ? ((DeconvolutionConsumer) consumers.get(i)).getJob() : null;
				if (job != null)
				{
					jobs.add(job);
				}
			}
			for (DeconvolutionJob job : jobs)
			{
				// A job already in the map keeps its node and position. A job that moved from the
				// queue to a consumer, or appears in both, gets only one node, by
				// DeconvolutionJob's equals and hashCode.
				if (!m_DeconvolutionJobNodes.containsKey(job))
				{
					DefaultMutableTreeNode node = new DefaultMutableTreeNode();
					m_DeconvolutionJobNodes.put(job, node);
					m_DeconvolutionNode.add(node);
				}
			}
			// Every known job is relabelled, not only those found now, so a job that has left the
			// queue and its consumer still shows its final status.
			for (Map.Entry<DeconvolutionJob, DefaultMutableTreeNode> entry : m_DeconvolutionJobNodes.entrySet())
			{
				DeconvolutionJob job = entry.getKey();
				// The label is the title and status text, e.g. a title followed by " - In
				// Progress" for status 4.
				entry.getValue().setUserObject(job.getJobTitle() + " - " + getStatusText(job.getDeconvolutionJobStatus().getStatus()));
			}
		}
		Runnable redraw = new Runnable() {
			public void run()
			{
				synchronized (m_RootNode)
				{
					// reload rebuilds the view from the model and collapses expanded nodes, so the
					// loop below opens them again.
					m_TreeModel.reload();
				}
				// getRowCount grows as rows expand, so the loop also reaches the rows revealed
				// under newly expanded nodes and opens the whole tree.
				for (int row = 0; row < m_Tree.getRowCount(); row++)
				{
					m_Tree.expandRow(row);
				}
				m_CancelJobButton.setEnabled(_getSelectedCancellableJob() != null);
			}
		};
		// Called on the event thread (buttons, setVisible), the redraw runs at once; from a
		// background thread it is queued for the event thread.
		if (SwingUtilities.isEventDispatchThread())
		{
			redraw.run();
		}
		else
		{
			SwingUtilities.invokeLater(redraw);
		}
	}

	/**
	 * Shows the latest processing news under the tree.
	 */
	public void showStatus(final String message)
	{
		Runnable show = new Runnable() {
			public void run()
			{
				// A null or empty message becomes a single space, so the label keeps its height.
				m_Status.setText((message == null || message.isEmpty()) ? " " : message);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			show.run();
		}
		else
		{
			SwingUtilities.invokeLater(show);
		}
	}

	@Override
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			// Refreshed before showing, so the tree is current when the dialog appears.
			refresh();
		}
		super.setVisible(visible);
	}

	/**
	 * The text shown for a deconvolution job status.
	 */
	static String getStatusText(int status)
	{
		switch (status)
		{
		case STATUS_WAITING:
			return "Waiting";
		case STATUS_FINISHED:
			return "Finished";
		case STATUS_FAILED:
			return "Failed";
		case STATUS_CANCELLED:
			return "Cancelled";
		case STATUS_IN_PROGRESS:
			return "In Progress";
		case STATUS_SCAN_FINISHED:
			return "Scan Finished";
		case STATUS_SCAN_CANCELLED:
			return "Scan Cancelled";
		case STATUS_SCAN_FAILED:
			return "Scan Failed";
		default:
			// Any other number is shown with its value, e.g. 9 gives "Unknown (9)".
			return "Unknown (" + status + ")";
		}
	}

	/**
	 * The deconvolution job selected in the tree when it is waiting or running; otherwise null.
	 */
	private DeconvolutionJob _getSelectedCancellableJob()
	{
		TreePath path = m_Tree.getSelectionPath();
		if (path == null)
		{
			return null;
		}
		Object node = path.getLastPathComponent();
		// The node is matched by identity against the job map; nodes added through
		// addProcessingJobTreeNodeObject are not in it and give null.
		synchronized (m_RootNode)
		{
			for (Map.Entry<DeconvolutionJob, DefaultMutableTreeNode> entry : m_DeconvolutionJobNodes.entrySet())
			{
				if (entry.getValue() == node)
				{
					int status = entry.getKey().getDeconvolutionJobStatus().getStatus();
					// Finished, failed, cancelled and scan states cannot be cancelled, so the
					// button stays disabled for them.
					return (status == STATUS_WAITING || status == STATUS_IN_PROGRESS) ? entry.getKey() : null;
				}
			}
		}
		return null;
	}
}
