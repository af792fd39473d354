/*
 * Holds a document tree of typed nodes, linked by parent pointers and doubly linked child lists.
 * Type 1 nodes carry a text array and must not carry a style; other nodes may carry a StyleProps
 * and up to seven string attributes. applyStyleTo copies the nearest element's style, and
 * propagateFlags then merges ancestor styles up the parent chain. The navigation methods walk the
 * tree in pre-order, and detach unlinks a node and clears its subtree.
 */
package com.fenlerel.layout;

import com.fenlerel.debug.Assert;

/**
 * DOM-like document representation.
 */
public class Node
{
  /**
   * Allocated on the first non-null setAttribute with seven slots, so attribute indices run from 0
   * to 6 and any other index throws.
   */
  String[] attributes;

  /**
   * Only type 1 nodes use text; getStyle and setStyle assert that such nodes have no style.
   */
  protected char[] text;
  protected StyleProps style;
  protected int type;

  /**
   * appendChild and detach keep the parent link, the first and last child links and both sibling
   * links in step.
   */
  protected Node parent;
  protected Node firstChild;
  protected Node lastChild;

  protected Node previousSibling;
  protected Node nextSibling;

  protected Node(int type)
  {
    super();

    this.type = type;
  }

  public static Node create(int type)
  {
    return new Node(type);
  }

  public StyleProps getStyle()
  {
    Assert.assertTrue(type != 1 || style == null);

    return style;
  }

  public void setAttribute(int type, String att)
  {
    if (att == null && attributes == null)
      return;

    if (attributes == null)
      attributes = new String[7];

    if (att != null)
      attributes[type] = att;
    else
      attributes[type] = null;
  }

  public Node appendNewChild(int type)
  {
    return appendChild(create(type));
  }

  public void setStyle(StyleProps style)
  {
    Assert.assertTrue(type != 1);

    this.style = style;
  }

  public void setTextWithLength(String text, int length)
  {
    Assert.assertTrue(type == 1);

    this.text = new char[length];

    text.getChars(0, length, this.text, 0);
  }

  /**
   * Each append copies the whole old array into a new one, so repeated appends cost time
   * proportional to the total length. The first append goes through setTextWithLength, which
   * asserts a text node.
   */
  public void appendTextWithLength(String text, int length)
  {
    if (this.text == null)
    {
      setTextWithLength(text, length);
    }
    else
    {
      int oldLength = this.text.length;

      char[] newText = new char[oldLength + length];

      System.arraycopy(this.text, 0, newText, 0, oldLength);

      text.getChars(0, length, newText, oldLength);

      this.text = newText;
    }
  }

  public void setText(String text)
  {
    Assert.assertTrue(type == 1);

    setTextWithLength(text, text.length());
  }

  public void appendText(String text)
  {
    appendTextWithLength(text, text.length());
  }

  public String getAttribute(int type)
  {
    return attributes != null ? attributes[type] : null;
  }

  public static String tagName(int type)
  {
    // Indexed by node type: types 1 and 11 have no name, and types past the table (26 or more)
    // yield null.
    final String[] names =
    {
      "body", null, "p", "span",
      "table", "tr", "td", "a",
      "ul", "li", "br", null,
      "div", "img", "h1", "h2",
      "h3", "h4", "h5", "h6",
      "strong", "em", "b", "italic",
      "sup", "sub"
    };

    return type < names.length ? names[type] : null;
  }

  public int getType()
  {
    return type;
  }

  public Node getParent()
  {
    return parent;
  }

  /**
   * For a text node, resolution starts at the parent, and a parentless text node leaves style
   * untouched. Ancestors above the first node are merged only for mask bits that are also in
   * 0x39ad5.
   */
  public void applyStyleTo(StyleProps style, int mask)
  {
    Node firstNode = this;

    if (getType() == 1) // text node
    {
      Assert.assertTrue(this.style == null);

      firstNode = getParent(); // start at the parent

      if (firstNode == null)
        return;
    }

    if (firstNode.getStyle() != null) // any style attached to node?
      style.copyFrom(firstNode.getStyle()); // copy base style from first node

    if (firstNode.getParent() != null)
      firstNode.getParent().propagateFlags(style, mask & 0x39ad5); // merge flags from ancestors
  }

  /**
   * Walks from this node toward the root, merging each ancestor's style for the masked bits, and
   * returns early once all of them are defined. A justification of 6 or 7 counts as a shift of -1
   * or +1 and clears the justify bit, so an outer value is merged next.
   */
  protected void propagateFlags(StyleProps style, int mask)
  {
    if ((mask & 0x39ad5) == 0)
      return;

    int justification = 0; // no justfication by default

    for (Node node = this; ; node = node.getParent())
    {
      if ((style.flags & mask & StyleProps.STYLE_FLAGS_JUSTIFY_FIELD) != 0)
      {
        if (style.justification == 6)
        {
          --justification;
          style.flags &= ~StyleProps.STYLE_FLAGS_JUSTIFY_FIELD;
        }
        else if (style.justification == 7)
        {
          ++justification;
          style.flags &= ~StyleProps.STYLE_FLAGS_JUSTIFY_FIELD;
        }
      }

      if ((style.flags & mask) == mask)
        return; // exit when all flags are defined

      if (node.getStyle() != null)
        style.mergeFrom(node.getStyle(), mask);

      if (node.getParent() == null)
        break;
    }

    // The accumulated shift is applied to the final value and clamped to 0..5: a value of 4 with
    // two +1 shifts gives 6, which is stored as 5.
    if (justification != 0) // clamp shifted justification
    {
      if (style.justification + justification < 0)
      {
        style.justification = 0;
      }
      else if (style.justification + justification > 5)
      {
        style.justification = 5;
      }
      else
      {
        style.justification += justification;
      }

      Assert.assertTrue((style.flags & StyleProps.STYLE_FLAGS_JUSTIFY_FIELD) != 0);
    }
  }

