/*
 * Keeps a process-wide registry of acquisition protocols in static state and moves protocols
 * between XML files and memory. loadFile parses a file through a SAX handler and, when asked to
 * activate it, hands the result to setCurrentProtocol. setCurrentProtocol chooses between the
 * plain current-protocol slot and keyed entries in the protocols map, and notifies listeners on a
 * real change. getCurrentProtocol reads the same state back, giving keyed entries precedence over
 * the plain slot. writeFile serialises a protocol through an XmlWriter, and loadRepository lists
 * protocol files in the directory held by repositoryPath.
 */
package com.api.applications.boxer.data.protocoldesign;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.config.devicemanager.IDevice;
import com.api.applications.boxer.data.xml.AcquisitionProtocolSAXContentHandler;
import com.api.applications.boxer.data.xml.EndOfProtocolException;
import com.api.applications.boxer.data.xml.XmlWriter;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.framework.xml.XmlFileReader;
import com.api.icsconnector.hardware.ICScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Handles import and export of protocol data
 */
public class ProtocolConfig {

    /**
     * Named protocols shared by the whole application; the MINSCAN and PREVIEW keys from
     * ProtocolConfigConstants act as override slots that the current-protocol getters and setter
     * consult before currentProtocol.
     */
    private static HashMap<String, AcquisitionProtocol> protocols = new HashMap<String, AcquisitionProtocol>();
    private static HashMap<String, ObjectiveLensInfo> objectivesMap = new HashMap<String, ObjectiveLensInfo>();
    /**
     * Plain current protocol, used only while no MINSCAN entry holds a non-null value.
     */
    private static AcquisitionProtocol currentProtocol = null;
    /**
     * Read once from the shared preferences when the class loads; setRepositoryPath replaces it
     * for later loadRepository calls.
     */
    private static String repositoryPath = PreferenceConfigInfo.getSharedInstance().getApplicationAcquisitionProtocolDir();


    /**
     * Returns the protocol built by the handler, and any exception other than
     * EndOfProtocolException reaches the caller. With isactive true the protocol also becomes
     * current, and its state moves to LOADING before setCurrentProtocol and to LOADED after it, so
     * listeners notified inside that call see it as still loading.
     */
    public static AcquisitionProtocol loadFile(File file, boolean isactive) throws Exception {
        AcquisitionProtocolSAXContentHandler protocolContentHandler = new AcquisitionProtocolSAXContentHandler(file);
        try {
            // A missing file is logged and the exception is passed on to the caller.
            XmlFileReader.parseFile1(file.getAbsolutePath(), protocolContentHandler);
        } catch (EndOfProtocolException e) {
            // parsing stops here once the protocol section has been read
        } catch (FileNotFoundException e) {
            Debug.warn("File not found: " + file.getAbsolutePath());
            throw e;
        }
        AcquisitionProtocol protocol = protocolContentHandler.getProtocol();

        if (isactive) {
            protocol.getDevice().getWellMap();
            protocol.setProtocolState(AcquisitionProtocol.ProtocolState.LOADING);
            setCurrentProtocol(protocol);

            protocol.setProtocolState(AcquisitionProtocol.ProtocolState.LOADED);

            Debug.info("The current protocol has been set to " + file.getPath());
        }

        return protocol;
    }


    /**
     * Loads the file and always makes it the current protocol.
     */
    public static void loadFile(File file) throws Exception {
        loadFile(file, true);
    }


    public static void writeFile(AcquisitionProtocol protocol, File ffile, XmlWriter writer, List<String> auxFileLst) {
        writeFile(protocol, ffile, writer, false, auxFileLst);
    }

    /**
     * Builds the protocol element from the protocol camera's binning and the scanner camera's CCD
     * pixel sizes. When this method created the writer, the auxiliary file names reported by the
     * write are appended to auxFileLst only if both lists are non-null.
     */
    public static void writeFile(AcquisitionProtocol protocol, File ffile, XmlWriter writer, boolean insert_macro, List<String> auxFileLst) {

        XmlWriter activeWriter = writer;
        if (activeWriter == null) {
            activeWriter = new XmlWriter();
        }

        activeWriter.elementAutoLeadAcquisitionProtocol(protocol,
        									   	protocol.getCamera().getBinning(),
        									   	ICScanner.getSharedInstance().getCamera().getCCDPixelSizeX_um(),
        									   	ICScanner.getSharedInstance().getCamera().getCCDPixelSizeY_um(),
        									   	insert_macro
        									   );

        // only a writer created here is written out; a supplied writer is left to the caller
        if (writer == null) {
            List writerAuxFileLst = activeWriter.write(ffile);
            if (writerAuxFileLst != null && auxFileLst != null)
                auxFileLst.addAll(writerAuxFileLst);
        }
    }


    /**
     * Returns bare file names, not full paths, of entries ending in .xaqp, for example a folder
     * holding a.xaqp and b.txt yields just a.xaqp. The result is null, not an empty vector, when
     * the path is missing, is not a directory or has no matching files.
     */
    public static Vector<String> loadRepository() {
        File file = null;
        Vector<String> result = null;
        String[] list = null;
        String path = getRepositoryPath();

        file = new File(path);

        if (file.exists() && file.isDirectory()) {
            list = file.list(new ProtocolFileFilter());
            if (list != null && list.length > 0) {
                result = new Vector<String>();
                for (int i = 0; i < list.length; i++) {
                    result.add(list[i]);
                }
            }
        } else {
            Debug.info("THE REPOSITORY folder could not be found");
        }

        return result;
    }


