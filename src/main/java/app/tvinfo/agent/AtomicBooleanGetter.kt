/*
 * Exposes an AtomicBoolean as a bound zero-argument function reference; each invoke reads the
 * flag's current value through get.
 */
package app.tvinfo.agent

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AtomicBooleanGetter(value: AtomicBoolean) :
    FunctionReferenceImpl(
        0,
        value,
        AtomicBoolean::class.java,
        "get",
        "get()Z",
        0,
    ),
    () -> Any? {
    override fun invoke() = (receiver as AtomicBoolean).get()
}
