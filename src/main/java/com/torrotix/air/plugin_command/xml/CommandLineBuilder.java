/*
 * Holds the program, args and property references of one command element while its children are
 * read, until CommandXmlMarshaller builds the CommandLine.
 */
package com.torrotix.air.plugin_command.xml;

import com.torrotix.air.plugin_command.Arg;
import com.torrotix.air.plugin_command.CommandLine;
import com.torrotix.commons.xml.marshall.MarshallingRuntimeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the parts of a command element while its children are read.
 */
class CommandLineBuilder {
    private final String program;
    private final List<Arg> args = new ArrayList<Arg>();
    private final List<String> propertyRefs = new ArrayList<String>();

    /**
     * A command element without a program fails here, before any child is read.
     */
    CommandLineBuilder(String program) {
        if (program == null) {
            throw new MarshallingRuntimeException(new IllegalArgumentException("command needs a program attribute"));
        }
        this.program = program;
    }

    void addArg(Arg arg) {
        args.add(arg);
    }

    void addPropertyRef(String ref) {
        propertyRefs.add(ref);
    }

    /**
     * Returns the live list rather than a copy.
     */
    List<String> getPropertyRefs() {
        return propertyRefs;
    }

    /**
     * Passes a copy of args, so later addArg calls do not change a built line.
     */
    CommandLine buildCommandLine() {
        return new CommandLine(program, new ArrayList<Arg>(args));
    }
}
