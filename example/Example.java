/*
 * Runs one pass of the record library against MariaDB: MariaDBManager supplies only the database
 * type, and Item maps the four columns of example_item onto typed fields. main inits the manager,
 * creates the table, commits two new Items, edits one, reloads it by ID, deletes the other and
 * prints a paged select. The finally block closes the manager whatever fails. Each record commit
 * or delete returns a RecordChanges that print shows, and manager.commit makes the work permanent.
 */
import com.peldatec.jdbm.BaseRecord;
import com.peldatec.jdbm.DBManager;
import com.peldatec.jdbm.DBManagerImpl;
import com.peldatec.jdbm.RecordChanges;
import com.peldatec.util.Money;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

/**
 * A caller of the library: its own manager for MariaDB and its own record for
 * one table, saved, edited, loaded and deleted through them.
 * Arguments: [url [user [password]]], this machine's test database by default.
 */
public class Example
{
	/** The caller's manager: all it gives is the type of its database. */
	public static class MariaDBManager
		extends DBManagerImpl
	{
		@Override
		public String getDBType()
		{
			return "MariaDB";
		}
	}

	/** One row of the table example_item. Its fields have no initializers: BaseRecord sets them. */
	public static class Item
		extends BaseRecord
	{
		/**
		 * Same order as getValues and setValues; an index here is the index passed to setModified.
		 */
		private static final String[] COLUMNS = { "name", "qty", "price", "added" };

		private String name;
		private int qty;
		private Money price;
		private Date added;

		public Item()
		{
		}

		/**
		 * Attaches the record to the manager, so its first commit inserts a row.
		 */
		public Item( DBManager manager )
		{
			connect( manager );
		}

		/**
		 * Returns null when no row has that ID; otherwise passes the four column values, in
		 * COLUMNS order, to BaseRecord.load.
		 */
		public static Item load( int id, DBManager manager )
			throws SQLException
		{
			final ResultSet result = manager.selectRecord( "example_item", id );
			if ( !result.next() )
			{
				return null;
			}
			final Item item = new Item();
			item.load( id, new Object[] { result.getObject( "name" ), result.getObject( "qty" ),
				result.getObject( "price" ), result.getObject( "added" ) }, manager );
			return item;
		}

		@Override
		public String getTableName()
		{
			return "example_item";
		}

		@Override
		public String[] getColumnNames()
		{
			return COLUMNS;
		}

		@Override
		public void setDefaultValues()
		{
			// An array of nulls sent through setValues, so the name becomes empty and the other
			// fields take the defaults of the safe helpers.
			setValues( new Object[4] );
		}

		@Override
		public Object[] getValues()
		{
			return new Object[] { name, qty, price, added };
		}

		@Override
		protected void setValues( Object[] values )
		{
			// A value of the wrong type gives a default instead of an exception; for example,
			// safeMoney of a String gives a zero Money.
			name = safeString( values[ 0 ] );
			qty = safeInt( values[ 1 ] );
			price = safeMoney( values[ 2 ] );
			added = safeDate( values[ 3 ] );
		}

		/**
		 * Flags every column index, so a commit writes all four; returns this so it chains onto
		 * the constructor.
		 */
		public Item set( String name, int qty, Money price, Date added )
		{
			this.name = name;
			setModified( 0 );
			this.qty = qty;
			setModified( 1 );
			this.price = price;
			setModified( 2 );
			this.added = added;
			setModified( 3 );
			return this;
		}

		/**
		 * Flags only column 1, so a commit of a saved record updates just qty.
		 */
		public void setQty( int qty )
		{
			this.qty = qty;
			setModified( 1 );
		}
	}

	public static void main( String[] args )
		throws Exception
	{
		// Positional arguments: a user needs a URL before it, and a password needs both.
		final String url = args.length > 0 ? args[ 0 ] : "jdbc:mariadb://localhost:3306/test";
		final DBManager manager = new MariaDBManager();
		manager.init( "example", "org.mariadb.jdbc.Driver", url, args.length > 1 ? args[ 1 ] : "root",
			args.length > 2 ? args[ 2 ] : "" );
		try
		{
			manager.update( "create table if not exists example_item (ID int auto_increment primary key, "
				+ "name varchar(40), qty int, price decimal(10,2), added datetime)" );

			final Item first = new Item( manager ).set( "Bolt", 40, new Money( 0.25 ),
				Timestamp.valueOf( "2026-12-01 09:30:00" ) );
			final Item second = new Item( manager ).set( "Nut's cap", 15, new Money( 1.5 ),
				Timestamp.valueOf( "2026-12-02 14:00:00" ) );
			print( "saved", first.commit(), manager );
			print( "saved", second.commit(), manager );

			// second already has a row, so this commit is an update with only qty flagged.
			second.setQty( 12 );
			print( "edited", second.commit(), manager );
			manager.commit();

			final Item loaded = Item.load( second.getID(), manager );
			System.out.println( "loaded: " + loaded );

			print( "deleted", first.delete(), manager );
			manager.commit();

			// page[0] holds the rows and page[1] the total count of matching rows.
			final Object[] page = manager.select( "select ID, name, qty, price", " from example_item order by ID",
				0, 0 );
			System.out.println( "paged select: total " + page[ 1 ] );
			final ResultSet rows = (ResultSet) page[ 0 ];
			while ( rows.next() )
			{
				System.out.println( "  " + rows.getInt( "ID" ) + " " + rows.getString( "name" ) + " x"
					+ rows.getInt( "qty" ) + " at " + rows.getBigDecimal( "price" ) );
			}
			manager.commit();
		}
		finally
		{
			manager.close();
		}
	}

	/**
	 * The changed-flags line is skipped when getChanges is null.
	 */
	private static void print( String what, RecordChanges changes, DBManager manager )
	{
		System.out.println( what + ": record " + changes.getRecordID() + ", new " + changes.isNew() + ", deleted "
			+ changes.isDeleted() );
		print( "old", changes.getOldValues(), manager );
		print( "new", changes.getNewValues(), manager );
		if ( changes.getChanges() != null )
		{
			System.out.println( "  changed: " + java.util.Arrays.toString( changes.getChanges() ) );
		}
	}

	/**
	 * A null array, such as the new values of a deleted record, prints nothing.
	 */
	private static void print( String label, Object[] values, DBManager manager )
	{
		if ( values == null )
		{
			return;
		}
		final StringBuilder line = new StringBuilder( "  " ).append( label ).append( ":" );
		for ( final Object value : values )
		{
			line.append( ' ' ).append( manager.formatObject( value ) );
		}
		System.out.println( line );
	}
}
