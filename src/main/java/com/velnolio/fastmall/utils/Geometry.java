/*
 * Measures the angle at a vertex between the vectors from it to two other 3D points.
 */
package com.velnolio.fastmall.utils;

/**
 * Vector geometry on points given as {x, y, z}.
 */
public class Geometry {

	/**
	 * Angle at origin between the rays to a and to c, in radians, from 0 to PI: PI when a and c
	 * lie on opposite sides (straight on), PI / 2 for a right angle.
	 */
	public static double computeAngle(double[] origin, double[] a, double[] c) {
		double[] u = { a[0] - origin[0], a[1] - origin[1], a[2] - origin[2] };
		double[] v = { c[0] - origin[0], c[1] - origin[1], c[2] - origin[2] };

		double dot = u[0] * v[0] + u[1] * v[1] + u[2] * v[2];
		double crossX = u[1] * v[2] - u[2] * v[1];
		double crossY = u[2] * v[0] - u[0] * v[2];
		double crossZ = u[0] * v[1] - u[1] * v[0];

		// Taking atan2 of the cross product's length and the dot product stays accurate near 0 and
		// PI; for u = (1,0,0) and v = (0,1,0) the cross product is (0,0,1) and the result is
		// atan2(1, 0) = PI / 2.
		return Math.atan2(Math.sqrt(crossX * crossX + crossY * crossY + crossZ * crossZ), dot);
	}
}
