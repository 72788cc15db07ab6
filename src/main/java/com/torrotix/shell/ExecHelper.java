package com.torrotix.shell;

import java.io.File;

/**
 * This is a helper class used to build an executable path from a command
 * path and a default executable name.
 */
public class ExecHelper {

    /**
     * This would construct an exe given the command path and a default
     * executable name. If no path is given, the default command is used.
     * If the path is a file, its used as is. If the path is a directory,
     * the default command within that directory is used.
     *
     * @param cp                The commmand path
     * @param defaultCmd        The default command name if 
     * none is provided
     * 
     * @return                  The constructed exe
     */
    public static String construct(String cp, String defaultCmd) {
        String result = null;

        if (cp == null || cp.trim().length() == 0) {
            result = defaultCmd;
        }
        else {
            File file = new File(cp);

            // A path that does not exist is not a directory, so it is returned unchanged as the
            // executable.
            if (file.isDirectory()) {
                // E.g. a directory "/opt/tool" with "run" gives "/opt/tool/run", using the
                // platform separator.
                result = new File(cp, defaultCmd).getPath();
            }
            else {
                result = cp;
            }
        }

        return result;
    }
}
