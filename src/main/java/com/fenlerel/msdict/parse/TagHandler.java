/*
 * Builds a Node tree from tag, attribute and content callbacks. startElement opens a child of the
 * current node, and endElement checks the tag and climbs back to the parent. Text collects in a
 * type-1 child that the next tag steps out of. Bytes are decoded through the ContentSink, and up
 * to four bytes of a split character are carried in buffer between content calls and dropped at
 * each endElement. pendingText makes the next block tag add a type-11 node after the text.
 */
package com.fenlerel.msdict.parse;

import com.fenlerel.layout.TagListener;
import com.fenlerel.layout.Node;
import com.fenlerel.layout.Point;
import com.fenlerel.layout.PropertyMap;
import com.fenlerel.layout.StyleProps;

/**
 * A tag handler is a TagListener that builds the node tree from tagged content.
 * 
 */
public class TagHandler implements TagListener {
	protected Node root, current;
	protected PropertyMap styleSource;
	protected ContentSink encoding;
	protected Node pendingNode;
	protected boolean pendingText;

	/*
	 * A content() call may leave the decoder in a state such that one or more
	 *  bytes are buffered. This can happen when a multi-byte character is split
	 *  between two calls. 
	 */
	protected int bufferedCount;
	protected byte[] buffer = new byte[4];
	/**
	 * The identifiers encoded by each range in the binary content.
	 */
	protected final static Point[] TAG_CODES = {
		new Point(0, 1), new Point(0, 0),
		new Point(2, 0), new Point(3, 0),
		new Point(7, 0), new Point(4, 0),
		new Point(5, 0), new Point(6, 0),
		new Point(8, 0), new Point(9, 0),
		new Point(10, 0), new Point(1, 1),
		new Point(2, 1), new Point(12, 0),
		new Point(13, 0), new Point(3, 1),
		new Point(4, 1), new Point(6, 1),
		new Point(5, 1), new Point(0, 2),
	};

	public TagHandler(PropertyMap _styleSource, ContentSink _encoding) {
		styleSource = _styleSource;
		encoding = _encoding;
		pendingText = false;
	}

	/** Gets the root node of the parse tree */
	public Node getRoot() { return root; }

	@Override
	public void startElement(int _tag) {
		// Values of 26 or more fold into 26, here and in endElement, so the opening and closing
		// values still match.
		_tag = clampTag(_tag);    
		if (root == null) {
			root = Node.create(_tag);
			current = root;
		} else {
			// A new element is never nested in a text node; it is added as the text node's
			// sibling.
			if (current.getType() == 1) {
				current = current.getParent();
			}
			// A pending text run gets a line break before a block tag
			closePendingTag(_tag);
			current = current.appendNewChild(_tag);
			if (current.isBlock()) {
				pendingNode = null;
			}
		}

		String name = Node.tagName(_tag);
		if (name != null) {
			StyleProps props = styleSource.get(name);
			current.setStyle(props);
		}
	}

	@Override
	public void attribute(int _attribute, byte[] _data, int _offset, int _length) {
		if (current == null || current.getType() == 1)
			throw new RuntimeException("Unexpected");

		// Attribute 0 picks a style. For example, tag name "p" with value "note" is looked up as
		// "p.note" and then as ".note"; the value is decoded after the dot into a buffer of length
		// plus 10.
		if (_attribute == 0) {
			CharSpan privateCharSpan = CharSpan.allocate(_length + 10);
			String stem = current.getTagName();
			if (stem != null) {
				stem.getChars(0, stem.length(), privateCharSpan.getData(), 0);
				privateCharSpan.setPosition(stem.length());
			}
			int dotPosition = privateCharSpan.getPosition();
			privateCharSpan.getData()[privateCharSpan.getPosition()] = '.';
			privateCharSpan.setPosition(privateCharSpan.getPosition() + 1);
			ByteSpan byteSpan = new ByteSpan();
			byteSpan.setData(_data, _offset, _length);

			encoding.decode(byteSpan, privateCharSpan);
			StyleProps props = styleSource.get(privateCharSpan.toString());
			if (props == null)
			{
				String classSelector = new String(privateCharSpan.getData(), dotPosition, privateCharSpan.getPosition() - dotPosition);
				props = styleSource.get(classSelector);
			}
			if (props != null) {
				current.setStyle(props);
			}
		} else if (_length > 0) {
			ByteSpan src = new ByteSpan();
			src.setData(_data, _offset, _length);
			CharSpan data = CharSpan.allocate(_length);
			encoding.decode(src, data);
			current.setAttribute(_attribute, data.toString());
		} else {
			current.setAttribute(_attribute, "");
		}
	}

