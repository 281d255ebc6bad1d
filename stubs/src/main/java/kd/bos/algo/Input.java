/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.algo;

/**
 * A source of rows for a job (see {@link kd.bos.algox.JobSession#fromInput}).
 */
public interface Input {

    /**
     * Stand-in internal: reads the rows now.
     */
    DataSet read();
}
