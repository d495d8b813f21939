/*
 * Enum with three constants, LEFT, RIGHT and BASE, naming sides relative to a line.
 */
package com.welraren.geo.path;

public enum LineSide {
    LEFT,
    RIGHT,
    BASE
}
