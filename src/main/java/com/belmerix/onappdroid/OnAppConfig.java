/*
 * Probes for a build-config class, swallows any exception or error the probe throws, and reports
 * true whatever the probe finds.
 */
package com.belmerix.onappdroid;

public class OnAppConfig {
    public static boolean isCustom() {
        try {
            Class.forName("com.belmerix.onappdroid.BuildConfig");
        } catch (ClassNotFoundException e) {
        } catch (Exception e) {
            //nope, just don't crash ever!
        } catch (Error e) {
        }
        return true;
    }

}
