package com.api.tools.measure;

import com.api.applications.boxer.ui.datareview.renderers.IImageRendererProvider;
import com.api.applications.boxer.ui.datareview.renderers.ISingleRendererContainer;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.geometry.Point4D;
import com.api.framework.util.Cursors;
import com.api.image.ImageMouseAdapter;
import com.api.image.ImageMouseEvent;
import com.api.image.ImageMouseMotionListener;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.Iterator;

/** General Implementation of a Measure Tool MouseHandler.
 * 
 * group: measure
 */
public class DefaultMeasureMouseHandler implements MeasureTool {
	
	//Constants for the various mouse mode settings (currently include "Normal" and "Move_Point")
	private static final int MOUSE_MODE_NORMAL = 0;
	/**
	 * Compared against the upper 32 bits of determineObjectAtLocation's result, so these values
	 * must match what the model returns.
	 */
	private static final int MOUSE_MODE_MOVE_POINT = 1;

	//Object types reported by the model for the object under the mouse
	private static final int OBJECT_TYPE_NONE = 0;
	private static final int OBJECT_TYPE_POINT = 2;
	private static final int OBJECT_TYPE_LINE = 4;
	
	private ImageMouseAdapter m_ImageMouseAdapter;
	private ImageMouseMotionListener m_ImageMouseListener;
	/**
	 * A counter, not a flag. Points are taken only while it is above 0, so each incrementToolCount
	 * needs a matching decrementToolCount.
	 */
	private int m_EnableCount; // Controls whether measure addToREgion(s) can be done...
	
	private int m_MouseOverObjectType;
	private int m_MouseOverObjectIndex;
	private int m_MouseMode;	//Corresponds to one of the above constants indicating current mouse mode.
	private MeasureModel m_Model;
	private boolean m_PointMoved;
	private boolean m_CreatedMoveCursor;
	private DecimalFormat m_DistanceFormatter;
	private DecimalFormat m_TimeFormatter;

	// Track the current/previous cursor indication information
	private Cursor m_PrevCursor;
	/**
	 * _setCursor also treats a null here as the default cursor.
	 */
	private Cursor m_CurrentCursor = Cursors.DEFAULT_CURSOR;
	
	/**	Our Renderer Provider (ViewerWindow) is the source of measure tool events! 
	 * 
	 */
	private IImageRendererProvider m_RendererProvider;

	/**	Our Main ImagePanel is the specific Panel within the (possibly multi-panel)
	 * 	Renderer Provider. 
	 */
	protected ViewerImagePanel m_CurrentPanel;	

	/**	Keep track of the latest information with respect to our freeze. 
	 * 
	 */
	private boolean m_IsFrozen = false;

	/**	The ImagePanel our mouse listeners and measure tool were attached to.
	 * 
	 */
	private ViewerImagePanel m_ListenerPanel;
	
	/** Constructor
	 * 
	 * @param model
	 * @param rendererProvider
	 */
	public DefaultMeasureMouseHandler(MeasureModel model, IImageRendererProvider rendererProvider) {
		super();
		// Only state is set here. No listeners are attached until startMouseHandling.
		_init(model, rendererProvider);		
	} //end Constructor
	
	/**	Inhibit the taking of new measurement points into the Region. 
	 * 
	 */
	public void decrementToolCount() {
		m_EnableCount--;
		if (m_EnableCount < 0) {
			// Clamped at 0, so extra decrements never need extra increments to re-enable input.
			m_EnableCount = 0;
		}
	}

	/**	End our mouse handling.
	 * 
	 */
	public void endMouseHandling() {
		// Do nothing if not handling mouse events.
		if (m_RendererProvider == null || m_CurrentPanel == null) {
			// m_CurrentPanel is first set by startMouseHandling, so before that there is nothing
			// to detach.
			return;
		}
		// The tool and its listeners are detached before the cursor is restored, so no pending
		// event can change the cursor afterwards.
		m_ListenerPanel.setMeasureTool(null);
		
		if (m_ImageMouseAdapter != null) {
			m_ListenerPanel.removeImageMouseListener( m_ImageMouseAdapter);
		}
		if (m_ImageMouseListener != null) {
			m_ListenerPanel.removeImageMouseMotionListener( m_ImageMouseListener);
		}

		Cursor restoreCursor = m_PrevCursor;
		if (restoreCursor == null) {
			// A default cursor is used when no cursor was ever saved.
			restoreCursor = Cursors.DEFAULT_CURSOR;
		}
		
		if (m_CurrentPanel != null) {
			m_CurrentPanel.setToolTipText(null);
			m_CurrentCursor = restoreCursor;
			_setCursor();
		}
	}

