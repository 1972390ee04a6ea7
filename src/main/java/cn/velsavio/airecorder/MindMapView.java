/*
 * Parses an indented markdown bullet list into a tree and draws it as a left-to-right mind map of
 * rounded boxes joined by curved lines. setMarkdown builds the tree with parse and then requests
 * layout and a redraw. onMeasure runs layoutTree, which sizes boxes, assigns one column per depth
 * and one row per leaf, and stores the total content size. onDraw then paints every edge and after
 * that every box from the positions stored on the nodes.
 */
package cn.velsavio.airecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Zero-dependency mind map renderer for markdown bullet lists.
 */
public class MindMapView extends View {

    /**
     * INK colors the text of non-root boxes and BRAND fills the root box.
     */
    private static final int INK = 0xFF1F2937;
    private static final int BRAND = 0xFF2563EB;

    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint rootTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    /**
     * level is the column index. x is the box's left edge, y is its vertical center and w is its
     * full width; layoutTree fills all three before any drawing.
     */
    private static class Node {
        String text;
        int level;
        final List<Node> children = new ArrayList<>();
        float x, y, w;
    }

    private Node root;

    private float density;
    /**
     * Pixel sizes derived once in init from the screen density.
     */
    private float padH, nodeH, gapX, gapY, margin, maxNodeWidth;
    private float totalWidth, totalHeight;

    /**
     * Reused by every draw call instead of being allocated per node.
     */
    private final RectF rect = new RectF();
    private final Path edge = new Path();

    public MindMapView(Context c) { super(c); init(); }
    public MindMapView(Context c, AttributeSet a) { super(c, a); init(); }

    private void init() {
        density = getResources().getDisplayMetrics().density;
        // Text sizes use the scaled density so they follow the user's font scale, while box sizes
        // and gaps use the plain density.
        float sp = getResources().getDisplayMetrics().scaledDensity;

        padH = dp(10);
        nodeH = dp(30);
        gapX = dp(34);
        gapY = dp(12);
        margin = dp(12);
        maxNodeWidth = dp(190);

        boxPaint.setStyle(Paint.Style.FILL);
        boxPaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(dp(1));
        strokePaint.setColor(0xFFBFD3F5);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(1.2f));
        linePaint.setColor(0xFF9FC0EE);

