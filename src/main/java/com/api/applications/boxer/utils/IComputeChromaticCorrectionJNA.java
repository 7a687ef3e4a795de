package com.api.applications.boxer.utils;

import com.api.framework.util.Platform;
import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public interface IComputeChromaticCorrectionJNA extends Library {
	
	/**
	 * Embedded class to deliver data into the required format 
	 */ 
	public static class emxArray_uint16_T extends Structure {

		public Pointer data;
		public Pointer size;
		public int allocatedSize;
		public int numDimensions;
		public boolean canFreeData;
		
		public emxArray_uint16_T() {
			super();
			setAlignType(Structure.ALIGN_MSVC);
		}
		
	    /**
	     * JNA lays out the fields in exactly this order.
	     */
	    protected List<String> getFieldOrder(){
	        // assigns the order of the fields when a function appears with this class as an argument
	        return Arrays.asList(new String[] { "data", "size", "allocatedSize", "numDimensions", "canFreeData" });
	    }

		/**
		 * Wraps native memory that already exists instead of allocating new memory.
		 */
		public emxArray_uint16_T(Pointer value) {
			super(value);
		}
		

		
		public static class ByReference extends emxArray_uint16_T implements Structure.ByReference {
			
		};
		
		public static class ByValue extends emxArray_uint16_T implements Structure.ByValue {
			
		};
		
	};
	
	class Initializer {
		
		static boolean s_IsExtracted = false;
		
		/**
		 * Unpacks the native libraries once per process, then loads strFileName through the given
		 * function mapper. An IOException while unpacking is only printed, and the load is still
		 * attempted.
		 */
		public static <V> V InitInstance(String strFileName, Class pThis, Map<String, FunctionMapper> mapper) {
			V retVal = null;
        	// Extract the native libraries from the jar only once
        	try {
	        	if(! s_IsExtracted) {
	        		NativeUtils.ExtractDLLsFromJar(Platform.getApplicationDir() + File.separator + s_JarFile);
	        		s_IsExtracted = true;
	        	}
        	} catch(IOException err) {
        		err.printStackTrace();
        	}
			retVal = (V) Native.load(strFileName, pThis, mapper);

			return retVal;
		}
	}

	
	/**
	 * These statics control the DLL name and entry points
	 */
	static final String s_JarFile = "ChromaticCorrectionNative.jar";
	static final String s_ComputeDLL = "ComputeChromaticCorrection";
	/********************************************************************************************
	 * 
	 * Global data
	 * 
	 ********************************************************************************************/
	public static final IComputeChromaticCorrectionJNA INSTANCE = (IComputeChromaticCorrectionJNA) Initializer.InitInstance(s_ComputeDLL, IComputeChromaticCorrectionJNA.class, ComputeMapper.options);
	
	/*
	 * Here is the default interface
	 * 	
	 * @param 	referenceImage		[in]
	 * @param 	trackerImage		[in]
	 * @param	p					[out]
	 *  	
	 */
	public emxArray_uint16_T CreateEmxArray(int numRows, int numColumns);
	public void DestroyEmxArray(Pointer p);
	/**
	 * Callers allocate M with 9 elements and p with 2, and the native code writes into them.
	 */
	public void ComputeChromaticCorrection(emxArray_uint16_T referenceImage, emxArray_uint16_T trackerImage, double [] M, int [] p);
}