	/**	Allow measure adding new points to the Region. 
	 * 
	 */
	public void incrementToolCount() {
		m_EnableCount++;
	}

	/**
	 * Flag inhibiting measure from responding to any user input events (ROI, Resize, etc)
	 *
	 * @return boolean is freeze
	 */
	@Override
	public boolean isFrozen() {
		return m_IsFrozen;
	}

	/** Flag indicating we are currently moving a Measurement Point. 
	 * 
	 */
	@Override
	public boolean isMoving() {
		return m_MouseMode == MOUSE_MODE_MOVE_POINT;
	}
	
	/**	Note we are being told the mouse is frozen or unfrozen.
	 * 
	 * 	If frozen, we won't take any mouse events.
	 *  If unfrozen, we need to handle any "residual" mouse motions.
	 *  
	 * @param isFrozen
	 */
	public void setFrozen(boolean isFrozen) {
		// If we have no Panel, then nothing to do
		if (m_CurrentPanel == null) {
			return;
		}
		// remember the new freeze state
		m_IsFrozen = isFrozen;

		if (m_IsFrozen) {
			// Only the stored cursor changes here. It reaches the canvas at the next _setCursor
			// call.
			m_CurrentCursor = Cursors.DEFAULT_CURSOR;
		}
		// getLocationOnScreen throws IllegalComponentStateException for a component not on screen,
		// so the replay below needs a showing canvas.
		if( m_CurrentPanel.getImageCanvas().isShowing() == false ) { return; }
		// If we are being unfrozen, execute the current motion event, in case
		// the user moved the mouse somewhere while the tool was frozen.
		
		Point canvasRelativePoint = MouseInfo.getPointerInfo().getLocation();
		// Converts the screen pointer position to canvas coordinates, which are then mapped to
		// image coordinates.
		canvasRelativePoint.x -= m_CurrentPanel.getImageCanvas().getLocationOnScreen().x;
		canvasRelativePoint.y -= m_CurrentPanel.getImageCanvas().getLocationOnScreen().y;
		Point[] coordinates = m_CurrentPanel.getImageCanvas().getImagePointsFromCanvasPoint( canvasRelativePoint.x, canvasRelativePoint.y );
		ImageMouseEvent mouseMotion = new ImageMouseEvent( m_CurrentPanel.getImageCanvas(), 0, 0L, 0, 0, 0, 0, false, coordinates[0].x, coordinates[0].y, coordinates[1].x, coordinates[1].y );
		// A panel being set means startMouseHandling created this listener. While frozen,
		// mouseMoved returns at once, so the replay only acts when unfreezing.
		m_ImageMouseListener.mouseMoved( mouseMotion );

	} //end setFrozen(...

	/**	Called when instructing a Measure Tool to finish measuring
	 * 	a new point.
	 *  
	 */
	public void completePath() {
		// Do nothing if not handling mouse events.
		if (m_CurrentPanel == null) {
			return;
		}

		// if we are frozen, then simply ignore.
		if (m_IsFrozen) {
			return;
		}
		//Let the renderer know a new point will be created in this panel
		m_Model.setCurrentKey(m_RendererProvider.getFocusedImagePanel());

		// Make sure we should be performing any input.
		if( ((m_EnableCount > 0) && (m_CurrentPanel.get5DImage() != null)) && (m_MouseOverObjectType != OBJECT_TYPE_POINT) ) {
			// Close the path by adding the first point again.
			Point4D p = m_Model.getPoint(0);
			// Re-adding point 0 closes the path. Coordinates are rounded to the nearest int, and
			// nothing is added while hovering over a point.
			m_Model.addMeasurementPoint((int) Math.round( p.getX()), (int) Math.round( p.getY()), (int) Math.round( p.getZ()), (int) Math.round( p.getT()));

			// Work around- just dirty them all...
			Iterator<ISingleRendererContainer> allRenderersIterator = m_RendererProvider.getAllRenderers().iterator();
			// Every panel of every renderer is refreshed, since each may draw this model.
			while( allRenderersIterator.hasNext() ) {
				ISingleRendererContainer container = allRenderersIterator.next();
				ViewerImagePanel[] allImagePanels = container.getAllImagePanels().toArray(new ViewerImagePanel[0]);
				for (int i=0; i<allImagePanels.length; i++) {
					allImagePanels[i].refresh(false);
				}
			}
		}		
	} //end completePath()

