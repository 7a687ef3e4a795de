package com.api.applications.boxer.ui.frames.devicemanager;

import com.api.applications.boxer.config.devicemanager.Plate;
import com.api.applications.boxer.config.devicemanager.PlateConfig;
import com.api.applications.boxer.config.devicemanager.Slide;
import com.api.applications.boxer.managers.LoggingReentrantLock;
import com.api.framework.util.Debug;
import com.api.framework.util.SortableVector;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.SwingWorker;

/**
 * DeviceCache
 */
public class DeviceCache
{

	/**
	 * Held while the cache is being initialized in the background
	 */
	private static ReentrantLock s_DeviceInitLock = new LoggingReentrantLock(false, "DeviceInitLock");

	/**
	 * This method initializes the cache in a background thread
	 */
	public static void initDeviceCacheInBackground()
	{
		// The constructor returns only once the initializer holds the init lock, so every later
		// getInstance call waits for loading to finish.
		s_Instance = new DeviceCache();
	}
	
	/**
	 * Singleton accessor method, waits until initialization has finished
	 * 
	 * @return the singleton
	 */
	public static DeviceCache getInstance()
	{
		// This lock and unlock pair only blocks until the background initializer releases the
		// lock.
		s_DeviceInitLock.lock();
		s_DeviceInitLock.unlock();
		// initDeviceCacheInBackground must have run before this point.
		assert s_Instance != null;
		return s_Instance;
	}
	
	/**
	 * Singleton instance
	 */
	private static DeviceCache s_Instance = null;

	/**
	 * Array of plates
	 */
	private SortableVector<Plate> m_Plates;
	/**
	 * Array of Slides 
	 */
	private SortableVector<Slide> m_Slides;

	/**
	 * Constructor As this is signleton so needs to be private
	 */
	private DeviceCache()
	{
		// Waits until the worker has taken the init lock. Otherwise getInstance could get the lock
		// first and return before loading.
		_Initializer init = new _Initializer();
		init.execute();
		while(init.m_IsStarted == false)
		{
			try{
				Thread.sleep(25);
			}catch(Exception e)
			{}
		}
	}
	
	/**
	 * Method to refresh plate and slide map
	 */
	public void refreshCache( File newPathFile ) throws Exception
	{
		// With a null file, the plate config already loaded is kept and only the two vectors are
		// rebuilt from it.
		if ( newPathFile != null )
		{
			PlateConfig.loadFile( newPathFile );
		}
        getPlates().clear();
        getPlates().addAll(PlateConfig.getPlates().values());
        
        getSlides().clear();
        getSlides().addAll(PlateConfig.getSlides().values());
	}

	/**
	 * Method to find current selected slide by auto generated name
	 * 
	 * @param slideName
	 */
	public Slide findSelectedSlideByName( String slideName )
	{
		Slide currentSlide = null;
		// A null or empty name returns null without scanning. The first slide with a matching name
		// wins.
		if ( slideName != null && slideName.length() > 0 )
		{
			for ( Slide slide : getSlides() )
			{
				if ( slide.getName().equals( slideName ) )
				{
					currentSlide = slide;
					break;
				}
			}
		}
		return currentSlide;
	}

	
	public String findPlateFileByName(String plateName)
	{
		Plate plate = findSelectedPlateByName(plateName);
		return plate.getFileConfiguration();
	}
	public String findSlideFileByName(String slideName)
	{
		Slide slide = findSelectedSlideByName(slideName);
		return slide.getFileConfiguration();
	}
	
	/**
	 * Method to find current selected plate by auto generated name
	 * 
	 * @param plateName
	 */
	public Plate findSelectedPlateByName( String plateName )
	{
		Plate currentPlate = null;
		// A null or empty name returns null without scanning. The first plate with a matching name
		// wins.
		if ( plateName != null && plateName.length() > 0 )
		{
			for ( Plate plate : getPlates() )
			{
				if ( plate.getName().equals( plateName ) )
				{
					currentPlate = plate;
					break;
				}
			}
		}
		return currentPlate;
	}

	/**
	 * Function to add the to the list and hash map
	 * 
	 * @param slide The slide to be added to the cache
	 */
	public void addSlideToMap( Slide slide )
	{
		Debug.debug("getSlides() has " + getSlides().size());
		if ( slide != null )
		{
			// The vector and the PlateConfig map are kept in step. A second slide with the same
			// name adds another vector entry but replaces the map entry.
			getSlides().addElement( slide );
			PlateConfig.getSlides().put( slide.getName(), slide );
			Debug.debug("slide added");
		}
		Debug.debug("after adding getSlides() has " + getSlides().size());
	}

