package com.valvodex.host;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.TestEnvironment;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * The host's runner: Robolectric, which creates the manifest's &lt;provider&gt;s before
 * Application.onCreate() as Android does (androidx lifecycle-process initializes
 * ProcessLifecycleOwner from one), and starts each run as a fresh process would, with the app's
 * singletons not yet created (Robolectric keeps static fields between tests of one sandbox).
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        TestEnvironment env = ((AndroidSandbox) sandbox).getTestEnvironment();
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        sandbox.getRobolectricClassLoader().loadClass(AppHost.class.getName()).getMethod("newProcess").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
