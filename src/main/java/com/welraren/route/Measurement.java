package com.welraren.route;

/**
 * Pairs a value with the seq flag passed to the constructor.
 */
public class Measurement {
	public Measurement(double value, boolean seq) {
		this.value = value;
		this.flag = seq;
	}

	public boolean getFlag() {
		return flag;
	}
	public double getValue() {
		return value;
	}

	double value;
	boolean flag;
}
