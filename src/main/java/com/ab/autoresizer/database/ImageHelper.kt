/*
 * Reads and writes Image rows through the greenDAO session held by DatabaseHelper, answering
 * queries by compression state, backup flags and file paths. Most lists come from listLazy, which
 * loads each entity as it is read; getCompressedImages and the delete methods load their rows
 * fully with list. Counts and sizes are computed over compressed rows, and addCompressedImage
 * pushes fresh totals to ImagesRepo after each insert. Backup updates reload the stored row by id
 * so only one flag is written.
 */
package com.ab.autoresizer.database

import com.ab.autoresizer.database.entities.Image
import com.ab.autoresizer.database.entities.ImageDao
import com.ab.autoresizer.repo.ImagesRepo

import org.greenrobot.greendao.query.WhereCondition

object ImageHelper {

    /**
     * Resolved when the object is first used, so DatabaseHelper.initDb must have run by then or
     * getDaoSession throws.
     */
    private val imageDao: ImageDao = DatabaseHelper.getDaoSession().imageDao

    fun getUnCompressedBackedUpImages() : List<Image>{
        // The where and whereOr conditions are joined with AND: rows that are not compressed and
        // are backed up to at least one drive.
        return imageDao.queryBuilder().
            where(ImageDao.Properties.Compressed.eq(false)).
            whereOr(ImageDao.Properties.NasDriveBackup.eq(true),
                ImageDao.Properties.GoogleBackup.eq(true),
                ImageDao.Properties.OneDriveBackup.eq(true),
                ImageDao.Properties.DropBoxBackup.eq(true)).build().listLazy()
    }

    fun getBackedUpImages(drive : Int) : List<Image>{
        // Drive 0 is Google, 1 OneDrive and 3 NAS; 2 and every other value select Dropbox.
        var condition : WhereCondition = when(drive) {
            0 -> ImageDao.Properties.GoogleBackup.eq(true)
            1 -> ImageDao.Properties.OneDriveBackup.eq(true)
            3 -> ImageDao.Properties.NasDriveBackup.eq(true)
            else -> ImageDao.Properties.DropBoxBackup.eq(true)
        }
        return imageDao.queryBuilder().where(condition).build().listLazy()
    }

    fun getCompressedNotBackedUpNasImages() : List<Image>{
        // The two where calls are joined with AND, so a row must be compressed and lack this
        // backup flag; the next three methods do the same for the other drives.
        return imageDao.queryBuilder().where(ImageDao.Properties.Compressed.eq(true)).
                where(ImageDao.Properties.NasDriveBackup.eq(false)).build().listLazy()
    }

    fun getCompressedNotBackedUpGoogleImages() : List<Image>{
        return imageDao.queryBuilder().where(ImageDao.Properties.Compressed.eq(true)).
                where(ImageDao.Properties.GoogleBackup.eq(false)).build().listLazy()
    }

    fun getCompressedNotBackedUpOneDriveImages() : List<Image>{
        return imageDao.queryBuilder().where(ImageDao.Properties.Compressed.eq(true)).
                where(ImageDao.Properties.OneDriveBackup.eq(false)).build().listLazy()
    }

    fun getCompressedNotBackedUpDropBoxImages() : List<Image>{
        return imageDao.queryBuilder().where(ImageDao.Properties.Compressed.eq(true)).
                where(ImageDao.Properties.DropBoxBackup.eq(false)).build().listLazy()
    }

    fun getCompressedImagesCount(): Int {
        // The Long count is narrowed to Int.
        return imageDao.queryBuilder().where(ImageDao.Properties.Compressed.eq(true)).count().toInt()
    }

    fun getCompressedImagesOriginalSize(): Long {
        // Sums originalSize over all compressed rows; with none it returns 0.
        var originalSize : Long = 0
        imageDao.queryBuilder().where(ImageDao.Properties.Compressed.eq(true)).
            build().listLazy().forEach { image ->
                originalSize += image.originalSize
        }
        return originalSize
    }

    fun getCompressedImagesSize(): Long {
        var compressedSize : Long = 0
        imageDao.queryBuilder().where(ImageDao.Properties.Compressed.eq(true)).build().listLazy().forEach { image ->
                compressedSize += image.compressedSize
        }
        return compressedSize
    }

    fun addImage(image: Image){
        imageDao.insertOrReplace(image)
    }

