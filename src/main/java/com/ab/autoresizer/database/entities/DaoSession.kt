package com.ab.autoresizer.database.entities

import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.AbstractDaoSession
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.identityscope.IdentityScopeType
import org.greenrobot.greendao.internal.DaoConfig

/**
 * Holds the DAO of every entity of the schema, all sharing one database and identity scope.
 */
class DaoSession(
    db: Database,
    type: IdentityScopeType,
    daoConfigMap: Map<Class<out AbstractDao<*, *>>, DaoConfig>
) : AbstractDaoSession(db) {

    private val imageDaoConfig: DaoConfig = daoConfigMap.getValue(ImageDao::class.java).clone()

    val imageDao: ImageDao

    init {
        imageDaoConfig.initIdentityScope(type)
        imageDao = ImageDao(imageDaoConfig, this)
        registerDao(Image::class.java, imageDao)
    }
}
