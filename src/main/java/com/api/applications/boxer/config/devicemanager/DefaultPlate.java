/*
 * Builds a fully populated Plate entirely through the setters, then clears the change codes.
 */
package com.api.applications.boxer.config.devicemanager;

/**
 * The built-in plate that a protocol falls back to when no plate or slide definition can be
 * found: a 96-well plate of the standard footprint (8 rows by 12 columns of round 6.4 mm wells on
 * a 9 mm pitch, the first well centre 14.38 mm from the left and 11.24 mm from the top edge).
 */
public class DefaultPlate extends Plate
{
	public DefaultPlate()
	{
		super(null);
		setName("Default 96-Well Plate");
		setRows(8);
		setColumns(12);
		// Heights are in millimetres and thicknesses in micrometres, as each setter's suffix
		// shows.
		setPlateHeight_mm(14.35);
		setBottomThickness_um(170.0);
		setSubstrateMaterial("Polystyrene");
		setBottomHeight_mm(2.5);
		setBottomHeightVariability_um(50.0);
		setWellVolume_ul(360.0);
		setWellParametersShape("Round");
		setWellParametersWidth_MM(6.4);
		setWellParametersHeight_MM(6.4);
		setTopLeftWellCenterOffsetHorizontal_MM(14.38);
		setTopLeftWellCenterOffsetVertical_MM(11.24);
		setWellSpacingHorizontal_MM(9.0);
		setWellSpacingVertical_MM(9.0);
		// Clearing last makes the values just set count as the plate's unchanged state rather than
		// as edits.
		clearChangeCodes();
	}
}
