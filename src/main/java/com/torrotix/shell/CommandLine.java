/*
 * Keeps an ordered list of arguments that together form one command, where each argument may be
 * marked secure. Constructors and the add methods only append in call order, so the order of calls
 * is the argument order. The toStringArray and toList methods give the real values to run the
 * command, while toString joins the display values, so secure arguments show masked.
 */
package com.torrotix.shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandLine {

    private List<CommandLineArg> list;

    public CommandLine() {
        list = new ArrayList<CommandLineArg>();
    }
    
    public CommandLine(String executable) {
        this();
        addArgument(executable);
    }
    
    /**
     * A call with one string, such as new CommandLine("ls"), picks the single-String constructor
     * rather than this varargs one, but both give one argument.
     */
    public CommandLine(String... args) {
        this();
        addArguments(args);
    }
    
    public CommandLine(List<String> args) {
        this();
        addArguments(args); 
    }
    
    public void addArgument(CommandLineArg arg) {
        list.add(arg);
    }
    
    public void addArgument(String arg) {
        addArgument(new CommandLineArg(arg));
    }
    
    public void addArgument(String arg, boolean secured) {
        addArgument(new CommandLineArg(arg, secured));
    }
    
    /**
     * The pair is stored as two separate arguments, for example "-u" then "bob", not as one joined
     * token.
     */
    public void addArgument(String arg, String value) {
        addArgument(arg);
        addArgument(value);
    }
    
    /**
     * Only the value is marked secure, so "-p" stays readable in toString while its value is
     * masked.
     */
    public void addArgument(String arg, String value, boolean secured) {
        addArgument(arg);
        addArgument(value, secured);
    }
    
    public void addArguments(String... args) {
        for (String arg : args) {
            addArgument(new CommandLineArg(arg));
        }
    }
    
    public void addArguments(List<String> args) {
        for (String arg : args) {
            addArgument(new CommandLineArg(arg));
        }
    }
    
    public CommandLineArg[] getArgArray() {
        CommandLineArg[] result = new CommandLineArg[list.size()];
        list.toArray(result);
        
        return result;
    }
    
    public String[] toStringArray() {
        String[] result = new String[list.size()];
        
        for (int i = 0; i < list.size(); i++) {
            CommandLineArg arg = list.get(i);
            result[i] = arg.getValue();
        }
        
        return result;
    }

    public List<String> toList() {
        // Arrays.asList gives a fixed-size view, so calling add or remove on the returned list
        // throws.
        return Arrays.asList(toStringArray());
    }
    
    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < list.size(); i++) {
            CommandLineArg arg = list.get(i);

            result.append(arg.toString());
            
            if (i < list.size()) {
                result.append(" ");
            }
        }

        // Each argument is followed by a space, so trim removes the one after the last, as in "ls
        // -l " becoming "ls -l".
        return result.toString().trim();
    }
    
}
