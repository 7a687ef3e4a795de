/*
 * List of report type files ending in ".xatt", drawn from a system folder and a custom folder.
 * Each group is headed by a title entry, which is removed when the group has no matching files.
 * With checkboxes on, each file entry shows a check box that a mouse press toggles. The checked
 * mark is stored on the ReportPathWrapper item and is separate from the list's single selection.
 * buildReportList rebuilds the model whenever a REPORT_LIST_CHANGED request arrives.
 * retrieveProtocolInfoFromGui and updateGuiInfoFromProtocol read and write the checked set,
 * matching entries by path.
 */
package com.api.applications.boxer.ui.components.userdefined;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.framework.util.Debug;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

@SuppressWarnings("serial")
public class ReportList extends JList<ReportPathWrapper> implements OthMainFrameRequestListener {

	private File 			m_SystemReportFolder;
	private File 			m_CustomReportFolder;
	
	/**
	 * When true, system-folder files whose names start with "#NewReport" are skipped; the custom
	 * folder is not filtered.
	 */
	private boolean				m_OmitNewReport = false;
	
	public ReportList(File protocolSystemFolder, File protocolCustomFolder, boolean checkboxes, boolean omitNewReport) {
		super();
		m_SystemReportFolder = protocolSystemFolder;
		m_CustomReportFolder = protocolCustomFolder;
		m_OmitNewReport = omitNewReport;
		
		this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		DefaultListModel<ReportPathWrapper> model = new DefaultListModel<ReportPathWrapper>();
		this.setModel(model);

		this.setVisibleRowCount(10);
		
		if (checkboxes) {
			this.setCellRenderer(new _CheckBoxRenderer());
			this.addMouseListener(new MouseAdapter() {
				 public void mousePressed(MouseEvent e) {
					// JList.locationToIndex returns -1 for an empty list, and otherwise the
					// nearest row. A press below the last row therefore toggles the last entry.
					int index = ReportList.this.locationToIndex(e.getPoint());
					if (index >= 0) {
						ReportPathWrapper item = ReportList.this.getModel().getElementAt(index);
						// Title entries have no path, so pressing them toggles nothing.
						if (item != null && item.getPath() != null) {
							item.setSelected(! item.isSelected());
						}
						// Toggling changes the item and not the model, so no model event fires;
						// the repaint is what shows the new mark.
						ReportList.this.repaint();
					}
				 }
			});
		}
		
		EventNotifier.addOthMainFrameRequestEventListener(this);

	}
	