	/**
	 * Function to add the to the list and hash map
	 * 
	 * @param plate The plate to be added to the cache
	 */
	public void addPlateToMap( Plate plate )
	{
		Debug.debug("getPlates() has " + getPlates().size());
		if ( plate != null )
		{
			// A second plate with the same name adds another vector entry but replaces the map
			// entry.
			getPlates().addElement( plate );
			PlateConfig.getPlates().put( plate.getName(), plate );
			Debug.debug("plate added");
		}
		Debug.debug("after added getPlates() has " + getPlates().size());
	}

	/**
	 * Function to remove the plate from the list and hash map
	 * 	
	 * @param plateName The plate name to be removed
	 */
	public void removePlateFromMap( String plateName )
	{
		Debug.debug("getPlates() has " + getPlates().size());
		if ( plateName != null && plateName.length() > 0 )
		{
			if ( getPlates() != null && !getPlates().isEmpty() )
			{
				for ( Plate plate : getPlates() )
				{
					// Only the first plate with this name is removed. The loop stops right away
					// rather than going on over the vector it just changed.
					if ( plate.getName().equals( plateName ) )
					{
						getPlates().remove( plate );
						PlateConfig.getPlates().remove(plate.getName());
						Debug.debug("plate removed");
						break;
					}
				}
			}
		}
		Debug.debug("after removed getPlates() has " + getPlates().size());
	}

	/**
	 * Function to remove the slide from the list and hash map
	 * 
	 * @param slideName The slide name to be removed
	 */
	public void removeSlideFromMap( String slideName )
	{
		Debug.debug("getSlides() has " + getSlides().size());
		if ( slideName != null && slideName.length() > 0 )
		{
			if ( getSlides() != null && !getSlides().isEmpty() )
			{
				for ( Slide slide : getSlides() )
				{
					// Only the first slide with this name is removed. The loop stops right away
					// rather than going on over the vector it just changed.
					if ( slide.getName().equals( slideName ) )
					{
						getSlides().remove( slide );
						PlateConfig.getSlides().remove(slide.getName());
						Debug.debug("slide removed");
						break;
					}
				}
			}
		}
		Debug.debug("after removing getSlides() has " + getSlides().size());
	}

	/**
	 * @return the plates
	 */
	public SortableVector<Plate> getPlates()
	{
		return m_Plates;
	}

	/**
	 * @param plates the plates to set
	 */
	public void setPlates( SortableVector<Plate> plates )
	{
		this.m_Plates = plates;
	}

	/**
	 * @return the slides
	 */
	public SortableVector<Slide> getSlides()
	{
		return m_Slides;
	}

	/**
	 * @param slides the slides to set
	 */
	public void setSlides( SortableVector<Slide> slides )
	{
		this.m_Slides = slides;
	}
	
	@SuppressWarnings("synthetic-access")
	private class _Initializer extends SwingWorker<Void, Void>
	{
		public boolean m_IsStarted = false;
		@Override
		protected Void doInBackground() throws Exception
		{
			Thread.currentThread().setName("DeviceCache_Initializer");
			// The lock is taken before m_IsStarted is set, so the waiting constructor sees the
			// flag only once the lock is held.
			s_DeviceInitLock.lock();
			m_IsStarted = true;
			// Create SortableVector for managing plates
			m_Plates = new SortableVector<Plate>();
			m_Plates.setObjectType( new Plate( null ) );

			// And declare object in sortabel vector for slides
			m_Slides = new SortableVector<Slide>();
			m_Slides.setObjectType( new Slide( null ) );

			// Read and set PlateConfig and SlideConfig defaults before creating
			// tree or adding new plate or slide
			try
			{
				com.api.applications.boxer.config.devicemanager.PlateConfig.loadConfig();
				
				m_Plates.addAll( PlateConfig.getPlates().values() );
	
				m_Slides.addAll( PlateConfig.getSlides().values() );
			} catch (Exception e)
			{
				// On a failed load both lists are left null, and callers such as the card builder
				// check for null.
				m_Plates = null;
				m_Slides = null;
				Debug.warn( this, "Failed to read the config files for plates and slides" );
			}
			// Releasing the lock lets callers blocked in getInstance continue.
			s_DeviceInitLock.unlock();
			return null;
		}
	
	}

}
