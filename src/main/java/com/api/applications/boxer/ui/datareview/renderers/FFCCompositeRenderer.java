/*
 * Composite renderer shown under the type name "FFC" whose toolbar starts unlocked and whose
 * visuals dialog follows the colour renderer of viewer "KEY | 0".
 */
package com.api.applications.boxer.ui.datareview.renderers;

import com.api.applications.boxer.ui.frames.BoxerAppWindow;

public class FFCCompositeRenderer extends BaseCompositeRenderer
{
	protected FFCCompositeRenderer(BoxerAppWindow mainFrame) {
		super(mainFrame, false, false);
		m_MasterToolBar.unlockUI();
		m_VisualsDialog.attachTo(((CompositeViewer)m_RendererContainer.get("KEY | 0")).getColorRenderer());
	}
	
	@Override
	public String getRendererTypeName() { return "FFC"; }
}
