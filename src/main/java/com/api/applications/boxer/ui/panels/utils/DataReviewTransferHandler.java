package com.api.applications.boxer.ui.panels.utils;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.actions.OpenImageStackFileAction;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.renderers.CompositeViewer;
import com.api.applications.boxer.ui.datareview.renderers.DataReviewPlateOverviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.IDataReviewRenderer;
import com.api.applications.boxer.ui.datareview.renderers.SingleChannelViewer;
import com.api.applications.boxer.ui.imageviewers.MultiImageMasterToolBar;
import com.api.framework.util.Debug;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * The DataReviewTransferHandler object is a specialized TransferHandler for
 * moving and copying data review models.
 * 
 */
public class DataReviewTransferHandler extends TransferHandler
{
    // Interface implemented by components defining what is transferred when
    // drag-n-dropped as a group (e.g. an entire well's measurements)
    static public interface IObjectTransfer
    {
        // Copies the source object (entire group of measurements) to the target destination
        public void transferObject(Object sourceObjectKey, Object targetObjectKey);

    }
    
    // Interface that needs to be implemented by any object wanting to participate in drag-n-drop 
    // of F/O/C/I "atomic" data (a single imaging field, for example)
    static public interface IKeyProvider
    {
        /**
         * Source and target keys are compared by reference in _TransferDataReviewModel, so equal
         * but distinct key objects count as different.
         */
        public Object getKey();
    }
    
    /**
     * Implemented by components whose display scaling model can be dragged. Only a CompositeViewer
     * accepts it on drop.
     */
    static public interface IVisualsTransfer
    {
        public DisplayScalingModel getDisplayScalingModel();
    }
    
    // Define the model transfer flavor
    private DataFlavor m_DataReviewViewerFlavor =
            new DataFlavor(IDataReviewViewerModel.class, IDataReviewViewerModel.class.getCanonicalName());
    
    // Define the object transfer flavor
    private DataFlavor m_KeyProviderFlavor =
            new DataFlavor(IKeyProvider.class, IKeyProvider.class.getCanonicalName());
    
    // Defines the Display Scaling Model transfer flavor
    private DataFlavor m_VisualsFlavor =
            new DataFlavor(IVisualsTransfer.class, IVisualsTransfer.class.getCanonicalName());
     
    // Members
    private IObjectTransfer m_ObjectTransfer;  // Manages moving/copying objects
    
    /**
     * The VisualsTransferable object is a specialized Transferable
     * wrapper for display scaling models.
     */
    public class VisualsTransferable implements Transferable
    {
        // Private Members
        private IVisualsTransfer m_Model = null;
        /**
         * Only one flavor. getTransferData ignores the flavor it is given and always returns the
         * scaling model.
         */
        DataFlavor []           m_Flavors = new DataFlavor[1];

        /**
         * Create a new instance of the VisualsTransferable object
         * @param model - model to wrap
         */
        public VisualsTransferable(IVisualsTransfer model)
        {
            m_Model = model;
            m_Flavors[0] = m_VisualsFlavor;
        }

        /**
         * Return the known flavors for the data this Transferable supports
         * for transfer.
         * @return an array containing the supported data transfer flavors
         */
        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            return this.m_Flavors;
        }