        textPaint.setTextSize(12 * sp);
        textPaint.setColor(INK);
        rootTextPaint.setTextSize(12 * sp);
        rootTextPaint.setColor(0xFFFFFFFF);
        rootTextPaint.setFakeBoldText(true);
    }

    /**
     * A null or blank string leaves root null, so the view then measures to zero and draws
     * nothing. requestLayout is needed because the measured size depends on the content.
     */
    public void setMarkdown(String md) {
        root = parse(md);
        requestLayout();
        invalidate();
    }

    private Node parse(String md) {
        if (md == null || md.trim().isEmpty()) return null;
        Node rootNode = null;
        List<Node> stack = new ArrayList<>();
        for (String raw : md.split("\n")) {
            String trimmed = raw.replace('\t', ' ').trim();
            // After trimming, only lines starting with "- " or "* " become nodes. Headings, prose
            // and bullets with no text are skipped.
            if (trimmed.isEmpty() || !(trimmed.startsWith("- ") || trimmed.startsWith("* ")))
                continue;
            String text = trimmed.substring(2).trim();
            if (text.isEmpty()) continue;
            // Indentation is counted on the raw line, with a space counting 1 and a tab counting
            // 2. level is indent/2, so 3 leading spaces give level 1.
            int indent = 0;
            for (char c : raw.toCharArray()) {
                if (c == ' ') indent++;
                else if (c == '\t') indent += 2;
                else break;
            }
            int level = Math.max(0, indent / 2);

            Node n = new Node();
            n.text = text;
            n.level = level;
            // The first bullet found becomes the root at level 0, however far it is indented.
            if (rootNode == null) {
                n.level = 0;
                rootNode = n;
                stack.add(n);
            } else {
                // Example: with "- A", "  - B", "    - C", "  - D", "- E", D pops back to the
                // stack [A] and becomes A's child. E has level 0 but keeps one entry, so it also
                // becomes a child of A.
                if (n.level > stack.size()) n.level = stack.size();
                // the root always stays on the stack as the fallback parent
                while (stack.size() > Math.max(1, n.level)) stack.remove(stack.size() - 1);
                Node parent = stack.get(stack.size() - 1);
                // The level is recomputed from the parent, so skipped indentation collapses. A
                // jump from level 1 straight to 4 under a level-1 node gives level 2.
                n.level = parent.level + 1;
                parent.children.add(n);
                stack.add(n);
            }
        }
        return rootNode;
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        if (root == null) { setMeasuredDimension(0, 0); return; }
        // Layout runs inside measure. The width and height specs are ignored, and the view always
        // reports the full content size.
        layoutTree();
        setMeasuredDimension((int) Math.ceil(totalWidth), (int) Math.ceil(totalHeight));
    }

    /**
     * Counts the leaves placed so far. layoutTree resets it to 0 before each assignY pass.
     */
    private int rowIndex;

    private void layoutTree() {
        List<Node> all = new ArrayList<>();
        flatten(root, all);
        int maxLevel = 0;
        for (Node n : all) maxLevel = Math.max(maxLevel, n.level);
        float[] colWidth = new float[maxLevel + 1];
        for (Node n : all) {
            float tw = textPaint.measureText(n.text);
            // Text wider than maxNodeWidth is capped, so with density 1 a 300px label gives 190 +
            // 2×10 = 210px.
            n.w = Math.min(tw, maxNodeWidth) + padH * 2;
            colWidth[n.level] = Math.max(colWidth[n.level], n.w);
        }
        float[] colX = new float[maxLevel + 1];
        float x = margin;
        for (int i = 0; i <= maxLevel; i++) {
            colX[i] = x;
            x += colWidth[i] + gapX;
        }
        // Example at density 1 with column widths 100 and 80: colX is 12 and 146, x ends at 260,
        // and totalWidth is 260 − 34 + 12 = 238.
        totalWidth = x - gapX + margin;
        rowIndex = 0;
        assignY(root, colX);
        // Every row adds nodeH + gapY, so the height includes one trailing gapY below the last
        // row.
        totalHeight = margin * 2 + rowIndex * (nodeH + gapY);
    }

    private void flatten(Node n, List<Node> out) {
        out.add(n);
        for (Node c : n.children) flatten(c, out);
    }

    /**
     * Runs depth-first, so leaves get consecutive rows in document order. Each call returns the
     * node's center y to its parent.
     */
    private float assignY(Node n, float[] colX) {
        n.x = colX[n.level];
        if (n.children.isEmpty()) {
            // At density 1, row 0 has center 12 + 15 = 27 and row 1 has center 27 + 42 = 69.
            n.y = margin + nodeH / 2 + rowIndex * (nodeH + gapY);
            rowIndex++;
        } else {
            float first = 0, last = 0;
            for (int i = 0; i < n.children.size(); i++) {
                float cy = assignY(n.children.get(i), colX);
                if (i == 0) first = cy;
                last = cy;
            }
            // A parent is centered between its first and last child. A parent with one child sits
            // level with it.
            n.y = (first + last) / 2;
        }
        return n.y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (root == null) return;
        // Edges are drawn first so that the boxes paint over the curve ends.
        drawEdges(canvas, root);
        drawNodes(canvas, root);
    }

    private void drawEdges(Canvas canvas, Node n) {
        for (Node c : n.children) {
            float x1 = n.x + n.w, y1 = n.y;
            float x2 = c.x, y2 = c.y;
            // Both control points share the middle x, so the curve leaves the parent's right edge
            // and enters the child's left edge horizontally.
            float mx = (x1 + x2) / 2;
            edge.reset();
            edge.moveTo(x1, y1);
            edge.cubicTo(mx, y1, mx, y2, x2, y2);
            canvas.drawPath(edge, linePaint);
            drawEdges(canvas, c);
        }
    }

    private void drawNodes(Canvas canvas, Node n) {
        rect.set(n.x, n.y - nodeH / 2, n.x + n.w, n.y + nodeH / 2);
        boolean isRoot = (n == root);
        if (isRoot) {
            boxPaint.setColor(BRAND);
            canvas.drawRoundRect(rect, nodeH / 2, nodeH / 2, boxPaint);
        } else {
            boxPaint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(rect, nodeH / 2, nodeH / 2, boxPaint);
            canvas.drawRoundRect(rect, nodeH / 2, nodeH / 2, strokePaint);
        }
        TextPaint tp = isRoot ? rootTextPaint : textPaint;
        // The text is ellipsized to the same maxNodeWidth used to cap the box width in layoutTree.
        CharSequence ell = TextUtils.ellipsize(n.text, tp, maxNodeWidth, TextUtils.TruncateAt.END);
        // ascent is negative, so subtracting half of ascent + descent puts the glyphs' vertical
        // middle on the box center.
        float baseline = n.y - (tp.descent() + tp.ascent()) / 2;
        canvas.drawText(ell.toString(), n.x + padH, baseline, tp);
        for (Node c : n.children) drawNodes(canvas, c);
    }

    private float dp(float v) { return v * density; }
}
