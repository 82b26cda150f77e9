/*
 * Declares what a record layer needs from one database: a connection opened on demand and kept
 * until close, transactions ended by commit or rollback, SQL built from table, column and value
 * arrays, and Java values turned into SQL literals. Paged selects return the rows with a total
 * count. Windowing support and the limit position decide where a row-limiting clause goes.
 */
package com.peldatec.jdbm;

import com.peldatec.util.Money;
import com.peldatec.util.Quantity;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

import javax.persistence.EntityManager;

/**
 * A manager of one database: its connection, transactions, queries and the
 * formatting of values for SQL.
 */
public interface DBManager
{
	void setEntityManager( EntityManager em );

	/**
	 * Only stores the settings; the connection opens, and can fail, at getConnection.
	 */
	void init( String managerName, String driver, String url, String userName, String password );

	void commit()
		throws SQLException;

	boolean rollback();

	boolean isTransactionActive();

	void startTransaction()
		throws SQLException;

	void endTransaction()
		throws SQLException;

	void close();

	Connection getConnection()
		throws SQLException;

	Statement createStatement()
		throws SQLException;

	ResultSet selectRecords( String table, int[] ids, int startIndex, int count )
		throws SQLException;

	ResultSet selectRecord( String table, int id )
		throws SQLException;

	int[] selectRecordIDs( String select )
		throws SQLException;

	int[] selectRecordIDs( String table, String[] columns, Object[] values )
		throws SQLException;

	int[] selectRecordIDs( String table, String[] columns, Object[] values, String orderBy )
		throws SQLException;

	int[] getRecordIDs( String select )
		throws SQLException;

	int[] getRecordIDs( ResultSet result )
		throws SQLException;

	/**
	 * Each column must equal its value. Empty arrays select every row, while an empty table name,
	 * no fields, or columns and values of different length throw SQLException.
	 */
	ResultSet select( String table, String[] fields, String[] columns, Object[] values )
		throws SQLException;

	ResultSet select( String query )
		throws SQLException;

	ResultSet select( String query, int startIndex, int count )
		throws SQLException;

	/**
	 * Returns {rows, total}, where total is an Integer count of every matching row.
	 */
	Object[] select( String selectClause, String remainingQuery )
		throws SQLException;

	/**
	 * A startIndex past the total restarts at the first row: of four rows, start 9 with count 2
	 * gives the first two.
	 */
	Object[] select( String selectClause, String remainingQuery, int startIndex, int count )
		throws SQLException;

	/**
	 * countVariable is what is counted: distinct qty over 1, 2, 2, 3 gives 3.
	 */
	Object[] select( String selectClause, String remainingQuery, String countVariable, int startIndex, int count )
		throws SQLException;

	ResultSet execute( String query )
		throws SQLException;

	ResultSet select( String table, String[] fields, String[] columns, Object[] values, String orderBy )
		throws SQLException;

	ResultSet select( String table, String[] fields, String[] columns, Object[] values, String orderBy,
		int startIndex, int count )
		throws SQLException;

	/**
	 * With limit position 10 the clause follows the select keyword; with 20 it ends the query.
	 */
	String formatWindowClause( int startIndex, int count );

	/**
	 * Returns the number of rows changed and keeps the SQL as the last one attempted.
	 */
	int update( String update )
		throws SQLException;

	void delete( String table, int id )
		throws SQLException;

	int insert( String table, String[] columns, Object[] values )
		throws SQLException;

	int insert( String insertString )
		throws SQLException;

	String constructUpdateString( String table, int id, String[] columns, Object[] values,
		boolean leaveIntegersAlone )
		throws SQLException;

	/**
	 * Columns whose value is null are left out, and a values array shorter than columns throws
	 * SQLException.
	 */
	String constructInsertString( String table, String[] columns, Object[] values, boolean leaveIntegersAlone )
		throws SQLException;

	int getLastInsertedID( Statement s )
		throws SQLException;

	void update( String table, int id, String[] columns, Object[] values )
		throws SQLException;

	String formatLikeClause( String column, String value );

	/**
	 * pre and post add the leading and trailing %, and both sides are uppercased: ab with only
	 * post gives upper(name) like 'AB%'.
	 */
	String formatLikeClause( String column, String value, boolean pre, boolean post );

	/**
	 * isSelect false turns a zero integer into NULL unless leaveIntegersAlone is set; other
	 * integers pass as numbers.
	 */
	Object formatObject( Object value, boolean isSelect );

	Object formatObject( Object value, boolean isSelect, boolean leaveIntegersAlone );

	Object formatObject( Object value );

	String formatString( String str );

	String formatString( String str, boolean wrap );

	String formatDate( Date date );

	String formatMoney( Money money );

	String formatQuantity( Quantity quantity );

	String formatBoolean( Boolean value );

	boolean isWindowingSupported();

	void setWindowingSupported( boolean windowingSupported );

	String getPassword();

	void setPassword( String password );

	String getUserName();

	void setUserName( String userName );

	String getUrl();

	void setUrl( String url );

	String getDriver();

	void setDriver( String driver );

	int getLimitStatementPosition();

	void setLimitStatementPosition( int limitStatementPosition );

	String getDBType();

	String getManagerName();

	void setManagerName( String managerName );

	void reindexAll()
		throws Exception;

	void doReindexFishbowlIndices()
		throws Exception;

	void doBackup( String bakupFilePath, String dbPath )
		throws Exception;

	File getDatabaseFile( String url )
		throws FileNotFoundException;
}
