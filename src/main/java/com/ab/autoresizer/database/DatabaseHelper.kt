/*
 * Opens the images-db database once and hands out the single greenDAO session built on it; initDb
 * must run before getDaoSession or any code that reads it.
 */
package com.ab.autoresizer.database

import android.content.Context

import com.ab.autoresizer.database.entities.DaoMaster
import com.ab.autoresizer.database.entities.DaoSession
import com.ab.autoresizer.database.entities.ImageDao

import org.greenrobot.greendao.database.Database

object DatabaseHelper {
    private var daoSession: DaoSession? = null

     fun initDb(context: Context) {
        // Later calls keep the existing session.
        if (daoSession ==null) {
            val helper: DaoMaster.DevOpenHelper = DaoMaster.DevOpenHelper(
                context,
                "images-db"
            )
            val db: Database = helper.writableDb
            daoSession = DaoMaster(db).newSession()
            val writableDB = helper.writableDatabase

            MigrationHelper.migrate(writableDB, ImageDao::class.java);
        }
    }

    fun getDaoSession(): DaoSession {
        // Throws if initDb has not run yet.
        return daoSession!!
    }
}
