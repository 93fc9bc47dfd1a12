package ws.teltaza.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A file that ClockMigration moved from the older on-disk layout (table_migration). */
@Entity(tableName = "table_migration")
data class DbMigrationItem(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fromPath: String,
    val toPath: String
)
