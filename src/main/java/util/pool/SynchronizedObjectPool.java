package util.pool;

import t4.f_2;

public class SynchronizedObjectPool extends SimpleObjectPool {
    /**
     * A private lock, so no outside code can hold this monitor and stall acquire or release.
     */
    private final Object lock;

    /**
     * Handles a pool of objects, guarding access with a private lock.
     *
     * @param maxInstances Passed on to the underlying pool.
     */
    public SynchronizedObjectPool(int maxInstances) {
        super(maxInstances);
        this.lock = new Object();
    }

    /**
     * Acquires an instance while holding the lock.
     */
    @Override
    public Object acquire() {
        // Pool access is guarded only where it goes through this lock; an overridden method that
        // skips it is unguarded.
        synchronized (lock) {
            return super.acquire();
        }
    }

    /**
     * Releases an instance while holding the lock.
     *
     * @param instance Object to return to the pool.
     */
    @Override
    public boolean release(Object instance) {
        f_2.e(instance, "instance");
        synchronized (lock) {
            return super.release(instance);
        }
    }
}
