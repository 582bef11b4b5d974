/*
 * Turns a caught throwable into the gateway's standard error map. It first picks a target: a
 * DWException found by DWExceptionUtils if there is one, otherwise the root cause, otherwise the
 * caught throwable itself. It then fills the error type, instructors, message and stack trace from
 * that target. StandardOutput adds the status fields and request context.
 */
package com.drarenor.gateway.output;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.container.exceptions.DWExceptionUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpStatus;

public class StandardExceptionOutput extends StandardOutput {
	
	public static Map<String, Object> getStandardErrorResult(HttpStatus status, Throwable catchedException) {
		// These defaults stay only when the target is not a DWException, giving type Unexpected
		// and null instructors.
		String errorType = "Unexpected";
		Object errorInstructor = null;
		String stackTrace;
		
		Throwable targetE = getTargetException(catchedException);
		if(targetE instanceof DWException) {
			DWException dwException = (DWException)targetE;
			errorType = dwException.getErrorType();
			errorInstructor = dwException.getInstructors();
			stackTrace = StandardExceptionOutput.getStackTrace(dwException);
		} else {
			stackTrace = StandardExceptionOutput.getStackTrace(targetE);
		}
		
		// The stack trace is nested under debugInfo rather than placed at the top level of the
		// error map.
		Map<String, String> debugInfo = new HashMap<>();
		debugInfo.put("stackTrace", stackTrace);
		
		Map<String, Object> errorInfo = new HashMap<>();
		errorInfo.put("debugInfo", debugInfo);
		
		String errorMessage = targetE.getMessage();
		// A null or empty message becomes Unknown!, so errorMessage always carries text.
		if(errorMessage==null || errorMessage.isEmpty()) {
			errorMessage = "Unknown!";
		}
		errorInfo.put("errorMessage", errorMessage);
		errorInfo.put("errorInstructors", errorInstructor);
		errorInfo.put("errorType", errorType);
		
		// The status passed in here replaces the 200 OK entries that the base result map starts
		// with.
		return StandardOutput.getStandardResult(status, errorInfo);
	}
	
	private static Throwable getTargetException(Throwable catchedException) {
		Throwable result = null;
		
		if(catchedException!=null) {
			//Find and get the most reliable and suitable exceptions. 
			result = DWExceptionUtils.getDWException(catchedException);
			// The root cause is used only when no DWException is found in the chain.
			if(result==null) {
				result = ExceptionUtils.getRootCause(catchedException);
			}
		}
		// If neither lookup yields a throwable, the caught one is returned unchanged.
		return result==null?catchedException:result;
	}
	
	private static String getStackTrace(Throwable e) {
		// Captures the full printStackTrace output, including any "Caused by" sections, as a
		// single string.
		StringWriter sw = new StringWriter();
		PrintWriter printW = new PrintWriter(sw);
		e.printStackTrace(printW);
		return sw.toString();
	}
}
