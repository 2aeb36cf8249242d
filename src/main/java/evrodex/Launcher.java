package evrodex;

import javafx.application.Application;

/**
 * The program's start: names the process, then launches the JavaFX application with the
 * command-line arguments (the first non-flag one is the start route).
 */
public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) {
        MacAppName.setMacAppName("EvroDex");
        Application.launch(EvroDexApp.class, args);
    }
}
