/*
 * Translates Image objects to and from rows of the IMAGE table for greenDAO. The Properties
 * ordinals, the column order in createTable and the cursor offsets all share one numbering from 0
 * to 12. Statement parameters are that number plus one, because SQLite binds from 1. greenDAO
 * calls bindValues to insert or update, readEntity to load, and updateKeyAfterInsert to give a new
 * Image its row id. DaoMaster calls createTable and dropTable, and MigrationHelper calls
 * createTable by reflection when it rebuilds the table.
 */
package com.ab.autoresizer.database.entities

import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.Property
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseStatement
import org.greenrobot.greendao.internal.DaoConfig

/**
 * DAO for table "IMAGE".
 */
class ImageDao : AbstractDao<Image, Long> {

    /**
     * Properties of entity Image.
     * Can be used for QueryBuilder and for referencing column names.
     */
    object Properties {
        /**
         * The key uses the boxed Long type because an Image has no id until it is inserted; the
         * true flag marks it as the primary key stored in "_id".
         */
        @JvmField val Id = Property(0, Long::class.javaObjectType, "id", true, "_id")
        @JvmField val OriginalName = Property(1, String::class.java, "originalName", false, "ORIGINAL_NAME")
        @JvmField val OriginalPath = Property(2, String::class.java, "originalPath", false, "ORIGINAL_PATH")
        /**
         * Long::class.java and Boolean::class.java are primitive types, and MigrationHelper relies
         * on that: when it rebuilds the table, a new column of a primitive property is filled with
         * 0, while a new String column is left null.
         */
        @JvmField val OriginalSize = Property(3, Long::class.java, "originalSize", false, "ORIGINAL_SIZE")
        @JvmField val Created = Property(4, Long::class.java, "created", false, "CREATED")
        @JvmField val Compressed = Property(5, Boolean::class.java, "compressed", false, "COMPRESSED")
        @JvmField val CompressedName = Property(6, String::class.java, "compressedName", false, "COMPRESSED_NAME")
        @JvmField val CompressedPath = Property(7, String::class.java, "compressedPath", false, "COMPRESSED_PATH")
        @JvmField val CompressedSize = Property(8, Long::class.java, "compressedSize", false, "COMPRESSED_SIZE")
        @JvmField val GoogleBackup = Property(9, Boolean::class.java, "googleBackup", false, "GOOGLE_BACKUP")
        @JvmField val OneDriveBackup = Property(10, Boolean::class.java, "oneDriveBackup", false, "ONE_DRIVE_BACKUP")
        @JvmField val DropBoxBackup = Property(11, Boolean::class.java, "dropBoxBackup", false, "DROP_BOX_BACKUP")
        @JvmField val NasDriveBackup = Property(12, Boolean::class.java, "nasDriveBackup", false, "NAS_DRIVE_BACKUP")
    }

    constructor(config: DaoConfig) : super(config)

    constructor(config: DaoConfig, daoSession: DaoSession) : super(config, daoSession)

    override fun bindValues(stmt: DatabaseStatement, entity: Image) {
        // greenDAO reuses the statement, so it is cleared first. A null id or originalName leaves
        // its parameter unbound, and without the clear the previous entity's value would be
        // written instead. An unbound id goes in as NULL, so SQLite picks the next row id.
        stmt.clearBindings()
        entity.id?.let { stmt.bindLong(1, it) }
        entity.originalName?.let { stmt.bindString(2, it) }
        stmt.bindString(3, entity.originalPath)
        stmt.bindLong(4, entity.originalSize)
        stmt.bindLong(5, entity.created)
        stmt.bindLong(6, if (entity.compressed) 1L else 0L)
        entity.compressedName?.let { stmt.bindString(7, it) }
        // compressedPath is never null, because Image falls back to originalPath, so this column
        // is always filled even though the table allows NULL there.
        stmt.bindString(8, entity.compressedPath)
        stmt.bindLong(9, entity.compressedSize)
        stmt.bindLong(10, if (entity.googleBackup) 1L else 0L)
        stmt.bindLong(11, if (entity.oneDriveBackup) 1L else 0L)
        stmt.bindLong(12, if (entity.dropBoxBackup) 1L else 0L)
        stmt.bindLong(13, if (entity.nasDriveBackup) 1L else 0L)
    }

    /**
     * Same bindings for the Android statement type; both overrides must change together, or the
     * two insert paths would write different columns.
     */
    override fun bindValues(stmt: SQLiteStatement, entity: Image) {
        stmt.clearBindings()
        entity.id?.let { stmt.bindLong(1, it) }
        entity.originalName?.let { stmt.bindString(2, it) }
        stmt.bindString(3, entity.originalPath)
        stmt.bindLong(4, entity.originalSize)
        stmt.bindLong(5, entity.created)
        stmt.bindLong(6, if (entity.compressed) 1L else 0L)
        entity.compressedName?.let { stmt.bindString(7, it) }
        stmt.bindString(8, entity.compressedPath)
        stmt.bindLong(9, entity.compressedSize)
        stmt.bindLong(10, if (entity.googleBackup) 1L else 0L)
        stmt.bindLong(11, if (entity.oneDriveBackup) 1L else 0L)
        stmt.bindLong(12, if (entity.dropBoxBackup) 1L else 0L)
        stmt.bindLong(13, if (entity.nasDriveBackup) 1L else 0L)
    }

    override fun readKey(cursor: Cursor, offset: Int): Long? {
        // offset is where this table's columns start in the cursor, so the same code works when
        // IMAGE columns follow others in a joined query.
        return if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
    }

