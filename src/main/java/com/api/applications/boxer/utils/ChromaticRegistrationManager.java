/*
 * Computes, stores and applies 3x3 chromatic registration matrices, keyed by lens id and
 * polychroic name, through native routines loaded with JNA. ComputeChromaticRegistrationFile
 * copies two camera images into native emxArray_uint16_T buffers and obtains a matrix, or uses an
 * identity matrix. It stores the matrix per emission filter in the in-memory map, and can write
 * the map entry to an .xcc file after backing up the previous file. ApplyChromaticRegistrationFile
 * re-centres a matrix for an image smaller than the full frame and passes it to the native apply
 * routine. The map is filled either by compute calls or by ReadAllChromaticRegistrationFiles, and
 * the repository folder is fixed once, when the singleton is built.
 */
package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.Polychroic;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChromaticRegistrationData;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.formats.ScannerImage;
import com.api.scripting.IJyImage;
import com.api.scripting.IJySnapshotImage;
import com.api.scripting.impl_p.JySnapshotImage;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class ChromaticRegistrationManager {
	public static boolean IsCancelRequested = false;

	private static ChromaticRegistrationManager s_Instance = null;
    private File m_CRFolder = null;
    /**
     * Cache of registration data with one entry per lens id and polychroic pair; lookups rely on
     * the key's equals and hashCode, so a new key object with equal fields finds the same entry.
     */
    Map<ChromaticRegistrationManagerKey, ChromaticRegistrationData> m_CRMap = new HashMap<ChromaticRegistrationManagerKey, ChromaticRegistrationData>();
    /**
     * Returns the shared instance, creating it on first use
     */
    public static synchronized ChromaticRegistrationManager getSharedInstance() {
        // The method is synchronized so that concurrent first callers cannot create two instances,
        // each with its own map.
        if(s_Instance == null) {
        	s_Instance = new ChromaticRegistrationManager();
        }
        return s_Instance;
    }
    
    /**
    * Default Constructor
    * Sets up the chromatic registration repository folder, creating it if needed
    */
    private ChromaticRegistrationManager() {
    	// A configured directory is created together with any missing parents. Without one, the
    	// process working directory (user.dir) is used. If creating the configured directory
    	// throws, the folder field is left unset.
    	String strRepo = PreferenceConfigInfo.getSharedInstance().getApplicationChromaticRegistrationRepositoryDir();
    	if(strRepo != null) {
    		File repoDir = new File(strRepo);
    		try {
    			if(!repoDir.exists()) {
    				repoDir.mkdirs();
    			}
    	    	m_CRFolder = repoDir;
    		} 
    		catch(Exception e) {
    			Debug.warn(this,  "Failed to create chromatic correction repository folder", e);
    		}
    		
    	}
    	else {
    		String exeDir = System.getProperty("user.dir");
    		m_CRFolder = new File(exeDir);
    		if(!m_CRFolder.exists()) {m_CRFolder.mkdir();}
    	}
    }
    
    
    
    /**
     * Copies the tracker image and the emission image into two native buffers, computes M natively
     * unless useUnity is set, and records M under the emission filter name in the entry for
     * (lensId, polychroic name). The entry is created on first use. With saveFile the whole entry,
     * including filters registered earlier for the same key, is written to its .xcc file after any
     * existing file is renamed to a timestamped backup. The finally block frees the native
     * buffers, even when an exception propagates.
     */
    public String ComputeChromaticRegistrationFile(ScannerImage tracker, int lensId, Polychroic poly, ScannerImage emImage, boolean useUnity, boolean saveFile) throws Exception
    {
    	String retVal = "";
    	IComputeChromaticCorrectionJNA.emxArray_uint16_T refArray = null;
    	IComputeChromaticCorrectionJNA.emxArray_uint16_T trackerArray = null;
    	try {
    		IJyImage snap = new JySnapshotImage(null, ICScanner.getSharedInstance().getCamera(), tracker);
    		IJyImage em = new JySnapshotImage(null, ICScanner.getSharedInstance().getCamera(), emImage);
    		String strFilterNameInner = emImage.getEmFilterName();
    		String strTitle = String.format("Generating correction for lens id %d, %s", lensId, strFilterNameInner);
    		BoxerAppWindow.getSharedInstance().displayStatus(strTitle);
    		int rows = snap.getRows();
    		int cols = snap.getColumns();
    		// Both buffers take the tracker image's size, so the emission image needs at least as
    		// many rows and columns or its copy loop fails.
    		refArray = IComputeChromaticCorrectionJNA.INSTANCE.CreateEmxArray(rows, cols);
    		trackerArray = IComputeChromaticCorrectionJNA.INSTANCE.CreateEmxArray(rows, cols);
    		// An allocation failure returns early; the finally block still frees whichever buffer
    		// was created.
    		if(refArray == null || trackerArray == null) {return retVal;}
    		short [][] src = snap.getRawDataShort();
    		for(int col = 0; col < cols; col++) {
    			// The offset is in bytes because each value is a 2-byte uint16, and the data is
    			// laid out column after column. For example, column 3 of a 1000-row image starts
    			// at byte 3 * 1000 * 2 = 6000.
    			refArray.data.write(col * rows * 2, src[col], 0, rows);
    		}
    		short[][] dst = em.getRawDataShort();
    		for(int col = 0; col < cols; col++) {
    			trackerArray.data.write(col * rows * 2, dst[col], 0, rows);
    		}

    		// M holds the 3x3 matrix as nine values in row-major order, the order in which
    		// ApplyChromaticRegistrationFile unpacks it.
    		double [] M = new double[9];
    		int [] p = new int[2];
    		double ssd = 0.0;
    		if(!useUnity) {
    			IComputeChromaticCorrectionJNA.INSTANCE.ComputeChromaticCorrection(refArray, trackerArray, M, p);
    		}
    		else {
    			// Indices 0, 4 and 8 are the diagonal of the row-major matrix, and the other six
    			// values stay 0.0 from array creation, which gives the identity transform.
    			M[0] = 1.0;
    			M[4] = 1.0;
    			M[8] = 1.0;
    		}
    		if(Math.abs(ssd) > 1e-6) {
    			Debug.info("Failed to register " + strFilterNameInner);
    			BoxerAppWindow.getSharedInstance().displayBalloonStatus("Failed to register", "The " + strFilterNameInner + " channel failed to register.\nUnity transform used.");
    			
    		}

    		// find the chromatic map and add the filter to the possible chromaticRegistrationCorrection struct 
    		ChromaticRegistrationManagerKey key = new ChromaticRegistrationManagerKey(lensId, (poly != null) ? poly.getName() : null);
    		ChromaticRegistrationData crData = m_CRMap.get(key);
    		if(crData == null) {
    			crData = new ChromaticRegistrationData();
    			m_CRMap.put(key, crData);
    			crData.setManagerKey(key);
    		}
    		// Records M under an empty filter group and the emission filter name, so a lookup
    		// through getFilter has to use the same group.
    		crData.setFilter("", strFilterNameInner, M);
    		
    		if(saveFile) {
    			// generateFile renames the current file to its backup before returning the path,
    			// so the write does not destroy the previous matrices.
    			ChromaticRegistrationData.writeXmlXcc(generateFile(key), crData);
    		}

    	} finally {
        	if(refArray != null) {
        		// Auto synch is switched off first, so that JNA no longer copies the structure's
        		// fields to or from the native memory that DestroyEmxArray releases next.
        		refArray.setAutoSynch(false);
        	}
        	if(trackerArray != null) {
        		trackerArray.setAutoSynch(false);
        	}
        	if(refArray != null) {
        		IComputeChromaticCorrectionJNA.INSTANCE.DestroyEmxArray(refArray.getPointer());
        	}
    		if(trackerArray != null) {
    			IComputeChromaticCorrectionJNA.INSTANCE.DestroyEmxArray(trackerArray.getPointer());
    		}
    	}
    	return retVal;
    }
    
    /**
     * Warps trackerImage with matrix M through the native apply routine, stores the result through
     * the snapshot wrapper, and returns trackerImage, or null if anything fails. Errors are
     * logged, not thrown. width and height are the full frame size that M refers to, and the image
     * is taken to be centred inside that frame. M itself is not changed, because a copy is
     * transformed.
     */
    public static ScannerImage ApplyChromaticRegistrationFile(ScannerImage trackerImage, int width, int height, double [] M)
    {
    	ScannerImage retVal = null;
    	IComputeChromaticCorrectionJNA computeLib = IComputeChromaticCorrectionJNA.INSTANCE;
    	IApplyChromaticCorrectionJNA applyLibInst = IApplyChromaticCorrectionJNA.INSTANCE;
    	IComputeChromaticCorrectionJNA.emxArray_uint16_T refArray = null;
    	IComputeChromaticCorrectionJNA.emxArray_uint16_T trackerArray = null;
    	
    	try {
    		IJySnapshotImage refImg = new JySnapshotImage(null, ICScanner.getSharedInstance().getCamera(), trackerImage);
    		int rows = refImg.getRows();
    		int cols = refImg.getColumns();
    		
    		refArray = computeLib.CreateEmxArray(rows, cols);
    		// Here trackerArray serves only as the output buffer, which the native routine fills
    		// with the warped image.
    		trackerArray = computeLib.CreateEmxArray(rows, cols);
    	
    		short[][] src = refImg.getRawDataShort();
    		for(int col = 0; col < cols; col++) {
    			refArray.data.write(col * rows * 2, src[col], 0, rows);
    		}
    		
    		double[] MOut = Arrays.copyOf(M, M.length);
    		
    		// Shift the origin to account for the image offset, apply the input matrix, then shift back
    		double [][] inputMatrix = new double[3][3];
    		double [][] translationToCenter = new double[3][3];
    		double [][] translationReverse  = new double[3][3];
    		
    		// index steps by 3, so index / 3 is the row and index % 3 is always 0. Each pass
    		// copies one row of M and sets one diagonal element of both translation matrices to 1.
    		for(int index = 0; index < 9; index+= 3) {
    			inputMatrix[index / 3][index % 3 + 0] = MOut[index + 0];
    			inputMatrix[index / 3][index % 3 + 1] = MOut[index + 1];
    			inputMatrix[index / 3][index % 3 + 2] = MOut[index + 2];
    			translationToCenter[index / 3][index / 3] = 1.0;
    			translationReverse[index / 3][index / 3] = 1.0;
    		}
    		
    		// Offsets of the image inside the frame. For example, a 1024x1024 image in a 2048x2048
    		// frame gives dx = dy = 512; integer division truncates, so a width of 1023 also gives
    		// (2048 - 1023) / 2 = 512.
    		int dy = (height - rows) / 2;
    		int dx = (width - cols) / 2;
    		translationToCenter[0][2] = -dx;
    		translationToCenter[1][2] = -dy;
    		translationReverse[0][2] = dx;
    		translationReverse[1][2] = dy;
    		
    		// The result is T(-d) * M * T(+d), and the order of the factors matters because matrix
    		// products do not commute. With an identity M the result is identity again.
    		double [][] finalMatrix = MatrixMultiply3x3(translationToCenter, MatrixMultiply3x3(inputMatrix, translationReverse));

    		for(int index = 0; index < 9; index+= 3) {
    			MOut[index + 0] = finalMatrix[index / 3][index % 3 + 0];
    			MOut[index + 1] = finalMatrix[index / 3][index % 3 + 1];
    			MOut[index + 2] = finalMatrix[index / 3][index % 3 + 2];
    		}
    		
    		applyLibInst.ApplyChromaticCorrection(refArray, MOut, trackerArray);
    		
    		// The result is read back in the same column-major layout: rows values of 2 bytes each
    		// per column.
    		short[][] dst = new short[cols][rows];
    		for(int col = 0; col < cols; col++) {
    			trackerArray.data.read(col * rows * 2, dst[col], 0, rows);
    		}
    		refImg.setRawDataShort(dst);
    		retVal = trackerImage;
    		Debug.info("Corrected");
    	} catch(Throwable err) {
    		Debug.info(err.getMessage());
    	} finally {
        	if(refArray != null) {
        		refArray.setAutoSynch(false);
        	}
        	if(trackerArray != null) {
        		trackerArray.setAutoSynch(false);
        	}
        	if(refArray != null) {
        		computeLib.DestroyEmxArray(refArray.getPointer());
        	}
    		if(trackerArray != null) {
    			computeLib.DestroyEmxArray(trackerArray.getPointer());
    		}
    	}

    	return retVal;
    	
    }
    
    /**
     * Each element is retVal[i][col] = sum over k of a[i][k] * b[k][col], the standard product,
     * with the three rows unrolled.
     */
    private static double [][] MatrixMultiply3x3(double [][] a, double [][] b) {
    	double [][] retVal = new double[3][3];
    	for(int col = 0; col < 3; col++) {
    		for(int k = 0; k < 3; k++) {
    			retVal[0][col] += a[0][k] * b[k][col];
    			retVal[1][col] += a[1][k] * b[k][col];
    			retVal[2][col] += a[2][k] * b[k][col];
    		}
    	}
    	return retVal;
    }
    
    /**
     * Clears the cache and reloads every non-directory .xcc file in the repository folder, keyed
     * by the key stored in each file; a later file with an equal key overwrites an earlier one.
     * Backups end with a timestamp instead of .xcc, so they are skipped.
     */
    public void ReadAllChromaticRegistrationFiles() {
    	m_CRMap.clear();
    	
    	File [] files = m_CRFolder.listFiles(new XCCFileFilter());
    	for(File inF : files) {
    		ChromaticRegistrationData cr = ChromaticRegistrationData.XmlXccReader(inF);
    		m_CRMap.put(cr.getManagerKey(),  cr);
    	}
    }
    
    public ChromaticRegistrationData getRegistrationData(ChromaticRegistrationManagerKey key) {
    	return m_CRMap.get(key);
    }

    public ChromaticRegistrationData getRegistrationData(int lensId, String polyName) {
    	return m_CRMap.get(new ChromaticRegistrationManagerKey(lensId, polyName));
    }

    /**
     * Returns null when no entry exists for the key.
     */
    public double [] getFilter(ChromaticRegistrationManagerKey key, String strFilterGroup, String strFilterName) {
    	double [] retVal = null;
    	ChromaticRegistrationData cr = getRegistrationData(key);
    	if(cr != null) {
        	retVal = cr.getFilter(strFilterGroup, strFilterName);
        }
    	return retVal;
    }
    
    /**
     * The comparison is a reverse name order. Backup names share a prefix and end in
     * yyyyMMddHHmmss, so this order puts the newest backup first.
     */
    protected class XccBackupComparator implements Comparator<File> {
		@Override
		public int compare(File arg0, File arg1) {
			// We want to sort directory in REVERSE order so that the newest file is first in the list, etc
			return arg1.getName().compareTo(arg0.getName());
		}
    }

    /**
     * Renames the existing .xcc file to its name plus "." plus its stored timestamp in
     * yyyyMMddHHmmss form. Nothing happens when the file is missing or the reader returns null.
     */
    private void backupFile(ChromaticRegistrationManagerKey key)
    {
        /*
         * We will 
         * 1. open the file
         * 2. get the timestamp
         * 3. make a name
         * 4. move the file
         */
    	String strCRFileName = key.XccFileName();

        Path pathToFile =  Paths.get(m_CRFolder.getAbsolutePath()).resolve(strCRFileName);
        if(pathToFile.toFile().exists()) {
        	ChromaticRegistrationData cr = ChromaticRegistrationData.XmlXccReader(pathToFile.toFile());
        	if(cr != null) {
        		Date d = cr.getTimestamp();
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        		String strTailForOldBackup = strCRFileName + "." + sdf.format(d);
        		Path pathToBackupFile = Paths.get(m_CRFolder.getAbsolutePath()).resolve(strTailForOldBackup);
        		Debug.info("Backing up " + strCRFileName + " to " + strTailForOldBackup);
        		pathToFile.toFile().renameTo(pathToBackupFile.toFile());
        	}
        }
    }
	/**
	 * The pattern has to match the whole file name, not just a part of it.
	 */
	protected class XccBackupFileFilter implements FileFilter {
		private Pattern m_Pattern = null;
		
		public XccBackupFileFilter(String regex) {
			m_Pattern = Pattern.compile(regex);
		}
    	@Override
		public boolean accept(File arg0) {
       		return m_Pattern.matcher(arg0.getName()).matches();
		}

    }
    /**
     * Replaces the xcc file of the given key with its newest backup
     */
    public void restoreFile(ChromaticRegistrationManagerKey key) {
    	try {
	    	// Matches the key's file name followed by a dot and any suffix, which selects the
	    	// timestamped backups but not the current file. The dots inside the name are unescaped
	    	// and act as regex wildcards.
	    	String strRegEx = String.format(".*%s\\..*", key.XccFileName());
	    	XccBackupFileFilter filter = new XccBackupFileFilter(strRegEx);
	    	File [] sortedFiles = Paths.get(m_CRFolder.getAbsolutePath()).toFile().listFiles(filter);
	    	Arrays.sort(sortedFiles, new XccBackupComparator());

	        String strCRFileName = key.XccFileName();
	        Path pathToBackup =  Paths.get(m_CRFolder.getAbsolutePath()).resolve(strCRFileName);

	        // The current file is deleted before the move, so a key without any backup is left
	        // with no file at all.
	        if(pathToBackup.toFile().exists()) {
	        	pathToBackup.toFile().delete();
	        }
	        if(sortedFiles != null && sortedFiles.length > 0) {
	        	// Only the newest backup is moved into place; older backups stay in the folder.
	        	Files.move(sortedFiles[0].toPath(), pathToBackup, StandardCopyOption.REPLACE_EXISTING);
	        }
        	
    	} 
    	catch(Exception err) {
    		Debug.warn("Failed to restore backup xcc file");
    	}    	
    }
    private File generateFile(ChromaticRegistrationManagerKey key)
    {
    	// The backup has to come first, so the writer creates a fresh file instead of overwriting
    	// the previous matrices.
    	backupFile(key);
        String strCRFileName = key.XccFileName();
        return Paths.get(m_CRFolder.getAbsolutePath()).resolve(strCRFileName).toAbsolutePath().toFile();
    }

    
    /**
     * Accepts only regular files whose name ends in .xcc.
     */
    private class XCCFileFilter implements FileFilter {

    	public XCCFileFilter() {
    		
    	}
    	@Override
		public boolean accept(File arg0) {
    		if(arg0.isDirectory()) {
    			return false;
    		}
    		return arg0.getName().endsWith(".xcc");
		}

    }
}
