/*
 * Wraps a quantity as an immutable double. Equality by Double.compare treats NaN as equal to
 * itself and 0.0 as unlike -0.0, matching hashCode.
 */
package com.peldatec.util;

import java.io.Serializable;

/**
 * A quantity of something. Two quantities are equal when their values are.
 */
	
// **************************************************************************************************
// Class Declaration
// **************************************************************************************************
public class Quantity implements Serializable
	{
	/** The quantity */
	private final double value;
	
	public Quantity(double value)
		{
		this.value = value;
		}
	
	/**
	 * Raw value; formatObject of Quantity(3) writes 3.0.
	 */
	public double doubleValue() { return value; }
	
	public boolean equals(Object object)
		{
		return object instanceof Quantity && Double.compare(((Quantity) object).value, value) == 0;
		}
	
	public int hashCode() { return Double.hashCode(value); }
	}
