/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Something the metadata names: an entity type or a property.
 */
public interface IMetadata {

    String getName();

    String getAlias();

    LocaleString getDisplayName();
}
