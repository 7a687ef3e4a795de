/*
 * Holds montage layout settings in one lazily created instance shared across the application: x
 * and y scale factors for wells and for fields, plus flags for drawing well outlines and empty
 * fields. Each setter stores its value, then broadcasts a montage-specific request through
 * EventNotifier with the new value. calcAutoPlace only asks listeners to start auto spacing.
 * autoPlace, given measured bounds, sets all four scales, turns both flags off and announces
 * completion. resetMontage restores the defaults and announces a reset.
 */
package com.api.applications.boxer.ui.datareview.models;

import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.OthDataReviewRequestEvent;

import java.awt.geom.Rectangle2D;

/**
 * MontageModel - <br>
 * This singleton model class stores data about the current montage view.<br>
 *
 */

public class MontageModel {

	/**
	 * Null until the first getInstance call creates it; later calls return that same object.
	 */
	private static MontageModel s_Instance = null;
	
	
	/**
	 * Well scale is the well bounds divided by the well size in microns after autoPlace; 1
	 * otherwise until a setter changes it.
	 */
	private float m_WellScaleX;
	private float m_WellScaleY;
	/**
	 * Field scale is the viewport size divided by the field bounds after autoPlace; 1 by default.
	 */
	private float m_FieldScaleX;
	private float m_FieldScaleY;
	private boolean m_DrawWellOutline;
	private boolean m_DrawEmptyFields;

	public static MontageModel getInstance() {

		if (s_Instance == null) { s_Instance = new MontageModel(); }
		return s_Instance;

	}

	/**
	 * Private, so getInstance is the only way to get a model; these defaults match what
	 * resetMontage restores.
	 */
	private MontageModel() {

		m_WellScaleX = 1;		m_WellScaleY = 1;
		m_FieldScaleX = 1;		m_FieldScaleY = 1;
	
		m_DrawWellOutline = true;
		m_DrawEmptyFields = true;
		
	}
	
	/**
	 * Does no calculation itself: it sends MONTAGE_AUTO_SPACE_CALC with null and true as values,
	 * and listeners are expected to measure.
	 */
	public void calcAutoPlace() {
		
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.MONTAGE_AUTO_SPACE_CALC,null,true);
	}
	
	public void autoPlace(Rectangle2D wellBounds, float microns_x, float microsn_y, Rectangle2D fieldBounds, Rectangle2D viewport) {
		// The flags and scales are assigned directly, not through the setters, so no per-field
		// events fire; listeners learn of every change from the single MONTAGE_AUTO_SPACE_DONE
		// event at the end.
		m_DrawWellOutline = false;
		m_DrawEmptyFields = false;
		
		// A zero field width or height falls back to 1 instead of dividing; for example a viewport
		// 800 wide over a field 400 wide gives 2.0.
		m_FieldScaleX = (fieldBounds.getWidth() == 0) ? 1f : (float)(viewport.getWidth()/fieldBounds.getWidth());
		m_FieldScaleY = (fieldBounds.getHeight() == 0) ? 1f : (float)(viewport.getHeight()/fieldBounds.getHeight());
		
		// For example, bounds 2000 wide for a well of 1000 microns give a well scale of 2.0.
		m_WellScaleX = (float)(wellBounds.getWidth()/microns_x);
		m_WellScaleY = (float)(wellBounds.getHeight()/microsn_y);
		
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.MONTAGE_AUTO_SPACE_DONE,null,true);
		
	}
	
	public void resetMontage() {
		
		// As in autoPlace, fields are set directly, and one MONTAGE_RESET event stands for all six
		// changes.
		m_DrawWellOutline = true;
		m_DrawEmptyFields = true;
		m_WellScaleX = 1;
		m_WellScaleY = 1;
		m_FieldScaleX = 1;
		m_FieldScaleY = 1;
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.MONTAGE_RESET,null,true);
		
		
	}
	/**
	 * @return the wellScaleX
	 */
	public float getWellScaleX() {
		return m_WellScaleX;
	}
	/**
	 * @param wellScaleX the wellScaleX to set
	 */
	public void setWellScaleX(float wellScaleX) {
		m_WellScaleX = wellScaleX;
		// Each setter sends its own event id with null and the stored value, so a listener can
		// tell which setting changed.
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.MONTAGE_WELL_SCALE_X, null, m_WellScaleX);
	}
	/**
	 * @return the wellScaleY
	 */
	public float getWellScaleY() {
		return m_WellScaleY;
	}
	/**
	 * @param wellScaleY the wellScaleY to set
	 */
	public void setWellScaleY(float wellScaleY) {
		m_WellScaleY = wellScaleY;
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.MONTAGE_WELL_SCALE_Y, null, m_WellScaleY);
	}
	/**
	 * @return the fieldScaleX
	 */
	public float getFieldScaleX() {
		return m_FieldScaleX;
	}
	/**
	 * @param fieldScaleX the fieldScaleX to set
	 */
	public void setFieldScaleX(float fieldScaleX) {
		m_FieldScaleX = fieldScaleX;
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.MONTAGE_FIELD_SCALE_X, null, m_FieldScaleX);
	}
	/**
	 * @return the fieldScaleY
	 */
	public float getFieldScaleY() {
		return m_FieldScaleY;
	}
	/**
	 * @param fieldScaleY the fieldScaleY to set
	 */
	public void setFieldScaleY(float fieldScaleY) {
		m_FieldScaleY = fieldScaleY;
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.MONTAGE_FIELD_SCALE_Y, null, m_FieldScaleY);
	}
	/**
	 * @return the drawWellOutline
	 */
	public boolean isDrawWellOutline() {
		return m_DrawWellOutline;
	}
	/**
	 * @param drawWellOutline the drawWellOutline to set
	 */
	public void setDrawWellOutline(boolean drawWellOutline) {
		m_DrawWellOutline = drawWellOutline;
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.MONTAGE_WELL_OUTLINE, null, m_DrawWellOutline);
	}
	/**
	 * @return the drawEmptyFields
	 */
	public boolean isDrawEmptyFields() {
		return m_DrawEmptyFields;
	}
	/**
	 * @param drawEmptyFields the drawEmptyFields to set
	 */
	public void setDrawEmptyFields(boolean drawEmptyFields) {
		m_DrawEmptyFields = drawEmptyFields;
		EventNotifier.notifyOthDataReviewRequestListeners(OthDataReviewRequestEvent.MONTAGE_EMPTY_FIELD, null, m_DrawEmptyFields);
	}

	
	
	
	
	
}
