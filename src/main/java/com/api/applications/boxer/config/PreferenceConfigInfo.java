/*
 * Works out, as a lazily created singleton, where the application's folders and data files live
 * and which user choices it runs with. Construction runs in a fixed order: defaults are built from
 * the shared and personal application data folders, then an INI file in the shared folder replaces
 * the application paths (or is written out with those defaults when it is missing), then values
 * stored in BoxerPreferences replace the user-level defaults. validate() then creates every
 * folder, copies shipped resources into empty ones and reports all problems in one error dialog.
 * Each setter writes the stored preference first and then the field. Two getters return the INI
 * value instead of the user value whenever the INI file defined that key.
 */
package com.api.applications.boxer.config;

import com.api.applications.boxer.BoxerPreferences;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.data.analysis.JyAnalysisFactory;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.dialogs.ColorSchemeEntry;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.applications.boxer.ui.lookandfeel.INCellLookAndFeel;
import com.api.applications.boxer.ui.lookandfeel.IUIResources;
import com.api.applications.boxer.utils.BoxerUtil;
import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;

public class PreferenceConfigInfo {

  /** other user attributes **/
  public static final String AttributeNameUserImageStackDestinationDir = "_UserImageStackDestinationDir";
  public static final String AttributeNameUserDeconvolutionProcessingQueueDir = "_UserDeconvolutionProcessingQueueDir";
  public static final String AttributeNameUserVisualsDir = "_UserVisualsDir";
  /**
   * This key and the key constants below are the names under which BoxerPreferences stores user
   * values; _retrieveUserDataFromPreferences reads them back at construction and the matching
   * setters write them.
   */
  public static final String AttributeNameUserSavedImagesDir = "_UserSavedImagesDir";
  public static final String AttributeNameUserTempFolder = "_UserTempFolder";
  public static final String AttributeNameUserWavelengthManagerFilePath = "_UserWavelengthManagerFilePath";
  public static final String AttributeNameBatchAnalysisProgram = "_UserBatchAnalysisProgram";
  public static final String AttributeNameUserStartPage = "_UserStartPage";
  public static final String AttributeNameUserFileNamingConvention = "_UserFileNamingConvention";
  public static final String AttributeNameColorScheme = "_ColorScheme";
  private static final String AttributeNameUserDefaultColorMapName = "_DefaultColorMap";
  private static final String AttributeNameUserDefaultBrowserName = "_DefaultBrowser";
  /**
   * The two most-recent-file keys hold a whole list joined with ';' by setMostRecentAQPs and
   * setMostRecentXDCEs; _splitFileList turns it back into entries.
   */
  private static final String AttributeNameUserMRU = "_MostRecentAQPs";
  private static final String AttributeNameUserMRUxdce = "_MostRecentXDCEs";

  /** Class path resources copied into an empty acquisition protocol folder. */
  private static final String[] SHIPPED_PROTOCOLS = { "/protocols/Default.xaqp" };
  /** Class path resources copied into an empty OTF folder. */
  private static final String[] SHIPPED_OTFS = { "/otf/default.otf" };

  /**
   * The only two values m_ApplicationBatchAnalysisProgram is ever set to: an INI value containing
   * "workstation" in any letter case maps to the first, and any other non-blank value maps to the
   * second.
   */
  public static final String BATCH_ANALYSIS_PROGRAM_WORKSTATION = "Workstation";
  public static final String BATCH_ANALYSIS_PROGRAM_DEVELOPER = "Developer";

  /** single instance **/
  private static PreferenceConfigInfo s_Instance = null;

  /** member range **/
  private BoxerPreferences m_BoxerPreferences = null;

  /**
   * Full path of "<application name> Preferences.ini" in the shared application data folder; it is
   * read at construction, or written with the defaults when it is missing.
   */
  private String m_ApplicationPreferenceIniFilePath = null;
  /**
   * Application-level paths: defaults are set under the shared application data folder, and each
   * may be replaced by its own INI key.
   */
  private String m_ApplicationAcquisitionProtocolDir = null;
  private String m_ApplicationAnalysisProtocolDir = null;
  private String m_ApplicationReviewScanAnalysisDir = null;
  private String m_ApplicationPointListsDir = null;
  private String m_ApplicationPlateDefinitionDir = null;
  private String m_ApplicationFlatFieldCorrectionRepositoryDir = null;
  private String m_ApplicationChromaticRegistrationRepositoryDir = null;
  private String m_ApplicationBatchAnalysisQueueFilePath = null;
  private String m_ApplicationOpticalTransformFunctionDir = null;
  private String m_ApplicationWavelengthManagerFilePath = null;
  /**
   * Set only from the INI key ImageStackDestination, so it stays null when the INI file lacks that
   * key.
   */
  private String m_ApplicationImageStackDestinationDir = null;
  /**
   * Starts as Workstation from setDefaultUserPreferences and changes only when the INI file has a
   * non-blank BatchAnalysisProgram value.
   */
  private String m_ApplicationBatchAnalysisProgram = null;
  /**
   * Despite the User prefix, its default lies in the shared folder (PLT) and the INI key
   * PlateSlideDefinitions replaces it.
   */
  private String m_UserPlateDefinitionDir = null;
  /**
   * User-level values: defaults come from setDefaultUserPreferences, then non-blank stored
   * preferences and later setter calls replace them.
   */
  private String m_UserImageStackDestinationDir = null;
  private String m_UserVisualsDir = null;
  private String m_UserSavedImagesDir = null;
  private String m_UserTempFolder = null;
  private String m_UserWavelengthManagerFilePath = null;
  private String m_UserDefaultColorMapName = null;
  private String m_UserDefaultBrowserName = null;
  /**
   * The user's own choice; getBatchAnalysisProgram returns it only while the INI file does not
   * define BatchAnalysisProgram.
   */
  private String m_BatchAnalysisProgram = null;

  /**
   * Each flag turns true when its key appears in the INI file and then switches the matching
   * getter to the INI value; no code resets them to false.
   */
  private boolean m_IsUserImageStackDestinationDirDefinedInINIFile = false;
  private boolean m_IsBatchAnalysisProgramDefinedInINIFile = false;
  /**
   * Always the default under the shared folder; no INI key or stored preference changes it.
   */
  private String m_ApplicationHeatMapConfigFilePath = null;
  private String m_StartPage;
  /**
   * These starting values are overwritten by setDefaultUserPreferences during construction, before
   * any stored preference is applied.
   */
  private String m_FileNamingConvention = "Default";
  private ColorSchemeEntry m_ColorScheme = new ColorSchemeEntry(INCellLookAndFeel.class.getName());
  /**
   * Getters hand out these live lists, and the setters replace the reference with the caller's own
   * list.
   */
  private List<String> m_MostRecentAQPs = new ArrayList<>();
  private List<String> m_MostRecentXDCEs = new ArrayList<>();

