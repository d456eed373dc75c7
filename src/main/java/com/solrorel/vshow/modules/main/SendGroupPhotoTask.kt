package com.solrorel.vshow.modules.main

import com.solrorel.vshow.uploadfile.UploadFile

import org.json.JSONObject

/**
 * Writes the first upload's file_name into the payload under "filename", then passes the payload
 * to sendGroupPhoto. fileItems needs at least one entry.
 */
class SendGroupPhotoTask(
        private val fragment: IndexNewerFragment,
        private val jsonObject: JSONObject,
        private val fileItems: ArrayList<UploadFile>
) : Runnable {
    override fun run() {
        jsonObject.put("filename", fileItems[0].file_name)
        fragment.sendGroupPhoto(jsonObject)
    }
}