    public static void setRepositoryPath(String path) {
        repositoryPath = path;
    }


    /**
     * Returns the live shared map, so a caller's put changes what the current-protocol getters
     * return.
     */
    public static HashMap<String, AcquisitionProtocol> getProtocols() {
        return protocols;
    }


    public static String getRepositoryPath() {
        return repositoryPath;
    }


    /**
     * Returns null for a null or empty name or an empty registry; otherwise it returns whatever
     * the map holds, which may also be null.
     */
    public static AcquisitionProtocol findProtocolByName(String protocolName) {
        AcquisitionProtocol protocol = null;

        if (protocols != null && !protocols.isEmpty() && protocolName != null && protocolName.length() > 0) {
            protocol = protocols.get(protocolName);
        }

        return protocol;
    }

    public static void setProtocolByName(String sname, AcquisitionProtocol protocol){
        protocols.put(sname, protocol);
    }

    /**
     * Picks in priority order: a non-null MINSCAN entry, then a non-null PREVIEW entry only when
     * isProtocolExecutionMode is true, else currentProtocol. For example, with both entries set
     * and the flag false, the MINSCAN entry is returned.
     */
    public static AcquisitionProtocol getCurrentProtocol(boolean isProtocolExecutionMode) {
        if (protocols.get(ProtocolConfigConstants.ORIGINATED_FROM_MINISCAN) != null) {
            return protocols.get(ProtocolConfigConstants.ORIGINATED_FROM_MINISCAN);
        }
        if (protocols.get(ProtocolConfigConstants.PREVIEW_PROTOCOL) != null && isProtocolExecutionMode) {
            return protocols.get(ProtocolConfigConstants.PREVIEW_PROTOCOL);
        }
        return currentProtocol;
    }

    /**
     * Same as the one-argument form with the flag false; the PREVIEW entry is never consulted
     * here.
     */
    public static AcquisitionProtocol getCurrentProtocol() {
        if (protocols.get(ProtocolConfigConstants.ORIGINATED_FROM_MINISCAN) != null) {
            return protocols.get(ProtocolConfigConstants.ORIGINATED_FROM_MINISCAN);
        }
        return currentProtocol;
    }


    /**
     * While a non-null MINSCAN entry exists, the protocol replaces that entry, currentProtocol is
     * untouched and no listener is notified. Passing null there empties the entry, so later calls
     * take the normal path.
     */
    public static void setCurrentProtocol(AcquisitionProtocol protocol) {
        if (protocols.get(ProtocolConfigConstants.ORIGINATED_FROM_MINISCAN) != null) {
            protocols.put(ProtocolConfigConstants.ORIGINATED_FROM_MINISCAN, protocol);
        } else if (protocol != currentProtocol) {
            // Only a different instance changes state and fires notifyCrtProtocolListeners;
            // setting the same instance again only logs.
            currentProtocol = protocol;
            AcquisitionProtocol previewProtocol = ProtocolConfig.findProtocolByName(ProtocolConfigConstants.PREVIEW_PROTOCOL);
            // When the window is ready and the new protocol is not the registered preview,
            // restricted access hands it to the window as its preview, while unrestricted access
            // clears the PREVIEW entry.
            if (currentProtocol != previewProtocol && BoxerAppWindow.isReady()) {
                if (BoxerAppWindow.getSharedInstance().getAccessState().isRestricted()) {
                    BoxerAppWindow.getSharedInstance().setPreviewProtocol(currentProtocol);
                } else {
                    setProtocolByName(ProtocolConfigConstants.PREVIEW_PROTOCOL, null);
                }
            }
            EventNotifier.notifyCrtProtocolListeners(currentProtocol);
        }

        // This lookup runs after any update above, so the log shows the preview entry as it now
        // stands.
        AcquisitionProtocol previewProtocol = ProtocolConfig.findProtocolByName(ProtocolConfigConstants.PREVIEW_PROTOCOL);
        if (previewProtocol != null) {
            Debug.warn("Protocol= " + protocol + ", previewProtocol= " + previewProtocol);
        } else {
            Debug.warn("Protocol= " + protocol);
        }
    }


    public static HashMap<String, ObjectiveLensInfo> getObjectivesMap() {
        return objectivesMap;
    }


    public static void writeUserDefinedWavelengthToFile(Object new_dwl) {
        StringBuffer sb = new StringBuffer();
        Debug.info("save user defined wavelength NOT IMPLEMENTED YET");
    }

    public static void deleteUserDefinedWavelengthFromFile(Object dwl) {
        Debug.info("Delete user define wavelength not implemented yet");
    }


    /**
     * Uses the device's plate type info, requested with false, or the engine's default plate when
     * the device is null.
     */
    public static PlateTypeConfigInfo mapDeviceToPlateTypeConfigInfo(IDevice xdev) {
        PlateTypeConfigInfo ptci = null;

        if (xdev != null)
            ptci = xdev.getPlateTypeConfigInfo(false);

        else
            ptci = BoxerConfigEngine.getSharedInstance().defaultPlate();

        return ptci;
    }

    /**
     * Accepts names ending in XAQP_SUFFIX with a case-sensitive match; the directory argument is
     * ignored.
     */
    static class ProtocolFileFilter implements FilenameFilter {
        public boolean accept(File fdir, String name) {
            return (name.endsWith(ProtocolConfigConstants.XAQP_SUFFIX));
        }
    }

}
