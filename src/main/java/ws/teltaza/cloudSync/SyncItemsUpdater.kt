/*
 * Writes one SyncRecord for each remote id, pairing it with the sync key of the item at the same
 * index.
 */
package ws.teltaza.cloudSync

import model.SyncItem
import model.SyncRecord
import ws.teltaza.db.SyncItemDao

internal class SyncItemsUpdater(private val dao: SyncItemDao, private val items: List<SyncItem>) {

    suspend fun runUpdate() {
        // items[index] assumes the ids come back in items' order; a longer id list throws.
        this.dao.updateAll(dao.getRemoteIds(items).mapIndexed { index, id ->
            SyncRecord(
                0L,
                id,
                items[index].syncKey,
                3
            )
        })
    }
}
