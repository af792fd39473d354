/*
 * Output of LayoutBox.hitTest: the node that was hit and an offset into it.
 */
package com.fenlerel.layout;

public class HitResult {
	Node element;
	int offset;
}
