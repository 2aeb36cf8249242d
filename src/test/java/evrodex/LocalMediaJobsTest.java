/*
 * Drives the running app through FxHarness to check the local media library end to end: pictures
 * and videos chosen from folders, PowerPoint decks, logos, and the move of an old base64 logo.
 * Fixtures are written into the shared temp folder by picture and folder, and the folder a page
 * lists is set with LocalMediaRegistry.setPath. The page is then reached with FxHarness.navigate
 * and clicked through clickTile or FxHarness.click. Results are read back from LocalStorage keys
 * and from LocalMediaRegistry, whose references resolved turns into URLs. All tests share one
 * signed-in app, one store and one temp folder, and each test uses its own file and folder names
 * in it.
 */
package evrodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;

/** The local media library jobs: custom picture, pause picture, video, PowerPoint, logos, migration. */
class LocalMediaJobsTest {
    @TempDir
    static Path files;

    /**
     * The app's settings store, read and written by every test; values one test leaves behind are
     * seen by the tests after it.
     */
    private static LocalStorage store;

    @BeforeAll
    static void start() throws Exception {
        // The app runs before the store is touched, and the data URL is stored before sign-in and
        // any navigation, so the home view that later moves it still finds it in its old form.
        FxHarness.startApp();
        store = LocalStorage.getInstance();
        // An old base64 logo from before the library existed, moved when the home view is built.
        byte[] png = Files.readAllBytes(picture("old.png", Color.RED, "png"));
        // The key gets a data: URL, which is the PNG bytes base64-encoded behind an image/png
        // prefix.
        FxHarness.fx(() -> store.put("localLogo", "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png)));
        FxHarness.signIn("media@example.com", true);
    }

    /**
     * Writes a 64×36 picture filled with one colour into the temp folder's root in the given
     * ImageIO format and returns its path; calling it again with the same name overwrites the
     * file.
     */
    private static Path picture(String name, Color color, String format) throws Exception {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 36);
        g.dispose();
        Path file = files.resolve(name);
        ImageIO.write(image, format, file.toFile());
        return file;
    }

    /**
     * createDirectories returns the folder even when it already exists, so calling it twice with
     * one name does not fail.
     */
    private static Path folder(String name) throws Exception {
        return Files.createDirectories(files.resolve(name));
    }

    /** Clicks the n-th gallery tile of the page, as a user does. */
    private static void clickTile(String styleClass, int n) {
        // Waits until more than n tiles exist, because get(n) below needs index n; for example, n
        // = 1 needs at least two tiles.
        FxHarness.waitFor(() -> FxHarness.findAll(Node.class, x -> x.getStyleClass().contains(styleClass)).size() > n);
        FxHarness.fx(() -> {
            Node tile = FxHarness.findAll(Node.class, x -> x.getStyleClass().contains(styleClass)).get(n);
            // The click is fired at the tile itself with (0,0) coordinates, so layout and hit
            // testing play no part; the booleans set primary button down, synthesized and
            // stillSincePress to true.
            Event.fireEvent(tile, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                    false, false, false, false, true, false, false, true, false, true, null));
        });
    }

    /**
     * Blocks on the future from resolveUrl; a null result means the reference no longer points at
     * anything stored, and plain values come back unchanged, as the last test checks.
     */
    private static String resolved(String reference) throws Exception {
        return LocalMediaRegistry.resolveUrl(reference).get();
    }

    @Test
    void oldDataLogoIsMovedIntoTheLibraryAtHomeStart() {
        // Navigating builds the home view, and the wait ends once localLogo holds a library
        // reference in place of the data URL.
        FxHarness.navigate("/songs");
        FxHarness.waitFor(() -> LocalMediaRegistry.isLocalMedia(store.get("localLogo")));
        // The moved logo's id is written under wlLocalLogoId, and the library must hold an entry
        // with that id.
        assertNotNull(LocalMediaRegistry.find(store.get("wlLocalLogoId")));
    }

