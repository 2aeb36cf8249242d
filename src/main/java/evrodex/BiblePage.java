package evrodex;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Bible page: looks a passage up by book, chapter and verse (or a verse range such as "16-18"),
 * lists its verses as cards and puts a clicked verse, with its reference, on the screens.
 */
public final class BiblePage implements Page {

    private final SlideController slideController = SlideController.getInstance();

    /** Page root column. */
    private final VBox bibleBox = FxUtils.createVBox(0, "wl-songs");

    private final TextField bookField = new TextField();
    private final TextField chapterField = new TextField();
    private final TextField verseField = new TextField();

    /** Either the message state or the passage heading and its verse cards. */
    private final VBox contentBox = new VBox();
    /** Scroll pane around the verse grid; recreated on every render. */
    private ScrollPane scrollPane;
    /** Verse cards in order - parallel to {@link #slides}. */
    private final List<SlideCard> verseViews = new ArrayList<>();

    /** The passage's reference, e.g. "John 3:16-18". */
    private String reference = "";
    /** One posted text per verse: the verse, then its reference on its own line. */
    private List<String> slides = new ArrayList<>();
    /** The last selected verse text. */
    private String selectedSlide = "";
    /** Shown while there are no verses: the hint, the input rule or the server's message. */
    private String message = "Type a book and a chapter, and a verse or a range such as 16-18 if you like.";

    public BiblePage() {
        bookField.getStyleClass().add("globalFont");
        FxUtils.bindPromptText(bookField, "Book, e.g. John");
        chapterField.getStyleClass().add("globalFont");
        FxUtils.bindPromptText(chapterField, "Chapter");
        chapterField.setPrefColumnCount(5);
        verseField.getStyleClass().add("globalFont");
        FxUtils.bindPromptText(verseField, "Verse(s)");
        verseField.setPrefColumnCount(7);
        // Enter in any field looks the passage up.
        bookField.setOnAction(e -> lookUp());
        chapterField.setOnAction(e -> lookUp());
        verseField.setOnAction(e -> lookUp());

        HBox searchBar = FxUtils.createHBox(6, "wl-search", Icon.bookOpen(15),
                FxUtils.growHorizontally(bookField), chapterField, verseField);
        FxUtils.growHorizontally(searchBar);
        bookField.focusedProperty().addListener((obs, was, now) -> FxUtils.toggleStyleClass(searchBar, "focused", now));

        Button lookUpButton = FxUtils.createButton("Look up", Icon.search(14), "btn", "btn-primary", "btn-sm");
        lookUpButton.setOnAction(e -> lookUp());

        HBox toolbar = FxUtils.createHBox(10, "wl-toolbar", searchBar, lookUpButton);
        bibleBox.getChildren().addAll(toolbar, FxUtils.growVertically(contentBox));
        contentBox.setFillWidth(true);

        // Claims the shared controller, as SongsPage does, so → / ← step through the verses.
        slideController.activeOwner = this;
        render();
        FxUtils.runOnFxThread(bookField::requestFocus);
    }

    @Override
    public Node getRoot() {
        return bibleBox;
    }

    @Override
    public void dispose() {
        if (slideController.activeOwner == this) slideController.activeOwner = null;
    }

    /** Keyboard navigation through the verses. */
    @Override
    public void onKeyPressed(KeyEvent event) {
        slideController.navigateList(event, this, slides, slides.indexOf(selectedSlide),
                this::selectVerse,
                index -> {
                    if (index < verseViews.size()) {
                        SlideCard.scrollIntoView(scrollPane, verseViews.get(index));
                    }
                });
    }

    /** Looks the passage up; an empty book or chapter sends nothing. */
    private void lookUp() {
        final String book = bookField.getText().trim();
        final String chapter = chapterField.getText().trim();
        if (book.isEmpty() || chapter.isEmpty()) {
            showMessage("Type a book and a chapter.");
            return;
        }
        ApiRoutes.BibleApi.passage(book, chapter, verseField.getText().trim()).onResultOrError(passage -> {
            // {"reference":"John 3:16-18","book":"John","chapter":3,"verses":[{"verse":16,"text":"…"}, …]}
            reference = JsonUtils.getText(passage, "reference");
            final String prefix = JsonUtils.getText(passage, "book") + " " + passage.path("chapter").asInt() + ":";
            slides = new ArrayList<>();
            for (JsonNode verse : passage.path("verses")) {
                slides.add(JsonUtils.getText(verse, "text") + "\n" + prefix + verse.path("verse").asInt());
            }
            selectedSlide = "";
            render();
        }, error -> showMessage(ApiClient.errorMessage(error)));
    }

    private void showMessage(String text) {
        message = text;
        slides = new ArrayList<>();
        render();
    }

    /** Marks a verse as selected and puts it on the screens. */
    private void selectVerse(String slide) {
        selectedSlide = slide;
        slideController.postText(slide);
        for (int i = 0; i < verseViews.size(); i++) {
            verseViews.get(i).setOpened(slides.get(i).equals(slide));
        }
    }

    /** Rebuilds the content: the message, or the heading and the verse cards. */
    private void render() {
        contentBox.getChildren().clear();
        verseViews.clear();

        if (slides.isEmpty()) {
            contentBox.getChildren().add(FxUtils.growVertically(Widgets.emptyState(Icon.bookOpen(24), null, message)));
            return;
        }

        final Label titleLabel = FxUtils.createLabel(reference, "wl-songs-heading-title");
        final Label metaText = FxUtils.createLabel(
                Translations.translate(slides.size() + " " + (slides.size() == 1 ? "verse" : "verses")),
                "wl-songs-heading-meta");
        final Label keyHint = FxUtils.createBoundLabel("· Click a verse, or use ← → / Page Up · Page Down",
                "wl-songs-hint");
        final VBox headingText = FxUtils.createVBox(0, null, titleLabel, FxUtils.createHBox(4, null, metaText, keyHint));
        final HBox heading = FxUtils.createHBox(14, "wl-songs-heading", FxUtils.growHorizontally(headingText));

        for (int i = 0; i < slides.size(); i++) {
            final String slide = slides.get(i);
            // The badge is the verse's reference, the last line of its slide.
            final int split = slide.lastIndexOf('\n');
            final SlideCard card = new SlideCard(slide.substring(split + 1), slide.substring(0, split), true, "#fff", null);
            card.setOpened(selectedSlide.equals(slide));
            card.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.PRIMARY) selectVerse(slide);
            });
            verseViews.add(card);
        }
        final StackPane versesPane = new StackPane(SlideCard.grid(verseViews));
        versesPane.getStyleClass().add("wl-songs-slides");
        scrollPane = FxUtils.createScrollPane(versesPane);

        contentBox.getChildren().addAll(heading, FxUtils.growVertically(scrollPane));
    }
}
