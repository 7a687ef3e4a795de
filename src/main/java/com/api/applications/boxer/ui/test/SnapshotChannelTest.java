/*
 * Drives a repeatable snapshot test on the plate view. setArgs reads the repeat count and channel
 * mode. exec picks a random point inside m_PlateViewBounds and either builds an ImageMouseEvent
 * there or starts MiniScanAction. The two event callbacks each start a new TestRunner for this
 * test after a finished snapshot or review scan. m_Count is shared by both callbacks and is reset
 * only by setArgs, so setArgs should run before a series starts.
 */
package com.api.applications.boxer.ui.test;

import com.api.applications.boxer.data.NonProtocolModel;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.applications.boxer.events.EventNotifier;
import com.api.applications.boxer.events.ImgAcquisitionEvent;
import com.api.applications.boxer.events.ImgAcquisitionListener;
import com.api.applications.boxer.events.ImgProcessEvent;
import com.api.applications.boxer.events.ImgProcessListener;
import com.api.applications.boxer.ui.actions.MiniScanAction;
import com.api.framework.util.Debug;
import com.api.framework.util.RunnableWithArgs;
import com.api.image.ImageMouseEvent;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * This test uses mouse click events to simulate the user clicking on a random
 * location in the plate view, thus acting as a snapshot
 */
class SnapshotChannelTest implements IIncellTest, ImgAcquisitionListener, ImgProcessListener {

	Rectangle m_PlateViewBounds = null;
	int m_NSnapshots = 1;
	int m_Count = 0;
	String m_Mode = "current";
	Properties 	m_Properties = new Properties(); 

	/**
	 * Registers for acquisition and process events when constructed, so an instance gets callbacks
	 * as soon as it exists, even before setArgs or exec are called.
	 */
	public SnapshotChannelTest() {
		m_NSnapshots = 1;	
		EventNotifier.addImgAcquisitionEventListener(this);
		EventNotifier.addImgProcessEventListener(this);
	}
	
	@Override
	public void setArgs(String args) {
		try {
			// args uses the Properties text format with one key=value per line, for example
			// "repeat=3" and then "channel=random". An unparseable repeat value makes parseInt
			// throw NumberFormatException out of this method.
			m_Properties.load(new StringReader(args));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// m_Properties is never cleared. A key loaded by an earlier call still applies when a
		// later args string leaves it out.
		m_Count = 0;
		
		//repeat
		m_NSnapshots = 1;
		if( m_Properties.containsKey("repeat")) {
			m_NSnapshots = Integer.parseInt(m_Properties.getProperty("repeat"));
		}
		
		//channel
		m_Mode = "current";
		if( m_Properties.containsKey("channel")) {
			m_Mode = m_Properties.getProperty("channel");
		}
	}

	@Override
	public String toString() {
		return "Snapshot";
	}

	@Override
	public String getDescription() {

		return 
			"<html><H2>Snapshot Channel</H2>"
			+ "Tests the PlateViewer by simulating user clicks on the plate. "
			+ "By default, the curent channel is used for the snapshot. The <i>channel</i> property "
			+ "can be used to specify to randomly select channels for snapshots and to also include the 'ImageAll' color image "
			+ "capability.<br><br>"
			+ "<b>Properties:</b><br>"
			+ "<TABLE><TR><TD><b>Parameter</b></TD><TD><b>Type</b></TD><TD><b>Description</B></TD><TD><b>Default</b><TD></TR>"
			+ "<TR><TD>repeat</TD><TD>%d</TD><TD>Number of times to repeat the snapshot</TD><TD>1</TD></TR>"
			+ "<TR><TD>channel</TD><TD>%s</TD><TD>may be 'current', 'random', 'randomAndAll' or 'onlyAll'</TD><TD>current</TD></TR>"
			+ "</TABLE>";
	}
	
	@Override
	public void exec() {
		Debug.info(String.format("TEST: SnapshotTest: call %d of %d", m_Count, m_NSnapshots));

		// m_PlateViewBounds must be set before exec runs. Math.random is in [0,1), so with x=10
		// and width=200 the point lands in 10..209 after the int cast.
		int x = (int) (m_PlateViewBounds.x + Math.random() * m_PlateViewBounds.width);
		int y = (int) (m_PlateViewBounds.y + Math.random() * m_PlateViewBounds.height);
		
		// The mode match ignores case. Any value other than the three named modes leaves all three
		// flags false and ends in the event branch, just as "current" does.
		boolean doAll = m_Mode.equalsIgnoreCase("onlyAll");
		boolean doSelWavelength = m_Mode.equalsIgnoreCase("random");
		boolean doSelWavelengthAndAll = m_Mode.equalsIgnoreCase("randomAndAll");

		//select random wavelength	
		if (doSelWavelength || doSelWavelengthAndAll) {
			List<Wavelength> wls = ProtocolConfig.getCurrentProtocol().getWavelengths();
			int max = wls.size();

			if (doSelWavelengthAndAll) {
				max++;
			}

			// With 3 wavelengths in randomAndAll mode, max becomes 4 and rand is 0..3. Values 0..2
			// make that wavelength current, and 3 takes the else branch and turns doAll on, so
			// each outcome has a 1 in 4 chance. In random mode rand never reaches wls.size().
			int rand = (int) (max * Math.random());
			if (rand < wls.size()) {
				NonProtocolModel.getInstance().setCurrentWavelength(wls.get(rand));
				doAll = false;
			} else {
				doAll = true;
			}
		}

		if (!doAll)	{
			// Both points are the same (x, y) as the event's own position.
			Point[] points = new Point[] { new Point(x, y), new Point(x, y) };
			ImageMouseEvent evt = new ImageMouseEvent(null, 0 , 0L, 0, x, y, 1, false,  
					points[0].x, points[0].y, points[1].x, points[1].y);
			javax.swing.SwingUtilities.invokeLater(

					new RunnableWithArgs(evt) {
						@Override
						public void run() {
							ImageMouseEvent evt = (ImageMouseEvent)getArgs()[0];
						}

					});
		} else {
			MiniScanAction.exec();
			
		}
	}

	@Override
	public void evtImgAcqusition(ImgAcquisitionEvent evt) {

		// Stops once m_Count exceeds m_NSnapshots, checked before the increment. With repeat=3 a
		// finished snapshot starts a new run while m_Count is 0..3, raising it to 1..4.
		if (evt.getEventID() == ImgAcquisitionEvent.EID_SNAP_SHOT_FINISHED) {
			if (m_Count > m_NSnapshots) return;

			m_Count++;


			// Thread.yield only hints the scheduler; it does not wait for the started run.
			new TestRunner(this).execute();
			Thread.yield();
		}
	}

	@Override
	public void evtImgProcess(ImgProcessEvent evt) {

		if (evt.getEventID() == ImgProcessEvent.EID_ALL_REVIEW_SCANS_FINSISHED) {
			// This callback uses a lower bound. With repeat=3 it starts new runs only while
			// m_Count is 0 or 1, raising it to 1 and 2.
			if (m_Count >= m_NSnapshots-1) return;

			m_Count++;

			new TestRunner(this).execute();
			Thread.yield();
		}
	}
}
