/*
 * Static float helpers built on logarithms. solveRate returns the log, in base 1 +
 * spendGrowthGrowth, of a ratio built from its inputs. logScale applies logScaleWithRate with
 * fixed rates, and estimateYears calls solveRate with fixed 0.04 and 0.05.
 */
package com.belmetix.feed;

class RetirementCalc {
    static float solveRate(int initialBalance, int spend, float percentRetained, float startingSpendGrowth, float spendGrowthGrowth) {
        float o = initialBalance * -1 * percentRetained;
        float y = initialBalance * (1f - percentRetained) / startingSpendGrowth * spendGrowthGrowth;
        // The division is done in float, so a zero divisor gives infinity or NaN instead of an
        // exception. A ratio of zero or less then makes Math.log return -Infinity or NaN.
        double r = (o - y) / (o - spend * spendGrowthGrowth);
        double s = spendGrowthGrowth + 1f;
        return (float) (Math.log(r) / Math.log(s));
    }

    static float logScale(float x) {
        return logScaleWithRate(x, 0.05F, 0.04F);
    }

    static float logScaleWithRate(float x, float r, float s) {
        float b = (1-x) / s;
        float y = (b * r) / x + 1;
        return (float) (Math.log(y) / Math.log(r + 1));
    }

    static float estimateYears(int income, int savings, float savingsRate) {
        return solveRate(income, savings, savingsRate, 0.04F, 0.05F);
    }
}