    override fun readEntity(cursor: Cursor, offset: Int): Image {
        // Flags are stored as 0 or 1, and any nonzero value reads as true. A NULL COMPRESSED_PATH
        // becomes the original path through Image's constructor, so a row saved before compression
        // reads back with both paths equal.
        return Image(
            id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0),
            originalName = if (cursor.isNull(offset + 1)) null else cursor.getString(offset + 1),
            originalPath = cursor.getString(offset + 2),
            originalSize = cursor.getLong(offset + 3),
            created = cursor.getLong(offset + 4),
            compressed = cursor.getShort(offset + 5).toInt() != 0,
            compressedName = if (cursor.isNull(offset + 6)) null else cursor.getString(offset + 6),
            compressedPath = if (cursor.isNull(offset + 7)) null else cursor.getString(offset + 7),
            compressedSize = cursor.getLong(offset + 8),
            googleBackup = cursor.getShort(offset + 9).toInt() != 0,
            oneDriveBackup = cursor.getShort(offset + 10).toInt() != 0,
            dropBoxBackup = cursor.getShort(offset + 11).toInt() != 0,
            nasDriveBackup = cursor.getShort(offset + 12).toInt() != 0
        )
    }

    override fun readEntity(cursor: Cursor, entity: Image, offset: Int) {
        entity.id = if (cursor.isNull(offset + 0)) null else cursor.getLong(offset + 0)
        entity.originalName = if (cursor.isNull(offset + 1)) null else cursor.getString(offset + 1)
        entity.originalPath = cursor.getString(offset + 2)
        entity.originalSize = cursor.getLong(offset + 3)
        entity.created = cursor.getLong(offset + 4)
        entity.compressed = cursor.getShort(offset + 5).toInt() != 0
        entity.compressedName = if (cursor.isNull(offset + 6)) null else cursor.getString(offset + 6)
        // This setter has no fallback of its own, so the original path read just above is copied
        // here; swapping the two assignments would copy the stale path of the row the entity held
        // before.
        entity.compressedPath = if (cursor.isNull(offset + 7)) entity.originalPath else cursor.getString(offset + 7)
        entity.compressedSize = cursor.getLong(offset + 8)
        entity.googleBackup = cursor.getShort(offset + 9).toInt() != 0
        entity.oneDriveBackup = cursor.getShort(offset + 10).toInt() != 0
        entity.dropBoxBackup = cursor.getShort(offset + 11).toInt() != 0
        entity.nasDriveBackup = cursor.getShort(offset + 12).toInt() != 0
    }

    override fun updateKeyAfterInsert(entity: Image, rowId: Long): Long {
        // For an INTEGER PRIMARY KEY table, the row id SQLite returns is the _id value itself, so
        // the new Image now carries its key.
        entity.id = rowId
        return rowId
    }

    override fun getKey(entity: Image?): Long? {
        return entity?.id
    }

    override fun hasKey(entity: Image): Boolean {
        return entity.id != null
    }

    override fun isEntityUpdateable(): Boolean {
        return true
    }

    companion object {
        const val TABLENAME = "IMAGE"

        /**
         * Creates the underlying database table.
         */
        @JvmStatic
        fun createTable(db: Database, ifNotExists: Boolean) {
            // With ifNotExists true the statement begins CREATE TABLE IF NOT EXISTS "IMAGE"; with
            // false it fails if the table already exists, which is why MigrationHelper drops it
            // first. @JvmStatic makes this a static method of ImageDao, which MigrationHelper's
            // getMethod lookup and invoke with no instance require. The column order must match
            // the Properties ordinals.
            val constraint = if (ifNotExists) "IF NOT EXISTS " else ""
            db.execSQL(
                "CREATE TABLE " + constraint + "\"IMAGE\" (" +
                        "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                        "\"ORIGINAL_NAME\" TEXT," + // 1: originalName
                        "\"ORIGINAL_PATH\" TEXT NOT NULL ," + // 2: originalPath
                        "\"ORIGINAL_SIZE\" INTEGER NOT NULL ," + // 3: originalSize
                        "\"CREATED\" INTEGER NOT NULL ," + // 4: created
                        "\"COMPRESSED\" INTEGER NOT NULL ," + // 5: compressed
                        "\"COMPRESSED_NAME\" TEXT," + // 6: compressedName
                        "\"COMPRESSED_PATH\" TEXT," + // 7: compressedPath
                        "\"COMPRESSED_SIZE\" INTEGER NOT NULL ," + // 8: compressedSize
                        "\"GOOGLE_BACKUP\" INTEGER NOT NULL ," + // 9: googleBackup
                        "\"ONE_DRIVE_BACKUP\" INTEGER NOT NULL ," + // 10: oneDriveBackup
                        "\"DROP_BOX_BACKUP\" INTEGER NOT NULL ," + // 11: dropBoxBackup
                        "\"NAS_DRIVE_BACKUP\" INTEGER NOT NULL );" // 12: nasDriveBackup
            )
        }

        /**
         * Drops the underlying database table.
         */
        @JvmStatic
        fun dropTable(db: Database, ifExists: Boolean) {
            // ifExists true adds IF EXISTS, so dropping a missing table is no error; DevOpenHelper
            // passes true on upgrade.
            val sql = "DROP TABLE " + (if (ifExists) "IF EXISTS " else "") + "\"IMAGE\""
            db.execSQL(sql)
        }
    }
}
