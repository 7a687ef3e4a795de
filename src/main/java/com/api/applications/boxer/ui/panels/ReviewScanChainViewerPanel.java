package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.framework.util.Debug;

import java.awt.BorderLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The review scan chain of the current protocol: the protocol, then each protocol that its review
 * scan runs next, in order, as far as their files can be read. A protocol met twice closes the
 * list, marked as circular.
 */
@SuppressWarnings("serial")
public class ReviewScanChainViewerPanel extends JPanel implements CrtProtocolListener
{
	private final DefaultListModel<String> m_ChainModel = new DefaultListModel<String>();

	public ReviewScanChainViewerPanel()
	{
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Review Scan Protocol Chain"));
		add(new JScrollPane(new JList<String>(m_ChainModel)), BorderLayout.CENTER);
		EventNotifier.addCrtProtocolEventListener(this);
		refresh();
	}

	/** Reads the chain of the current protocol again. */
	public void refresh()
	{
		m_ChainModel.clear();
		for (String step : buildChain(ProtocolConfig.getCurrentProtocol()))
			m_ChainModel.addElement(step);
	}

	/**
	 * One line per protocol of the chain that starts at the given one: its position, name and
	 * file.
	 */
	public static List<String> buildChain(AcquisitionProtocol protocol)
	{
		List<String> chain = new ArrayList<String>();
		Set<String> seen = new HashSet<String>();
		AcquisitionProtocol p = protocol;
		while (p != null)
		{
			String file = p.getFileP() != null ? p.getFileP().getName() : "not saved";
			if (!seen.add(p.getNameP()))
			{
				chain.add("(circular: " + p.getNameP() + " again)");
				break;
			}
			chain.add((chain.size() + 1) + ". " + p.getNameP() + " (" + file + ")");
			if (!p.protocolHasReviewScan())
				break;
			String next = p.getReviewScanProtocol().getNextProtocolFile();
			if (next == null || next.isEmpty())
				break;
			if (!new File(next).exists())
			{
				chain.add("(missing: " + next + ")");
				break;
			}
			try
			{
				EventNotifier.setNotifying(false);
				p = ProtocolConfig.loadFile(new File(next), false);
			}
			catch (Exception e)
			{
				Debug.warn(ReviewScanChainViewerPanel.class, "Cannot read the protocol " + next, e);
				chain.add("(unreadable: " + next + ")");
				break;
			}
			finally
			{
				EventNotifier.setNotifying(true);
			}
		}
		return chain;
	}

	@Override
	public void evtCrtProtocol(CrtProtocolEvent event)
	{
		refresh();
	}
}
