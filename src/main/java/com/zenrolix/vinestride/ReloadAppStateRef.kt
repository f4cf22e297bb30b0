/*
 * Wraps AppState.reload as a zero-argument function reference that calls reload on its bound
 * receiver.
 */
package com.zenrolix.vinestride

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReloadAppStateRef(receiver: AppState) :
FunctionReferenceImpl(0, receiver, AppState::class.java, "reload", "reload()V", 0), () -> Any? {
    override fun invoke() = (receiver as AppState).reload()
}
