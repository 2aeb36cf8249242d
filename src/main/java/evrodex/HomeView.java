package evrodex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public final class HomeView implements PageRouter.PageView {
   /**
    * Must list the paths createPage handles. The whole path must match, and only digit ids are
    * accepted: "/songs/12/edit" matches, "/songs/abc/edit" does not.
    */
   private static final Pattern ROUTE_PATTERN = Pattern.compile(
      "^/(songs|songs/add|songs/\\d+/edit|bible|free-backgrounds|custom-images|pause-background"
         + "|custom-videos|custom-powerpoints|logo|announcements|titles|translations|timers|profile|settings)$");

   public static boolean isRoutePath(String path) {
      return ROUTE_PATTERN.matcher(path).matches();
   }

   private final AnchorPane root = new AnchorPane();
   private final StackPane panel = new StackPane();
   private final MonitorView monitor = new MonitorView();
   private final NavBar navBar;
   private final Sidebar sidebar;
   private final Pane overlayPane = new Pane();

   private final SlideController slideController = SlideController.getInstance();

   private Page currentPage;
   private String currentPath;
   private final EventHandler<KeyEvent> keyHandler = this::onKeyPressed;
   private Scene scene;

   public HomeView() {
      root.getStyleClass().addAll("wl-home");
      // The overlay only takes clicks where it has children; elsewhere presses reach the content below.
      overlayPane.setPickOnBounds(false);
      navBar = new NavBar(overlayPane);
      sidebar = new Sidebar(overlayPane);

      panel.getStyleClass().add("wl-panel");
      panel.setMinHeight(400);
      var panelHeight = 700;
      panel.setPrefHeight(panelHeight);
      panel.setMaxHeight(Double.MAX_VALUE);
      // Clip the panel to its rounded corners so scrolling content stays inside it.
      FxUtils.clipRounded(panel, 14);

      monitor.setMaxWidth(Double.MAX_VALUE);
      monitor.setMinWidth(0);
      // 700 - 140 gives a 560 minimum height.
      monitor.setMinHeight(panelHeight - 140);
      monitor.setMaxHeight(Double.MAX_VALUE);
      VBox.setVgrow(monitor, Priority.ALWAYS);

      // The panel (main content) on the left, the monitor column on the right.
      VBox monitorColumn = new VBox(monitor);
      HBox mainRow = new HBox(16, panel, monitorColumn);
      HBox.setHgrow(panel, Priority.ALWAYS);
      HBox.setHgrow(monitorColumn, Priority.ALWAYS);
      // Equal grow and an equal preferred width keep both halves the same size.
      panel.setPrefWidth(100);
      monitorColumn.setPrefWidth(100);
      panel.setMaxWidth(Double.MAX_VALUE);
      monitorColumn.setMaxWidth(Double.MAX_VALUE);
      panel.setMinWidth(0);
      monitorColumn.setMinWidth(0);
      VBox.setVgrow(mainRow, Priority.ALWAYS);

      // The main row above the footer; the wide left padding leaves room for the sidebar.
      VBox contentBox = new VBox(mainRow, new FooterBar(true));
      // Top 8, right 30, bottom 0, left 280.
      contentBox.setPadding(new Insets(8, 30, 0, 280));

      // The content scrolls when it outgrows the window.
      ScrollPane scrollPane = FxUtils.createScrollPane(contentBox);
      scrollPane.setFitToWidth(true);
      scrollPane.setFitToHeight(true);

      // 70 leaves room for the nav bar; the sidebar spans from 80 to 34 above the bottom.
      AnchorPane.setTopAnchor(scrollPane, 70d);
      AnchorPane.setLeftAnchor(scrollPane, 0d);
      AnchorPane.setRightAnchor(scrollPane, 0d);
      AnchorPane.setBottomAnchor(scrollPane, 0d);
      AnchorPane.setTopAnchor(navBar, 0d);
      AnchorPane.setLeftAnchor(navBar, 0d);
      AnchorPane.setRightAnchor(navBar, 0d);
      AnchorPane.setTopAnchor(sidebar, 80d);
      AnchorPane.setLeftAnchor(sidebar, 20d);
      AnchorPane.setBottomAnchor(sidebar, 34d);
      AnchorPane.setTopAnchor(overlayPane, 0d);
      AnchorPane.setLeftAnchor(overlayPane, 0d);
      AnchorPane.setRightAnchor(overlayPane, 0d);
      AnchorPane.setBottomAnchor(overlayPane, 0d);
      // Later children draw on top, so the overlay must stay last.
      root.getChildren().addAll(scrollPane, navBar, sidebar, overlayPane);

      // The key filter moves with the scene the view is shown in.
      root.sceneProperty().addListener((obs, oldScene, newScene) -> {
         if (oldScene != null) oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
         if (newScene != null) newScene.addEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
         // Kept so dispose can remove the filter from the current scene.
         scene = newScene;
      });
      watchLocalBackgroundVideo();
      migrateLocalAssets();
      // The start is deferred to a later pulse of the application thread.
      if (NdiOutput.isEnabled() && !NdiOutput.isRunning()) Platform.runLater(NdiOutput::start);
   }

   public Pane getOverlayPane() {
      return overlayPane;
   }

   // --- Page management ---

   public void navigate(PageRouter.Route route) {
      String path = route.path();

      // The same path keeps the existing page and its state.
      if (path.equals(currentPath) && currentPage != null) {
         // Same page: only pass on the new fragment.
         currentPage.setSearch(route.fragment());
         return;
      }

      // dispose runs on the page being left, before it is replaced.
      if (currentPage != null) currentPage.dispose();

      currentPath = path;
      currentPage = createPage(route);
      panel.getChildren().setAll(currentPage.getRoot());
      // Clip the page to rounded corners as well.
      if (currentPage.getRoot() instanceof Region region) FxUtils.clipRounded(region, 13);
      currentPage.setSearch(route.fragment());
   }

   private Page createPage(PageRouter.Route route) {
      String path = route.path();

      if (path.equals("/songs")) return new SongsPage();
      if (path.equals("/songs/add")) return new SongForm(null);

      // /songs/:id/edit
      if (path.startsWith("/songs/") && path.endsWith("/edit")) {
         // Example: "/songs/12/edit" gives "12".
         String id = path.substring("/songs/".length(), path.length() - "/edit".length());
         return new SongForm(id);
      }

      return switch (path) {
         case "/bible" -> new BiblePage();
         case "/free-backgrounds" -> new FreeBackgroundGallery();
         case "/custom-images" -> new BackgroundGallery("images");
         case "/pause-background" -> new BackgroundGallery("pause");
         case "/custom-videos" -> new BackgroundGallery("videos");
         case "/custom-powerpoints" -> new PptSlidePanel();
         case "/logo" -> new LogoSettingsPage();
         case "/announcements" -> new ScrollMessagesView();
         case "/titles" -> new TitleScroll();
         case "/translations" -> new TranslatePanel();
         case "/timers" -> new TimerPanel();
         case "/profile" -> new ProfilePage();
         case "/settings" -> new SettingsPanel();
         // Unknown paths show the songs page.
         default -> new SongsPage();
      };
   }

   // --- Focus-independent slide/page key shortcuts ---

   private void onKeyPressed(KeyEvent e) {
      // The page sees the key before slide handling, which runs even if the page consumed it.
      if (currentPage != null) currentPage.onKeyPressed(e);
      handleSlideKey(e);
   }

   /*
    * Next/previous keys step the PowerPoint slide stored under "wlPptSlide" and broadcast the
    * new index, unless the key belongs to a modifier shortcut or a text input.
    */
   private void handleSlideKey(KeyEvent e) {
      boolean next = SlideController.isNextKey(e);
      boolean previous = SlideController.isPreviousKey(e);
      if (!next && !previous) return;

      // Keys with a modifier are not slide navigation.
      if (SlideController.hasModifier(e)) return;

      if (slideController.activeOwner instanceof SlideController.Marker) return;

      if (SlideController.isInputControl(e)) return;

      // A non-empty single-line field keeps non-page keys for editing; an empty one lets them step
      // slides.
      if (SlideController.isSingleLineInput(e) && !SlideController.isPageKey(e)
          && !((TextInputControl) e.getTarget()).getText().isEmpty()) return;

      JsonNode ppt = JsonUtils.storedJson("wlPptSlide");
      // Requires an object with a numeric index and a non-zero count; the key is consumed only
      // when these hold.
      if (!ppt.isObject() || !ppt.path("index").isNumber() || JsonUtils.getDoubleOr(ppt, "count", 0) == 0) return;
      e.consume();

      int target = ppt.get("index").asInt() + (next ? 1 : -1);
      // Stepping past either end does nothing, though the key is already consumed. Example: index
      // 4 of count 5 with next gives 5, which is ignored.
      if (target < 0 || target >= (int) JsonUtils.getDoubleOr(ppt, "count", 0)) return;
      // Other fields are kept; "t" gets the current time.
      ObjectNode updated = JsonUtils.copyObject(ppt);
      updated.put("index", target);
      updated.put("t", System.currentTimeMillis());
      // Stored before publishing so listeners reading storage see the new index.
      LocalStorage.getInstance().put("wlPptSlide", JsonUtils.toJson(updated));
      ChannelBus.publish("evrodex:pptSlide", updated);
   }

   // --- Hub and settings listeners ---

   private final List<Runnable> disposers = new java.util.ArrayList<>();

   /**
    * Each subscription's remover is kept for dispose.
    */
   private void addHubListener(String key, Consumer<Object> cb) {
      disposers.add(ChannelBus.subscribe(key, cb));
   }

   private void addSettingsListener(LocalStorage.ChangeListener cb) {
      disposers.add(LocalStorage.getInstance().addListener(cb));
   }

   @Override
   public void dispose() {
      // NDI is stopped and the page disposed before listeners are removed.
      NdiOutput.stop();
      if (currentPage != null) currentPage.dispose();
      monitor.dispose();
      navBar.dispose();
      disposers.forEach(Runnable::run);
      if (scene != null) scene.removeEventFilter(KeyEvent.KEY_PRESSED, keyHandler);
   }

   @Override
   public Parent createView() {
      return root;
   }

   /*
    * Clears the current local background video when the "localBackgroundVideo" setting no longer
    * refers to it: on start, when the channel reports no video, and when the setting is emptied.
    */
   private void watchLocalBackgroundVideo() {
      Runnable clearStale = () -> {
         LocalMediaRegistry.LocalMediaEntry video = LocalMediaRegistry.currentVideo();
         if (video == null) return;
         // A video stays only while the setting still holds "wl-local-video:" plus its id.
         if (LocalStorage.getInstance().getOrEmpty("localBackgroundVideo")
            .equals("wl-local-video:" + video.id())) return;
         LocalMediaRegistry.clearVideo();
      };
      addHubListener("evrodex:localBackgroundVideo", v -> {
         if (v == null) clearStale.run();
      });
      addSettingsListener((key, oldValue, newValue) -> {
         if ("localBackgroundVideo".equals(key) && (newValue == null || newValue.isEmpty())) {
            clearStale.run();
         }
      });
      // Runs once at start to drop a video left over from a previous run.
      clearStale.run();
   }

   /*
    * Moves a logo or background image stored as a base64 "data:" URL into the local media
    * library and stores a reference to it instead.
    */
   private void migrateLocalAssets() {
      LocalStorage store = LocalStorage.getInstance();
      // Clears the local background image when neither setting refers to local media.
      Runnable clearStale = () -> {
         // The image is cleared only when neither setting refers to local media.
         if (!LocalMediaRegistry.isLocalMedia(store.getOrEmpty("localBackgroundImage"))
            && !LocalMediaRegistry.isLocalMedia(store.getOrEmpty("wlBeforeVideoBackgroundImage"))) {
            LocalMediaRegistry.clearImage();
         }
      };
      // Each migration has its own try, so a failed logo move still lets the background move.
      try {
         String logo = store.getOrEmpty("localLogo");
         if (logo.startsWith("data:")) {
            // Reuse the stored logo id if its entry still exists; otherwise write a new entry.
            String existingId = store.getOrEmpty("wlLocalLogoId");
            String id = (!existingId.isEmpty() && LocalMediaRegistry.find(existingId) != null) ? existingId : null;
            if (id == null) {
               // Milliseconds in base 36; for example 1000 gives "logo-rs".
               id = "logo-" + Long.toString(System.currentTimeMillis(), 36);
               LocalMediaRegistry.put(id, "Logo", decodeDataUrl(logo), System.currentTimeMillis());
            }
            // Only replace the value if it is still the one that was read.
            if (store.getOrEmpty("localLogo").equals(logo)) {
               String url = LocalMediaRegistry.urlFor(id);
               store.put("localLogo", url);
               store.put("wlLocalLogoId", id);
               ChannelBus.publish("evrodex:localLogo", url);
            }
         }
      } catch (Exception e) {
         System.err.println("[EvroDex] could not move the logo: " + e);
      }
      try {
         String bg = store.getOrEmpty("localBackgroundImage");
         if (bg.startsWith("data:")) {
            String url = LocalMediaRegistry.saveImage(decodeDataUrl(bg),
               store.getOrEmpty("wlCustomBackgroundName"));
            // Replaced only if the value is unchanged since it was read.
            if (store.getOrEmpty("localBackgroundImage").equals(bg)) {
               store.put("localBackgroundImage", url);
               ChannelBus.publish("evrodex:localBackgroundImage", url);
            }
         }
      } catch (Exception e) {
         System.err.println("[EvroDex] could not move the background: " + e);
      }
      // Runs after both moves so that new references are already stored when it checks them.
      clearStale.run();
      addHubListener("evrodex:localBackgroundImage", v -> {
         if (v == null) clearStale.run();
      });
      addSettingsListener((key, oldValue, newValue) -> {
         if ((newValue == null || newValue.isEmpty())
            && ("localBackgroundImage".equals(key) || "wlBeforeVideoBackgroundImage".equals(key))) {
            clearStale.run();
         }
      });
   }

   /**
    * Decodes everything after the first comma: "data:image/png;base64,AAAA" decodes "AAAA".
    * Without a comma the whole string is decoded; invalid base64 throws IllegalArgumentException,
    * which the callers catch.
    */
   private static byte[] decodeDataUrl(String dataUrl) {
      int comma = dataUrl.indexOf(',');
      return java.util.Base64.getDecoder().decode(dataUrl.substring(comma + 1));
   }
}
