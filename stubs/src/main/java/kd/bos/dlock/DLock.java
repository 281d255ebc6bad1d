/*
 * Stand-in for the host platform (see README.md): only the members that the plug-ins call.
 */
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock on a key shared by everyone in the process: all DLocks of one key exclude each other
 * across threads; the holding thread may take it again (reentrant).
 */
public class DLock implements AutoCloseable {

    /**
     * Kept in this process only; the host's distributed lock also binds other server instances.
     */
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String key;
    private final ReentrantLock lock;

    private DLock(String key) {
        this.key = key;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock createReentrant(String key) {
        return new DLock(key);
    }

    /** Host speed setting; the in-process lock is always fast. */
    public DLock fastMode() {
        return this;
    }

    public String getKey() {
        return key;
    }

    /** Waits until the lock is held. */
    public void lock() {
        lock.lock();
    }

    /** Takes the lock if it is free within the wait; true when held. */
    public boolean tryLock(long waitMillis) {
        try {
            return lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Gives the lock up once; does nothing when this thread does not hold it. */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
