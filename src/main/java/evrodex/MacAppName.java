/*
 * On macOS, builds NSString objects through the Objective-C runtime loaded with JNA. It stores the
 * given name as CFBundleName in the main bundle's info dictionaries and sets it as the process
 * name. On other systems, or when any native step fails, it only returns or logs.
 */
package evrodex;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Sets the process name shown in the macOS menu bar and Dock through the
 * Objective-C runtime, loaded via JNA.
 */
public final class MacAppName {
    private MacAppName() {
    }

    /**
     * Every objc_msgSend overload binds to the same C symbol. JNA picks the call shape from the
     * Java argument types, so one overload exists per argument pattern used below.
     */
    interface ObjcLibrary extends Library {
        Pointer objc_getClass(String name);

        Pointer sel_registerName(String selectorName);

        Pointer objc_msgSend(Pointer receiver, Pointer selector);

        Pointer objc_msgSend(Pointer receiver, Pointer selector, String arg);

        Pointer objc_msgSend(Pointer receiver, Pointer selector, Pointer arg);

        Pointer objc_msgSend(Pointer receiver, Pointer selector, Pointer arg1, Pointer arg2);
    }

    /** Apply the name; a no-op off macOS and harmless if the runtime call fails. */
    public static void setMacAppName(String name) {
        // os.name is lower-cased and matched on "mac", and a missing property counts as an empty
        // string.
        if (!System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            return;
        }
        try {
            var objc = Native.<ObjcLibrary>load("objc", ObjcLibrary.class);
            Pointer nsString = objc.objc_getClass("NSString");
            Pointer stringWithUtf8 = objc.sel_registerName("stringWithUTF8String:");
            // JNA passes the Java string as a C string to stringWithUTF8String:, yielding an
            // NSString.
            Pointer objcName = objc.objc_msgSend(nsString, stringWithUtf8, name);
            Pointer bundleNameKey = objc.objc_msgSend(nsString, stringWithUtf8, "CFBundleName");
            Pointer mainBundle = objc.objc_msgSend(objc.objc_getClass("NSBundle"),
                    objc.sel_registerName("mainBundle"));
            Pointer setObject = objc.sel_registerName("setObject:forKey:");
            // Set CFBundleName in both info dictionaries.
            for (String infoGetter : new String[]{"infoDictionary", "localizedInfoDictionary"}) {
                Pointer infoDictionary = objc.objc_msgSend(mainBundle, objc.sel_registerName(infoGetter));
                // respondsToSelector: returns a BOOL, so a non-null Pointer means YES. Sending to
                // a nil dictionary returns nil, which reads as false.
                boolean responds = objc.objc_msgSend(infoDictionary,
                        objc.sel_registerName("respondsToSelector:"), setObject) != null;
                if (infoDictionary != null && responds) {
                    // setObject:forKey: takes the value first, then the key, so the name goes
                    // under CFBundleName.
                    objc.objc_msgSend(infoDictionary, setObject, objcName, bundleNameKey);
                }
            }
            // Also set the process name.
            Pointer processInfo = objc.objc_msgSend(objc.objc_getClass("NSProcessInfo"),
                    objc.sel_registerName("processInfo"));
            objc.objc_msgSend(processInfo, objc.sel_registerName("setProcessName:"), objcName);
        } catch (Throwable error) {
            System.err.println("Could not set the macOS app name: " + error);
        }
    }
}
