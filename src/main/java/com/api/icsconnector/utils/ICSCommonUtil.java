/*
 * Lays out a grid of camera panel positions centred on a scan area, builds two fixed 96-well plate
 * configurations, maps objective magnifications to a z step, checks host reachability by running
 * the system ping command, and formats the current time. The methods share no state and can be
 * called in any order. getPreviewPanelInfoList is the only one with real logic: it computes panel
 * centres row by row and writes them into one flat array in zig-zag order.
 */
package com.api.icsconnector.utils;

import com.api.applications.boxer.config.PlateTypeConfigInfo;
import com.api.framework.util.Platform;
import com.api.icsconnector.data.CCDPanelInfo;
import com.api.icsconnector.data.ScanArea;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ICSCommonUtil
{	
	private ICSCommonUtil()
	{
		
	}
	
	/**
	 * Centres a previewPanelRows by previewPanelColumns grid of panels on the scan area's middle
	 * and returns the panels in serpentine order. Example: origin (0,0), size 300 by 200, 2 rows,
	 * 3 columns and 100 by 100 panels give a centre of (150,100), a start of (50,150) and panel
	 * centres x = 50, 150, 250 with y = 150 for row 0 and y = 50 for row 1. The result is row 0 at
	 * x 50, 150, 250, then row 1 at x 250, 150, 50.
	 */
	public static CCDPanelInfo[] getPreviewPanelInfoList(ScanArea scanArea, int previewPanelRows, int previewPanelColumns, double ccdPanelHeight, double ccdPanelWidth, boolean reverseZigZagScanRow)
	{
		// The array holds exactly rows times columns entries, and index advances once per panel,
		// so it fills with no gaps; zero rows or columns returns an empty array.
		CCDPanelInfo[] ccdPanelInfoList = new CCDPanelInfo [previewPanelRows * previewPanelColumns];
		double zigZagScanStartPointX = 0;
	    double zigZagScanStartPointY = 0;
	    double centerPosX = scanArea.getScannedOriginX() + (scanArea.getScannedWidth() / 2);
	    double centerPosY = scanArea.getScannedOriginY() + (scanArea.getScannedHeight() / 2);
	   
	    // Moves left from the centre by half the grid width, then right by half a panel, so this
	    // value is the first column's centre and not its edge.
	    zigZagScanStartPointX = centerPosX - ((previewPanelColumns * ccdPanelWidth) / 2) + (ccdPanelWidth / 2);
	    zigZagScanStartPointY = centerPosY + ((previewPanelRows * ccdPanelHeight) / 2) - ccdPanelHeight / 2;
	    // With reverseZigZagScanRow the first row sits at the bottom of the grid (centre minus
	    // half the height), and rows then step upward instead of downward.
	    if(reverseZigZagScanRow) zigZagScanStartPointY = centerPosY - ((previewPanelRows * ccdPanelHeight) / 2) + ccdPanelHeight / 2;
	    double startPosX = zigZagScanStartPointX;
	    double startPosY = zigZagScanStartPointY;
	    
	    double panelCenterPositionX = 0;
		double panelCenterPositionY = 0;
		int index = 0;
		for (int rowCount = 0; rowCount < previewPanelRows; rowCount ++)
	    {
			// Each row is built in column order first, so rowIndexInWell and colIndexInWell always
			// match the geometric position, whatever order the row is later copied in.
			CCDPanelInfo[] panelRowList = new CCDPanelInfo [previewPanelColumns];

			panelCenterPositionY = startPosY - rowCount * ccdPanelHeight;
			if(reverseZigZagScanRow) panelCenterPositionY = startPosY + rowCount * ccdPanelHeight;
			
		    for (int colCount = 0; colCount < previewPanelColumns; colCount ++)
			{
			    panelCenterPositionX = startPosX + colCount * ccdPanelWidth;
		
			    panelRowList[colCount] = new CCDPanelInfo();
			    panelRowList[colCount].setCCDPanelHeight(ccdPanelHeight);
			    panelRowList[colCount].setCCDPanelWidth(ccdPanelWidth);
			    panelRowList[colCount].setPanelCenterPositionX(panelCenterPositionX);
			    panelRowList[colCount].setPanelCenterPositionY(panelCenterPositionY);
			    panelRowList[colCount].setRowIndexInWell(rowCount);
			    panelRowList[colCount].setColIndexInWell(colCount);
			}
		    
		    // Zig-zag order: even rows left to right, odd rows right to left
		    if (rowCount % 2 == 0)
		    {
		    	for (int index2 = 0; index2 < panelRowList.length; index2 ++)
		    	{
		    		ccdPanelInfoList[index] = panelRowList[index2];
		    		index ++;
		    	}
		    }else
		    {
		    	for (int index2 = panelRowList.length - 1; index2 >= 0; index2 --)
		    	{
		    		ccdPanelInfoList[index] = panelRowList[index2];
		    		index ++;
		    	}
		    }
	    }	
		
		return ccdPanelInfoList;
	}
	
	/* Generic values for a ViewPlate*/
	public static PlateTypeConfigInfo getFlatFieldCalibrationFluorescentReferencePlate()
	{
		PlateTypeConfigInfo plate = new PlateTypeConfigInfo();
		plate.setPlateName("PE ViewPlate-96 6005182 96-well plate");
		plate.setPlateShape("round");
		plate.setPlateType("plate");
		plate.setRows(8);
		plate.setColumns(12);
		
		plate.setTypeId("API2000");
		plate.setWellOriginX_um(14500);
		plate.setWellOriginY_um(11000);
		plate.setWellSizeX_um(6500);
		plate.setWellSizeY_um(6500);
		plate.setWellSpacingX_um(9000);
		plate.setWellSpacingY_um(9000);
		
		
		return plate;
	}	
	
	/* Generic values for a ViewPlate*/
	public static PlateTypeConfigInfo getChromaticRegistrationReferencePlate()
	{
		PlateTypeConfigInfo plate = new PlateTypeConfigInfo();
		plate.setPlateName("PE ViewPlate-96 6005182 96-well plate");
		plate.setPlateShape("round");
		plate.setPlateType("plate");
		plate.setRows(8);
		plate.setColumns(12);
		
		plate.setTypeId("API2000");
		plate.setWellOriginX_um(14500);
		plate.setWellOriginY_um(11000);
		plate.setWellSizeX_um(6500);
		plate.setWellSizeY_um(6500);
		plate.setWellSpacingX_um(9000);
		plate.setWellSpacingY_um(9000);
		
		
		return plate;
	}	
	
	public static double getIatiaZStep_original_invalid(double objLense)
	{
		/*Dummy: need a table to indicate z step for each objective*/
		double zStep = 0;
		
		// The cast truncates, so 2.5 selects case 2 and returns 11.8; any magnification not
		// listed, including 0 or a negative value, returns 0.0.
		switch ((int)objLense) 
		{
			case 2:
				zStep = 11.8;
				break;
				
			case 4:
				zStep = 8.9;
				break;
				
			case 10:
				zStep = 5.0;
				break;
				
			case 20:
				zStep = 2.0;
				break;	
				
			case 40:
				zStep = 1.0;
				break;
				
			case 60:
				zStep = 0.77;
				break;
				
			case 100:
				zStep = 0.5;
				break;	
				
			default: zStep = 0.0;
			break;
		} 	
		
		
		return zStep;
	}
	
	/**
	 * Returns true only when the ping output contains a reply marker. Because the output is read
	 * to its end, this call blocks until the ping process closes its output.
	 */
	public static boolean ping(String host)
	{
		boolean pingResult = false;
		try 
		{
			String command = "ping " + host;
			// Only platform code 2 adds "-c 3", which limits ping to three requests; every other
			// code runs plain "ping host".
			switch(Platform.getPlatform())
			{
				case 0:
					command = "ping " + host;
					break;
					
				case 2:
					command = "ping -c 3 " + host;
					break;
					
				default: command = "ping " + host;
			}
			
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			StringBuffer buffer = new StringBuffer();
			while ((line = bufferedReader.readLine()) != null)
			{
				buffer.append(line + "\n");
			}
			bufferedReader.close();
			String pingResponse = buffer.toString().toLowerCase();
			// The output is lowercased first, and any one of three markers counts as success, so
			// differently worded reply lines still match.
			if (pingResponse.indexOf("reply from") != -1 || pingResponse.indexOf("bytes=") != -1 || pingResponse.indexOf("bytes from") != -1)
			{
				pingResult = true;
			}
			System.out.println("\n\n=======================================");
			System.out.println(buffer.toString());
			System.out.println("---------------------------------------\n\n");
			
			
		} catch (Exception ex)
		{
			// Any failure, such as the command being unavailable, is reported as unreachable and
			// not rethrown.
			pingResult = false;
		}
		
		return pingResult;
	}
	
	/**
     * Returns the current time in the format required by the date command.
     *
     * @param useUTCTimeZone whether to format the time in UTC.
     * @return String of the current time formatted as MMddHHmmyyyy.ss
     */
    public static String getCurrentTimeString(boolean useUTCTimeZone)
    {
    	// Without UTC the formatter uses the JVM's default time zone.
    	SimpleDateFormat format = new SimpleDateFormat("MMddHHmmyyyy.ss");
        if (useUTCTimeZone)
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

	
}
