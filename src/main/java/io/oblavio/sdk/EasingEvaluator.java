/*
 * Supplies a cubic ease-in-out curve for property animations between two numbers.
 */
package io.oblavio.sdk;

import android.animation.TypeEvaluator;

public class EasingEvaluator implements TypeEvaluator<Number> {

    private float duration;

    public EasingEvaluator(float duration) {
        this.duration = duration;
    }

    @Override
    public Number evaluate(float fraction, Number startValue, Number endValue) {
        return easeInOut(duration * fraction, startValue.floatValue(), endValue.floatValue() - startValue.floatValue(), duration);
    }

    private float easeInOut(float time, float start, float change, float d)
    {
        // Duration cancels out: fraction 0.5 from 0 to 100 gives time 1, then -1, so 50; a zero
        // duration yields NaN.
        time /= d/2;
        if (time < 1) return change/2*time*time*time + start;
        time -= 2;
        return change/2*(time*time*time + 2) + start;
    }
}
