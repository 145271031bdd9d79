package com.erad.rmisubstitute;

/**
 * Context of a remote call; it carries nothing.
 */
public class RMIContext
{
}