    fun addCompressedImage(image: Image){
        // The insert comes first so the count and size posted next already include this image.
        addImage(image)
        ImagesRepo.compressedImagesCount.postValue(getCompressedImagesCount())
        ImagesRepo.compressedImagesSize.postValue(getCompressedImagesSize())
        ImagesRepo.updateImage(image)
    }

    fun deleteCompressedImage(image: Image){
        imageDao.delete(image)
    }

    /**
     * The row is reloaded and only this flag is changed, so no other field of the passed image is
     * written. If the stored row is gone, nothing happens. An image without an id is inserted with
     * the flag set to the result.
     */
    fun updateNasDriveBackUpImage(image: Image,result: Boolean){
        if (image.id != null){
            val stored = imageDao.queryBuilder().where(ImageDao.Properties.Id.eq(image.id)).build().unique()
            if (stored != null) {
                stored.nasDriveBackup = result
                imageDao.update(stored)
            }
        }else{
            image.nasDriveBackup = result
            addImage(image)
        }
    }

    /**
     * Same reload-by-id rule as the NAS method, changing only googleBackup.
     */
    fun updateGoogleDriveBackUpImage(image: Image,result: Boolean){
        if (image.id != null){
            val stored = imageDao.queryBuilder().where(ImageDao.Properties.Id.eq(image.id)).build().unique()
            if (stored != null) {
                stored.googleBackup = result
                imageDao.update(stored)
            }
        }else{
            image.googleBackup = result
            addImage(image)
        }
    }

    /**
     * Same rule for oneDriveBackup.
     */
    fun updateOneDriveBackUpImage(image: Image,result: Boolean){
        if (image.id != null){
            val stored = imageDao.queryBuilder().where(ImageDao.Properties.Id.eq(image.id)).build().unique()
            if (stored != null) {
                stored.oneDriveBackup = result
                imageDao.update(stored)
            }
        }else{
            image.oneDriveBackup = result
            addImage(image)
        }
    }

    /**
     * Same rule for dropBoxBackup.
     */
    fun updateDropBoxBackUpImage(image: Image,result: Boolean){
        if (image.id != null){
            val stored = imageDao.queryBuilder().where(ImageDao.Properties.Id.eq(image.id)).build().unique()
            if (stored != null) {
                stored.dropBoxBackup = result
                imageDao.update(stored)
            }
        }else{
            image.dropBoxBackup = result
            addImage(image)
        }
    }

    /**
     * Matches on originalPath alone; unique() expects at most one row with that path.
     */
    fun exists(image: Image) : Boolean {
        return imageDao.queryBuilder().where(ImageDao.Properties.OriginalPath.eq(image.originalPath)).build().unique() != null
    }

    fun isAlreadyCompressed(image: Image) : Boolean {
        // Both conditions must hold, so the same original with a different compressed path counts
        // as not compressed.
        return imageDao.queryBuilder()
            .where(ImageDao.Properties.OriginalPath.eq(image.originalPath),
                        ImageDao.Properties.CompressedPath.eq(image.compressedPath)).build().unique() != null
    }

    fun getImage(image: Image) : Image{
        // Falls back to the passed image when no row has its original path, so callers never get
        // null.
        return imageDao.queryBuilder().where(ImageDao.Properties.OriginalPath.eq(image.originalPath)).build().unique() ?: image
    }

    fun getImage(path: String) : Image?{
        return imageDao.queryBuilder().where(ImageDao.Properties.OriginalPath.eq(path)).build().unique()
    }

    fun getCompressedImages() : List<Image>{
        return imageDao.queryBuilder().where(ImageDao.Properties.Compressed.eq(true)).build().list()
               ?: ArrayList()
    }

    /**
     * A row is removed if the path matches either its original or its compressed path; several
     * rows can go in one call.
     */
    fun deleteImage(path: String){
        imageDao.queryBuilder().
                whereOr(ImageDao.Properties.OriginalPath.eq(path),
                        ImageDao.Properties.CompressedPath.eq(path)).build().list().
                forEach { image -> imageDao.delete(image) }
    }

    fun deleteImages(path: List<String>){
        // Each entry is matched only as a compressed path; an empty list deletes nothing.
        path.forEach { compressedPath ->
            imageDao.queryBuilder().
                where(ImageDao.Properties.CompressedPath.eq(compressedPath)).build().list()
                    .forEach { image -> imageDao.delete(image) }
        }
    }
}
