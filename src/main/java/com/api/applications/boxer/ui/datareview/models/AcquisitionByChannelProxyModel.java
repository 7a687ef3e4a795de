/*
 * Stands in front of a shared IDataReviewViewerModel: well, field, time, Z, stack, slaving and
 * notify calls are passed straight through, while the channel index and name and the focus-window
 * flag belong to the proxy alone. Several views can then share one position while each shows its
 * own channel. The proxy listens to the shared model and re-fires its events to its own listeners,
 * except "DataReview.wv_change", so a channel change made elsewhere does not reach them. release()
 * removes the proxy from the shared model's listeners.
 */
package com.api.applications.boxer.ui.datareview.models;

import com.api.applications.boxer.data.imagestack.ImageStack;
import com.api.scripting.IJyWell;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Objects;

public class AcquisitionByChannelProxyModel implements IDataReviewByChannelModel, PropertyChangeListener
{
  private IDataReviewViewerModel m_SharedModel;
  /**
   * -1 means no channel has been chosen for this proxy yet.
   */
  protected  int    m_DRChannelIndex = -1;
  protected  String m_DRChannel;
  /**
   * Events fired here carry the proxy itself as the new value.
   */
  final protected PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private boolean m_IsFocusWindow;

  public AcquisitionByChannelProxyModel(IDataReviewViewerModel shared)
  {
    m_SharedModel = shared;
    // Registered at construction; release() undoes it.
    m_SharedModel.addPropertyChangeListener(this);
  }

  public void release()
  {
    if(m_SharedModel!=null)
      m_SharedModel.removePropertyChangeListener(this);
  }

  public ImageStack getDRImageStack()
  {
    return m_SharedModel.getDRImageStack();
  }

  public void setDRImageStack(ImageStack aStack)
  {
    m_SharedModel.setDRImageStack(aStack);
  }

  public int getDRFieldIndex()
  {
    return m_SharedModel.getDRFieldIndex();
  }

  public void setDRFieldIndex(int anIndex)
  {
    m_SharedModel.setDRFieldIndex(anIndex);
  }

  public int getDRTimeIndex()
  {
    return m_SharedModel.getDRTimeIndex();
  }

  public double getDRTimeValue_sec()
  {
    return m_SharedModel.getDRTimeValue_sec();
  }

  public void setDRTimeIndex(int anIndex)
  {
    m_SharedModel.setDRTimeIndex(anIndex);
  }

  public int getDRZIndex()
  {
    return m_SharedModel.getDRZIndex();
  }

  public void setDRZIndex(int anIndex)
  {
    m_SharedModel.setDRZIndex(anIndex);
  }

  public int getDRChannelIndex()
  {
    return m_DRChannelIndex;
  }

  public String getDRChannel()
  {
    return m_DRChannel;
  }

  public String toString()
  {
    String tmpStr = m_SharedModel.toString();
    // Appends the proxy's own channel after the shared model's description.
    tmpStr += "ProxyChannel=" + m_DRChannelIndex+", "+ m_DRChannel;
    return tmpStr;
  }

  public void setDRChannelIndex(int anIndex, String aName)
  {
    // The one-argument form always fires the change event.
    setDRChannelIndex(anIndex,aName,true);
  }
  public void setDRChannelIndex(int anIndex, String aName,boolean fromPropertyChangeEvent)
  {
    // Repeating the current index and name does nothing; Objects.equals lets null names compare
    // equal.
    if (m_DRChannelIndex == anIndex && Objects.equals(m_DRChannel, aName)) return;
    m_DRChannelIndex = anIndex;
    m_DRChannel = aName;
    // With false the channel is updated silently, with no event.
    if(fromPropertyChangeEvent)
      pcs.firePropertyChange("DataReview.wv_change", null, this);
  }

  public void setDRFTCZIndices(int aFieldIndex, int aTimeIndex, int aChannelIndex, int aZIndex)
  {
    // The shared model gets back its own current channel, so only field, time and Z move there
    // while the channel changes in this proxy alone.
    m_SharedModel.setDRFTCZIndices(aFieldIndex, aTimeIndex, m_SharedModel.getDRChannelIndex(), aZIndex);
    // Only the index is compared and updated; the channel name stays as it was.
    if ((m_DRChannelIndex != aChannelIndex) )
    {
      m_DRChannelIndex=aChannelIndex;
      // A null old value means PropertyChangeSupport always delivers the event, since it drops
      // events whose old and new values are equal and non-null.
      pcs.firePropertyChange("DataReview.iwfctz_change", null, this);
    }
  }

