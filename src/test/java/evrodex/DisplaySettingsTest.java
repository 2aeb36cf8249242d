/*
 * Drives the Display Settings page and the free backgrounds gallery inside the running program and
 * checks where each edit lands: the account on the server, local storage, or the open display
 * windows. Fields are found through the Label stored under the "label" property of their VBox
 * wrapper. They are changed with choose or typeNumber. UI conditions are polled on the FX thread
 * with waitFor. Server values are read through answer, which blocks while it waits, so those
 * checks poll on the test thread with eventually. One app start and one signed-in user serve every
 * test, and nothing is reset between tests.
 */
package evrodex;

import static evrodex.FxHarness.byText;
import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.showsText;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Display Settings page (/settings) and the free backgrounds gallery (/free-backgrounds). */
class DisplaySettingsTest {

    @BeforeAll
    static void start() {
        FxHarness.startApp();
        // The true argument gives the account a paid plan, and every test here shares this user.
        FxHarness.signIn("looks@example.com", true);
    }

    @Test
    void eachChangeIsSavedToTheAccountAndRedrawsThePreview() {
        openSettings();
        choose("Font weight", "bold");
        // The chosen weight shows up in the preview font's style name, so the redraw is checked
        // before the next edit.
        waitFor(() -> previewText().getFont().getStyle().contains("Bold"));
        typeNumber("Font size (px)", "72");
        // Both keys are checked in one poll because saving is asynchronous. The typed size "72" is
        // expected back from the server as "72px".
        eventually(() -> "bold".equals(server("font_weight")) && "72px".equals(server("font_size")));
    }

    @Test
    void numberFieldsTakeAtMostFourDigitsAndOneDecimal() {
        openSettings();
        TextField logoSize = numberField("Logo size (px)");
        // The inputs break the rule in turn: five digits, two decimals, two points, letters and a
        // minus sign. The check only needs the text to differ afterwards, whatever it becomes.
        for (String refused : new String[]{"12345", "12.34", "1.2.3", "abc", "-5"}) {
            fx(() -> logoSize.setText(refused));
            assertFalse(refused.equals(fx(() -> logoSize.getText())), refused);
        }
        // Four digits with one decimal, the largest shape allowed, stays exactly as typed.
        fx(() -> logoSize.setText("1200.5"));
        assertEquals("1200.5", fx(() -> logoSize.getText()));
    }

    @Test
    void searchKeepsTheMatchingFieldsAndSaysWhenNothingMatches() {
        openSettings();
        TextField search = fx(() -> FxHarness.findAll(TextField.class, f -> "Search settings…".equals(f.getPromptText())).getFirst());
        fx(() -> search.setText("shadow"));
        // showsText matches substrings and findAll skips hidden nodes, so filtered-out fields
        // count as absent.
        assertTrue(showsText("Shadow strength"));
        assertFalse(showsText("Font weight"));
        assertFalse(showsText("No settings match your search."));
        fx(() -> search.setText("zzz"));
        byText("No settings match your search.");
        // Clearing the search brings every field back.
        fx(() -> search.setText(""));
        byText("Font weight");
    }

    @Test
    void textLogoAndTimerPlacesAreKeptOnThisComputer() {
        openSettings();
        choose("Text position", "top");
        choose("Logo position", "bottom-right");
        choose("Show timer on", "both");
        choose("Timer position on the main screen", "bottom-center");
        // These four choices go to local storage under wl-prefixed keys, not to the account.
        LocalStorage storage = LocalStorage.getInstance();
        assertEquals("top", fx(() -> storage.get("wlTextPosition")));
        assertEquals("bottom-right", fx(() -> storage.get("wlLogoPosition")));
        assertEquals("both", fx(() -> storage.get("wlTimerShowOn")));
        assertEquals("bottom-center", fx(() -> storage.get("wlTimerPosition")));
    }

