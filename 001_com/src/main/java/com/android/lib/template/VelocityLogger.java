/*
 * Forwards messages from the Velocity template engine to Android's Log under the "Velocity" tag,
 * mapping each Velocity level to the matching Log method. Velocity asks isLevelEnabled before
 * logging and then calls one of the two log methods, which differ only in whether a Throwable is
 * passed on for a stack trace.
 */
package com.android.lib.template;

import android.util.Log;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

public class VelocityLogger implements LogChute {

    private static final String tag="Velocity";

    public VelocityLogger() {
    }

    @Override
    public void init( RuntimeServices rs ) throws Exception {
    }

    @Override
    public boolean isLevelEnabled( int level ) {
        // Only levels numerically above DEBUG_ID report as enabled, so Velocity may skip debug and
        // trace output even though both log methods still route them to Log.d when called.
        if ( level > DEBUG_ID ) {
            return true;
        }
        return false;
    }

    @Override
    public void log( int level, String msg ) {
        switch ( level ) {
            case DEBUG_ID:
                Log.d( tag, msg );
                break;
            case WARN_ID:
                Log.w( tag, msg );
                break;
            case ERROR_ID:
                Log.e( tag, msg );
                break;
            // Trace has no Android level of its own, so it shares Log.d with debug.
            case TRACE_ID:
                Log.d( tag, msg );
                break;
            case INFO_ID:
                Log.i( tag, msg );
                break;
            // A level outside the five known constants is dropped without output.
            default:
                break;
        }
    }

    @Override
    public void log( int level, String msg, Throwable t ) {
        // Same mapping as the two-argument log, with the Throwable handed to Log so its stack
        // trace is printed too.
        switch ( level ) {
            case DEBUG_ID:
                Log.d( tag, msg, t );
                break;
            case WARN_ID:
                Log.w( tag, msg, t );
                break;
            case ERROR_ID:
                Log.e( tag, msg, t );
                break;
            case TRACE_ID:
                Log.d( tag, msg, t );
                break;
            case INFO_ID:
                Log.i( tag, msg, t );
                break;
            default:
                break;
        }
    }
}
