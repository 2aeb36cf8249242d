/*
 * Lets the user pick a local .pptx, opens it in the background, shows each slide as a clickable
 * 16:9 thumbnail and broadcasts the chosen slide. A file comes from the chooser, the reopen button
 * or the remembered path and goes through loadDeck, which stores the file and opens a Presentation
 * off the FX thread, then sets the deck fields back on the FX thread and calls recordDeckCount,
 * which renders. Clicks, the Prev/Next buttons and arrow keys go through stepSlide and showSlide,
 * which write a JSON record {deck, index, count, t} under wlPptSlide and publish it on
 * "evrodex:pptSlide". Changes from elsewhere to that key or channel come back through
 * onSlideChanged. render either only restyles the existing tiles or rebuilds the whole body.
 */
package evrodex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

public final class PptSlidePanel implements Page, SlideController.Marker {
  /**
   * LocalStorage key of the JSON record for the slide on screen; NAME_KEY receives the deck's file
   * name each time a slide is shown.
   */
  private static final String SLIDE_KEY = "wlPptSlide";
  private static final String NAME_KEY = "wlPptName";
  /**
   * Shown when opening a file with a .pptx name fails.
   */
  private static final String FORMAT_HINT = "Make sure it's a PowerPoint .pptx file (older .ppt files aren't supported — open it in PowerPoint and save it as .pptx).";

  /**
   * Shared controller: the constructor sets its activeOwner to this panel, and keys are handled
   * only while this panel is still the owner.
   */
  private final SlideController slideController = SlideController.getInstance();
  private final LocalStorage localStorage = LocalStorage.getInstance();

  private final VBox root = FxUtils.createVBox(0.0, "wl-gallery wl-ppt");

  private final Button chooseButton;

  /**
   * Refilled on each render with the deck name and slide count, and left empty while slideCount is
   * 0.
   */
  private final HBox fileBox = FxUtils.createHBox(10.0, "wl-ppt-file", new Node[0]);

  /**
   * Holds the "Showing on screen" bar, and only while currentSlide is non-null.
   */
  private final VBox activeBox = new VBox();

  private final HBox emptyHint = Widgets.metaRow(new Node[0]);

  private final VBox body = FxUtils.createVBox(0.0, "wl-gallery-body");

  private final ScrollPane scroller;

  /**
   * One tile per slide in index order, so tiles.get(i) is slide i; render's restyle path and
   * showSlide's scrolling depend on that.
   */
  private final List<VBox> tiles = new ArrayList<VBox>();

  /**
   * Runnables returned by the subscriptions made in the constructor; dispose runs each of them.
   */
  private final List<Runnable> listeners = new ArrayList<Runnable>();

  /**
   * "name|size|modifiedMillis" of the loaded deck; a stored slide record applies to this panel
   * only when its "deck" field equals this.
   */
  private String deckKey = null;

  private Presentation deck = null;

  private String deckName = "";

  /**
   * Zero while no deck is loaded; it drives the button text, the file labels and the hint row.
   */
  private int slideCount = 0;

  /**
   * Zero-based index of the slide on screen, or null when nothing is shown or the stored record
   * names another deck.
   */
  private Integer currentSlide = null;

  /**
   * True from the moment a .pptx starts loading until the open completes; render then shows a
   * spinner in place of the grid.
   */
  private boolean opening = false;

  /**
   * Non-empty text makes render show an error panel in place of the grid.
   */
  private String errorText = "";

  /**
   * Set only by restoreLast when the remembered path no longer names a regular file; a non-empty
   * value adds the reopen button to the empty state.
   */
  private String lastFileName = "";

  private boolean pendingFlag = false;

  /**
   * Key of the deck the current tiles were built for. While it matches deckKey, render only
   * restyles the tiles. Null forces a full rebuild.
   */
  private String renderedDeckKey = null;

