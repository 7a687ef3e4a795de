/*
 * Maps a filter pair, objective lens and polychroic mirror to a file base name, then looks in the
 * repository for the lens-specific file before the one for every lens. The repository folder comes
 * from the preferences, and the current lens and mirror come from the shared ScanManager at each
 * call. The same naming serves lookup, building correction filters for channels and writing new
 * calibrations. Measuring takes a flat snapshot and then a dark snapshot, and saves both as 16 bit
 * TIFF files. The single shared instance holds no state of its own.
 */
package com.api.applications.boxer.utils;

import com.api.applications.boxer.config.PreferenceConfigInfo;
import com.api.applications.boxer.data.protocoldesign.AcquisitionProtocol;
import com.api.applications.boxer.data.protocoldesign.ProtocolConfig;
import com.api.applications.boxer.data.protocoldesign.Wavelength;
import com.api.framework.util.Debug;
import com.api.icsconnector.data.ChannelSetupInfo;
import com.api.icsconnector.filters.FlatFieldCorrectionFilter;
import com.api.icsconnector.hardware.ICCamera;
import com.api.icsconnector.hardware.ICLen;
import com.api.icsconnector.hardware.ICPolychroicMirror;
import com.api.icsconnector.managers.ScanManager;

import com.api.image.formats.ScannerImage;
import com.api.image.processing.readers.FiveDImageMemoryReader;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Finds and measures the flat field calibration images of the flat field correction repository. A
 * calibration is a gain (flat field) image and an offset (dark) image for one excitation and
 * emission filter pair, objective lens and polychroic mirror, named
 * "&lt;ex&gt;_&lt;em&gt;_L&lt;lens id&gt;_P&lt;polychroic&gt;_gain.tif" and "..._offset.tif"; a
 * calibration that holds for every lens leaves out the lens part, one without a polychroic the
 * polychroic part. Characters a file name cannot hold become "_".
 */
public class FlatFieldCalibrationManager
{
	private static final String GAIN_SUFFIX = "_gain.tif";
	private static final String OFFSET_SUFFIX = "_offset.tif";

	/**
	 * Lazily created under the class lock in getSharedInstance, so concurrent first calls still
	 * make only one instance.
	 */
	private static FlatFieldCalibrationManager s_Instance = null;

	public static synchronized FlatFieldCalibrationManager getSharedInstance()
	{
		if (s_Instance == null)
			s_Instance = new FlatFieldCalibrationManager();
		return s_Instance;
	}

	private FlatFieldCalibrationManager()
	{
	}

	private static File _repository()
	{
		// The folder is read from the preferences on every lookup, so a changed setting takes
		// effect at the next call.
		return new File(PreferenceConfigInfo.getSharedInstance().getApplicationFlatFieldCorrectionRepositoryDir());
	}

	private static String _part(String s)
	{
		// Replaces path separators, wildcard characters, quotes, angle brackets, the pipe and
		// spaces with underscores, so "447/60 nm" becomes "447_60_nm"; null becomes empty text.
		return (s == null) ? "" : s.trim().replaceAll("[\\\\/:*?\"<>| ]", "_");
	}

	/**
	 * The base name of a calibration; a lens id below 0 leaves out the lens part.
	 */
	private static String _baseName(String exFilterName, String emFilterName, int lensId, ICPolychroicMirror polychroic)
	{
		// For example, ex "DAPI", em "447/60", lens id 2 and mirror "Quad" give
		// "DAPI_447_60_L2_PQuad".
		StringBuilder sb = new StringBuilder(_part(exFilterName)).append('_').append(_part(emFilterName));
		if (lensId >= 0)
			sb.append("_L").append(lensId);
		// A mirror with a blank or missing name leaves the polychroic part out, just as having no
		// mirror does.
		if (polychroic != null && polychroic.getName() != null && !polychroic.getName().trim().isEmpty())
			sb.append("_P").append(_part(polychroic.getName()));
		return sb.toString();
	}

	/**
	 * The existing file of the lens's calibration or, failing that, of the calibration for every
	 * lens; null when neither exists.
	 */
	private static File _find(String exFilterName, String emFilterName, ICLen lens, ICPolychroicMirror polychroic, String suffix)
	{
		File dir = _repository();
		// A null lens skips the lens-specific name and goes straight to the name for every lens.
		if (lens != null)
		{
			File file = new File(dir, _baseName(exFilterName, emFilterName, lens.getId(), polychroic) + suffix);
			if (file.isFile())
				return file;
		}
		File file = new File(dir, _baseName(exFilterName, emFilterName, -1, polychroic) + suffix);
		return file.isFile() ? file : null;
	}

	private static ICLen _currentLens()
	{
		return ScanManager.getSharedInstance().getCurrentLens();
	}

	private static ICPolychroicMirror _currentPolychroic()
	{
		return ScanManager.getSharedInstance().getCurrentPolychroicMirror();
	}

