/*
 * Callbacks through which an upload reports its progress and its completion.
 */
package com.ab.autoresizer.background

interface UploadingServiceCallBack {

    fun onProgress(updateObject: UploadingService.UpdateObject?)

    fun onComplete(noImage: Boolean)

}
