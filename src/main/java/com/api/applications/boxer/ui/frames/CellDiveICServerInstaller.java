package com.api.applications.boxer.ui.frames;

/**
 * Launches the server installer screens for the Cell DIVE product.
 */
public class CellDiveICServerInstaller {

    public static void main(final String[] args) {
        // Reuses the shared installer screens, passing only this product's display name.
        final IncellICServerInstaller installer = new IncellICServerInstaller(
                "Cell DIVE");
        installer.setVisible(true);
    }

}
