/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a data entity: its name and its properties.
 */
public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();
}
