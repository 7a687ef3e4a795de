/*
 * Builds a Swing panel where the user ticks files in a checkbox tree and packs the ticked ones
 * into a ZIP archive chosen in a save dialog. Construction lays out the comment box, the tree and
 * three buttons. It then fills the tree from the log folder, the configuration paths, the current
 * protocol and fixed remote-controller log paths. It subscribes to protocol, protocol-name and
 * main-frame events so the protocol and latest-session branches stay current. Each tree leaf
 * carries a BaseNode whose isSelected flag the cell editor flips; on Create ZIP a recursive walk
 * gathers the ticked paths and sets two flags, and a SwingWorker writes the archive off the event
 * thread while reporting progress in the status label.
 */
package com.api.applications.boxer.ui.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.events.CrtProtocolEvent;
import com.api.applications.boxer.events.CrtProtocolListener;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.events.PclNameEvent;
import com.api.applications.boxer.events.PclNameListener;
import com.api.applications.boxer.ui.dialogs.BugFixFileChooser;
import com.api.applications.boxer.ui.frames.BaseFirmwareUpdater;
import com.api.applications.boxer.ui.lookandfeel.IUISplitPane;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.file.FileUtility;
import com.api.framework.file.filters.LogFilenameFilter;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;
import com.api.icsconnector.ui.dialogs.ScannerSnapshotDialog;
import com.api.icsconnector.utils.ScpHandler;
import com.api.icsconnector.utils.SshHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class StateRecorderTreePanel extends JPanel implements ActionListener, CrtProtocolListener, PclNameListener, OthMainFrameRequestListener
{
    /**
     * Wraps the name and version in a new StateRecorderApplication, whose constructor also changes
     * Debug's log settings, then builds the branch captions from the application name.
     */
    public StateRecorderTreePanel(JFrame parent, String appName, String appVersion)
    {
        m_Application = new StateRecorderApplication(appName, appVersion);
        
        // These two captions are static, so every construction overwrites them for all instances
        // of the panel. _initTree reads them, so they must be set before _init runs.
        IN_CELL_LOG_FILES = m_Application.getApplicationName() + " Log Files";
        IN_CELL_CONFIGURATION_FILE = m_Application.getApplicationName() + " Configuration Files";
        
        _init(parent);
    }  
    /**
     * Uses an application supplied by the caller, so Debug's log settings are left as they are.
     */
    public StateRecorderTreePanel(JFrame parent, BaseApplication application)
    {
        m_Application = application;
        
        IN_CELL_LOG_FILES = m_Application.getApplicationName() + " Log Files";
        IN_CELL_CONFIGURATION_FILE = m_Application.getApplicationName() + " Configuration Files";
        
        _init(parent);
    }  
    
    /**
     * Application subclass created only when the panel is given a name and version instead of an
     * existing application.
     */
    public class StateRecorderApplication extends BaseApplication
    {
        public StateRecorderApplication(String appName, String appVersion)
        {
            super(appName, appVersion);
            
            // disable log file rotation
            Debug.setUseRotatingLogFiles(false);
            Debug.setMaxNumberRotatingLogFiles(10);
            
            // Writes the application properties to the log file named by BoxerUtil, after the
            // rotation settings above are in place.
            logProperties(BoxerUtil.getSharedInstance().getFullLogFileName());          
        }
    }
    
    /**
     * Must run once, after m_Application and the captions are set. It builds the widgets first,
     * then calls _initTree, which needs m_Tree and m_ShowPathButton to exist because node labels
     * read the toggle. Event listeners are registered last, so no protocol event can reach
     * _attachProtocolFile before the tree has its root and branches.
     */
    public void _init(JFrame parent)
    {
        setLayout(new BorderLayout());
        setBorder(new TitledBorder("Select the files to be included in the ZIP file..."));
        
        m_Parent = parent;
        
        JPanel otherPanel = new JPanel();
        otherPanel.setLayout(new BorderLayout());
        otherPanel.add(new JLabel("Add a comment (optional):"), BorderLayout.NORTH);
        m_CommentArea   =  new JTextArea();
        otherPanel.add(new JScrollPane(m_CommentArea), BorderLayout.CENTER);
        
        JPanel treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());
        
        m_Tree = new JTree();
        
        m_Tree.setCellRenderer(new IncellStateRecorderFileRenderer());
        // The renderer draws each BaseNode as a checkbox and the editor lets a click toggle it.
        // setEditable a few lines below is what lets clicks reach the editor.
        m_Tree.setCellEditor(new IncellStateRecorderFileEditor(m_Tree));

        // Replaces the default sample model with an empty one whose root caption is Files. All
        // branches are later inserted through this model so the view is notified.
        m_Tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode("Files")));
        
        m_Tree.setEditable(true);

        // enable tooltips for the tree
        ToolTipManager.sharedInstance().registerComponent(m_Tree);
        

        treePanel.add(new JScrollPane(m_Tree), BorderLayout.CENTER);
        
        JPanel actionPanel = new JPanel();
        actionPanel.setLayout(new FlowLayout(FlowLayout.TRAILING));
        actionPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        m_ShowPathButton = new JToggleButton("Show Paths");
        m_AddButton = new JButton("Add Additional Files");
        m_ZipButton = new JButton("Create ZIP");
        
        m_ShowPathButton.addActionListener(this);
        m_AddButton.addActionListener(this);
        m_ZipButton.addActionListener(this);
        
        actionPanel.add(m_ShowPathButton);
        actionPanel.add(m_AddButton);
        actionPanel.add(m_ZipButton);
        
        treePanel.add(actionPanel, BorderLayout.SOUTH);
        
        m_Status = new JLabel("      ", JLabel.LEFT);
        
        // Comment area on top, tree and buttons below; the divider starts about 80 pixels down,
        // leaving most of the height to the tree.
        JSplitPane splitPane = new IUISplitPane(JSplitPane.VERTICAL_SPLIT, otherPanel, treePanel);
        splitPane.setDividerLocation(80);
        
        add(splitPane, BorderLayout.CENTER);
        add(m_Status, BorderLayout.SOUTH);
                
        // The tree is filled before the listeners are added, so a protocol event arriving right
        // after registration finds the branches already in place.
        _initTree();
        
        EventNotifier.addCrtProtocolEventListener(this);
        EventNotifier.addPclNameEventListener(this);
        EventNotifier.addOthMainFrameRequestEventListener(this);
    }

    /**
     * Background job that builds one archive. The constructor runs on the event thread and blocks
     * the frame. doInBackground gathers the extra files and writes the ZIP, process shows the
     * newest status message, and done restores the frame and reports the outcome.
     */
    public class Zipper extends SwingWorker<Void, String>
    {
        public Zipper(String zipFile, HashSet<String> files, boolean doSnapshot, boolean doICSLogFile)
        {
            m_ZipFile = zipFile;
            m_Files = files;
            m_DoSnapshot = doSnapshot;
            m_DoICSLogFile = doICSLogFile;
            
            // A visible glass pane with a mouse listener receives the mouse events meant for the
            // components beneath it, so the empty adapter blocks clicks on the frame while the
            // archive is built.
            Component glassPane = m_Parent.getGlassPane();
            if(!glassPane.isVisible()) glassPane.setVisible(true);
            Debug.debug("StateRecorder set glass pane");
            glassPane.addMouseListener(m_mouseAdapter);
            
            // The wait cursor is set on this panel; done puts the default cursor back.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));            
        }
        
        protected Void doInBackground() throws Exception
        {     
            Thread.currentThread().setName("ZIPBThread");

            //Initialize streams
            ZipOutputStream zos = null;
            
            try
            {
                // first append a README.txt
                final String note = m_CommentArea.getText();
                // A non-empty comment is written as README.txt in the user temp folder and joined
                // to the file set, so it is zipped like any other file; an empty comment adds
                // nothing. getBytes uses the platform default charset.
                if(note != null && note.length() > 0)
                {
                    String readMeFileName = PreferenceConfigInfo.getSharedInstance().getUserTempFolder() + File.separator + "README.txt";
                    FileOutputStream readmeFos = new FileOutputStream(readMeFileName);
                    readmeFos.write(note.getBytes());
                    readmeFos.close();
                    
                    // m_Files is the set actionPerformed passed in, so this add also grows the
                    // caller's set.
                    m_Files.add(readMeFileName);
                }
                                
                //Open zip file for writing
                FileOutputStream fos = new FileOutputStream(m_ZipFile);
                zos = new ZipOutputStream(new BufferedOutputStream(fos));
                
                //Get config engine
                final BoxerConfigEngine config = BoxerConfigEngine.getSharedInstance();
                // Read once here for the remote log download; the snapshot step reads the same
                // value again.
                final String hostname = config.getAppConfig().getScannerHostName();

                // check if ICS log file is needed
                if(m_DoICSLogFile)
                {
                    // Fetching the remote log takes two connections: SSH to read the scanner's
                    // serial number, then SCP to fetch the active log whose name contains it. Any
                    // exception in this block is only reported in the status line, and the archive
                    // is still built without that file.
                    try
                    {
                        SshHandler sshHandler = new SshHandler();
                        sshHandler.setCollectOutputInfo(true);
    
                        String user = "root";
                        String password = "<password>";
                        
                        // establish ssh connection
                        sshHandler.setupSSHConnectionWithPasswordAuthentication(hostname, user, password);
                        
                        // If the connection is not up, nothing is fetched and no message is shown.
                        if(sshHandler.isConnected())
                        {
                            String serialNumber = BaseFirmwareUpdater.getSerialNumber(sshHandler, null);
                            Debug.info("Found serial number = " + serialNumber);
                            
                            // close ssh connection
                            sshHandler.disconnectSSH();
                                                        
                            ScpHandler scpHandler = new ScpHandler();
                            
                            scpHandler.setupScpConnectionWithPasswordAuthentication(hostname, user, password);
                            
                            if(scpHandler.isConnected())
                            {
                                // For a serial number S, the file fetched is ics_log_S_active.txt
                                // from the remote log folder, saved into the user temp folder.
                                String fileName = String.format("ics_log_%s_active.txt", serialNumber);
                                
                                Debug.info("Starting download of " + fileName);
                                scpHandler.downloadFile("/usr/local/softWoRx/log/", fileName, PreferenceConfigInfo.getSharedInstance().getUserTempFolder());
                                // The path joined to the set is where the download was directed.
                                // The file must be there when the copy loop opens it, otherwise
                                // the loop throws and the whole job ends.
                                m_Files.add(PreferenceConfigInfo.getSharedInstance().getUserTempFolder()+File.separator+fileName);
                                
                                // close connection
                                scpHandler.disconnect();
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // Published messages are shown later by process on the event thread, never
                        // set on the label from this worker thread.
                        publish("Error capturing ICS log file.");
                    }
                }
                                
                // check if snapshot is needed
                ScannerSnapshotDialog snapshotDialog = null;
                // Home folder handed to the snapshot dialog as its target.
                File home = new File(com.api.framework.util.Platform.getHomeDir());
                
                if(m_DoSnapshot)
                {
                    publish("Generating the scanner snapshot... Please wait...");
                    
                    // The dialog is created before the file loop and polled only after it, so
                    // ordinary files are copied while the snapshot is being produced.
                    snapshotDialog = new ScannerSnapshotDialog(m_Parent, config.getAppConfig().getScannerHostName(), home);
                }
                                
                //Compress the files
                byte[] buffer = new byte[1048576];      // 1 MB copy buffer
                
                // keep track of names
                HashSet<String> hs = new HashSet<String>();
                
                // HashSet iteration order is unspecified, so entry order in the archive can differ
                // between runs. Every file is copied through the same 1 MB buffer.
                Iterator<String> iter = m_Files.iterator();
                while(iter.hasNext())
                {
                    File zipFile = new File(iter.next());
                    String filename = zipFile.getName();
                    String baseName = filename;
                    // prefix is whatever FileUtility.getFilenameNoSuffix returns for the name; it
                    // is used only to build folder names when names clash.
                    String prefix = FileUtility.getFilenameNoSuffix(filename);

                    // make sure there is no name clash
                    int idx = 0;
                    // Files from different folders can share a name, and each clash moves the
                    // entry into a folder made from the prefix, an underscore and a counter. With
                    // prefix P and name N, the first N stays N, the second becomes P_0/N, and a
                    // third tries P_0/N, finds it taken and becomes P_1/N. The counter restarts at
                    // zero for each file.
                    while(hs.contains(filename))
                    {
                        filename = prefix + '_' + idx++ + '/' + baseName;                        
                    }

                    // remember this name
                    hs.add(filename);

                    publish("Adding " + filename + "...");
                    
                    //Add ZIP entry
                    zos.putNextEntry(new ZipEntry(filename));

                    //Initialize stream
                    FileInputStream fis = new FileInputStream(zipFile);
                    // A missing or unreadable file throws here, which ends the whole job; done
                    // then deletes the partial archive.
                    BufferedInputStream bis = new BufferedInputStream(fis); 
                    int count;

                    //Read until EOF
                    while ((count = bis.read(buffer)) >= 0)
                    {
                        //Write file to the ZIP
                        zos.write(buffer, 0, count);
                    }

                   //Close the file
                   zos.closeEntry();

                   //Close the file stream
                   bis.close();
                }
                
                //Create the snapshot zip and compress it
                if(m_DoSnapshot && snapshotDialog != null)
                {
                    publish("Uploading scanner snapshot... Please wait...");
                    
                    // Polls every half second with no time limit, so the job waits as long as the
                    // dialog reports neither completion nor failure.
                    while(!snapshotDialog.isDownloadComplete() && !snapshotDialog.downloadFailed())
                    {
                        //Wait 
                        Thread.sleep(500);
                    }
                    // A failed snapshot only changes the status text; the files already written
                    // stay in the archive.
                    if(!snapshotDialog.downloadFailed())
                    {
                        //Get the result zip name and find it in the temp folder
                        String resultFile = snapshotDialog.getResultFileName();
                        // The snapshot entry keeps its bare name without the clash check used
                        // above, and its local copy is deleted once it is in the archive.
                        File f = new File(snapshotDialog.getTargetFolderName() + File.separator + resultFile);
                        if(f.exists())
                        {
                            publish("Adding " + f.getName() + "...");
                            
                            //Add ZIP entry
                            zos.putNextEntry(new ZipEntry(f.getName()));

                            //Initialize stream
                            FileInputStream fis = new FileInputStream(f);
                            BufferedInputStream bis = new BufferedInputStream(fis); 
                            int count;

                            //Read until EOF
                            while ((count = bis.read(buffer)) >= 0)
                            {
                                //Write file to the ZIP
                                zos.write(buffer, 0, count);
                            }

                            //Close the file
                            zos.closeEntry();
                            
                            //Close the file stream
                            bis.close();
                            
                            //Delete it
                            f.delete();
                        }
                        else
                        {
                            publish("Failed to create " + f.getAbsolutePath());
                        }
                    }
                    else
                    {
                        publish("Scanner snapshot not uploaded.");
                    }
                }
            }
            finally
            {
                // Closing the ZIP stream writes the archive's central directory. It runs on
                // success and on failure, so the output file is released before done may delete
                // it.
                if(zos != null) zos.close();
            }
            
            // SwingWorker with a Void result must return something, and null is the only Void
            // value.
            return null;
        }
        
        /**
         * Runs on the event thread after doInBackground ends, whether it returned or threw. The
         * status reads Done only if it returned. The same adapter instance added in the
         * constructor must be removed here.
         */
        public void done()
        {
            // Undoes the constructor's mouse block and wait cursor before the result is checked,
            // so the frame is usable again on both outcomes.
            Component glassPane = m_Parent.getGlassPane();
            Debug.debug("StateRecorder remove glass pane");
            glassPane.removeMouseListener(m_mouseAdapter);            
            
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            
            try
            {
                get();
                m_Status.setText("Done. See " + m_ZipFile);
            }
            catch(Exception ex)
            {
                Debug.info("StateRecorder failed to create " + m_ZipFile + ": " + ex);
                // the archive is incomplete, so it is not kept
                new File(m_ZipFile).delete();
                m_Status.setText("Failed to create " + m_ZipFile);
            }
        }
        
        protected void process(List<String> msgs)
        {
            // publish can deliver several messages in one batch; only the newest is shown, so some
            // intermediate messages are never seen.
            m_Status.setText(msgs.get(msgs.size()-1));
        }
        
        private String m_ZipFile;
        private HashSet<String> m_Files;
        /**
         * Kept in a field so done can remove the exact instance the constructor added.
         */
        private final MouseAdapter m_mouseAdapter = new MouseAdapter(){ };        
        /**
         * Set from the constructor arguments; both stay false unless the caller passes true.
         */
        private Boolean m_DoSnapshot = false;
        private Boolean m_DoICSLogFile = false;     
    }

    public void actionPerformed(ActionEvent e)
    {
        // Toggling only changes what FileNode.toString returns, so those nodes must be
        // re-announced to the model for the tree to redraw with full paths or bare names.
        if(e.getSource() == m_ShowPathButton)
        {
            // refresh all file names
            _refreshTreeFileNodes((DefaultMutableTreeNode)m_Tree.getModel().getRoot());
        }
        if(e.getSource() == m_ZipButton)
        {
            // collect all selected leafs
            HashSet<String> fileNames = new HashSet<String>();
            
            // Both flags are reset before each walk because _walk only ever sets them to true.
            // Without the reset, a tick from an earlier ZIP would carry over.
            m_DoICSSnapshot =  new Boolean(false);
            m_DoICSLogFile =  new Boolean(false);
            
            // The walk also writes an unsaved current protocol to disk, before the user has chosen
            // or cancelled the save dialog.
            _walk((DefaultMutableTreeNode)m_Tree.getModel().getRoot(), fileNames);
                    
            // open a file save dialog, add extension
            // use a formatter
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            BugFixFileChooser fc =new BugFixFileChooser("Create ZIP File");
            // Default name in the desktop folder: INCellSnapshot, the trimmed host name and a
            // 14-digit timestamp in the format above, joined by underscores, with a .zip suffix.
            String name = Platform.getDesktopDir() 
                    + File.separator 
                    + "INCellSnapshot" 
                    + "_" + BoxerUtil.getSharedInstance().getHostName().trim()
                    + "_" 
                    + sdf.format(Calendar.getInstance().getTime()) 
                    + ".zip";
            fc.setSelectedFile(new File(name));
            fc.setFileFilter(new FileNameExtensionFilter("Compressed Files", "zip"));
            // Cancelling leaves the collected set unused and starts no worker. The chosen path is
            // used as typed, and no .zip is appended.
            if(fc.showDialog(null, "Save") == BugFixFileChooser.APPROVE_OPTION)
            {
                String n = fc.getSelectedFile().getAbsolutePath();
                // The flag values are passed at this moment, so later ticks do not affect a
                // running job.
                new Zipper(n, fileNames, m_DoICSSnapshot, m_DoICSLogFile).execute();
            }
        }
        if(e.getSource() == m_AddButton)
        {
            File logFileDir = new File(Debug.getLogPath());
            
            // The chooser is created once and reused, so it reopens in the last folder the user
            // browsed; the first time it opens in the parent of the log folder.
            if(m_AddFileChooser == null)
            {
                m_AddFileChooser = new BugFixFileChooser("Select Additional Files");
                m_AddFileChooser.setCurrentDirectory(logFileDir.getParentFile());
                m_AddFileChooser.setMultiSelectionEnabled(true);
            }
            
            if(m_AddFileChooser.showDialog(null, "Add") == BugFixFileChooser.APPROVE_OPTION)
            {
                // Each chosen file becomes a new, pre-ticked leaf under Additional Files. Choosing
                // the same file twice gives two leaves, but the walk collects paths into a set, so
                // it is zipped once.
                File files[] = m_AddFileChooser.getSelectedFiles();
                for(File f: files)
                {
                    _addAdditionalFile(f);
                }
            }
        }
    }

    /**
     * Protocol creation rebuilds the Current Protocol branch so its leaf matches the active
     * protocol's file or name.
     */
    public void evtCrtProtocol(CrtProtocolEvent e)
    {
        _attachProtocolFile();
    }

    /**
     * A protocol name change rebuilds the same branch, so an unsaved protocol's target path
     * follows the new name.
     */
    public void evtPclName(PclNameEvent e)
    {
        _attachProtocolFile();
    }    
    
    public void evtOthMainFrameRequest(OthMainFrameRequestEvent othMainFrameRequestEvent)
    {
        // Only the rotation notice is handled. The latest-session branch is emptied and refilled
        // from the newest log, while the past sessions built at startup are left as they were.
        if(othMainFrameRequestEvent.getId() == OthMainFrameRequestEvent.LOG_FILE_ROTATED)
        {
            // get the log files
            File[] logFiles = Debug.getSortedIncellLogFiles(Debug.getLogPath());
            
            // update the log file list
            m_LatestSessionLogFileNode.removeAllChildren();
            if(logFiles != null && logFiles.length > 0)
            {
                // The last file of the sorted list is taken as the current session, and its leaves
                // are pre-ticked.
                _attachLogFiles(m_LatestSessionLogFileNode, logFiles[logFiles.length - 1], true);
            }
            
            ((DefaultTreeModel)m_Tree.getModel()).reload(m_LatestSessionLogFileNode); 
        }
    }
    
    /**
     * Adds the branches under the root in this order: log files, configuration files, the remote
     * snapshot and log options, the current protocol when one exists, remote controller logs and
     * additional files. The order matters because _attachProtocolFile inserts at index two: with
     * the log, configuration and snapshot branches present, Current Protocol lands third, ahead of
     * the snapshot branch.
     */
    private void _initTree()
    {
        int row = 0;
        DefaultMutableTreeNode node = null;
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode)m_Tree.getModel().getRoot();
        
        // current log files
        // log files first
        m_IncellLogFilesNode = new DefaultMutableTreeNode(IN_CELL_LOG_FILES);
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(m_IncellLogFilesNode, root, root.getChildCount());
        m_IncellLogFilesNode.setAllowsChildren(true);                
        
        // latest session
        m_LatestSessionLogFileNode = new DefaultMutableTreeNode("Latest Session");        
        m_LatestSessionLogFileNode.setAllowsChildren(true);                
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(m_LatestSessionLogFileNode, m_IncellLogFilesNode, m_IncellLogFilesNode.getChildCount());                        

        // get log files
        File[] logFiles = Debug.getSortedIncellLogFiles(Debug.getLogPath());
        if(logFiles != null && logFiles.length > 0)
        {
            // Only the newest session's files start ticked; older sessions are listed unticked.
            _attachLogFiles(m_LatestSessionLogFileNode, logFiles[logFiles.length - 1], true);
        }
        
        // past sessions
        DefaultMutableTreeNode pastSessions = new DefaultMutableTreeNode("Past Sessions");        
        m_LatestSessionLogFileNode.setAllowsChildren(true);                
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(pastSessions, m_IncellLogFilesNode, m_IncellLogFilesNode.getChildCount());

        // get log files
        row = 1;
        if(logFiles != null)
        {
            // Walks the remaining files from newest to oldest, numbering them from one. With three
            // files, the last is the latest session, the middle one becomes Latest Session - 1 and
            // the first becomes Latest Session - 2.
            for(int i = logFiles.length - 2; i >= 0; i--)
            {
                // create node for each session
                DefaultMutableTreeNode sessionNode = new DefaultMutableTreeNode(" Latest Session - " + row++);
                sessionNode.setAllowsChildren(true);                
                ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(sessionNode, pastSessions, pastSessions.getChildCount());            
                
                _attachLogFiles(sessionNode, logFiles[i], false);
            }
        }
        
        
        // _attachConfigFiles inserts under this field, so it must be assigned before that call.
        m_IncellConfigFileNode = new DefaultMutableTreeNode(IN_CELL_CONFIGURATION_FILE);
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(m_IncellConfigFileNode, root, root.getChildCount());        
        // get the current configuration file from the config engine
        _attachConfigFiles(m_IncellConfigFileNode);        

        // ICS log file and snapshot
        BoxerConfigEngine config = BoxerConfigEngine.getSharedInstance();
        
        m_IcsLogFileNode = new DefaultMutableTreeNode(ICS_LOG_FILE);
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(m_IcsLogFileNode, root, root.getChildCount());        
         
        // The remote log option is a leaf whose path field holds only a caption. Ticking it sets
        // the flag that makes the worker download the file; the caption is never added to the file
        // set.
        ICSLogNode retInfo0 = new ICSLogNode("Latest log file from " + config.getAppConfig().getScannerHostName(), false);
        DefaultMutableTreeNode node0 = new DefaultMutableTreeNode(retInfo0);
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node0, m_IcsLogFileNode, m_IcsLogFileNode.getChildCount());
        m_Tree.scrollPathToVisible(new TreePath(node0.getPath()));

        // insert ics snapshot
        SnapshotNode retInfo1 = new SnapshotNode("Capture snapshot from " + config.getAppConfig().getScannerHostName(), true);
        // The snapshot option starts ticked, so an archive waits for a scanner snapshot unless the
        // user unticks it.
        DefaultMutableTreeNode node1 = new DefaultMutableTreeNode(retInfo1);
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node1, m_IcsLogFileNode, m_IcsLogFileNode.getChildCount());
        m_Tree.scrollPathToVisible(new TreePath(node1.getPath()));
            
        // insert current protocol
        _attachProtocolFile();
        
        // Remote controller logs are looked up at fixed Windows paths, and each is listed
        // unticked, only if it exists when the tree is built.
        m_RemoteCtlLogFileNode = new DefaultMutableTreeNode(REMOTE_CONTROLLER_LOGS);
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(m_RemoteCtlLogFileNode, root, root.getChildCount());
        
        // get tracelog
        String path = "C:" + File.separator + "Program Files (x86)" + File.separator + "PAA" + File.separator + "Overlord3" + File.separator + "tracelog.txt";
        File file = new File(path);
        if(file.exists())
        {
            FileNode info = new FileNode(path, false);
            node = new DefaultMutableTreeNode(info);
            ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node, m_RemoteCtlLogFileNode, m_RemoteCtlLogFileNode.getChildCount());
        }

        // get error log
        path = "C:" + File.separator + "Program Files" + File.separator + "HighRes Biosolutions" + File.separator + "Cellario" + File.separator + "ErrorLog.txt";
        file = new File(path);
        if(file.exists())
        {
            FileNode info = new FileNode(path, false);
            node = new DefaultMutableTreeNode(info);
            ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node, m_RemoteCtlLogFileNode, m_RemoteCtlLogFileNode.getChildCount());
        }

        // get debug log
        path = "C:" + File.separator + "Program Files" + File.separator + "HighRes Biosolutions" + File.separator + "Cellario" + File.separator + "Debug.txt";
        file = new File(path);
        if(file.exists())
        {
            FileNode info = new FileNode(path, false);
            node = new DefaultMutableTreeNode(info);
            ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node, m_RemoteCtlLogFileNode, m_RemoteCtlLogFileNode.getChildCount());
        }

        // get tecan log
        path = "C:" + File.separator + "ProgramData" + File.separator + "Tecan" + File.separator + "Pegasus" + File.separator + "log" + File.separator + "evolog.log";
        // Rotated logs come from Debug.getSortedFiles with a log-name filter; a null result adds
        // nothing.
        File[] files = Debug.getSortedFiles(path, new LogFilenameFilter());
        if(files != null)
        {
            for(File f: files)
            {
                if(f.exists())
                {
                    FileNode info = new FileNode(f.getAbsolutePath(), false);
                    node = new DefaultMutableTreeNode(info);
                    ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node, m_RemoteCtlLogFileNode, m_RemoteCtlLogFileNode.getChildCount());
                }            	
            }
        }
        
        // additional files
        m_AdditionalFilesNode = new DefaultMutableTreeNode("Additional Files");
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(m_AdditionalFilesNode, root, root.getChildCount());
    }
    
    /**
     * Walk through the tree to capture selected items
     * @param node
     * @param files
     */
    private void _walk(DefaultMutableTreeNode node, HashSet<String> files)
    {
        // walk through all elements of the tree and add all checked items
        Object o = node.getUserObject();
        // The four checks are independent ifs, but a user object matches at most one of them,
        // since the four node classes each extend BaseNode directly.
        if(o instanceof FileNode)
        {
            FileNode info = (FileNode)o;
            if(info.isSelected)
            {
                files.add(info.path);
            }
        }
        if(o instanceof NewProtocolNode)
        {
            NewProtocolNode info = (NewProtocolNode)o;
            if(info.isSelected)
            {                
                try
                {
                    File f = new File(info.path);
                    
                    // An unsaved protocol has no file yet, so it is written to its intended path
                    // first. If the write throws, that leaf is left out of the archive without any
                    // message.
                    ProtocolConfig.writeFile(ProtocolConfig.getCurrentProtocol(), f, null, null);
                    
                    files.add(info.path);
                }
                catch(Exception ex)
                {
                    // just skip to next leaf
                }
            }
        }
        // These two leaves contribute no path; they only raise the flags that actionPerformed
        // passes to the worker.
        if(o instanceof SnapshotNode)
        {
            SnapshotNode info = (SnapshotNode)o;
            if(info.isSelected)
            {
                m_DoICSSnapshot = true;
            }
        }
        if(o instanceof ICSLogNode)
        {
            ICSLogNode info = (ICSLogNode)o;
            if(info.isSelected)
            {
                m_DoICSLogFile = true;
            }
        }
        
        // Recurses depth-first into every child, so ticked leaves are found at any depth,
        // including under session nodes.
        for(int i = 0; i < node.getChildCount(); i++)
        {
            _walk((DefaultMutableTreeNode)node.getChildAt(i), files);
        }
    }
    
    private void _refreshTreeFileNodes(DefaultMutableTreeNode node)
    {
        // Only FileNode leaves are re-announced; nodeChanged makes the tree ask the renderer again
        // and resize the row for the new label.
        if(node.getUserObject() instanceof FileNode)
        {
            ((DefaultTreeModel)m_Tree.getModel()).nodeChanged(node);            
        }
        
        for(int i = 0; i < node.getChildCount(); i++)
        {
            _refreshTreeFileNodes((DefaultMutableTreeNode)node.getChildAt(i));
        }
    }
    
    private void _attachProtocolFile()
    {
        final AcquisitionProtocol prot = ProtocolConfig.getCurrentProtocol();
        
        if(prot != null)
        {
            // The branch is created on the first protocol seen and kept afterwards; later calls
            // clear its children and add one fresh leaf. With no current protocol nothing changes,
            // so the previous leaf stays.
            if(m_CurrentProtocolFileNode == null)
            {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode)m_Tree.getModel().getRoot();
                m_CurrentProtocolFileNode = new DefaultMutableTreeNode(CURRENT_PROTOCOL);
                ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(m_CurrentProtocolFileNode, root, Math.min(2, root.getChildCount()));                        
            }
            else
            {
                // else remove any existing child node
                Enumeration<?> e = m_CurrentProtocolFileNode.children();
                while(e.hasMoreElements())
                {
                    MutableTreeNode n = (MutableTreeNode)e.nextElement();
                    ((DefaultTreeModel)m_Tree.getModel()).removeNodeFromParent(n);
                }
            }

            String path = null;
            BaseNode info = null;
            
            // A protocol loaded from disk is listed by its file. An unsaved one gets a
            // NewProtocolNode whose path is the protocol folder plus its name and .xaqp, and that
            // file is written only when the walk finds the leaf ticked.
            if(prot.getFileP() != null)
            {                                                    
                path = prot.getFileP().getAbsolutePath();
                info = new FileNode(path, true);
            }
            else
            {
                // use protocol name to build this
                path = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir()
                        + File.separator
                        + prot.getNameP()
                        + ".xaqp";
                info = new NewProtocolNode(path, true);
            }
            
            // add the protocol node
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(info);
            ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node, m_CurrentProtocolFileNode, m_CurrentProtocolFileNode.getChildCount());
            m_Tree.scrollPathToVisible(new TreePath(node.getPath()));            
        }
    }
    
    /**
     * Adds the given log and its numbered rotations as leaves under treeNode, all with the same
     * tick state; ticked leaves are also scrolled into view.
     */
    private void _attachLogFiles(DefaultMutableTreeNode treeNode, File logFile, boolean isSelected)
    {
        File rotateLogFile = null;
        
        // add active log to tree; select and scroll it
        FileNode retInfo = new FileNode(logFile.getAbsolutePath(), isSelected);
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(retInfo);
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node, treeNode, treeNode.getChildCount());
        if(isSelected) m_Tree.scrollPathToVisible(new TreePath(node.getPath()));
        
        // add all rotates to this tree node
        int rotateIdx = 0;
        for(;;)
        {
            // Rotations are found by replacing .txt with a three-digit index. For app.txt it
            // probes app.000.txt, then app.001.txt and so on, stopping at the first missing index,
            // so rotations after a gap are not listed.
            rotateLogFile = new File(logFile.getAbsolutePath().replace(".txt", String.format(".%03d.txt", rotateIdx++)));
            if(!rotateLogFile.exists()) break;
            
            retInfo = new FileNode(rotateLogFile.getAbsolutePath(), isSelected);
            DefaultMutableTreeNode node0 = new DefaultMutableTreeNode(retInfo);
            ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node0, treeNode, treeNode.getChildCount());
            if(isSelected) m_Tree.scrollPathToVisible(new TreePath(node0.getPath()));
        }        
    }
    
    /**
     * Lists the current and default configuration files ticked and the two wavelength manager
     * files unticked, each only if it exists.
     */
    private void _attachConfigFiles(DefaultMutableTreeNode parentNode)
    {
        FileNode retInfo = null;
        DefaultMutableTreeNode node = null;
        String path = null;
        
        BoxerConfigEngine configEngine = BoxerConfigEngine.getSharedInstance();
        path = configEngine.getAppConfig().getConfigFilePath();
        File file = new File(path);
        if(file.exists())
        {
            retInfo = new FileNode(path, true);
            node = new DefaultMutableTreeNode(retInfo);
            ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node, m_IncellConfigFileNode, m_IncellConfigFileNode.getChildCount());
            m_Tree.scrollPathToVisible(new TreePath(node.getPath()));
        }
        
        // add default
        path = configEngine.getAppConfig().getDefaultConfigFilePath();
        file = new File(path);
        if(file.exists())
        {
            retInfo = new FileNode(path, true);
            node = new DefaultMutableTreeNode(retInfo);
            ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node, m_IncellConfigFileNode, m_IncellConfigFileNode.getChildCount());
            m_Tree.scrollPathToVisible(new TreePath(node.getPath()));
        }

        // wavelength manager
        String wavelengthMgrFilenames[] = new String[] { PreferenceConfigInfo.getSharedInstance().getApplicationWavelengthManagerFilePath(), PreferenceConfigInfo.getSharedInstance().getUserWavelengthManagerFilePath() };        
        // The application copy is listed before the user copy; both stay unticked.
        for(String s: wavelengthMgrFilenames)
        {
            file = new File(s);
            if(file.exists())
            {
                retInfo = new FileNode(s, false);
                node = new DefaultMutableTreeNode(retInfo);
                ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(node, m_IncellConfigFileNode, m_IncellConfigFileNode.getChildCount());
            }
        }
    }

    private void _addAdditionalFile(File file)
    {
        FileNode retInfo = new FileNode(file.getAbsolutePath(), false);
        // The constructor was given false, so this line is what makes an added file start ticked.
        retInfo.isSelected = true;        
        DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(retInfo);
        ((DefaultTreeModel)m_Tree.getModel()).insertNodeInto(childNode, m_AdditionalFilesNode, m_AdditionalFilesNode.getChildCount());
        m_Tree.scrollPathToVisible(new TreePath(childNode.getPath()));            
    }

    /**
     * Checkbox that also stores the node's class name; the renderer and editor set it, and nothing
     * in the panel reads it.
     */
    private class MyCheckBox extends JCheckBox
    {
        public MyCheckBox(String label, String type) 
        {
            super(label);
            this.type = type;
        }

        public String type = "Unknown";
    }

    /**
     * Editor that gives a BaseNode cell a live checkbox. A tick change writes straight into the
     * node's isSelected and ends editing at once, so the node object, not the editor value,
     * carries the state the walk reads.
     */
    public class IncellStateRecorderFileEditor extends AbstractCellEditor implements TreeCellEditor
    {
        private JTree tree;
        /**
         * Node under edit. It is set for BaseNode cells and cleared for plain captions, where
         * othernode holds the tree node instead.
         */
        private BaseNode xdcenode = null;
        private Object othernode = null;

        public IncellStateRecorderFileEditor(JTree tr)
        {
            tree = tr;
        }

        @Override
        public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row)
        {
            JComponent editor = null;

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object o = node.getUserObject();

            if (o instanceof BaseNode)
            {
                // this is a node
                xdcenode = (BaseNode)o;
                othernode = null;
                // A new component is built for every edit, so no listener from an earlier cell
                // stays attached.
                editor = new MyCheckBox(xdcenode.toString(), xdcenode.getClass().getName());
                final JCheckBox chb = (JCheckBox) editor;
                chb.setToolTipText(xdcenode.getPath());
                chb.setSelected(xdcenode.isSelected);
            }
            else
            {
                // this is just a display name
                editor = new JLabel(o.toString());
                xdcenode = null;
                othernode = value;
            }         

            // The listener is attached only to checkboxes, which exist only when xdcenode was set
            // above, so the write below always has a node.
            ItemListener itemListener = new ItemListener()
            {
                @Override
                public void itemStateChanged(ItemEvent itemEvent)
                {
                    JCheckBox chb = (JCheckBox) itemEvent.getSource();

                    xdcenode.isSelected = chb.isSelected(); // set status

                    // stop editing so the change takes effect immediately
                    // instead of requiring a second click
                    if (stopCellEditing())
                    {
                        fireEditingStopped();
                    }
                }
            };

            if (editor instanceof JCheckBox)
            {
                ((JCheckBox) editor).addItemListener(itemListener);
            }
            return editor;
        }

        @Override
        public Object getCellEditorValue()
        {
            // For a BaseNode cell this is the same object the tree node already holds, so the
            // model keeps that node when editing stops.
            return othernode != null ? othernode : xdcenode;
        }
    }

    /**
     * Draws BaseNode cells as checkboxes showing the node's label and tick state, with the path as
     * tooltip, and any other cell as a plain label; a fresh component is built on each call.
     */
    public class IncellStateRecorderFileRenderer implements TreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean isExpanded, boolean isLeaf, int row, boolean hasFocus)
        {
            JComponent retComponent = null;

            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Object o = node.getUserObject();

            if (o instanceof BaseNode)
            {
                BaseNode xdcenode = (BaseNode) o;
                retComponent = new MyCheckBox(xdcenode.toString(), o.getClass().getName());
                final JCheckBox chb = (JCheckBox) retComponent;
                chb.setToolTipText(xdcenode.getPath());
                chb.setSelected(xdcenode.isSelected);
            }
            else
            {
                retComponent = new JLabel(o.toString());
            }

            return retComponent;
        }
    }
    
    /**
     * Leaf payload shared by the tree, the editor and the walk. path is what gets zipped or, for
     * the two remote options, a caption; isSelected is the tick state.
     */
    public class BaseNode
    {
        public BaseNode(String path, boolean isSelected)
        {
            this.path = path;
            this.isSelected = isSelected;
        }
        
        public String getPath()
        {
            return path;
        }
        
        public String toString()
        {
            return path;
        }
        
        public String path;
        /**
         * Written by the editor on the event thread and read by _walk when Create ZIP is pressed.
         */
        public boolean isSelected = false;
    }
    
    public class FileNode extends BaseNode
    {
        public FileNode(String path, boolean isSelected)
        {
            super(path, isSelected);
        }
        
        public String toString()
        {
            File f = new File(path);
            // Reads the Show Paths toggle each time the label is drawn, which is why that button
            // re-announces these nodes.
            return m_ShowPathButton.isSelected() ? f.getAbsolutePath() : f.getName(); 
        }
    }
    
    public class NewProtocolNode extends BaseNode
    {
        public NewProtocolNode(String path, boolean isSelected)
        {
            super(path, isSelected);
        }
        
        public String toString()
        {
            File f = new File(path);
            // Without full paths the .xaqp suffix is dropped, so the leaf shows the protocol name.
            return m_ShowPathButton.isSelected() ? f.getAbsolutePath() : f.getName().replace(".xaqp", ""); 
        }
    }
    
    /**
     * Ticking this leaf only sets the snapshot flag during the walk.
     */
    public class SnapshotNode extends BaseNode
    {
        public SnapshotNode(String path, boolean isSelected)
        {
            super(path, isSelected);
        }       
    }
    
    /**
     * Ticking this leaf only sets the remote log flag during the walk.
     */
    public class ICSLogNode extends BaseNode
    {
        public ICSLogNode(String path, boolean isSelected)
        {
            super(path, isSelected);
        }       
    }
    
    private JFrame m_Parent;
    private JTree m_Tree;
    private JButton m_AddButton;
    private JButton m_ZipButton;
    private JToggleButton m_ShowPathButton;
    private JLabel m_Status;
    private BugFixFileChooser m_AddFileChooser;
    private BaseApplication m_Application;
    private DefaultMutableTreeNode m_IncellConfigFileNode;
    private DefaultMutableTreeNode m_IcsLogFileNode;
    private DefaultMutableTreeNode m_RemoteCtlLogFileNode;
    private DefaultMutableTreeNode m_IncellLogFilesNode;
    private DefaultMutableTreeNode m_AdditionalFilesNode;
    /**
     * Reset and set by actionPerformed and _walk before each ZIP; it stays null until Create ZIP
     * is first pressed.
     */
    private Boolean m_DoICSSnapshot;
    private DefaultMutableTreeNode m_CurrentProtocolFileNode;
    private JTextArea m_CommentArea;
    private Boolean m_DoICSLogFile = false;  
    
    /**
     * Non-final statics that each constructor replaces with the application name followed by a
     * suffix.
     */
    static String IN_CELL_LOG_FILES = " Log Files";
    static final String REMOTE_CONTROLLER_LOGS = "Remote Controller Logs";
    static final String ICS_LOG_FILE = "ICS Snapshot";
    static String IN_CELL_CONFIGURATION_FILE = " Configuration File";
    static final String CURRENT_PROTOCOL = "Current Protocol";
    /**
     * Emptied and refilled on each log rotation notice; holds the current session's log and its
     * rotations.
     */
    private DefaultMutableTreeNode m_LatestSessionLogFileNode;
}
