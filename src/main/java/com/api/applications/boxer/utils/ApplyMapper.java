/*
 * Builds a JNA options map keyed by Library.OPTION_FUNCTION_MAPPER. Its mapper turns the Java
 * method name ApplyChromaticCorrection into the fixed native symbol string stored here.
 */
package com.api.applications.boxer.utils;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ApplyMapper {
	static Map<String, FunctionMapper >options = new HashMap<String, FunctionMapper>();

	static {
		options.put(Library.OPTION_FUNCTION_MAPPER, new FunctionMapper() {		
			Map<String,String> map = new HashMap<String,String>() {{
				put("ApplyChromaticCorrection","?ApplyChromaticCorrection@@YAXPEBUemxArray_uint16_T@@QEBNPEAU1@@Z");}};
			// Any method name not in the map gets null from HashMap.get.
			public String getFunctionName(NativeLibrary library, Method method) {

				String name = method.getName();
				
				return map.get(name);
			}
		});	
	}
}
