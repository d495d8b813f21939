package com.welraren.route;

/**
 * Pairs a value with the flag passed to the constructor.
 */
public class Measurement {
	public Measurement(double value, boolean flag) {
		this.value = value;
		this.flag = flag;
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
