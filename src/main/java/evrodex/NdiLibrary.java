package evrodex;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JNA bindings for the part of the NDI library used for video output.
 *
 * Optional: when the runtime is absent, {@link #load()} returns null.
 */
public interface NdiLibrary extends Library {
    /** 'BGRA' as NDI_LIB_FOURCC. Bytes are in memory order B,G,R,A. */
    int FOURCC_BGRA = 0x41524742;
    int FRAME_FORMAT_PROGRESSIVE = 1;
    /** Lets the library synthesize the timecode. */
    long TIMECODE_SYNTHESIZE = Long.MAX_VALUE;

    boolean NDIlib_initialize();

    void NDIlib_destroy();

    Pointer NDIlib_send_create(SendSettings settings);

    void NDIlib_send_destroy(Pointer instance);

    void NDIlib_send_send_video_async_v2(Pointer instance, VideoFrame frame);

    int NDIlib_send_get_no_connections(Pointer instance, int timeoutMilliseconds);

    /** Try to load the runtime; null when no candidate resolves. */
    static NdiLibrary load() {
        // Candidates are tried in list order and the first that loads wins. Only
        // UnsatisfiedLinkError and Exception are skipped; other Errors propagate.
        for (String candidate : candidates()) {
            try {
                return Native.load(candidate, NdiLibrary.class);
            } catch (UnsatisfiedLinkError | Exception ignored) {
                // try the next candidate
            }
        }
        return null;
    }

    private static List<String> candidates() {
        List<String> candidates = new ArrayList<>();
        String os = System.getProperty("os.name", "").toLowerCase();
        // WL_NDI_LIBRARY, when set and not blank, is tried before any platform default.
        String explicit = System.getenv("WL_NDI_LIBRARY");
        if (explicit != null && !explicit.isBlank()) {
            candidates.add(explicit);
        }
        if (os.contains("win")) {
            // Runtime directories from the installer variables first.
            for (String variable : new String[]{"NDI_RUNTIME_DIR_V6",
                    "NDI_RUNTIME_DIR_V5", "NDI_RUNTIME_DIR_V4"}) {
                // Newer runtime variables come first: V6 before V5 before V4.
                String dir = System.getenv(variable);
                if (dir != null && !dir.isBlank()) {
                    candidates.add(new File(dir, "Processing.NDI.Lib.x64.dll").getPath());
                }
            }
            // bare fallback resolved through the library search path
            candidates.add("Processing.NDI.Lib.x64");
        } else if (os.contains("mac")) {
            for (String sdk : new String[]{"/usr/local/lib/libndi.dylib",
                    "/Library/NDI SDK for Apple/lib/macOS/libndi.dylib",
                    "/Library/NDI SDK for Apple/lib/macOS/libndi_advanced.dylib"}) {
                // Fixed SDK paths are added only if the file exists.
                if (new File(sdk).exists()) {
                    candidates.add(sdk);
                }
            }
            // Libraries embedded in NDI app bundles, bundles in name order.
            File[] bundles = new File("/Applications")
                    .listFiles((dir, name) -> name.startsWith("NDI") && name.endsWith(".app"));
            // listFiles returns null when /Applications cannot be listed.
            if (bundles != null) {
                // Sorted for a stable order. The loop adds libndi.dylib from every bundle before
                // any libndi_advanced.dylib.
                Arrays.sort(bundles);
                for (String dylib : new String[]{"libndi.dylib", "libndi_advanced.dylib"}) {
                    for (File bundle : bundles) {
                        File embedded = new File(bundle, "Contents/Frameworks/" + dylib);
                        if (embedded.exists()) {
                            candidates.add(embedded.getPath());
                        }
                    }
                }
            }
            // Bare name last, left to JNA's library search.
            candidates.add("ndi");
        } else {
            // Newest soname first, then the unversioned name. JNA takes a versioned name as the
            // file name, so it carries the lib prefix.
            candidates.add("libndi.so.6");
            candidates.add("libndi.so.5");
            candidates.add("ndi");
        }
        return candidates;
    }

    /**
     * Field order must match the C struct layout; reordering or retyping a field shifts every
     * later field in native memory.
     */
    @Structure.FieldOrder({"p_ndi_name", "p_groups", "clock_video", "clock_audio"})
    class SendSettings extends Structure {
        public String p_ndi_name;
        public String p_groups;
        // Single bytes standing for C bool flags.
        public byte clock_video;
        public byte clock_audio;
    }

    @Structure.FieldOrder({"xres", "yres", "FourCC", "frame_rate_N", "frame_rate_D",
            "picture_aspect_ratio", "frame_format_type", "timecode", "p_data",
            "line_stride_in_bytes", "p_metadata", "timestamp"})
    class VideoFrame extends Structure {
        public int xres;
        public int yres;
        public int FourCC;
        // Frame rate is frame_rate_N / frame_rate_D, e.g. 30000/1001 ≈ 29.97 fps.
        public int frame_rate_N;
        public int frame_rate_D;
        public float picture_aspect_ratio;
        public int frame_format_type;
        public long timecode;
        public Pointer p_data;
        // Bytes per row. For BGRA with no padding this is xres * 4, e.g. 1920 * 4 = 7680.
        public int line_stride_in_bytes;
        public String p_metadata;
        public long timestamp;
    }
}
