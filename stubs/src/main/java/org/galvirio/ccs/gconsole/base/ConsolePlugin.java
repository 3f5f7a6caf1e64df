package org.galvirio.ccs.gconsole.base;

/**
 * Stand-in for the graphical console's base of a plug-in: the console creates it and calls
 * initialize() once.
 */
public abstract class ConsolePlugin {

    public abstract void initialize();
}
