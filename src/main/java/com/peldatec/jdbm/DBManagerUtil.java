/*
 * Static helpers for managers; the one shown tests a char against the ranges XML allows.
 */
package com.peldatec.jdbm;

/**
 * Helpers shared by the database managers.
 */
public class DBManagerUtil
{
	/**
	 * Tells whether a character may stand in an XML 1.0 document (its Char
	 * production); a lone half of a surrogate pair may not.
	 *
	 * @param c the character to test
	 * @return <code>true</code> if the character is valid in XML
	 */
	public static boolean isValidXMLCharacter( char c )
	{
		// Tab, newline and carriage return pass and 0x1 fails; every char from 0xD800 to 0xDFFF
		// fails, paired or not.
		return ( c == 0x9 ) || ( c == 0xA ) || ( c == 0xD ) || ( ( c >= 0x20 ) && ( c <= 0xD7FF ) )
			|| ( ( c >= 0xE000 ) && ( c <= 0xFFFD ) );
	}
}
