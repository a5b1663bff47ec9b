// Stand-in for HPE's com.hpe.licensej.common.Logger, which is not served: hands on to java.util.logging,
// whose console handler writes to standard error, never to standard output (the reply channel).
package com.hpe.licensej.common;

import java.util.logging.Level;

public class Logger {
    private java.util.logging.Logger logger;

    private Logger(String name){
        logger = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(String name){
        return new Logger(name);
    }

    public void info(String method, String message){
        logger.logp(Level.INFO, logger.getName(), method, message);
    }

    public void debug(String method, String message){
        logger.logp(Level.FINE, logger.getName(), method, message);
    }

    public void error(String method, String message){
        logger.logp(Level.SEVERE, logger.getName(), method, message);
    }

    public void error(String method, String message, Throwable thrown){
        logger.logp(Level.SEVERE, logger.getName(), method, message, thrown);
    }
}
