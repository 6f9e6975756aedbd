/*
 * JTree that merges stack traces into a prefix tree and counts how often each path occurs. add
 * walks one trace down from the root; addOccurrence either raises the count of a child with the
 * same text or inserts a new child, then re-sorts that parent's children by count, largest first.
 * The renderer draws each node's text with its count at the right, and the custom UI widens rows
 * to the viewport and maps the left and right arrows to collapse and expand. dump prints the same
 * tree as indented text.
 */
package com.t4l.debug.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class OccurrenceTree extends JTree {

    private static final long serialVersionUID = 1L;

    static class Occurrence extends DefaultMutableTreeNode {

        private static final long serialVersionUID = 1L;

        /**
         * Number of added traces that reached this node along the same path; it starts at 1 for
         * the trace that created it.
         */
        int amount = 1;

        public Occurrence(String title) {
            super(title);
        }

        /**
         * Used by dump; the renderer shows the text and count in separate labels.
         */
        public String toString() {
            return getUserObject() + " " + amount;
        }
    }

    class OccurrenceTreeRenderer implements TreeCellRenderer {

        JPanel panel = new JPanel(new GridBagLayout());
        JLabel text = new JLabel();
        JLabel amount = new JLabel();
        
        OccurrenceTreeRenderer() {
            amount.setForeground(Color.gray);
            
            GridBagConstraints c = new GridBagConstraints();
            
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1;
            c.weighty = 0;
            
            panel.add(text, c);
            
            c.gridx++;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(0, 0, 0, 4);
            
            panel.add(amount, c);
            
            // The text label is opaque so its background can carry the selection colour while the
            // panel stays white.
            panel.setBackground(Color.white);
            text.setOpaque(true);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;

            text.setText(node.getUserObject().toString());

            if (value instanceof Occurrence) {
                Occurrence o = (Occurrence) value;

                amount.setText(Integer.toString(o.amount));
            } else {
                // The root is a plain node without a count, so it shows the sum of its children.
                // Each non-empty trace adds exactly one to some root child, so the sum equals the
                // number of non-empty traces added; children with 3 and 2 show 5.
                int sum = 0;

                for (int a = 0; a < node.getChildCount(); a++) {
                    Occurrence o = (Occurrence) node.getChildAt(a);

                    sum += o.amount;
                }

                amount.setText(Integer.toString(sum));
            }

            if (!selected) {
                text.setForeground(SystemColor.textText);
                text.setBackground(SystemColor.text);
                amount.setForeground(Color.gray);
            } else {
                text.setForeground(SystemColor.textHighlightText);
                text.setBackground(SystemColor.textHighlight);
                amount.setForeground(Color.black);
            }

            return panel;
        }
    }

    class OccurrenceTreeUI extends BasicTreeUI {

        OccurrenceTreeUI() {
            // These calls act on the enclosing tree, and only the first selected row is expanded
            // or collapsed.
            addKeyListener(new KeyAdapter() {
                            public void keyPressed(KeyEvent e) {
                                if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                                    int[] rows = getSelectionRows();

                                    if (rows != null && rows.length > 0) {
                                        expandRow(rows[0]);
                                    }
                                } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                                    int[] rows = getSelectionRows();

                                    if (rows != null && rows.length > 0) {
                                        collapseRow(rows[0]);
                                    }
                                }
                            }
                        });
        }

        protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path,
                int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf) {
            int farRightSide = bounds.x + bounds.width;

            // Inside a scroll pane the row is stretched to the viewport's right edge, so the
            // renderer panel spans the width and the count sits at the far right. Example: a row
            // at x 40 in a 300 pixel viewport gets width 260.
            if (getParent() instanceof JViewport) {
                JViewport viewport = (JViewport) getParent();

                farRightSide = viewport.getWidth();
            }

            bounds.width = farRightSide - bounds.x;

            super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
        }
    }

    /**
     * Orders by amount, largest first: for counts 5 and 2 it returns 2 - 5 = -3, so 5 sorts ahead.
     */
    static final Comparator hitComparator = new Comparator() {

        public int compare(Object object1, Object object2) {
            Occurrence o1 = (Occurrence) object1;
            Occurrence o2 = (Occurrence) object2;

            return o2.amount - o1.amount;
        }
    };

    public OccurrenceTree() {
        DefaultTreeModel model = (DefaultTreeModel) getModel();

        model.setRoot(new DefaultMutableTreeNode("root"));
        setCellRenderer(new OccurrenceTreeRenderer());
        setUI(new OccurrenceTreeUI());
    }

    /**
     * Each line becomes a child of the previous line's node. Example: adding a,b and then a,c
     * yields root, then a with 2, whose children are b with 1 and c with 1.
     */
    public void add(Object[] lines) {
        DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode) ((DefaultTreeModel) getModel()).getRoot();

        for (int i = 0; i < lines.length; i++) {
            lastNode = (DefaultMutableTreeNode) addOccurrence(lastNode, lines[i].toString());
        }
    }

    public void dump() {
        DefaultTreeModel model = (DefaultTreeModel) getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();

        dump(root, "");
    }

    /**
     * Depth first, indenting two more spaces per level.
     */
    private static void dump(TreeNode node, String indention) {
        System.out.println(indention + node.toString());

        for (int i = 0; i < node.getChildCount(); i++) {
            dump(node.getChildAt(i), indention + "  ");
        }
    }

    /**
     * Text equality decides a match, so equal frames from different traces or files merge. The
     * finally block re-sorts parent on both paths, after the count rises or the new child is
     * inserted.
     */
    private Occurrence addOccurrence(MutableTreeNode parent, String text) {
        try {
            for (int i = 0; i < parent.getChildCount(); i++) {
                Occurrence o = (Occurrence) parent.getChildAt(i);

                if (o.getUserObject().equals(text)) {
                    o.amount++;

                    return o;
                }
            }

            DefaultTreeModel model = (DefaultTreeModel) getModel();
            Occurrence newChild = new Occurrence(text);

            model.insertNodeInto(newChild, parent, parent.getChildCount());

            return newChild;
        } finally {
            sort(parent);
        }
    }

    /**
     * Arrays.sort on objects is stable, so children with equal counts keep their earlier order.
     * Each child is then inserted at its sorted index, and nodeStructureChanged makes the view
     * reload that subtree.
     */
    private void sort(MutableTreeNode parent) {
        MutableTreeNode[] children = new MutableTreeNode[parent.getChildCount()];

        for (int i = 0; i < parent.getChildCount(); i++) {
            children[i] = (MutableTreeNode) parent.getChildAt(i);
        }

        Arrays.sort(children, hitComparator);

        for (int i = 0; i < parent.getChildCount(); i++) {
            parent.remove(0);
        }

        for (int i = 0; i < children.length; i++) {
            parent.insert(children[i], i);
        }

        DefaultTreeModel model = (DefaultTreeModel) getModel();

        model.nodeStructureChanged(parent);
    }
}
