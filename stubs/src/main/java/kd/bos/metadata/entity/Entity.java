/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.operation.Operation;

/**
 * The head of an entity's metadata: its key and operations.
 */
public class Entity {

    private final String key;
    private final List<Operation> operations = new ArrayList<>();

    public Entity(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<Operation> getOperations() {
        return operations;
    }
}
