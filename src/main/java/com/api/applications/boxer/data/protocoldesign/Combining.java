/*
 * Holds settings for combining image planes in a protocol: a plane count, three flags, a data
 * weight percentage, a start position string and a version. It also holds a PhaseContrastDIC block
 * that keeps the phase-contrast and DIC parameters. The owner constructor fills defaults through
 * _init, while the copy constructor builds a new phase block bound to the target protocol. Setters
 * for its own fields record a change code only when the value changes. The phase and DIC accessors
 * instead forward to the phase block, converting between double and float, so any change tracking
 * for those values is left to that block. equals and hashCode cover the own fields and the phase
 * block.
 */
package com.api.applications.boxer.data.protocoldesign;

public class Combining extends ProtocolMember implements IProtocolParameter {
	
	/**
	 * Default version given to each new Combining by _init.
	 */
	public static final String VERSION = "1.0";

	private String version;
	private int planes;
	private boolean adjust;
	private boolean bright_background;
	private boolean auto;
	private int data_weight_percent;
	private String start_at;

	private	PhaseContrastDIC		m_PhaseImage;


	public Combining(AcquisitionProtocol protocol) {
		super(protocol);
		_init();
	}

	// Copy constructor
	public Combining(Combining combining, AcquisitionProtocol protocol) {
		super(combining, protocol);
		version = (combining.version != null) ? new String(combining.version) : null;
		planes = combining.planes;
		adjust = combining.adjust;
		bright_background = combining.bright_background;
		auto = combining.auto;
		data_weight_percent = combining.data_weight_percent;
		start_at = (combining.start_at != null) ? new String(combining.start_at) : null;
		// A new PhaseContrastDIC is made from the source's block with the new protocol, so editing
		// the copy's phase settings does not touch the source; a null block stays null.
		m_PhaseImage = (combining.m_PhaseImage != null) ? new PhaseContrastDIC(combining.m_PhaseImage, protocol) : null;
	}

	private void _init() {
		// new String gives each instance its own version string rather than the shared constant.
		version = new String(VERSION);
		planes = 0;
		adjust = false;
		bright_background = false;
		auto = false;
		// start_at is not set here, so it stays null until setStart_at runs; the phase block
		// created next uses the owning protocol.
		data_weight_percent = 0;
		// Data members need to be instantiated
		m_PhaseImage = new PhaseContrastDIC(getProtocolMemberOwner());
	}

	public PhaseContrastDIC getPhaseImage() {return m_PhaseImage;}
	public void setPhaseImage(PhaseContrastDIC combiner_settings) {
		// The comparison uses equals, so a block with equal contents is not stored and no change
		// is recorded. Setting null is accepted, but the delegating accessors below need a
		// non-null block.
		if ((m_PhaseImage == null && combiner_settings != null) || (m_PhaseImage != null && !m_PhaseImage.equals(combiner_settings))) {
			m_PhaseImage = combiner_settings;
			this.addChangeCode("m_PhaseImage");
		}
	}
	
	public String getVersion() {return version;}
	public void setVersion(String version) {
		if ((this.version == null && version != null) || (this.version != null && !this.version.equals(version))) {
			this.version = version;
			this.addChangeCode("version");
		}
	}

	public int getPlanes() {return planes;}
	public void setPlanes(int planes) {
		if (this.planes != planes) {
			this.planes = planes;
			this.addChangeCode("planes");
		}
	}

	public boolean isAdjust() {return adjust;}
	public void setAdjust(boolean adjust) {
		if (this.adjust != adjust) {
			this.adjust = adjust;
			this.addChangeCode("adjust");
		}
	}

	public boolean isBright_background() {return bright_background;}
	public void setBright_background(boolean bright_background) {
		if (this.bright_background != bright_background) {
			this.bright_background = bright_background;
			this.addChangeCode("bright_background");
		}
	}

	public boolean isAuto() {return auto;}
	public void setAuto(boolean auto) {
		if (this.auto != auto) {
			this.auto = auto;
			this.addChangeCode("auto");
		}
	}

