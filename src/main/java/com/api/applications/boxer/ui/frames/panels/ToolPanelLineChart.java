package com.api.applications.boxer.ui.frames.panels;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.events.OthMainFrameRequestListener;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.charting.model.DefaultChartModel;
import com.api.framework.charting.types.linechart.LineChart;
import com.api.framework.geometry.Point4D;
import com.api.framework.util.Debug;
import com.api.icsconnector.hardware.ICScanner;
import com.api.image.FiveDImage;
import com.api.image.formats.CompositeImage;
import com.api.iwl.util.GuiUtil;
import com.api.scripting.impl_p.JyImageStackImage;
import com.api.tools.lineprofile.LineChartModel;
import com.api.tools.measure.DefaultMeasureMouseHandler;
import com.api.tools.measure.MeasureModel;
import com.api.tools.measure.MeasurementsExporter;
import com.api.ui.renderers.ToolOverlayRendererBase;
import com.api.ui.renderers.ToolOverlayRendererLineChart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

public class ToolPanelLineChart extends ToolPanelBase implements PropertyChangeListener, OthMainFrameRequestListener
{
	////////////////////////////////////////////////////////////////////////////////
	// private members 
	////////////////////////////////////////////////////////////////////////////////
	private final LineChart m_Chart;
	private _ToolToolBarLineChart m_LineChartToolBar;

	////////////////////////////////////////////////////////////////////////////////
	// constructor 
	////////////////////////////////////////////////////////////////////////////////
	public ToolPanelLineChart()
	{
		// frame customizations 
		super(new LineChartModel()); 
	    setPreferredSize(new Dimension(600, 400)); 

	    // table model init 
        m_MeasModel.setMeasureMethod(0);
        
	    // Every table change recomputes the profile from the current points.
	    m_MeasModel.addTableModelListener(
			new TableModelListener()
			{
				public void tableChanged(TableModelEvent ev)
				{
					refreshProfileData(); 
				}
			});

	    // mouse 
	    m_MouseHandler = new DefaultMeasureMouseHandler(m_MeasModel, null);
	    
        //units, line width and colors 
        m_MeasModel.setSpatialUnits(2);
        // Width 1 gives halfWidth 0: a single centre line and no division.
        m_MeasModel.setLineWidth_pix(1);
        m_LineColor = Color.YELLOW.darker();
        m_CrosshairColor = Color.YELLOW.darker(); 
        m_LabelColor = Color.YELLOW.darker(); 
        
        // chart 
		m_Chart = new LineChart(new DefaultChartModel());
		m_Chart.getTrendLine().setShowingTrendLines(false);
		m_Chart.setDrawingSymbols(false); 
		
		// series labels
		String[] labels = new String[16]; 
		// Sixteen empty labels, one per series slot; series are told apart by colour instead.
		Arrays.fill(labels, ""); 
		m_Chart.setSeriesLabels(labels);
		
		// additional labels 
		m_Chart.setDefaultDomainLabel(""); 
		m_Chart.setTitle("               "); 
		m_Chart.setRangeAxisLabel("Intensity (counts)"); 
		m_Chart.setDomainAxisLabel("Position Between Points (pixels)");
		
		// _layout
		JPanel tableJPanel;
		
		tableJPanel = new JPanel(); 
		this.add(tableJPanel, BorderLayout.CENTER);
		tableJPanel.setLayout(new BorderLayout()); 
		tableJPanel.setBorder(new EmptyBorder(3,3,3,3)); 
		
		JPanel chartPanelDummy = new JPanel(); 
		chartPanelDummy.setLayout(new BorderLayout()); 
		chartPanelDummy.setBorder(GuiUtil.loweredbevelBorder); 
		
		tableJPanel.add(chartPanelDummy, BorderLayout.CENTER); 
		chartPanelDummy.add(m_Chart, BorderLayout.CENTER);
		
		// toolbar 
		m_LineChartToolBar = new _ToolToolBarLineChart();
		tableJPanel.add(m_LineChartToolBar, BorderLayout.NORTH); 
	    
		//make sure keys work
		_addKeyListener(false);  
		
		//register for OthMainFrameRequestEvent
		EventNotifier.addOthMainFrameRequestEventListener(this);
		
		//finished
		Debug.info(this, "Finished creating InternalFrame " + this.getClass().getName()); 
	}

