/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets an operation plug-in name the fields it needs loaded. Here bills are always loaded whole,
 * so the list is only recorded.
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
