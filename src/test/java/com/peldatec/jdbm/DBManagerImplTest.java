package com.peldatec.jdbm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fbi.util.exception.ExceptionMainUtil;
import com.peldatec.util.Money;
import com.peldatec.util.Percent;
import com.peldatec.util.Quantity;
import com.sun.rowset.CachedRowSetImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DBManagerImplTest
{
	/** A caller's manager for a database that limits rows with a clause at the given position. */
	static class Windowed
		extends MariaDB
	{
		Windowed( int position )
		{
			setWindowingSupported( true );
			setLimitStatementPosition( position );
		}

		@Override
		public String formatWindowClause( int startIndex, int count )
		{
			if ( count < 0 )
			{
				return "";
			}
			return getLimitStatementPosition() == 20 ? " limit " + startIndex + ", " + count
				: " /*first " + count + " skip " + startIndex + "*/";
		}
	}

	private MariaDB manager = new MariaDB();

	@BeforeEach
	void table()
		throws SQLException
	{
		MariaDB.sql( "drop table if exists jdbm_t" );
		MariaDB.sql( "create table jdbm_t (ID int auto_increment primary key, name varchar(40), qty int)" );
		MariaDB.sql( "insert into jdbm_t (name, qty) values (?, ?), (?, ?), (?, ?), (?, ?)", "a", 1, "b", 2, "c", 2,
			"d", 3 );
	}

	@AfterEach
	void close()
	{
		manager.rollback();
		manager.close();
	}

	private static List<String> names( ResultSet result )
		throws SQLException
	{
		final List<String> names = new ArrayList<String>();
		while ( result.next() )
		{
			names.add( result.getString( "name" ) );
		}
		return names;
	}

	@Test
	void connectsAndKeepsTheConnectionUntilClosed()
		throws SQLException
	{
		final Connection c = manager.getConnection();
		assertSame( c, manager.getConnection() );
		assertTrue( c.getMetaData().getURL().contains( "127.0.0.1" ) );
		manager.close();
		assertTrue( c.isClosed() );
		assertNotSame( c, manager.getConnection() );
	}

	@Test
	void startsTheServiceOnceWhenTheServerCannotBeReachedThenFailsWithTheFirstFailure()
	{
		final MariaDB firebird = new MariaDB();
		firebird.init( "fb", "org.firebirdsql.jdbc.FBDriver", "jdbc:firebirdsql://localhost:1/test", "u", "p" );
		final SQLException e = assertThrows( SQLException.class, firebird::getConnection );
		assertTrue( e.getCause().getMessage().contains( "Unable to complete network request" ) );
		// this machine has no net command to start the service with
		assertTrue( e.getMessage().startsWith( "Cannot run program \"net\"" ), e.getMessage() );

		// any other failure is thrown as it is
		manager.setPassword( "wrong" );
		manager.setUserName( "nobody" );
		final SQLException denied = assertThrows( SQLException.class, manager::getConnection );
		assertTrue( denied.getMessage().contains( "Access denied" ), denied.getMessage() );
	}

	@Test
	void worksOnTheEntityManagersConnection()
		throws SQLException
	{
		final EntityManagerFactory factory = Persistence.createEntityManagerFactory( "jdbm-test" );
		try
		{
			final EntityManager em = factory.createEntityManager();
			final MariaDB jpa = new MariaDB();
			jpa.setEntityManager( em );
			final Connection[] sessions = new Connection[1];
			em.unwrap( Session.class ).doWork( c -> sessions[ 0 ] = c );
			assertSame( sessions[ 0 ], jpa.getConnection() );

			jpa.startTransaction();
			assertTrue( em.getTransaction().isActive() );
			assertEquals( 4, jpa.getRecordIDs( "select ID from jdbm_t" ).length );
			jpa.rollback();
			em.getTransaction().rollback();
			em.close();
		}
		finally
		{
			factory.close();
		}
	}

	@Test
	void commitKeepsAndRollbackUndoesTheTransaction()
		throws SQLException
	{
		manager.update( "delete from jdbm_t" );
		assertTrue( manager.isTransactionActive() );
		assertTrue( manager.rollback() );
		assertFalse( manager.isTransactionActive() );
		assertEquals( 4, MariaDB.sql( "select ID from jdbm_t" ).size() );

		manager.update( "delete from jdbm_t" );
		manager.commit();
		assertFalse( manager.isTransactionActive() );
		assertEquals( 0, MariaDB.sql( "select ID from jdbm_t" ).size() );

		final Statement s = manager.createStatement();
		manager.endTransaction();
		assertTrue( s.isClosed() );
	}

	@Test
	void runsPlainSqlAndRecordsIt()
		throws SQLException
	{
		assertEquals( List.of( "a", "b", "c", "d" ), names( manager.select( "select name from jdbm_t order by ID" ) ) );
		assertEquals( 2, names( manager.execute( "select name from jdbm_t where qty = ID" ) ).size() );

		assertEquals( 4, manager.update( "update jdbm_t set qty = ID" ) );
		assertEquals( "update jdbm_t set qty = ID", ExceptionMainUtil.getLastSQL() );

		final int id = manager.insert( "insert into jdbm_t () values ()" );
		manager.commit();
		assertEquals( MariaDB.sql( "select max(ID) from jdbm_t" ).get( 0 )[ 0 ], id );
	}

	@Test
	void insertsUpdatesSelectsAndDeletesRowsByID()
		throws SQLException
	{
		final int id = manager.insert( "jdbm_t", new String[] { "name", "qty" }, new Object[] { "e", 7 } );
		manager.update( "jdbm_t", id, new String[] { "qty" }, new Object[] { 8 } );
		manager.commit();
		assertArrayEquals( new Object[] { id, "e", 8 }, MariaDB.sql( "select * from jdbm_t where ID = ?", id ).get( 0 ) );

		assertEquals( List.of( "e" ), names( manager.selectRecord( "jdbm_t", id ) ) );
		final int[] ids = manager.selectRecordIDs( "jdbm_t", null, null );
		assertEquals( List.of( "b", "c" ), names( manager.selectRecords( "jdbm_t", ids, 1, 2 ) ) );

		manager.delete( "jdbm_t", id );
		manager.commit();
		assertTrue( MariaDB.sql( "select ID from jdbm_t where ID = ?", id ).isEmpty() );
	}

	@Test
	void buildsSelectsFromTableColumnsAndValues()
		throws SQLException
	{
		final String[] name = { "name" };
		assertEquals( List.of( "c", "b" ),
			names( manager.select( "jdbm_t", name, new String[] { "qty" }, new Object[] { 2 }, "name desc" ) ) );
		assertEquals( 4, names( manager.select( "jdbm_t", name, new String[0], new Object[0] ) ).size() );

		final int[] all = manager.getRecordIDs( "select ID from jdbm_t order by ID" );
		assertArrayEquals( all, manager.selectRecordIDs( "select ID from jdbm_t order by ID" ) );
		assertArrayEquals( new int[] { all[ 1 ], all[ 2 ] },
			manager.selectRecordIDs( "jdbm_t", new String[] { "qty" }, new Object[] { 2 } ) );
	}

	@Test
	void refusesSelectsThatCannotBeBuilt()
	{
		final String[] name = { "name" };
		final String[] qty = { "qty" };
		assertThrows( SQLException.class, () -> manager.select( "", name, qty, new Object[] { 1 } ) );
		assertThrows( SQLException.class, () -> manager.select( "jdbm_t", name, qty, new Object[0] ) );
		assertThrows( SQLException.class, () -> manager.select( "jdbm_t", name, null, new Object[] { 1 } ) );
		assertThrows( SQLException.class, () -> manager.select( "jdbm_t", name, qty, null ) );
		assertThrows( SQLException.class, () -> manager.select( "jdbm_t", new String[0], qty, new Object[] { 1 } ) );
	}

	@Test
	void windowsSelectsAtTheLimitPosition()
		throws SQLException
	{
		manager = new Windowed( 20 );
		assertEquals( List.of( "b", "c" ),
			names( manager.select( "jdbm_t", new String[] { "name" }, null, null, "ID", 1, 2 ) ) );
		assertEquals( List.of( "c" ), names( manager.select( "select name from jdbm_t order by ID", 2, 1 ) ) );

		manager.close();
		manager = new Windowed( 10 );
		assertEquals( 4, names( manager.select( "jdbm_t", new String[] { "name" }, null, null, "ID", 1, 2 ) ).size() );
		assertEquals( "select  /*first 2 skip 1*/ name from jdbm_t order by ID", ExceptionMainUtil.getLastSQL() );
		manager.select( "select name from jdbm_t", 1, 2 );
		assertEquals( "SELECT /*first 2 skip 1*/ name from jdbm_t", ExceptionMainUtil.getLastSQL() );
	}

	@Test
	void pagedSelectGivesThePageAndTheTotal()
		throws SQLException
	{
		manager = new Windowed( 20 );
		Object[] page = manager.select( "select name", " from jdbm_t order by ID", 1, 2 );
		assertEquals( List.of( "b", "c" ), names( (ResultSet) page[ 0 ] ) );
		assertEquals( 4, page[ 1 ] );

		// past the end, the window starts again at the first row
		page = manager.select( "select name", " from jdbm_t order by ID", 9, 2 );
		assertEquals( List.of( "a", "b" ), names( (ResultSet) page[ 0 ] ) );

		page = manager.select( "select name", " from jdbm_t where qty = ID" );
		assertEquals( 2, names( (ResultSet) page[ 0 ] ).size() );
		assertEquals( 2, page[ 1 ] );

		assertEquals( 3, manager.select( "select qty", " from jdbm_t", "distinct qty", 0, 0 )[ 1 ] );
		assertEquals( 3, manager.select( "select qty", " from jdbm_t group by qty", 0, 0 )[ 1 ] );

		page = manager.select( "select name", " from jdbm_t where qty > ID", 0, 10 );
		assertTrue( page[ 0 ] instanceof CachedRowSetImpl );
		assertFalse( ( (ResultSet) page[ 0 ] ).next() );
		assertEquals( 0, page[ 1 ] );
	}

	@Test
	void formatsSqlLiterals()
	{
		assertEquals( "NULL", manager.formatObject( null ) );
		assertEquals( "'it''s ok\uE000'", manager.formatObject( "it's\u0001 ok\uD800\uE000" ) );
		assertEquals( "'2026-12-01 09:30:00'", manager.formatObject( Timestamp.valueOf( "2026-12-01 09:30:00" ) ) );
		assertEquals( "''", manager.formatObject( new Date( 0 ) ) );
		final MariaDB other = new MariaDB();
		assertTrue( IntStream.range( 0, 100000 ).parallel().allMatch( i -> i % 2 == 0
			? manager.formatDate( Timestamp.valueOf( "2026-12-01 09:30:00" ) ).equals( "'2026-12-01 09:30:00'" )
			: other.formatDate( Timestamp.valueOf( "1999-07-15 23:05:59" ) ).equals( "'1999-07-15 23:05:59'" ) ) );
		assertEquals( "0.25", manager.formatObject( new Money( 0.25 ) ) );
		assertEquals( "3.0", manager.formatObject( new Quantity( 3 ) ) );
		assertEquals( "12.5", manager.formatObject( new Percent( 12.5 ) ).toString() );
		assertEquals( "1", manager.formatObject( true ) );
		assertEquals( "0", manager.formatObject( false ) );

		assertEquals( 0, manager.formatObject( 0 ) );
		assertEquals( "NULL", manager.formatObject( 0, false ) );
		assertEquals( 0, manager.formatObject( 0, false, true ) );
		assertEquals( 5, manager.formatObject( 5, false ) );

		assertEquals( "name like '%O''k%'", manager.formatLikeClause( "name", "O'k" ) );
		assertEquals( "upper(name) like 'AB%'", manager.formatLikeClause( "name", "ab", false, true ) );
		assertEquals( "upper(name) like '%AB'", manager.formatLikeClause( "name", "ab", true, false ) );
	}

	@Test
	void constructsInsertAndUpdateStrings()
		throws SQLException
	{
		final String[] columns = { "a", "woItemID", "c" };
		assertEquals( "insert into t (woItemID, c) values(0, 'x')",
			manager.constructInsertString( "t", columns, new Object[] { null, 0, "x" }, true ) );
		assertEquals( "insert into t () values()",
			manager.constructInsertString( "t", columns, new Object[3], false ) );
		assertEquals( "update Tag set a = 0, woItemID = NULL, c = 0 where ID = 4",
			manager.constructUpdateString( "Tag", 4, columns, new Object[] { 0, 0, 0 }, true ) );
		assertEquals( "update t set a = 0, woItemID = 0, c = 0 where ID = 4",
			manager.constructUpdateString( "t", 4, columns, new Object[] { 0, 0, 0 }, true ) );
		assertThrows( SQLException.class, () -> manager.constructInsertString( "t", columns, new Object[1], false ) );
		assertThrows( SQLException.class, () -> manager.constructUpdateString( null, 4, columns, new Object[3], false ) );
	}
}
