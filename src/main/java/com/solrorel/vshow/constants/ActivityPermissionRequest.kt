package com.solrorel.vshow.constants

import android.Manifest

/**
 * 这个文件是记录当前VShow软件项目中有需要运行时权限的 Activity 的权限组
 * 当你需要有开通某权限的时候，需要在这个文件中创建这个权限组
 */

object ActivityPermissionRequest {

    // 选择照片或者拍照需要的权限
    val SELECT_PHOTO = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    // 开始视频需要权限
    val START_VIDEO = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    // 开始语音聊天需要权限
    val SEND_VOICE = arrayOf(Manifest.permission.RECORD_AUDIO)

    // 读取手机状态权限
    val READ_PHONE_STATE = arrayOf(Manifest.permission.READ_PHONE_STATE)

    // 保存图片申请的权限
    val SAVE_PIC = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    // 开启多语言翻译权限
    val OPEN_TRANSLATE = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    // 定位权限
    val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

}
