package com.api.applications.boxer.ui.imageviewers;

import com.api.applications.boxer.data.imagestack.Image;
import com.api.applications.boxer.data.imagestack.ImageComparator;
import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.TimePoint;
import com.api.applications.boxer.data.protocoldesign.TimeSchedule;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthMainFrameRequestEvent;
import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.datareview.models.StatusBarModel;
import com.api.applications.boxer.ui.dialogs.DisplayScalingDialog;
import com.api.applications.boxer.ui.frames.BoxerAppWindow;
import com.api.framework.util.Debug;
import com.api.image.FiveDImage;
import com.api.image.ImageUtil;
import com.api.image.exception.FailedToAllocateMemoryException;
import com.api.image.formats.CompositeImage;
import com.api.image.formats.TiffImage;
import com.api.image.formats.attributes.FiveDImageCompositeAttributes;
import com.api.image.formats.codecs.IDecoder;
import com.api.image.formats.tiff.IFDEntry;
import com.api.iwl.util.PerfUtil;
import com.api.tools.displayscaling.ColorDisplayScalingModel;
import com.api.tools.displayscaling.DisplayScalingModel;

import java.awt.Color;
import java.awt.image.RasterFormatException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This ImagePanel displays color images.
 */
public class ColorViewerImagePanel extends ViewerImagePanel implements PropertyChangeListener {
	
	// =============================================================================================================
	// Instance variables
	
    /** Previous image stack used in the view/panel 
     */
    private ImageStack m_LastImageStack = null;
    
    
	// =============================================================================================================
	// Main class
		
    /** Creates a new instance of ColorViewerImagePanel.
     * This ImagePanel is used within a DataReview window and needs
     * its data review model and display scaling model.
     */
    public ColorViewerImagePanel(BoxerAppWindow parentFrame, IDataReviewViewerModel drvm, DisplayScalingModel displayScalingModel, StatusBarModel statusBoxModel) throws IllegalArgumentException, RasterFormatException, FailedToAllocateMemoryException {
        super(parentFrame, drvm, displayScalingModel, statusBoxModel, 1200, 1200);
        setScaleToFit(true);
        // listen to the data review model so the image is reloaded when the selection changes
    	drvm.addPropertyChangeListener(this);
    	setName("ColorPanel");
    }
    /** Creates a new instance of ColorViewerImagePanel.
     * This ImagePanel is used within a DataReview window and needs
     * its data review model; the default display scaling model is used.
     */
    public ColorViewerImagePanel(BoxerAppWindow parentFrame, IDataReviewViewerModel drvm) throws IllegalArgumentException, RasterFormatException, FailedToAllocateMemoryException {
        super(parentFrame, drvm, null, null, 1200, 1200);
        setScaleToFit(true);
        // listen to the data review model so the image is reloaded when the selection changes
    	drvm.addPropertyChangeListener(this);
    	setName("ColorPanel");
    }

    
	// =============================================================================================================
	// Instance methods
	
    /** Create the DisplayScalingDialog and attach it to this panel.
     */
    @Override
    protected void _createVisualsDialog(DisplayScalingModel displayScalingModel) {
        m_VisualsDialog = new DisplayScalingDialog(m_MainFrame, true, displayScalingModel, false);
        m_VisualsDialog.attachTo(ColorViewerImagePanel.this);
    }
    
    /** Release related resources and stop listening to the data review model.
     */
    @Override
    public void release() {
    	// The model may already be gone, so the listener is removed only when it is still there.
    	if (this.getDataReviewModel() != null)
    		this.getDataReviewModel().removePropertyChangeListener(this);
        super.release();
    }
    
	/** Assign the display scaling model.  If null then it uses the default one defined for color images
	 */
	@Override
	protected void _assignDisplayScalingModel(DisplayScalingModel displayScalingModel) {
	   	// Without a supplied model, a color model is created so blended and per-channel modes are
	   	// available.
	   	if (displayScalingModel == null) {
			// by default assign a color display scaling model
		   	m_DisplayScalingModel = new ColorDisplayScalingModel("ViewerImagePanelDisplayScalingModel", true);
	   	} else {
	   		m_DisplayScalingModel = displayScalingModel;
	   	}
	}    


    // ============================================================================================
    // Implementation of the PropertyChangeListener interface    

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		boolean wavesHaveChanged = false;
		
