package com.api.applications.boxer.data.protocoldesign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.api.applications.boxer.TemporaryHome;
import com.api.applications.boxer.config.devicemanager.PlateConfig;

import org.junit.BeforeClass;
import org.junit.Test;

/** The field offsets a protocol copy takes with it. */
public class FieldOffsetsTest
{
	@BeforeClass
	public static void application() throws Exception
	{
		TemporaryHome.use();
		PlateConfig.loadConfig();
	}

	private static OffsetPoint _point(AcquisitionProtocol protocol)
	{
		return protocol.getPlateMap().getAcquisitionMode().getFieldOffsets().getOffset_point().iterator().next();
	}

	/** Moving the offset point of a copied protocol leaves the original's point where it was. */
	@Test
	public void editingAPointOfTheCopyLeavesTheOriginal() throws Exception
	{
		AcquisitionProtocol protocol = new AcquisitionProtocol(false);
		AcquisitionProtocol copy = protocol.copyObject();

		_point(copy).setX(250.0);

		assertEquals(0.0, _point(protocol).getX(), 0.0);
		assertEquals(250.0, _point(copy).getX(), 0.0);
		assertSame(copy, _point(copy).getProtocolMemberOwner());
	}
}