  public Node getPreviousSibling()
  {
    return previousSibling;
  }

  public Node getNextSibling()
  {
    return nextSibling;
  }

  public Node getFirstChild()
  {
    return firstChild;
  }

  public Node getLastChild()
  {
    return lastChild;
  }

  /**
   * Text nodes count their characters, types 10, 11 and 13 count as one position, and every other
   * node counts as zero, so a container's length excludes its children.
   */
  public int getLength()
  {
    int length = 0;

    if (getType() == 1)
    {
      if (text != null)
        length = text.length;
    }
    else if (getType() == 10 || getType() == 11)
    {
      length = 1;
    }
    else if (getType() == 13)
    {
      length = 1;
    }

    return length;
  }

  public char[] getTextChars()
  {
    return text;
  }

  /**
   * Types 1, 3, 7 and 26 are inline; every other type counts as a block, including the unnamed
   * ones.
   */
  public boolean isBlock()
  {
    switch(getType())
    {
      case 1:
      case 3:
      case 7:
      case 26:
        return false;

      default:
        return true;
    }
  }

  /**
   * Asserts that the child is unattached, then links it after the current last child.
   */
  public Node appendChild(Node node)
  {
    Assert.assertTrue(node.getParent() == null);

    node.previousSibling = lastChild;
    node.parent = this;

    if (firstChild == null)
    {
      lastChild = node;
      firstChild = node;
    }
    else
    {
      lastChild.nextSibling = node;
      lastChild = node;
    }

    return node;
  }

  /**
   * A start past the end returns an empty string, and the length is cut to what remains: with five
   * characters, start 3 and length 10 return two characters.
   */
  public String substring(int start, int length)
  {
    Assert.assertTrue(type == 1);

    int limit = text.length;

    if (start > limit)
      return ""; // output nothing

    int chunk = length;

    if (chunk > limit - start)
      chunk = limit - start;

    return new String(text, start, chunk);
  }

  /**
   * Unlinks this node from its siblings and parent. It then repeatedly descends to a node whose
   * first child is a leaf and detaches that leaf, until this node has no children, and only then
   * clears its own links.
   */
  public void detach()
  {
    text = null;
    style = null;

    if (getPreviousSibling() != null)
      getPreviousSibling().nextSibling = getNextSibling(); // join
    else
      if (getParent() != null)
        getParent().firstChild = getNextSibling(); // parent

    if (getNextSibling() != null)
      getNextSibling().previousSibling = getPreviousSibling(); // join
    else
      if (getParent() != null)
        getParent().lastChild = getPreviousSibling(); // parent

    for (Node node = this; ; )
    {
      if (node.getFirstChild() == null)
      {
        if (node == this)
        {
          firstChild = null;
          lastChild = null;

          previousSibling = null;
          nextSibling = null;

          parent = null;

          return;
        }

        node = node.getParent(); // back to the parent
      }

      while (node.getFirstChild().getFirstChild() != null)
        node = node.getFirstChild(); // descend until the first child is a leaf

      node.getFirstChild().detach();
    }
  }

  /**
   * Element nodes wrap their children's output, followed by any text of their own, in opening and
   * closing tags; unnamed types such as text nodes emit only their content.
   */
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();

    String name = getTagName();

    if (name != null)
    {
      buffer.append('<');
      buffer.append(getTagName());
      buffer.append('>');
    }

    for (Node node = getFirstChild(); node != null; node = node.getNextSibling())
    {
      buffer.append(node.toString());
    }

    if (text != null && text.length > 0)
      buffer.append(text);

    if (name != null)
    {
      buffer.append('<');
      buffer.append('/');
      buffer.append(getTagName());
      buffer.append('>');
    }

    return buffer.toString();
  }

  public String getTagName()
  {
    return tagName(getType());
  }

  /**
   * Walks up from this node, skipping text nodes, and returns the first non-null attribute at that
   * index, or null after the root.
   */
  public String findAttribute(int type)
  {
    for (Node node = this; ; node = node.getParent())
    {
      if (node.getType() != 1)
      {
        String text = node.getAttribute(type);

        if (text != null)
          return text;
      }

      if (node.getParent() == null)
        return null;
    }
  }

  /**
   * Pre-order step: the first child, otherwise the next sibling of the nearest node on the way up
   * that has one; null after the last node.
   */
  public Node getNextInDocument()
  {
    if (getFirstChild() == null) // find next node
    {
      for (Node node = this; node != null; node = node.getParent())
      {
        if (node.getNextSibling() != null)
        {
          return node.getNextSibling(); // skip to next sibling
        }
      }
    }
    else
    {
      return getFirstChild(); // goto first child
    }

    return null;
  }

  /**
   * Reverse pre-order step: the deepest last descendant of the previous sibling, otherwise the
   * parent.
   */
  public Node getPreviousInDocument()
  {
    if (getPreviousSibling() != null) // has a previous sibling
    {
      Node node = getPreviousSibling(); // goto previous node

      while (node.getLastChild() != null)
        node = node.getLastChild(); // goto deepest node

      return node;
    }
    else
    {
      return getParent();
    }
  }

  /**
   * True when this node or any ancestor is of type 7 and has attribute 1 set.
   */
  public boolean containsLink()
  {
    for (Node node = this; node != null; node = node.getParent())
    {
      if (node.getType() == 7 && node.getAttribute(1) != null)
      {
        return true;
      }
    }

    return false;
  }
}
