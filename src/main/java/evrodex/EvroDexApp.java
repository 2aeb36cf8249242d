package evrodex;

import java.io.InputStream;
import java.util.List;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * The JavaFX desktop application: builds the main window with its route, modal and toast layers.
 */
public class EvroDexApp extends Application {

    private static HostServices hostServices;
    private static Stage primaryStage;

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    /** Initial window size. */
    record WindowSize(double width, double height) {}

    @Override
    public void start(Stage stage) {
        hostServices = getHostServices();
        primaryStage = stage;
        loadFonts();

        StackPane routeHost = new StackPane();
        routeHost.getStyleClass().add("wl-route-host");

        StackPane modalHost = new StackPane();
        ToastPane toastPane = new ToastPane();
        // Later children paint on top: toasts above modals, modals above pages.
        StackPane root = new StackPane(routeHost, modalHost, toastPane);
        root.getStyleClass().add("wl-app");

        WindowSize win = computeWindowSize();
        Scene scene = new Scene(root, win.width(), win.height());
        EvroDexApp.applyStylesheet(scene);
        stage.setScene(scene);
        stage.setTitle("Worship Light");
        stage.setMinWidth(1100);
        stage.setMinHeight(720);
        EvroDexApp.applyIcons(stage);
        // Modals are shown in this layer of the main window.
        Modal.setHost(modalHost);

        PageRouter.getInstance().attach(routeHost);

        // Stop output and save local storage, then quit the whole process.
        stage.setOnCloseRequest(event -> {
            NdiOutput.stop();
            LocalStorage.getInstance().save();
            Platform.exit();
            System.exit(0);
        });

        stage.show();
        BackgroundReset.clearCameraBackground();
        DisplayManager.startListening();
        // Navigate to the route given on the command line.
        PageRouter.getInstance().navigate(EvroDexApp.extractRoute(getParameters().getRaw()));
    }

    /** 1500×940, clamped to the primary screen with a 40px margin. */
    private static WindowSize computeWindowSize() {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
        // A 1366×728 visual area gives 1326×688. The stage minimum of 1100×720 set in start()
        // still applies.
        return new WindowSize(Math.min(1500, bounds.getWidth() - 40), Math.min(940, bounds.getHeight() - 40));
    }

    /**
     * Takes the route from the first launch argument that is not a flag ({@code --foo}): a leading
     * {@code evrodex://} becomes {@code /} and an http(s) host prefix is stripped. Defaults
     * to {@code /}.
     */
    private static String extractRoute(List<String> args) {
        for (String arg : args) {
            // Only the first argument that is not a flag is used; any later ones are ignored.
            if (arg.startsWith("--")) continue;
            String route = arg.replaceFirst("^evrodex://", "/").replaceFirst("^https?://[^/]+", "");
            return route.isEmpty() ? "/" : route;
        }
        return "/";
    }

    /** Applies the global stylesheet to a scene. */
    public static void applyStylesheet(Scene scene) {
        scene.getStylesheets().add(EvroDexApp.class
                .getResource("/com/evrodex/desktop/css/wl.css").toExternalForm());
    }

    /** Sets the application icons on a stage. */
    public static void applyIcons(Stage stage) {
        stage.getIcons().setAll(
                FxUtils.loadResourceImage("icon-192x192.png"),
                FxUtils.loadResourceImage("icon-512x512.png"));
    }

    /** Registers the bundled fonts. */
    private static void loadFonts() {
        for (String font : List.of("inter-400", "inter-500", "inter-600", "inter-700", "inter-800",
                "roboto-400", "roboto-500", "roboto-700",
                "poppins-400", "poppins-600",
                "nucleo")) {
            try (InputStream in = EvroDexApp.class.getResourceAsStream(
                    "/com/evrodex/desktop/fonts/" + font + ".ttf")) {
                // A missing font file is skipped. The size only matters for this load call, and
                // the registered family can be used at any size.
                if (in != null) Font.loadFont(in, 14);
            } catch (Exception ignored) {
                // A font that fails to load is skipped.
            }
        }
    }

    /** Opens a URL with the host's default handler. */
    public static void openUrl(String url) {
        // hostServices is set only in start(), so calls made before the window starts are ignored.
        if (hostServices != null && url != null) {
            hostServices.showDocument(url);
        }
    }

    /** The application icon. */
    public static Image getAppIcon() {
        return FxUtils.loadResourceImage("icon-192x192.png");
    }
}
