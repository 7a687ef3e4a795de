package com.api.applications.boxer.config.devicemanager;

import static org.junit.Assert.assertEquals;

import com.api.applications.boxer.TemporaryHome;
import com.api.icsconnector.managers.ScanManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** The focus figures a slide gives from its thicknesses. */
public class SlideTest
{
	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
	}

	/** A new slide with no cover slip position set is taken as having its cover slip below. */
	@Test
	public void newSlideWithoutCoverSlipPositionUsesTheCoverSlip() throws Exception
	{
		Slide slide = new Slide(null);
		slide.setBottomHeight_mm(1.0);
		slide.setSlideThickness_um(1000.0);
		slide.setCoverSlipThickness_um(170.0);

		double scale = ScanManager.getSharedInstance().getCurrentLens().getImmersionIndex() / slide.getRefractiveIndex();

		assertEquals(170.0 * scale, slide.getOpticalBottomThickness_um(), 1e-9);
		assertEquals(1000.0 + 170.0 * scale, slide.calculateNominalFocus_um(), 1e-9);
	}
}
