/*
 * Sets up a manager for a local MariaDB test database through its constructor, and adds a static
 * helper that opens its own connection on each call, binds the positional parameters and copies
 * any result rows into object arrays.
 */
package com.peldatec.jdbm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A caller's manager for this machine's MariaDB test database, and the tests'
 * own access to it, on a separate connection and with parameters.
 */
public class MariaDB
	extends DBManagerImpl
{
	static final String URL = "jdbc:mariadb://localhost:3306/test";

	MariaDB()
	{
		init( "test", "org.mariadb.jdbc.Driver", URL, "root", "" );
	}

	@Override
	public String getDBType()
	{
		return "MariaDB";
	}

	/** Runs a statement and gives the rows that it returns, if any. */
	static List<Object[]> sql( String sql, Object... params )
		throws SQLException
	{
		try ( Connection c = DriverManager.getConnection( URL, "root", "" );
			PreparedStatement s = c.prepareStatement( sql ) )
		{
			for ( int i = 0; i < params.length; i++ )
			{
				// JDBC parameter indexes start at 1, so params[0] fills the first placeholder.
				s.setObject( i + 1, params[ i ] );
			}
			final List<Object[]> rows = new ArrayList<Object[]>();
			// execute gives false for updates and DDL, so those calls return an empty list.
			if ( s.execute() )
			{
				final ResultSet r = s.getResultSet();
				while ( r.next() )
				{
					final Object[] row = new Object[r.getMetaData().getColumnCount()];
					for ( int i = 0; i < row.length; i++ )
					{
						// Values are copied out here because closing the statement also closes its
						// result set.
						row[ i ] = r.getObject( i + 1 );
					}
					rows.add( row );
				}
			}
			// The connection and statement close on return, but the copied row arrays stay usable.
			return rows;
		}
	}
}
