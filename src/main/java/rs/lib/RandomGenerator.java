/*
 * Seeded Park-Miller generator. A seed float in [0, 1) is scaled by maxSeed to an integer state; a
 * NaN or out-of-range seed is replaced by a random one first. Each nextFloat advances the state
 * and divides it by the modulus 2147483647.
 */
package rs.lib;

public class RandomGenerator {
    public static float maxSeed = 2147483647f;
    private long seed;

    public RandomGenerator() {
        this(Float.NaN);
    }

    public RandomGenerator(float value){
        this.setSeed(value);
    }

    public void setIntSeed(float value) {
        if (value < 0 || value > maxSeed) {
            DebugLog.logErrorWithStack("RandomGenerator.setIntSeed(). Unexpected seed value. seed=" + value + ", seed is assigned random value");
            value = (float) Math.random();
        }
        // The +1 keeps the state off 0, where the multiply-and-modulo step would stay at 0
        // forever. The random fallback above is below 1, so it truncates to 0 and the state
        // becomes 1.
        this.seed = (long) value + 1;
    }

    public void setSeed(float value) {
        if (Float.isNaN(value)) {
            value = (float) Math.random();
        }
        if (value < 0 || value >= 1) {
            DebugLog.logSevere("RandomGenerator.setSeed(). Unexpected seed value. seed=" + value + ", seed instanceof assigned random value");
            value = (float) Math.random();
        }
        // For example, 0.5 scales to about 1073741824, and the stored state is one higher.
        this.setIntSeed((int) Math.floor(value * maxSeed));
    }

    public float nextFloat() {
        return (float) (this.advanceSeed() / 2147483647.0);
    }

    public float getNext(){
        return this.nextFloat();
    }

    // Park-Miller linear congruential step, exact in long arithmetic
    private long advanceSeed() {
        this.seed = (16807L * this.seed) % 2147483647L;
        return this.seed;
    }
}
