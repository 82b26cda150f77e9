/*
 * Wraps an amount as an immutable double. Equality uses Double.compare, so NaN equals NaN and 0.0
 * differs from -0.0, and hashCode agrees with it.
 */
package com.peldatec.util;

import java.io.Serializable;

/**
 * An amount of money. Two amounts are equal when their values are.
 */
	
// **************************************************************************************************
// Class Declaration
// **************************************************************************************************
public class Money implements Serializable
	{
	/** The amount */
	private final double value;
	
	public Money(double value)
		{
		this.value = value;
		}
	
	public double doubleValue() { return value; }
	
	public boolean equals(Object object)
		{
		return object instanceof Money && Double.compare(((Money) object).value, value) == 0;
		}
	
	public int hashCode() { return Double.hashCode(value); }
	}
