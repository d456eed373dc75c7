/*
 * Makes native libraries from a given folder loadable at runtime. It copies them into a private
 * app directory, uses reflection to add that directory to the app class loader's native search
 * path, and then loads three named libraries with System.load. The first installSo call performs
 * the path patching through addNativeLibraryPath. patchClassLoader places elements built with
 * makePathElements ahead of the existing ones and falls back to patchNativeLibraryDirectories,
 * which appends the directory to nativeLibraryDirectories. libsDir is the shared state: it becomes
 * the app's private "libs" directory during patching, or a "localLibs" folder beside filesDir when
 * patching fails early, and all later copies and loads target it.
 */
package com.tencent.liteav.demo.beauty.utils

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.tencent.rtmp.TXLiveBase
import dalvik.system.PathClassLoader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.Method
import java.lang.reflect.Array as ReflectArray

/**
 * Library 配置
 * 把动态库拷贝到指定目录并加载
 */
object BeautyObjectInstaller {
    @SuppressLint("NewApi", "UnsafeDynamicallyLoadedCode")
    private var init = false
    /**
     * Set true only when patchClassLoader returned an error.
     */
    private var loadPath = false
    /**
     * Always assigned by addNativeLibraryPath, either inside patchClassLoader or in its error
     * branch, before installSo reads it.
     */
    private lateinit var libsDir: File
    private fun addNativeLibraryPath(context: Context) {
        val e = patchClassLoader(context)
        // A non-null result means reflection failed before any fallback could run; libraries are
        // still loaded later by absolute path from localLibs.
        if (e != null) {
            libsDir = File(context.filesDir.parent!!, "localLibs")
            if (!libsDir.exists()) {
                libsDir.mkdirs()
            }
            loadPath = true
            e.printStackTrace()
        }
        init = true
    }

    @SuppressLint("NewApi", "UnsafeDynamicallyLoadedCode")
    @TargetApi(14)
    private fun patchClassLoader(context: Context): Throwable? {
        val librarys = ArrayList<File>()
        try {
            // A class loader that is not a PathClassLoader throws here; the outer catch returns
            // that error.
            val obj = context.classLoader as PathClassLoader
            val c = Class.forName("dalvik.system.BaseDexClassLoader")
            // The hidden pathList field holds the DexPathList object whose native search fields
            // are read and replaced below.
            val field_pathList = c.getDeclaredField("pathList")
            field_pathList.isAccessible = true
            val pathList = field_pathList[obj]
            val c_DexPathList = pathList.javaClass
            // getDir creates the private "libs" directory if it does not exist yet.
            libsDir = context.getDir("libs", Context.MODE_PRIVATE)
            try {
                //把 systemNativeLibraryDirectories 中的系统库目录追加到列表
                librarys.add(libsDir)
                val field_systemNativeLibraryDirectories =
                    c_DexPathList.getDeclaredField("systemNativeLibraryDirectories")
                field_systemNativeLibraryDirectories.isAccessible = true
                val systemLibs = field_systemNativeLibraryDirectories[pathList] as List<File>
                librarys.addAll(systemLibs)
            } catch (e: Throwable) {
                // Without systemNativeLibraryDirectories, the simpler directory-list patch is used
                // instead.
                return patchNativeLibraryDirectories(c_DexPathList, pathList)
            }

            try {
                // Above API 25 makePathElements takes one list; earlier versions take two lists
                // and a ClassLoader, so an empty list and the app loader are passed.
                val makeElements: Method = if (Build.VERSION.SDK_INT > 25) {
                    c_DexPathList.getDeclaredMethod(
                        "makePathElements", MutableList::class.java,
                    )
                } else {
                    c_DexPathList.getDeclaredMethod(
                        "makePathElements", MutableList::class.java,
                        MutableList::class.java, ClassLoader::class.java
                    )
                }
                makeElements.isAccessible = true
                val newNativeLibs = (if (Build.VERSION.SDK_INT > 25) {
                    makeElements.invoke(obj, librarys)
                } else {
                    makeElements.invoke(obj, librarys, ArrayList<File>(), obj)
                }) as Array<*>
                val field_nativeLibraryPathElements =
                    c_DexPathList.getDeclaredField("nativeLibraryPathElements")
                field_nativeLibraryPathElements.isAccessible = true
                val nativeLibs = field_nativeLibraryPathElements[pathList] as Array<*>
                // New elements fill the front of the merged array; for example, 3 new and 4
                // existing elements give 7, with the new ones at indices 0–2 and the old ones at
                // 3–6.
                val mergeCount = newNativeLibs.size + nativeLibs.size
                // The component type is taken from the first new element's class so the array fits
                // the field's element type.
                val merge = ReflectArray.newInstance(newNativeLibs[0]!!.javaClass, mergeCount)
                for (i in 0 until mergeCount) {
                    if (i < newNativeLibs.size) {
                        ReflectArray.set(merge, i, newNativeLibs[i])
                    } else {
                        ReflectArray.set(merge, i, nativeLibs[i - newNativeLibs.size])
                    }
                }
                field_nativeLibraryPathElements[pathList] = merge
                return null
            } catch (e: Throwable) {
                // Any failure while building or merging elements falls back to the directory-list
                // patch.
                return patchNativeLibraryDirectories(c_DexPathList, pathList)
            }
        } catch (runtimeException: Throwable) {
            // Errors are returned rather than thrown; the caller treats non-null as failure.
            return runtimeException
        }

    }

