package com.torrotix.commons.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A thread dump of this JVM as text; the dump is taken when {@link #toString()} is called. The
 * writing is that of the container's {@link com.torrotix.container.tomcat.ThreadDump}.
 */
public class ThreadDump extends com.torrotix.container.tomcat.ThreadDump {

    @Override
    public String toString() {
        StringWriter text = new StringWriter();
        try (PrintWriter out = new PrintWriter(text)) {
            write(out);
        }
        return text.toString();
    }
}
