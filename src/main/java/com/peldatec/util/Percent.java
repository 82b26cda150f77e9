/*
 * Wraps a percentage as an immutable double. Equality by Double.compare makes NaN equal to itself
 * and 0.0 differ from -0.0, in step with hashCode.
 */
package com.peldatec.util;

import java.io.Serializable;

/**
 * A percentage. Two percentages are equal when their values are; it prints as its plain number.
 */
	
// **************************************************************************************************
// Class Declaration
// **************************************************************************************************
public class Percent implements Serializable
	{
	/** The percentage */
	private final double value;
	
	public Percent(double value)
		{
		this.value = value;
		}
	
	public boolean equals(Object object)
		{
		return object instanceof Percent && Double.compare(((Percent) object).value, value) == 0;
		}
	
	public int hashCode() { return Double.hashCode(value); }
	
	/**
	 * A plain number with no percent sign: 12.5 prints 12.5 and 3 prints 3.0.
	 */
	public String toString() { return Double.toString(value); }
	}
