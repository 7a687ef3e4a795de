/*
 * A map key pairing a reference emission filter name with an image emission filter name. Equality
 * and hash both cover the two fields and allow null in either.
 */
package com.api.icsconnector.data;

public class ChromaticRegistrationDataKey {
	public String RefEmFilter   = "";
	public String ImageEmFilter = "";
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash is 31*(31 + hash(ImageEmFilter)) + hash(RefEmFilter), with a null field
		// counting as 0.
		result = prime
		* result
		+ ((ImageEmFilter == null) ? 0 : ImageEmFilter
				.hashCode());
		result = prime * result
		+ ((RefEmFilter == null) ? 0 : RefEmFilter.hashCode());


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
		ChromaticRegistrationDataKey other = (ChromaticRegistrationDataKey) obj;
		if (ImageEmFilter == null) {
			if (other.ImageEmFilter != null)
				return false;
		} else if (!ImageEmFilter.equals(other.ImageEmFilter))
			return false;
		if (RefEmFilter == null) {
			if (other.RefEmFilter != null)
				return false;
		} else if (!RefEmFilter.equals(other.RefEmFilter))
			return false;

		return true;
	}
	
	public ChromaticRegistrationDataKey(){
		
	}

	/**
	 * The second argument fills ImageEmFilter. The fields are public, so changing one after the
	 * key is in a map leaves that entry unreachable.
	 */
	public ChromaticRegistrationDataKey(String referenceName, String reflecteName) {
		this.RefEmFilter   = referenceName;
		this.ImageEmFilter = reflecteName;
	}
	
	}