        /**
         * True if the provide flavor is supported by this transfer object
         * @param flavor flavor asked for
         * @return true if the flavor is supported
         */
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return flavor.equals(m_Flavors[0]);
        }

        /**
         * Return the data that needs to be transferred
         * @param flavor requested data flavor
         * @return the display scaling model of the wrapped object
         * @throws IOException
         */
        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            return m_Model.getDisplayScalingModel();
        }


    }
    
    /**
     * The DataReviewModelTransferable object is a specialized Transferable
     * wrapper for data review models.
     */
    public class DataReviewModelTransferable implements Transferable
    {

        // Private Members
        private IDataReviewViewerModel m_Model = null;
        /**
         * The order matters: index 0 is the model and index 1 is the key. _TransferDataReviewModel
         * reads them by these indices.
         */
        DataFlavor []           m_Flavors = new DataFlavor[2];
        private IKeyProvider    m_Key;

        /**
         * Create a new instance of the DataReviewModelTransferable object
         * @param model - model to wrap
         */
        public DataReviewModelTransferable(IDataReviewViewerModel model, IKeyProvider key)
        {
            m_Model = model;
            m_Key = key;
            m_Flavors[0] = m_DataReviewViewerFlavor;
            m_Flavors[1] = m_KeyProviderFlavor;
        }

        /**
         * Return the known flavors for the data this Transferable supports
         * for transfer.
         * @return an array containing the supported data transfer flavors
         */
        @Override
        public DataFlavor[] getTransferDataFlavors()
        {
            return this.m_Flavors;
        }

        /**
         * True if the provide flavor is supported by this transfer object
         * @param flavor flavor asked for
         * @return true if the flavor is supported
         */
        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor)
        {
            return flavor.equals(m_Flavors[0]) || flavor.equals(m_Flavors[1]);
        }

        /**
         * Return the data that needs to be transferred
         * @param flavor requested data flavor
         * @return a reference to the model or the key provider
         * @throws IOException
         */
        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
        {
            // Any flavor other than the model flavor returns the key, even an unsupported one; no
            // UnsupportedFlavorException is thrown.
            return (flavor.equals(m_Flavors[0])) ? m_Model : m_Key;
        }
    }
    
    /**
     * Create a new DataReviewTransferHandler
     */
    public DataReviewTransferHandler(IObjectTransfer objTransferHandler)
    {
        // createTransferable, canImport and importData are all overridden, so the bean property
        // this name would drive is not used for the transfer.
        super("PlateOverviewObjectTransfer");
        m_ObjectTransfer = objTransferHandler;
    }
    
    /**
     * Return the properties of the transferable object
     * @param comp instance of the Drag-n-Drop source component
     * @return type of action supported
     */
    @Override
    public int getSourceActions(JComponent comp)
    {
        return COPY_OR_MOVE;
    }
    
    /**
     * Create the transferable object for the given Drag-n-Drop source component
     * @param comp instance of the Drag-n-Drop source component
     * @return transferable object instance
     */
    @Override 
    public Transferable createTransferable(JComponent comp)
    {
        IDataReviewViewerModel model = null;
        
        // The plate overview is tested before the generic renderer case, so its transfer model is
        // used instead of getDataReviewModel().
        if (comp instanceof DataReviewPlateOverviewRenderer)
        {
            DataReviewPlateOverviewRenderer viewer = (DataReviewPlateOverviewRenderer)comp;
            model = viewer.getDRTransferModel();
        } else if (comp instanceof IDataReviewRenderer)
        {
            IDataReviewRenderer renderer = (IDataReviewRenderer)comp;
            model = renderer.getDataReviewModel();
        }
        
        IKeyProvider key = null;
        // The plate overview never supplies a key. A drag from it carries only a model and is
        // handled as a model copy, not a group transfer.
        if ((comp instanceof IKeyProvider) && !(comp instanceof DataReviewPlateOverviewRenderer))
        {
            key = ((IKeyProvider)comp); 
        }
        
        IVisualsTransfer vis = null;
        if (comp instanceof IVisualsTransfer)
        {
            vis = ((IVisualsTransfer)comp); 
        }
       
        // A model or key takes precedence over visuals. With none of the three the result is null,
        // and Swing then starts no drag.
        Transferable t = null;
        
        // Create the transferable
        if (model == null && key == null)
        {
            if (vis != null)
            {
                t = new VisualsTransferable(vis);
            }
        } else
        {
            // Either model or key may be null here; the transferable still advertises both
            // flavors.
            t = new DataReviewModelTransferable(model, key);
        }        
        return t;
    }

    @Override
    public void exportDone(JComponent source, Transferable data, int action)
    {
        // Perform any clean up here.
    }

    /**
     * Accepted drops are: file lists on the four viewer types, key-provider data on all of them
     * except the plate overview, and visuals only on CompositeViewer.
     */
    @Override
    public boolean canImport(TransferHandler.TransferSupport support)
    {
        Debug.logInfo("Checking whether the transfer object can be imported...");

        Component component = support.getComponent();

        Debug.logInfo("Object dropped on " + component.getName());

        // A paste, as opposed to a drop, is always refused.
        if (!support.isDrop())
        {
            Debug.logInfo("Unable to import. isDrop() is false. Returning...");
            return false;
        }

        Debug.logInfo(String.format("Object %s a Java file list.",
                support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) ? "is" : "is not"));

        boolean canImport = support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) &&
                ((component instanceof SingleChannelViewer) ||
                (component instanceof CompositeViewer) ||
                (component instanceof MultiImageMasterToolBar) ||
                (component instanceof DataReviewPlateOverviewRenderer));

        Debug.logInfo(String.format("Dropped object %s an importable file list...",
                canImport ? "is" : "is not"));
        
        if (!canImport)
        {
            // Every DataReviewModelTransferable advertises the key flavor, so model-only drags
            // from the plate overview also pass this test.
            canImport = support.isDataFlavorSupported(this.m_KeyProviderFlavor) &&
                    ((component instanceof SingleChannelViewer) ||
                    (component instanceof CompositeViewer) ||
                    (component instanceof MultiImageMasterToolBar));
        }
        
        if (!canImport)
        {
            canImport = support.isDataFlavorSupported(this.m_VisualsFlavor) &&
                    ((component instanceof CompositeViewer));
        }

        return canImport;
    }

    /**
     * Copy or move a given Transferable instance into the given destination 
     * component.
     * @param support information about the operation
     * @return 
     */
    @Override
    public boolean importData(TransferHandler.TransferSupport support)
    {
        boolean success = true;

        // The wait cursor is reset in the finally block even if a transfer throws.
        EventNotifier.notifyOthCursorWaitListeners();
        
        try
        {
            // Get the contents of the drop
            Transferable t = support.getTransferable();

            // The tests run in this order, and the first flavor present picks the handler. If no
            // flavor matches, success stays true.
            if (support.isDataFlavorSupported(m_KeyProviderFlavor))
            {
                success = _TransferDataReviewModel(t, support.getComponent());
            } else if (support.isDataFlavorSupported(m_VisualsFlavor))
            {
                success = _TransferVisuals(t, support.getComponent());
            } else if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
            {
                success = _TransferXDCEFile(t, support.getComponent());
            }
        } finally
        {
            EventNotifier.notifyOthCursorDefaultListeners();
        }

        return success;
    }

    private boolean _TransferVisuals(Transferable t, Component comp)
    {
        Object channel = null;
        try
        {
            // Index 0 is the only flavor a VisualsTransferable advertises.
            channel = t.getTransferData(t.getTransferDataFlavors()[0]);
        } catch (IOException ex)
        {
            ex.printStackTrace();
            return false;
        } catch (UnsupportedFlavorException ex)
        {
            ex.printStackTrace();
            return false;
        }

        if (channel instanceof DisplayScalingModel  && comp instanceof CompositeViewer)
        {
            final DisplayScalingModel visualModel = (DisplayScalingModel) channel;
            ((CompositeViewer)comp).getColorDisplayScalingModel().copyFrom(visualModel, true);
            return true;
        }

        return false;
    }

    private boolean _TransferDataReviewModel(Transferable t, Component component)
    {
        Object model = null;
        Object key = null;
        
        // Get the model
        try
        {
            // Indices 0 and 1 follow DataReviewModelTransferable's flavor order. A transferable
            // with a different order would hand back swapped objects.
            model = t.getTransferData(t.getTransferDataFlavors()[0]);
            key = t.getTransferData(t.getTransferDataFlavors()[1]);
        } catch (IOException ex)
        {
            ex.printStackTrace();
            return false;
        } catch (UnsupportedFlavorException ex)
        {
            ex.printStackTrace();
            return false;
        }
        
        // This is a group transfer when the source has a key and the target is a renderer or
        // MultiImageMasterToolBar. In that case targetKey stays null unless the target
        // is itself a key provider.
        if (((key instanceof IKeyProvider) && (component instanceof IDataReviewRenderer)) ||
                ((key instanceof IKeyProvider) && (component instanceof MultiImageMasterToolBar)))
        {
            Object targetKey = null;
            if ((component != null) && (component instanceof IKeyProvider))
            {
                targetKey = ((IKeyProvider)component).getKey();
            }
            Object sourceKey = ((IKeyProvider)key).getKey();
            // Perform the transfer
            if (targetKey == sourceKey)
            {
                // A drop back onto the component it came from (same key object) is rejected.
                return false;
            }
            m_ObjectTransfer.transferObject(sourceKey, targetKey);
        } else if ((model instanceof IDataReviewViewerModel) &&
                (component instanceof IDataReviewRenderer))
        {
            IDataReviewViewerModel targetModel = (IDataReviewViewerModel) model;

            IDataReviewViewerModel dstModel =
                    ((IDataReviewRenderer) component).getDataReviewModel();
            dstModel.setNoPropagation(true); // setNoPropagation is like a lock mechanism on the object

            boolean slaved = dstModel.isSlaved();
            // Temporarily disable slaving so we don't end up changing
            // our slave models FOV.
            dstModel.setSlaved(false);
            // Propagation is turned back on only after the model is set, so the swap does not
            // reach other viewers.
            dstModel.setDRModel(targetModel);
            dstModel.setNoPropagation(false);
            
            // Focus the window that we actually dropped to.  This allows the
            // color histogram to refresh
            dstModel.setFocusWindow(false);
            dstModel.setFocusWindow(true);
            
            // Restore slaving.
            dstModel.setSlaved(slaved);
            return true;
        }
        return false;
    }
    
    /**
     * Walks each dropped File, whether a file or a directory tree, and opens only the first .xdce
     * file found. Returns true only if one was opened.
     */
    private boolean _TransferXDCEFile(Transferable t, Component component)
    {
        boolean status = false;
        
        Object fileList = null;
        try
        {
            fileList = t.getTransferData(DataFlavor.javaFileListFlavor);
            if ((fileList instanceof List))
            {
                Debug.info("Looking for XDCE file in drag-n-drop file list (will take the first one found)..."); 
                
                List files = (List) fileList; 
                // One finder serves the whole list. The loop stops at its first hit, so a result
                // from an earlier item never carries over.
                _XdceFinder matcher = new _XdceFinder();
                for (Object f : files) 
                {
                    if (f instanceof File)
                    {
                        File element = (File) f; 
                        
                        // On a plain file this visits just that file. A directory is walked
                        // recursively, and TERMINATE ends the walk at the first match.
                        Files.walkFileTree(element.toPath(), matcher);
                        Path path = matcher.getXdceFile();
                        if (null != path) 
                        {
                            OpenImageStackFileAction.exec(path.toFile(), true);
                            status = true;
                            break;
                        }
                    } 
                } // iterate file list
                
                // The message appears only when the walk finished without a match. Exceptions go
                // to the catch below and are only logged.
                if (!status) 
                {
                    // 3: display-message request
                    EventNotifier.notifyOthMainFrameRequestListeners(
                            OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
                            "File Not Imported", "The drag-n-drop file list did not include an XDCE file.");
                }
            } else
            {
                Debug.warn("XDCE drag-n-drop failed: argument is not a file array");
            }
        } catch (Exception ex)
        {
            Debug.warn("XDCE drag-n-drop failed", ex);
        }

        return status;
    }
      
    private static class _XdceFinder extends SimpleFileVisitor<Path>
    {
        private static final String s_Pattern = "glob:*.xdce";
        /**
         * The glob is matched against the file name alone. "plate1.xdce" matches, but
         * "plate1.xdce.bak" does not.
         */
        private static final PathMatcher s_Matcher = FileSystems.getDefault().getPathMatcher(s_Pattern);
        private Path xdceFile = null;
        
        public _XdceFinder()
        {
            super();
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
        {
            if (attrs.isRegularFile() && s_Matcher.matches(file.getFileName()))
            {
                xdceFile = file;
                
                return FileVisitResult.TERMINATE;
            }
            
            return FileVisitResult.CONTINUE;
        }
        
        public Path getXdceFile() { return xdceFile; }
    }
}
