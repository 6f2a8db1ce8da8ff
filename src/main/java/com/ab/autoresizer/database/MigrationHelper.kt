package com.ab.autoresizer.database

import android.database.sqlite.SQLiteDatabase
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.StandardDatabase
import org.greenrobot.greendao.internal.DaoConfig

object MigrationHelper {

    /**
     * Brings each DAO's table to its entity's columns and keeps the rows: they are copied to a
     * temporary table, the table is made again by the DAO, and the columns both share are copied
     * back. Columns new to the table take their default: 0 for numbers and flags, else null.
     */
    fun migrate(db: SQLiteDatabase, vararg daoClasses: Class<out AbstractDao<*, *>>) {
        val database = StandardDatabase(db)
        daoClasses.forEach { daoClass -> migrate(database, daoClass) }
    }

    private fun migrate(db: Database, daoClass: Class<out AbstractDao<*, *>>) {
        val config = DaoConfig(db, daoClass)
        val table = config.tablename
        val tempTable = "${table}_TEMP"

        db.beginTransaction()
        try {
            val existed = tableExists(db, table)
            if (existed) {
                db.execSQL("DROP TABLE IF EXISTS \"$tempTable\"")
                db.execSQL("CREATE TEMPORARY TABLE \"$tempTable\" AS SELECT * FROM \"$table\"")
            }
            db.execSQL("DROP TABLE IF EXISTS \"$table\"")
            daoClass.getMethod("createTable", Database::class.java, Boolean::class.javaPrimitiveType)
                .invoke(null, db, false)

            if (existed) {
                val oldColumns = db.rawQuery("SELECT * FROM \"$tempTable\" LIMIT 0", null)
                    .use { it.columnNames.toList() }
                val columns = config.properties.filter { it.columnName in oldColumns || it.type.isPrimitive }
                val into = columns.joinToString(",") { "\"${it.columnName}\"" }
                val from = columns.joinToString(",") {
                    if (it.columnName in oldColumns) "\"${it.columnName}\"" else "0"
                }
                db.execSQL("INSERT INTO \"$table\" ($into) SELECT $from FROM \"$tempTable\"")
                db.execSQL("DROP TABLE \"$tempTable\"")
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun tableExists(db: Database, table: String): Boolean {
        return db.rawQuery(
            "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
            arrayOf(table)
        ).use { it.moveToFirst() && it.getInt(0) > 0 }
    }
}
