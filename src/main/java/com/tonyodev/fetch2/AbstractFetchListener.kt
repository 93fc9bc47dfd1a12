/*
 * Gives each of the thirteen FetchListener callbacks overridden here an empty body, so a subclass
 * overrides only the events it cares about and the others do nothing. Because these bodies are
 * empty, an override gains nothing by calling super.
 */
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.DownloadBlock

abstract class AbstractFetchListener : FetchListener {
    override fun a(download: Download, downloadedBytes: Long, totalBytes: Long) {}

    override fun b(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}

    override fun c(download: Download, error: com.tonyodev.fetch2.Error, throwable: Throwable?) {}

    override fun d(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {}

    override fun e(download: Download) {}

    override fun f(download: Download) {}

    override fun i(download: Download) {}

    override fun k(download: Download) {}

    override fun m(download: Download) {}

    override fun p(download: Download) {}

    override fun q(download: Download) {}

    override fun s(download: Download, waitingOnNetwork: Boolean) {}

    override fun w(download: Download) {}

}
