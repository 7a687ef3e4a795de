/*
 * Declares four no-argument operations: open, refresh, and marking the scanner busy or available.
 */
package com.api.applications.boxer.ui.frames.panels;

public interface IChromaticRegistrationWizardUI {

    void open();

    void refresh();

    void setScannerBusy();

    void setScannerAvailable();

}