  /** file name conventions */
  public static final String FILE_NAMING_COMPACT = "Compact (pre v4.6 style)";
  /**
   * This display string equals the initial m_FileNamingConvention and is the fallback that
   * getUserFileNamingConvention maps unknown strings to.
   */
  public static final String FILE_NAMING_SORTING_FRIENDLY = "Default";
  public static final String FILE_NAMING_ALPHANUM = "No Special Characters";
  public static final String FILE_NAMING_FULL_FORM = "Full Form";

  /**
   * Maps each of the four enum constants to its display string; getUserFileNamingConvention does
   * the reverse lookup by comparing strings.
   */
  public static Map<FileNamingConvention, String> FILE_NAMING_MAP = new HashMap<FileNamingConvention, String>();

  static {
    FILE_NAMING_MAP.put(FileNamingConvention.SORTING_FRIENDLY, PreferenceConfigInfo.FILE_NAMING_SORTING_FRIENDLY);
    FILE_NAMING_MAP.put(FileNamingConvention.ALPHANUM, PreferenceConfigInfo.FILE_NAMING_ALPHANUM);
    FILE_NAMING_MAP.put(FileNamingConvention.FULL, PreferenceConfigInfo.FILE_NAMING_FULL_FORM);
    FILE_NAMING_MAP.put(FileNamingConvention.COMPACT, PreferenceConfigInfo.FILE_NAMING_COMPACT);
  }

  /** single instance **/
  public static synchronized PreferenceConfigInfo getSharedInstance() {
    // The first call runs the whole constructor, which reads or writes the INI file and reads
    // every stored preference; synchronized keeps concurrent first calls from building two
    // instances.
    if (s_Instance == null) {
      s_Instance = new PreferenceConfigInfo();
    }
    return (s_Instance);
  }

  /** single instance range start **/
  private PreferenceConfigInfo() {
    // Access reference of Preferences
    m_BoxerPreferences = BoxerPreferences.getSharedInstance();
    // Assign the default preferences
    this._assignDefaultApplicationPreferences();

    // Now, the INI File should overwrite the default ones
    this._retrieveApplicationDataFromFile();
    // Assign values on top of existing values
    this._retrieveUserDataFromPreferences();
  }

  /**
   * Resets every user-level field to its default and creates the temp folder; nothing is written
   * to BoxerPreferences. A later call also sets m_ApplicationBatchAnalysisProgram back to
   * Workstation while the INI flags stay as they are.
   */
  public void setDefaultUserPreferences() {
    // For a personal folder D this gives D + separator + "Temp".
    this.m_UserTempFolder = BoxerUtil.getSharedInstance().getUserAppDataDir_personal() + File.separator + "Temp";
    File tempFolder = new File(this.m_UserTempFolder);
    try {
      // A failure here is only logged; validate() later tries again and reports the folder if it
      // still cannot be made.
      if (!tempFolder.exists()) {
        this._createFolder(tempFolder);
      }
    } catch (Exception e) {
      Debug.info("Failed to create temporary directory " + this.m_UserTempFolder);
    }

    this.m_UserVisualsDir = new File(BoxerUtil.getSharedInstance().getUserAppDataDir_personal(), "VIS").getAbsolutePath();
    this.m_UserSavedImagesDir = new File(BoxerUtil.getSharedInstance().getUserAppDataDir_personal(), "IMG").getAbsolutePath();
    // Default scan result location is the desktop; a stored preference or the INI key
    // ImageStackDestination can replace it.
    this.m_UserImageStackDestinationDir = Platform.getDesktopDir();
    File tmpFolder = new File(BoxerUtil.getSharedInstance().getUserAppDataDir_shared());
    // The user wavelength file lives in the shared folder, next to the application one, under a
    // different file name.
    this.m_UserWavelengthManagerFilePath = new File(tmpFolder, "wavelength_manager_user.xml").getAbsolutePath();
    this.m_BatchAnalysisProgram = BATCH_ANALYSIS_PROGRAM_WORKSTATION;
    this.m_StartPage = "<HTML><I>Dashboard";
    this.m_FileNamingConvention = PreferenceConfigInfo.FILE_NAMING_SORTING_FRIENDLY;
    this.m_ColorScheme = new ColorSchemeEntry(INCellLookAndFeel.class.getName());
    this.m_ApplicationBatchAnalysisProgram = BATCH_ANALYSIS_PROGRAM_WORKSTATION;
    this.m_UserDefaultColorMapName = "Auto Color HDR";
    this.m_UserDefaultBrowserName = "Internet Explorer(R)";
  }


  /** Assigns the default preferences **/
  private void _assignDefaultApplicationPreferences() {
    // 1. Construct the application data locations
    File file = new File(BoxerUtil.getSharedInstance().getUserAppDataDir_shared());
    // For an application named "Boxer" this gives "<shared folder>/Boxer Preferences.ini".
    this.m_ApplicationPreferenceIniFilePath = new File(file, BaseApplication.getInstance().getApplicationName() + " Preferences.ini").getAbsolutePath();
    this.m_ApplicationAcquisitionProtocolDir = new File(file, "AQP").getAbsolutePath();
    this.m_ApplicationAnalysisProtocolDir = new File(file, "ANP").getAbsolutePath();
    this.m_ApplicationReviewScanAnalysisDir = new File(file, "ReviewScanAnalysis").getAbsolutePath();
    this.m_ApplicationPointListsDir = new File(file, "PointLists").getAbsolutePath();
    this.m_UserPlateDefinitionDir = new File(file, "PLT").getAbsolutePath();
    // Two plate folders are kept apart: PLT for user definitions and PLT_FactoryDefaults, which
    // validate() fills with factory definitions.
    this.m_ApplicationPlateDefinitionDir = new File(file, "PLT_FactoryDefaults").getAbsolutePath();
    this.m_ApplicationFlatFieldCorrectionRepositoryDir = new File(file, "FFC").getAbsolutePath();
    this.m_ApplicationChromaticRegistrationRepositoryDir = new File(file, "ChromaticCorrectionData").getAbsolutePath();
    this.m_ApplicationBatchAnalysisQueueFilePath = new File(file, "Queue.txt").getAbsolutePath();
    this.m_ApplicationOpticalTransformFunctionDir = new File(file, "OTF").getAbsolutePath();
	this.m_ApplicationWavelengthManagerFilePath = new File(file, "wavelength_manager.xml").getAbsolutePath();
    this.m_ApplicationHeatMapConfigFilePath = new File(file, "heat_map_config.xml").getAbsolutePath();

    // 2. assign the default user preferences
    this.setDefaultUserPreferences();
  }


