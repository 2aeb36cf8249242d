package evrodex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

import stubs.BackendStub;

/**
 * Test helper: starts the program as Launcher does (one start per test JVM, in a fresh data folder,
 * against the backend stand-in), runs code on the FX thread and finds nodes in the open windows.
 */
final class FxHarness {
    static BackendStub backend;

    private FxHarness() {
    }

    /** Fresh data folder and backend stand-in; must run before AppConfig is first loaded. */
    static synchronized BackendStub backend() {
        if (backend == null) {
            try {
                System.setProperty("wl.data.dir", Files.createTempDirectory("evrodex-test").toString());
                backend = BackendStub.start(0);
                System.setProperty("wl.api.url", backend.url());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /** Launches the whole program with these arguments and waits for its main window. */
    static void startApp(String... args) {
        backend();
        Thread launcher = new Thread(() -> Application.launch(EvroDexApp.class, args), "fx-launch");
        launcher.setDaemon(true);
        launcher.start();
        waitFor(() -> EvroDexApp.getPrimaryStage() != null && EvroDexApp.getPrimaryStage().isShowing());
    }

    /** Starts only the FX toolkit, for tests of single classes. */
    static void startFx() {
        backend();
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started before
        }
    }

    /** Signs a new user in by storing the token the stand-in issued; withPlan gives it a paid plan. */
    static String signIn(String email, boolean withPlan) {
        String token = backend().createUser("Test User", email, "secret123");
        if (withPlan) backend.givePlan(email, 1, 30);
        fx(() -> {
            AuthSession.getInstance().currentUser.set(null);
            LocalStorage.getInstance().put("wlToken", token);
        });
        return token;
    }

    /** What an earlier run that signed in leaves in its local storage: a new user's remembered session. */
    static void rememberSession(String name, String email, int sub, int days) throws IOException {
        String token = backend().createUser(name, email, "secret123");
        backend.givePlan(email, sub, days);
        Files.writeString(Path.of(System.getProperty("wl.data.dir"), "local-storage.json"),
                "{\"wlToken\": \"" + token + "\", \"wlRemember\": \"1\"}");
    }

    static <T> T fx(Callable<T> work) {
        if (Platform.isFxApplicationThread()) {
            try {
                return work.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void fx(Runnable work) {
        fx(() -> {
            work.run();
            return null;
        });
    }

    /** Polls the condition on the FX thread until it holds; fails after 15 seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            try {
                if (fx(condition::getAsBoolean)) return;
            } catch (RuntimeException notYet) {
                // the toolkit is still starting
            }
            sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void navigate(String route) {
        fx(() -> PageRouter.getInstance().navigate(route));
    }

    /** All visible nodes of the type that match, in every open window (call on the FX thread). */
    static <T extends Node> List<T> findAll(Class<T> type, Predicate<T> test) {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows()) {
            if (window.getScene() != null) collect(window.getScene().getRoot(), type, test, found);
        }
        return found;
    }

    private static <T extends Node> void collect(Node node, Class<T> type, Predicate<T> test, List<T> found) {
        if (!node.isVisible()) return;
        if (type.isInstance(node) && test.test(type.cast(node))) found.add(type.cast(node));
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) collect(child, type, test, found);
        }
    }

    /** Waits for a visible labeled node (label, button, link) showing exactly this text. */
    static Labeled byText(String text) {
        waitFor(() -> !findAll(Labeled.class, l -> text.equals(l.getText())).isEmpty());
        return fx(() -> findAll(Labeled.class, l -> text.equals(l.getText())).getFirst());
    }

    /** Whether some visible labeled node shows text containing this part (call from the test thread). */
    static boolean showsText(String part) {
        return fx(() -> !findAll(Labeled.class, l -> l.getText() != null && l.getText().contains(part)).isEmpty());
    }

    static void click(String text) {
        Labeled node = byText(text);
        fx(() -> ((ButtonBase) node).fire());
    }
}