	/**
	 * The gain image of the filter pair under the current objective lens and polychroic mirror,
	 * or null.
	 */
	public String getGainImageFilePath(String exFilterName, String emFilterName)
	{
		return getGainImageFilePath(exFilterName, emFilterName, false);
	}

	/**
	 * As getGainImageFilePath(ex, em); with anyLens, the calibration for every lens is taken first
	 * when it exists.
	 */
	public String getGainImageFilePath(String exFilterName, String emFilterName, boolean anyLens)
	{
		// Passing a null lens makes the first lookup try only the calibration for every lens; when
		// that is absent, the usual lens-first lookup runs.
		File file = anyLens ? _find(exFilterName, emFilterName, null, _currentPolychroic(), GAIN_SUFFIX) : null;
		if (file == null)
			file = _find(exFilterName, emFilterName, _currentLens(), _currentPolychroic(), GAIN_SUFFIX);
		return (file != null) ? file.getAbsolutePath() : null;
	}

	/**
	 * The offset image of the filter pair under the current objective lens and polychroic mirror,
	 * or null.
	 */
	public String getOffsetImageFilePath(String exFilterName, String emFilterName)
	{
		return getOffsetImageFilePath(exFilterName, emFilterName, false);
	}

	/**
	 * As getOffsetImageFilePath(ex, em); with anyLens, the calibration for every lens is taken
	 * first when it exists.
	 */
	public String getOffsetImageFilePath(String exFilterName, String emFilterName, boolean anyLens)
	{
		File file = anyLens ? _find(exFilterName, emFilterName, null, _currentPolychroic(), OFFSET_SUFFIX) : null;
		if (file == null)
			file = _find(exFilterName, emFilterName, _currentLens(), _currentPolychroic(), OFFSET_SUFFIX);
		return (file != null) ? file.getAbsolutePath() : null;
	}

	/**
	 * True when both images of the filter pair's calibration exist under the current objective
	 * lens and polychroic mirror.
	 */
	public boolean containsFFCImageFiles(String exFilterName, String emFilterName)
	{
		// The gain and offset files are found separately, each lens-specific first and then for
		// every lens.
		return getGainImageFilePath(exFilterName, emFilterName) != null
				&& getOffsetImageFilePath(exFilterName, emFilterName) != null;
	}

	/**
	 * When the gain image of the filter pair's calibration under the current objective lens and
	 * polychroic mirror was last changed, or -1 without one.
	 */
	public long getGainImageFileTimeStamp(String exFilterName, String emFilterName)
	{
		String gain = getGainImageFilePath(exFilterName, emFilterName);
		// File.lastModified gives milliseconds since the epoch, and 0 when the file has gone since
		// the path was found.
		return (gain != null) ? new File(gain).lastModified() : -1;
	}

	/**
	 * True when both images of the channel's calibration exist.
	 */
	public boolean containsFFCImageFiles(ChannelSetupInfo channel, ICLen lens, ICCamera camera, ICPolychroicMirror polychroic)
	{
		// The lens and mirror come from the arguments rather than from ScanManager, so callers can
		// check a setup other than the current one.
		return channel != null && _find(channel.getExFilterName(), channel.getEmFilterName(), lens, polychroic, GAIN_SUFFIX) != null
				&& _find(channel.getExFilterName(), channel.getEmFilterName(), lens, polychroic, OFFSET_SUFFIX) != null;
	}

	/**
	 * When the gain image of the channel's calibration was last changed, or -1 without one.
	 */
	public long getGainImageFileTimeStamp(ChannelSetupInfo channel, ICLen lens, ICCamera camera, ICPolychroicMirror polychroic)
	{
		File gain = (channel != null) ? _find(channel.getExFilterName(), channel.getEmFilterName(), lens, polychroic, GAIN_SUFFIX) : null;
		return (gain != null) ? gain.lastModified() : -1;
	}

	/**
	 * The correction filter of the channel's calibration, or null when the images are missing or
	 * cannot be read.
	 */
	public FlatFieldCorrectionFilter findFlatFieldCorrectionFilter(ChannelSetupInfo channel, ICLen lens, ICCamera camera, ICPolychroicMirror polychroic)
	{
		if (channel == null)
			return null;
		File gain = _find(channel.getExFilterName(), channel.getEmFilterName(), lens, polychroic, GAIN_SUFFIX);
		File offset = _find(channel.getExFilterName(), channel.getEmFilterName(), lens, polychroic, OFFSET_SUFFIX);
		if (gain == null || offset == null)
			return null;
		try
		{
			// Reading either image can throw IOException; that is logged and reported as no
			// filter.
			return new FlatFieldCorrectionFilter(gain.getAbsolutePath(), offset.getAbsolutePath());
		}
		catch (IOException e)
		{
			Debug.warn("Failed to read the flat field calibration " + gain.getName(), e);
			return null;
		}
	}

