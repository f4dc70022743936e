package com.dorderix.mobileinstaller.host

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the app's host, starting each run the way a device starts the app's process:
 * the manifest's content providers (WorkManager's and ProcessLifecycleOwner's start-up providers,
 * the FileProvider) are created before Application.onCreate, and the libraries' process-wide
 * singletons start anew with the new Application instead of keeping the previous run's.
 */
class AndroidHostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        for ((className, field) in PROCESS_SINGLETONS) {
            val singleton = sandbox.bootstrappedClass<Any>(Class.forName(className)).getDeclaredField(field)
            singleton.isAccessible = true
            singleton.set(null, if (singleton.type == HashMap::class.java) HashMap<Any, Any>() else null)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    private companion object {
        val PROCESS_SINGLETONS = listOf(
            "androidx.startup.AppInitializer" to "sInstance",
            "androidx.core.content.FileProvider" to "sCache",
            "androidx.work.impl.WorkManagerImpl" to "sDelegatedInstance",
            "androidx.work.impl.WorkManagerImpl" to "sDefaultInstance"
        )
    }
}
