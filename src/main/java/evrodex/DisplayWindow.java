/*
 * Stage hosting a single AbstractDisplay inside a black StackPane. In full-screen mode it covers
 * the whole screen; otherwise an 800×600 window is centred in the screen's visual bounds. Plain F
 * or a double-click toggles full screen. showMode swaps displays and disposes the previous one,
 * and hiding the stage disposes the current one.
 */
package evrodex;

import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

public final class DisplayWindow extends Stage
{
    private final StackPane root = new StackPane();
    private AbstractDisplay currentDisplay;

    public DisplayWindow(DisplayMode mode,
                         Screen screen,
                         boolean fullScreen)
    {
        EvroDexApp.applyIcons(this);
        setTitle("Worship Light");
        root.setStyle("-fx-background-color: #000;");
        Scene scene = new Scene(root, 800, 600, Color.BLACK);
        EvroDexApp.applyStylesheet(scene);
        setScene(scene);

        // Full screen uses the whole bounds; windowed mode uses the visual bounds, which leave out
        // areas such as taskbars.
        Rectangle2D bounds = fullScreen ? screen.getBounds() : screen.getVisualBounds();
        if(fullScreen)
        {
            setX(bounds.getMinX());
            setY(bounds.getMinY());
            setWidth(bounds.getWidth());
            setHeight(bounds.getHeight());
            // With no hint and no exit key, Escape does not leave full screen; only F or a
            // double-click does.
            setFullScreenExitHint("");
            setFullScreenExitKeyCombination(KeyCombination.NO_MATCH);
            setFullScreen(true);
        }
        else
        {
            // Centres the 800×600 window, e.g. visual bounds of 1920×1040 at the origin give x 560
            // and y 220. On a smaller screen the offset is clamped at 0.
            setX(bounds.getMinX() + Math.max(0, (bounds.getWidth() - 800) / 2));
            setY(bounds.getMinY() + Math.max(0, (bounds.getHeight() - 600) / 2));
        }

        scene.addEventHandler(KeyEvent.KEY_PRESSED, event ->
        {
            // Only F with no Control, Meta or Alt toggles.
            if(event.getCode() == KeyCode.F && !event.isControlDown() && !event.isMetaDown() &&
               !event.isAltDown())
            {
                setFullScreen(!isFullScreen());
            }
        });
        scene.addEventHandler(MouseEvent.MOUSE_CLICKED, event ->
        {
            if(event.getClickCount() == 2) setFullScreen(!isFullScreen());
        });
        // Disposing on hide removes the display's storage listener once the window goes away.
        setOnHidden(event -> { if(currentDisplay != null) currentDisplay.dispose(); });
        showMode(mode);
    }

    public void setTransparent(boolean transparent)
    {
        // Both the root style and the scene fill are set, since either one alone would still paint
        // black.
        root.setStyle(transparent ? "-fx-background-color: transparent;" :
                "-fx-background-color: #000;");
        if(getScene() != null)
            getScene().setFill(transparent ? Color.TRANSPARENT : Color.BLACK);
    }

    public void showMode(DisplayMode mode)
    {
        // Each new display starts opaque; a display that wants transparency must turn it on again.
        setTransparent(false);
        // The old display is disposed first, so its storage listener stops before the replacement
        // is built.
        if(currentDisplay != null) currentDisplay.dispose();
        currentDisplay = switch(mode)
                {
                    case TEXT -> new ContentPane();
                    case VIDEO_ONLY -> new SlidePreview(false);
                    case VIDEO -> new SlidePreview(true);
                    // LYRICS takes this default branch.
                    default -> new LyricsScreen();
                };
        root.getChildren().setAll(currentDisplay);
        // Attach comes after the display is added to the root, which starts its config fetch.
        currentDisplay.attach(this);
        currentDisplay.requestFocus();
    }

    public enum DisplayMode
    {
        LYRICS,
        TEXT,
        VIDEO_ONLY,
        VIDEO
    }
}