	/**
	   Append the text string to the current parent
	 */
	public void appendText(String _text) {
		if (current == null)
			throw new RuntimeException("misplaced data");
		// Empty text returns early, so no empty text node is made and pendingText is left as it
		// was.
		if (_text.length() == 0)
			return;

		if (current.getType() != 1) {
			current = current.appendNewChild(1);
		}
		pendingText = true;
		current.appendText(_text);
	}

	@Override
	public void content(byte[] _chars, int _offset, int _length) {
		if (current == null)
			throw new RuntimeException("misplaced data");
		if (_length == 0) {
			return;
		}

		ByteSpan src = new ByteSpan();
		do {
			// One new byte is added to the carried bytes and the buffer is decoded again. Once
			// characters come out, the consumed bytes are shifted off the front. For example, a
			// 3-byte character split 2+1 decodes when the third byte arrives.
			if (bufferedCount > 0) {
				buffer[bufferedCount++] = _chars[_offset];
				++_offset;
				--_length;
				src.setData(buffer, 0, bufferedCount);

				CharSpan data = CharSpan.allocate(bufferedCount);
				encoding.decode(src, data);
				if (data.getPosition() > data.getStart()) {
					appendText(data.toString());
					int consumed = src.getPosition() - src.getStart();
					for (int i = consumed; i < bufferedCount; ++i) {
						buffer[i - consumed] = buffer[i];
					}
					bufferedCount -= consumed;
				}
			} else {
				src.setData(_chars, _offset, _length);
				CharSpan data = CharSpan.allocate(_length);
				encoding.decode(src, data);
				if (data.getPosition() > data.getStart()) {
					appendText(data.toString());
					// src positions are absolute indexes into _chars, so the new offset is the
					// position itself.
					_length -= src.getPosition() - src.getStart();
					_offset = src.getPosition();
				} else {
					// Nothing decoded means the input ends in an incomplete character, which is
					// saved for the next call and must fit in the 4-byte buffer.
					if (buffer.length < _length ) {
						throw new RuntimeException("bad encoding");
					}
					int i = 0;
					while (i < _length) {
						buffer[i] = _chars[_offset + i];
						++i;
					}
					bufferedCount = _length;
					return;
				}
			}
		} while (_length > 0);
	}

	@Override
	public void endElement(int _tag) {
		if (current == null) {
			throw new RuntimeException("Unexpected");
		}
		// Clearing the carry and resetting the decoder drops any partial character at the element
		// boundary.
		bufferedCount = 0;
		encoding.reset();
		if (current != null && current.getType() == 1) {
			current = current.getParent();
		}
		_tag = clampTag(_tag);            
		if (current == null || _tag != current.getType()) {
			throw new RuntimeException("Misplaced tag");
		}
		// Type 10 clears pendingText, so no break is added when it closes.
		if (current.getType() == 10) {
			pendingText = false;
		}
		if (current.isBlock()) {
			pendingNode = null;
		}
		closePendingTag(_tag);
		current = current.getParent();
	}

	@Override
	public Point getCode(int _tag) {
		if (_tag < 0 || _tag >= TAG_CODES.length)
			return null;
		return TAG_CODES[_tag];
	}

	/**
	 * Only if text is pending and _tag is in isBlockTag's list, this descends last children from
	 * current to a text node or a leaf and adds a type-11 child there.
	 */
	void closePendingTag(int _tag) {
		if ( pendingText && isBlockTag(_tag) ) {
			Node text = current;
			while (text.getLastChild() != null && text.getType() != 1) {
				text = text.getLastChild();
			}
			text.appendNewChild(11);
			pendingText = false;
		}
	}

	int clampTag(int _value) {
		if (_value >= 26)
			return 26;
		return _value;
	}

	boolean isBlockTag(int _tag) {
		switch (_tag) {                                       
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			return true;
		default:
			return false;
		} 
	}
}
