/*
 * Supplies a base JDBC data layer that subclasses adapt to one particular database. It lazily
 * opens a single cached connection, either through DriverManager or from a Hibernate entity
 * manager's session. Every query, update and insert goes through startTransaction, so the work
 * stays uncommitted until commit, rollback or endTransaction. Query helpers build SQL text by
 * joining table and column names with values rendered by the formatObject family, which quotes
 * strings and dates and can turn integer 0 into NULL. Statements made by createStatement are
 * tracked and all closed by endTransaction, so result sets returned by select can only be read
 * until the transaction ends.
 */
package com.peldatec.jdbm;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;
import com.fbi.util.UtilServices;
import com.fbi.util.exception.CodeErrorConst;
import com.fbi.util.exception.CodeObjectConst;
import com.fbi.util.exception.ExceptionMainFree;
import com.fbi.util.exception.ExceptionMainUtil;
import com.sun.rowset.CachedRowSetImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.persistence.EntityManager;

import org.hibernate.ejb.HibernateEntityManager;
import org.hibernate.jdbc.Work;

/**
 * Provides standard functionality for classes that manage database connections.
 */
public abstract class DBManagerImpl
	implements DBManager
{
	private Logger logger = Logger.getLogger( DBManagerImpl.class.getName() );

	/**
	 * Cached connection shared by every call; null or closed means getConnection will open a new
	 * one. Subclasses can use the field directly, which skips that check.
	 */
	protected Connection conn = null;
	/**
	 * Statements opened by createStatement, kept so endTransaction can close them. The list is
	 * cleared without closing when a new connection replaces a closed one.
	 */
	private ArrayList<Statement> statements = new ArrayList<Statement>();

	/**
	 * Gates windowing only in the table-based select overload; select(query, startIndex, count)
	 * applies the window clause whatever this flag says.
	 */
	private boolean windowingSupported = false;

	/**
	 * Where the window clause goes: 20 appends it after the whole query, and 10 places it right
	 * after the leading select keyword. Any other value adds no clause.
	 */
	private int limitStatementPosition = 20;

	/**
	 * Volatile so that isTransactionActive, which is not synchronized, sees the value written
	 * inside the synchronized start and end methods.
	 */
	private volatile boolean inTransaction = false;

	private String userName;
	private String password;
	private String url;
	private String driver;
	private String managerName;
	/**
	 * When set, connections come from this entity manager's session and startTransaction also
	 * begins its transaction. Set it before the first getConnection, since an open connection is
	 * reused until it is closed.
	 */
	private EntityManager em;

	@Override
	final public void setEntityManager( EntityManager em )
	{
		this.em = em;
	}

	/**
	 * Only stores settings and, through setDriver, loads the driver class; no connection is opened
	 * until getConnection is first called.
	 */
	@Override
	public void init( String managerName, String driver, String url, String userName, String password )
	{
		setManagerName( managerName );
		setDriver( driver );
		setUrl( url );
		setUserName( userName );
		setPassword( password );
	}

	/**
	 * This method will attempt to <code>commit</code> a transaction on the
	 * database through the use of the <code>Connection</code> returned by the
	 * <code> getConnection()</code> method. This method assumes that by
	 * executing this method, that the user wishes to end the transaction and
	 * commit the changes made. If something catastrophic occurs in this method,
	 * a <code>SQLException</code> will be thrown, preferably from the <code>
	 * commit()</code> method in the <code>java.sql.Connection</code> class.
	 *
	 * @throws SQLException If a database access error occurs during this operation.
	 */
	@Override
	public void commit()
		throws SQLException
	{
		// Commit is skipped when no transaction was started here. endTransaction runs either way,
		// closing tracked statements and restoring auto-commit.
		if ( isTransactionActive() )
		{
			getConnection() .commit();
		}
		endTransaction();
	}

	/**
	 * This method will attempt to <code>rollback</code> a transaction on the
	 * database through the use of the <code>Connection</code> returned by the
	 * <code>getConnection()</code> method. This method assumes that by
	 * executing this method, that the user wishes to end the transaction and
	 * rollback the changes made. If a <code>SQLException</code> is thrown from
	 * the method <code> Connection.rollback()</code>, then a value of
	 * <code>false</code> will be returned.
	 *
	 * @return <code>false</code> if there is a <code>SQLException</code>,
	 *         <code> true</code> otherwise.
	 */
	@Override
	public boolean rollback()
	{
		try
		{
			// Rolling back before endTransaction matters, because switching the connection back to
			// auto-commit would otherwise commit the pending changes.
			if ( isTransactionActive() )
			{
				getConnection() .rollback();
			}
			endTransaction();
		}
		catch ( SQLException e )
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	final public boolean isTransactionActive()
	{
		return inTransaction;
	}

	/**
	 * This method will start a transaction on the database through the use of
	 * the <code>Connection</code> returned by the method
	 * <code>getConnection()</code>, and on the entity manager if one is set.
	 *
	 * @throws SQLException
	 */
	@Override
	final synchronized public void startTransaction()
		throws SQLException
	{
		// Repeated calls are harmless: the flag lets only the first call switch the connection to
		// manual commit and read-write, so nested callers share one transaction.
		if ( !inTransaction )
		{
			Connection conn = getConnection();
			inTransaction = true;
			conn.setAutoCommit( false );
			conn.setReadOnly( false );
		}
		// Checked on every call, independent of the flag, so an entity manager transaction that
		// was finished elsewhere is begun again here.
		if ( em != null && !em.getTransaction().isActive() )
		{
			em.getTransaction().begin();
		}
	}

	/**
	 * This method will end the current transaction on the database.
	 */
	@Override
	final synchronized public void endTransaction()
		throws SQLException
	{
		// Always turns auto-commit back on. Under JDBC this commits any pending work, so calling
		// endTransaction without commit or rollback first keeps the changes.
		inTransaction = false;
		Connection conn = getConnection();
		conn.setAutoCommit( true );
		// Closing a statement also closes any result set that select returned from it. Runtime
		// failures are printed and other failures are ignored, so one bad statement does not stop
		// the rest from closing.
		for ( final Statement statement : statements )
		{
			try
			{
				statement.close();
			}
			catch ( final RuntimeException e )
			{
				e.printStackTrace();
			}
			catch ( final Exception e )
			{
			}
		}
		statements.clear();
	}

	@Override
	final public void close()
	{
		try
		{
			// The field keeps the closed connection object, so a later getConnection sees isClosed
			// and opens a fresh connection.
			if ( ( conn == null ) || ( conn.isClosed() ) )
			{
				return;
			}
			conn.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * This method will return a reference to the current connection for this
	 * database, creating it if necessary.
	 *
	 * @return A <code>Connection</code> value
	 * @throws SQLException
	 */
	@Override
	final public Connection getConnection()
		throws SQLException
	{
		// The tracked statements belong to the old connection, so the list is dropped before the
		// replacement is created.
		if ( ( conn == null ) || ( conn.isClosed() ) )
		{
			statements.clear();
			conn = createConnection();
		}
		return conn;
	}


	@Override
	final public Statement createStatement()
		throws SQLException
	{
		// Every statement made here is closed by the next endTransaction, so its results can only
		// be read until then.
		Statement s = getConnection().createStatement();
		statements.add( s );
		return s;
	}

	/**
	 * Creates a connection for the database, either directly through the
	 * driver or from the session of the entity manager if one is set.
	 *
	 * @return a database connection
	 * @throws SQLException
	 */
	private Connection createConnection()
		throws SQLException
	{
		Connection c;
		if ( em == null )
		{
			c = getRawConnection( true );
		}
		else
		{
			// Hibernate passes its session connection to the work object, which keeps a reference
			// and switches it to manual commit. That same connection is then cached and reused by
			// this class.
			GetConnectionWork work = new GetConnectionWork();
			( (HibernateEntityManager) em ).getSession().doWork( work );
			c = work.getMyConnection();
		}
		return c;
	}

	private Connection getRawConnection( boolean tryStartingService )
		throws SQLException
	{
		Connection c;
		try
		{
			// Rewrites localhost to the numeric loopback address before connecting; other host
			// names pass through unchanged.
			String myurl = getUrl().replace( "localhost", "127.0.0.1" );
			logger.fine( "Connecting to the database with: " + myurl );
			c = DriverManager.getConnection( myurl, getUserName(), getPassword() );
		}
		catch ( final SQLException e )
		{
			e.printStackTrace();
			// the server may not be running, so try starting the service once and reconnect
			if ( tryStartingService && e.getMessage().contains( "Unable to complete network request" ) )
			{
				// The recursive call passes false, so the service is started and the connection
				// retried at most once. If the start fails because the service is already running,
				// the original SQLException is thrown below; any other failure, including a failed
				// retry, is wrapped with the original as its cause.
				try
				{
					UtilServices.serviceStart( "Firebird Server - DefaultInstance" );
					return getRawConnection( false );
				}
				catch ( Exception e1 )
				{
					e1.printStackTrace();
					if ( !e1.getMessage().contains( "already been started" ) )
					{
						throw new SQLException( e1.getMessage(), e );
					}
				}
			}
			throw e;
		}

		// A fresh JDBC connection starts in auto-commit, so no transaction of this class is open
		// on it.
		inTransaction = false;
		return c;
	}

	/**
	 * Takes count IDs starting at startIndex. For ids {5, 7, 9, 11}, startIndex 1 and count 2, the
	 * query ends in in (7, 9). A count of 0 leaves an empty in () list, and a window that runs
	 * past the end of the array throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public ResultSet selectRecords( String table, int[] ids, int startIndex, int count )
		throws SQLException
	{
		final StringBuilder sql = new StringBuilder( "select * from " ).append( table )
			.append( " where " ).append( BaseRecord.C_ID ).append( " in (" );

		// count becomes the exclusive end index of the loop.
		count += startIndex;
		for ( int i = startIndex; i < count; i++ )
		{
			if ( i > startIndex )
			{
				sql.append( ", " );
			}
			sql.append( ids[ i ] );
		}
		sql.append( ")" );
		return select( sql.toString() );
	}

	@Override
	public ResultSet selectRecord( String table, int id )
		throws SQLException
	{
		return select( "select * from " + table + " where " + BaseRecord.C_ID + " = " + id );
	}

	/**
	 * Reads all the IDs and closes the statement at once instead of leaving it open until
	 * endTransaction. The query must return a column named by BaseRecord.C_ID.
	 */
	@Override
	final public int[] selectRecordIDs( String select )
		throws SQLException
	{
		ResultSet result = null;

		final int[] ids;
		try
		{
			result = select( select );
			ids = getRecordIDs( result );
		}
		finally
		{
			if ( ( result != null ) && !result.isClosed() )
			{
				result.getStatement().close();
			}
		}
		return ids;
	}


	@Override
	final public int[] selectRecordIDs( String table, String[] columns, Object[] values )
		throws SQLException
	{
		return selectRecordIDs( table, columns, values, BaseRecord.C_ID );
	}

	/**
	 * Selects only the ID column, with each column equal to its value and rows ordered by orderBy;
	 * the three-argument form orders by ID.
	 */
	@Override
	final public int[] selectRecordIDs( String table, String[] columns, Object[] values, String orderBy )
		throws SQLException
	{
		ResultSet result = null;

		final int[] ids;
		try
		{
			result = select( table, new String[]
			{
				BaseRecord.C_ID
			}, columns, values, orderBy );
			ids = getRecordIDs( result );
		}
		finally
		{
			if ( ( result != null ) && ( !result.isClosed() ) )
			{
				result.getStatement().close();
			}
		}
		return ids;
	}

	/**
	 * The IDs are copied into the array before the statement is closed, so the returned array
	 * stays valid after the result set is gone.
	 */
	@Override
	final public int[] getRecordIDs( String select )
		throws SQLException
	{
		ResultSet result = null;

		final int[] ids;
		try
		{
			result = select( select );
			ids = getRecordIDs( result );
		}
		finally
		{
			if ( ( result != null ) && ( !result.isClosed() ) )
			{
				result.getStatement().close();
			}
		}
		return ids;
	}

	/**
	 * Reads the ID column of every remaining row and converts each value through Number, so any
	 * numeric column type works; a null ID or a non-numeric value ends in an exception. A null
	 * result yields an empty array, and the result set is left open for the caller.
	 */
	@Override
	public int[] getRecordIDs( ResultSet result )
		throws SQLException
	{
		final ArrayList<Object> idList = new ArrayList<Object>( 100 );
		if ( result == null )
		{
			return new int[0];
		}

		while ( result.next() )
		{
			idList.add( result.getObject( BaseRecord.C_ID ) );
		}
		final int[] ids = new int[idList.size()];
		final Iterator it = idList.iterator();
		int i = 0;
		while ( it.hasNext() )
		{
			ids[ i ] = ( (Number) it.next() ).intValue();
			i++ ;
		}
		return ids;

	}

	@Override
	final public ResultSet select( String table, String[] fields, String[] columns, Object[] values )
		throws SQLException
	{
		return select( table, fields, columns, values, null );
	}

	@Override
	final public ResultSet select( String query )
		throws SQLException
	{
		return execute( query );
	}


	@Override
	final public ResultSet select( String query, int startIndex, int count )
		throws SQLException
	{
		// At position 10 the first six characters are dropped, so the query must begin with the
		// word select: SELECT * FROM T becomes SELECT, then the clause, then * FROM T. The default
		// clause is empty, so by default the query is left unchanged.
		if ( getLimitStatementPosition() == 20 )
		{
			query += formatWindowClause( startIndex, count );
		}
		else if ( getLimitStatementPosition() == 10 )
		{
			query = new StringBuilder( "SELECT" ).append( formatWindowClause( startIndex, count ) )
				.append( query.substring( 6 ) ).toString();
		}
		return select( query );
	}

	@Override
	final public Object[] select( String selectClause, String remainingQuery )
		throws SQLException
	{
		// A startIndex and count of 0 mean no window: the full result comes back together with its
		// row count.
		return select( selectClause, remainingQuery, 0, 0 );
	}

	@Override
	final public Object[] select( String selectClause, String remainingQuery, int startIndex, int count )
		throws SQLException
	{
		return select( selectClause, remainingQuery, "*", startIndex, count );
	}

	/**
	 * Returns a two-element array holding the result set and the total row count as an Integer.
	 * The count runs first on the same from part, so the main query is skipped when nothing
	 * matches.
	 */
	@Override
	final public Object[] select( String selectClause, String remainingQuery, String countVariable, int startIndex,
		int count )
		throws SQLException
	{
		final String query = selectClause + remainingQuery;

		// Only the count query loses ORDER BY; query was built before this, so the main query
		// keeps it. For " FROM Part WHERE x = 1 ORDER BY num" and countVariable *, the count query
		// is SELECT count(*) FROM Part WHERE x = 1.
		int orderByStart = remainingQuery.toUpperCase( Locale.US ).indexOf( "ORDER BY" );
		if ( orderByStart != -1 )
		{
			remainingQuery = remainingQuery.substring( 0, orderByStart );
		}

		final String countQuery = "SELECT count(" + countVariable + ") " + remainingQuery;
		final ResultSet countResult = select( countQuery );
		int resultCount = 0;
		int rowCount = 0;
		try
		{
			while ( countResult.next() )
			{
				resultCount = countResult.getInt( 1 );
				rowCount++ ;
			}
		}
		catch ( final SQLException e )
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Closes the count statement at once rather than leaving it open until endTransaction.
			countResult.getStatement().close();
		}

		// More than one count row appears when the remaining query groups rows. The number of
		// groups, for example 3, is then used as the total instead of the last group's count.
		if ( rowCount > 1 )
		{
			resultCount = rowCount;
		}
		// Returns an empty CachedRowSetImpl so that callers can still iterate without a null
		// check.
		if ( resultCount < 1 )
		{
			return new Object[]
			{
				new CachedRowSetImpl(), resultCount
			};
		}

		if ( ( startIndex == 0 ) && ( count == 0 ) )
		{
			return new Object[]
			{
				select( query ), resultCount
			};
		}
		if ( ( resultCount != 0 ) && ( startIndex > resultCount ) )
		{
			startIndex = ( resultCount - startIndex ) > 0 ? ( resultCount - startIndex ) : 0;
			return new Object[]
			{
				select( query, startIndex, count ), resultCount
			};
		}
		return new Object[]
		{
			select( query, startIndex, count ), resultCount
		};
	}


	@Override
	final public ResultSet execute( String query )
		throws SQLException
	{
		// Every query is logged and joins the current transaction, starting one if needed. It runs
		// on a tracked statement, so the returned result set is closed by the next endTransaction.
		logSQL( query );
		startTransaction();

		try
		{
			return createStatement().executeQuery( query );
		}
		catch ( final NullPointerException e )
		{
			// A NullPointerException is reported as a connection error. The transaction is ended
			// first, so tracked statements are closed and auto-commit is restored.
			e.printStackTrace();
			endTransaction();
			throw new ExceptionMainFree( CodeObjectConst.DATABASE, CodeErrorConst.DB_CONNECTION, e );
		}
	}

	/**
	 * This method will return a result set of a query built from the given
	 * table, fields, constraint columns and values. The fields are the columns
	 * returned, each constraint column must equal the value at the same index,
	 * and the results are ordered by the given column.
	 *
	 * @param table   a <code>String</code> which will contain the name of the table
	 *                to be searched.
	 * @param fields  a <code>String[]</code> object which contains all the fields
	 *                for which values will be returned.
	 * @param columns a <code>String[]</code> object which contains all the field
	 *                names to be constrained from the query.
	 * @param values  an <code>Object[]</code> object which contains all the values
	 *                to be used while constraining the query.
	 * @param orderBy A column to order the results by
	 * @return a <code>ResultSet</code> returned from the execute method, which
	 *         is ultimately taken from the <code> Statement</code> as returned
	 *         from the <code> getConnection().createStatement()</code> method.
	 * @throws SQLException if the number of columns does not match the
	 *                      number of values, if no fields are given, or if the
	 *                      table name is <code>null</code> or empty.
	 */
	@Override
	public ResultSet select( String table, String[] fields, String[] columns, Object[] values, String orderBy )
		throws SQLException
	{
		return select( table, fields, columns, values, orderBy, -1, -1 );
	}

	/**
	 * For table Part, fields {id, num}, columns {num}, values {"A'1"} and orderBy id, this builds
	 * select id, num from Part where num = 'A''1' order by id. Table, field and column names are
	 * inserted exactly as given.
	 */
	@Override
	public ResultSet select( String table, String[] fields, String[] columns, Object[] values, String orderBy,
		int startIndex, int count )
		throws SQLException
	{
		boolean filter = true;

		if ( ( table == null ) || ( table.length() < 1 ) )
		{
			throw new SQLException( "Table name cannot be null!" );
		}

		// Columns and values must be both null or both the same length. An empty columns array
		// with an empty values array gives a query with no where clause.
		if ( columns == null )
		{
			if ( values != null )
			{
				throw new SQLException( "The number of columns to insert does not match the number of values" );
			}
		}
		else if ( ( values == null )
			|| ( columns.length != values.length ) )
		{
			throw new SQLException( "The number of columns to insert does not match the number of values" );
		}
		else if ( columns.length < 1 )
		{
			filter = false;
		}

		if ( ( fields == null ) || ( fields.length < 1 ) )
		{
			throw new SQLException( "The query must return at least one column" );
		}

		final StringBuilder select = new StringBuilder( "select " );

		if ( isWindowingSupported() && ( getLimitStatementPosition() == 10 ) )
		{

			final String str = formatWindowClause( startIndex, count );

			// At position 10 the clause follows select, and a space is added only when the clause
			// is not empty.
			if ( str.length() > 0 )
			{
				select.append( str ).append( " " );
			}

		}

		select.append( fields[ 0 ] );
		int index;
		for ( index = 1; index < fields.length; index++ )
		{
			select.append( ", " );
			select.append( fields[ index ] );
		}

		select.append( " from " );
		select.append( table );

		if ( filter && ( columns != null ) )
		{
			select.append( " where " );
			select.append( columns[ 0 ] );
			select.append( " = " );
			// Values go through the one-argument formatObject, which counts as a select, so
			// integer 0 stays 0 here instead of becoming NULL.
			select.append( formatObject( values[ 0 ] ) );

			for ( index = 1; index < columns.length; index++ )
			{
				select.append( " and " );
				select.append( columns[ index ] );
				select.append( " = " );
				select.append( formatObject( values[ index ] ) );
			}
		}
		if ( ( orderBy != null ) && ( orderBy.length() > 0 ) )
		{
			select.append( " order by " );
			select.append( orderBy );
		}

		// At position 20 the clause is appended with no separator, so an overriding clause has to
		// start with its own space. The -1 start and count from the shorter overload reach
		// formatWindowClause unchanged.
		if ( isWindowingSupported() && ( getLimitStatementPosition() == 20 ) )
		{
			select.append( formatWindowClause( startIndex, count ) );
		}

		return select( select.toString() );
	}

	/**
	 * Returns the clause that limits the rows of a query to a window; the
	 * default implementation adds no limit.
	 *
	 * @param startIndex
	 * @param count
	 * @return the window clause, or an empty string
	 */
	@Override
	public String formatWindowClause( int startIndex, int count )
	{
		// The paged select forms pass the caller's numbers straight through, including -1 and -1
		// for unpaged table selects, so an override receives those values too.
		return "";
	}

	/**
	 * This method executes an update statement on the database within the
	 * current transaction.
	 *
	 * @param update
	 * @return the row count returned by the statement.
	 * @throws SQLException
	 */
	@Override
	final public int update( String update )
		throws SQLException
	{
		// Uses its own untracked statement, which is closed right away. The change stays
		// uncommitted inside the transaction started here until commit, rollback or
		// endTransaction.
		logSQL( update );
		startTransaction();
		Connection conn = getConnection();
		Statement s = null;
		int result;
		try
		{
			s = conn.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			result = s.executeUpdate( update );
		}
		finally
		{
			if ( ( s != null ) && ( !s.isClosed() ) )
			{
				s.close();
			}
		}
		return result;
	}

	@Override
	public void delete( final String table, final int id )
		throws SQLException
	{
		// The row stays deleted only once the transaction is committed.
		update( "delete from " + table + " where " + BaseRecord.C_ID + " = " + id );
	}

	/**
	 * Inserts a record into the database using the provided columns and values
	 * The method returns the new record's ID
	 *
	 * @param table   the table to map this information to
	 * @param columns an array of column names
	 * @param values  the parameter values
	 * @throws SQLException
	 */
	@Override
	public int insert( String table, String[] columns, Object[] values )
		throws SQLException
	{
		// Null values are left out of the statement, and integer 0 becomes NULL because
		// leaveIntegersAlone is false.
		final String insertString = constructInsertString( table, columns, values, false );
		return insert( insertString );
	}

	@Override
	public int insert( String insertString )
		throws SQLException
	{
		startTransaction();
		Connection conn = getConnection();
		// The statement is not tracked and is closed in finally. The new ID is read through this
		// same statement, so it comes from the connection that ran the insert.
		Statement s = conn.createStatement( ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		try
		{
			logSQL( insertString );
			s.executeUpdate( insertString );

			return getLastInsertedID( s );
		}
		finally
		{
			s.close();
		}
	}

	protected void logSQL( String sql )
	{
		// Records the text through ExceptionMainUtil.setLastSQL before execution, so a statement
		// that fails is still the last one recorded.
		logger.fine( "\n" + sql );
		// also record this as the last attempted sql
		ExceptionMainUtil.setLastSQL( sql );
	}

	/**
	 * Builds the update text without running it. With leaveIntegersAlone false, integer 0 becomes
	 * NULL; with true, 0 is kept. For example, table Part, id 7, columns {a, b}, values {0, "x"}
	 * and false give update Part set a = NULL, b = 'x' where the ID column = 7.
	 */
	@Override
	public String constructUpdateString( String table, int id, String[] columns, Object[] values,
		boolean leaveIntegersAlone )
		throws SQLException
	{
		if ( ( table == null ) || ( table.length() < 1 ) )
		{
			throw new SQLException( "Table name cannot be null!" );
		}
		if ( ( columns == null ) || ( values == null ) || ( columns.length < 1 )
			|| ( columns.length != values.length ) )
		{
			throw new SQLException( "The number of columns to update does not match the number of values" );
		}

		final StringBuilder update = new StringBuilder( "update " );

		update.append( table );
		update.append( " set " );
		update.append( columns[ 0 ] );
		update.append( " = " );
		update.append( formatObject( values[ 0 ], false, leaveIntegersAlone ) );
		for ( int index = 1; index < columns.length; index++ )
		{
			update.append( ", " );
			update.append( columns[ index ] );
			update.append( " = " );
			// From the second column on, a woItemID column in table Tag, matched ignoring case,
			// always turns integer 0 into NULL, whatever leaveIntegersAlone says.
			if ( table.equalsIgnoreCase( "Tag" ) && columns[ index ].equalsIgnoreCase( "woItemID" ) )
			{
				update.append( formatObject( values[ index ], false, false ) );
			}
			else
			{
				update.append( formatObject( values[ index ], false, leaveIntegersAlone ) );
			}
		}
		update.append( " where " );
		update.append( BaseRecord.C_ID );
		update.append( " = " );
		update.append( Integer.toString( id ) );

		return update.toString();
	}

	/**
	 * Constructs an insert sql statement as a string.
	 *
	 * @param table
	 * @param columns
	 * @param values
	 * @param leaveIntegersAlone
	 * @return a string representing the INSERT statement
	 * @throws SQLException
	 */
	@Override
	public String constructInsertString( String table, String[] columns, Object[] values,
		boolean leaveIntegersAlone )
		throws SQLException
	{
		if ( ( table == null ) || ( table.length() < 1 ) )
		{
			throw new SQLException( "Table name cannot be null!" );
		}
		if ( ( columns == null ) || ( values == null ) || ( columns.length < 1 )
			|| ( columns.length != values.length ) )
		{
			throw new SQLException( "The number of columns to insert does not match the number of values" );
		}

		final StringBuilder insert = new StringBuilder( "insert into " );

		// First check to see if any of the values are actually populated,
		// otherwise want to insert a null record
		int startIndex;
		// The loop has an empty body; it only moves startIndex to the first non-null value.
		for ( startIndex = 0; ( startIndex < values.length ) && ( values[ startIndex ] == null ); startIndex++ )
		{
			;
		}

		insert.append( table );
		insert.append( " " );
		insert.append( '(' );

		// When all values are null the result is insert into T () values(). Otherwise columns with
		// null values are dropped from both lists, so columns {a, b, c} with values {null, 5,
		// null} give insert into T (b) values(5).
		if ( startIndex == columns.length )
		{
			insert.append( ") values()" );
		}
		else
		{
			insert.append( columns[ startIndex ] );

			int index;
			for ( index = startIndex + 1; index < columns.length; index++ )
			{
				if ( values[ index ] != null )
				{
					insert.append( ", " );
					insert.append( columns[ index ] );
				}
			}

			insert.append( ") values(" );
			// An Integer 0 is not null, so its column is kept, but it is written as NULL unless
			// leaveIntegersAlone is true.
			insert.append( formatObject( values[ startIndex ], false, leaveIntegersAlone ) );

			for ( index = startIndex + 1; index < values.length; index++ )
			{
				if ( values[ index ] != null )
				{
					insert.append( ", " );
					insert.append( formatObject( values[ index ], false, leaveIntegersAlone ) );
				}
			}

			insert.append( ')' );
		}
		return insert.toString();
	}


	/**
	 * Returns the ID generated by the last insert, queried through the given
	 * statement.
	 *
	 * @param s
	 * @return the ID of the last inserted record
	 * @throws SQLException
	 */
	@Override
	public int getLastInsertedID( Statement s )
		throws SQLException
	{
		int newID;
		ResultSet result = null;
		try
		{
			// LAST_INSERT_ID() is specific to some databases; this method is not final, so
			// subclasses for other databases can override it.
			result = s.executeQuery( "select LAST_INSERT_ID() as NEW_ID" );
			result.next();
			newID = result.getInt( 1 );
		}
		finally
		{
			if ( ( result != null ) && ( !result.isClosed() ) )
			{
				// result.getStatement() is s itself, so s is closed here. The finally block in
				// insert closes it again, which JDBC treats as a no-op.
				result.getStatement().close();
			}
		}
		return newID;
	}

	/**
	 * Produces the same text as constructUpdateString with leaveIntegersAlone false and runs it at
	 * once, so every integer 0 is written as NULL.
	 */
	@Override
	public void update( String table, int id, String[] columns, Object[] values )
		throws SQLException
	{
		if ( ( table == null ) || ( table.length() < 1 ) )
		{
			throw new SQLException( "Table name cannot be null!" );
		}
		if ( ( columns == null ) || ( values == null ) || ( columns.length < 1 )
			|| ( columns.length != values.length ) )
		{
			throw new SQLException( "The number of columns to insert does not match the number of values" );
		}

		final StringBuilder update = new StringBuilder( "update " );

		update.append( table );
		update.append( " set " );
		update.append( columns[ 0 ] );
		update.append( " = " );
		update.append( formatObject( values[ 0 ], false ) );
		for ( int index = 1; index < columns.length; index++ )
		{
			update.append( ", " );
			update.append( columns[ index ] );
			update.append( " = " );
			update.append( formatObject( values[ index ], false ) );
		}
		update.append( " where " );
		update.append( BaseRecord.C_ID );
		update.append( " = " );
		update.append( Integer.toString( id ) );

		update( update.toString() );
	}

	/**
	 * Matches the value anywhere in the column. The value is escaped but not wrapped, because the
	 * quotes and wildcards are added here: name and O'Brien give name like '%O''Brien%'.
	 */
	@Override
	public String formatLikeClause( String column, String value )
	{
		final StringBuilder select = new StringBuilder( column );
		select.append( " like '%" );
		select.append( formatString( value, false ) );
		select.append( "%'" );
		return select.toString();
	}

	/**
	 * Upper-cases both sides for a case-insensitive match. pre and post add the leading and
	 * trailing wildcard, so column num, value ab, pre false and post true give upper(num) like
	 * 'AB%'.
	 */
	@Override
	public String formatLikeClause( String column, String value, boolean pre, boolean post )
	{
		final StringBuilder select = new StringBuilder();
		select.append( "upper(" ).append( column ).append( ") like '" );
		if ( pre )
		{
			select.append( '%' );
		}
		select.append( formatString( value.toUpperCase( Locale.US ), false ) );
		if ( post )
		{
			select.append( '%' );
		}
		return select.append( '\'' ).toString();
	}

	@Override
	public Object formatObject( Object value, boolean isSelect )
	{
		return formatObject( value, isSelect, false );
	}

	/**
	 * Checks the types in order. Strings, dates, Money, Quantity and Boolean become SQL text, and
	 * null becomes NULL. An Integer 0 becomes NULL only when isSelect and leaveIntegersAlone are
	 * both false; other numbers, including a Long 0, come back unchanged and are rendered by
	 * toString when appended.
	 */
	@Override
	public Object formatObject( Object value, boolean isSelect, boolean leaveIntegersAlone )
	{
		if ( value == null )
		{
			return "NULL";
		}
		else if ( value instanceof String )
		{
			return formatString( (String) value );
		}
		else if ( value instanceof Date )
		{
			return formatDate( (Date) value );
		}
		else if ( value instanceof Money )
		{
			return formatMoney( (Money) value );
		}
		else if ( value instanceof Quantity )
		{
			return formatQuantity( (Quantity) value );
		}
		else if ( value instanceof Boolean )
		{
			return formatBoolean( (Boolean) value );
		}
		else if ( ( value instanceof Integer ) && !isSelect && !leaveIntegersAlone
			&& ( ( (Integer) value ).intValue() == 0 ) )
		{
			return "NULL";
		}
		return value;
	}


	@Override
	public Object formatObject( Object value )
	{
		// Treats the value as part of a select, so integer 0 is kept.
		return formatObject( value, true );
	}

	@Override
	final public String formatString( String str )
	{
		return formatString( str, true );
	}

	@Override
	public String formatString( String str, boolean wrap )
	{
		// A null str throws NullPointerException.
		final int length = str.length();
		final char[] input = str.toCharArray();
		final StringBuilder temp = new StringBuilder( length + 2 );

		// quotes are doubled and characters that are not valid in xml are skipped
		if ( wrap )
		{
			temp.append( "'" );
		}

		for ( int i = 0; i < length; i++ )
		{
			// A quote is written twice, so it's becomes 'it''s' when wrapped. The validity check
			// below then decides whether the character itself is written.
			if ( input[ i ] == '\'' )
			{
				temp.append( "'" );
			}
			// Invalid characters are dropped, not replaced, and each one logs at INFO, so the
			// stored text can be shorter than the input.
			if ( !DBManagerUtil.isValidXMLCharacter( input[ i ] ) )
			{
				logger.info( "Got an illegal character in string to save to database, skipping" );
			}
			else
			{
				temp.append( input[ i ] );
			}
		}

		if ( wrap )
		{
			temp.append( "'" );
		}
		return temp.toString();
	}

	/**
	 * This method formats a Date object for SQL.
	 *
	 * @param date the date to format
	 * @return a newly formatted date String
	 */
	@Override
	public String formatDate( Date date )
	{
		// Null and the epoch time 0 both become an empty quoted string rather than NULL.
		if ( ( date == null ) || ( date.getTime() == 0 ) )
		{
			return "''";
		}
		else
		{
			// the formatter is shared by every manager and is not thread-safe
			synchronized ( format )
			{
				return format.format( date );
			}
		}
	}

	/**
	 * The doubled quotes in the pattern print literal quotes, so the output is already a quoted
	 * SQL literal in the form 'yyyy-MM-dd HH:mm:ss', using the JVM's default time zone.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat( "''yyyy-MM-dd HH:mm:ss''" );


	@Override
	public String formatMoney( Money money )
	{
		if ( money == null )
		{
			return "''";
		}
        // Double.toString switches to exponent form for magnitudes of 10^7 and above or below
        // 10^-3, so an amount of ten million is written as 1.0E7.
        return Double.toString( money.doubleValue() );
	}

	@Override
	public String formatQuantity( Quantity quantity )
	{
		if ( quantity == null )
		{
			return "''";
		}

		// Written through a double in the same way as money, so the exponent form can appear here
		// as well.
		return Double.toString( quantity.doubleValue() );
	}


	@Override
	public String formatBoolean( Boolean value )
	{
		// A null Boolean would throw on unboxing; formatObject never passes null here because it
		// checks for null first.
		return value ? "1" : "0";
	}


	@Override
	public boolean isWindowingSupported()
	{
		return this.windowingSupported;
	}

	@Override
	public void setWindowingSupported( final boolean windowingSupported )
	{
		this.windowingSupported = windowingSupported;
	}

	@Override
	public String getPassword()
	{
		return this.password;
	}

	@Override
	public void setPassword( final String password )
	{
		this.password = password;
	}

	@Override
	public String getUserName()
	{
		return this.userName;
	}

	@Override
	public void setUserName( final String userName )
	{
		this.userName = userName;
	}

	@Override
	public String getUrl()
	{
		return this.url;
	}

	@Override
	public void setUrl( final String url )
	{
		this.url = url;
	}

	@Override
	public String getDriver()
	{
		return driver;
	}

	@Override
	public void setDriver( String driver )
	{
		this.driver = driver;
		try
		{
			// Loading the class lets the driver register with DriverManager. A failure is only
			// logged, so init does not fail on a bad driver name.
			Class.forName( driver );
		}
		catch ( final Exception e )
		{
			logger.log( Level.SEVERE, e.getMessage(), e );
		}
	}

	@Override
	public int getLimitStatementPosition()
	{
		return limitStatementPosition;
	}

	@Override
	public void setLimitStatementPosition( final int limitStatementPosition )
	{
		this.limitStatementPosition = limitStatementPosition;
	}

	/**
	 * Each concrete manager reports its database type here.
	 */
	@Override
	public abstract String getDBType();

	@Override
	public String getManagerName()
	{
		return managerName;
	}

	@Override
	public void setManagerName( final String managerName )
	{
		this.managerName = managerName;
	}

	@Override
	public void reindexAll()
		throws Exception
	{
		// nothing to do by default
	}

	@Override
	public void doReindexFishbowlIndices()
		throws Exception
	{
		// nothing to do by default
	}

	@Override
	public synchronized void doBackup( String bakupFilePath, final String dbPath )
		throws Exception
	{
		// nothing to do by default
	}

	/**
	 * Returns null by default, so callers must cope with a manager that does not locate its
	 * database file.
	 */
	@Override
	public File getDatabaseFile( String url )
		throws FileNotFoundException
	{
		return null;
	}

	/**
	 * Captures the connection of the session and prepares it for use in a
	 * transaction.
	 */
	private class GetConnectionWork
		implements Work
	{
		private Connection myConnection;

		@Override
		public void execute( Connection connection )
			throws SQLException
		{
			// The connection belongs to the Hibernate session. It is kept after doWork returns and
			// becomes this manager's cached connection.
			myConnection = connection;
			// A connection obtained through the entity manager therefore starts in manual commit,
			// even before startTransaction runs.
			myConnection.setAutoCommit( false );
			myConnection.setReadOnly( false );
		}

		public Connection getMyConnection()
		{
			return myConnection;
		}
	}
}
