package com.api.applications.boxer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.api.applications.boxer.TemporaryHome;
import com.api.icsconnector.data.UserDefinedWavelength;
import com.api.icsconnector.managers.ScanManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The user defined wavelengths are read from and saved to the user wavelength file. */
public class DefinedWavelengthConfigInfoTest
{
	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
		// the filter names come from the instrument
		ScanManager.getSharedInstance(null);
	}

	@Test
	public void aMalformedUserFileDoesNotLoseTheStoredWavelengths() throws Exception
	{
		DefinedWavelengthConfigInfo info = BoxerConfigEngine.getSharedInstance().getDefinedWavelengthConfigInfo();
		String ex = info.getExFilterNameList()[0];
		String em = info.getEmFilterNameList()[0];
		info.saveUserDefinedWavelength("Stored", ex, em, null, 30);
		File file = new File(PreferenceConfigInfo.getSharedInstance().getUserWavelengthManagerFilePath());

		// the file is broken, for example by an editor, and read again
		Files.write(file.toPath(), "<UserDefinedWavelengths><UserDefinedWavelength".getBytes(StandardCharsets.UTF_8));
		info.loadUserDefinedWavelengths();
		info.saveUserDefinedWavelength("Added", ex, em, null, 40);

		info.loadUserDefinedWavelengths();
		assertEquals(2, info.getUserDefinedWavelengthList().size());
		UserDefinedWavelength stored = (UserDefinedWavelength) info.getDefinedWavelengthByName("Stored");
		assertNotNull(stored);
		assertEquals(30, stored.getLaserPower_pct());
	}
}
