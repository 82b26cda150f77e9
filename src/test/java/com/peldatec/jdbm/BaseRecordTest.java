/*
 * Tests BaseRecord against a live MariaDB table through a small Item subclass. Each test starts
 * from a freshly created jdbm_item holding one row, Nut with qty 15 and price 1.5, and ends by
 * rolling back and closing the manager. The tests cover saving new and edited records with
 * per-column change flags, rollback of field values, deletion, snapshots through RecordCore and
 * serialization, equality, description and the conversion helpers. The static MariaDB.sql helper
 * sets up and reads rows apart from the record under test.
 */
package com.peldatec.jdbm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseRecordTest
{
	/** A caller's record of the table jdbm_item. */
	public static class Item
		extends BaseRecord
	{
		private String name;
		private int qty;
		private Money price;
		private Date added;

		public Item()
		{
		}

		/**
		 * A new unsaved record whose first commit inserts.
		 */
		Item( DBManager manager )
		{
			connect( manager );
		}

		/**
		 * Rebuilds from a snapshot; a core of another table throws IllegalArgumentException.
		 */
		Item( RecordCore core )
		{
			super( core );
		}

		static Item load( int id, DBManager manager )
			throws SQLException
		{
			// Column 1 is ID, so name through added are columns 2 to 5; next must find the row.
			final ResultSet r = manager.selectRecord( "jdbm_item", id );
			r.next();
			final Item item = new Item();
			// These become both the current and the original values, which rollback and the change
			// flags go back to.
			item.load( id, new Object[] { r.getObject( 2 ), r.getObject( 3 ), r.getObject( 4 ), r.getObject( 5 ) },
				manager );
			return item;
		}

		@Override
		public String getTableName()
		{
			return "jdbm_item";
		}

		@Override
		public String[] getColumnNames()
		{
			// Index 1 is qty, matching setModified(1) and the order of getValues.
			return new String[] { "name", "qty", "price", "added" };
		}

		@Override
		public void setDefaultValues()
		{
			setValues( new Object[4] );
		}

		@Override
		public Object[] getValues()
		{
			// qty boxes to Integer, so expected value arrays hold 40 while the bigint row reads
			// back as 40L.
			return new Object[] { name, qty, price, added };
		}

		@Override
		protected void setValues( Object[] values )
		{
			name = safeString( values[ 0 ] );
			qty = safeInt( values[ 1 ] );
			price = safeMoney( values[ 2 ] );
			added = safeDate( values[ 3 ] );
		}

		void setName( String name )
		{
			this.name = name;
			setModified( 0 );
		}

		void setQty( int qty )
		{
			this.qty = qty;
			setModified( 1 );
		}
	}

	/** The same record class on another table. */
	public static class Other
		extends Item
	{
		/**
		 * Only the table differs, enough for an Other core to be refused by Item and for an Other
		 * to be unequal to an Item.
		 */
		@Override
		public String getTableName()
		{
			return "jdbm_other";
		}
	}

	private static final Timestamp ADDED = Timestamp.valueOf( "2026-12-02 14:00:00" );

	/**
	 * JUnit makes a new instance per test, so each test gets its own manager and connection.
	 */
	private final MariaDB manager = new MariaDB();

	private int id;

	@BeforeEach
	void table()
		throws SQLException
	{
		MariaDB.sql( "drop table if exists jdbm_item" );
		// qty is bigint here, so direct row reads give Long while the record's field gives
		// Integer.
		MariaDB.sql( "create table jdbm_item (ID int auto_increment primary key, name varchar(40), qty bigint, "
			+ "price decimal(10,2), added datetime)" );
		MariaDB.sql( "insert into jdbm_item (name, qty, price, added) values (?, ?, ?, ?)", "Nut", 15, 1.5, ADDED );
		// Keeps the generated ID of the seeded row for loading.
		id = ( (Number) MariaDB.sql( "select max(ID) from jdbm_item" ).get( 0 )[ 0 ] ).intValue();
	}

	@AfterEach
	void close()
	{
		// Rollback before close discards anything a test left uncommitted through the manager.
		manager.rollback();
		manager.close();
	}

	private Object[] row( int id )
		throws SQLException
	{
		return MariaDB.sql( "select name, qty, price, added from jdbm_item where ID = ?", id ).get( 0 );
	}

	/**
	 * Round-trips a core through Java serialization, as a cache or remote call would.
	 */
	private static RecordCore travel( RecordCore core )
		throws Exception
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream( bytes ).writeObject( core );
		return (RecordCore) new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();
	}

	@Test
	void savesANewRecord()
		throws SQLException
	{
		// price is never set, so it comes back as a zero Money and added as null.
		final Item item = new Item( manager );
		item.setName( "Bolt" );
		item.setQty( 40 );
		final RecordChanges changes = item.commit();
		manager.commit();

		assertTrue( changes.isNew() );
		assertEquals( item.getID(), changes.getRecordID() );
		assertArrayEquals( new Object[] { "Bolt", 40, new Money( 0 ), null }, changes.getNewValues() );
		// Row read directly: bigint gives 40L and decimal(10,2) gives 0.00.
		assertArrayEquals( new Object[] { "Bolt", 40L, new BigDecimal( "0.00" ), null }, row( item.getID() ) );
		assertFalse( item.isModified() );
	}

	@Test
	void savesOnlyTheFlaggedColumnsOfAnEdit()
		throws SQLException
	{
		final Item item = Item.load( id, manager );
		item.setQty( 12 );
		// Changes name behind the record; since only qty is flagged, the commit leaves Cap in
		// place.
		MariaDB.sql( "update jdbm_item set name = ? where ID = ?", "Cap", id );
		final RecordChanges changes = item.commit();
		manager.commit();

		assertFalse( changes.isNew() || changes.isDeleted() );
		assertArrayEquals( new Object[] { "Nut", 15, new Money( 1.5 ), ADDED }, changes.getOldValues() );
		assertArrayEquals( new Object[] { "Nut", 12, new Money( 1.5 ), ADDED }, changes.getNewValues() );
		assertArrayEquals( new boolean[] { false, true, false, false }, changes.getChanges() );
		final Object[] row = row( id );
		assertArrayEquals( new Object[] { "Cap", 12L, new BigDecimal( "1.50" ), ADDED.toLocalDateTime() },
			new Object[] { row[ 0 ], row[ 1 ], row[ 2 ], ( (Timestamp) row[ 3 ] ).toLocalDateTime() } );
		// With nothing modified, a second commit returns null.
		assertNull( item.commit() );
	}

	@Test
	void flagsTheFieldsThatDifferFromTheOriginalValues()
		throws SQLException
	{
		final Item item = Item.load( id, manager );
		// Flags each field that differs from the loaded values: qty goes from 15 to 16 and added
		// becomes null.
		item.connect( manager, new Object[] { "Nut", 16, new Money( 1.5 ), null } );
		assertArrayEquals( new boolean[] { false, true, false, true }, item.getChanges() );

		final Item copy = Item.load( id, manager );
		copy.setName( "Cap" );
		final Item target = Item.load( id, manager );
		// Copying from a record that changed only name flags just index 0.
		target.loadValues( copy, manager );
		assertArrayEquals( new boolean[] { true, false, false, false }, target.getChanges() );

		// a field that stays null is not changed, one that becomes null is
		final Item empty = new Item();
		// ID 3 with all-null values, only in memory.
		empty.load( 3, new Object[4], manager );
		empty.loadValues( empty.getCore() );
		assertFalse( empty.isModified() );
		final Item loaded = Item.load( id, manager );
		loaded.loadValues( empty.getCore() );
		// Nut, 15, 1.5 and the seeded time all differ from the empty defaults, so all four are
		// flagged.
		assertArrayEquals( new boolean[] { true, true, true, true }, loaded.getChanges() );
	}

	@Test
	void rollsBackToTheLoadedThenTheCommittedValues()
		throws SQLException
	{
		final Item item = Item.load( id, manager );
		item.setQty( 99 );
		// With no commit yet, rollback restores the loaded 15 and clears the flags.
		item.rollback();
		assertEquals( 15, item.getValues()[ 1 ] );
		assertFalse( item.isModified() );

		item.setQty( 20 );
		// A record commit moves the baseline, so the next rollback returns to 20, not 15.
		item.commit();
		item.setQty( 21 );
		item.rollback();
		assertEquals( 20, item.getValues()[ 1 ] );
	}

	@Test
	void deletesTheRowAndResetsTheRecord()
		throws SQLException
	{
		final Item item = Item.load( id, manager );
		// Returns the old values and deletes the row; manager.commit makes the deletion permanent.
		final RecordChanges changes = item.delete();
		manager.commit();

		assertTrue( changes.isDeleted() );
		assertEquals( id, changes.getRecordID() );
		assertArrayEquals( new Object[] { "Nut", 15, new Money( 1.5 ), ADDED }, changes.getOldValues() );
		assertTrue( MariaDB.sql( "select ID from jdbm_item where ID = ?", id ).isEmpty() );
		// The record is reset to a new one with defaults, so its name is empty.
		assertTrue( item.isNew() );
		assertEquals( "", item.getValues()[ 0 ] );

		// a record never saved is only reset: it has no manager to call
		assertNull( new Item().delete() );
	}

	@Test
	void restoresARecordFromItsCore()
		throws Exception
	{
		final Item item = Item.load( id, manager );
		final RecordCore core = travel( item.getCore() );
		final Item restored = new Item( core );
		assertEquals( id, restored.getID() );
		assertArrayEquals( item.getValues(), restored.getValues() );

		final Item loaded = new Item();
		// Values from a core can fill a record that was never loaded.
		loaded.loadValues( core );
		assertArrayEquals( item.getValues(), loaded.getValues() );

		final RecordCore other = new Other().getCore();
		assertThrows( IllegalArgumentException.class, () -> new Item( other ) );
		assertThrows( IllegalArgumentException.class, () -> loaded.loadValues( other ) );

		item.setQty( 30 );
		// getRecordData copies the current values, edit included, into an unconnected and
		// unmodified record; getOriginalRecord keeps the loaded values.
		final BaseRecord copy = item.getRecordData();
		assertFalse( copy.isConnected() || copy.isModified() );
		assertEquals( 30, copy.getValues()[ 1 ] );
		assertEquals( 15, item.getOriginalRecord().getValues()[ 1 ] );
	}

	@Test
	void describesAndComparesRecords()
		throws SQLException
	{
		final Item item = Item.load( id, manager );
		final Item same = Item.load( id, manager );
		// Each column is listed indented on its own line; the loaded name appears quoted, while
		// the freshly set Washer below does not.
		assertTrue( item.toString().contains( "\n    name = 'Nut'\n    qty = 15\n    price = 1.5\n" ) );
		assertEquals( item, same );
		assertEquals( item.hashCode(), same.hashCode() );

		// hashCode stays fixed after an edit, while equals compares current values.
		final int hash = same.hashCode();
		same.setQty( 1 );
		assertNotEquals( item, same );
		assertTrue( same.equals( same ) );
		assertEquals( hash, same.hashCode() );
		final Item fresh = new Item();
		fresh.setName( "Washer" );
		assertTrue( fresh.equals( fresh ) );
		assertTrue( fresh.toString().contains( "\n    name = Washer\n" ) );
		// Two unsaved records on the same manager are not equal, though each equals itself.
		assertNotEquals( new Item( manager ), new Item( manager ) );
		assertNotEquals( item, new Other() );
	}

	@Test
	void readsTypedValues()
	{
		final Item item = new Item();
		final Date date = new Date( 1000 );
		// The helpers convert only matching types: 7L gives 7 but the String 7 gives 0, and a
		// BigDecimal gives Money while a String gives zero.
		assertEquals( 7, item.safeInt( 7L ) );
		assertEquals( 0, item.safeInt( "7" ) );
		assertEquals( new Money( 1.5 ), item.safeMoney( new BigDecimal( "1.5" ) ) );
		assertEquals( new Money( 0 ), item.safeMoney( "1.5" ) );
		assertEquals( new Quantity( 2 ), item.safeQuantity( 2 ) );
		assertEquals( new Percent( 0 ), item.safePercent( null ) );
		assertEquals( date, item.safeDate( date ) );
		// A date string is not parsed, and safeCalendar takes a Date but not a long.
		assertNull( item.safeDate( "2026-12-01" ) );
		assertEquals( date, item.safeCalendar( date ).getTime() );
		assertNull( item.safeCalendar( 1000L ) );
		assertEquals( 2.5, item.safeDouble( 2.5f ) );
		assertEquals( 0f, item.safeFloat( null ) );
		// True for a nonzero integer or TRUE; 0.5 and the String true give false.
		assertTrue( item.safeBoolean( 2 ) && item.safeBoolean( Boolean.TRUE ) );
		assertFalse( item.safeBoolean( 0.5 ) || item.safeBoolean( "true" ) );
		// safeString joins a char array, uses toString otherwise and gives an empty string for
		// null.
		assertEquals( "ab", item.safeString( new char[] { 'a', 'b' } ) );
		assertEquals( "5", item.safeString( 5 ) );
		assertEquals( "", item.safeString( null ) );
	}
}