		// remember the enabled channels before the image is reloaded
		boolean[] enabledChannels = null;
		if (getDisplayScalingModel() != null) {
			if (getDisplayScalingModel().get5DImage() != null) {
				// Null when no image has been shown yet, in which case the enabled channels are
				// not restored after the reload.
				enabledChannels = getDisplayScalingModel().get5DImage().getChannelEnabledArray();
			}			
		}
		
		if (evt.getPropertyName().equals("DataReview.iwfctz_change") || evt.getPropertyName().equals("DataReview.image_stack_change")) {
			// This must run before m_LastImageStack is replaced on the next line, since it
			// compares the old stack with the new one. Other events leave wavesHaveChanged false.
			wavesHaveChanged = _wvsChanged(m_LastImageStack, getDataReviewModel().getDRImageStack());		
            m_LastImageStack = getDataReviewModel().getDRImageStack();            
		}
		
		if (evt.getPropertyName().equals("DataReview.t_change") || evt.getPropertyName().equals("DataReview.z_change") ||
				evt.getPropertyName().equals("DataReview.f_change") || evt.getPropertyName().equals("DataReview.wellid_change") ||
				evt.getPropertyName().equals("DataReview.iwfctz_change") || evt.getPropertyName().equals("DataReview.image_stack_change")) {
			// reset to blended mode and default colors when the wavelengths have changed
			if (wavesHaveChanged && getDisplayScalingModel() instanceof ColorDisplayScalingModel) {
				((ColorDisplayScalingModel)getDisplayScalingModel()).setMode(ColorDisplayScalingModel.MODE.BLENDED_MODE);
				((ColorDisplayScalingModel)getDisplayScalingModel()).setResetColors(true);
			}			
            // reload the image and set it, updating canvas when done
			_loadImage(true, wavesHaveChanged);
			
			// this code is in case this is a time point and the waves that won't be used
			// will be disabled
			if (enabledChannels != null) {
				if (evt.getPropertyName().equals("DataReview.t_change") || evt.getPropertyName().equals("DataReview.z_change") ||	evt.getPropertyName().equals("DataReview.f_change") || evt.getPropertyName().equals("DataReview.wellid_change")) {	
					// The protocol and plate map are assumed to be present once a stack is loaded.
					TimeSchedule ts = getDataReviewModel().getDRImageStack().getProtocol().getPlateMap().getTimeSchedule();
					if (ts != null) {
						if (ts.isEnabled()) {
							int currentTimeIndex = getDataReviewModel().getDRTimeIndex();
							TimePoint t = null;
							TimePoint [] times = null;
							if (ts.getTimes() != null) {
								times = ts.getTimes().getTimePoints();
								if (times != null) {
									// An out-of-range time index skips the filtering, so the saved
									// selection is applied as is.
									if (currentTimeIndex >= 0 && currentTimeIndex < times.length) {
										t = times[currentTimeIndex];
										if (t != null) {
											Boolean [] flags = t.findEnabledWavesForTimePoint(ts.getWaves());
											// A schedule with no waves (null flags) keeps the
											// selection as it is.
											boolean enabledChannelsExists = flags == null;
											for (int i=0;flags != null && i<flags.length;i++) {
												// flags must have no more entries than
												// enabledChannels and no null entries, since each
												// one is unboxed. A channel stays on only if it was
												// on before and the time point acquires it.
												enabledChannels[i] &= flags[i];
												enabledChannelsExists |= enabledChannels[i];
											}
											if (!enabledChannelsExists) {
												// If the time point leaves no channel on, the first
												// enabled channel of the reloaded image is turned
												// back on so something is still drawn.
												int firstEnabledChannel = getDisplayScalingModel().get5DImage().getFirstEnabledChannel();
												enabledChannels[firstEnabledChannel] = true;
											}
										}
									}
								}
							}
						}
					}
					// This also runs when there is no time schedule, it is disabled, the time
					// index is out of range or the schedule has no waves. In those cases the
					// selection saved before the reload is put back unchanged on the newly loaded
					// image.
					getDisplayScalingModel().get5DImage().setChannelsEnabled(enabledChannels);
				}
			}
 
		}
	}
    
    /** Returns true if the wavelengths of the previous image stack's protocol differ from
     * the wavelengths of the new image stack's protocol
     */
    private boolean _wvsChanged(ImageStack previousImageStack, ImageStack newImageStack) {
    	boolean wavelengthsHaveChanged = false;
	    // find if anything is different		
		if ((previousImageStack == null && newImageStack != null) || (previousImageStack != null && newImageStack == null)) {
			wavelengthsHaveChanged = true;
		} else
		if (previousImageStack != null && newImageStack != null) {
			AcquisitionProtocol previousProtocol = previousImageStack.getProtocol();
		    AcquisitionProtocol newProtocol = getDataReviewModel().getDRImageStack().getProtocol();
		    if ((previousProtocol == null && newProtocol != null) || (previousProtocol != null && newProtocol == null)) {
		    	wavelengthsHaveChanged = true;
		    } else
		    if (previousProtocol != null && newProtocol != null) {
			    List<Wavelength> previousWaves = previousProtocol.getWavelengths();
			    List<Wavelength> newWaves = newProtocol.getWavelengths();
			    if ((previousWaves == null && newWaves != null) || (previousWaves != null && newWaves == null)) {
			    	wavelengthsHaveChanged = true;
			    } else
			    if (previousWaves != null && newWaves != null) {
				    // A different number of wavelengths always counts as a change.
				    if (previousWaves.size() == newWaves.size()) {
				    	for (int i=0;i<previousWaves.size();i++) {
				    		Wavelength previousWave = previousWaves.get(i);
				    		Wavelength newWave = newWaves.get(i);
				    		// Wavelengths are compared position by position on excitation and
				    		// emission filter names only. The same filters in a different order
				    		// count as a change.
				    		if (!previousWave.getExFilterName().equals(newWave.getExFilterName()) ||
				    				!previousWave.getEmFilterName().equals(newWave.getEmFilterName())) {
				    			wavelengthsHaveChanged = true;
				    			break;
				    		}
				    	}
				    } else {
				    	wavelengthsHaveChanged = true;
				    }			    	
			    }
			}
		}    	
		return wavelengthsHaveChanged;
    }
    
    /** Retrieve the current image to view. Optionally sets the image in the image canvas
     * and updates the image canvas.
     * A separate method and not the PropertyChange()
     * listener to better factor the code and to allow client classes to initially load a
     * ColorImagePanel and then assign the associated DataReviewModel to updated the image.
     */
    protected void _loadImage(boolean setImageAndUpdateCanvas, boolean wavesHaveChanged) {
		// Get a reference to the image stack      
 	    ImageStack imageStack = getDataReviewModel().getDRImageStack();
		int fieldIndex = getDataReviewModel().getDRFieldIndex();
		int zIndex = getDataReviewModel().getDRZIndex();
		int timeIndex = getDataReviewModel().getDRTimeIndex();
		String wellBaseLabel = getDataReviewModel().getDRWellId();
		
		// With no image stack, drawing and overlays are switched off and the panel is marked not
		// ready.
		if (imageStack != null) { 
			Image img[] = null;
			// Performance meter      
			PerfUtil.PerfMark perfMark = PerfUtil.getMark(this);
			// find the images of the current well and field
		    img = imageStack.findImagesByWellAndField(wellBaseLabel, fieldIndex);
			if (img != null) {
				perfMark.mark("found by well/field, n=" + img.length);
			}
		    // sort images by wavelength index
			if (img != null) {
				Arrays.sort(img, new ImageComparator());
			}
		    perfMark.mark("sorted");
			FiveDImage fileImage = null;
			boolean dataLoaded = false;
		    try {
				// a CompositeImage combines the images of the channels
				CompositeImage composite = new CompositeImage(zIndex, timeIndex);
				// images may be different sizes
				composite.setSupportingUnequalImageSizes(true);
				// the width is determined dynamically
				composite.setImageWidth(-1);
				composite.setUseDynamicImageSize(true);
				// The height comes from the stack while the width is sized per image, since
				// unequal image sizes are allowed.
				composite.setImageHeight(imageStack.findRegularImageHeight());
				// use memory to "save" time
				composite.initializeDecoder(IDecoder.DECODER_TYPE.MEMORY_DECODER, null);
				// The well, field, time and Z labels come from the first image after sorting.
				if (img != null && img.length > 0) {
					composite.addUserData("Well", img[0].getWellLabel());
					composite.addUserData("Field", img[0].getFieldIndex());
					composite.addUserData("Time Index", img[0].getTimeIndex());
					composite.addUserData("Time", img[0].getTimestamp_sec());
					composite.addUserData("Z Index", img[0].getZIndex());
				}
				if (img != null && img.length > 0) {
					// These are the intensities across all Z sections for the current time, keyed
					// by channel index.
					Map<Integer, Double[]> inten_map_of_all_z_secs = imageStack.getMinMaxIntenAllZs(timeIndex);
					// add the min/mean/max intensities
					for (Map.Entry<Integer, Double[]> inten_entry : inten_map_of_all_z_secs.entrySet()) {
						int channelIndex = inten_entry.getKey();
						Double inten[] = inten_entry.getValue(); 

						// each entry has 3 numbers: min, max and mean for the key, i.e.
						// inten[0] = min, inten[1] = max, inten[2] = mean
						composite.setChannelAllZsMaxInten(channelIndex, inten[1].floatValue());
						composite.setChannelAllZsMinInten(channelIndex, inten[0].floatValue());
						composite.setChannelAllZsMeanInten(channelIndex, inten[2].floatValue());
					}
				}
				List<Wavelength> wavelengths = imageStack.getProtocol().getWavelengths();
			    // a list to track which waves are actually added
			    List<Integer> wavesAdded = new ArrayList<Integer>();
			    if (img != null && img.length > 0) {
					// check each channel to determine the consistency
					ImageStack.ChannelConsistency consistency = imageStack.hasConsistentChannels();
					imageStack.findLargestMidZOfAllWavelengths();
 					// inform the user that the image will be blended
					if (consistency == ImageStack.ChannelConsistency.INCONSISTENT) {
						// inform the user         
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
														              "Inconsistent Z-Stack Channels",
														              "The color image will blend channels at mid-Z");
					} else if (consistency == ImageStack.ChannelConsistency.MIXED_CONSISTENT) {
						// inform the user         
						EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.EX_STATUS_MESSAGE_REQUEST,
															          "Mixed 2D/3D Channels",
															          "The color image will blend the 2D image at all Z");
					}
				 	// An image is kept only if its time matches timeIndex (or timeIndex is -1) and
				 	// it passes its consistency rule. INCONSISTENT keeps a channel's single Z step
				 	// or its mid step, numZ/2, so 7 steps keep index 3 and 6 steps keep index 3.
				 	// MIXED_CONSISTENT keeps every 2D image and only 3D images at zIndex.
				 	// CONSISTENT keeps only zIndex. A zIndex of -1 lifts every Z rule. The lookup
				 	// into wavelengths needs waveIndex to be a valid index there, otherwise it
				 	// throws into the catch below.
				 	for (int i=0;i<img.length;i++) {
                     	int waveIndex = img[i].getWaveIndex();
                     	int zIndexOfImage = img[i].getZIndex();
                     	int timeIndexOfImage = img[i].getTimeIndex();
                     	// inconsistent channels are blended at their mid-Z, mixed 2D/3D channels show the
                     	// 2D image at all Z, consistent channels use the current Z
                        if (((consistency != ImageStack.ChannelConsistency.INCONSISTENT) || (zIndex == -1) || 
	                           ((wavelengths.get(img[i].getWaveIndex()).getNumZ_steps(true) <= 1) || (zIndexOfImage == (wavelengths.get(img[i].getWaveIndex()).getNumZ_steps(true) / 2)))) &&
	                            ((consistency != ImageStack.ChannelConsistency.MIXED_CONSISTENT) || (zIndex == -1) || 
	                            ((wavelengths.get(img[i].getWaveIndex()).getNumZ_steps(true)) <= 1) || (zIndexOfImage == zIndex)) &&        
	                            ((consistency != ImageStack.ChannelConsistency.CONSISTENT) || (zIndex == -1) || (zIndexOfImage == zIndex)) &&
	                            ((timeIndex == -1) || (timeIndexOfImage == timeIndex))) {
	                     	
                      		EventNotifier.notifyOthMainFrameRequestListeners(
											            OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "Loading " + img[i].getFilename(), true);                     			                     		
	                        // The requested zIndex is passed here, not zIndexOfImage, so a mid-Z
	                        // or 2D image is filed under the section being displayed.
	                        FiveDImageCompositeAttributes attributes =  new FiveDImageCompositeAttributes(null, waveIndex, zIndex, timeIndexOfImage);  
	                        // add the image to the composite image                     		
      						fileImage = composite.addImage(img[i].getPath(), attributes, true);

                     		if (fileImage != null) {
	       						Debug.debug("composite image's current z = " + composite.getCurrentZSection() + " | file = " + fileImage.getFullFilename());	

	       						// Each added image overwrites the composite's X, Y and Z pixel
	       						// sizes (axes 0, 1 and 2), so the last image added decides them.
	       						composite.setPixelDimension_um(2, imageStack.findZPixSizeByChannelIndex(waveIndex));
	       						
								// use the XY resolution tags (282 = XResolution, 283 = YResolution) for the pixel sizes in um
								IFDEntry xflabel = ((TiffImage) fileImage).findTag(282, ((TiffImage) fileImage).getTiffFrame(0, 0, 0).getIFDArray());
								IFDEntry yflabel = ((TiffImage) fileImage).findTag(283, ((TiffImage) fileImage).getTiffFrame(0, 0, 0).getIFDArray());

	       						float pixelSizeX_um_float = 1.0f;
	       						float pixelSizeY_um_float = 1.0f;
	       						if (xflabel != null) {
			                   		if (xflabel.getRationalNumeratorValue() > 0) {
			                   			// The pixel size is 10000 divided by the tag's numerator,
			                   			// so a numerator of 20000 gives 0.5 um. A missing tag or a
			                   			// numerator of zero or less keeps the 1.0 default.
			                   			pixelSizeX_um_float = 10000 / (float) xflabel.getRationalNumeratorValue();
			                   		}
			                   	}
			                   	if (yflabel != null) {                   		
			                   		if (yflabel.getRationalNumeratorValue() > 0) {
			                   			pixelSizeY_um_float = 10000 / (float) yflabel.getRationalNumeratorValue();
			                   		}
			                   	}
								composite.setPixelDimension_um(0, pixelSizeX_um_float);
								composite.setPixelDimension_um(1, pixelSizeY_um_float);
                     		
	                    	 	// translate that wavelength to an RGB composite color that will 
								// represent the color of that channel if the channel exists
								String wavelength_label = imageStack.findWavelengthLabelByWavelengthIndex(waveIndex); 
								composite.setChannelLabel(waveIndex, wavelength_label);
								int waveLengthSettings = imageStack.findEmissionFilterByWavelengthIndex(waveIndex);
								// An emission filter value above zero is mapped to a spectral
								// color, with Brightfield forced to white. Otherwise colors cycle
								// by index, 0 blue, 1 green, 2 red, 3 blue again. A negative index
								// matches none of these and gets no color.
								if (waveLengthSettings > 0) {
									composite.setChannelWavelength(waveIndex, waveLengthSettings);
									if (wavelength_label.startsWith("Brightfield")) {
									    // brightfield is shown in white
										composite.setAssignedChannelColor(waveIndex, Color.white);
										composite.setDefaultChannelColor(waveIndex, Color.white);
									}
									else {
										Color waveLengthColor = FiveDImage.wavelength2RGB(waveLengthSettings);
										composite.setAssignedChannelColor(waveIndex, waveLengthColor);
										composite.setDefaultChannelColor(waveIndex, waveLengthColor);
									} 
								}
								else {
	                               	if (waveIndex % 3 == 0) {
		                               	composite.setAssignedChannelColor(waveIndex, Color.blue);
		                               	composite.setDefaultChannelColor(waveIndex, Color.blue);
		                            }
									else if (waveIndex % 3 == 1) {
		                               	composite.setAssignedChannelColor(waveIndex, Color.green);
		                               	composite.setDefaultChannelColor(waveIndex, Color.green);
		                            }
									else if (waveIndex % 3 == 2) {
		                               	composite.setAssignedChannelColor(waveIndex, Color.red);
		                               	composite.setDefaultChannelColor(waveIndex, Color.red);
		                            }
	                            }
	                     
								// the wavelength index is used instead of i because some wavelengths might not 
								// be present
	                     		composite.setChannelEnabled(waveIndex, true);
	                     		wavesAdded.add(waveIndex);
                     		} else {
                     			// the image could not be added so its channel stays disabled
                     			composite.setChannelEnabled(waveIndex, false);
                     		}
							// This is set even when addImage returned null, so the "not loaded"
							// message only appears when no image passed the filter above.
							dataLoaded = true;             
                    }
                }
                // disable the enabled channels whose images were not added
                for (int waveIndex=0;waveIndex<15;waveIndex++) {
                	if (composite.isChannelEnabled(waveIndex)) {
	                	if (wavesAdded.contains(waveIndex) == false) {
	                		// not added so disable the channel
	                		composite.setChannelEnabled(waveIndex, false);
	                	}
                	}
                }     
                
                EventNotifier.notifyOthMainFrameRequestListeners(
			    		    OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, 
			    		    String.format("Done loading %s (fld %d)", wellBaseLabel, fieldIndex+1), true);
    		}
                      
				// If there were no images found then warn the user 
                if (dataLoaded == false) {
                	// tell the user that the image could not be opened
                	EventNotifier.notifyOthMainFrameRequestListeners(OthMainFrameRequestEvent.STATUS_MESSAGE_REQUEST, "The color image was not loaded because the data appear to be invalid", true);           
               		// set image ready to false
                	getImageCanvas().setDrawingImage(false);
					// whenever an attempt at loading an image fails, also disable the overlays
					getImageCanvas().setDrawingOverlays(false);
                    // Returning here leaves setImageAndUpdateCanvas unused, so a failed load never
                    // replaces the displayed image.
                    setImageReady(false);                    
                    return;
                }
				// only set the image and update the canvas if explictly requested                
                if (setImageAndUpdateCanvas) {
	        	    int numberOfChannels = Math.min(composite.getMaxChannelsAdded(), 5);

                    // set the current z section based on if we're in 3D or 2D image view mode
                    int numberOfZSections = getDataReviewModel().getDRNumberOfZSections();
                    // With zIndex -1 the middle section is shown, so 5 sections display section 2.
                    int displayZSection = numberOfZSections/2;
                    if (zIndex >= 0) {
                    	displayZSection = zIndex;
                    }                    
                    int displayTimepoint = 0;
                    if (timeIndex >= 0) {
                    	displayTimepoint = timeIndex;
                    }

                    composite.setCurrentZSection(displayZSection);
                    // The time point is only set for a specific time. With -1 the composite keeps
                    // its own default.
                    if (timeIndex >= 0) {
                    	composite.setCurrentTimePoint(displayTimepoint);
                    }
                    perfMark.mark("Image setup done");
                    perfMark.mark("Set image ready");					
			        
					// we have to call DisplayScaling's autoscale since we are displaying a new image
					if (wavesHaveChanged) {
			        	// Auto-scaling is switched on before set5DImage so that the new image is
			        	// scaled when it is assigned. When the wavelengths are unchanged, the
			        	// current scaling is kept.
			        	getDisplayScalingModel().setAutoScaling(true);
					}
					
                    set5DImage(composite);
                    getImageCanvas().setDrawingImage(true);
					// always re-enable the overlays
					getImageCanvas().setDrawingOverlays(true);
                    perfMark.mark("Set image");                    
                    perfMark.mark("Image ready ready");
                    perfMark.mark("Image ready");
				} 
			} catch (Exception e) {
				Debug.warn("Exception while creating composite image", e);
				return;
			}
		} else {
       		getImageCanvas().setDrawingImage(false);
			// whenever an attempt at loading an image fails, also disable the overlays
			getImageCanvas().setDrawingOverlays(false);
            setImageReady(false);
            Debug.info("OpenImageInExplorer2() - Attempted to open image with a null image stack");
       		return;
        } 		
	}
	
    /** Load the image specified by the directory and file name.  Importantly, this does not
     * require a ViewerDataModel to be present in the ImagePanel.
     */
    public void setImageFromFile(String dataDirectory, String fileName) {
        FiveDImage image = ImageUtil.loadImageFromFile(dataDirectory, fileName);
        // If the file cannot be loaded, the current image and canvas state are left unchanged.
        if (image != null) {
	        set5DImage(image);
	        getImageCanvas().setDrawingImage(true);
	        // always enables the overlays also since we have loaded an image
	        getImageCanvas().setDrawingOverlays(true);
        }
    }
}
