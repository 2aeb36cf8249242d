package evrodex;

import java.net.URL;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/** The in-app "How to use" guide window (bundled per-language HTML). */
public final class GuideWindow {

    private static Stage win;
    /** The shown guide page; the listener reloads it after opening a web link. */
    private static String base;

    private GuideWindow() {
    }

    /**
     * Reuses one guide window. An unsupported or null language falls back to the stored
     * "wlLanguage" value, then to "en".
     */
    public static void show(String lang, String hash) {
        List<String> supported = List.of("en", "es", "fr", "pt");
        if (lang == null || !supported.contains(lang)) {
            lang = LocalStorage.getInstance().get("wlLanguage");
            if (lang == null) {
                lang = "en";
            }
        }
        // The stored value may itself be unsupported, so it is checked again.
        if (!supported.contains(lang)) {
            lang = "en";
        }

        URL guideUrl = GuideWindow.class.getResource("/com/evrodex/desktop/guide/" + lang + ".html");
        // A missing bundled page leaves the call with no effect.
        if (guideUrl == null) {
            return;
        }
        base = guideUrl.toExternalForm();
        String loadUrl = base + (hash == null || hash.isEmpty() ? "" : "#" + hash);

        if (win == null) {
            win = new Stage();
            WebView web = new WebView();
            // A nav to another guide file switches the guide language; any other file:/ URL outside
            // the guide, or a jar root, closes the guide; http(s) navigations are opened in the
            // default browser and the guide is reloaded.
            web.getEngine().locationProperty().addListener((o, oldV, url) -> {
                if (url == null) {
                    return;
                }
                // Only guide pages outside the bundled resource path trigger this. Loading the
                // bundled page itself contains that path, so it cannot loop back here.
                if (url.matches(".*/guide/(en|es|fr|pt)\\.html.*") && !url.contains("/com/evrodex/desktop/guide/")) {
                    String newLang = url.replaceAll(".*/guide/(en|es|fr|pt)\\.html.*", "$1");
                    Platform.runLater(() -> show(newLang, ""));
                } else if ((url.startsWith("file:/") && !url.contains("/guide/")) || url.matches("^jar:file:.*!/$")) {
                    Platform.runLater(() -> win.close());
                } else if (url.startsWith("http")) {
                    Platform.runLater(() -> {
                        EvroDexApp.openUrl(url);
                        // Reloads the page without its hash.
                        web.getEngine().load(base);
                    });
                }
            });
            win.setScene(new Scene(web, 1100, 800));
            // The next show() builds a fresh stage and listener.
            win.setOnHidden(e -> win = null);
            EvroDexApp.applyIcons(win);
            // Later calls find the WebView here.
            win.setUserData(web);
        }
        win.setTitle(Translations.translate("How to use") + " · Worship Light");
        ((WebView) win.getUserData()).getEngine().load(loadUrl);
        win.show();
        win.toFront();
    }
}