    @Test
    void customPictureIsStoredShownAndStopped() throws Exception {
        Path pics = folder("pics");
        // picture always writes into the temp folder's root, so each file is moved into pics; the
        // test expects tile 1 to be b-sunrise.jpg, which means the tiles list the ocean picture
        // first.
        picture("a-ocean.jpg", Color.BLUE, "jpg");
        Files.move(files.resolve("a-ocean.jpg"), pics.resolve("a-ocean.jpg"));
        Files.move(picture("b-sunrise.jpg", Color.ORANGE, "jpg"), pics.resolve("b-sunrise.jpg"));
        // The custom pictures page lists the folder kept in the "folder" slot.
        LocalMediaRegistry.setPath("folder", pics);
        FxHarness.navigate("/custom-images");
        clickTile("wl-ci-thumb", 1);
        // Choosing the tile stores the picture in the library, so the key ends up holding a
        // library reference and not the folder path.
        FxHarness.waitFor(() -> LocalMediaRegistry.isLocalMedia(store.get("localBackgroundImage")));
        String reference = store.get("localBackgroundImage");
        assertEquals("b-sunrise.jpg", store.get("wlCustomBackgroundName"));
        // The reference resolves to a file: URL that names a regular file on disk.
        assertTrue(Files.isRegularFile(Path.of(URI.create(resolved(reference)))));

        // Stopping removes the key, and the library then drops the picture, so the same reference
        // resolves to null.
        FxHarness.click("Stop using it");
        FxHarness.waitFor(() -> store.get("localBackgroundImage") == null);
        assertNull(resolved(reference), "the stored picture is dropped once nothing refers to it");
    }

    @Test
    void pausePictureIsStoredAsALoadableUrl() throws Exception {
        // Unlike the custom picture, the pause picture is kept as a file: URL that ImageIO can
        // load directly, not as a library reference.
        Path pics = folder("pause");
        Files.move(picture("calm.png", Color.GREEN, "png"), pics.resolve("calm.png"));
        LocalMediaRegistry.setPath("pauseFolder", pics);
        FxHarness.navigate("/pause-background");
        clickTile("wl-ci-thumb", 0);
        FxHarness.waitFor(() -> store.get("localPauseBackgroundImage") != null);
        String url = store.get("localPauseBackgroundImage");
        assertTrue(url.startsWith("file:"));
        assertNotNull(ImageIO.read(URI.create(url).toURL()));
    }

    @Test
    void videoBecomesTheCurrentVideoUntilStopped() throws Exception {
        Path videos = folder("videos");
        // Only the first eight bytes of an MP4 header (a box size of 24 and "ftyp"); the test
        // compares the stored file byte for byte and does not play it.
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Files.write(videos.resolve("clip.mp4"), clip);
        LocalMediaRegistry.setPath("videoFolder", videos);
        FxHarness.navigate("/custom-videos");
        clickTile("wl-ci-thumb", 0);
        FxHarness.waitFor(() -> store.get("localBackgroundVideo") != null);
        LocalMediaRegistry.LocalMediaEntry video = LocalMediaRegistry.currentVideo();
        // The store holds the wl-local-video: prefix followed by the id of the entry that
        // currentVideo returns, so the two must agree.
        assertEquals("wl-local-video:" + video.id(), store.get("localBackgroundVideo"));
        assertEquals("clip.mp4", video.name());
        // The entry's file must hold exactly the clip's eight bytes.
        assertTrue(java.util.Arrays.equals(clip, Files.readAllBytes(video.file())));

        // Stopping the video clears both the store key and currentVideo.
        FxHarness.click("Stop using it");
        FxHarness.waitFor(() -> store.get("localBackgroundVideo") == null);
        assertNull(LocalMediaRegistry.currentVideo());
    }

