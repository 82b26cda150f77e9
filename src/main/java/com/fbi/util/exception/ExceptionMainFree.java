/*
 * Unchecked exception whose message joins source and kind, as DATABASE: DB_CONNECTION, keeping the
 * cause.
 */
package com.fbi.util.exception;

/**
 * An unchecked error, identified by where it came from and what kind it is.
 */
public class ExceptionMainFree
	extends RuntimeException
{
	public ExceptionMainFree( CodeObjectConst codeObject, CodeErrorConst codeError, Throwable cause )
	{
		super( codeObject + ": " + codeError, cause );
	}
}