    @Test
    void titleLookIsKeptLocallyAndSavedToTheAccount() {
        openSettings();
        typeNumber("Title topic size (px)", "64");
        // The local title style changes as soon as Enter is handled, before the delayed send
        // checked next.
        assertEquals(64.0, fx(() -> TitleStore.getTitleStyle().topicSize));
        // Sent after a 500 ms pause in the edits.
        eventually(() -> answer(TitleStore.TitleApi::fetchStyle).path("topicSize").asDouble() == 64);
    }

    @Test
    void theColoursAndFontsLinkScrollsToTheTitlesSection() {
        FxHarness.navigate("/titles");
        byText("Colours & fonts");
        FxHarness.click("Colours & fonts");
        // Once the settings have loaded and the sections are built, the Titles section comes near the top of the view.
        waitFor(DisplaySettingsTest::titlesSectionNearTheTop);
    }

    @Test
    void freeBackgroundIsSearchedUsedAndMarkedInUse() {
        // A local picture is stored first, so the test can show that choosing a free background
        // removes it.
        fx(() -> LocalStorage.getInstance().put("localBackgroundImage", "file:/tmp/own-picture.png"));
        FxHarness.navigate("/free-backgrounds");
        byText("Morning light");
        assertTrue(showsText("Forest green"));
        TextField search = fx(() -> FxHarness.findAll(TextField.class, f -> "Search backgrounds…".equals(f.getPromptText())).getFirst());
        fx(() -> search.setText("zzz"));
        byText("No backgrounds match your search.");
        fx(() -> search.setText("blue"));
        // "blue" must leave exactly one "Use as background" button, and the non-matching tile must
        // disappear.
        waitFor(() -> useButtons().size() == 1 && !showsText("Morning light"));

        // The flash value is kept so the test can show that using a background replaces it.
        String flashBefore = fx(() -> LocalStorage.getInstance().get("token_flash"));
        fx(() -> useButtons().getFirst().fire());
        eventually(() -> "/free_images/deep_blue.png".equals(server("background_image")));
        // inUseTile returns "" unless exactly one "In use" badge is visible.
        waitFor(() -> inUseTile().equals("Deep blue"));
        assertNull(fx(() -> LocalStorage.getInstance().get("localBackgroundImage")));
        assertNotEquals(flashBefore, fx(() -> LocalStorage.getInstance().get("token_flash")));
    }

