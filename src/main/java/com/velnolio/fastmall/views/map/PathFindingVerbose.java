/*
 * Turns a walking route, given as an ordered list of map points, into one English instruction per
 * point. getVerbose first runs getInflectionPoints, which slides a three-point window over the
 * route, classifies the angle at each middle point and, where the path bends, writes the turn side
 * into that point's storePhone and the bend class into its storeDescription as decimal text.
 * getVerbose then walks the route again and reads those fields back with Integer.parseInt for the
 * points held in inflectionPoints. The points passed in are changed in place, so the earlier phone
 * and description of every bend point are overwritten.
 */
package com.velnolio.fastmall.views.map;

import com.velnolio.fastmall.models.Point;
import com.velnolio.fastmall.utils.Trigonometry;

import java.util.LinkedList;

public class PathFindingVerbose {
	private LinkedList<Point> pathFindingMovement;
	private LinkedList<Point> inflectionPoints;
	/**
	 * Bend classes produced by determineAngleVariation and stored as text in a point's
	 * storeDescription.
	 */
	private int ANGLE_VARIATION_WALK_STRAIGHT = 1;
	private int ANGLE_VARIATION_TURN = 2;
	private int ANGLE_VARIATION_TURN_SLIGHT = 3;
	
	/**
	 * Headings chosen by determineOrientation from whichever axis a step moves along more.
	 */
	private int ORIENTATION_NORTH = 0;
	private int ORIENTATION_EAST = 1;
	private int ORIENTATION_SOUTH = 2;
	private int ORIENTATION_WEST = 3;
	
	/**
	 * Turn sides stored as text in storePhone; determineOrientationVariation returns -1 when
	 * neither applies, which leaves the side word blank.
	 */
	private int ORIENTATION_TURN_LEFT = 1;
	private int ORIENTATION_TURN_RIGHT = 2;
	
	
	public PathFindingVerbose(LinkedList<Point> pathFindingMovement) {
		this.pathFindingMovement = pathFindingMovement;
		this.inflectionPoints = new LinkedList<Point>();
	}
	
	public LinkedList<String> getVerbose() {
		LinkedList<String> verbose = new LinkedList<String>();
		// Must run before the loop so that bend points carry their turn data and inflectionPoints
		// is filled.
		getInflectionPoints();
		
		int index = 0;
		for (Point point : pathFindingMovement) {
			// The first point always yields an exit line and the last an arrival line; a one-point
			// route yields only the exit line.
			if (index == 0) {
				// Exit point
				verbose.add("Exit " + point.getStoreName());
			} else if (index == pathFindingMovement.size() - 1) {
				// Final point
				verbose.add("Enjoy. You have reached " + point.getStoreName());
			} else {
				// Bend points carry the numeric storePhone and storeDescription text written by
				// getInflectionPoints, which the parses below rely on.
				if (inflectionPoints.contains(point)) {
					
					if (index == 1) {
						Point previous = pathFindingMovement.get(0);
						// When the second point equals the exit point, the instruction is a turn
						// straight after leaving the store rather than a walk.
						if (previous.equals(point)) {
							
							String turnTo = "";
							if (Integer.parseInt(point.getStorePhone()) == ORIENTATION_TURN_RIGHT) {
								turnTo = "right";
							} else if (Integer.parseInt(point.getStorePhone()) == ORIENTATION_TURN_LEFT) {
								turnTo = "left";
							}
							
							verbose.add("Once you exit " + point.getStoreName() + " turn to your " + turnTo);
						} else {
							// Example: a bend angle of 120 gives class 3, so the text reads "and
							// slight turn to your"; an angle of 90 gives "and turn to your".
							int angleVariation = Integer.parseInt(point.getStoreDescription());
							
							String turnTo = "";
							if (Integer.parseInt(point.getStorePhone()) == ORIENTATION_TURN_RIGHT) {
								turnTo = "right";
							} else if (Integer.parseInt(point.getStorePhone()) == ORIENTATION_TURN_LEFT) {
								turnTo = "left";
							}
							
							String prefixTurnTo = " and turn to your ";
							
							if (angleVariation == ANGLE_VARIATION_TURN_SLIGHT) {
								prefixTurnTo = " and slight turn to your ";
							}
							
							// For the point just before the destination the turn wording is
							// replaced, giving "Walk Straight until you see" the store "on your
							// right".
							if (index == pathFindingMovement.size() - 2) {
								prefixTurnTo = " on your ";
							}
							
							verbose.add("Walk Straight until you see " + point.getStoreName() + prefixTurnTo + turnTo);
						}
					} else {
						// Same wording rules as the branch above, used for every bend after the
						// second point.
						int angleVariation = Integer.parseInt(point.getStoreDescription());
						
						String turnTo = " ";
						if (Integer.parseInt(point.getStorePhone()) == ORIENTATION_TURN_RIGHT) {
							turnTo = "right";
						} else if (Integer.parseInt(point.getStorePhone()) == ORIENTATION_TURN_LEFT) {
							turnTo = "left";
						}
						
						String prefixTurnTo = " and turn to your ";
						
						if (angleVariation == ANGLE_VARIATION_TURN_SLIGHT) {
							prefixTurnTo = " and slight turn to your ";
						}
						
						if (index == pathFindingMovement.size() - 2) {
							prefixTurnTo = " on your ";
						}
						
						verbose.add("Walk Straight until you see " + point.getStoreName() + prefixTurnTo + turnTo);
					}
				} else {
					verbose.add("Walk Straight until you see " + point.getStoreName());
				}
			}
			
			index++;
		}
		
		return verbose;
	}
	
