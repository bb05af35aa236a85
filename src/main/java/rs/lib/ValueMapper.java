/*
 * Converts values along a curve fixed by offsetValue and targetValue, which calibrate derives from
 * two sample pairs or setOffsetValue sets directly. toForward and toForwardScaled undo each other
 * for the same second argument, as do toInverse and toInverseScaled. Each pair returns its input
 * unchanged when its enabled flag is off. A fixedFactor other than NaN replaces the curve with a
 * plain multiply or divide.
 */
package rs.lib;

import rs.lib.event.EventDispatcher;

public class ValueMapper {
    public EventDispatcher curve;
    private float fixedFactor;
    private float offsetValue;
    private float targetValue;
    private float baseValue;
    private boolean forwardEnabled;
    private boolean inverseEnabled;

    public ValueMapper() {
        this.curve = new EventDispatcher();
        this.fixedFactor = Float.NaN;
        this.offsetValue = 0;
        this.targetValue = 0;
        this.baseValue = 0;
        this.forwardEnabled = true;
        this.inverseEnabled = true;
    }

    public void reset() {

    }

    public void calibrate(float mas1, float mas2, float inertia1, float inertia2) {
        // Solves for offsetValue and targetValue so that forwardOffset maps mas1 to mas2 and
        // inertia1 to inertia2. With mas1 1, mas2 2, inertia1 3 and inertia2 4, the offset is 16 /
        // 10 = 1.6 and targetValue is 2 / 0.4 = 5, giving forwardOffset(1) = 2 and
        // forwardOffset(3) = 4. When inertia1 * inertia2 equals mas1 * mas2, the divisor is 0 and
        // the results are infinite or NaN.
        float offset = (mas2 * inertia2 * (inertia1 - mas1)) / (inertia2 * inertia1 - mas2 * mas1);
        this.targetValue = (mas2 * mas1) / (mas2 - offset);
        this.offsetValue = offset;
    }


    public float toForward(float target2, float target1){
        if(this.forwardEnabled)
        {
            if(!Float.isNaN(this.fixedFactor))
            {
                target2 = target2 * this.fixedFactor;
            }
            else if(!Float.isNaN(this.offsetValue))
            {
                // For example, offsetValue 1.6, target2 10 and target1 4 give 4.
                target2 = (this.offsetValue * target2) / target1;
            }
        }

        return target2;
    }

    public float toInverse(float target3, float mas3) {
        if(this.inverseEnabled)
        {
            if(!Float.isNaN(this.fixedFactor))
            {
                target3 = target3 * this.fixedFactor;
            }
            else if (mas3!=0 && !Float.isNaN(this.offsetValue)) {
                // A mas3 of 0 skips this step and leaves target3 as is. With targetValue 5,
                // offsetValue 1.6, target3 1 and mas3 2, the result is 1 + 4 * 0.4 / 2 = 1.8.
                target3 += ((this.targetValue-target3)*(mas3-this.offsetValue))/mas3;
            }
        }
        return target3;
    }

    public float toForwardScaled(float a, float b){
        if(this.forwardEnabled)
        {
            if(!Float.isNaN(this.fixedFactor)) {
                a = a / this.fixedFactor;
            } else if (!Float.isNaN(this.offsetValue)) {
                a = a * b / this.offsetValue;
            }
        }
        return a;
    }

    public float toInverseScaled(float a, float b){
        if(this.inverseEnabled)
        {
            if(!Float.isNaN(this.fixedFactor)) {
                a = a / this.fixedFactor;
            } else if (!Float.isNaN(this.offsetValue)) {
                // Reverses toInverse for the same b. From 1.8 and 2, tmpFactor is 0.2 and the
                // result is (1.8 - 1) / 0.8 = 1.
                float tmpFactor = (b - this.offsetValue) / b;
                a = (a - (tmpFactor * this.targetValue)) / (1 - tmpFactor);
            }
        }
        return a;
    }

    public float forwardOffset(float a) {
        return this.offsetValue / (1 - a / this.targetValue);
    }

    public float scaleFactor(float a) {
        if (!Float.isNaN(this.fixedFactor)) {
            return this.fixedFactor;
        }
        // Otherwise the result is baseValue divided by a, for example 2 / 4 = 0.5; a zero on
        // either side gives 1.
        if (this.baseValue==0 || a==0){
            return 1;
        }
        return this.baseValue/a;
    }
    public void setForwardEnabled(boolean a){
        this.forwardEnabled = a;
    }
    public float getBaseValue(){
        return  this.baseValue;
    }
    public void setBaseValue(float a){
        this.baseValue = a;
    }

    public void setOffsetValue(float a){
        this.offsetValue = a;
    }

}
