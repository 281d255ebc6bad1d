/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.entity;

/**
 * The metadata of an entity: its root entity (the head) with its operations.
 */
public class EntityMetadata {

    private final Entity rootEntity;

    public EntityMetadata(String key) {
        this.rootEntity = new Entity(key);
    }

    public Entity getRootEntity() {
        return rootEntity;
    }
}
