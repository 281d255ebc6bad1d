/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.db;

import java.sql.ResultSet;

/**
 * Reads the result of a query: {@link DB#query} hands it the open result set and returns what it
 * returns.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