  /** In cases where we need to retrieve data from the file **/
  private void _retrieveApplicationDataFromFile() {
    String name;
    String value;
    // 1. Check whether the preference file is not present
    File file = new File(m_ApplicationPreferenceIniFilePath);
    // When the file is missing, or when the application name is "Cell DIVE" in any case, the
    // defaults are written (truncating an existing file) and nothing is read, so for that
    // application INI edits are lost on every start. The written file lacks ImageStackDestination
    // and BatchAnalysisProgram, so both INI flags stay false on this path.
    if (!file.exists() || BaseApplication.getInstance().getApplicationName().equalsIgnoreCase("Cell DIVE")) {
      // The file doesn't exist, simply write the information
      FileOutputStream fos = null;
      PrintStream pos = null;

      // First lets make sure the parent directory exists
      file.getParentFile().mkdirs();

      // Now the preference file
      Debug.info(this, "Trying to create file application preference file: " + file.getAbsolutePath());
      try {
        fos = new FileOutputStream(file);
        pos = new PrintStream(fos);
        // Only seven keys are written; the keys that set the INI flags are left for a person to
        // add by hand.
        pos.println("AcquisitionProtocols=" + this.m_ApplicationAcquisitionProtocolDir);
        pos.println("AnalysisProtocols=" + this.m_ApplicationAnalysisProtocolDir);
        pos.println("PlateSlideDefinitions=" + this.m_UserPlateDefinitionDir);
        pos.println("FlatFieldCorrection=" + this.m_ApplicationFlatFieldCorrectionRepositoryDir);
        pos.println("ChromaticCorrection=" + this.m_ApplicationChromaticRegistrationRepositoryDir);
        pos.println("BatchAnalysisQueue=" + this.m_ApplicationBatchAnalysisQueueFilePath);
        pos.println("WavelengthManager=" + this.m_ApplicationWavelengthManagerFilePath);
        // Closing again in finally does no harm, since closing a stream that is already closed has
        // no effect.
        pos.close();
        fos.close();
      } catch (Exception e) {
        // On failure the fields keep their defaults; the next start tries to write the file again.
        Debug.warn(this, "Failed to create application preference file", e);
      } finally {
        try {
          if (pos != null) {
            pos.close();
          }
          if (fos != null) {
            fos.close();
          }
        } catch (IOException e) {
        }
      }
      // Returns so that the file just written is not parsed back; the fields already hold the same
      // values.
      return;
    }
    // The file exists , read the information
    FileInputStream fis = null;
    BufferedReader reader = null;
    Debug.info(this, "_retrieveApplicationDataFromFile() - Read application preferences from " + file.getName());
    try {
      fis = new FileInputStream(file);
      reader = new BufferedReader(new InputStreamReader(fis));
      String line = null;
      StringTokenizer tokenizer = null;
      while ((line = reader.readLine()) != null) {
        // A line counts only when it splits into exactly two tokens around '=', e.g.
        // "AnalysisProtocols=D:\ANP". "Key=" gives one token and "a=b=c" gives three, so both are
        // skipped; runs of '=' merge, so "Key==v" still yields v. Lines without '=' and unknown
        // keys are ignored, and a repeated key keeps its last value.
        tokenizer = new StringTokenizer(line, "=");
        // Make sure we separate across = sign
        if (tokenizer.countTokens() == 2) {
          // Retrieve the key value pair
          name = tokenizer.nextToken().trim();
          value = tokenizer.nextToken().trim();
          // Key names are matched case-sensitively after trimming, so "acquisitionprotocols" is
          // ignored.
          if (name.equals("AcquisitionProtocols")) {
            this.m_ApplicationAcquisitionProtocolDir = value;
          } else if (name.equals("AnalysisProtocols")) {
            this.m_ApplicationAnalysisProtocolDir = value;
          } else if (name.equals("PlateSlideDefinitions")) {
            this.m_UserPlateDefinitionDir = value;
          } else if (name.equals("FlatFieldCorrection")) {
            this.m_ApplicationFlatFieldCorrectionRepositoryDir = value;
          } else if (name.equals("ChromaticCorrection")) {
            this.m_ApplicationChromaticRegistrationRepositoryDir = value;
          } else if (name.equals("BatchAnalysisQueue")) {
            this.m_ApplicationBatchAnalysisQueueFilePath = value;
          } else if (name.equals("WavelengthManager")) {
            this.m_ApplicationWavelengthManagerFilePath = value;
          } else if (name.equals("ImageStackDestination")) {
            // The flag makes getUserImageStackDestinationDir return this INI value from now on,
            // whatever the user later sets.
            this.m_IsUserImageStackDestinationDirDefinedInINIFile = true;
            this.m_ApplicationImageStackDestinationDir = value;
          } else if (name.equals("BatchAnalysisProgram")) {
            // The flag is set even for a blank value: "BatchAnalysisProgram= " gives the token "
            // ", which trims to empty, so the program stays Workstation but the INI now decides
            // it.
            this.m_IsBatchAnalysisProgramDefinedInINIFile = true;
            if ( (value != null) && !value.trim().equals("")) {
              // Substring test, case-insensitive: "My WORKSTATION pc" gives Workstation, while
              // "dev" or "xyz" gives Developer.
              if (value.trim().toLowerCase().indexOf(BATCH_ANALYSIS_PROGRAM_WORKSTATION.toLowerCase()) != -1) {
                this.m_ApplicationBatchAnalysisProgram = BATCH_ANALYSIS_PROGRAM_WORKSTATION;
              } else {
                this.m_ApplicationBatchAnalysisProgram = BATCH_ANALYSIS_PROGRAM_DEVELOPER;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Keys parsed before the failure keep their new values; the rest keep their defaults.
      Debug.warn(this, "Failed to read file " + file.getAbsolutePath(), e);
    } finally {
      try {
        if (reader != null) {
          reader.close();
        }
        if (fis != null) {
          fis.close();
        }
      } catch (IOException e) {
      }
    }
  }


  /** Retrieves the user data from the stored preferences **/
  private void _retrieveUserDataFromPreferences() {
    // 1. Retrieve the image stack destination
    String value = this.m_BoxerPreferences.getUserPreference(AttributeNameUserImageStackDestinationDir);
    // Each stored value applies only when it is non-blank, so a blank or missing preference leaves
    // the default set by setDefaultUserPreferences.
    if ( (value != null) && !value.trim().equals("")) {
      this.m_UserImageStackDestinationDir = value;
    }
    // 2. Retrieve the Saved Images Location
    value = this.m_BoxerPreferences.getUserPreference(AttributeNameUserSavedImagesDir);
    if ( (value != null) && !value.trim().equals("")) {
      this.m_UserSavedImagesDir = value;
    }
    // 3. Retrieve the Temporary Files Location
    value = this.m_BoxerPreferences.getUserPreference(AttributeNameUserTempFolder);
    if ( (value != null) && !value.trim().equals("")) {
      this.m_UserTempFolder = value;
    }
    // 4. Retrieve the User Wavelength Manager File Path
    value = this.m_BoxerPreferences.getUserPreference(AttributeNameUserWavelengthManagerFilePath);
    if ( (value != null) && !value.trim().equals("")) {
      this.m_UserWavelengthManagerFilePath = value;
    }
    // 5. Retrieve the User Start Page
    value = this.m_BoxerPreferences.getUserPreference(AttributeNameUserStartPage);
    if ( (value != null) && !value.trim().equals("")) {
      this.m_StartPage = value;
    }
    // 6. Retrieve the User File Name Convention
    value = this.m_BoxerPreferences.getUserPreference(AttributeNameUserFileNamingConvention);
    if ( (value != null) && !value.trim().equals("")) {
      // Stored as written; getUserFileNamingConvention maps an unknown string to SORTING_FRIENDLY.
      this.m_FileNamingConvention = value;
    }
    // 7. Retrieve the User Color Map
    value = this.m_BoxerPreferences.getUserPreference(PreferenceConfigInfo.AttributeNameUserDefaultColorMapName);
    if ( (value != null) && !value.trim().equals("")) {
      this.m_UserDefaultColorMapName = value;
    }

    // 8. Retrieve the Browser Name
    value = this.m_BoxerPreferences.getUserPreference(PreferenceConfigInfo.AttributeNameUserDefaultBrowserName);
    if ( (value != null) && !value.trim().equals("")) {
      this.m_UserDefaultBrowserName = value;
    }

    // 9. Retrieve the most recent aqp list
    value = this.m_BoxerPreferences.getUserPreference(PreferenceConfigInfo.AttributeNameUserMRU);
    if ( (value != null) && !value.trim().equals("")) {
      this.m_MostRecentAQPs.clear();
      // Empty entries are dropped, e.g. "a.aqp;;b.aqp;" gives [a.aqp, b.aqp]. The list is
      // replaced, not merged.
      this.m_MostRecentAQPs.addAll(_splitFileList(value));
    }

    // 10. Retrieve the most recent xdce list
    value = this.m_BoxerPreferences.getUserPreference(PreferenceConfigInfo.AttributeNameUserMRUxdce);
    if ( (value != null) && !value.trim().equals("")) {
      this.m_MostRecentXDCEs.clear();
      // Same splitting as the AQP list above; the old list is cleared first, so the stored value
      // replaces it.
      this.m_MostRecentXDCEs.addAll(_splitFileList(value));
    }

    // 11. Retrieve the Batch Analysis Program
    value = this.m_BoxerPreferences.getUserPreference(PreferenceConfigInfo.AttributeNameBatchAnalysisProgram);
    if ( (value != null) && !value.trim().equals("")) {
      // Kept as stored, without the Workstation/Developer mapping that the INI value goes through.
      this.m_BatchAnalysisProgram = value;
    }

  }


  /**
   * Checks whether a directory has no entries; false if it cannot be read.
   */
  private static boolean isDirEmpty(final Path directory) {
    // Any failure, including a directory that does not exist, leaves this false, so a missing
    // folder is never reported as empty.
    boolean b = false;
    try {
      try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
        // Only the first entry is fetched, so a large folder is not listed in full.
        b = !directoryStream.iterator().hasNext();
      }
    } catch (Exception e) {
      Debug.warn("Failure to check directory contents.");
    }
    return b;
  }

  /**
   * Copies each class path resource into the folder under its own file name, unless the folder
   * already has a file of that name.
   */
  private static void _installShippedFiles(String[] resources, File folder) {
    for (String resource : resources) {
      // The target name is the text after the last '/': "/protocols/Default.xaqp" gives
      // "Default.xaqp"; with no '/', lastIndexOf is -1 and the whole string is used.
      BoxerConfigEngine.copyResourceIfMissing(resource, new File(folder, resource.substring(resource.lastIndexOf('/') + 1)));
    }
  }

  /** Validates as well as corrects certain erroneous situations **/
  public void validate() {
    // Problems are gathered as lines such as " - Temp folder: <path>\n" and shown together in one
    // dialog at the end; each folder check runs even when an earlier one failed.
    boolean problemFound = false;
    String problems = "";

    // 0. Check to make sure these directories exist
    File tmpFolder = null;

    // Only the folder that holds the wavelength file is created; the file itself is not checked.
    File tmpWavelengthFolder = new File(this.m_ApplicationWavelengthManagerFilePath).getParentFile();
    try {
      // Consistent style of querying and creation of all directories.
      if (!tmpWavelengthFolder.exists()) {
        this._createFolder(tmpWavelengthFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create app resource folder " + tmpWavelengthFolder.getAbsolutePath(), e);
      problemFound = true;
      problems = problems + " - Application resource folder & files: " + tmpWavelengthFolder.getAbsolutePath() + "\n";
    }
    File tmpWavelengthFolder2 = new File(this.m_UserWavelengthManagerFilePath).getParentFile();
    try {
      // Consistent style of querying and creation of all directories.
      if (!tmpWavelengthFolder2.exists()) {
        this._createFolder(tmpWavelengthFolder2);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create user resource folder " + tmpWavelengthFolder2.getAbsolutePath(), e);
      problemFound = true;
      problems = problems + " - User resource folder & files: " + tmpWavelengthFolder2.getAbsolutePath() + "\n";
    }
    File scanResultLocation;
    File scanVisualsLocation;
    File savedImagesLocation;

    // This creates the user value's folder, even when the INI defines ImageStackDestination and
    // getUserImageStackDestinationDir returns that path instead.
    scanResultLocation = new File(this.m_UserImageStackDestinationDir);
    try {
      // Consistent style of querying and creation of all directories.
      if (!scanResultLocation.exists()) {
        this._createFolder(scanResultLocation);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create scan results folder " + scanResultLocation.getAbsolutePath(), e);
      problemFound = true;
      problems = problems + " - Image results folder: " + scanResultLocation.getAbsolutePath() + "\n";
    }

    // 1. Visuals Folder
    scanVisualsLocation = new File(this.m_UserVisualsDir);
    try {
      // Consistent style of querying and creation of all directories.
      if (!scanVisualsLocation.exists()) {
        this._createFolder(scanVisualsLocation);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create visuals folder " + scanVisualsLocation.getAbsolutePath(), e);
      problemFound = true;
      problems = problems + " - User visuals folder: " + scanVisualsLocation.getAbsolutePath() + "\n";
    }

    // 2. Ensure that the Saved Images Directory exists, if not default
    // to a preferred local directory location.
    savedImagesLocation = new File(this.m_UserSavedImagesDir);
    try {
      // Consistent style of querying and creation of all directories.
      if (!savedImagesLocation.exists()) {
        this._createFolder(savedImagesLocation);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create saved images folder " + savedImagesLocation.getAbsolutePath() + ". Restoring default...", e);
      // Fall back to the default folder in the personal application data directory.
      this.m_UserSavedImagesDir = new File(BoxerUtil.getSharedInstance().getUserAppDataDir_personal(), "IMG").getAbsolutePath();
      File savedImagesFile = new File(this.m_UserSavedImagesDir);
      try {
        if (!savedImagesFile.exists()) {
          Debug.warn(this, "Recreating saved images folder " + savedImagesFile.getAbsolutePath() + "...");
          this._createFolder(savedImagesFile);
        }
      } catch (Exception ex) {
        // A problem is reported only when the default folder cannot be made either; the fallback
        // alone is just logged.
        problemFound = true;
        Debug.warn(this, "Failed to recreate default saved images folder " + savedImagesFile.getAbsolutePath(), ex);
        problems = problems + " - User saved images folder: " + savedImagesFile.getAbsolutePath() + "\n";
      }
    }

    // 3. Temporary Folder
    tmpFolder = new File(this.m_UserTempFolder);
    try {
      // Consistent style of querying and creation of all directories.
      if (!tmpFolder.exists()) {
        this._createFolder(tmpFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create temp folder " + tmpFolder.getAbsolutePath(), e);
      problemFound = true;
      problems = problems + " - Temp folder: " + tmpFolder.getAbsolutePath() + "\n";
    }

    // 1. AQP File Folder
    tmpFolder = new File(this.m_ApplicationAcquisitionProtocolDir);
    try {
      // Consistent style of querying and creation of all directories.
      if (!tmpFolder.exists()) {
        this._createFolder(tmpFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create AQP file folder " + tmpFolder.getAbsolutePath());
      problemFound = true;
      problems = problems + " - Acquisition protocol folder: " + tmpFolder.getAbsolutePath() + "\n";
    }
    // A new installation gets the protocols that ship with the application.
    if (tmpFolder.isDirectory() && isDirEmpty(tmpFolder.toPath())) {
      // Shipped files go only into a folder that exists and is empty; a folder holding any file at
      // all gets nothing.
      _installShippedFiles(SHIPPED_PROTOCOLS, tmpFolder);
    }
    // The folder must not be empty either
    if (isDirEmpty(tmpFolder.toPath())) {
      // Checked after the install, so this reports only a folder that copying left empty; a folder
      // that could not be read or created is not flagged here, because isDirEmpty returns false.
      problemFound = true;
      problems = problems + " - Acquisition protocol folder is empty, " + tmpFolder.getAbsolutePath() + "\n";
    }

    // 2. ANP File Folder
    tmpFolder = new File(this.m_ApplicationAnalysisProtocolDir);
    try {
      // Consistent style of querying and creation of all directories.
      if (!tmpFolder.exists()) {
        this._createFolder(tmpFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create analysis protocol folder " + tmpFolder.getAbsolutePath(), e);
      problemFound = true;
      problems = problems + " - Analysis protocol folder: " + tmpFolder.getAbsolutePath() + "\n";
    }

      // 2.A ReviewScanAnalysis File Folder
      tmpFolder = new File(m_ApplicationReviewScanAnalysisDir);
      try {
        // Consistent style of querying and creation of all directories.
        if(!tmpFolder.exists()) {
          this._createFolder(tmpFolder);
        }
      } catch (Exception e) {
        Debug.warn(this, "Failed to create ReviewScan folder "+tmpFolder.getAbsolutePath(), e);
        problemFound = true;
        problems = problems + " - ReviewScanAnalysis protocol folder: "+tmpFolder.getAbsolutePath()+"\n";
      }
      // The analysis scripts that ship with the application; scripts already there are kept.
      if (tmpFolder.isDirectory()) {
        JyAnalysisFactory.installScripts(tmpFolder);
      }
      // Like the AQP folder, it is flagged only if it is still empty after the script install.
      if(isDirEmpty(tmpFolder.toPath())) {
        problemFound = true;
        problems = problems + " - ReviewScanAnalysis folder is empty, "+tmpFolder.getAbsolutePath()+"\n";
      }

    // 3.  PointLists File Folder
    tmpFolder = new File(this.m_ApplicationPointListsDir);
    try {
      // Consistent style of querying and creation of all directories.
      if (!tmpFolder.exists()) {
        this._createFolder(tmpFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create point list folder " + tmpFolder.getAbsolutePath(), e);
      problemFound = true;
      problems = problems + " - Point lists folder: " + tmpFolder.getAbsolutePath() + "\n";
    }

    // 4.  Application-level Plate Definition File Folder
    tmpFolder = new File(this.m_ApplicationPlateDefinitionDir);
    try {
      // Consistent style of querying and creation of all directories.
      if (!tmpFolder.exists()) {
        this._createFolder(tmpFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create application plate definition folder " + tmpFolder.getAbsolutePath());
      problemFound = true;
      problems = problems + " - Application plate definition folder: " + tmpFolder.getAbsolutePath() + "\n";
    }
    if (tmpFolder.isDirectory()) {
      // Unlike the AQP and OTF folders, factory definitions are offered even when the folder
      // already has files.
      PlateConfig.installFactoryDefinitions(tmpFolder);
    }
    if (isDirEmpty(tmpFolder.toPath())) {
      problemFound = true;
      problems = problems + " - Plate definition folder is empty, " + tmpFolder.getAbsolutePath() + "\n";
    }

    // 5. User-level Plate Definition File Folder
    tmpFolder = new File(this.m_UserPlateDefinitionDir);
    // Unlike the application-level folder, an empty user plate folder is not reported.
    try {
      // Consistent style of querying and creation of all directories.
      if (!tmpFolder.exists()) {
        this._createFolder(tmpFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create user plate definition folder " + tmpFolder.getAbsolutePath());
      problemFound = true;
      problems = problems + " - User plate definition folder: " + tmpFolder.getAbsolutePath() + "\n";
    }

    // 6. FFC File Folder
    tmpFolder = new File(this.m_ApplicationFlatFieldCorrectionRepositoryDir);
    try {
      if (!tmpFolder.exists()) {
        this._createFolder(tmpFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create FFC folder " + tmpFolder.getAbsolutePath(), e);
      problemFound = true;
      problems = problems + " - FFC file folder: " + tmpFolder.getAbsolutePath() + "\n";
    }

    // 7. Chromatic Correction File Folder
    tmpFolder = new File(this.m_ApplicationChromaticRegistrationRepositoryDir);
    try {
      if (!tmpFolder.exists()) {
        this._createFolder(tmpFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create Chromatic Correction folder " + tmpFolder.getAbsolutePath(), e);
      problemFound = true;
      problems = problems + " -  Chromatic correction file folder: " + tmpFolder.getAbsolutePath() + "\n";
    }

    // 8. Batch Analysis Folder
    tmpFolder = new File(this.m_ApplicationBatchAnalysisQueueFilePath).getParentFile();
    // Only the folder holding the queue file is created; the queue file itself is not.
    try {
      if (!tmpFolder.exists()) {
        this._createFolder(tmpFolder);
      }
    } catch (Exception e) {
      Debug.warn(this, "Failed to create batch analysis folder " + tmpFolder.getAbsolutePath());
      problemFound = true;
      problems = problems + " - Batch analysis folder: " + tmpFolder.getAbsolutePath() + "\n";
    }

    // 9. OTF File Folder
    if (!BaseApplication.getInstance().isConfocal()) {
      // On a confocal application the OTF folder is neither created, filled nor reported.
      tmpFolder = new File(this.m_ApplicationOpticalTransformFunctionDir);
      try {
        if (!tmpFolder.exists()) {
          this._createFolder(tmpFolder);
        }
      } catch (Exception e) {
        Debug.warn(this, "Failed to create OTF folder " + tmpFolder.getAbsolutePath());
        problemFound = true;
        problems = problems + " - OTF file folder: " + tmpFolder.getAbsolutePath() + "\n";
      }
      if (tmpFolder.isDirectory() && isDirEmpty(tmpFolder.toPath())) {
        _installShippedFiles(SHIPPED_OTFS, tmpFolder);
      }
      if (isDirEmpty(tmpFolder.toPath())) {
        problemFound = true;
        problems = problems + " - OTF file folder is empty, " + tmpFolder.getAbsolutePath() + "\n";
      }
    }

    if (problemFound) {
      // A null parent makes the dialog use the default frame; it is modal, so validate() returns
      // only after the user closes it.
      JOptionPane.showMessageDialog(null,
          "Essential folders are either empty or absent. A list of issues is reported below.\nPlease review the folders and files shown in the \"Preferences\" dialog box.\nThe software may need to be restarted after the necessary files have been located.\n\nSummary of problems detected during initialization:\n" + problems,
          "Configuration Problem",
          JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Method to update some values dynamically which may not otherwise be dynamically updated.
   */
  public void refresh() {
    // Passes the user field on, not the INI-aware value from getUserImageStackDestinationDir.
    m_BoxerPreferences.setBaseImageFolderPath(this.m_UserImageStackDestinationDir);
  }

  /** Getters **/
  public String getApplicationAcquisitionProtocolDir() {
    return (this.m_ApplicationAcquisitionProtocolDir);
  }

  public String getApplicationReviewScanAnalysisDir() {
    return m_ApplicationReviewScanAnalysisDir;
  }

  public String getApplicationPointListsDir() {
    return (this.m_ApplicationPointListsDir);
  }

  public String getApplicationAnalysisProtocolDir() {
    return (this.m_ApplicationAnalysisProtocolDir);
  }

  public String getApplicationPlateDefinitionDir() {
    return (this.m_ApplicationPlateDefinitionDir);
  }

  public String getUserPlateDefinitionDir() {
    return (this.m_UserPlateDefinitionDir);
  }

  public String getApplicationFlatFieldCorrectionRepositoryDir() {
    return (this.m_ApplicationFlatFieldCorrectionRepositoryDir);
  }

  public String getApplicationChromaticRegistrationRepositoryDir() {
    return (this.m_ApplicationChromaticRegistrationRepositoryDir);
  }

  public String getApplicationBatchAnalysisQueueFilePath() {
    return (this.m_ApplicationBatchAnalysisQueueFilePath);
  }

  public String getApplicationOpticalTransformFunctionDir() {
    return this.m_ApplicationOpticalTransformFunctionDir;
  }

  public String getApplicationWavelengthManagerFilePath() {
    return (this.m_ApplicationWavelengthManagerFilePath);
  }

  /**
   * Returns the default under the shared folder, since nothing else sets this path.
   */
  public String getApplicationHeatMapConfigFilePath(){return this.m_ApplicationHeatMapConfigFilePath;}

  public String getUserImageStackDestinationDir() {
    // While the INI file defines ImageStackDestination, setUserImageStackDestinationDir still
    // stores the user value, but this getter keeps returning the INI path.
    if (this.m_IsUserImageStackDestinationDirDefinedInINIFile) {
      return (this.m_ApplicationImageStackDestinationDir);
    } else {
      return (this.m_UserImageStackDestinationDir);
    }
  }

  public void setUserImageStackDestinationDir(String imageStackDestinationDir) {
    // The stored preference is written before the field, so the value applies again at the next
    // start.
    this.m_BoxerPreferences.setUserPreference(AttributeNameUserImageStackDestinationDir, imageStackDestinationDir);
    this.m_UserImageStackDestinationDir = imageStackDestinationDir;
  }

  public boolean isUserImageStackDestinationDirDefinedInINIFile() {
    return (this.m_IsUserImageStackDestinationDirDefinedInINIFile);
  }

  public boolean isBatchAnalysisProgramDefinedInINIFile() {
    return (this.m_IsBatchAnalysisProgramDefinedInINIFile);
  }

  public String getApplicationImageStackDestinationDir() {
    return (this.m_ApplicationImageStackDestinationDir);
  }

  public String getApplicationBatchAnalysisProgram() {
    return (this.m_ApplicationBatchAnalysisProgram);
  }

  public String getUserVisualsDir() {
    return this.m_UserVisualsDir;
  }

  public String getUserSavedImagesDir() {
    return this.m_UserSavedImagesDir;
  }

  public void setUserSavedImagesDir(String savedImagesDir) {
    // 1. Update the preference
    this.m_BoxerPreferences.setUserPreference(AttributeNameUserSavedImagesDir, savedImagesDir);

    // 2. UserSavedImagesDir
    this.m_UserSavedImagesDir = savedImagesDir;
  }

  public String getUserTempFolder() {
    return this.m_UserTempFolder;
  }

  public void setUserTempFolder(String tempFolder) {
    // 1. Update the preference
    this.m_BoxerPreferences.setUserPreference(AttributeNameUserTempFolder, tempFolder);

    // 2. UserTempFolder
    this.m_UserTempFolder = tempFolder;
  }

  public String getUserWavelengthManagerFilePath() {
    return this.m_UserWavelengthManagerFilePath;
  }

  public void setUserWavelengthManagerFilePath(String txt) {
    // Compares with the stored preference, not the field: a null stored value always counts as a
    // change, and a value equal to the stored one changes nothing.
    String existingPreference = this.m_BoxerPreferences.getUserPreference(AttributeNameUserWavelengthManagerFilePath);
    if (existingPreference == null || !existingPreference.equals(txt)) {
      // 1. Update the preference
      this.m_BoxerPreferences.setUserPreference(AttributeNameUserWavelengthManagerFilePath, txt);

      // 2.User Wavelength Manager File Path
      this.m_UserWavelengthManagerFilePath = txt;
    }
  }

  public String getUserStartPage() {
    return this.m_StartPage;
  }

  public void setUserStartPage(String m_StartPage) {
    // 1. Update the preference
    this.m_BoxerPreferences.setUserPreference(AttributeNameUserStartPage, m_StartPage);
    // 2. User Start Page
    this.m_StartPage = m_StartPage;
  }

  /**
   * Reverse lookup by exact, case-sensitive string: "Full Form" gives FULL, while "full form" or
   * any unknown string falls back to SORTING_FRIENDLY.
   */
  public FileNamingConvention getUserFileNamingConvention() {
    FileNamingConvention fnc = FileNamingConvention.SORTING_FRIENDLY; // default
    if (PreferenceConfigInfo.FILE_NAMING_ALPHANUM.equals(m_FileNamingConvention)) {
      fnc = FileNamingConvention.ALPHANUM;
    } else if (PreferenceConfigInfo.FILE_NAMING_COMPACT.equals(m_FileNamingConvention)) {
      fnc = FileNamingConvention.COMPACT;
    } else if (PreferenceConfigInfo.FILE_NAMING_FULL_FORM.equals(m_FileNamingConvention)) {
      fnc = FileNamingConvention.FULL;
    }
    return fnc;
  }

  /**
   * The string is stored unchecked; only the getter maps it to an enum constant.
   */
  public void setUserFileNamingConvention(String m_FileNamingConvention) {
    // 1. Update the preference
    this.m_BoxerPreferences.setUserPreference(AttributeNameUserFileNamingConvention, m_FileNamingConvention);
    // 2. User File Naming Convention
    this.m_FileNamingConvention = m_FileNamingConvention;
  }

  public String getUserDefaultColorMapName() {
    return this.m_UserDefaultColorMapName;
  }

  public void setUserDefaultColorMapName(String colorMapName) {
    // Only a different name is stored, and only then is the restart notice sent, so setting the
    // same name again sends nothing.
    if (!this.m_UserDefaultColorMapName.equals(colorMapName)) {
      // 1. Update the preference
      this.m_BoxerPreferences.setUserPreference(AttributeNameUserDefaultColorMapName, colorMapName);

      // 2, Update Default Color Map Name
      this.m_UserDefaultColorMapName = colorMapName;

      // Notify we need to restart to make this effective
      EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST, "Preference Change Requires Restart", "The Default Display Method preference will apply after the next restart of the INCell client");
    }
  }

  public String getUserDefaultBrowserName() {
    return this.m_UserDefaultBrowserName;
  }

  public void setUserDefaultBrowserName(String browserName) {
    // Same change check as the color map, but without any notice.
    if (!this.m_UserDefaultBrowserName.equals(browserName)) {
      // 1. Update the preference
      this.m_BoxerPreferences.setUserPreference(AttributeNameUserDefaultBrowserName, browserName);

      // 2, Update default Browser Name
      this.m_UserDefaultBrowserName = browserName;
    }
  }

  /**
   * A null entry clears the field and reapplies the look and feel without touching the stored
   * preference. Otherwise the scheme applies when forced, when none is set, or when it differs
   * from the current one; the preference and field are written before chooseLookAndFeel, so both
   * keep the new entry even if that call throws.
   */
  public void setColorScheme(BoxerAppWindow mainWindow, ColorSchemeEntry entry, boolean forceUpdate) {
    if (entry == null) {
      m_ColorScheme = null;
      IUIResources.chooseLookAndFeel(mainWindow);
    } else if (forceUpdate || m_ColorScheme == null || !m_ColorScheme.equals(entry)) {
      try {
        m_BoxerPreferences.setUserPreference(AttributeNameColorScheme, entry.getClassName());
        m_ColorScheme = entry;
        IUIResources.chooseLookAndFeel(mainWindow);
      } catch (Exception e) {
        Debug.warn("Error loading look and feel: " + e.getMessage());
      }
    }
  }

  public ColorSchemeEntry getColorScheme() {
    return (this.m_ColorScheme);
  }

  public String getBatchAnalysisProgram() {
    // Same precedence as getUserImageStackDestinationDir: once the INI file names the program, the
    // user's choice is stored but not returned.
    if (this.m_IsBatchAnalysisProgramDefinedInINIFile) {
      return (this.m_ApplicationBatchAnalysisProgram);
    } else {
      return (this.m_BatchAnalysisProgram);
    }
  }

  public void setBatchAnalysisProgram(String program) {
    // 1. Update the preference
    this.m_BoxerPreferences.setUserPreference(AttributeNameBatchAnalysisProgram, program);

    // 2. Batch Analysis Program
    this.m_BatchAnalysisProgram = program;
  }

  public List<String> getMostRecentXDCEs() {
    // Returns the live list, so changes by a caller show up here but are not stored until
    // setMostRecentXDCEs is called.
    return m_MostRecentXDCEs;
  }
  
  public void setMostRecentXDCEs(List<String> mostRecent) {
      // Joins with ';', e.g. [a.xdce, b.xdce] gives "a.xdce;b.xdce"; a null element becomes an
      // empty string, which _splitFileList drops on reading.
      String value = StringUtils.join(mostRecent, ";");
      this.m_BoxerPreferences.setUserPreference(AttributeNameUserMRUxdce, value);
      // Keeps the caller's list itself, so later changes to it by the caller show up here.
      this.m_MostRecentXDCEs = mostRecent;
  }

  public List<String> getMostRecentAQPs() {
    return m_MostRecentAQPs;
  }

  public void setMostRecentAQPs(List<String> mostRecent) {
    // 1. Update the preference
    String value = StringUtils.join(mostRecent, ";");
    this.m_BoxerPreferences.setUserPreference(AttributeNameUserMRU, value);
    this.m_MostRecentAQPs = mostRecent;
  }

  /** Shows information for debugging **/
  public void showInfo() {
    // Prints to standard output rather than through Debug; the most-recent lists and the user
    // batch program are not printed.
    System.out.println("m_ApplicationPreferenceIniFilePath = " + this.m_ApplicationPreferenceIniFilePath);
    System.out.println("m_ApplicationAcquisitionProtocolDir           = " + this.m_ApplicationAcquisitionProtocolDir);
    System.out.println("m_ApplicationAnalysisProtocolDir              = " + this.m_ApplicationAnalysisProtocolDir);
    System.out.println("m_ApplicationReviewScanAnalysisDir            = " + m_ApplicationReviewScanAnalysisDir);

    System.out.println("m_ApplicationPointListsDir                    = " + this.m_ApplicationPointListsDir);
    System.out.println("m_ApplicationPlateDefinitionDir               = " + this.m_ApplicationPlateDefinitionDir);
    System.out.println("m_ApplicationFlatFieldCorrectionRepositoryDir = " + this.m_ApplicationFlatFieldCorrectionRepositoryDir);
    System.out.println("m_ApplicationChromaticRegistrationRepositoryDir = " + this.m_ApplicationChromaticRegistrationRepositoryDir);
    System.out.println("m_ApplicationBatchAnalysisQueueFilePath       = " + this.m_ApplicationBatchAnalysisQueueFilePath);
    System.out.println("m_ApplicationOpticalTransformFunctionDir      = " + this.m_ApplicationOpticalTransformFunctionDir);
    System.out.println("m_ApplicationWavelengthManagerFilePath        = " + this.m_ApplicationWavelengthManagerFilePath);
    System.out.println("m_ApplicationImageStackDestinationDir         = " + this.m_ApplicationImageStackDestinationDir);
    System.out.println("m_ApplicationBatchAnalysisProgram             = " + this.m_ApplicationBatchAnalysisProgram);
    System.out.println("m_IsUserImageStackDestinationDirDefinedInINIFile = " + this.m_IsUserImageStackDestinationDirDefinedInINIFile);
    System.out.println("m_IsBathAnalysisProgramDefinedInINIFile          = " + this.m_IsBatchAnalysisProgramDefinedInINIFile);
    System.out.println("m_UserPlateDefinitionDir                      = " + this.m_UserPlateDefinitionDir);
    System.out.println("m_UserImageStackDestinationDir                = " + this.m_UserImageStackDestinationDir);
    System.out.println("m_UserVisualsDir                              = " + this.m_UserVisualsDir);
    System.out.println("m_UserSavedImagesDir                          = " + this.m_UserSavedImagesDir);
    System.out.println("m_UserTempFolder                              = " + this.m_UserTempFolder);
    System.out.println("m_UserWavelengthManagerFilePath               = " + this.m_UserWavelengthManagerFilePath);
    System.out.println("m_UserStartPage                               = " + this.m_StartPage);
    System.out.println("m_FileNamingConvention                        = " + this.m_FileNamingConvention);
    System.out.println("m_ColorScheme                                 = " + this.m_ColorScheme);
    System.out.println("m_UserDefaultColorMapName                     = " + this.m_UserDefaultColorMapName);
    System.out.println("m_UserDefaultBrowserName                      = " + this.m_UserDefaultBrowserName);
  }

  /* traverses a path back to its root */
  private File _getRoot(File f) {
    // Walks up through getParentFile: "C:\a\b" gives "C:\", and a relative "a/b" gives "a", since
    // the top of a relative path has no parent.
    if (f == null) {
      return null;
    }
    File parent = f.getParentFile();
    if (parent != null) {
      return _getRoot(parent);
    }
    return f;
  }

  /**
   * Splits a file list stored by setMostRecentAQPs or setMostRecentXDCEs at its ';' separators.
   * The ';' that ends a character reference in an encoded file name ("My Test&#58; 1.xaqp", see
   * Unicode.encode) belongs to the name. Empty entries are dropped.
   */
  private static List<String> _splitFileList(String value) {
    List<String> files = new ArrayList<String>();
    // The lookbehind skips a ';' that directly follows "&#" and one to seven digits, so
    // "x&#123;y.xaqp;c.xaqp" gives [x&#123;y.xaqp, c.xaqp]; with eight digits the ';' is treated
    // as a separator. Trailing empty parts are removed by split and leading ones by the check
    // below.
    for (String file : value.split("(?<!&#\\d{1,7});")) {
      if (!file.isEmpty()) {
        files.add(file);
      }
    }
    return files;
  }

  /**
   * Creates the missing ancestors first, from the top down, then this folder. It throws when a
   * missing path has no parent (a relative "Temp" that does not exist, say), or when mkdir returns
   * false, as it does if another process creates the folder between the check and the call.
   */
  private void _createFolder(File f) throws Exception {
    if (!f.exists()) {
      File parent = f.getParentFile();
      if (parent == null) {
        throw new Exception("Failed to create directory. Parent file was null.");
      } else {
        _createFolder(parent);
        if (!f.mkdir()) {
          throw new Exception("Failed to create directory");
        }
      }
    }
  }

  /** enum of available naming conventions for file names. */
  public enum FileNamingConvention {
    /**
     * The map keys of FILE_NAMING_MAP; getUserFileNamingConvention returns only these four
     * constants.
     */
    SORTING_FRIENDLY, ALPHANUM, FULL, COMPACT;
  }

}
