package com.ab.autoresizer.database.entities

import android.content.Context
import android.util.Log
import org.greenrobot.greendao.AbstractDaoMaster
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.DatabaseOpenHelper
import org.greenrobot.greendao.identityscope.IdentityScopeType

/**
 * Master of DAO (schema version 1): knows all DAOs.
 */
class DaoMaster(db: Database) : AbstractDaoMaster(db, SCHEMA_VERSION) {

    init {
        registerDaoClass(ImageDao::class.java)
    }

    override fun newSession(): DaoSession {
        return DaoSession(db, IdentityScopeType.Session, daoConfigMap)
    }

    override fun newSession(type: IdentityScopeType): DaoSession {
        return DaoSession(db, type, daoConfigMap)
    }

    /**
     * Calls createAllTables when the database is first made.
     */
    abstract class OpenHelper(context: Context, name: String) :
        DatabaseOpenHelper(context, name, SCHEMA_VERSION) {

        override fun onCreate(db: Database) {
            Log.i("greenDAO", "Creating tables for schema version $SCHEMA_VERSION")
            createAllTables(db, false)
        }
    }

    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     */
    class DevOpenHelper(context: Context, name: String) : OpenHelper(context, name) {

        override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
            Log.i("greenDAO", "Upgrading schema from version $oldVersion to $newVersion by dropping all tables")
            dropAllTables(db, true)
            onCreate(db)
        }
    }

    companion object {
        const val SCHEMA_VERSION = 1

        /**
         * Creates underlying database table using DAOs.
         */
        fun createAllTables(db: Database, ifNotExists: Boolean) {
            ImageDao.createTable(db, ifNotExists)
        }

        /**
         * Drops underlying database table using DAOs.
         */
        fun dropAllTables(db: Database, ifExists: Boolean) {
            ImageDao.dropTable(db, ifExists)
        }
    }
}
