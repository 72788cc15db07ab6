package com.torrotix.air.mw.worker;

import java.util.List;

/**
 * A custom worker, intended to be used on the worker only. The launcher will
 * instantiate a single instance of this class.
 */
public interface Worker extends Runnable {
    /**
     * Sets the command line arguments.
     * @param arguments the possibly-empty list of command line arguments
     */
    public void setArguments(List<String> arguments);
}
