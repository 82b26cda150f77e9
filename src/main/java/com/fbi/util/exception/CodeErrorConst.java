/*
 * Kinds of failure; the only one is a database connection failure.
 */
package com.fbi.util.exception;

/**
 * The kinds of error.
 */
public enum CodeErrorConst
{
	DB_CONNECTION
}