	/**
	 * Gives the channel the correction filter of its calibration under the current lens and
	 * polychroic mirror, set to the binning, or none.
	 */
	public void setFFCFilter(ChannelSetupInfo channel, int binning)
	{
		// The current lens and mirror come from ScanManager, and the camera argument is passed as
		// null.
		FlatFieldCorrectionFilter filter = findFlatFieldCorrectionFilter(channel, _currentLens(), null, _currentPolychroic());
		if (filter != null)
			filter.setBinning(binning);
		// The channel is given null when no calibration is found or it cannot be read.
		channel.setPossibleFlatFieldCorrectionFilter(filter);
	}

	/**
	 * Measures the calibration of the channel under the current objective lens and polychroic
	 * mirror at binning 1: a flat field image with the channel's settings gives the gain image,
	 * an image at the same exposure with the illumination off gives the offset image. Both are
	 * written to the repository as 16 bit TIFF files, replacing an earlier calibration.
	 *
	 * @return true when both images were written
	 */
	public boolean measureFlatFieldCorrection(ChannelSetupInfo channel) throws Exception
	{
		if (channel == null)
			return false;
		ScanManager scanManager = ScanManager.getSharedInstance();
		ICLen lens = _currentLens();
		ICPolychroicMirror polychroic = _currentPolychroic();

		// Each image is fetched right after its own snapshot and before the next snapshot is
		// taken.
		scanManager.justPsSnapShot(channel, null, 1, 1);
		ScannerImage flat = scanManager.getScannerImage();

		// The dark image uses a new ChannelSetupInfo built from the channel with its laser power
		// fraction set to 0.
		ChannelSetupInfo darkChannel = new ChannelSetupInfo(channel);
		darkChannel.setLaserPower_frac(0);
		scanManager.justPsSnapShot(darkChannel, null, 1, 1);
		ScannerImage dark = scanManager.getScannerImage();

		// Comparing the two references rejects the case where both fetches returned the same image
		// object.
		if (flat == null || dark == null || flat == dark)
			return false;

		File dir = _repository();
		// Creates the repository folder, with any missing parents, before the first calibration is
		// written.
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			Debug.warn("Cannot create the flat field correction repository " + dir);
			return false;
		}
		// Without a current lens, the id -1 writes the calibration that holds for every lens.
		String base = _baseName(channel.getExFilterName(), channel.getEmFilterName(), (lens != null) ? lens.getId() : -1, polychroic);
		// The offset file is written only after the gain file succeeds, so a failure can leave a
		// new gain image beside an old offset image.
		return _writeTiff(flat, new File(dir, base + GAIN_SUFFIX)) && _writeTiff(dark, new File(dir, base + OFFSET_SUFFIX));
	}

	/**
	 * Writes the image's first plane (unsigned 16 bit, little-endian) as a 16 bit grey TIFF.
	 */
	private static boolean _writeTiff(ScannerImage image, File file) throws IOException
	{
		int width = image.getImageWidth();
		int height = image.getImageHeight();
		// Takes the data buffer for index (0, 0, 0) from the image's memory reader as the raw
		// pixel bytes.
		byte[] data = ((FiveDImageMemoryReader) image.getDataReaderObject()).getDataBuffer(0, 0, 0);
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster raster = out.getRaster();
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Two bytes per pixel in row order; for width 100, pixel (3, 2) starts at byte 2 ×
				// 203 = 406, and bytes 0x34, 0x12 give the sample 0x1234.
				int i = 2 * (y * width + x);
				raster.setSample(x, y, 0, (data[i] & 0xff) | ((data[i + 1] & 0xff) << 8));
			}
		}
		// ImageIO.write returns false when no registered writer handles the "tif" format.
		if (!ImageIO.write(out, "tif", file))
		{
			Debug.warn("No TIFF writer for " + file);
			return false;
		}
		return true;
	}

	/**
	 * Logs the channels of the current protocol whose calibration is missing, when the protocol
	 * uses flat field correction. Returns the number of such channels.
	 */
	public int checkExistingFFCFileStatus()
	{
		AcquisitionProtocol protocol = ProtocolConfig.getCurrentProtocol();
		// Without a protocol, a camera section or flat field correction turned on, nothing is
		// checked and 0 is returned.
		if (protocol == null || protocol.getCamera() == null || !protocol.getCamera().isUse_ffc())
			return 0;
		int missing = 0;
		for (Wavelength wavelength : protocol.getWavelengths())
		{
			// Every wavelength is checked against the current lens and mirror from ScanManager.
			if (getGainImageFilePath(wavelength.getExFilterName(), wavelength.getEmFilterName()) == null
					|| getOffsetImageFilePath(wavelength.getExFilterName(), wavelength.getEmFilterName()) == null)
			{
				missing++;
				Debug.warn("No flat field calibration for " + wavelength.getExFilterName() + " / " + wavelength.getEmFilterName());
			}
		}
		return missing;
	}
}
