/*
 * Caches values like its base class but evicts the oldest entries before each put, bringing the
 * count below n before adding. n is 1 unless a positive limit is given.
 */
package rs.lib;

public class BoundedQueue extends BaseCache {
    private int n = 1;

    public BoundedQueue(int limit){
        super();
        if (limit > 0) {
            this.setLimit(limit);
        }
    }

    @Override
    public void put(Object key, Object value) {
        // Eviction stops after 100 removals and logs a severe message, even if the size is still
        // at or above n.
        int limit = 100;
        while (this.size()>=n)
        {
            if(limit <= 0)
            {
               DebugLog.logSevere("infinite loop in QueueCache");
                break;
            }
            this.removeOldest();
            limit--;
        }
        super.put(key, value);
    }

    public void setLimit(int limit){
        if (limit < 1) {
            DebugLog.logSevere("Unexpected n value, n="+limit);
        } else {
            this.n = limit;
        }
    }
}