  public void
  setDRIWFZTIndices(
    ImageStack theStack, String aWellId, int aFieldIndex, int aTimeIndex, int aZIndex)
  {
    m_SharedModel.setDRIWFZTIndices(theStack, aWellId, aFieldIndex, aTimeIndex, aZIndex);
  }

  @Override
  public String getDRWellId()
  {
    return m_SharedModel.getDRWellId();
  }

  @Override
  public void setDRWellId(String aWellId)
  {
    m_SharedModel.setDRWellId(aWellId);
  }

  @Override
  public List<IJyWell> getDRScannedWells()
  {
    return m_SharedModel.getDRScannedWells();
  }

  public int getDRNumberOfChannels()
  {
    return m_SharedModel.getDRNumberOfChannels();
  }

  public int getDRNumberOfFields()
  {
    return m_SharedModel.getDRNumberOfFields();
  }

  public int getDRNumberOfTimePoints()
  {
    return m_SharedModel.getDRNumberOfTimePoints();
  }

  public int getDRNumberOfActiveTimePoints()
  {
    return m_SharedModel.getDRNumberOfActiveTimePoints();
  }

  @Override
  public int getDRNumberOfZSections()
  {
    return m_SharedModel.getDRNumberOfZSections();
  }

  @Override
  public int getDRMaxNumberOfZSections()
  {
    return m_SharedModel.getDRMaxNumberOfZSections();
  }

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    pcs.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    pcs.removePropertyChangeListener(l);
  }

  public boolean setDRModel(IDataReviewViewerModel aDRModel)
  {
    return setDRModel(aDRModel,true);
  }
  public boolean setDRModel(IDataReviewViewerModel aDRModel, boolean fromPropertyChangeEvent)
  {
    boolean hasChanged = false;
    // A null model changes nothing and returns false.
    if (aDRModel == null) return hasChanged;
    // Copies the incoming state into a fresh model carrying the shared model's own channel, so the
    // shared channel survives while the rest is adopted.
    DataReviewViewerModel tmpModel = new DataReviewViewerModel();
    tmpModel.setDRModel(aDRModel);
    tmpModel.setDRChannelIndex(m_SharedModel.getDRChannelIndex(),m_SharedModel.getDRChannel());
    hasChanged = m_SharedModel.setDRModel(tmpModel);
    String tmpWVName=aDRModel.getDRChannel();
    int tmpWVIndex = aDRModel.getDRChannelIndex();
    // The proxy takes its channel from the incoming model instead.
    if (m_DRChannelIndex != tmpWVIndex || !Objects.equals(m_DRChannel, tmpWVName))
    {
      m_DRChannelIndex = tmpWVIndex;
      m_DRChannel = tmpWVName;
      if(fromPropertyChangeEvent)
      {
        pcs.firePropertyChange("DataReview.iwfctz_change", null, this);
      }
      // Reports a change even when the event was suppressed.
      hasChanged = true;
    }
    return hasChanged;
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    // Events for any other property are passed on unchanged.
    if(!event.getPropertyName().equals("DataReview.wv_change"))
    {
      // Channel changes of the shared model are not forwarded; this proxy keeps its own channel
      pcs.firePropertyChange(event.getPropertyName(), event.getOldValue(), event.getNewValue());
    }
  }

  public boolean isSlaved()
  {
     return m_SharedModel.isSlaved();
  }

  public void setSlaved(boolean aSlaved)
  {
     m_SharedModel.setSlaved(true);
  }

  public void setAllSlaved(boolean aSlaved)
  {
     m_SharedModel.setAllSlaved(true);
  }

  public boolean isFocusWindow()
  {
    return m_IsFocusWindow;
  }

  public void setFocusWindow(boolean aFocusWindow)
  {
    if (m_IsFocusWindow != aFocusWindow)
    {
      m_IsFocusWindow = aFocusWindow;
      // The old value is simply the negation of the new one.
      pcs.firePropertyChange("DataReview.focus", !m_IsFocusWindow
          , m_IsFocusWindow);
    }
  }

  public void setNoPropagation(boolean aNoPropagation)
  {
    m_SharedModel.setNoPropagation(aNoPropagation);
  }

  public boolean isNoActions()
  {
    return m_SharedModel.isNoActions();
  }

  public void notifyCurrentChanged()
  {
    m_SharedModel.notifyCurrentChanged();
  }

  public void notifyFileChanged()
  {
    m_SharedModel.notifyFileChanged();
  }
}
