package com.api.applications.boxer;

public interface CellDiveConstants {
		/**
		 * The same text as the "Cell DIVE" product name the standalone tools accept.
		 */
		public static final String	APP_NAME = "Cell DIVE";
		/** The preference Xpath to allow for multiple persistance data */
		public static final String	ROOT_PREFERENCE_NAME = "cell_dive";
}
