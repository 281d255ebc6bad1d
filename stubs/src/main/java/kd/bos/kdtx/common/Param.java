/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.common;

import java.io.Serializable;

/**
 * The parameter a distributed-transaction service is registered with and later called with.
 */
public abstract class Param implements Serializable {

    private static final long serialVersionUID = 1L;
}