  /**
   * The UI is built before the listeners are registered, and restoreLast runs before the final
   * render; restoreLast may already render via loadDeck, and the last render covers the case where
   * nothing was loaded.
   */
  public PptSlidePanel() {
    this.chooseButton = FxUtils.createButton(null, Icon.create(15.0, 2.0, new String[]{"M14 2H6a2 2 0 0 0-2 2v16a2 2 0 0 0 2 2h12a2 2 0 0 0 2-2V8z", "M14 2v6h6"}), new String[]{"btn", "btn-primary", "btn-sm", "wl-ci-pick"});
    this.chooseButton.setOnAction(event -> openChooser());
    HBox toolbar = FxUtils.createHBox(12.0, "wl-toolbar wl-gallery-toolbar", this.chooseButton, this.fileBox);
    this.scroller = FxUtils.createScrollPane(this.body);
    this.root.getChildren().addAll(new Node[]{toolbar, this.activeBox, this.emptyHint, FxUtils.growVertically(this.scroller)});
    this.slideController.activeOwner = this;
    this.listeners.add(ChannelBus.subscribe("evrodex:pptSlide", event -> onSlideChanged()));
    // Reacts only to the slide key, so other storage writes cause no re-render.
    this.listeners.add(this.localStorage.addListener((key, oldValue, newValue) -> {
      if (SLIDE_KEY.equals(key)) {
        onSlideChanged();
      }
    }));
    this.listeners.add(ChannelBus.subscribe("evrodex:language", event -> render()));
    restoreLast();
    render();
  }

  @Override
  public Node getRoot() {
    return this.root;
  }

  @Override
  public void dispose() {
    // Clears ownership only while it is still this panel, so an owner set by a newer panel is left
    // alone.
    if (this.slideController.activeOwner == this) {
      this.slideController.activeOwner = null;
    }
    this.listeners.forEach(Runnable::run);
  }

  private String deckDisplayName() {
    // Removes a trailing .pptx in any case, e.g. "Talk.PPTX" becomes "Talk".
    return this.deckName.replaceAll("(?i)\\.pptx$", "");
  }

  private void onSlideChanged() {
    Integer n = readSlideIndex();
    // showSlide sets currentSlide before writing the record, so the storage and channel echoes of
    // its own write find an equal index here and cause no second render.
    if (!Objects.equals(n, this.currentSlide)) {
      this.currentSlide = n;
      render();
    }
  }

