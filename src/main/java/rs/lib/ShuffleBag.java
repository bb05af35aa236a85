/*
 * Draws integers 0 to size - 1 at random while keeping recent draws out of the pool, so no value
 * repeats within any maxRepeat consecutive draws. Drawn values wait in recent, oldest first, and
 * return to items as the window fills. The first cycle may use the larger repeatLimit, drawing
 * that many distinct values before any release. After that, refillPending is cleared and maxRepeat
 * applies.
 */
package rs.lib;

import java.util.ArrayList;

public class ShuffleBag {
    private int size;
    private ArrayList<Integer> items;
    private RandomGenerator random;
    private int maxRepeat;
    private int repeatLimit;
    private ArrayList<Integer> recent;
    private boolean refillPending;

    public ShuffleBag(int size, int maxRepeat) {
        this(size, maxRepeat, -1);
    }

    public ShuffleBag(int size, int maxRepeat, int repeatLimit) {
        this(size, maxRepeat, repeatLimit, Float.NaN);
    }

    public ShuffleBag(int size, int maxRepeat, int repeatLimit, float seed) {
        this.size = size;
        this.maxRepeat = maxRepeat;
        if (this.maxRepeat == -1 || this.maxRepeat > this.size) {
            this.maxRepeat = this.size;
        }
        // A repeatLimit above size is held at size, so the first release comes before the pool
        // runs empty.
        this.repeatLimit = Math.min(repeatLimit, size);
        // repeatLimit is kept only when it exceeds maxRepeat; otherwise -1 switches it off and the
        // first cycle uses maxRepeat. For example, size 10, maxRepeat 3 and repeatLimit 5 keeps 5.
        if (this.maxRepeat !=-1 && this.repeatLimit <= this.maxRepeat ) {
            this.repeatLimit = -1;
        }
        this.recent = new ArrayList<Integer>();
        this.refillPending = true;
        this.random = new RandomGenerator(seed);
        this.refill();
    }

    public int next() {

        if (this.size == -1) {
            return -1;
        }
        else {
            int i =(int)Math.floor(this.random.nextFloat() * this.items.size());
            int ret = this.items.get(i);
            int repMax = this.maxRepeat;
            if (this.refillPending && this.repeatLimit != -1){
                repMax = this.repeatLimit;
            }
            if (repMax !=-1 ){
                items.remove(i);
                recent.add(ret);
                if (recent.size() >= repMax) {
                    int key;
                    if (this.refillPending) {
                        // On the first full window, values are returned until only maxRepeat - 1
                        // are held. With size 5, maxRepeat 2 and repeatLimit 4, the bag draws four
                        // distinct values, then returns the three oldest and keeps one.
                        while (recent.size() != 0 && (this.maxRepeat == -1 || recent.size() >= this.maxRepeat)) {
                            key = recent.remove(0);
                            items.add(key);
                        }
                        this.refillPending = false;
                    }
                    else {
                        // After the first cycle, each draw that fills the window releases just the
                        // oldest held value.
                        key = recent.remove(0);
                        items.add(key);
                    }
                }
            }
            return ret;
        }
    }

    private void refill() {
        this.items = new ArrayList<Integer>(this.size);
        for (int i = 0; i < this.size; i++) {
            this.items.add(i);
        }
    }

}