	public int getData_weight_percent() {return data_weight_percent;}
	public void setData_weight_percent(int data_weight_percent) {
		if (this.data_weight_percent != data_weight_percent) {
			this.data_weight_percent = data_weight_percent;
			this.addChangeCode("data_weight_percent");
		}
	}
	
	/*
	 * 	Most of the rest of these delegate to the phase image settings.
	 */
	public double getStep_size() {
		return m_PhaseImage.getDefocusStepSize();
	}
	public void setStep_size(double value) {
		// The double is narrowed to float, so reading it back may not return exactly the value
		// that was set.
		m_PhaseImage.setDefocusStepSize((float)value);
	}

	public String getStart_at() {return start_at;}
	public void setStart_at(String start_at) {
		if ((this.start_at == null && start_at != null) || (this.start_at != null && !this.start_at.equals(start_at))) {
			this.start_at = start_at;
			this.addChangeCode("start_at");
		}
	}

	public double getPhase_contrast_high_pass_filter() {
		return m_PhaseImage.getHighPassFilter();
	}
	public void setPhase_contrast_high_pass_filter(double value) {
		 m_PhaseImage.setHighPassFilter((float)value);
	}

	public int getPhase_contrast_invert_phase_out() {
		// Maps the boolean to 1 or 0 for int-based callers.
		return m_PhaseImage.getInvertPhase() ? 1 : 0; 
	}
	public void setPhase_contrast_invert_phase_out(int value) {
		// Only 1 means true: setting 2 stores false, and reading it back gives 0.
		m_PhaseImage.setInvertPhase(value == 1); 
	}

	public int getPhase_contrast_illumination_type() {
		return m_PhaseImage.getIlluminationType();
	}
	public void setPhase_contrast_illumination_type(int value) {
		m_PhaseImage.setIlluminationType(value);
	}

	public double getDic_contrast_angle() {
		// Radians are passed straight through; no degree conversion happens here.
		return m_PhaseImage.getDICContrastAngleRadians();
	}
	public void setDic_contrast_angle(double value) {
		m_PhaseImage.setDICContrastAngleRadians((float)value);
	}

	public int getDic_modulation_mode() {
		return m_PhaseImage.getDICModulationMode();
	}
	public void setDic_modulation_mode(int value) {
		m_PhaseImage.setDICModulationMode(value);
	}

	public double getDic_absorption() {
		return m_PhaseImage.getDICAbsorptionFactor();
	}
	public void setDic_absorption(double value) {
		m_PhaseImage.setDICAbsorptionFactor((float)value);
	}

	public double getDic_combiner_prism() {
		return m_PhaseImage.getDICPrismMotionRadians();
	}
	public void setDic_combiner_prism(double value) {
		m_PhaseImage.setDICPrismMotionRadians((float)value);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (adjust ? 1231 : 1237);
		result = prime * result + (auto ? 1231 : 1237);
		result = prime * result + (bright_background ? 1231 : 1237);
		result = prime * result + data_weight_percent;
		// Hashing the phase block keeps its settings part of the hash, matching the equals check
		// below.
		result = prime * result + ((m_PhaseImage == null) ? 0 : m_PhaseImage.hashCode());
		result = prime * result + planes;
		result = prime * result + ((start_at == null) ? 0 : start_at.hashCode());
		result = prime * result + ((version == null) ? 0 : version.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Combining other = (Combining) obj;
		if (adjust != other.adjust)
			return false;
		if (auto != other.auto)
			return false;
		if (bright_background != other.bright_background)
			return false;
		if (data_weight_percent != other.data_weight_percent)
			return false;
		if (m_PhaseImage == null) {
			if (other.m_PhaseImage != null)
				return false;
		} else if (!m_PhaseImage.equals(other.m_PhaseImage))
			return false;
		if (planes != other.planes)
			return false;
		if (start_at == null) {
			if (other.start_at != null)
				return false;
		} else if (!start_at.equals(other.start_at))
			return false;
		if (version == null) {
			if (other.version != null)
				return false;
		} else if (!version.equals(other.version))
			return false;
		return true;
	}
}