  private void openChooser() {
    FileChooser chooser = new FileChooser();
    chooser.setTitle(Translations.translate("Choose PowerPoint"));
    chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter[]{
        new FileChooser.ExtensionFilter(Translations.translate("PowerPoint presentation"), new String[]{"*.pptx"}),
        new FileChooser.ExtensionFilter("All files", new String[]{"*.*"})
    });
    Path lastDirectory = LocalMediaRegistry.getPath("pptxFile");
    // Opens the dialog in the folder of the last chosen file, but only if that folder still
    // exists.
    if (lastDirectory != null && lastDirectory.getParent() != null && Files.isDirectory(lastDirectory.getParent())) {
      chooser.setInitialDirectory(lastDirectory.getParent().toFile());
    }
    File picked = chooser.showOpenDialog(EvroDexApp.getPrimaryStage());
    if (picked == null) {
      return;
    }
    // Cancelling returns earlier with nothing changed; otherwise the path is remembered before the
    // extension check, so even a rejected file becomes the remembered path.
    LocalMediaRegistry.setPath("pptxFile", picked.toPath());
    loadDeck(picked.toPath());
  }

  private void reopenLast() {
    Path lastPath = LocalMediaRegistry.getPath("pptxFile");
    // Falls back to the chooser when the remembered file has been moved or deleted.
    if (lastPath != null && Files.isRegularFile(lastPath)) {
      loadDeck(lastPath);
    } else openChooser();
  }

  private void restoreLast() {
    Path lastPath = LocalMediaRegistry.getPath("pptxFile");
    // Does nothing when no path is remembered or a deck is already loaded.
    if (lastPath == null || this.deck != null) return;
    if (Files.isRegularFile(lastPath)) loadDeck(lastPath);
    else this.lastFileName = lastPath.getFileName().toString();
  }

  private void loadDeck(Path path) {
    String fileName = path.getFileName().toString();
    // The check ignores case. A .ppt name gets its own message and any other name a generic one;
    // in both cases the loaded deck fields stay as they were.
    if (!fileName.toLowerCase().endsWith(".pptx")) {
      this.errorText = fileName.toLowerCase().endsWith(".ppt")
          ? "Older .ppt files aren't supported. Open it in PowerPoint and use File → Save As → PowerPoint Presentation (.pptx)."
          : "Please choose a PowerPoint .pptx file.";
      render();
      return;
    }
    this.errorText = "";
    this.opening = true;
    render();

    long size;
    long modifiedMillis;
    try {
      size = Files.size(path);
      modifiedMillis = Files.getLastModifiedTime(path).toMillis();
    } catch (Exception e) {
      // If size or time can't be read, both become 0 and the key becomes "name|0|0".
      size = 0L;
      modifiedMillis = 0L;
    }
    // Identifies the deck by file name, size and modification time
    String key = String.join("|", fileName, String.valueOf(size), String.valueOf(modifiedMillis));

    // Storing runs off the FX thread, and its checked exceptions are wrapped so that they reach
    // whenComplete as the error. Presentation.open runs only after storing succeeds, and every
    // field change is moved back to the FX thread.
    CompletableFuture.runAsync(() -> {
      try {
        LocalMediaRegistry.store(key, path);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }).thenCompose(ignored -> Presentation.open(key, path)).whenComplete((deck, error) -> FxUtils.runOnFxThread(() -> {
      // On failure the previously loaded deck fields stay as they were. Only the error text
      // changes, and that alone makes render show the error in place of the grid.
      if (error != null) {
        System.err.println("[EvroDex] could not open presentation: " + String.valueOf(error));
        this.opening = false;
        this.errorText = FORMAT_HINT;
        render();
        return;
      }
      this.deck = deck;
      this.deckKey = key;
      this.deckName = fileName;
      this.slideCount = deck.getSlideCount();
      // opening must be false before recordDeckCount renders, or render would keep the spinner and
      // skip the grid.
      this.opening = false;
      recordDeckCount();
    }));
  }

  private Integer readSlideIndex() {
    JsonNode record = JsonUtils.storedJson(SLIDE_KEY);
    // Returns null unless the stored value is an object whose "deck" equals deckKey. While deckKey
    // is null this is always null; a matching record with no "index" gives 0.
    return record.isObject() && JsonUtils.getText(record, "deck").equals(this.deckKey) ? Integer.valueOf(record.path("index").asInt()) : null;
  }

  private void recordDeckCount() {
    JsonNode record = JsonUtils.storedJson(SLIDE_KEY);
    // Adds the slide count to a record for this deck whose count is missing or zero, then takes
    // the shown index from storage, so reopening the same file highlights the slide stored for it.
    if (record.isObject() && JsonUtils.getText(record, "deck").equals(this.deckKey) && JsonUtils.getDoubleOr(record, "count", 0.0) == 0.0) {
      ObjectNode updated = JsonUtils.copyObject(record);
      updated.put("count", this.slideCount);
      this.localStorage.put(SLIDE_KEY, JsonUtils.toJson(updated));
    }
    this.currentSlide = readSlideIndex();
    render();
  }

  private void showSlide(int index) {
    // Out-of-range indexes and calls without a deck are ignored.
    if (this.deck == null || index < 0 || index >= this.slideCount) return;
    // "t" holds the current time, so showing the same slide again still stores a different value.
    ObjectNode signal = JsonUtils.objectOf("deck", this.deckKey, "index", Integer.valueOf(index), "count", Integer.valueOf(this.slideCount), "t", Long.valueOf(System.currentTimeMillis()));
    this.currentSlide = index;
    this.localStorage.put(SLIDE_KEY, JsonUtils.toJson(signal));
    this.localStorage.put(NAME_KEY, this.deckName);
    ChannelBus.publish("evrodex:pptSlide", signal);
    markDisplayed();
    render();
    // The size check keeps the scroll from reaching for a tile that has not been built.
    if (index < this.tiles.size()) FxUtils.runOnFxThread(() -> SlideCard.scrollIntoView(this.scroller, this.tiles.get(index)));
  }

  private void stepSlide(int delta) {
    // With nothing shown, forward starts at 0 and backward at the last slide, e.g. with 5 slides
    // backward gives 4. Steps don't wrap: from index 4, forward gives 5, which the range check
    // rejects.
    int next = this.currentSlide == null
        ? delta > 0 ? 0 : this.slideCount - 1
        : this.currentSlide.intValue() + delta;
    if (next < 0 || next >= this.slideCount) return;
    showSlide(next);
  }

  private void stopShowing() {
    this.currentSlide = null;
    // Removes the record and publishes null, so listeners see that nothing is shown.
    this.localStorage.remove(SLIDE_KEY);
    ChannelBus.publish("evrodex:pptSlide", null);
    render();
  }

  private void markDisplayed() {
    // Reads the settings and, unless display_type is already 1, publishes 1 on the controller
    // channel and saves it; a successful save writes the time to "token_flash". Errors while
    // reading the settings are ignored.
    ApiRoutes.SettingsApi.get().handle(settings -> {
      if ((int) JsonUtils.getDoubleOr(settings, "display_type", 0.0) == 1) {
        return;
      } else {
        this.slideController.displayTypeChannel.publish(Integer.valueOf(1));
        ApiRoutes.SettingsApi.updateBackground(JsonUtils.objectOf(new Object[]{"display_type", Integer.valueOf(1)})).handle(
            response -> this.localStorage.put("token_flash", String.valueOf(System.currentTimeMillis())),
            error -> System.err.println("Error saving settings: " + error.getMessage()));
        return;
      }
    }, error -> {});
  }

  @Override
  public void onKeyPressed(KeyEvent event) {
    if (this.slideController.activeOwner != this || this.deck == null) return;
    boolean forward = SlideController.isNextKey(event);
    boolean backward = SlideController.isPreviousKey(event);
    if (!forward && !backward) return;
    // Keys with a modifier or aimed at a text input are left alone, so arrows still move the caret
    // there; only keys handled here are consumed.
    if (SlideController.hasModifier(event) || event.getTarget() instanceof TextInputControl || SlideController.isInputControl(event)) {
      return;
    } else {
      event.consume();
      stepSlide(forward ? 1 : -1);
      return;
    }
  }

  private void render() {
    this.chooseButton.setText(Translations.translate(this.slideCount > 0 ? "Change" : "Choose PowerPoint"));

    // The toolbar and the active bar are rebuilt on every call; only the thumbnail grid is reused.
    this.fileBox.getChildren().clear();
    if (this.slideCount > 0) {
      this.fileBox.getChildren().addAll(new Node[]{
          FxUtils.createLabel(deckDisplayName(), "wl-ppt-file-name"),
          FxUtils.createLabel(Translations.translate(this.slideCount + " " + (this.slideCount == 1 ? "slide" : "slides")), "wl-ppt-file-count")
      });
    }

    this.activeBox.getChildren().clear();
    if (this.currentSlide != null) {
      VBox activeText = FxUtils.createVBox(0.0, "wl-ci-active-text", FxUtils.createBoundLabel("Showing on screen", new String[]{"wl-ci-active-label"}),
          FxUtils.createLabel(Translations.translate("Slide " + (this.currentSlide.intValue() + 1) + " of " + this.slideCount) + " · " + deckDisplayName(), "wl-ci-active-name"));
      Button prev = FxUtils.createButton("‹ Prev", null, new String[]{"btn", "btn-dark", "btn-sm"});
      FxUtils.installTooltip(prev, "Previous slide (←)");
      prev.setOnAction(event -> stepSlide(-1));
      Button next = FxUtils.createButton("Next ›", null, new String[]{"btn", "btn-dark", "btn-sm"});
      FxUtils.installTooltip(next, "Next slide (→)");
      next.setOnAction(event -> stepSlide(1));
      Button stop = FxUtils.createButton("Stop showing", null, new String[]{"btn", "btn-danger", "btn-sm"});
      stop.setOnAction(event -> stopShowing());
      HBox bar = FxUtils.createHBox(12.0, "wl-ci-active", FxUtils.growHorizontally(activeText), prev, next, stop);
      VBox.setMargin(bar, new Insets(14.0, 16.0, 0.0, 16.0));
      this.activeBox.getChildren().add(bar);
    }

    // Hidden and unmanaged while no slides are loaded, so it takes no space.
    FxUtils.setVisibleAndManaged(this.emptyHint, this.slideCount > 0);
    this.emptyHint.getChildren().setAll(new Node[]{FxUtils.createBoundLabel("Click a slide to show it — or use ← → / Page Up · Page Down / a clicker.", new String[]{"wl-gallery-hint"})});

    // Fast path: the grid already shows this deck, so only the is-active class and each tile's
    // "live" label change, and no thumbnail is drawn again.
    if (this.deck != null && this.deckKey.equals(this.renderedDeckKey) && !this.opening && this.errorText.isEmpty()) {
      for (int i = 0; i < this.tiles.size(); i++) {
        FxUtils.toggleStyleClass(this.tiles.get(i), "is-active", this.currentSlide != null && i == this.currentSlide.intValue());
      }
      // Each tile's "live" label is visible only on the tile that has is-active.
      this.tiles.forEach(tile -> ((Label) tile.getProperties().get("live")).setVisible(tile.getStyleClass().contains("is-active")));
      return;
    } else {
      this.body.getChildren().clear();
      this.tiles.clear();
      // Cleared before any early return, so the next render also rebuilds until a grid has
      // actually been built.
      this.renderedDeckKey = null;

      if (this.slideCount == 0 && !this.opening && this.errorText.isEmpty()) this.body.getChildren().add(buildEmptyState());

      if (this.opening) {
        HBox busy = FxUtils.createHBox(10.0, "wl-ci-loading", new LoadingSpinner(), FxUtils.createBoundLabel("Opening presentation…", new String[0]));
        busy.setAlignment(Pos.CENTER);
        this.body.getChildren().add(busy);
      }
      if (!this.errorText.isEmpty()) this.body.getChildren().add(Widgets.emptyState(null, "That file couldn't be opened", this.errorText));

      // No grid is built while loading, after an error or without a deck.
      if (this.deck == null || this.opening || !this.errorText.isEmpty()) return;
      AutoGridPane grid = new AutoGridPane(200.0, 14.0);
      for (int i = 0; i < this.slideCount; i++) {
        VBox tile = buildThumb(i);
        this.tiles.add(tile);
        grid.getChildren().add(tile);
      }
      this.body.getChildren().add(grid);
      this.renderedDeckKey = this.deckKey;
      return;
    }
  }

  private VBox buildEmptyState() {
    VBox card = FxUtils.createVBox(12.0, "wl-ci-intro");
    card.setAlignment(Pos.CENTER);
    card.setMaxWidth(420.0);
    card.getChildren().add(FxUtils.createStackPane("wl-gallery-empty-icon", new Node[]{
        Icon.create(26.0, 1.8, new String[]{Icon.roundedRectPath(2.0, 4.0, 20.0, 13.0, 2.0), "M8 21h8M12 17v4"})
    }));
    card.getChildren().add(FxUtils.createBoundLabel("Show a PowerPoint", new String[]{"wl-gallery-empty-title"}));
    Label intro = FxUtils.wrapLabel(FxUtils.createBoundLabel("Choose a PowerPoint (.pptx) from this computer. Its slides will appear here; click one to put it on the screen.", new String[]{"wl-gallery-empty-text"}));
    intro.setTextAlignment(TextAlignment.CENTER);
    card.getChildren().add(intro);

    // The reopen button appears only when restoreLast found the remembered file missing; the
    // choose button's wording and style change to match.
    if (!this.lastFileName.isEmpty()) {
      Button reopen = FxUtils.createButton(null, null, new String[]{"btn", "btn-primary", "btn-sm"});
      reopen.setText(Translations.translate("Open “" + this.lastFileName + "” again"));
      reopen.setOnAction(event -> reopenLast());
      card.getChildren().add(reopen);
    }

    Button choose = FxUtils.createButton(!this.lastFileName.isEmpty() ? "Choose a different PowerPoint" : "Choose PowerPoint", null, new String[]{"btn", "btn-sm", "wl-ppt-choose", this.lastFileName.isEmpty() ? "btn-primary" : "btn-dark"});
    choose.setMinWidth(220.0);
    choose.setOnAction(event -> openChooser());
    card.getChildren().add(choose);

    HBox privacy = FxUtils.createHBox(6.0, "wl-ci-privacy", Icon.lock(13.0, 2.0), FxUtils.createBoundLabel("Your presentation stays on this computer — nothing is uploaded.", new String[0]));
    privacy.setAlignment(Pos.CENTER);
    card.getChildren().add(privacy);

    VBox box = new VBox(new Node[]{card});
    box.setAlignment(Pos.TOP_CENTER);
    box.setPadding(new Insets(40.0, 0.0, 40.0, 0.0));
    return box;
  }

  private VBox buildThumb(int index) {
    StackPane surface = new StackPane();
    surface.getStyleClass().add("wl-ppt-surface");
    ImageView drawing = new ImageView();
    drawing.setPreserveRatio(true);
    drawing.setSmooth(true);
    surface.getChildren().add(drawing);
    // Each thumbnail is drawn in the background with a 360.0 argument; on failure or a null image
    // the surface shows a "Slide n" text label.
    this.deck.renderSlide(index, 360.0).whenComplete((image, error) -> FxUtils.runOnFxThread(() -> {
      if (error != null || image == null) {
        System.err.println("[EvroDex] could not draw slide " + (index + 1));
        surface.getChildren().setAll(new Node[]{FxUtils.createLabel(Translations.translate("Slide " + (index + 1)))});
      } else {
        drawing.setImage(image);
      }
    }));
    // The image follows the surface size; preserveRatio keeps the slide from stretching.
    drawing.fitWidthProperty().bind(surface.widthProperty());
    drawing.fitHeightProperty().bind(surface.heightProperty());

    Label number = FxUtils.createLabel(String.valueOf(index + 1), "wl-ppt-num");
    StackPane.setAlignment(number, Pos.BOTTOM_LEFT);
    StackPane.setMargin(number, new Insets(0.0, 0.0, 8.0, 8.0));
    Label live = FxUtils.createBoundLabel("On screen", new String[]{"wl-ppt-live"});
    StackPane.setAlignment(live, Pos.TOP_LEFT);
    StackPane.setMargin(live, new Insets(8.0, 0.0, 0.0, 8.0));

    StackPane frame = Widgets.thumbnailFrame(surface);
    frame.getStyleClass().add("wl-ppt-thumb");
    frame.getChildren().addAll(new Node[]{number, live});
    frame.setCursor(Cursor.HAND);
    Tooltip.install(frame, new Tooltip(Translations.translate("Show slide " + (index + 1))));
    frame.setOnMouseClicked(event -> showSlide(index));

    // Keeps the tile at a 16:9 aspect ratio
    VBox card = new VBox(new Node[]{frame}) {
      @Override
      protected double computePrefHeight(double w) {
        // Falls back to the current width when no width is given; e.g. a width of 320 gives a
        // height of 180.
        double width = w > 0.0 ? w : getWidth();
        return width * 9.0 / 16.0;
      }

      @Override
      protected void layoutChildren() {
        // The frame fills the full width at the 16:9 height, whatever the children would prefer.
        frame.resizeRelocate(0.0, 0.0, getWidth(), getWidth() * 9.0 / 16.0);
      }
    };
    card.getStyleClass().add("wl-ppt-tile");
    // A freshly built grid starts with the shown slide marked, matching the fast path in render.
    boolean showing = this.currentSlide != null && index == this.currentSlide.intValue();
    if (showing) card.getStyleClass().add("is-active");
    live.setVisible(showing);
    // render's fast path finds the label through this "live" property.
    card.getProperties().put("live", live);
    return card;
  }
}
