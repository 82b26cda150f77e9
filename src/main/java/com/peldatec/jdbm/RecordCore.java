/*
 * Holds a record's class ID, ID and values as a serializable snapshot with no manager. It can be
 * cached or sent by Java serialization, and a record can be rebuilt from it. The constructor reads
 * all three from a BaseRecord; the getters only return them.
 */
package com.peldatec.jdbm;

import java.io.Serializable;

/**
 * The data of a record (class ID, ID and values) without its manager. This is what is cached or
 * sent across a non-connected environment, and what a record can be rebuilt from.
 */
	
// **************************************************************************************************
// Class Declaration
// **************************************************************************************************
public class RecordCore implements Serializable
	{
	// **************************************************************************************************
	// Instance Data Members
	// **************************************************************************************************
	/** Identifies the table and columns of the record */
	private long classID;
	/** The internal ID of the record */
	private int id;
	/** The values of the record, in the order of its column names */
	private Object[] values;
	
	// **************************************************************************************************
	// Constructors
	// **************************************************************************************************
	/**
	 * Takes a copy of the data of a record.
	 * @param record the record to copy
	 */
	public RecordCore(BaseRecord record)
		{
		// Rebuilding a record of another table from this core throws IllegalArgumentException.
		classID = record.getClassID();
		id = record.getID();
		// The clone is shallow: the array is the core's own, but the value objects are shared with
		// the record.
		values = record.getValues().clone();
		}
	
	// **************************************************************************************************
	// Processing Routines
	// **************************************************************************************************
	public long getClassID() { return classID; }
	
	public int getID() { return id; }
	
	/**
	 * Returns the held array itself, so a caller's change to it alters the snapshot.
	 */
	public Object[] getValues() { return values; }
	}
