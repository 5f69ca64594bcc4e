/*
 * Unchecked exception that pairs a message and cause with an OperationErrorCode reason, so callers
 * need not declare it.
 */
package com.brivelor.cloud.b.operation;

public class OperationException extends RuntimeException{
	private static final long serialVersionUID = 1L;
	private OperationErrorCode reason;
	
	public OperationException(String message, Throwable e, OperationErrorCode reason){
	    super(message, e);
		this.reason = reason;
	}
}
