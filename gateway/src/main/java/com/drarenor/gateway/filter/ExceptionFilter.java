/*
 * Spring controller advice, active only under the StandardOutput profile, that turns exceptions
 * from request handling into error responses. NoHandlerFoundException gets a 404 whose body is the
 * string "404". Any DWException gets 400 and every other Throwable gets 500, both with the
 * standard error map as body. Both handlers mark the current request with an isError attribute
 * through one shared helper.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.gateway.output.StandardExceptionOutput;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.NoHandlerFoundException;

@ControllerAdvice
@Profile("StandardOutput")
public class ExceptionFilter {
    @ExceptionHandler(NoHandlerFoundException.class)
    public ResponseEntity<String> notFound404Handler(Throwable exception) {
        // Spring picks the most specific matching handler, so this one wins over the Throwable
        // handler below for missing routes.
        return this.generateErrorResponseEntity("404", HttpStatus.NOT_FOUND);
    }

    @ExceptionHandler(Throwable.class)
    public ResponseEntity<Map<String, Object>> exceptionHandler(Throwable exception) {
    	HttpStatus httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
    	// instanceof also matches any subclass of DWException.
    	if(exception instanceof DWException) {
    		httpStatus = HttpStatus.BAD_REQUEST;
    	}
    	Map<String, Object> standardErrorMessage = StandardExceptionOutput.getStandardErrorResult(httpStatus, exception);
        return this.generateErrorResponseEntity(standardErrorMessage, httpStatus);
    }

    private <T> ResponseEntity<T> generateErrorResponseEntity(T message, HttpStatus httpStatus) {
        // Reads the request bound to the current thread; currentRequestAttributes throws
        // IllegalStateException when none is bound, and the cast needs a servlet-based request.
        RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = ((ServletRequestAttributes) requestAttributes).getRequest();
        request.setAttribute("isError", true);
        return new ResponseEntity<>(message, httpStatus);
    }
}
