/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * A service that must run at most once per call key.
 */
public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object param, Object context);
}
