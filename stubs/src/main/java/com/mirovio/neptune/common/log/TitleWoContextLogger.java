// Stand-in for the common log library's context logger: a log4j Logger that logs through the logger it wraps.
package com.mirovio.neptune.common.log;

import org.apache.log4j.Logger;

public class TitleWoContextLogger extends Logger {

    public TitleWoContextLogger(Logger wrapped) {
        super(wrapped.getName());
        // Events climb from here to the wrapped logger, whose level and appenders then apply.
        this.repository = wrapped.getLoggerRepository();
        this.parent = wrapped;
    }
}
