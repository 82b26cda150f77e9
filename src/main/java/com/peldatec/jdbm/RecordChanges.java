package com.peldatec.jdbm;

/**
 * Describes what a commit or a delete did to one record: the values before and after, and which
 * fields changed.
 */
	
// **************************************************************************************************
// Interface Declaration
// **************************************************************************************************
public interface RecordChanges
	{
	/** Returns the hash of the name of the table */
	public int getTableID();
	
	/** Returns the ID of the record */
	public int getRecordID();
	
	/** Returns the values before the change, or null where there were none */
	public Object[] getOldValues();
	
	/** Returns the values after the change, or null for a deleted record */
	public Object[] getNewValues();
	
	/** Returns one flag a field, true where the field changed, or null */
	public boolean[] getChanges();
	
	/** Returns true if the record was deleted */
	public boolean isDeleted();
	
	/** Returns true if the record was created */
	public boolean isNew();
	}
