/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.common.idemponent.properties;

/**
 * What makes two calls of an idempotent service the same call: a key. A call whose key already
 * ran successfully is not run again.
 */
public class IdempotentProperties {

    private String idempotentKey;

    public IdempotentProperties() {
    }

    public IdempotentProperties(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }

    public String getIdempotentKey() {
        return idempotentKey;
    }

    public void setIdempotentKey(String idempotentKey) {
        this.idempotentKey = idempotentKey;
    }
}
