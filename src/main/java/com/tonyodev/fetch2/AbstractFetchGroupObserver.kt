/*
 * Implements both FetchGroupObserver callbacks with empty bodies, so a subclass overrides only the
 * ones it needs.
 */
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Reason

abstract class AbstractFetchGroupObserver : FetchGroupObserver {

    override fun a(data: List<Download>, triggerDownload: Download, reason: Reason) {}

    override fun b(data: List<Download>, reason: Reason) {}
}
