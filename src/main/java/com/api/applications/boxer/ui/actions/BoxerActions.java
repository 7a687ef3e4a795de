/*
 * Holds one instance of each main-window action and hands them out through getters. All of them
 * are created together when the first caller asks for the shared instance. Every action except the
 * visual-file save action is built with the same main frame. No setter replaces any of them, so
 * each getter returns the same object for the life of the application.
 */
package com.api.applications.boxer.ui.actions;

import com.api.applications.boxer.ui.actions.diagnostic.DiagnosticFieldViewerTestAction;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;

import java.awt.event.ActionListener;

/**
 * BoxerActions is a singleton storage for all Actions available from the main window.
 */
public class BoxerActions {
	/**
	 * Created on the first getSharedInstance call and never reset.
	 */
	private static		BoxerActions	s_Instance = null;
	/**
	 * Frame from the first call only; frames passed on later calls are never stored.
	 */
	private final BoxerAppWindow			m_MainFrame;
	
	private OpenImageAction						m_OpenImageAction = null;
	private OpenProtocolFileAction				m_OpenProtocolFileAction = null;
	private OpenVisualFileAction				m_OpenVisualFileAction = null;
	private SaveProtocolFileAction				m_SaveProtocolFileAction = null;
	private SaveProtocolFileAsAction 			m_SaveProtocolFileAsAction = null;
	private SaveVisualFileAction				m_SaveVisualFileAction = null;				
	private OpenImageStackFileAction				m_OpenImageStackFileAction = null;
	private DisplayFlatFieldCorrectionInternalFrameAction	m_DisplayFlatFieldCorrectionInternalFrameAction = null;
	private	DisplayChromaticRegistrationWizardAction		m_DisplayChromaticRegistrationInternalFrameAction = null;
	private StartServiceAction					m_StartServiceAction = null;
	private AboutAction							m_AboutAction = null;
	private DisplayLogAction					m_DisplayLogAction = null;
	private CaptureLogFilesAction				m_CaptureLogFilesAction;
	private final NewProtocolFileAction					m_NewProtocolFileAction;
	private final ExitApplicationAction					m_ExitApplicationAction;
	private OpenPreferenceDialogAction			m_OpenPreferenceDialogAction = null;
	private AccessProtocolAction				m_AccessProtocolAction = null;
	private DiagnosticFieldViewerTestAction		m_DiagnosticFieldViewerTestAction = null;
	private	DisplayCleanLensInternalFrameAction	m_DisplayCleanLensInternalFrameAction;
	
	/**
	 * Synchronized so that two first callers cannot build two sets of actions; the frame argument
	 * matters only on the first call and is ignored afterwards.
	 */
	public static synchronized	BoxerActions	getSharedInstance(BoxerAppWindow m_MainFrame)
	{
		if (s_Instance == null) {
			s_Instance = new BoxerActions(m_MainFrame);
		}
		return s_Instance;
	}
	