    private fun patchNativeLibraryDirectories(c_DexPathList: Class<*>, pathList: Any): Throwable? {
        try {
            val field_lib = c_DexPathList.getDeclaredField("nativeLibraryDirectories")
            field_lib.isAccessible = true
            val nativeLibs = field_lib[pathList]
            // The field may hold an array or an ArrayList; both are handled, and any other type is
            // left as is while still returning null.
            if (nativeLibs is Array<*>) {
                // Arrays have a fixed size, so a copy one element longer is built with libsDir in
                // the last slot, searched after the existing directories.
                val merged = ReflectArray.newInstance(nativeLibs.javaClass.componentType!!, nativeLibs.size + 1)
                for (i in nativeLibs.indices) {
                    ReflectArray.set(merged, i, nativeLibs[i])
                }
                ReflectArray.set(merged, nativeLibs.size, libsDir)
                field_lib[pathList] = merged
                return null
            } else if (nativeLibs is ArrayList<*>) {
                (nativeLibs as ArrayList<File>).add(libsDir)
                // The list was changed in place; the same object is written back.
                field_lib[pathList] = nativeLibs
            }
            return null
        } catch (runtimeException: Throwable) {
            return runtimeException
        }

    }

    /**
     * Returns true only if the copy succeeds and all three libraries load; any throwable during
     * the work yields false.
     */
    fun installSo(
        context: Context,
        files: File,
    ): Boolean {
        if (!init) {
            addNativeLibraryPath(context)
        }
        try {
            val oldPath = files.absolutePath
            // copyFolder mirrors the whole tree into libsDir. The loop below then copies each
            // top-level entry again, deleting an existing file first.
            if (!copyFolder(oldPath, libsDir.absolutePath)) {
                return false
            }
            val fileList =
                ArrayList<File>(files.listFiles()?.toMutableList() ?: ArrayList<File>())
            for (file in fileList) {
                val soFile = File(libsDir, file.name)
                if (soFile.exists()) {
                    soFile.delete()
                }
                file.copyTo(soFile, overwrite = true)
                Log.d("TXBeautyExtraModule", getLibraryName(file.name))
            }
            // The live SDK is pointed at the same directory before the libraries are loaded.
            TXLiveBase.setLibraryPath(libsDir.absolutePath)
            // All three loads run before the results are combined, so a failed load does not skip
            // the later ones.
            val commonLoaded = loadLibrary(libsDir.absolutePath, "YTCommon")
            val opencvLoaded = loadLibrary(libsDir.absolutePath, "opencv_world")
            val faceLoaded = loadLibrary(libsDir.absolutePath, "CameraFaceJNI")
            return commonLoaded && opencvLoaded && faceLoaded
        } catch (throwable: Throwable) {
            return false
        }
    }

