package util.pool;

import androidx.core.util.Pools.SimplePool;
import kotlin.jvm.internal.Intrinsics;

public class SynchronizedObjectPool extends SimplePool<Object> {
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
        Intrinsics.checkNotNullParameter(instance, "instance");
        synchronized (lock) {
            return super.release(instance);
        }
    }
}
