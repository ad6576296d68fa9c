/*
 * Sends Velocity's internal log output to a Commons Logging log. Velocity calls init first, and it
 * names that log from the runtime property held in COMMONS_LOG. The other methods all use the log
 * that init sets, so they need init to have run. Each of Velocity's five level ids maps to the
 * Commons Logging method of the same level.
 */
package com.belbelio.pm.velocity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

public class CommonsLoggingLogChute implements LogChute {

    public static final String COMMONS_LOG = "runtime.log.logsystem.commons.log";
    private Log _log;

    public void init(RuntimeServices runtime) throws Exception {
        String logClass = (String)runtime.getProperty(COMMONS_LOG);
        _log = LogFactory.getLog(logClass);
    }

    public boolean isLevelEnabled(int level) {
        switch(level) {
            case LogChute.TRACE_ID: return _log.isTraceEnabled();
            case LogChute.DEBUG_ID: return _log.isDebugEnabled();
            case LogChute.INFO_ID: return _log.isInfoEnabled();
            case LogChute.WARN_ID: return _log.isWarnEnabled();
            case LogChute.ERROR_ID: return _log.isErrorEnabled();
            // Any level id other than the five known ones is reported as disabled.
            default: return false;
        }
    }

    public void log(int level, String message) {
        // A message with an unknown level id falls through the switch and is dropped without being
        // logged.
        switch(level) {
            case LogChute.TRACE_ID: _log.trace(message); break;
            case LogChute.DEBUG_ID: _log.debug(message); break;
            case LogChute.INFO_ID: _log.info(message); break;
            case LogChute.WARN_ID: _log.warn(message); break;
            case LogChute.ERROR_ID: _log.error(message); break;
        }
    }

    public void log(int level, String message, Throwable t) {
        // Same mapping as the two-argument form, with the throwable passed along.
        switch(level) {
            case LogChute.TRACE_ID: _log.trace(message, t); break;
            case LogChute.DEBUG_ID: _log.debug(message, t); break;
            case LogChute.INFO_ID: _log.info(message, t); break;
            case LogChute.WARN_ID: _log.warn(message, t); break;
            case LogChute.ERROR_ID: _log.error(message, t); break;
        }
    }
}