    @Test
    void syncToDisplaysMakesOpenDisplaysFetchTheSettingsAgain() {
        FxHarness.navigate("/free-backgrounds");
        fx(() -> DisplayManager.showDisplay(DisplayWindow.DisplayMode.LYRICS));
        waitFor(() -> display() != null && display().configLoaded);
        // The colour is changed on the server only, so the open display cannot know about it until
        // the sync.
        answer(() -> ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("color", "#00ff00")));
        FxHarness.click("Sync to displays");
        waitFor(() -> "#00ff00".equals(display().getConfigString("color")));
        // The display is hidden so it does not stay open for later tests.
        fx(() -> display().getScene().getWindow().hide());
    }

    private static void openSettings() {
        FxHarness.navigate("/settings");
        // The fields appear only after the settings have loaded, so the size field marks a
        // finished page.
        waitFor(() -> !fields("Font size (px)").isEmpty());
    }

    static List<VBox> fields(String label) {
        // Only visible wrappers are returned, so a field hidden by search is left out. Two fields
        // with the same label would both match.
        return FxHarness.findAll(VBox.class, v -> v.getProperties().get("label") instanceof Label l && label.equals(l.getText()));
    }

    @SuppressWarnings("unchecked")
    static void choose(String label, String value) {
        fx(() -> {
            // The combo is the wrapper's second child. Its items are String arrays whose element 0
            // is the stored value, and orElseThrow fails when that value is not offered.
            ComboBox<String[]> combo = (ComboBox<String[]>) fields(label).getFirst().getChildren().get(1);
            combo.setValue(combo.getItems().stream().filter(o -> o[0].equals(value)).findFirst().orElseThrow());
        });
    }

    private static TextField numberField(String label) {
        // A number field sits as the first child of a StackPane, which is the wrapper's second
        // child.
        return fx(() -> (TextField) ((StackPane) fields(label).getFirst().getChildren().get(1)).getChildren().getFirst());
    }

    /** Types into a number field as a user does (focused), then presses Enter. */
    private static void typeNumber(String label, String text) {
        TextField field = numberField(label);
        // The window is focused first so the field's focus request can take effect. waitFor then
        // confirms the focus before any text goes in.
        fx(() -> field.getScene().getWindow().requestFocus());
        fx(field::requestFocus);
        waitFor(field::isFocused);
        fx(() -> {
            field.setText(text);
            // Firing an ActionEvent stands for pressing Enter in the focused field.
            field.fireEvent(new ActionEvent());
        });
    }

    /** The Titles section's top lies within the top 60 px of the settings' scroll view; call it on the FX thread. */
    static boolean titlesSectionNearTheTop() {
        List<VBox> template = fields("Title template");
        if (template.isEmpty()) return false;
        // The field's grandparent is taken as the section.
        Node section = template.getFirst().getParent().getParent();
        Node pane = section;
        while (!(pane instanceof ScrollPane)) pane = pane.getParent();
        // The offset is measured in scene coordinates. For example, a section at scene y 130 in a
        // pane at y 100 gives 30, which passes, while a section scrolled above the view gives a
        // negative value, which fails.
        double top = section.localToScene(section.getLayoutBounds()).getMinY()
                - pane.localToScene(pane.getLayoutBounds()).getMinY();
        return top >= 0 && top <= 60;
    }

    private static Text previewText() {
        return FxHarness.findAll(Text.class, t -> t.getText().startsWith("Amazing grace")).getFirst();
    }

    private static List<Button> useButtons() {
        return FxHarness.findAll(Button.class, b -> "Use as background".equals(b.getText()));
    }

    private static String inUseTile() {
        List<Label> badges = FxHarness.findAll(Label.class, l -> "In use".equals(l.getText()));
        if (badges.size() != 1) return "";
        // The badge's grandparent is the tile VBox, and its second child is the title label.
        VBox tile = (VBox) badges.getFirst().getParent().getParent();
        return ((Label) tile.getChildren().get(1)).getText();
    }

    private static AbstractDisplay display() {
        // The first showing DisplayWindow supplies the AbstractDisplay at the front of its root
        // StackPane, or null when none is open. Call it on the FX thread.
        return Window.getWindows().stream().filter(w -> w instanceof DisplayWindow && w.isShowing())
                .map(w -> (AbstractDisplay) ((StackPane) w.getScene().getRoot()).getChildren().getFirst())
                .findFirst().orElse(null);
    }

    /** The value the server holds for the signed-in account. */
    private static String server(String key) {
        // Each call fetches the settings again, so polling sees fresh server values.
        return JsonUtils.getText(answer(ApiRoutes.SettingsApi::get), key);
    }

    /** Sends the call through the program's own client and waits for its answer (test thread only). */
    static JsonNode answer(Supplier<ApiClient.ApiCall> call) {
        CompletableFuture<JsonNode> answer = new CompletableFuture<>();
        // The call is built and started on the FX thread, and its success or failure callback
        // completes the future.
        fx(() -> call.get().then(answer::complete, answer::completeExceptionally));
        try {
            return answer.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // A timeout after 10 seconds, or a failed call, becomes an IllegalStateException
            // wrapping the cause.
            throw new IllegalStateException(e);
        }
    }

    /** Polls on the test thread (for checks that wait on the server); fails after 10 seconds. */
    static void eventually(BooleanSupplier check) {
        long end = System.currentTimeMillis() + 10_000;
        while (!check.getAsBoolean()) {
            // The check runs every 100 ms, and the assertion fails on the first false result after
            // the 10-second deadline.
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            FxHarness.sleep(100);
        }
    }
}
