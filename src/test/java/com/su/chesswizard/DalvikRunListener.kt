/*
 * Sets the VM name before any test runs, so that Retrofit behaves in the tests as it does on a
 * phone.
 */
package com.su.chesswizard

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * Retrofit hands its callbacks to the Android main thread only when java.vm.name is "Dalvik", as
 * on a phone; HotSpot ignores -Djava.vm.name, so this listener sets it before the tests run.
 */
class DalvikRunListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        System.setProperty("java.vm.name", "Dalvik")
    }
}
