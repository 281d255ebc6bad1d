/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Options for a field tree: the level it starts at, whether the levels above and below are included, the
 * levels allowed, and the kinds of fields it offers (property classes, or fields like a given property).
 */
public class PropTreeBuildOption {

    private String currentEntity;
    private boolean includeChildEntity = true;
    private boolean includeParentEntity = true;
    private final Set<String> selectedEntities = new LinkedHashSet<>();
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private IDataEntityProperty matchedProperty;

    public PropTreeBuildOption() {
    }

    /** Offers the fields of the given levels that are like the property (same kind, same base data). */
    public PropTreeBuildOption(Set<String> selectedEntities, IDataEntityProperty matchedProperty) {
        if (selectedEntities != null) {
            this.selectedEntities.addAll(selectedEntities);
        }
        this.matchedProperty = matchedProperty;
    }

    public String getCurrentEntity() {
        return currentEntity;
    }

    public void setCurrentEntity(String currentEntity) {
        this.currentEntity = currentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public boolean isIncludeParentEntity() {
        return includeParentEntity;
    }

    public void setIncludeParentEntity(boolean includeParentEntity) {
        this.includeParentEntity = includeParentEntity;
    }

    public Set<String> getSelectedEntities() {
        return selectedEntities;
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public void addMatchedClassTypes(Class<?> type) {
        matchedClassTypes.add(type);
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }
}
