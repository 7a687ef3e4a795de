/*
 * Supplies JNA load options with a function mapper that translates the Java method names of
 * IComputeChromaticCorrectionJNA into the decorated C++ symbol names exported by the native
 * library. A method name that is not in the map gets null from getFunctionName.
 */
package com.api.applications.boxer.utils;

import com.sun.jna.FunctionMapper;
import com.sun.jna.Library;
import com.sun.jna.NativeLibrary;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class ComputeMapper {
	static Map<String, FunctionMapper> options = new HashMap<String, FunctionMapper>();
	static {
		options.put(Library.OPTION_FUNCTION_MAPPER, new FunctionMapper() {
			Map<String, String> map = new HashMap<String, String>() {
				{
					put("ComputeChromaticCorrection", "?ComputeChromaticCorrection@@YAXPEBUemxArray_uint16_T@@0QEANQEAH@Z");
					put("CreateEmxArray", 		  "?emxCreate_uint16_T@@YAPEAUemxArray_uint16_T@@" + "HH@Z");
					put("DestroyEmxArray", 		  "?emxDestroyArray_uint16_T@@YAXPEAUemxArray_uint16_T@@@Z");
				}
			};
			public String getFunctionName(NativeLibrary library, Method method) {
				String methodName = method.getName();
				String retVal = map.get(methodName);
				return retVal;
			}
		});
	}
}