	/**
	 * Builds every action eagerly, so whatever their constructors create, such as the log-capture
	 * dialog, exists from the first access on.
	 */
	private BoxerActions(BoxerAppWindow frame)
	{
		// singleton pattern
		m_MainFrame = frame;
		
		m_AboutAction = new AboutAction(m_MainFrame);
		m_DisplayLogAction = new DisplayLogAction(m_MainFrame);
		m_CaptureLogFilesAction = new CaptureLogFilesAction(m_MainFrame);
		m_OpenImageAction = new OpenImageAction(m_MainFrame);
		m_OpenProtocolFileAction = new OpenProtocolFileAction(m_MainFrame);
		m_OpenVisualFileAction = new OpenVisualFileAction(m_MainFrame);
		m_SaveProtocolFileAction = new SaveProtocolFileAction(m_MainFrame);
		m_SaveProtocolFileAsAction = new SaveProtocolFileAsAction(m_MainFrame);
		// The only action built without the main frame.
		m_SaveVisualFileAction = new SaveVisualFileAction();
		m_OpenImageStackFileAction = new OpenImageStackFileAction(m_MainFrame);
		m_DisplayFlatFieldCorrectionInternalFrameAction = new DisplayFlatFieldCorrectionInternalFrameAction(m_MainFrame);
		m_DisplayChromaticRegistrationInternalFrameAction = new DisplayChromaticRegistrationWizardAction(m_MainFrame);
		m_DisplayCleanLensInternalFrameAction = new DisplayCleanLensInternalFrameAction(m_MainFrame);
		m_DiagnosticFieldViewerTestAction = new DiagnosticFieldViewerTestAction(m_MainFrame);
		m_StartServiceAction = new StartServiceAction(m_MainFrame);
		m_NewProtocolFileAction = new NewProtocolFileAction(m_MainFrame);
		m_ExitApplicationAction = new ExitApplicationAction(m_MainFrame);
		m_OpenPreferenceDialogAction = new OpenPreferenceDialogAction(m_MainFrame);
		m_AccessProtocolAction = new AccessProtocolAction(m_MainFrame);
	}
	
	/**
	 * Each getter returns the instance made in the constructor; nothing is created lazily and none
	 * returns null.
	 */
	public	OpenImageAction getOpenImageAction()
	{
		return m_OpenImageAction;	
	}
	
	public	OpenProtocolFileAction getOpenProtocolFileAction()
	{
		return m_OpenProtocolFileAction;
	}

	public OpenVisualFileAction getOpenVisualFileAction()
	{
		return m_OpenVisualFileAction;
	}

	public SaveProtocolFileAction getSaveProtocolFileAction()
	{
		return m_SaveProtocolFileAction;
	}

	public SaveProtocolFileAsAction getSaveProtocolFileAsAction()
	{
		return m_SaveProtocolFileAsAction;
	}

	public SaveVisualFileAction getSaveVisualFileAction()
	{
		return m_SaveVisualFileAction;
	}

	public	OpenImageStackFileAction getOpenImageStackFileAction()
	{
		return m_OpenImageStackFileAction;	
	}
	
	public DisplayFlatFieldCorrectionInternalFrameAction getDisplayFlatFieldCorrectionInternalFrameAction()
	{
		return m_DisplayFlatFieldCorrectionInternalFrameAction;	
	}

	public	DisplayChromaticRegistrationWizardAction getDisplayChromaticRegistrationInternalFrameAction()
	{
		return  m_DisplayChromaticRegistrationInternalFrameAction;
	}

	public	DisplayCleanLensInternalFrameAction getDisplayCleanLensInternalFrameAction()
	{
		return  m_DisplayCleanLensInternalFrameAction;
	}

	public	DiagnosticFieldViewerTestAction getDiagnosticFieldViewerTestAction()
	{
		return  m_DiagnosticFieldViewerTestAction;
	}

	public StartServiceAction getStartServiceAction()
	{
		return m_StartServiceAction;
	}

	public AboutAction getAboutAction() {
		return m_AboutAction;
	}

	public DisplayLogAction getDisplayLogAction(){
		return m_DisplayLogAction;
	}
	
	/**
	 * Typed as ActionListener rather than its own class, so callers need a cast to reach its
	 * dialog.
	 */
	public ActionListener getCaptureLogFilesAction(){
		return m_CaptureLogFilesAction;
	}

	public NewProtocolFileAction getNewProtocolFileAction() {
		return m_NewProtocolFileAction;
	}

	public ExitApplicationAction getExitApplicationAction() {
		return m_ExitApplicationAction;
	}

	public OpenPreferenceDialogAction getOpenPreferenceDialogAction() {
		return m_OpenPreferenceDialogAction;
	}

	public AccessProtocolAction getAccessProtocolAction()
	{
		return m_AccessProtocolAction;
	}

}
