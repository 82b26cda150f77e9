/*
 * Runs the Windows net start command for a named service, throwing its output when the exit code
 * is not zero.
 */
package com.fbi.util;

/**
 * Controls the services of the operating system.
 */
public class UtilServices
{
	/**
	 * Starts a Windows service with <code>net start</code>.
	 *
	 * @param serviceName the name of the service
	 * @throws Exception carrying the output of the command if the service did not
	 *                   start, or if the command could not be run
	 */
	public static void serviceStart( String serviceName )
		throws Exception
	{
		Process process = new ProcessBuilder( "net", "start", serviceName ).redirectErrorStream( true ).start();
		// Error output is merged in, so the thrown message carries it as well.
		final String output = new String( process.getInputStream().readAllBytes() );
		if ( process.waitFor() != 0 )
		{
			throw new Exception( output );
		}
	}
}