	private void getInflectionPoints() {
		// Sliding window: last and center fill from the first two points, then each further point
		// becomes next, so the first and final points are never tested as bends.
		Point last = null;
		Point center = null;
		Point next = null;
		int orientationLast = -1;
		
		for (Point point : pathFindingMovement) {
			if (last == null) {
				last = point;
			} else if(center == null) {
				center = point;
				// Heading of the first step, the baseline for judging the first turn.
				orientationLast = determineOrientation(last, center);
			} else {
				next = point;
				
				double angle = Trigonometry.getAngleBetweenPoints(last.getCoordX(), last.getCoordY(), center.getCoordX(), center.getCoordY(), next.getCoordX(), next.getCoordY());
				// Example: an angle of 180 gives class 1, 90 gives class 2, and anything else,
				// such as 120 or 45, gives class 3.
				int angleVariation = determineAngleVariation(angle);
				
				if (angleVariation != ANGLE_VARIATION_WALK_STRAIGHT) {
					int orientation = determineOrientation(center, next);
					int variation = determineOrientationVariation(orientationLast, orientation);
					// A bend that keeps the dominant heading turns to the side the path bends to;
					// Y grows downward, so a positive cross product is a right turn.
					if (variation == -1 && orientation == orientationLast) {
						// Example: last (0,0), center (10,0) and next (20,3) both head east, and
						// cross = 10*3 - 0*10 = 30, so the bend is marked right.
						int cross = (center.getCoordX() - last.getCoordX()) * (next.getCoordY() - center.getCoordY())
								- (center.getCoordY() - last.getCoordY()) * (next.getCoordX() - center.getCoordX());
						variation = cross > 0 ? ORIENTATION_TURN_RIGHT : ORIENTATION_TURN_LEFT;
					}
					
					center.setStorePhone(String.valueOf(variation));
					center.setStoreDescription(String.valueOf(angleVariation));
					// The heading is updated only at bends, so each turn is judged against the
					// heading set at the previous bend.
					orientationLast = orientation;
					inflectionPoints.add(center);
				}
				
				// The window advances by one point whether or not center was a bend.
				last = center;
				center = next;
			}
		}
	}
	
	private int determineAngleVariation(double angle) {
		// Bounds are exclusive: exactly 160 or 200 counts as a slight turn, and so do 85 and 95.
		if ((angle < 200.0) && (angle > 160.0)) {
			return ANGLE_VARIATION_WALK_STRAIGHT;
		} else if ((angle > 85.0) && (angle < 95.0)) {
			return ANGLE_VARIATION_TURN;
		} else {
			return ANGLE_VARIATION_TURN_SLIGHT;
		}
	}
	
	private int determineOrientation(Point p1, Point p2) {
		int xDifference = p2.getCoordX() - p1.getCoordX();
		int yDifference = p2.getCoordY() - p1.getCoordY();
		
		int xAbsDifference = Math.abs(xDifference);
		int yAbsDifference = Math.abs(yDifference);
		
		// Example: a step from (0,0) to (5,2) moves more along X with a positive difference, so it
		// is east.
		if ((xAbsDifference > yAbsDifference) && xDifference > 0) {
			return ORIENTATION_EAST;
		} else if ((xAbsDifference < yAbsDifference) && yDifference > 0) {
			return ORIENTATION_SOUTH;
		} else if ((xAbsDifference > yAbsDifference) && xDifference < 0) {
			return ORIENTATION_WEST;
		} else if ((xAbsDifference < yAbsDifference) && yDifference < 0) {
			return ORIENTATION_NORTH;
		}
		
		// Equal absolute differences, including a zero-length step, reach here and return 0, the
		// north code.
		return 0;
	}

	/**
	 * Maps a change of heading to a turn side for the eight perpendicular pairs, so east then
	 * south is right; the same or opposite headings return -1.
	 */
	public int determineOrientationVariation(int previousOrientation, int orientation) {
		if (previousOrientation == ORIENTATION_EAST) {
			if (orientation == ORIENTATION_NORTH) {
				return ORIENTATION_TURN_LEFT;
			} else if (orientation == ORIENTATION_SOUTH) {
				return ORIENTATION_TURN_RIGHT;
			}
		}
		
		if (previousOrientation == ORIENTATION_WEST) {
			if (orientation == ORIENTATION_NORTH) {
				return ORIENTATION_TURN_RIGHT;
			} else if (orientation == ORIENTATION_SOUTH) {
				return ORIENTATION_TURN_LEFT;
			}
		}
		
		if (previousOrientation == ORIENTATION_NORTH) {
			if (orientation == ORIENTATION_EAST) {
				return ORIENTATION_TURN_RIGHT;
			} else if (orientation == ORIENTATION_WEST) {
				return ORIENTATION_TURN_LEFT;
			}
		}
		
		if (previousOrientation == ORIENTATION_SOUTH) {
			if (orientation == ORIENTATION_EAST) {
				return ORIENTATION_TURN_LEFT;
			} else if (orientation == ORIENTATION_WEST) {
				return ORIENTATION_TURN_RIGHT;
			}
		}
		
		return -1;
	}
	
}
