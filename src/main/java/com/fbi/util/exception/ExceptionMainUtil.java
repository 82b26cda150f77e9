/*
 * Keeps the most recent SQL in one static volatile field shared by all threads; the last write
 * wins.
 */
package com.fbi.util.exception;

/**
 * Keeps what is needed to report an error, such as the last SQL attempted.
 */
public class ExceptionMainUtil
{
	private static volatile String lastSQL;

	public static void setLastSQL( String sql )
	{
		lastSQL = sql;
	}

	public static String getLastSQL()
	{
		return lastSQL;
	}
}
