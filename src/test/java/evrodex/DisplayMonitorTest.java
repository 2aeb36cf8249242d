/*
 * Tests the monitor column on the home pages: its preview of the text on screen, its quick-action
 * buttons and the text-formatting footer. The app starts once, signed in on /songs, and every test
 * shares that column and the stub's settings, so one test's saved values are seen by the next
 * unless it puts them back. Server settings are read with the blocking answer helper and saves are
 * awaited with eventually, both from DisplaySettingsTest. Buttons are found by style class plus
 * the caption in their graphic or their tooltip, since a new button has no skin to read text from.
 */
package evrodex;

import static evrodex.DisplaySettingsTest.answer;
import static evrodex.DisplaySettingsTest.eventually;
import static evrodex.FxHarness.byText;
import static evrodex.FxHarness.fx;
import static evrodex.FxHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Locale;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BackendStub;

/** The monitor column on the home pages: live preview, quick actions and the text-formatting footer. */
class DisplayMonitorTest {

    @BeforeAll
    static void start() {
        FxHarness.startApp();
        FxHarness.signIn("monitor@example.com", true);
        FxHarness.navigate("/songs");
        // The empty-preview message shows the column is built before any test runs.
        byText("Nothing on screen");
    }

    @Test
    void previewShowsTheTextOnScreenAndClearTextRemovesIt() {
        // Posting text both shows it in the preview and stores it under displayText.
        fx(() -> SlideController.getInstance().postText("Amazing grace"));
        byText("Amazing grace");
        assertEquals("Amazing grace", fx(() -> LocalStorage.getInstance().get("displayText")));
        // References that name no character stay as written.
        fx(() -> SlideController.getInstance().postText("Grace &#1a; &#1114112;"));
        // 1a is not a decimal number, and 1114112 is one past the last Unicode code point,
        // 1114111.
        byText("Grace &#1a; &#1114112;");
        // Clearing removes the stored text and returns the preview to its empty message.
        fx(() -> action("Clear Text").fire());
        byText("Nothing on screen");
        assertNull(fx(() -> LocalStorage.getInstance().get("displayText")));
    }

    @Test
    void pauseAndResumeSaveTheBreakerAndAFailedSaveShowsTheModal() throws Exception {
        // A live-video layout (3) goes back to the lyrics layout when paused.
        answer(() -> ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("display_type", 3)));
        // Publishing on the flash channel makes the monitor refetch the saved layout; the ■ glyph
        // then marks the live layout.
        fx(() -> SlideController.getInstance().flashChannel.publish(null));
        waitFor(() -> !FxHarness.findAll(Label.class, l -> "■".equals(l.getText())).isEmpty());
        fx(() -> LocalStorage.getInstance().put("displayText", "Amazing grace"));
        // Kept so the test can check the pause changes the flash token.
        String flash = fx(() -> LocalStorage.getInstance().get("token_flash"));

        fx(() -> action("Pause Presentation").fire());
        // A pause saves breaker_active 1 and display_type 1 together, clears the stored text and
        // changes the flash token.
        eventually(() -> server().path("breaker_active").asInt() == 1 && server().path("display_type").asInt() == 1);
        byText("Paused");
        waitFor(() -> LocalStorage.getInstance().get("displayText") == null);
        assertNotEquals(flash, fx(() -> LocalStorage.getInstance().get("token_flash")));

        fx(() -> action("Resume Presentation").fire());
        // Resume only needs breaker_active back at 0.
        eventually(() -> server().path("breaker_active").asInt() == 0);
        byText("Live");

