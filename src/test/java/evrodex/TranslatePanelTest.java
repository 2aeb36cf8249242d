/*
 * Points the program's translation URL at a local test server, signs in, and tests the
 * /translations page and the song search's microphone button. The two language pickers are found
 * by style class and set by display name, and status labels and stored options are read back
 * through fx. One test reaches private fields by reflection to give the page's recogniser a
 * finished sentence directly.
 */
package evrodex;

import static evrodex.FxHarness.findAll;
import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.showsText;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.text.Text;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.TranslateStub;

/** The Translations page against the translation server stand-in, on a machine with no microphone. */
class TranslatePanelTest {

    @BeforeAll
    static void start() throws Exception {
        // The property is set ahead of startApp, before any page is shown.
        System.setProperty("wl.translate.url", TranslateStub.start(0).url());
        FxHarness.startApp();
        FxHarness.signIn("translate@example.com", true);
    }

    private static void openPage() {
        FxHarness.navigate("/translations");
        // The page counts as ready once both language pickers are in the tree.
        waitFor(() -> pickers().size() == 2);
    }

    @SuppressWarnings("unchecked")
    private static List<ComboBox<TranslatePanel.Language>> pickers() {
        // findAll returns raw ComboBox objects, which are cast to the typed picker; the annotation
        // above silences that unchecked cast.
        return findAll(ComboBox.class, c -> c.getStyleClass().contains("wl-tr-select")).stream()
                .map(c -> (ComboBox<TranslatePanel.Language>) c).toList();
    }

    /** Picks "Speaking in" and "Show on screen in" by the names the pickers show. */
    private static void pick(String from, String to) {
        fx(() -> {
            // Index 0 is the "Speaking in" picker and index 1 the target picker, in tree order.
            pickers().get(0).setValue(language(from));
            pickers().get(1).setValue(language(to));
        });
    }

    private static TranslatePanel.Language language(String name) {
        // Throws if no entry in LANGUAGES has this exact name.
        return TranslatePanel.LANGUAGES.stream().filter(l -> l.name().equals(name)).findFirst().orElseThrow();
    }

    private static String labelText(String styleClass) {
        return fx(() -> findAll(Label.class, l -> l.getStyleClass().contains(styleClass)).getFirst().getText());
    }

    private static Button toggle() {
        return findAll(Button.class, b -> b.getStyleClass().contains("wl-tr-toggle")).getFirst();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void pairIsCheckedAgainstTheServerAndSaved() {
        openPage();
        pick("English", "Spanish");
        // The server's answer on the pair may come later, so the test waits for the Ready status
        // before reading the saved options.
        waitFor(() -> labelText("wl-tr-pair-status").startsWith("Ready."));
        // The saved options keep the target as a code: Spanish is stored as es.
        assertEquals("es", fx(() -> JsonUtils.getText(JsonUtils.storedJson("wlTranslateOptions"), "to")));

        pick("Spanish", "Spanish");
        // The same language on both sides is refused at once, so no wait is needed here.
        assertEquals("Pick two different languages.", labelText("wl-tr-pair-status"));

        // The stand-in lists Spanish and French as English's only targets.
        pick("English", "German");
        waitFor(() -> labelText("wl-tr-pair-status").equals("Chrome can't translate English → German. Pick another pair."));
    }

    @Test
    void finishedSentenceIsTranslatedOntoTheScreens() {
        // Visiting /lyrics first opens the display window that the final checks search.
        FxHarness.navigate("/lyrics");
        openPage();
        pick("English", "Spanish");
        // Ticks the first option box on the page before listening starts.
        fx(() -> findAll(CheckBox.class, c -> c.getStyleClass().contains("wl-tr-check")).getFirst().setSelected(true));

        fx(() -> {
            toggle().fire();
            // Queued behind the page's own start of the recogniser, so ahead of anything the
            // recogniser's thread reports: the sentence arrives while the page listens.
            Platform.runLater(() -> {
                try {
                    // The router's currentPage holds an object whose own currentPage is the
                    // translate page. Its recognizer's onResult gets the sentence with true as the
                    // second argument, as for a finished sentence.
                    Object page = field(field(PageRouter.getInstance(), "currentPage"), "currentPage");
                    ((SpeechRecognizer) field(page, "recognizer")).onResult.accept("Welcome friends, we sing together", true);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        });

        waitFor(() -> showsText("Bienvenidos amigos, nosotros cantamos juntos"));
        // The stored displayText is the translation, a line break, then the original in a smaller,
        // faded span.
        assertEquals("Bienvenidos amigos, nosotros cantamos juntos<br/><span style=\"font-size: 0.6em; opacity: 0.75\">"
                + "Welcome friends, we sing together</span>", fx(() -> LocalStorage.getInstance().get("displayText")));
        // The checks require that both the translation and the original appear as Text nodes on
        // the display window.
        waitFor(() -> !findAll(Text.class, t -> t.getText().contains("Bienvenidos amigos")
                && t.getScene().getWindow() instanceof DisplayWindow).isEmpty());
        assertFalse(fx(() -> findAll(Text.class, t -> t.getText().contains("Welcome friends")
                && t.getScene().getWindow() instanceof DisplayWindow).isEmpty()));
    }

    @Test
    void startListeningWithoutMicrophoneSaysSo() {
        openPage();
        pick("English", "Spanish");
        fx(() -> toggle().fire());
        // With no microphone the page reports it and then shows "Start listening" on an enabled
        // toggle again.
        waitFor(() -> labelText("wl-tr-state").equals("No microphone was found."));
        waitFor(() -> showsText("Start listening") && !toggle().isDisabled());
    }

    @Test
    void voiceSearchWithoutMicrophoneSaysSo() {
        FxHarness.navigate("/songs");
        // The mic button appears only after the songs page has loaded, so the test waits for it
        // before firing.
        waitFor(() -> !findAll(Button.class, b -> b.getStyleClass().contains("wl-songs-mic")).isEmpty());
        fx(() -> findAll(Button.class, b -> b.getStyleClass().contains("wl-songs-mic")).getFirst().fire());
        waitFor(() -> showsText("Could not hear that clearly. Please try again."));
        // Closing the dialog keeps it from covering later tests.
        FxHarness.click("OK");
    }
}
