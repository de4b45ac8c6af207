/*
 * Supplies the React Native host: the fixed list of native packages the app exposes, and the
 * bundle path chosen each time the host asks for it.
 */
package app.dradatro.released;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.jalvovan.SSEStreamManagerPackage;
import com.jalvovan.TTSStreamPlayerPackage;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Registers every native package with React Native, and runs the over-the-air bundle that
 * BundleUpdateModule unpacked into files/ota_bundle/current when there is one.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public List<ReactPackage> getPackages() {
            // A new list with new package instances is built on every call.
            return Arrays.asList(
                    new AppUpdatePackage(),
                    new BundleUpdatePackage(),
                    new NavigationBarPackage(),
                    new PlatformPackage(),
                    new StatusBarPackage(),
                    new SecurityPackage(),
                    new SSEStreamManagerPackage(),
                    new TTSStreamPlayerPackage());
        }

        @Override
        public String getJSBundleFile() {
            // Resolves under the files directory, for example
            // .../ota_bundle/current/index.android.bundle, the path BundleUpdateTest expects after
            // a download.
            File otaBundle = new File(getFilesDir(),
                    BundleUpdateModule.OTA_BUNDLE_DIR + "/current/" + BundleUpdateModule.BUNDLE_FILE_NAME);
            // Checked on every call, so a bundle unpacked at runtime takes effect on the next
            // load. When the file is absent the superclass value applies, which the tests show is
            // null, meaning the packaged bundle.
            return otaBundle.exists() ? otaBundle.getAbsolutePath() : super.getJSBundleFile();
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }
}