        BackendStub backend = FxHarness.backend;
        // With the stub stopped the save fails, and the failure modal must appear and be dismissed
        // with OK.
        backend.stop();
        try {
            fx(() -> action("Pause Presentation").fire());
            byText("Failed to save settings. Please try again later.");
            FxHarness.click("OK");
        } finally {
            // A new stub is started on the old port and the user signed in again even if the lines
            // above fail, so later tests in the class still find a server.
            FxHarness.backend = BackendStub.start(backend.port());
            FxHarness.signIn("monitor@example.com", true);
        }
        fx(() -> SlideController.getInstance().flashChannel.publish(null));
        // Waits until the column offers a pause again after the refetch.
        waitFor(() -> !actions("Pause Presentation").isEmpty());
    }

    @Test
    void transparentIsKeptOnThisComputer() {
        fx(() -> action("Transparent").fire());
        // Transparent is only stored on this computer as "1", and the second press removes it, so
        // nothing reaches the server.
        assertEquals("1", fx(() -> LocalStorage.getInstance().get("wlTransparentBackground")));
        fx(() -> action("Transparent").fire());
        assertNull(fx(() -> LocalStorage.getInstance().get("wlTransparentBackground")));
    }

    @Test
    void announcementToggleSavesTheScrollBand() {
        int before = server().path("show_scroll_text").asInt();
        fx(() -> action("Announcement").fire());
        // 1 - before flips between 0 and 1: starting at 0 the first press must save 1, the second
        // 0 again.
        eventually(() -> server().path("show_scroll_text").asInt() == 1 - before);
        fx(() -> action("Announcement").fire());
        eventually(() -> server().path("show_scroll_text").asInt() == before);
    }

    @Test
    void translucentBandKeepsItsColourUnderADecimalComma() {
        Locale locale = Locale.getDefault();
        // German formatting writes decimals with a comma, which the band colour must survive.
        Locale.setDefault(Locale.GERMANY);
        try {
            answer(() -> ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("show_scroll_text", 1, "scroll_text_background_color", "#ff000080")));
            fx(() -> SlideController.getInstance().flashChannel.publish(null));
            // #ff000080 has alpha 0x80, 128 of 255 or about 0.50, so an opacity above 0.4 shows
            // the alpha was kept.
            waitFor(() -> !FxHarness.findAll(MarqueePane.class, m -> m.getBackground() != null
                    && m.getBackground().getFills().getFirst().getFill() instanceof Color c && c.getOpacity() > 0.4).isEmpty());
        } finally {
            Locale.setDefault(locale);
            // Puts back an opaque band that is switched off, so later tests see the band as
            // before.
            answer(() -> ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("show_scroll_text", 0, "scroll_text_background_color", "#ff0000")));
            fx(() -> SlideController.getInstance().flashChannel.publish(null));
        }
    }

    @Test
    void quickFormattingSavesEveryControl() {
        // The size field is filled from the settings, so a non-empty field means the footer has
        // loaded.
        waitFor(() -> !sizeField().getText().isEmpty());
        fx(() -> tool("Bold").fire());
        fx(() -> tool("Italic").fire());
        fx(() -> tool("Align right").fire());
        fx(() -> {
            ColorPicker color = FxHarness.findAll(ColorPicker.class, p -> p.getStyleClass().contains("wl-qt-color")).getFirst();
            color.setValue(Color.web("#ff8000"));
            // An ActionEvent is fired after setting the value, as a user's pick would.
            color.fireEvent(new ActionEvent());
        });
        fx(() -> font().setValue("Georgia"));
        // All five controls must reach the server; the check repeats until the saves have landed.
        eventually(() -> {
            JsonNode s = server();
            return "bold".equals(s.path("font_weight").asText()) && "italic".equals(s.path("font_style").asText())
                    && "right".equals(s.path("text_align").asText()) && "#ff8000".equals(s.path("color").asText())
                    && "Georgia".equals(s.path("font").asText());
        });
    }

    @Test
    void fontSizeStepsByTwoWithin8To400AndIsSavedAfterThePause() {
        waitFor(() -> !sizeField().getText().isEmpty());
        fx(() -> sizeField().setText("1234"));
        // The field keeps at most three digits, so four typed digits are not kept as typed.
        assertNotEquals("1234", fx(() -> sizeField().getText()), "three digits at most");
        fx(() -> {
            sizeField().setText("399");
            tool("Bigger text").fire();
            tool("Bigger text").fire();
        });
        // 399 plus 2 is 401, above the 400 limit, so it stays at 400 and the second press changes
        // nothing.
        assertEquals("400", fx(() -> sizeField().getText()));
        // Saved with a px suffix, and only after a pause, hence eventually.
        eventually(() -> "400px".equals(server().path("font_size").asText()));
        fx(() -> {
            sizeField().setText("9");
            tool("Smaller text").fire();
            tool("Smaller text").fire();
        });
        // 9 minus 2 is 7, below 8, so the size stops at 8.
        assertEquals("8", fx(() -> sizeField().getText()));
        eventually(() -> "8px".equals(server().path("font_size").asText()));
        // Under 8 is not saved.
        fx(() -> {
            sizeField().setText("5");
            sizeField().fireEvent(new ActionEvent());
        });
        FxHarness.sleep(600);
        // After 600 ms the server still holds 8px, so the 5 entered was not saved.
        assertEquals("8px", server().path("font_size").asText());
    }

    private static JsonNode server() {
        // Blocks until the settings request answers.
        return answer(ApiRoutes.SettingsApi::get);
    }

    /** A quick-action button of the monitor, found by its caption (in its graphic: a new button has no skin yet). */
    private static Button action(String caption) {
        // getFirst throws when no button has the caption, which fails the test at once.
        return actions(caption).getFirst();
    }

    private static List<Button> actions(String caption) {
        // Returns every match so a caller can also wait for a caption to appear, as the pause test
        // does.
        return FxHarness.findAll(Button.class, b -> b.getStyleClass().contains("monitor-action-btn")
                && b.getGraphic() != null && b.getGraphic().lookupAll(".monitor-action-label").stream().anyMatch(l -> caption.equals(((Label) l).getText())));
    }

    /** A footer button, found by its tooltip. */
    private static Button tool(String tip) {
        // Footer buttons are told apart only by their tooltip text.
        return FxHarness.findAll(Button.class, b -> b.getStyleClass().contains("wl-qt-btn")
                && b.getTooltip() != null && tip.equals(b.getTooltip().getText())).getFirst();
    }

    private static TextField sizeField() {
        return FxHarness.findAll(TextField.class, f -> f.getStyleClass().contains("wl-qt-size")).getFirst();
    }

    /**
     * findAll with the raw ComboBox class gives raw ComboBox values, hence the unchecked cast to
     * ComboBox<String>.
     */
    @SuppressWarnings("unchecked")
    private static ComboBox<String> font() {
        return FxHarness.findAll(ComboBox.class, c -> c.getStyleClass().contains("wl-qt-font")).getFirst();
    }
}
