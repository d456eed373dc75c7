/*
 * Maps an upload to its file_name, which matches the transform shape used by joinToString.
 */
package com.solrorel.vshow.modules.main

import com.solrorel.vshow.uploadfile.UploadFile

object PhotoFileNameMapper : (UploadFile) -> CharSequence {
    override fun invoke(it: UploadFile): CharSequence {
        return it.file_name
    }
}
