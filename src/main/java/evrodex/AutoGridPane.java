/*
 * Places managed children in rows of equal-width cells, starting a new row every cols children.
 * The column count is either fixed through setColumns or derived from the width. The
 * preferred-height pass and layoutChildren share the same arithmetic, so the height reported to
 * the parent matches what gets placed.
 */
package evrodex;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

// Sütun sayısını hücre genişliğine göre otomatik hesaplayan grid.
public final class AutoGridPane extends Pane {

    private final double cellWidth;
    private final double gap;
    /**
     * Any value of zero or less selects the automatic count.
     */
    private int columns = 0; // 0 = otomatik

    public AutoGridPane(double cellWidth, double gap) {
        this.cellWidth = cellWidth;
        this.gap = gap;
        getStyleClass().add("wl-auto-grid");
    }

    public AutoGridPane setColumns(int columns) {
        this.columns = columns;
        requestLayout();
        return this;
    }

    private int computeColumns(double width) {
        if (columns > 0) {
            return columns;
        }
        // Each cell except the last needs a gap, hence the width + gap term; e.g. width 500,
        // cellWidth 150, gap 10 gives floor(510/160) = 3 columns, and never fewer than 1.
        return Math.max(1, (int) Math.floor((width + gap) / (cellWidth + gap)));
    }

    private double computeCellWidth(double width) {
        int cols = computeColumns(width);
        // Spreads the width left after the gaps over the columns: (500 - 2*10)/3 = 160 in the
        // example above.
        return (width - gap * (cols - 1)) / cols;
    }

    @Override
    protected double computePrefHeight(double width) {
        double w = width > 0 ? width : getWidth();
        w = w - snappedLeftInset() - snappedRightInset();
        // With no usable width yet, one cellWidth is assumed, which yields one column.
        if (w <= 0) {
            w = cellWidth;
        }
        List<Node> children = getManagedChildren();
        int cols = computeColumns(w);
        double cw = computeCellWidth(w);
        double y = 0;
        for (int i = 0; i < children.size(); i += cols) {
            double rowHeight = 0;
            for (int j = i; j < Math.min(children.size(), i + cols); j++) {
                rowHeight = Math.max(rowHeight, children.get(j).prefHeight(cw));
            }
            y += rowHeight + (i > 0 ? gap : 0);
        }
        return y + snappedTopInset() + snappedBottomInset();
    }

    @Override
    protected double computePrefWidth(double height) {
        return cellWidth;
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth() - snappedLeftInset() - snappedRightInset();
        List<Node> children = getManagedChildren();
        int cols = computeColumns(width);
        double cw = computeCellWidth(width);
        double y = snappedTopInset();
        for (int i = 0; i < children.size(); i += cols) {
            double rowHeight = 0;
            for (int j = i; j < Math.min(children.size(), i + cols); j++) {
                rowHeight = Math.max(rowHeight, children.get(j).prefHeight(cw));
            }
            // Every cell takes the row's tallest preferred height, so shorter children are
            // stretched.
            for (int j = i, col = 0; j < Math.min(children.size(), i + cols); j++, col++) {
                Node node = children.get(j);
                node.resizeRelocate(snappedLeftInset() + col * (cw + gap), y, cw, rowHeight);
            }
            y += rowHeight + gap;
        }
    }
}