	////////////////////////////////////////////////////////////////////////////////
	// open / close 
	////////////////////////////////////////////////////////////////////////////////
    public void open()
    {
    	this.open(ToolOverlayRendererLineChart.class); 
    }
    public void close() 
    {
   		// Measurements are cleared before the overlay is removed, so reopening starts with no
   		// points.
   		if (m_MeasModel != null)
    	{
   			m_MeasModel.clear(); 
    	}

    	close(ToolOverlayRendererLineChart.class); 
    }
     
    ////////////////////////////////////////////////////////////////////////////////
 	// protected / private methods 
 	////////////////////////////////////////////////////////////////////////////////
    protected ToolOverlayRendererBase _newOverlayRenderer(ViewerImagePanel vip, MeasureModel measModel)
	{
		return new ToolOverlayRendererLineChart(vip, measModel); 
	}
    protected void _refreshToolbar()
    {
    	m_LineChartToolBar.refresh(ToolOverlayRendererLineChart.class); 
    }
    
	protected void _reconnect()
	{
		// Nothing is redone while the image panel is unchanged.
		if (m_LastImagePanel == _getImagePanel())
			return; 
		m_LastImagePanel = _getImagePanel(); 
		
		// Mouse handling stays stopped while the model is rekeyed and reset, and restarts only
		// after the new renderer provider is set.
		m_MouseHandler.endMouseHandling();

		// table 
		m_MeasModel.setCurrentKey(_getImagePanel());
		m_MeasModel.reset(m_RendererProvider);  

		// turn off overlays on previously connected panels
	   	for (ViewerImagePanel vip : m_LastPanels)
		{
			// Overlays of the previous connection are removed before m_LastPanels is cleared and
			// refilled below.
			_turnOffAllOverlays(vip); 
		}
		
		// add renderer to new providers
		m_MouseHandler.setRendererProvider(m_RendererProvider);
	
		//update display
	    m_MeasModel.recalculateTableData();
		m_Chart.validate(); 
		
		m_MouseHandler.startMouseHandling();
	    m_LastPanels.clear(); 
		if (m_RendererProvider != null)
		{
			ViewerImagePanel vip = m_RendererProvider.getFocusedImagePanel();  
			
			if (vip != null)
			{
				// The overlay goes on the provider's focused panel, but the panel kept for later
				// cleanup comes from the focused renderer.
				_turnOnOverlay(vip, ToolOverlayRendererLineChart.class); 
			}
			vip = m_RendererProvider.getFocusedRenderer().getFocusedImagePanel(); 
			if (vip != null)
			{
				m_LastPanels.add(vip); 
			}
		}
		
	    //update the toolbar
		m_LineChartToolBar.refresh(); 
	}
	/**
	 * Returns [channel][row][point]. Row 0 is intensity summed over the 2*halfWidth+1 parallel
	 * lines, divided by that line count when width_pixels exceeds 1. Rows 1 and 2 are the rounded x and y of
	 * the centre line. Returns null for null or empty input, when fewer images are read than
	 * size() reports, or when the first image has no rows.
	 */
	protected float[][][] _getLineProfilesFromImage(Collection<FiveDImage> imageChannelsList, Point4D startPoint, Point4D endPoint, int width_pixels)
	{	
		//print errors on invalid input
		if (imageChannelsList == null)
		{
			Debug.info(String.format("Unable to generate line profiles. 5D image is null.")); 
			return null; 
		}
		int numC = imageChannelsList.size();
		//at least one channel
		if (numC < 1)
		{
			Debug.info(String.format("Unable to generate line profiles. Invalid number of channels %d", numC)); 
			return null; 
		}
		int xDim = 0, yDim = 0, iC = 0;
		boolean flipY=false; 
		
		//store the raw data of the individual channels in an array
		float[][][] chData = new float[numC][][]; 
		for(Iterator<FiveDImage> it = imageChannelsList.iterator(); it.hasNext() ;)
		{
			FiveDImage img = it.next();
			chData[iC] = JyImageStackImage.getRawData(img);
			
			//store reference values
			if(iC == 0)
			{
				xDim = img.getImageWidth();
				yDim = img.getImageHeight();
				flipY = img.isImageInvertedAlongY(); 
			}
				
			//increment channel index
			iC++; 
		}

		//make sure data is valid
		if(iC != numC || yDim < 1)
		{
			Debug.info(String.format("Logic error. Invalid loop through image channels %d/%d while generating line profiles. Returning null...", iC, imageChannelsList.size())); 
			return null; 
		}
		
		//clip start/end points based on the width and dimensions
		int halfWidth = width_pixels/2; 
		double x0 = startPoint.getX(); 
		double y0 = startPoint.getY(); 
		double x1 = endPoint.getX(); 
		double y1 = endPoint.getY(); 
		
		// Both ends are clamped to [width_pixels, dim - width_pixels]. The margin is the full
		// width, not half, so every offset line stays inside the image: for xDim 512 and width 5,
		// x stays in [5, 507].
		if(x0 < width_pixels) x0 = width_pixels;
		if(y0 < width_pixels) y0 = width_pixels;
		if(x1 < width_pixels) x1 = width_pixels;
		if(y1 < width_pixels) y1 = width_pixels;
		
		if(x0 > xDim - width_pixels) x0 = (xDim - width_pixels); 
		if(y0 > yDim - width_pixels) y0 = (yDim - width_pixels);
		if(x1 > xDim - width_pixels) x1 = (xDim - width_pixels); 
		if(y1 > yDim - width_pixels) y1 = (yDim - width_pixels);
		
		//sort based on the largest difference between (x0,x1) or (y0,y1)
		boolean swap = false; 
		// A mostly horizontal line starts at the smaller x, a mostly vertical one at the larger y,
		// so the profile direction does not depend on which point was placed first.
		if (Math.abs(x0 - x1) > Math.abs(y0 - y1)) 
		{
			if (x0 > x1)
				swap = true; 
		} 
		else
		{
			if (y0 < y1)
				swap = true; 
		}
		if(swap)
		{
			double temp = x0; 
			x0 = x1; 
			x1 = temp; 
			
			temp = y0; 
			y0 = y1; 
			y1 = temp; 
		}

		//get the parameters describing the line crossing the centroid
		double rx = x1 - x0;
		double ry = y1 - y0; 
		// Samples are one pixel apart and the length is truncated: (0,0) to (3,4) has length 5,
		// giving 5 samples at distances 0 to 4, so the far end itself is not sampled.
		int npts = (int)Math.sqrt(rx*rx + ry*ry); 
		double alpha = Math.atan2(ry, rx); 
		double cosalpha = Math.cos(alpha); 
		double sinalpha = Math.sin(alpha); 
		
		//per channel: intensity profile and x, y of the centre line points
		float[][][] chICData = new float[numC][3][npts]; 
		for(int iCh = 0; iCh < chData.length; iCh++)
		{
			//zero out the profiles
			for (int i=0; i<npts; i++)
			{
				chICData[iCh][0][i] = 0; 
			}
			for(int iOffset = -halfWidth; iOffset <= halfWidth; iOffset++)
			{
				//add contributions for the parallel lines
				double xx = x0 + (-sinalpha)*iOffset;
				double yy = y0 + cosalpha*iOffset;
				for(int iPt = 0; iPt < npts; iPt++)
				{
					//pixel coordinates
					int i = (int) (xx + 0.5); 
					int j = (int) (yy + 0.5);
					
					int jj;
					// Only the sampled row is mirrored; rows 1 and 2 keep the unmirrored j.
					if(flipY)
						jj = yDim - j; //for images with inverted y 
					else
						jj = j;
					
					//intensity
					chICData[iCh][0][iPt] += chData[iCh][i][jj]; 
					
					//x,y values of centroids
					if(iOffset==0)
					{
						// Only the centre line (offset 0) records coordinates.
						chICData[iCh][1][iPt] = i;
						chICData[iCh][2][iPt] = j; 
					}
					
					//next point
					xx += cosalpha; 
					yy += sinalpha; 
				}
			}
			
			//as far as the intensities, turn the sum to an average
			if (width_pixels > 1)
			{
				for (int i=0; i<npts; i++)
				{
					chICData[iCh][0][i] /= (float) (2*halfWidth+1); 
				}
			}
		}
	
		return chICData;					
	}

