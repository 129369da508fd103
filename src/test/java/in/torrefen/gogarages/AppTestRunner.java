/*
 * A Robolectric runner whose injector binds the test-environment spec to DeviceEnvironment, so
 * every sandbox it builds installs the manifest's content providers before the application starts.
 */
package in.torrefen.gogarages;

import javax.inject.Inject;
import javax.inject.Named;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The app's host under test: Robolectric, with the manifest's content providers (Firebase's and
 * Facebook's init providers) created before Application.onCreate, as a device does.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        // defaultInjector() keeps Robolectric's usual bindings; only the environment class is
        // swapped before build().
        super(testClass, defaultInjector()
                .bind(AndroidSandbox.TestEnvironmentSpec.class,
                        new AndroidSandbox.TestEnvironmentSpec(DeviceEnvironment.class))
                .build());
    }

    public static class DeviceEnvironment extends AndroidTestEnvironment {
        @Inject
        public DeviceEnvironment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
            // Set in the constructor so it is in effect before any application setup that reads
            // it.
            setInstallContentProviders(true);
        }
    }
}
