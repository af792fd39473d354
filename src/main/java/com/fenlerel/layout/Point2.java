package com.fenlerel.layout;

public class Point2 {
	
	public Point2() {}
	
	public Point2( int x, int y ) {
		this.x = x;
		this.y = y;
	}
	
	public int x;
	public int y;
}
