/*
 * A content page exposes its root node; key, search and dispose hooks default to nothing.
 */
package evrodex;

import javafx.scene.Node;
import javafx.scene.input.KeyEvent;

// A content page.
public interface Page {
    Node getRoot();

    default void onKeyPressed(KeyEvent event) {}

    default void setSearch(String term) {}

    default void dispose() {}
}
