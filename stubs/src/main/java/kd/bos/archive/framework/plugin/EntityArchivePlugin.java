/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.archive.framework.plugin;

import java.util.Iterator;

/**
 * An archiving plug-in of an entity: it names the ids of the data to archive.
 *
 * @param <T> the id type
 */
public interface EntityArchivePlugin<T> {

    Iterator<T> queryEntityIds();
}
