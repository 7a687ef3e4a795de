/*
 * Supplies fixed settings that tag a scan run as a chromatic correction scan. The run is labelled
 * with a fixed annotation, uses the scratch folder style, has no prepended annotation and no
 * review mode, and writes to the user's image stack destination directory from the preferences.
 */
package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.config.BoxerConfigEngine;
import com.api.applications.boxer.ui.components.userdefined.IRunScanSource;

public class ChromaticRegistrationScanSource implements IRunScanSource
{
    public String getOrigination()
    {
        return "MINSCAN";
    }
    public IRunScanSource.ScanSource getScanSource()
    {
        return IRunScanSource.ScanSource.CHROMATICCORRECTION;
    }
    public String getAnnotation()
    {
        return "GenerateChromaticRegistration";
    }
    public String getFolderStyle()
    {
        return "SCRATCH";
    }
    public String getDataFolder()
    {
        // The directory is read from the preferences on every call, so changes to the preference
        // apply to later runs.
        return BoxerConfigEngine.getSharedInstance().getPreferenceConfigInfo().getUserImageStackDestinationDir();
    }
    public String getBaseFolder()
    {
        // No base folder is given, while the review scan folder below is an empty string rather
        // than null.
        return null;
    }
    public String getReviewScanFolder()
    {
        return "";
    }
    public String getFixedUpReviewScanFolder()
    {
        return null;
    }
    public boolean isPrependAnnotation()
    {
        return false;
    }
    public boolean shouldDisplayReviewMode()
    {
        return false;
    }
}
