package com.api.applications.boxer.ui.panels;

import javax.swing.JPanel;

/**
 * The internal frame of the review scan protocol chain that InternalFrameLayoutManager places in
 * analysis mode. No window of the application makes one: the chain is shown by
 * ReviewScanProtocolChainViewerDialog, from the Smart Scan card.
 */
@SuppressWarnings("serial")
public class ReviewScanChainViewerPanel extends JPanel
{
}
