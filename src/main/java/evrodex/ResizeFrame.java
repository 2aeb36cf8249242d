/*
 * A StackPane overlay that floats unmanaged over its parent Region and wraps a target node. The
 * user can drag it to move it and, when handles are enabled, scale it by dragging one of four
 * corner handles. Position lives in savedPosition relative to the parent, and when a key is given
 * it is persisted through LocalStorage together with a separate "-scale" entry. updateLayout is
 * the common step: it sizes the frame, re-places the handles and picks a location from the saved
 * position, alignment or anchor. Parent resizes, bounds changes, drags and resizes all go through
 * it, while the dragging and resizing flags hold off clampPosition during a gesture.
 */
package evrodex;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public final class ResizeFrame extends StackPane
{
  /**
   * Only chooses a default spot when nothing is saved: TOP_LEFT starts at {15, 15}, TOP_RIGHT sits
   * 2% in from the parent's top-right corner, and CENTER is centered.
   */
  public enum Anchor { TOP_LEFT, CENTER, TOP_RIGHT }

  /**
   * Scale limits for handle resizing; the raw value is clamped to this range and then rounded to
   * three decimals.
   */
  private static final double MIN_SCALE = 0.20;
  private static final double MAX_SCALE = 6.00;

  private final Anchor anchor;
  private final String key;
  private final boolean handlesEnabled;
  private final boolean lockHorizontal;
  /**
   * Fractions of the parent's size; zero means use the preferred size instead.
   */
  private double widthRatio = 0;
  private double heightRatio = 0;
  /**
   * Ordered {top, left}, that is {y, x}; null means no position yet, so alignment or anchor
   * decides placement.
   */
  private double[] savedPosition;
  private Pos alignment;
  /**
   * Extra gap used only for BOTTOM alignment; setAnchor clamps it to zero or more.
   */
  private double bottomOffset = 0;
  private final DoubleProperty scaleProp = new SimpleDoubleProperty(1);
  private boolean dragging;
  private boolean resizing;
  /**
   * Pointer offset from the frame's top-left at press, in parent coordinates, so the frame does
   * not jump under the cursor.
   */
  private double dragOffsetX;
  private double dragOffsetY;
  private final StackPane content = new StackPane();
  private final Rectangle border = new Rectangle();
  private final List<Region> handles = new ArrayList<>();
  private Node target;
  private double startScale;
  /**
   * Scene coordinates of the corner opposite the grabbed handle; this corner stays fixed while
   * resizing.
   */
  private double startX, startY;
  private boolean resizeLeft, resizeTop;
  /**
   * Pointer distance from the fixed corner at press, kept at least 1 so the scale ratio never
   * divides by zero.
   */
  private double startDiagonal;

  public ResizeFrame(final Anchor anchor, final String key, final boolean handlesEnabled, final boolean lockHorizontal)
  {
    this.anchor = anchor;
    this.key = key;
    this.handlesEnabled = handlesEnabled;
    this.lockHorizontal = lockHorizontal;

    // Unmanaged, so the parent never positions it; updateLayout calls resize and relocate itself.
    // With pick-on-bounds off, only painted children receive clicks.
    setManaged(false);
    setPickOnBounds(false);
    setCursor(Cursor.OPEN_HAND);
    savedPosition = loadPosition();

    if (savedPosition == null && anchor == Anchor.TOP_LEFT)
      this.savedPosition = new double[] { 15, 15 };

    // Stays at 1 unless handles are enabled and a storage key exists.
    if (handlesEnabled && key != null)
       scaleProp.set(loadScale());

    content.setPickOnBounds(false);
    getChildren().add(content);

    if (handlesEnabled)
    {
      border.setFill(Color.TRANSPARENT);
      border.setStroke(Color.TRANSPARENT);
      border.setStrokeWidth(2);
      border.getStrokeDashArray().addAll(6d, 4d);
      border.setManaged(false);
      border.setMouseTransparent(true);
      content.getChildren().add(border);

      for (final var corner : new String[] { "top-left", "top-right", "bottom-left", "bottom-right" })
      {
        final var handle = new Region();
        handle.setUserData(corner);
        handle.setManaged(false);
        handle.setStyle("-fx-background-color: #fff; -fx-border-color: #1e88e5; -fx-border-width: 2; -fx-background-radius: 3; -fx-border-radius: 3; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.6), 3, 0, 0, 0);");
        handle.resize(16, 16);
        handle.setOpacity(0);
        handle.setCursor(corner.equals("top-left") || corner.equals("bottom-right") ? Cursor.NW_RESIZE : Cursor.NE_RESIZE);
        // The filters consume handle events first, which keeps the frame's own drag handlers from
        // treating a handle gesture as a move.
        handle.addEventFilter(MouseEvent.MOUSE_PRESSED,  event -> { event.consume(); startResize(event, corner); });
        handle.addEventFilter(MouseEvent.MOUSE_DRAGGED,  event -> { event.consume(); resizeFromHandle(event); });
        handle.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> { event.consume(); endResize(); });
        handles.add(handle);
        content.getChildren().add(handle);
      }

      hoverProperty().addListener((o, wasHover, isHover) -> updateHandleVisibility());
    }

    addEventHandler(MouseEvent.MOUSE_PRESSED,  this::startDrag);
    addEventHandler(MouseEvent.MOUSE_DRAGGED,  this::drag);
    addEventHandler(MouseEvent.MOUSE_RELEASED, e -> endDrag());
    // Watches the new parent's width and height so the frame is re-laid out when the parent
    // changes size.
    parentProperty().addListener((o,old,p)->
    {
      if (p instanceof final Region region)
      {
        region.widthProperty().addListener((a,b,c)->updateLayout());
        region.heightProperty().addListener((a,b,c)->updateLayout());
      }
    });

    layoutBoundsProperty().addListener((o, old, bounds) -> updateLayout());
  }

  /**
   * Example: withSize(0.5, 0) in an 800-wide parent gives width 400, and the height comes from
   * prefHeight(400); Math.min caps ratios above 1 at the parent width.
   */
  public ResizeFrame withSize(final double w, final double h) { this.widthRatio = w; this.heightRatio = h; return this; }

  public void setTarget(final Node target)
  {
    this.target = target;
    // Drops any earlier target but keeps the border and handles; index 0 paints the target beneath
    // them.
    content.getChildren().removeIf(n -> n != border && !handles.contains(n));
    content.getChildren().add(0, target);
    updateLayout();
  }

  public void setAnchor(final Pos alignment, final double bottomOffset)
  {
    this.alignment = alignment;
    this.bottomOffset = Math.max(0, bottomOffset);
    updateLayout();
  }

  public StackPane getContent() { return content; }
  public DoubleProperty scaleProperty() { return scaleProp; }
  public double scale() { return scaleProp.get(); }

  private void updateHandleVisibility()
  {
    // Stays visible throughout a resize even if the pointer leaves the frame.
    final var visible = isHover() || resizing;
    border.setStroke(visible ? Color.rgb(255,255,255,0.7) : Color.TRANSPARENT);
    handles.forEach(h -> h.setOpacity(visible ? 1 : 0));
  }

  private double[] loadPosition()
  {
    if (key == null) { return null; }
    final var node = JsonUtils.storedJson(key);
    return node.isObject() && node.has("top") && node.has("left")
      ? new double[] { node.get("top").asDouble(), node.get("left").asDouble() }
      : null;
  }

  private double loadScale()
  {
    // A stored value that is not positive, including the 0 fallback, yields the neutral scale 1.
    final var saved = JsonUtils.parseDoubleOr(LocalStorage.getInstance().get(key + "-scale"), 0);
    return saved > 0 ? saved : 1;
  }

  private void savePosition()
  {
    if (key == null || savedPosition == null) { return; }
    LocalStorage.getInstance().put(key, JsonUtils.toJson(JsonUtils.objectOf("top", savedPosition[0], "left", savedPosition[1])));
  }

  private Region parentRegion() { return getParent() instanceof final Region region ? region : null; }

  public void updateLayout()
  {
    final var region = parentRegion();
    if (region == null) { return; }
    final var pw = region.getWidth();
    final var ph = region.getHeight();
    // Width is computed first because the preferred height may depend on it.
    final var w  = widthRatio  > 0 ? Math.min(pw, pw * widthRatio) : prefWidth(-1);
    final var h  = heightRatio > 0 ? ph * heightRatio : prefHeight(w);
    resize(w, h);
    updateHandles();
    final double x, y;
    if (savedPosition == null && alignment != null)
    {
      // Margin is 2% of the smaller parent dimension, for example 12 for a 1000x600 parent.
      final var margin = Math.min(pw, ph) * 0.02;
      x = switch (alignment.getHpos())
      {
        case LEFT  -> margin;
        case RIGHT -> pw - margin - w;
        default    -> (pw - w) / 2;
      };
      y = switch (alignment.getVpos())
      {
        case TOP    -> margin;
        // Example: ph 600, h 100, margin 12, bottomOffset 40 gives y = 448.
        case BOTTOM -> ph - margin - h - bottomOffset;
        default     -> (ph - h) / 2;
      };
    }
    else if (savedPosition == null && anchor == Anchor.TOP_RIGHT)
    {
      x = pw - pw * 0.02 - w;
      y = ph * 0.02;
    }
    else if (savedPosition == null)
    {
      x = (pw - w) / 2;
      y = (ph - h) / 2;
    }
    else if (lockHorizontal)
    {
      x = (pw - w) / 2;
      y = savedPosition[0];
    }
    else
    {
      x = savedPosition[1];
      y = savedPosition[0];
    }
    relocate(x, y);
  }

  private void updateHandles()
  {
    if (!handlesEnabled) { return; }
    final var lb = content.getLayoutBounds();
    // Handles follow the target's bounds within content, or the whole content when there is no
    // target.
    final var w = target == null ? lb.getWidth()  : target.getBoundsInParent().getWidth();
    final var h = target == null ? lb.getHeight() : target.getBoundsInParent().getHeight();
    final var x = target == null ? 0 : target.getBoundsInParent().getMinX();
    final var y = target == null ? 0 : target.getBoundsInParent().getMinY();
    // The dashed border runs 6 pixels outside the target on each side.
    border.setX(x - 6); border.setY(y - 6); border.setWidth(w + 12); border.setHeight(h + 12);
    for (final var handle : handles)
    {
      // For 16-pixel handles, a target at (0,0) sized 100x50 puts top-left at (-14,-14) and
      // bottom-right at (98,48), straddling the corners.
      final var cx = ((String) handle.getUserData()).endsWith("left")  ? x - 14 : x + w - 2;
      final var cy = ((String) handle.getUserData()).startsWith("top") ? y - 14 : y + h - 2;
      handle.relocate(cx, cy);
    }
  }

  @Override
  protected void layoutChildren()
  {
    // Re-placing handles after every layout pass keeps them on the target when its bounds change.
    super.layoutChildren();
    updateHandles();
  }

  public void clampPosition()
  {
    final var region = parentRegion();
    if (region == null || savedPosition == null || dragging || resizing) { return; }
    // Floored at 0, so a frame larger than its parent is pinned to the top or left edge. Example:
    // parent 800, frame 300, left 700 gives maxX 500 and x 500.
    final var maxX = Math.max(0, region.getWidth()  - getWidth());
    final var maxY = Math.max(0, region.getHeight() - getHeight());
    final var x = lockHorizontal ? savedPosition[1] : Math.min(Math.max(savedPosition[1], 0), maxX);
    final var y = Math.min(Math.max(savedPosition[0], 0), maxY);
    // The position and layout change only when clamping moved something.
    if (x != savedPosition[1] || y != savedPosition[0])
    {
      savedPosition = new double[] { y, x };
      updateLayout();
    }
  }

  private void ensurePosition()
  {
    // Takes the current computed location, so a gesture that starts from a default placement
    // continues from where the frame is drawn.
    if (savedPosition == null)
       savedPosition = new double[] { getLayoutY(), getLayoutX() };
  }

  private void startDrag(final MouseEvent event)
  {
    if (resizing || event.isConsumed()) { return; }
    ensurePosition();
    dragging = true;
    setCursor(Cursor.CLOSED_HAND);
    // The parent's scene bounds turn scene pointer coordinates into parent-local ones.
    final var parentBounds = parentRegion().localToScene(parentRegion().getLayoutBounds());
    dragOffsetX = event.getSceneX() - parentBounds.getMinX() - savedPosition[1];
    dragOffsetY = event.getSceneY() - parentBounds.getMinY() - savedPosition[0];
    event.consume();
  }

  private void drag(final MouseEvent event)
  {
    if (!dragging) { return; }
    final var parentBounds = parentRegion().localToScene(parentRegion().getLayoutBounds());
    // With lockHorizontal, x stays unchanged, and updateLayout centers it in any case.
    final var x = lockHorizontal ? savedPosition[1] : event.getSceneX() - parentBounds.getMinX() - dragOffsetX;
    final var y = event.getSceneY() - parentBounds.getMinY() - dragOffsetY;
    savedPosition = new double[] { y, x };
    updateLayout();
    event.consume();
  }

  private void endDrag()
  {
    if (!dragging) { return; }
    dragging = false;
    setCursor(Cursor.OPEN_HAND);
    // The position is written only on release, not on every drag step.
    savePosition();
  }

  private void startResize(final MouseEvent event, final String corner)
  {
    final var ref = target == null ? content : target;
    final var b = ref.localToScene(ref.getLayoutBounds());
    ensurePosition();
    resizeLeft = corner.contains("-left");
    resizeTop  = corner.contains("top-");
    // Grabbing a left handle fixes the right edge, and grabbing a top handle fixes the bottom
    // edge.
    startX     = resizeLeft ? b.getMaxX() : b.getMinX();
    startY     = resizeTop  ? b.getMaxY() : b.getMinY();
    startScale = scaleProp.get();
    startDiagonal = Math.max(1, Math.hypot(event.getSceneX() - startX, event.getSceneY() - startY));
    resizing = true;
    updateHandleVisibility();
  }

  private void resizeFromHandle(final MouseEvent event)
  {
    if (!resizing) { return; }
    final var mouseDiagonal = Math.hypot(event.getSceneX() - startX, event.getSceneY() - startY);
    // Scale grows with the distance ratio: startScale 1, startDiagonal 200 and a pointer 300 away
    // give 1.5.
    final var rawScale = startScale * (mouseDiagonal / startDiagonal);
    scaleProp.set(Math.round(Math.min(MAX_SCALE, Math.max(MIN_SCALE, rawScale)) * 1000.0) / 1000.0);
    // Runs on a later pulse, then forces CSS and layout so the new size can be measured before
    // correcting the position.
    Platform.runLater(() ->
    {
      if (savedPosition == null) { return; }
      applyCss();
      layout();
      updateLayout();
      final var ref = target == null ? content : target;
      final var b = ref.localToScene(ref.getLayoutBounds());
      // The drift of the fixed corner after rescaling is added to savedPosition, which pulls that
      // corner back under its starting scene point.
      final var dx = startX - (resizeLeft ? b.getMaxX() : b.getMinX());
      final var dy = startY - (resizeTop  ? b.getMaxY() : b.getMinY());
      savedPosition = new double[] { savedPosition[0] + dy, savedPosition[1] + dx };
      updateLayout();
    });
  }

  private void endResize()
  {
    if (!resizing) { return; }
    resizing = false;
    updateHandleVisibility();
    if (key != null)
      LocalStorage.getInstance().put(key + "-scale", String.valueOf(scaleProp.get()));
    // Runs after any correction already queued by the last drag step, because runLater keeps
    // order, so the stored position includes it.
    Platform.runLater(this::savePosition);
  }
}