    @Test
    void videoTilesShowTheirLength() throws Exception {
        Path videos = folder("clips");
        // Needs ffmpeg on the PATH; it writes a blue H.264 clip at 320×180 and 25 fps that lasts 3
        // seconds, which the tile should label 0:03.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "color=c=blue:size=320x180:rate=25", "-t", "3", "-c:v", "libx264",
                "-pix_fmt", "yuv420p", videos.resolve("three.mp4").toString()).inheritIO().start();
        // Exit code 0 means the clip was written before the page lists the folder.
        assertEquals(0, ffmpeg.waitFor());
        LocalMediaRegistry.setPath("videoFolder", videos);
        FxHarness.navigate("/custom-videos");
        // The tile's length label, 3 seconds written as minutes:seconds.
        FxHarness.byText("0:03");
        // A redraw (here a search) releases the previews it replaces.
        MediaPlayer preview = FxHarness.fx(() -> (MediaPlayer) FxHarness.findAll(Node.class,
                n -> n.getUserData() instanceof MediaPlayer).getFirst().getUserData());
        // Typing in the search field redraws the tiles, and the preview player taken before the
        // redraw must then reach DISPOSED.
        FxHarness.fx(() -> FxHarness.findAll(TextField.class, f -> "Search videos…".equals(f.getPromptText()))
                .getFirst().setText("three"));
        FxHarness.waitFor(() -> preview.getStatus() == MediaPlayer.Status.DISPOSED);
    }

    @Test
    void powerPointDeckOpensAndStepsToTheSecondSlide() throws Exception {
        Path deck = files.resolve("service.pptx");
        // Builds a two-slide deck with Apache POI, "Welcome" on slide 0 and "Offering" on slide 1;
        // try-with-resources closes both the show and the stream before the page reads the file.
        try (XMLSlideShow show = new XMLSlideShow(); OutputStream out = Files.newOutputStream(deck)) {
            show.createSlide().createTextBox().setText("Welcome");
            show.createSlide().createTextBox().setText("Offering");
            show.write(out);
        }
        LocalMediaRegistry.setPath("pptxFile", deck);
        FxHarness.navigate("/custom-powerpoints");
        // Clicking tile 1 selects the second slide.
        clickTile("wl-ppt-thumb", 1);
        FxHarness.waitFor(() -> store.get("wlPptSlide") != null);
        // wlPptSlide holds JSON: index is zero-based, so 1 with a count of 2 is the last slide,
        // and deck is the id of the registry's current entry.
        var slide = JsonUtils.storedJson("wlPptSlide");
        assertEquals(1, slide.path("index").asInt());
        assertEquals(2, slide.path("count").asInt());
        assertEquals(LocalMediaRegistry.getCurrent().id(), slide.path("deck").asText());
        // Presentation.openById must find the deck by that same id.
        assertNotNull(Presentation.openById(slide.path("deck").asText()).get(), "the screens can open the deck");
    }

    @Test
    void logoIsAddedSwitchedAndDeleted() throws Exception {
        FxHarness.navigate("/logo");
        // Waits until the shown page is the logo page, because addLogo casts findPage's result to
        // LogoSettingsPage.
        FxHarness.waitFor(() -> findPage() instanceof LogoSettingsPage);
        // The file chooser is the host's own dialog; the chosen file goes in where the chooser hands it on.
        addLogo(picture("church.png", Color.WHITE, "png"));
        // The new logo is told apart from the first library entry by its id.
        FxHarness.waitFor(() -> store.get("wlLocalLogoId") != null && !store.get("wlLocalLogoId").equals(firstLogoId()));
        String added = store.get("wlLocalLogoId");
        // localLogo holds the URL that the registry builds for the new id.
        assertEquals(LocalMediaRegistry.urlFor(added), store.get("localLogo"));

        // Switch back to the first logo, then delete the added one.
        FxHarness.fx(() -> FxHarness.findAll(javafx.scene.control.Button.class, b -> "Use as logo".equals(b.getText())).getFirst().fire());
        FxHarness.waitFor(() -> firstLogoId().equals(store.get("wlLocalLogoId")));
        // Fires the last icon button of the logo list, and then confirms with Delete.
        FxHarness.fx(() -> FxHarness.findAll(javafx.scene.control.Button.class, b -> b.getStyleClass().contains("wl-logo-icon-btn")).getLast().fire());
        FxHarness.click("Delete");
        FxHarness.waitFor(() -> LocalMediaRegistry.find(added) == null);
        assertEquals(firstLogoId(), store.get("wlLocalLogoId"), "deleting another logo keeps the one in use");
        // Once the logo is deleted, its URL resolves to null.
        assertNull(resolved(LocalMediaRegistry.urlFor(added)));
    }

    @Test
    void unreadableLogoShowsTheMessageAlone() throws Exception {
        FxHarness.navigate("/logo");
        FxHarness.waitFor(() -> findPage() instanceof LogoSettingsPage);
        // The file has a .png name but text content, so it cannot be read as a picture and the
        // page must show the error message.
        addLogo(Files.writeString(files.resolve("fake_logo.png"), "not a picture"));
        FxHarness.byText("That file isn't a picture this browser can read.");
    }

    @Test
    void svgLogoIsDrawnAtItsSize() throws Exception {
        FxHarness.navigate("/logo");
        FxHarness.waitFor(() -> findPage() instanceof LogoSettingsPage);
        String before = store.get("wlLocalLogoId");
        // A 60×40 red cross made of a vertical bar over x 25–35 and a horizontal bar over y 15–25,
        // so the point (30, 20) lies where the bars cross.
        addLogo(Files.writeString(files.resolve("cross.svg"), "<svg xmlns='http://www.w3.org/2000/svg' width='60' height='40'>"
                + "<rect x='25' width='10' height='40' fill='red'/><rect y='15' width='60' height='10' fill='red'/></svg>"));
        FxHarness.waitFor(() -> store.get("wlLocalLogoId") != null && !store.get("wlLocalLogoId").equals(before));
        // The stored logo is read back as a bitmap: a width of 60 shows the SVG's own size was
        // kept, and pixel (30, 20) must be red.
        BufferedImage logo = ImageIO.read(URI.create(resolved(store.get("localLogo"))).toURL());
        assertEquals(60, logo.getWidth());
        assertEquals(Color.RED.getRGB(), logo.getRGB(30, 20));
    }

    @Test
    void logoSitsInItsCornerOnceItHasLoaded() throws Exception {
        // The logo is read from a pipe, so it arrives only after the display has drawn it.
        Path pipe = files.resolve("slow-logo.png");
        // mkfifo makes a named pipe, and reading it blocks until something is written, which holds
        // back the logo load.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
        CompletableFuture<Object> shown = new CompletableFuture<>();
        // show_logo is switched on through the settings API; the then callbacks complete the
        // future, which is waited on for at most 10 seconds.
        FxHarness.fx(() -> ApiRoutes.SettingsApi.updatePartial(JsonUtils.objectOf("show_logo", 1)).then(shown::complete, shown::completeExceptionally));
        shown.get(10, TimeUnit.SECONDS);
        // Kept so that finally can put the old logo back for the tests after this one.
        String before = store.get("localLogo");
        // No slide is left from the PowerPoint test, as its drawing would lay the display out again.
        FxHarness.fx(() -> {
            store.put("localLogo", pipe.toUri().toString());
            store.remove("wlPptSlide");
        });
        try {
            FxHarness.navigate("/lyrics");
            // Matches a logo view in a DisplayWindow that has an image whose URL ends in the
            // pipe's file name.
            Predicate<ImageView> logo = v -> v.getScene().getWindow() instanceof DisplayWindow && v.getImage() != null
                    && String.valueOf(v.getImage().getUrl()).endsWith("slow-logo.png");
            // Laid out while the picture is still on its way.
            FxHarness.waitFor(() -> !FxHarness.findAll(ImageView.class, logo.and(v -> !v.getScene().getRoot().isNeedsLayout())).isEmpty());
            // Writing the PNG bytes into the pipe releases the blocked reader; the slow.png file
            // only supplies the bytes.
            Files.write(pipe, Files.readAllBytes(picture("slow.png", Color.YELLOW, "png")));
            // Laid out again once loaded, the logo lies inside the window rather than half above its top edge.
            FxHarness.waitFor(() -> !FxHarness.findAll(ImageView.class, logo.and(v -> v.getImage().getHeight() > 0
                    && !v.getParent().isNeedsLayout() && v.localToScene(v.getLayoutBounds()).getMinY() >= 0)).isEmpty());
        } finally {
            // Closes the display windows and restores localLogo even when an assertion fails, so
            // later tests do not meet the pipe.
            FxHarness.fx(DisplayManager::closeAll);
            FxHarness.fx(() -> store.put("localLogo", before));
        }
    }

    private static String firstLogoId() {
        // The first entry that loadEntries returns, which is not necessarily the logo in use.
        return LocalMediaRegistry.loadEntries().getFirst().id();
    }

    private static void addLogo(Path file) throws Exception {
        // setChosenFile is private, so it is reached by reflection and invoked inside fx; a
        // reflection failure is rethrown unchecked because the lambda cannot throw a checked
        // exception.
        LogoSettingsPage page = FxHarness.fx(() -> (LogoSettingsPage) findPage());
        Method choose = LogoSettingsPage.class.getDeclaredMethod("setChosenFile", Path.class);
        choose.setAccessible(true);
        FxHarness.fx(() -> {
            try {
                choose.invoke(page, file);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        // Clicking "Use this logo" then submits the file set above, as if the chooser had picked
        // it.
        FxHarness.click("Use this logo");
    }

    private static Page findPage() {
        try {
            // The router's currentPage field holds the HomeView, and the HomeView's own
            // currentPage field holds the page inside it; a missing field or a router page that is
            // not a HomeView gives null, which the callers' waits treat as not ready yet.
            HomeView home = (HomeView) field(PageRouter.getInstance(), "currentPage");
            return (Page) field(home, "currentPage");
        } catch (ReflectiveOperationException | ClassCastException e) {
            return null;
        }
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class, not its superclasses, and
        // setAccessible opens the private field for reading.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void referencesAndSlotsFollowTheLibraryRules() throws Exception {
        // Empty strings, web URLs, data URLs and file URLs are not library references, and
        // resolving any of them returns it unchanged.
        for (String plain : List.of("", "https://host/a.jpg", "data:image/png;base64,AA", "file:/tmp/a.jpg")) {
            assertFalse(LocalMediaRegistry.isLocalMedia(plain), plain);
            assertEquals(plain, resolved(plain), "a plain value passes through");
        }
        // saveImage returns a library reference for the bytes, not a URL.
        String image = LocalMediaRegistry.saveImage(new byte[]{1, 2, 3}, "x.jpg");
        assertTrue(LocalMediaRegistry.isLocalMedia(image));
        Path deck = Files.write(files.resolve("d.pptx"), new byte[]{9});
        // A deck is stored under an explicit id and then a video is stored; clearing the video
        // must leave the deck as the current entry, with its name taken from the file.
        LocalMediaRegistry.store("deck-1", deck);
        LocalMediaRegistry.store(Files.write(files.resolve("v.webm"), new byte[]{7}), "video/webm");
        LocalMediaRegistry.clearVideo();
        assertEquals("deck-1", LocalMediaRegistry.getCurrent().id(), "clearing the video keeps the deck");
        assertEquals("d.pptx", LocalMediaRegistry.getCurrent().name());

        // A new start reads the index back from disk.
        Field index = LocalMediaRegistry.class.getDeclaredField("index");
        index.setAccessible(true);
        // Setting the static index field to null forgets the loaded index, so the next call reads
        // it back and the deck must still be current.
        index.set(null, null);
        assertEquals("deck-1", LocalMediaRegistry.getCurrent().id());
        // The slot keeps the deck's absolute path, and the path survives another reload.
        LocalMediaRegistry.setPath("pptxFile", deck);
        index.set(null, null);
        assertEquals(deck.toAbsolutePath(), LocalMediaRegistry.getPath("pptxFile"));
        // The saved image still resolves after the reloads.
        assertNotEquals(null, resolved(image));
        // A slot that was never set gives null.
        assertNull(LocalMediaRegistry.getPath("never-set"));
        // clearImage drops the saved image, after which its reference resolves to null.
        LocalMediaRegistry.clearImage();
        assertNull(resolved(image));
    }
}