	/**	Renderer Providers give us a specific Surface (Knitted Panel) to
	 * 	operate on.
	 *  
	 * @param rendererProvider
	 */
	public void setRendererProvider(IImageRendererProvider rendererProvider) {
		m_RendererProvider = rendererProvider;
	}

	/**	Start our mouse handling. If we have event handlers plugged in already,
	 * 	we will fully dismantle them first.
	 */
	public void startMouseHandling() {
		// If this call is not the first, then endMouseHandling();
		endMouseHandling();
		// Get the focused ImagePanel from our RendererProvider
		// and hook ourselves up for Measure Tool Mouse Events.
		m_CurrentPanel = m_RendererProvider.getFocusedImagePanel();
		m_ListenerPanel = m_CurrentPanel;
		// The endMouseHandling call above removes earlier listeners, so repeated starts never
		// stack handlers.
		m_CurrentPanel.setMeasureTool(this);

		// Add handlers.
		m_CurrentPanel.addImageMouseListener( m_ImageMouseAdapter = new ImageMouseAdapter() {
			@Override
			public void mouseEntered(ImageMouseEvent e) {
				// Only the target panel changes. The listeners stay on the panel they were added
				// to.
				m_CurrentPanel = m_RendererProvider.getFocusedImagePanel();
			}
			@Override
			public void mouseExited( ImageMouseEvent e ) {
				Iterator<ISingleRendererContainer> allRenderersIterator = m_RendererProvider.getAllRenderers().iterator();
				while( allRenderersIterator.hasNext() ) {
					ISingleRendererContainer container = allRenderersIterator.next();
					ViewerImagePanel[] allImagePanels = container.getAllImagePanels().toArray(new ViewerImagePanel[0]);
					for (int i=0; i<allImagePanels.length; i++) {
						allImagePanels[i].refresh(false);
					}
				}

				// m_PrevCursor may be null here. _setCursor then falls back to the default cursor.
				m_CurrentCursor = m_PrevCursor;
				_setCursor();
			}
			
			@Override
			public void mousePressed(ImageMouseEvent e) {
				// if we are frozen, then simply ignore.
				if (m_IsFrozen) {
					return;
				}
				//Let the renderer know a point might be being modified in this panel
				m_Model.setCurrentKey(m_RendererProvider.getFocusedImagePanel());
			
				int button = e.getButton();

				// Only the primary button adds or moves points.
				if( button != MouseEvent.BUTTON1 ) { return; }

				// Make sure we should be performing any input.
				if( (m_EnableCount > 0) && (m_CurrentPanel.get5DImage() != null) ) {
					// If the mouse over object is a measurement point, we switch to "move" mode.
					if( m_MouseOverObjectType == OBJECT_TYPE_POINT ) {
						// If there is an OS cursor override, then save away the current cursor and replace with the 'cross hairs' cursor. 
						Cursor cursor = m_CurrentPanel.getCursor();				
						if( cursor != null && cursor != Cursors.CROSSHAIR_CURSOR && cursor != Cursors.MOVE_CURSOR )  {
							// Crosshair and move cursors are never saved, so restoring
							// m_PrevCursor never leaves a tool cursor behind.
							m_PrevCursor = cursor;
						}
						m_CurrentCursor = Cursors.CROSSHAIR_CURSOR;
						_setCursor();
						// In move mode, drags reposition point m_MouseOverObjectIndex instead of
						// adding points.
						m_MouseMode = MOUSE_MODE_MOVE_POINT;
					}
					else {
						int imageX = e.getConstrainedImageX();
						int imageY = e.getConstrainedImageY();
						int zSection = m_CurrentPanel.get5DImage().getCurrentZSection();
						int timePoint = m_CurrentPanel.get5DImage().getCurrentTimePoint();
						// x and y are constrained by the event. z and t come from the image's
						// current section and time point.
						m_Model.addMeasurementPoint(imageX, imageY, zSection, timePoint);

						// Work around- just dirty them all...
						Iterator<ISingleRendererContainer> allRenderersIterator = m_RendererProvider.getAllRenderers().iterator();
						while( allRenderersIterator.hasNext() ) {
							ISingleRendererContainer container = allRenderersIterator.next();
							ViewerImagePanel[] allImagePanels = container.getAllImagePanels().toArray(new ViewerImagePanel[0]);
							for (int i=0; i<allImagePanels.length; i++) {
								allImagePanels[i].refresh(false);
							}
						}
					}					
				}
			} //end mousePressed(...

			@Override
			public void mouseReleased( ImageMouseEvent e ) {
				// if we are frozen, then simply ignore.
				if (m_IsFrozen) {
					return;
				}

				m_Model.setCurrentKey(m_RendererProvider.getFocusedImagePanel());

				if( e.getButton() == MouseEvent.BUTTON1 ) {
					// stop from any mouse move and at least a new drag...
					m_MouseMode = MOUSE_MODE_NORMAL;
					if( m_PointMoved ) {
						// Table data is recalculated once per drag, and only if a point actually
						// moved.
						m_Model.recalculateTableData();
					}
					m_PointMoved = false;
				}
			} //end mouseReleased(...
		}); //end add listener -  mouse adapter
	
		m_CurrentPanel.addImageMouseMotionListener( m_ImageMouseListener = new ImageMouseMotionListener() {
			@Override
			public void mouseDragged( ImageMouseEvent e) {
				// if we are frozen, then simply ignore.
				if (m_IsFrozen) {
					return;
				}
				m_Model.setCurrentKey(m_RendererProvider.getFocusedImagePanel());

				// First make sure we should be performing any input.
				if( (m_EnableCount > 0) && (m_MouseMode == MOUSE_MODE_MOVE_POINT) ) {
					// If we are in move point mode, any new drag point changes the current location of the MOUSE-OVER POINT. 
					m_Model.setPoint(m_MouseOverObjectIndex, e.getConstrainedImageX(), e.getConstrainedImageY(), m_CurrentPanel.get5DImage().getCurrentZSection(), m_CurrentPanel.get5DImage().getCurrentTimePoint());
					m_PointMoved = true;
					// Work around- just dirty them all...
					Iterator<ISingleRendererContainer> allRenderersIterator = m_RendererProvider.getAllRenderers().iterator();
					while( allRenderersIterator.hasNext() ) {
						ISingleRendererContainer container = allRenderersIterator.next();
						ViewerImagePanel[] allImagePanels = container.getAllImagePanels().toArray(new ViewerImagePanel[0]);
						for (int i=0; i<allImagePanels.length; i++) {
							allImagePanels[i].refresh(false);
						}
					}
				}
			}
			
			@Override
			public void mouseMoved( ImageMouseEvent e) {
				// if we are frozen, then simply ignore.
				if (m_IsFrozen) {
					return;
				}
				m_Model.setCurrentKey(m_RendererProvider.getFocusedImagePanel());
				
				// If there is a current image panel, then determine what is
				// associated with the current location of the mouse and highlight that object
				if (m_CurrentPanel.get5DImage() != null) {
					//Determine which object (if any) is currently "moused over"
					long measureTarget = m_Model.determineObjectAtLocation(
										e.getX(),
										e.getY(),
										e.getConstrainedImageX(),
										e.getConstrainedImageY(),
										m_CurrentPanel.get5DImage().getCurrentZSection(), 
										m_CurrentPanel.get5DImage().getCurrentTimePoint(), 
										m_CurrentPanel);
			
					//The objectType is packed into the upper 4 bytes and the object index into the
					//lower 4 bytes of the "long" measureTarget value returned above
					m_MouseOverObjectType = (int) ((measureTarget >> 32) & 0xFFFFFFFFL);
					// Example: type 2 at index 5 arrives as 0x0000000200000005. The int cast keeps
					// the low 32 bits, giving 5.
					m_MouseOverObjectIndex = (int) (measureTarget & 0xFFFFFFFFFFFFFFFFL);
	
					if( m_MouseOverObjectType == OBJECT_TYPE_POINT ) {
						m_CurrentPanel.requestFocus();

						Point4D coords = m_Model.getPoint(m_MouseOverObjectIndex);
						if( m_EnableCount > 0 ) {
							Cursor cursor = m_CurrentPanel.getCursor();				
							if( cursor != null && cursor != Cursors.CROSSHAIR_CURSOR && cursor != Cursors.MOVE_CURSOR ) {
								m_PrevCursor = cursor;
							}
							m_CurrentCursor = Cursors.MOVE_CURSOR;
							_setCursor();
							// Records that a move cursor is showing, so moving onto a line swaps
							// to crosshair only once.
							m_CreatedMoveCursor = true;
						}
						// The displayed index is 1-based, so point 0 shows as "Point:1".
						m_CurrentPanel.setToolTipText( "Point:"+ (m_MouseOverObjectIndex+1) +" (" + ((int)coords.getX()) + "," + ((int)coords.getY()) + ")");
					}
					else if( m_MouseOverObjectType == OBJECT_TYPE_LINE ) {
						if( m_CreatedMoveCursor ) {
							Cursor cursor = m_CurrentPanel.getCursor();				
							if( cursor != null && cursor != Cursors.CROSSHAIR_CURSOR && cursor != Cursors.MOVE_CURSOR  ) {
								m_PrevCursor = cursor;
							}
							m_CurrentCursor = Cursors.CROSSHAIR_CURSOR;
							_setCursor();
							m_CreatedMoveCursor = false;
						}
						m_CurrentPanel.requestFocus();
						MeasureLine line = m_Model.getLine(m_MouseOverObjectIndex);
						// Do not display time data for a 4D image because time values are not valid.
						String timeDataMsg;
						// Time appears in the tooltip only when the model reports valid time
						// values.
						if (m_Model.isImageWithValidTimeValues()) {
							timeDataMsg = " <b>"+ m_DistanceFormatter.format(line.getSpatialDistance()) +" "+m_Model.getSpatialUnitAbbreviation()+"</b>"+
								"<br>Time: <b>"+m_TimeFormatter.format(line.calculateTemporalDistance(m_Model.getTemporalUnits()))+" "+m_Model.getTemporalUnitAbbreviation();
						}
						else {
							timeDataMsg = " <b>"+ m_DistanceFormatter.format(line.getSpatialDistance())+" "+m_Model.getSpatialUnitAbbreviation();
							
						}
						m_CurrentPanel.setToolTipText("<html>Line"+(m_MouseOverObjectIndex+1)+":"+timeDataMsg);
					}
					else if( m_MouseOverObjectType == OBJECT_TYPE_NONE ) {
						// Now, if the mouse over an object, then we might need to restore the cursor.
						Cursor cursor = m_PrevCursor;
						if( cursor == null ) {
							cursor = Cursors.DEFAULT_CURSOR;
						}
						m_CurrentCursor = cursor;
						_setCursor();
					}
					else {
						// If there is a renderer and currently "painting" enabled, then clear target
						if( m_EnableCount > 0 ) {
							m_CurrentPanel.setToolTipText(null);
							Cursor cursor = m_CurrentPanel.getCursor();				
							if( cursor != null && cursor != Cursors.CROSSHAIR_CURSOR && cursor != Cursors.MOVE_CURSOR ) {
								m_PrevCursor = cursor;
							}
							m_CurrentCursor = Cursors.CROSSHAIR_CURSOR;
							_setCursor();
							// If we had created a move cursor, then because no target hit.
							if( m_CreatedMoveCursor ) {
								m_CreatedMoveCursor = false;
							}
						}
						else {
							// Now, if the mouse over an object, then we might need to restore the cursor.
							Cursor cursor = m_PrevCursor;
							if( cursor == null ) {
								cursor = Cursors.DEFAULT_CURSOR;
							}
							m_CurrentCursor = cursor;
							_setCursor();
						}						
					}
				}
				else {
					m_CurrentPanel.setToolTipText( null );
					Cursor cursor = m_PrevCursor;
					if( cursor == null ) {
						cursor = Cursors.DEFAULT_CURSOR;
					}
					m_CurrentCursor = cursor;
					_setCursor();
				}				
			} //end mouseMoved(...
		}); //end add listener - mouse motion adapter
	} //end startMouseHandling(...

	/** Use cursor computed in mousing events
	 * 
	 */
	private void _setCursor() {
		Container component = m_CurrentPanel.getImageCanvas();
		Cursor setCursor = m_CurrentCursor != null ? m_CurrentCursor : Cursors.DEFAULT_CURSOR;
		// The cursor is set on the canvas and every ancestor, so the whole chain shows the same
		// cursor.
		while( component != null ) {
			component.setCursor( setCursor );
			component = component.getParent();
		}
	} //end _setCursor()

	/**
	 * 
	 * @param model
	 * @param rendererProvider
	 */
	private void _init(MeasureModel model, IImageRendererProvider rendererProvider )
	{
		m_Model = model;
		m_RendererProvider = rendererProvider;
		m_EnableCount = 0;
		// Distances show 4 decimals and times 2. For example, 1.5 formats as "1.5000" and "1.50".
		m_DistanceFormatter = new DecimalFormat("0.0000");
		m_TimeFormatter = new DecimalFormat("0.00");
		m_MouseMode = MOUSE_MODE_NORMAL;
		m_PointMoved = false;
		m_CreatedMoveCursor = false;
	} //end _init()
	
} //end class
