package com.peldatec.jdbm;

import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

/**
 * This is the base class for any database class. It provides the mechanism for change-tracking
 * and manages the tracking of record ID and data.
 */
	
// **************************************************************************************************
// Class Declaration
// **************************************************************************************************
public abstract class BaseRecord implements Serializable
	{
	// **************************************************************************************************
	// Static Data Members
	// **************************************************************************************************
	/** Default ID for a record representing the internal ID */
	public static final String C_ID = "ID";
	/** ID value indicating that the record is new (not yet saved */
	public final static int NEW_RECORD = 0;
	// **************************************************************************************************
	// Instance Data Members
	// **************************************************************************************************
	/** The internal ID for this record. */
	private int id = NEW_RECORD;
	/** the Array of data for updating if the record has been changed */
	private transient Object[] data;
	/** Internal record ID used for cache checking */
	private long classID = 0;
	
	/** The manager handling this record */
	private transient DBManager dbManager = null;
	/** Do we want to ignore changes when loading the data */
	private boolean ignoreChanges;
	/** Is this record modified */
	private boolean modified = false;
	/** Number of field in the column names array */
	private int fieldCount = getColumnNames().length;
	/** Which fields have changed since the last commit */
	private boolean[] changes = new boolean[fieldCount];
	
	// **************************************************************************************************
	// Constructors
	// **************************************************************************************************
	/** 
	 * Create a new, blank database record. The default values will be specified in the {@link
	 * #setDefaultValues()} method by the implementing subclass. This will build a 'New' record
	 * which can be saved to the database by calling {@link #commit()}
	 */
	public BaseRecord()
		{
		// -----------------------------------------------------------------------------------------
		// Build the blank entry, ready for commit to the database.
		// -----------------------------------------------------------------------------------------
		setDefaultValues();
		}
		
	/**
	 * Create a BaseRecord using the data stored in a RecordCore object. This constructor is used
	 * to build a database entry for a record which already exists. To create a new entry, see the
	 * default constructor {@link #BaseRecord()}. It is intended that the data could be sent across
	 * a non-connected environment and still function properly. (I am not sure what will happen to 
	 * the DBManager in this case)
	 * @param core The RecordCore object to load
	 * @throws IllegalArgumentException where the classID of the core is not compatible with this 
	 * class.
	 */
	public BaseRecord(RecordCore core) throws IllegalArgumentException
		{
		// -----------------------------------------------------------------------------------------
		// Load in from the RecordCore
		// -----------------------------------------------------------------------------------------
		load(core, null);
		}
		
	// **************************************************************************************************
	// Abstract Methods
	// **************************************************************************************************
	/**
	 * Returns the name of the table which this record represents in the database.
	 * @return the table name
	 */
	public abstract String getTableName();
	
	/**
	 * Returns the names of all the columns in the table which this record represents. This method
	 * will return an array containing one for each field.
	 * @return the array of column names.
	 */
	public abstract String[] getColumnNames();
	
	/**
	 * This routine sets all values to their default values.
	 * This is used as part of creating a blank record.
	 */
	public abstract void setDefaultValues();
	
	/**
	 * Returns the value corresponding to each field in an array. If a field is not supported
	 * by this record, a null is returned in the relevant array position. The ID is not 
	 * considered a field in this case as it is represented in every record in every base.
	 * @return the array containing all field values
	 */
	public abstract Object[] getValues();

	/**
	 * Loads in the data from the values specified. This will be called by the loading factory 
	 * methods. The values will be presented in an array corresponding to the order of the 
	 * column names given by {@link #getColumnNames()}.
	 * @param values The array of data to load in
	 */
	protected abstract void setValues(Object[] values);
	
	// **************************************************************************************************
	// Processing Routines
	// **************************************************************************************************
	/**
	 * Indicates whether or not the connecting table has added the record.
	 * @return a boolean indicating a new record
	 */
	public final boolean isNew() { return id == NEW_RECORD; }
	
	/** Returns whether or not there have been any modifications made to this record. */
	public final boolean isModified() { return modified | isNew(); }
	
	/**
	 * Returns true if this field has been modified. Otherwise the original is correct
	 * @param field The field number (indexed from 0)
	 */
	public final boolean isModified(int field)
		{			
		// The non-short-circuit | always reads changes[field], so an out-of-range field throws
		// even for a new record.
		return isNew() | changes[field];
		}
	
	/**
	 * Returns the internal database ID associated with this record. This, and changes, 
	 * are all that would be required to update the record back on the database.
	 * @return the ID associated with this record
	 */
	public int getID() { return id; }
	
	/**
	 * Sets the internal database ID associated with this record. Setting this should only be 
	 * done in conjunction with the manager.
	 * @param id The new ID to associate
	 */
	public final void setID(int id) 
		{ 
		// Any negative ID is treated as NEW_RECORD, so 0 and every negative value mark a record as
		// unsaved.
		if(id < 0)
			{
			id = NEW_RECORD;
			}
		this.id = id; 
		}
		
	/**
	 * convenience method to show the internal contents. This generally wont need to be overridden.
	 * @return the String represenation of the data in this record
	 */
	public String toString()
		{
		// ------------------------------------------------------------------------------------------
		// Get the column names and their current values
		// ------------------------------------------------------------------------------------------
		String[] columns = getColumnNames();
		Object[] values = getValues();
		
		// ------------------------------------------------------------------------------------------
		// Now show all the field values for this record
		// ------------------------------------------------------------------------------------------
		StringBuilder temp = new StringBuilder();
		temp.append(getClass());
		temp.append(", representing table " + getTableName());
		if(isNew()) 
			{
			// isModified() includes isNew(), so a new record always shows both tags.
			temp.append(" [new record]");
			}
		if(isModified()) 
			{
			temp.append(" [modified record]");
			}
			// --------------------------------------------------------------------------------------
			// Show the data
			// --------------------------------------------------------------------------------------
			temp.append("\n    ");
			temp.append(C_ID);
			temp.append(" = ");
			temp.append(getID());
			for(int i = 0; i < columns.length; i++)
				{
				temp.append("\n    ");
				temp.append(columns[i]);
				temp.append(" = ");
				// Each value is formatted through the manager, or shown as it is when the record is
				// not connected. Values must line up index by index with the column names.
				temp.append(dbManager != null ? dbManager.formatObject(values[i]) : values[i]);
				}
		return temp.toString();
		}
	
	/**
	 * Generates a custom hashCode for this record from its ID and class ID.
	 */
	public int hashCode()
		{
		// ------------------------------------------------------------------------------------------
		// Combine the ID and class ID
		// ------------------------------------------------------------------------------------------
		int result = id;
		// This folds the 64-bit class ID into 32 bits by XOR-ing its high and low halves. Edits
		// leave the hash alone; saving a new record gives it an ID and so a new hash.
		result = 31 * result + (int) (classID ^ (classID >>> 32));
		return result;
		}
	
	/**
	 * Generates a custom equals algorithm for a record. It will compare the ID and return true 
	 * only if they are the same. If <code>object</code> is <i>not</i> an instance of 
	 * <code>BaseRecord<code> then this will return <b>false</b>
	 */
	public boolean equals(Object object)
		{ 
		// ------------------------------------------------------------------------------------------
		// A record always equals itself; else test if either one is a blank record or modified
		// ------------------------------------------------------------------------------------------
		if(object == this)
			return true;
		if(object == null || isNew() || isModified()) 
			return false;
	
		// ------------------------------------------------------------------------------------------
		// Do the test, but make sure it still isnt new or modified
		// ------------------------------------------------------------------------------------------
		if(getClass().equals(object.getClass()))
			{
			BaseRecord record = (BaseRecord) object;
			if(record.isNew() || record.isModified())
				return false;

			// Two records are equal only when they have the same concrete class, both are saved
			// and unmodified, and they share an ID.
			return (getID() == record.getID());
			}
		else
			return false;
		}		
	
	/** 
	 * Returns a stripped-down version of this record (data only); This is used for caching purposes
	 * @return the RecordCore representing this record
	 */
	public final RecordCore getCore()
		{
		return new RecordCore(this);
		}
	
	/**
	 * Delete this record from the database. This method will simply delete the record associated
	 * with this object and its <code>id</code>.
	 * <p><b>Note:</b> The id of this record will be set to <code>NEW_RECORD</code> (ie 0) and the
	 * class members will be set to their default vaules. If you plan on saving it again, then you 
	 * must cache a copy yourself.
	 * 
	 * @return A RecordChanges object indicating the object has been deleted.
	 * @throws SQLException thrown from the underlying database.
	 */
	public RecordChanges delete() throws SQLException
		{
		// ------------------------------------------------------------------------------------------
		// Set for later test
		// ------------------------------------------------------------------------------------------
		boolean existingRecord = !isNew();
		
		// ------------------------------------------------------------------------------------------
		// Set the class' data back to blank and return an object showing if it was deleted.
		// ------------------------------------------------------------------------------------------
		int oldID = getID();
		// These must be captured before the reset, because setDefaultValues, the data reset and
		// setID(NEW_RECORD) discard both the ID and the baseline.
		Object[] oldValues = data;
		// The row goes first, so a failing delete leaves the record as it was.
		if(existingRecord)
			dbManager.delete(getTableName(), oldID);

		setDefaultValues();
		data = null;
		setID(NEW_RECORD);
		
		// ------------------------------------------------------------------------------------------
		// Report only existing records as deleted
		// ------------------------------------------------------------------------------------------
		if(existingRecord)
			{
			// Change objects identify the table by the hash of its name, not by the name itself.
			return new BaseRecordDeleted(getTableName().hashCode(), oldID, oldValues);
			}
		else
			{
			// A record that was never saved is only reset. No database call is made and no change
			// object is returned.
			return null;
			}
		}
		
	
	/**
	 * Stores this record as a new row in the database or as an update to an existing row.
	 * <p>This also calculates and returns a set of changes, based on the original data and the 
	 * current data.
	 *
	 * @return a list describing the changes (if any were found) else <code>null</code> 
	 * @throws SQLException Represents any exception thrown by the underlying database
	 */
	public final RecordChanges commit() throws SQLException
		{
		// ------------------------------------------------------------------------------------------
		// Check if there's any point in saving
		// ------------------------------------------------------------------------------------------
		if (!isModified())
			{
			// isModified() is true for every new record, so a new record is always saved, even
			// with no field flagged.
			return null;
			}
		
		// ------------------------------------------------------------------------------------------
		// Work out all the changes that have been applied since the last commit.
		// ------------------------------------------------------------------------------------------
		RecordChanges recordChanges;
		Object[] values = getValues();
		String[] columns = getColumnNames();
		
		// ------------------------------------------------------------------------------------------ 
		// Calculate how many changes there are
		// ------------------------------------------------------------------------------------------
		int changeCount = 0;
		// The number of set flags sizes the column and value arrays for the update.
		for(boolean change:changes)
			{
			if(change) changeCount++;
			}
			
		// ------------------------------------------------------------------------------------------
		// Check if its a new record or is an existing one we are modifying
		// ------------------------------------------------------------------------------------------
		boolean newRecord = isNew();
		// A disconnected record skips the database entirely, but still produces a change object
		// and resets its tracking, as if it had been saved.
		if(isConnected())
			{
			// --------------------------------------------------------------------------------------
			// Store in the database
			// --------------------------------------------------------------------------------------
			if(newRecord)
				{
				// The ID returned by insert goes through setID, so a negative result leaves the
				// record new.
				setID(dbManager.insert(getTableName(), columns, values));
				}
			else
				{
				// Only flagged columns are sent. For example, with 5 columns flagged at 1 and 3,
				// cols is {columns[1], columns[3]}. If no flag is set (modified forced through
				// setModified(true)), update receives empty arrays.
				String[] cols = new String[changeCount];
				Object[] vals = new Object[changeCount];
				int index = 0;
				for(int i = 0; i < columns.length; i++)
					{
					if(changes[i])
						{
						cols[index] = columns[i];
						vals[index] = values[i];
						index++;
						}
					}
				dbManager.update(getTableName(), getID(), cols, vals);
				}
			}

		// newRecord was captured before the insert, because setID with the returned ID makes
		// isNew() false. Without it a just-inserted record would be reported as changed rather
		// than created.
		if(newRecord)
			recordChanges = new BaseRecordCreated(getTableName().hashCode(), getID(), values);
		else
			recordChanges = new BaseRecordChanged(getTableName().hashCode(), getID(), values, data, changes);
			
		// ------------------------------------------------------------------------------------------
		// Reset the original values to the current ones and show that the record is not modified
		// ------------------------------------------------------------------------------------------
		changes = new boolean[fieldCount];
		// The changes field was replaced with a fresh array just above rather than cleared in
		// place. That keeps the flags already handed to BaseRecordChanged intact as the committed
		// set.
		modified = false;
		// The committed values become the baseline that later commits, rollback and
		// getOriginalRecord compare against. The same array is held as the new values of the
		// returned change object.
		data = values;
		
		// ------------------------------------------------------------------------------------------
		// Return the list of changes as well as the ID for any new record
		// ------------------------------------------------------------------------------------------
		return recordChanges;
		}
		
	/**
	 * Sets the current data for the database to the original data. This will allow the user to
	 * perform any number of modifications without worrying about the fact that they are placed
	 * in the database. 
	 */
	public void rollback()
		{
		// ------------------------------------------------------------------------------------------
		// Only roll back if the record is not new and it is modified
		// ------------------------------------------------------------------------------------------
		if(!isModified() || isNew()) return;
	
		// ------------------------------------------------------------------------------------------
		// Only roll back if we have not just created the database copy
		// ------------------------------------------------------------------------------------------
		if(data != null)
			{
			// The stored baseline is reloaded, which also clears every change flag and the
			// modified state.
			loadValues(data);
			}
		}	
	
	// **************************************************************************************************
	// Routines for managing and testing the storage and integrity of the data
	// **************************************************************************************************
	/** Returns true if this class has been registered using the connect method */
	public final boolean isConnected() { return dbManager != null; }
	
	/** This will return a temporary copy of this record which can be used for manipulation but which
	 * will <b>not</b> be connected to this record.
	 */
	protected final BaseRecord getRecordData()
		{
		try {
			// This needs an accessible no-argument constructor, which also runs setDefaultValues.
			// Any failure is printed and null is returned.
			BaseRecord copy = getClass().newInstance();
			// The copy is never connected, so the modification scan in loadValues(RecordCore) is
			// skipped and the copy starts unmodified.
			copy.loadValues(getCore());
			return copy;
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}	
	
	/** 
	 * This routine allows descendants to access the manager if absolutely necessary. 
	 * @return the manager handling this record.
	 */
	protected final DBManager getDBManager() { return dbManager; }
	
	/**
	 * Load in the data from the record core or generate a blank record if <code>core</code> is
	 * <code>null</code>.
	 * @param core the core to laod from
	 * @throws IllegalArgumentException if the core is of a different class ID
	 */
	protected final void load(RecordCore core, DBManager manager) throws IllegalArgumentException
		{
		// ------------------------------------------------------------------------------------------
		// Generate the defaults
		// ------------------------------------------------------------------------------------------
		if(core == null)
			{
			connect(manager);
			setDefaultValues();
			}
		else
			{
			// --------------------------------------------------------------------------------------
			// Load from the data
			// --------------------------------------------------------------------------------------
			if(core.getClassID() != getClassID())
				{
				// Cores are matched by class ID, which is derived from the table and column names,
				// not from the Java class.
				throw new IllegalArgumentException("The record supplied is not compatible " +
					"with this class");
				}
			load(core.getID(), core.getValues(), manager);
			}
		}

	/**
	 * Load in the data and connect to the manager. This will set the ID and the values associated
	 * with this record. Then it will try to connect the values to the manager and update the 
	 * internal data tracking structure.
	 * @param id the ID of the record
	 * @param values the values in the columns in this record.
	 */
	protected final void load(int id, Object[] values, DBManager manager) 
		{
		// ------------------------------------------------------------------------------------------
		// We get here if we don't do anything with the core except load from it
		// ------------------------------------------------------------------------------------------
		setID(id);
		// Values are set first and the baseline is then read back through getValues, so data holds
		// the subclass's own view of what was loaded. The manager is attached last.
		loadValues(values);
		data = getValues();
		connect(manager);
		}
	
	/**
	 * Loads in all data from <code>core</code> using the {@link #setValues(Object[])} method. In 
	 * addition, it will also assign the identifer for this class and extract the id.
	 * @param core the RecordCore with the required info
	 * @throws IllegalArgumentException if the classID for <code>core</code> is different from the
	 * context for this object.
	 */
	protected final void loadValues(RecordCore core) throws IllegalArgumentException
		{
		// ------------------------------------------------------------------------------------------
		// Check if the core is of the correct type.
		// ------------------------------------------------------------------------------------------
		if(core.getClassID() != getClassID())
			{
			throw new IllegalArgumentException("The record supplied is not compatible " +
				"with this class");
			}
		
		// ------------------------------------------------------------------------------------------
		// Load in the values and the ID
		// ------------------------------------------------------------------------------------------
		setID(core.getID());
		
		// ------------------------------------------------------------------------------------------
		// Load in the data
		// ------------------------------------------------------------------------------------------
		Object[] values = core.getValues();
		// The private loadValues has just cleared every flag. The scan below re-flags only fields
		// that differ from data, and it runs only when connected and not new.
		loadValues(values);
		
		// ------------------------------------------------------------------------------------------
		// If we are connecting with the current record (even a fake one) its worth checking if 
		// anything is modified.
		// ------------------------------------------------------------------------------------------
		if(isConnected() && !isNew())
			{
			for(int i = 0; i < fieldCount; i++)
				{
				// A field counts as changed when exactly one side is null, or when equals reports
				// a difference. Two nulls count as unchanged. Both arrays must hold at least
				// fieldCount entries.
				if(data[i] == null)
					{
					if(values[i] != null) setModified(i);
					}
				else if(values[i] == null)
					setModified(i);
				else if(!values[i].equals(data[i]))
					setModified(i);
				}
			}		
		}
	
	/** This method will generate a new BaseRecord object with the original data in it.
	 * If the BaseRecord has not been connected (no data to use) a warning is printed.
	 */
	public BaseRecord getOriginalRecord()
		{
		try {
			BaseRecord rec = getClass().newInstance();
			// The copy is loaded from the baseline values, if any, and is not connected to any
			// manager.
			if(data == null)
				System.out.println("*** Record has not been connected (data == null). " +
					"Use manager.connectRecord(BaseRecord) ***");
			else
				rec.loadValues(data);
			return rec;
			}
		catch(Exception e)
			{
			e.printStackTrace();
			return null;
			}
		}
	
	/**
	 * This method does the actual loading in from the core (ie only data). It will call the
	 * descendants implementation of {@link #setValues(Object[])} to load in the actual data.
	 * @param values The values to load in
	 */
	private void loadValues(Object[] values)
		{
		// While ignoreChanges is set, setModified does nothing, so the subclass setters called
		// from setValues do not flag the fields being loaded.
		ignoreChanges = true;
		setValues(values);
		ignoreChanges = false;
		// Loading always ends with no field flagged and the record unmodified. Callers that need
		// differences flagged re-scan against data afterwards.
		changes = new boolean[fieldCount];
		modified = false;		
		}
	
	/**
	 * Connect to the basemanager which created this object.
	 * @param manager the manager to connect to.
	 */
	protected final void connect(DBManager manager)
		{ 
		// This replaces any earlier manager. Passing null disconnects the record, after which
		// commit no longer writes to the database.
		dbManager = manager; 
		}
	
	/**
	 * Connect to the manager, store the original values and flag every field that differs from them.
	 * @param manager the manager to connect to.
	 * @param originalValues the values originally stored for this record
	 */
	protected final void connect(DBManager manager, Object[] originalValues)
		{
		dbManager = manager;
		data = originalValues;
		Object[] values = getValues();
		// data is stored even for a new record, but a new record has nothing to compare against,
		// so no field is flagged.
		if(isNew())
			{
			return;
			}
		for(int i = 0; i < fieldCount; i++)
			{
			if(data[i] == null)
				{
				if(values[i] != null) setModified(i);
				}
			else if(values[i] == null)
				setModified(i);

			else if(!values[i].equals(data[i]))
				setModified(i);
			}
		}
	
	/**
	 * Load in the values from this record. To do this we 
	 * <ul>
	 * <li>Connect to the manager
	 * <li>Load in the raw data
	 * <li>Check for modifications
	 * </ul>
	 * @param record the record to load in data from
	 * @param manager the manager to connect to (if applicable)
	 */
	protected final void loadValues(BaseRecord record, DBManager manager)
		{
		// ------------------------------------------------------------------------------------------
		// Connect to the manager first
		// ------------------------------------------------------------------------------------------
		connect(manager);
		
		// ------------------------------------------------------------------------------------------
		// Load in the data from the record
		// ------------------------------------------------------------------------------------------
		Object[] values = record.getValues();
		// Loading clears every flag. The existing data baseline is left untouched, so the scan
		// below measures the copied values against what this record last loaded or committed.
		loadValues(values);
		
		// ------------------------------------------------------------------------------------------
		// If we are connecting with the current record (even a fake one) its worth checking if 
		// anything is modified.
		// ------------------------------------------------------------------------------------------
		if(isNew())
			{
			return;
			}
		for(int i = 0; i < fieldCount; i++)
			{
			if(data[i] == null)
				{
				if(values[i] != null) setModified(i);
				}
			else if(values[i] == null)
				setModified(i);

			else if(!values[i].equals(data[i]))
				setModified(i);
			}
		}
		
	// **************************************************************************************************
	// Routines for safely extracting typed data from objects
	// **************************************************************************************************
	protected final Date safeDate(Object value)
		{
		// Subclasses of Date, such as java.sql.Date and java.sql.Timestamp, pass through
		// unchanged. Any other type gives null.
		if(value == null) 
			return null;
		if(value instanceof Date) 
			return (Date) value;
		return null;
		}
		
	/**
	 * Non-Money numbers are converted through double. Null or any other type gives a zero Money,
	 * never null, unlike safeDate and safeCalendar.
	 */
	protected final Money safeMoney(Object value)
		{
		if(value instanceof Money) 
			return (Money) value;
		if(value instanceof Number) 
			return new Money(safeDouble(value));
		return new Money(0L);
		}

	protected final Quantity safeQuantity(Object value)
		{
		if(value instanceof Quantity) 
			return (Quantity) value;
		if(value instanceof Number) 
			return new Quantity(safeDouble(value));
		return new Quantity(0L);
		}

	protected final Percent safePercent(Object value)
		{
		if(value instanceof Percent) 
			return (Percent) value;
		if(value instanceof Number) 
			return new Percent(safeDouble(value));
		return new Percent(0L);
		}
		
	protected final Calendar safeCalendar(Object value)
		{
		if(value == null)
			{
			return null;
			}
		if(value instanceof Date)
			{
			// The calendar uses the default time zone and locale.
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date) value);
			return cal;
			}
		return null;
		}
	
	protected final int safeInt(Object value)
		{
		if(value != null && value instanceof Number)
			return ((Number) value).intValue();
		return 0;
		}

	protected final double safeDouble(Object value)
		{
		if(value != null && value instanceof Number) 
			return ((Number) value).doubleValue();
		return 0;
		}
		
	protected final float safeFloat(Object value)
		{
		if(value != null && value instanceof Number) 
			return ((Number) value).floatValue();
		return 0;
		}
		
	protected final boolean safeBoolean(Object value)
		{
		if(value == null) return false;
		// Numbers are truncated to int before the test. For example, 0.5 gives 0 and so false, and
		// any negative value gives false.
		if(value instanceof Number) 
			return ((Number) value).intValue() > 0;
		else if(value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		else
			return false;
		}
		
	protected final String safeString(Object value)
		{
		// Null gives an empty string, never null.
		if(value == null)
			return "";
			
		if(value instanceof String)
			return (String) value;
		
		try {
			// This looks up a String constructor taking exactly the value's runtime class. For
			// example, a char[] {'a','b'} gives "ab" through String(char[]). Any class without
			// such a constructor falls back to toString().
			Constructor c = String.class.getConstructor(value.getClass());
			return (String) c.newInstance(value);
			}
		catch(Exception e)
			{
			return value.toString();	
			}
		}
	
	/**
	 * Returns an integer which identifies this type of record represented by this class. This is
	 * built on the first call, then its simply loaded from cache.
	 * @return the id representing this class
	 */
	protected long getClassID()
		{
		// Zero means the ID has not been computed yet. generateClassID always sets bit 0, so once
		// it has run the cached value is never 0 and is not recomputed. The field is not
		// transient, so a deserialized record keeps its cached value.
		if(classID == 0L)
			return generateClassID();
		else
			return classID;
		}
	
	/**
	 * Generates the class ID for this object. Its based on the pretty much the hash of the populated
	 * arrays returned by {@link #getTableName()} and {@link #getColumnNames()}.
	 * @return the generation ID
	 */
	private long generateClassID()
		{
		long result = getTableName().hashCode();
		String[] fields = getColumnNames();
		int length = fields.length;
		// With 33 or more columns the interval is 0 and no hash is shifted, so column order no
		// longer affects the result. An empty column list makes this divide by zero and throw
		// ArithmeticException.
		int interval = 32 / length;
		for(int i = 0; i < length; i++)
			{
			// Java applies the cast first, then the shift, then the XOR, so each column hash is
			// sign-extended to long and shifted before it is folded in. With 4 columns the
			// interval is 8, so hashes are shifted by 0, 8, 16 and 24 bits.
			result = result ^ (long)fields[i].hashCode() << (i * interval);
			}
		
		// ------------------------------------------------------------------------------------------
		// Set the minor bit and return
		// ------------------------------------------------------------------------------------------
		result |= 0x0000000000000001L;
		classID = result;
		return result;
		}
	
	/** 
	 * Returns the array of change flags maintained for this record.
	 * @return the change list 
	 */
	protected boolean[] getChanges()
		{
		return changes;
		}
	
	/**
	 * Inserts the supplied change. This will update modified and set change at position index to
	 * true. If <code>ignoreChanges</code> is to take place (ie we are loading in data from
	 * a record) then this method will do nothing at all.
	 * @param index the field index
	 */
	protected void setModified(int index)
		{
		// ------------------------------------------------------------------------------------------
		// Check if these changes should be ignored.
		// ------------------------------------------------------------------------------------------
		if(ignoreChanges)
			{
			return;
			}
		// ------------------------------------------------------------------------------------------
		// All other places have the potential to modify data
		// ------------------------------------------------------------------------------------------
		modified = true;
		// index must be below fieldCount, the column count taken when the record was built.
		changes[index] = true;
		}
	
	/**
	 * Sets the modified flag and clears all per-field change flags.
	 * @param modified the new modified state
	 */
	public void setModified(boolean modified)
		{
		this.modified = modified;
		// Every per-field flag is cleared even when modified is set to true. A later commit of an
		// existing record then updates no columns.
		changes = new boolean[fieldCount];
		}
	
	// **************************************************************************************************
	// Private Class RecordCreated
	// **************************************************************************************************
	private class BaseRecordCreated implements RecordChanges
		{
		// ------------------------------------------------------------------------------------------
		// Class Instance Members
		// ------------------------------------------------------------------------------------------
		private int record;
		private int table;
		private Object[] vals;
		
		// ------------------------------------------------------------------------------------------
		// Class constructor
		// ------------------------------------------------------------------------------------------
		protected BaseRecordCreated(int tableID, int recordID, Object[] values)
			{
			table = tableID;
			record = recordID;
			vals = values;
			}
		
		// ------------------------------------------------------------------------------------------
		// Implement RecordChanges Interface
		// ------------------------------------------------------------------------------------------
		public int getTableID() { return table; }
		public int getRecordID() { return record; }
		/**
		 * A creation has no earlier values and no per-field flags, so both are reported as null.
		 */
		public Object[] getOldValues() { return null;	}
		public Object[] getNewValues() {
			// Only the array is copied. The value objects themselves are shared with the record.
			Object[] result = new Object[vals.length];
			System.arraycopy(vals, 0, result, 0, vals.length);
			return result; }	
		public boolean[] getChanges() { return null; }
		public boolean isDeleted() { return false; }
		public boolean isNew() { return true; }
		}
	
	// **************************************************************************************************
	// Private Class RecordDeleted
	// **************************************************************************************************
	private class BaseRecordDeleted implements RecordChanges
		{
		// ------------------------------------------------------------------------------------------
		// Class Instance Members
		// ------------------------------------------------------------------------------------------
		private int record;
		private int table;
		private Object[] oldVals;
		
		// ------------------------------------------------------------------------------------------
		// Class constructor
		// ------------------------------------------------------------------------------------------
		protected BaseRecordDeleted(int tableID, int recordID, Object[] oldValues)
			{
			table = tableID;
			record = recordID;
			oldVals = oldValues;
			}
		
		// ------------------------------------------------------------------------------------------
		// Implement RecordChanges Interface
		// ------------------------------------------------------------------------------------------
		public int getTableID() { return table; }
		public int getRecordID() { return record; }
		public Object[] getOldValues() {
			// A record deleted with no loaded baseline reports an empty old-value array.
			if(oldVals == null) return new Object[0];
			Object[] result = new Object[oldVals.length];
			System.arraycopy(oldVals, 0, result, 0, oldVals.length);
			return result; }	
		public Object[] getNewValues() { return null;	}
		public boolean[] getChanges() { return null; }
		public boolean isDeleted() { return true; }
		public boolean isNew() { return false; }
		}

	// **************************************************************************************************
	// Private Class RecordChanged
	// **************************************************************************************************
	private class BaseRecordChanged implements RecordChanges
		{
		// ------------------------------------------------------------------------------------------
		// Class Instance Members
		// ------------------------------------------------------------------------------------------
		private Object[] vals;
		private Object[] oldVals;
		private boolean[] changes;
		private int record;
		private int table;
		
		// ------------------------------------------------------------------------------------------
		// Class constructor
		// ------------------------------------------------------------------------------------------
		protected BaseRecordChanged(int tableID, int recordID, Object[] newValues, 
			Object[] oldValues, boolean[] changeFlags)
			{
			table = tableID;
			record = recordID;
			vals = newValues;
			oldVals = oldValues;
			changes = changeFlags;
			}
		
		// ------------------------------------------------------------------------------------------
		// Implement RecordChanges Interface
		// ------------------------------------------------------------------------------------------
		public int getTableID() { return table; }
		public int getRecordID() { return record; }
		public Object[] getOldValues()
			{
			// --------------------------------------------------------------------------------------
			// Copy the original values, if any
			// --------------------------------------------------------------------------------------
			int length = 0;
			// A record committed with no loaded baseline reports an empty old-value array rather
			// than null.
			if(oldVals != null)
				{
				length = oldVals.length;
				}
			Object[] result = new Object[length];
			if(length > 0)
				{
				System.arraycopy(oldVals, 0, result, 0, length);
				}
			return result;
			}	
		
		public Object[] getNewValues()
			{
			Object[] result = new Object[vals.length];
			System.arraycopy(vals, 0, result, 0, vals.length);
			return result;
			}
		
		public boolean[] getChanges()
			{
			// The copy is sized by the enclosing record's fieldCount, so it has one flag per
			// column.
			boolean[] result = new boolean[fieldCount];
			System.arraycopy(changes, 0, result, 0, changes.length);
			return result;
			}
		
		public boolean isDeleted() { return false; }
		public boolean isNew() { return false; }
		}
	
	}