	public void buildReportList() {
		//STEP: get the selected value
		DefaultListModel<ReportPathWrapper> model = (DefaultListModel<ReportPathWrapper>) this.getModel();
		// The selection is saved before the model is cleared. New wrappers are built below, so
		// reselecting works only if ReportPathWrapper.equals matches the new object. Checked marks
		// on the old wrappers are not copied to the new ones.
		ReportPathWrapper selection = this.getSelectedValue();
		model.clear();
		
		//STEP: Populate the system types
		try {
			// If the folder cannot be opened, nothing from it is added, not even the title. If
			// iteration fails partway, the title and the entries read so far stay in the list.
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(m_SystemReportFolder.getAbsolutePath()))) {
				ReportPathWrapper mySystemTitleItems = new ReportPathWrapper("System Types");
				model.addElement(mySystemTitleItems);
				boolean foundAnyFiles = false;
				// Entries are added in directory-stream order, without sorting.
				for (Path path : ds) {
					if (m_OmitNewReport &&
						path.getFileName().toString().startsWith("#NewReport")) {
						continue;
					}
					// The extension test is case-sensitive and runs on the whole path string.
					if (path.toString().endsWith(".xatt")) {
						model.addElement(new ReportPathWrapper(path, "system"));
						foundAnyFiles = true;
					}
				}
				if (!foundAnyFiles) {
					model.removeElement(mySystemTitleItems);
				}
			}
		} catch (Exception e) {
				Debug.warn("Could not access the System Report Types directory: "+ m_SystemReportFolder.getAbsolutePath());
		}

		//STEP: build custom items
		try {
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(Paths.get(m_CustomReportFolder.getAbsolutePath()))) {
				ReportPathWrapper myCustomTitleItems = new ReportPathWrapper("Custom Types");
				model.addElement(myCustomTitleItems);
				boolean foundAnyFiles = false;
				for (Path path : ds) {
					if (path.toString().endsWith(".xatt")) {
						model.addElement(new ReportPathWrapper(path, "custom"));
						foundAnyFiles = true;
					}
				}
				if (!foundAnyFiles) {
					model.removeElement(myCustomTitleItems);
				}
			}
		} catch (Exception e) {
			Debug.warn("Could not access the Custom Report Types directory: "+ m_CustomReportFolder.getAbsolutePath());
		}
		
		//STEP: Reselect what we had before
		if (selection != null) {
			// The second argument scrolls the list so that the reselected entry is visible.
			this.setSelectedValue(selection, true);
		}
		
	}

	@Override
	public void evtOthMainFrameRequest(OthMainFrameRequestEvent e) {
		if (e.getId() == OthMainFrameRequestEvent.REPORT_LIST_CHANGED) {
			this.buildReportList();
		}
	}
	
	
	/**
	 * Returns clones of the checked file entries in list order, skipping title entries. If cloning
	 * an item fails, that item is silently left out.
	 */
	public List<ReportPathWrapper> retrieveProtocolInfoFromGui() {
		List<ReportPathWrapper> theCheckedList = new ArrayList<ReportPathWrapper>();
		for (int i = 0; i < this.getModel().getSize(); i++) {
			ReportPathWrapper item = this.getModel().getElementAt(i);
			if (item.getPath() != null) {
				try {
					if (item.isSelected()) {
						theCheckedList.add((ReportPathWrapper)item.clone());
					}
				} catch (CloneNotSupportedException e) {
				}
			}
		}
		return theCheckedList;
	}
	
	/**
	 * Matches by Path.equals; if no entry matches, the current selection is left as it was.
	 */
	public void setSelectedPath(Path selectedPath) {
		for (int i = 0; i < this.getModel().getSize(); i++) {
			ReportPathWrapper item = this.getModel().getElementAt(i);
			if (item.getPath() != null && item.getPath().equals(selectedPath)) {
				this.setSelectedValue(item, true);
				break;
			}
		}
	}
	
	/**
	 * Clears both the list selection and every checked mark, then checks each entry whose path
	 * equals one in the given list. Given paths with no matching entry are ignored, and each given
	 * path is compared against every entry.
	 */
	public void updateGuiInfoFromProtocol(List<ReportPathWrapper> previouslySelectedPathList) {
		this.getSelectionModel().clearSelection();
		
		for (int i = 0; i < this.getModel().getSize(); i++) {
			ReportPathWrapper item = this.getModel().getElementAt(i);
			item.setSelected(false);
		}
		
		for (ReportPathWrapper psp : previouslySelectedPathList) {
			for (int i = 0; i < this.getModel().getSize(); i++) {
				ReportPathWrapper item = this.getModel().getElementAt(i);
				if (psp.getPath() != null && item.getPath() != null && psp.getPath().equals(item.getPath())) {
					item.setSelected(true);
				}
			}
		}
		this.repaint();
	}
	
	private class _CheckBoxRenderer extends JCheckBox implements ListCellRenderer<ReportPathWrapper> {
 
		public _CheckBoxRenderer() {
			setBackground(UIManager.getColor("List.textBackground"));
			setForeground(UIManager.getColor("List.textForeground"));
		}
		
		public Component getListCellRendererComponent(JList<? extends ReportPathWrapper> list, ReportPathWrapper value, int index, boolean isSelected, boolean cellHasFocus) {
			// Title entries are drawn as a new plain label each time and never as a check box.
			if (value.getTitle() != null) {
				return new JLabel(value.toString());
			}
			setSelected(value.isSelected());
			// "&nbsp;" is removed from the text shown next to the check box.
			setText(value.toString().replace("&nbsp;", ""));
			// The isSelected argument is not used, so only the checked mark, not list selection,
			// is shown for file entries.
			setOpaque(false);
			return this;
		}
	}
}
