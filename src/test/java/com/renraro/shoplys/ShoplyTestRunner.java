package com.renraro.shoplys;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import shoply.stubs.backend.BackendServer;
import shoply.stubs.platform.PlatformServer;

/**
 * Hosts the app in Robolectric, with the stand-ins for its backend and the SDK's platform started
 * once per JVM. Their classes stay outside Robolectric's sandbox, so every test sees the same servers.
 */
public class ShoplyTestRunner extends RobolectricTestRunner {

    public ShoplyTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        BackendServer.start(80);
        PlatformServer.start(443, "target/platform.p12", "changeit");
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("shoply.stubs")
                // A name of its own per test gives each test its own sandbox, so the app's statics
                // (DataManager, the logged-in user, ...) start fresh as in a new process.
                .doNotAcquireClass(method.getDeclaringClass().getName() + "." + method.getName() + "$FreshProcess")
                .build();
    }
}
