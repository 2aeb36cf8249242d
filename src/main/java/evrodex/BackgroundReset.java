/*
 * Static helpers that erase stored background settings from LocalStorage. The local image and
 * video reset also publishes null on the matching ChannelBus channels. Each removal saves and
 * notifies LocalStorage listeners only when the key was present.
 */
package evrodex;

public final class BackgroundReset {
    private BackgroundReset() {
    }

    /**
     * Public so other code can read or write the same keys that clearBeforeVideoBackground
     * removes.
     */
    public static final String beforeVideoImageKey = "wlBeforeVideoBackgroundImage";
    public static final String beforeVideoNameKey = "wlBeforeVideoBackgroundName";

    public static void clearCameraBackground() {
        LocalStorage.getInstance().remove("localCameraBackground");
        LocalStorage.getInstance().remove("wlBeforeVideoCameraBackground");
    }

    public static void clearLocalBackgrounds() {
        LocalStorage.getInstance().remove("localBackgroundImage");
        LocalStorage.getInstance().remove("localBackgroundVideo");
        clearBeforeVideoBackground();
        // Publish empty values so listeners drop the cleared backgrounds.
        ChannelBus.publish("evrodex:localBackgroundImage", null);
        ChannelBus.publish("evrodex:localBackgroundVideo", null);
    }

    public static void clearBeforeVideoBackground() {
        LocalStorage.getInstance().remove(beforeVideoImageKey);
        LocalStorage.getInstance().remove(beforeVideoNameKey);
    }

    public static void flashToken() {
        // The current time in milliseconds normally differs from the stored value, so LocalStorage
        // sees a real change and notifies token_flash listeners on each call.
        LocalStorage.getInstance().put("token_flash", String.valueOf(System.currentTimeMillis()));
    }
}