	public void refreshProfileData()
	{
		//grab the latest line profiles 
		int numPoints = m_MeasModel.getNumberPoints();
		
		// A profile needs a complete pair of points. With an odd count or fewer than two, saving
		// is disabled and the chart keeps its previous data.
		if ((numPoints < 2) || (numPoints % 2 != 0))
		{
			m_LineChartToolBar.enableSave(false);
			return; 
		}
			
		//enable saving
		m_LineChartToolBar.enableSave(true);
		
		//first get the end points
		Point4D startPoint =  m_MeasModel.getPoint(numPoints-2); 
		Point4D endPoint =  m_MeasModel.getPoint(numPoints-1); 
		
		//get the 5D image in the form of a collection of channel images
		Collection<FiveDImage> imageList = null;
		// A composite image gives one image per channel; any other image is treated as a single
		// channel.
		if( m_MeasModel.get5DImage() instanceof CompositeImage )
		{
			imageList = ((com.api.image.formats.CompositeImage)m_MeasModel.get5DImage()).getImages(); 
		}
		else
		{
			ArrayList<FiveDImage> tmpList = new ArrayList<FiveDImage>();
			tmpList.add(m_MeasModel.get5DImage());
			imageList = tmpList; 
		}
		
		//get the profiles
		float[][][] chICData = _getLineProfilesFromImage(imageList, startPoint, endPoint, m_LineWidth_pix);
		
		//set the data for the chart data model and refresh the view
		m_Chart.getChartModel().setLineProfiles(chICData);
		m_Chart.getChartModel().setLineWidth(m_LineWidth_pix);// row width 
		// Spacing comes from the shared scanner camera, not the image: pixel size times binning,
		// e.g. 6.5 um with binning 2 gives 13 um per point.
		double camPixSize = com.api.icsconnector.hardware.ICScanner.getSharedInstance().getCamera().getPixelSizeX_um()*com.api.icsconnector.hardware.ICScanner.getSharedInstance().getCamera().getBinning();
		m_Chart.getChartModel().setDataSpacing(camPixSize);
		int n = chICData[0][0].length; //number of data points 
		// Domain labels are the plain indices 0..n-1, set only when there is more than one point.
		if (n > 1)
		{
			String[] domain_labels = new String[n];
			for(int i=0; i<domain_labels.length; ++i)
			{
				domain_labels[i] = String.format("%d", i); 
			}
			m_Chart.setDomainLabels(domain_labels);
		}

		for(int i=0; i<imageList.size(); ++i)
		{
			// Series i is coloured by the wavelength of channel i, so series order must follow the
			// order of imageList.
			java.awt.Color color = com.api.image.FiveDImage.wavelength2RGB(m_MeasModel.get5DImage().getChannelWavelength(i));
		    m_Chart.setSeriesColor(i, color); 
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////////
	// event callbacks
	////////////////////////////////////////////////////////////////////////////////////	
	public void evtOthMainFrameRequest(OthMainFrameRequestEvent e)
    {
	    // Reacts only to requests with this id that concern this panel's own renderer provider.
	    // Clearing m_LastImagePanel defeats the early return in _reconnect and forces a full
	    // reconnect.
	    if ( (e.getId() == OthMainFrameRequestEvent.TOOL_LINECHART_NEW_IMAGE) &&  
    		 m_RendererProvider != null &&
    		 (e.getValue0() == m_RendererProvider)
	       ) 
        {
	    	m_LastImagePanel = null; 
	    	_reconnect(); 
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // inner class
    ////////////////////////////////////////////////////////////////////////////////
    private class _ToolToolBarLineChart extends ToolPanelBase._ToolToolBarBase
    {
    	public _ToolToolBarLineChart()
    	{
    		super(ToolPanelLineChart.this, ToolOverlayRendererLineChart.class); 
    		
			_buildToolBar(false, true); 
			_addListeners(); 
    	}
    	public void refresh()
    	{
    		super.refresh(ToolOverlayRendererLineChart.class); 
    		// Listening is switched on only after the base refresh has run.
    		this.m_IsListening = true; 
    	}
    	protected void _exportToFile(File f)
    	{
    		MeasurementsExporter.exportLineProfileToSpecifiedCSVFile(f, m_MeasModel, m_Chart.getChartModel());
    	}
    }

}