    private fun getLibraryName(fileName: String): String {
        // Strips the three-character prefix and the three-character extension, e.g.
        // "libYTCommon.so" (14 chars) becomes "YTCommon.so" and then its first 8 chars,
        // "YTCommon". Names shorter than 6 characters throw, which installSo turns into false.
        var libraryName = fileName.substring(3)
        libraryName = libraryName.substring(0, fileName.length - 6)
        return libraryName
    }

    /**
     * 复制整个文件夹内容
     * @param oldPath String 原文件路径 如：/sdcard/font
     * @param newPath String 复制后路径 如：/sdcard/abc
     * @return boolean
     */
    private fun copyFolder(oldPath: String, newPath: String): Boolean {
        //如果文件夹不存在 则建立新文件夹
        val newFile = File(newPath)
        if (!newFile.exists() and !newFile.mkdirs()) {
            Log.e("TXBeautyLibrary", "无法创建路径")
            return false
        }

        val oldDir = File(oldPath)
        // list() returns null when oldPath is not a readable directory, which aborts with false.
        val files = oldDir.list()
        var oldFile: File? = null
        if (files != null) {
            Log.i("TXBeautyLibrary", "files.length: ${files.size}")
        } else {
            return false
        }
        var temp: String? = null
        for (i in files.indices) {
            if (oldPath.endsWith(File.separator)) {
                oldFile = File(oldDir.toString() + files[i])
            } else {
                oldFile = File(oldPath + File.separator + files[i])
            }
            temp = files[i]
            // Subfolders are copied recursively into the matching subfolder of newPath; any
            // failure aborts the whole copy.
            if (oldFile.isDirectory) {//如果是子文件夹
                if (!copyFolder("$oldPath/$temp", "$newPath/$temp")) {
                    return false
                }
            } else if (!oldFile.exists()) {
                Log.e("TXBeautyLibrary", "copyFolder: oldFile not exist")
                return false
            } else if (!oldFile.isFile) {
                Log.e("TXBeautyLibrary", "copyFolder: oldFile not file")
                return false
            } else if (!oldFile.canRead()) {
                Log.e("TXBeautyLibrary", "copyFolder: oldFile cannot read")
                return false
            } else {
                try {
                    FileInputStream(oldFile).use { fileSourceInput ->
                        FileOutputStream("$newPath/" + oldFile.name).use { fileTarget ->
                            val bufferByte = 1024
                            val buffer = ByteArray(bufferByte)
                            var byteRead = 0
                            // read returns -1 at end of stream, and only byteRead bytes are
                            // written, so a short final chunk is copied exactly.
                            while (fileSourceInput.read(buffer).also { byteRead = it } != -1) {
                                fileTarget.write(buffer, 0, byteRead)
                            }
                            fileTarget.flush()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return false
                }
                val file = File("$newPath/" + oldFile.name)
                // Permissions are set after each copy so the copied file can be read and executed
                // by System.load.
                file.setWritable(true)
                file.setReadable(true)
                file.setExecutable(true)
            }
        }
        return true
    }

    /**
     * Loads path/lib<name>.so, e.g. name "YTCommon" gives "libYTCommon.so". Whether the file
     * exists is only logged, and the load is attempted anyway. A failed link is an Error and is
     * caught, so the method returns false. An empty path returns false without loading.
     */
    private fun loadLibrary(
        path: String,
        name: String,
    ): Boolean {

        try {

            if (!TextUtils.isEmpty(path)) {
                val soFullPath = "$path/lib$name.so"
                var soFile = File(soFullPath)
                if (soFile.exists()) {
                    Log.i("TXBeautyLibrary", "$soFullPath exist, ${soFile.length()}")
                } else {
                    Log.i("TXBeautyLibrary", "$soFullPath not exist")
                }
                soFile.setExecutable(true)
                soFile.setReadable(true)
                soFile.setWritable(true)
                System.load(soFullPath)
                return true
            }

        } catch (error: Error) {
            Log.i("NativeLoad", "load library : $error")
        } catch (error: Exception) {
            Log.i("NativeLoad", "load library : $error")
        }

        return false
    }
}
