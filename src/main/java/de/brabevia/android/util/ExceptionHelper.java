package de.brabevia.android.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Small utility for obtaining string representations of exceptions, suitable for
 * logging.
 */
public final class ExceptionHelper {

    public static String getExceptionMessageForLog(Throwable exc) {
        final StringWriter stackTrace = new StringWriter();
        exc.printStackTrace(new PrintWriter(stackTrace));
        // printStackTrace already starts with exc.toString(), so the exception line appears twice
        // in the result.
        return exc + "\n" + stackTrace;
    }
}
