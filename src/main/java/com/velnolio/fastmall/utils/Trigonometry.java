/*
 * Angle helpers that return degrees. One converts the result of Geometry.computeAngle for three 2D
 * points, with z set to 0, from radians to degrees; the other wraps Math.atan2.
 */
package com.velnolio.fastmall.utils;

/**
 * Performs usual trigonometry operations.
 */
public class Trigonometry {

	public static double getAngleBetweenPoints(int xA, int yA, int xOrig, int yOrig, int xC, int yC) {

		double origin[] = { xOrig, yOrig, 0 };
		double pointA[] = { xA, yA, 0 };
		double pointC[] = { xC, yC, 0 };

		return (Geometry.computeAngle(origin, pointA, pointC) * 180) / Math.PI;
	}

	@SuppressWarnings("unused")
	private static double getDistance(int x1, int y1, int x2, int y2) {
		return Math.sqrt((Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2)));
	}

	public static double getDegAtan2(int x, int y) {

		// Arguments go to atan2 as (y, x), and results span -180 to 180, e.g. (0, 1) gives 90 and
		// (-1, 0) gives 180.
		double rad = Math.atan2(y, x);
		return (180 * rad) / Math.PI;
	}
}
