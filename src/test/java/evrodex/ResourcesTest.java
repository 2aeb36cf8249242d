/*
 * Checks that bundled resources load as the running app uses them: the main window's stylesheet,
 * icons and logo, the Spanish sidebar, the guide pages in a WebView, and a translation for each
 * literal the sources pass to the translating calls. The last test reads the Java sources under
 * src/main/java/evrodex by relative path and scans them with a regular expression, so it must run
 * from the project root. Tests that change the language set it back to English, because the app
 * and Translations are shared by all tests.
 */
package evrodex;

import static evrodex.FxHarness.byText;
import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Worker;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The bundled stylesheet, images, translations and guide pages, as the program loads them. */
class ResourcesTest {

    @BeforeAll
    static void start() {
        // Only starts the app; the tests that need a user sign in themselves.
        FxHarness.startApp();
    }

    @Test
    void mainWindowStartsWithItsStylesheetIconsAndLogo() {
        Stage stage = EvroDexApp.getPrimaryStage();
        // The first stylesheet of the main scene must be wl.css.
        assertTrue(fx(() -> stage.getScene().getStylesheets().getFirst()).endsWith("/com/evrodex/desktop/css/wl.css"));
        // There must be two icons, 192 and 512 pixels wide, in that order.
        assertEquals(List.of(192.0, 512.0), fx(() -> stage.getIcons().stream().map(Image::getWidth).toList()));

        FxHarness.navigate("/login");
        // Waits for the logo view on the login page, then checks that its image has loaded with a
        // width above zero.
        waitFor(() -> !FxHarness.findAll(ImageView.class, ResourcesTest::isLogo).isEmpty());
        assertTrue(fx(() -> FxHarness.findAll(ImageView.class, ResourcesTest::isLogo).getFirst().getImage().getWidth() > 0));
    }

    @Test
    void choosingEspanolInTheNavBarTurnsTheSidebarSpanish() {
        FxHarness.signIn("lang@example.com", true);
        FxHarness.navigate("/songs");
        byText("Manage Songs");

        clickBox("wl-lang-toggle");
        byText("Español");
        // The click goes to the option row, which is the label's parent, not to the label.
        fx(() -> FxHarness.findAll(Label.class, l -> "Español".equals(l.getText())
                && l.getParent().getStyleClass().contains("wl-lang-option")).getFirst().getParent().fireEvent(click()));

        byText("Gestionar canciones");
        // Choosing Spanish saves "es" under wlLanguage, and setLanguage("en") below resets the
        // language for the other tests.
        assertEquals("es", fx(() -> LocalStorage.getInstance().get("wlLanguage")));
        fx(() -> Translations.setLanguage("en"));
    }

    @Test
    void guideOpensTheRequestedLanguageAndItsLinksSwitchLanguage() {
        // Opens the guide in French.
        fx(() -> GuideWindow.show("fr", null));
        // Waits until the WebEngine has succeeded and its location ends in the French page.
        waitFor(() -> loaded(guide(), "/guide/fr.html"));
        assertEquals("Mode d'emploi du présentateur", fx(() -> guide().getTitle()));

        // Clicks the Portuguese link inside the page; its href /guide/pt.html ends up loaded from
        // the /com/evrodex/desktop/guide/ resource path.
        fx(() -> guide().executeScript("document.querySelector('a[href=\"/guide/pt.html\"]').click()"));
        waitFor(() -> loaded(guide(), "/com/evrodex/desktop/guide/pt.html"));
        assertEquals("Como usar o apresentador", fx(() -> guide().getTitle()));
    }

    @Test
    void everyLiteralTextTheCodeTranslatesHasItsSpanishFrenchAndPortugueseEntry() throws Exception {
        // A literal passed whole to the translating calls, e.g. createButton("Save changes", …) or
        // installTooltip(button, "Clear search").
        Pattern call = Pattern.compile("(?:(?:translate|bindText|createBoundLabel|createTranslatedLabel"
                + "|createUpperCaseLabel|createButton|showTranslatedText)\\(\\s*|(?:installTooltip|bindPromptText)"
                + "\\(\\w+,\\s*|createGraphicButton\\([^;]*?\\),\\s*)\"((?:[^\"\\\\]|\\\\.)+)\"\\s*[,)]");
        Set<String> texts = new TreeSet<>();
        // Only files directly in that folder are read, not its subfolders.
        for (Path file : Files.list(Path.of("src/main/java/evrodex")).toList()) {
            Matcher m = call.matcher(Files.readString(file));
            while (m.find()) {
                texts.add(Pattern.compile("\\\\u(\\p{XDigit}{4})").matcher(m.group(1))
                        .replaceAll(u -> String.valueOf((char) Integer.parseInt(u.group(1), 16))).translateEscapes());
            }
        }
        // es, fr and pt are made current in turn, each text without an entry is listed as
        // "language: text", and English is set back afterwards.
        List<String> missing = fx(() -> {
            List<String> out = new ArrayList<>();
            for (String language : List.of("es", "fr", "pt")) {
                Translations.setLanguage(language);
                texts.stream().filter(text -> Translations.lookupTranslation(text) == null)
                        .forEach(text -> out.add(language + ": " + text));
            }
            Translations.setLanguage("en");
            return out;
        });
        // An empty list means every literal has all three entries.
        assertEquals(List.of(), missing);
    }

    private static boolean isLogo(ImageView view) {
        // A logo is recognised by its image URL ending in /images/logo.png.
        return view.getImage() != null && view.getImage().getUrl().endsWith("/images/logo.png");
    }

    private static void clickBox(String styleClass) {
        fx(() -> FxHarness.findAll(HBox.class, box -> box.getStyleClass().contains(styleClass)).getFirst()
                .fireEvent(click()));
    }

    private static MouseEvent click() {
        // A synthesized primary-button click at (0,0), with stillSincePress false.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null);
    }

    /** The engine of the open guide window. */
    private static WebEngine guide() {
        // The guide window is the one whose user data is a WebView; orElseThrow fails when no such
        // window is open.
        return Window.getWindows().stream()
                .filter(w -> w.getUserData() instanceof WebView)
                .map(w -> ((WebView) w.getUserData()).getEngine())
                .findFirst().orElseThrow();
    }

    private static boolean loaded(WebEngine engine, String page) {
        // True only once loading has succeeded and the location ends with the given path.
        return engine.getLoadWorker().getState() == Worker.State.SUCCEEDED && engine.getLocation().endsWith(page);
    }
}
