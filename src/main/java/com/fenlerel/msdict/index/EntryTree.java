/*
 * Navigates a parsed node tree of entries. At each level, a parent node's last child, when of type
 * 8, lists type-9 child nodes; childCount, nodeAt and subtree walk that list. readKey and
 * readLabel take text from a type-9 node, either directly or through a type-7 wrapper. findByKey
 * and findRecord instead scan every type-9 node in document order from firstNode and match labels
 * exactly, and since subtree keeps firstNode, those scans cover the same nodes from any subtree.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.debug.Assert;

import com.fenlerel.LongHolder;
import com.fenlerel.layout.Node;

public class EntryTree {
    /**
     * parentNode is the node whose children are listed; firstNode is where document-order searches
     * begin.
     */
    Node parentNode;
    Node firstNode;

    private EntryTree(Node firstNode, Node parentNode) {
        this.firstNode = firstNode;
        this.parentNode = parentNode;
    }

    public EntryTree() {
    }

    public EntryTree(Node root) {
        setRoot(root);
    }

    // Parses a "rec://<record>?<offset>" reference
    protected static boolean parseRecordRef(Node node, LongHolder outBlock, LongHolder outOffset) {
        boolean result = false;
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getType() == 9);
        node = node.getFirstChild();
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getType() == 1 || node.getType() == 7);
        Assert.assertTrue(node.getNextSibling() == null || node.getNextSibling().getType() == 8);
        if (node.getType() == 7) {
            String ref = node.getAttribute(1);
            if (ref != null) {
                Assert.assertTrue(ref.startsWith("rec://"));
                outBlock.value = 0;
                int i = 6;
                for ( ; ref.charAt(i) >= '0' && ref.charAt(i) <= '9'; i++) {
                    outBlock.value *= 10;
                    outBlock.value += ref.charAt(i) - '0';
                }
                i++;
                outOffset.value = 0;
                for ( ; i < ref.length() && ref.charAt(i) >= '0' && ref.charAt(i) <= '9'; i++) {
                    outOffset.value *= 10;
                    outOffset.value += ref.charAt(i) - '0';
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * The key is the text of the entry's first child, or of the single child inside a type-7
     * wrapper; the wrapper's attributes are ignored.
     */
    protected static String readKey(Node node) {
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getType() == 9);
        node = node.getFirstChild();
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getNextSibling() == null || node.getNextSibling().getType() == 8);
        if (node.getType() == 7) {
            node = node.getFirstChild();
            Assert.assertTrue(node != null && node.getNextSibling() == null);
        }
        Assert.assertTrue(node.getType() == 1);
        return new String(node.getTextChars());
    }

    /**
     * Prefers attribute 2 of a type-7 wrapper and falls back to the wrapped text, so a label can
     * differ from the key that readKey returns.
     */
    protected static String readLabel(Node node) {
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getType() == 9);
        node = node.getFirstChild();
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getNextSibling() == null || node.getNextSibling().getType() == 8);
        if (node.getType() == 7) {
            if (node.getAttribute(2) != null)
                return node.getAttribute(2);
            node = node.getFirstChild();
        }
        Assert.assertTrue(node != null);
        Assert.assertTrue(node.getType() == 1);
        return new String(node.getTextChars());
    }

    /**
     * Counts the siblings under the parent's last child; a last child that is not type 8 lists
     * nothing, and an unset parent gives 0.
     */
    public int childCount()
    {
        int result = 0;
        if (parentNode != null)
        {
            Assert.assertTrue(parentNode.getType() == 0 ||
                        parentNode.getType() == 9);
            Node container = parentNode.getLastChild();
            Assert.assertTrue(container != null);
            if (container.getType() == 8)
            {
                for (Node child = container.getFirstChild(); child != null; child = child.getNextSibling(), result++)
                    Assert.assertTrue(child.getType() == 9);
            }
        }
        return result;
    }

    public String keyAt(int number)
    {
        return readKey(nodeAt(number));
    }

    /**
     * Returns the key of the first type-9 node, in document order from firstNode, whose label
     * equals the argument; a null argument or no match gives null.
     */
    public String findByKey(String key)
    {
        String matched = null;
        if (key != null) {
            for (Node node = firstNode; node != null; node = node.getNextInDocument()) {
                if (node.getType() == 9) {
                    String label = readLabel(node);
                    if (label != null && label.compareTo(key) == 0) {
                        matched = readKey(node);
                        break;
                    }
                }
            }
        }
        return matched;
    }

    /**
     * The root must be type 0 with exactly one child, of type 8; a null root leaves the tree
     * empty, so childCount returns 0.
     */
    public void setRoot(Node root)
    {
        firstNode = null;
        parentNode = null;
        if (root != null) {
            Assert.assertTrue(root.getType() == 0 && root.getLastChild() != null);
            Assert.assertTrue(root.getLastChild() == root.getFirstChild());
            Assert.assertTrue(root.getLastChild().getType() == 8);
            parentNode = root;
            firstNode = root;
        }
    }

    /**
     * Runs the same label scan as findByKey but decodes the matching node's record reference; it
     * stops at the first label match even when that node holds no reference, and then returns
     * false.
     */
    public boolean findRecord(String key, LongHolder outBlock, LongHolder outOffset) {
        boolean success = false;
        if (key != null) {
            for (Node node = firstNode; node != null; node = node.getNextInDocument()) {
                if (node.getType() == 9) {
                    String label = readLabel(node);
                    if (label != null && label.compareTo(key) == 0) {
                        success = parseRecordRef(node, outBlock, outOffset);
                        break;
                    }
                }
            }
        }
        return success;
    }

    public String labelAt(int number)
    {
        return readLabel(nodeAt(number));
    }

    /**
     * Treats child number as the new parent while keeping firstNode, so label searches from the
     * subtree still start at the same node.
     */
    public EntryTree subtree(int number)
    {
        Assert.assertTrue(isContainer(number));
        Node child = nodeAt(number);
        return new EntryTree(firstNode, child);
    }

    /**
     * True when the child's own last child is a type-8 list, meaning it has children of its own to
     * descend into.
     */
    public boolean isContainer(int number)
    {
        return nodeAt(number).getLastChild().getType() == 8;
    }

    /**
     * Walks the list linearly: index number takes that many sibling steps from the list's first
     * child.
     */
    protected Node nodeAt(int number)
    {
        Assert.assertTrue(number < childCount());
        Assert.assertTrue(parentNode.getType() == 0 ||
                    parentNode.getType() == 9);
        Node container = parentNode.getLastChild();
        Node child = container.getFirstChild();
        for (; number > 0; number--)
            child = child.getNextSibling();
        return child;
    }
}
