/*
 * Holds surcharge settings as a mutable bean: a type string, a single percentage, and two parallel
 * groups of choice, percentage and amount fields suffixed DC and CC, the CC group also having a
 * minimum amount. Callers fill it through setters and read it back through getters; no method here
 * computes a surcharge or checks one value against another.
 */
package system.apps2data;

public class Surcharge {

    /**
     * Null until set; nothing in this class links it to which of the numeric fields apply.
     */
    private String surchargeType;
    /**
     * Doubles default to 0.0, so an unset value reads the same as an explicit zero.
     */
    private double singleSurPercentage;
    private String doubleSurChoiceDC;
    private double doubleSurPercentageDC;
    private double doubleSurAmountDC;
    private String doubleSurChoiceCC;
    private double doubleSurPercentageCC;
    private double doubleSurAmountCC;
    /**
     * Has no DC counterpart.
     */
    private double doubleSurMinAmountCC;

    /**
     * Leaves every string null and every double 0.0.
     */
    public Surcharge()
    {

    }

    public String getSurchargeType() {
        return surchargeType;
    }

    public void setSurchargeType(String surchargeType) {
        this.surchargeType = surchargeType;
    }

    public double getSingleSurPercentage() {
        return singleSurPercentage;
    }

    /**
     * Stores any double as given, including negative values or NaN; no range check.
     */
    public void setSingleSurPercentage(double singleSurPercentage) {
        this.singleSurPercentage = singleSurPercentage;
    }

    public String getDoubleSurChoiceDC() {
        return doubleSurChoiceDC;
    }

    public void setDoubleSurChoiceDC(String doubleSurChoiceDC) {
        this.doubleSurChoiceDC = doubleSurChoiceDC;
    }

    public double getDoubleSurPercentageDC() {
        return doubleSurPercentageDC;
    }

    public void setDoubleSurPercentageDC(double doubleSurPercentageDC) {
        this.doubleSurPercentageDC = doubleSurPercentageDC;
    }

    public double getDoubleSurAmountDC() {
        return doubleSurAmountDC;
    }

    public void setDoubleSurAmountDC(double doubleSurAmountDC) {
        this.doubleSurAmountDC = doubleSurAmountDC;
    }

    public String getDoubleSurChoiceCC() {
        return doubleSurChoiceCC;
    }

    public void setDoubleSurChoiceCC(String doubleSurChoiceCC) {
        this.doubleSurChoiceCC = doubleSurChoiceCC;
    }

    public double getDoubleSurPercentageCC() {
        return doubleSurPercentageCC;
    }

    public void setDoubleSurPercentageCC(double doubleSurPercentageCC) {
        this.doubleSurPercentageCC = doubleSurPercentageCC;
    }

    public double getDoubleSurAmountCC() {
        return doubleSurAmountCC;
    }

    public void setDoubleSurAmountCC(double doubleSurAmountCC) {
        this.doubleSurAmountCC = doubleSurAmountCC;
    }

    public double getDoubleSurMinAmountCC() {
        return doubleSurMinAmountCC;
    }

    public void setDoubleSurMinAmountCC(double doubleSurMinAmountCC) {
        this.doubleSurMinAmountCC = doubleSurMinAmountCC;
    }
}
