// Stand-in for the host platform's DLock: a named lock, here in-process; a lock held by one DLock is refused to others until released.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HOLDERS = new HashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            if (holder != null && holder != this) {
                return false;
            }
            HOLDERS.put(key, this);
            return true;
        }
    }

    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
