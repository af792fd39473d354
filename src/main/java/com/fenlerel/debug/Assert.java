/*
 * Global assertion switches. assertTrue throws AssertionError when enabled is set and the
 * condition is false, and logDebug writes its two messages, joined, to standard output.
 * TextLayouter uses assertTrue, so turning enabled off lets layout continue past failed checks.
 */
package com.fenlerel.debug;

/**
 *  System assertion class for diagnostic purposes.
 */
public final class Assert
{
    public static boolean enabled = true;
    private static boolean debugLogging = true;

    public static void check()
    {
        if( enabled ){
        }
    }

    public static void check( String msg )
    {
        if( enabled ){
        }
    }

    public static void check( boolean p )
    {
        if( enabled && !p ){
            check( "Assertion failed!" );
        }
    }

    public static void logDebug( String objMsg, String localMsg )
    {
        if( enabled && debugLogging ){
            System.out.println( objMsg + localMsg );
        }
    }

    public static final void setEnabled( boolean on )
    {
        enabled = on;
        check();
    }

    /**
     * Unlike check(boolean), a false condition here throws, after first calling check(String).
     */
    public static final void assertTrue( boolean p )
    {
        if( enabled ) {
            if( !(p) ){
                check( "Assertion failed!" );
                throw new AssertionError();
            }
        }
    }

}
