/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.entity;

/**
 * An entity level of a type (the head or an entry), by its key.
 */
public class EntryEntityDto {

    private final String key;

    public EntryEntityDto(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
