/*
 * Sources an error can come from; the database is the only one.
 */
package com.fbi.util.exception;

/**
 * The parts of the program that an error can come from.
 */
public enum CodeObjectConst
{
	DATABASE
}
