/*
 * Builds a LayoutBox tree from a Node tree. A depth-first walk calls processElement when it enters
 * a node and finishElement when it leaves it, and current tracks the box that receives new
 * children. Consecutive nodes of the grouping types (1, 3, 7, 10, 11) share one pending BlockBox
 * instead of each getting a box of its own. flushPending finishes that block with the last
 * recorded element and moves current back to its parent; the structural types flush it before they
 * open their own box.
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;

public class LayoutBuilder {
	LayoutBox root;
	LayoutBox current;

	private BlockBox pendingBlock;

	private Node pendingElement;
	
	/**
	 * On failure the partly built tree is cleared and null is returned.
	 */
	public LayoutBox build( Node contentRoot ) {
		if( !walkTree( contentRoot ) ) {
			if( root != null )
				root.clear();
			return null;
		} else
			return root;
	}
	
	/**
	 * Must only run while the pending block is the current box; it closes the block with
	 * pendingElement, the last node assigned to it.
	 */
	protected void flushPending() {
		if( pendingBlock != null ) {
			Assert.check( current == pendingBlock );
			pendingBlock.finish( pendingElement );
			current = pendingBlock.getParent();
			pendingBlock = null;
		}
	}
	
	/**
	 * Opens a box for the node and makes it current, or records the node in the open block.
	 * Returns false if a box could not be created, which stops walkTree.
	 */
	boolean processElement( Node el ) {
		Assert.check( current != null );
		LayoutBox entry;
		switch( el.getType() ) {
			case 0:
				Assert.check( root != null && root == current );
				return true;
			default:
				// Unknown types assert and then are treated like the grouping types.
				Assert.check( false );
				// falls through
			case 1:
			case 3:
			case 7:
			case 10:
			case 11: {
				pendingElement = el;
				// If a block is already open, the node joins it with no box of its own, and
				// current stays on that block.
				if( pendingBlock != null )
					return true;
			}
				// falls through
			case 2: {
				// A type-2 node always closes any open block and starts a new one, which becomes
				// the pending block.
				flushPending();
				BlockBox block = BlockBox.createBlock( el );
				pendingBlock = block;
				pendingElement = el;
				entry = pendingBlock;
				break;
			}
			case 4: {
				flushPending();
				entry = TableLayout.create( el );
				break;
			}
			// Type 5 only closes the open block and adds no box.
			case 5:
				Assert.check( pendingBlock == null );
				flushPending();
				return true;
			case 6:
			case 8:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				flushPending();
				entry = LayoutBox.create( el );
				break;
			case 9:
				flushPending();
				entry = ListItemBox.createListItem( el );
				break;
			// Images go into the open block, or into a new block appended for them when none is
			// open. The ImageBox becomes current until finishElement pops back to the block, which
			// stays pending.
			case 13: {
				if( pendingBlock == null ) {
					pendingBlock = BlockBox.createBlock( el );
					if( pendingBlock == null )
						return false;
					current.appendChild( pendingBlock );
					current = pendingBlock;
				}
				entry = ImageBox.createImage( el );
				pendingElement = el;
				break;
			}
		}
		
		if( entry == null )
			return false;
		
		current.appendChild( entry );
		current = entry;
		return true;
	}
	
	/**
	 * Closes what processElement opened: boxes of the structural types are left by moving current
	 * to their parent, while grouping types leave the pending block open for the following
	 * siblings.
	 */
	void finishElement( Node el ) {
		switch( el.getType() ) {
			case 0:
				flushPending();
				Assert.check( current == root );
				break;
			case 1:
			case 3:
			case 7:
			case 10:
			case 11:
				break;
			case 2:
				flushPending();
				break;
			case 4:
			case 6:
			case 8:
			case 9:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19: {
				flushPending();
				current = current.getParent();
				break;
			}
			case 5:
				flushPending();
				break;
			case 13:
				Assert.check( pendingBlock != null );
				current = current.getParent();
				break;
			default:
				Assert.check( false );
		}
	}
	
	/**
	 * Resets the builder state, then walks the subtree of begin depth-first. It returns true once
	 * begin itself is finished, and false as soon as processElement fails.
	 */
	boolean walkTree( Node begin ) {
		Assert.check( begin != null );
		//init top level
		root = LayoutBox.create( begin );
		current = root;
		pendingBlock = null;
		pendingElement = null;
		
		Node cur = begin;
		if( cur == null )
			return false;
		while( processElement( cur ) ) {
			if( cur.getFirstChild() != null ) {
				cur = cur.getFirstChild();
				continue;
			} else
				for(;;) {
					finishElement( cur );
					if( cur == begin )
						return true;
					if( cur.getNextSibling() != null ) {
						cur = cur.getNextSibling();
						break;
					} else cur = cur.getParent();
				}
			}
		return false;
	}
}
