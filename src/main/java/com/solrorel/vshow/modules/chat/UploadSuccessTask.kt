/*
 * Finishes a photo message after upload by writing the first uploaded file's name into the message
 * and its JSON, then sending it.
 */
package com.solrorel.vshow.modules.chat

import com.solrorel.vshow.uploadfile.UploadFile

class UploadSuccessTask(private val owner: UploadResultListener, private val fileItems: ArrayList<UploadFile>) {

    fun execute() {
        // Only the first file is used; an empty list throws here.
        owner.message.message!!.imageUrl = fileItems[0].file_name
        owner.jsonObject.put("filename", fileItems[0].file_name)
        owner.message.message!!.json = owner.jsonObject.toString()

        owner.chatActivity.sendPhoto(owner.message)
    }

}
