/*
 * Copies native .so files into a private library directory and loads them. It first tries to add
 * that directory to the app class loader's native search path through reflection on DexPathList.
 * The first install call runs this setup once; it sets libsDir and, if every reflective route
 * fails, turns loadPath on so libraries load by absolute path instead of by name. install then
 * copies each file, overwriting any earlier copy, and loads it in the chosen mode.
 */
package com.solrorel.vshow.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import dalvik.system.PathClassLoader
import java.io.File
import java.io.IOException

object ShareObjectInstaller {
    /**
     * Set after the first path-setup attempt whether it succeeded or not, so the reflection runs
     * only once.
     */
    private var init = false

    /**
     * True only when the class loader could not be patched; install then uses System.load with a
     * full path.
     */
    private var loadPath = false
    private lateinit var libsDir: File

    /**
     * Tries two reflective routes. The first rebuilds nativeLibraryPathElements with libsDir and
     * the system directories placed ahead of the existing entries; if that throws, the second
     * appends libsDir to nativeLibraryDirectories. thr ends null after either success and
     * otherwise holds the last error.
     */
    @SuppressLint("DiscouragedPrivateApi")
    private fun addNativeLibraryPath(context: Context) {
        var thr: Throwable? = null
        try {
            val classLoader: PathClassLoader = context.classLoader as PathClassLoader
            //dalvik.system.BaseDexClassLoader.pathList:dalvik.system.DexPathList.nativeLibraryDirectories
            val pathListField = Class.forName("dalvik.system.BaseDexClassLoader")
                .getDeclaredField("pathList")
            pathListField.isAccessible = true
            val pathList = pathListField[classLoader]!!
            val pathListClass: Class<*> = pathList.javaClass
            // getDir creates the directory, prefixed "app_", under the app data directory if it is
            // absent.
            libsDir = context.getDir("libs", Context.MODE_PRIVATE)
            try {
                val nativeLibraryPathElementsListFiles = arrayListOf<File>()
                nativeLibraryPathElementsListFiles.add(libsDir)
                //获取系统级so库路径
                val systemNativeLibraryDirectoriesField =
                    pathListClass.getDeclaredField("systemNativeLibraryDirectories")
                systemNativeLibraryDirectoriesField.isAccessible = true
                val systemDirs =
                    systemNativeLibraryDirectoriesField[pathList] as List<File>
                nativeLibraryPathElementsListFiles.addAll(systemDirs)
                // API levels above 25 take a one-argument makePathElements; older ones take the
                // directory list, a list to collect IOExceptions, and the class loader.
                val makePathElements = if (Build.VERSION.SDK_INT > 25) {
                    pathListClass.getDeclaredMethod(
                        "makePathElements",
                        List::class.java
                    )
                } else {
                    pathListClass.getDeclaredMethod(
                        "makePathElements",
                        List::class.java,
                        List::class.java,
                        ClassLoader::class.java
                    )
                }
                makePathElements.isAccessible = true
                val newNativeLibraryPathElements =
                    if (Build.VERSION.SDK_INT > 25) {
                        makePathElements.invoke(
                            classLoader,
                            nativeLibraryPathElementsListFiles
                        )
                    } else {
                        makePathElements.invoke(
                            classLoader,
                            nativeLibraryPathElementsListFiles,
                            ArrayList<IOException>(),
                            classLoader
                        )
                    } as Array<*>
                // 更新 dalvik.system.DexPathList.nativeLibraryPathElements
                val nativeLibraryPathElementsField =
                    pathListClass.getDeclaredField("nativeLibraryPathElements")
                nativeLibraryPathElementsField.isAccessible = true
                val nativeLibraryPathElements =
                    nativeLibraryPathElementsField[pathList] as Array<*>
                // New elements come first so libsDir is searched before the original entries. For
                // example, 3 new and 2 old give l = 5, with indices 0–2 from the new array and 3–4
                // from old indices 0–1. The first new element's class sets the array's component
                // type.
                val l = newNativeLibraryPathElements.size + nativeLibraryPathElements.size
                val newFinalElements = java.lang.reflect.Array.newInstance(
                    newNativeLibraryPathElements[0]!!.javaClass, l
                )
                for (i in 0 until l) {
                    if (i < newNativeLibraryPathElements.size) {
                        java.lang.reflect.Array.set(
                            newFinalElements,
                            i,
                            newNativeLibraryPathElements[i]
                        )
                    } else {
                        java.lang.reflect.Array.set(
                            newFinalElements,
                            i,
                            nativeLibraryPathElements[i - newNativeLibraryPathElements.size]
                        )
                    }
                }
                nativeLibraryPathElementsField[pathList] = newFinalElements
                thr = null
            } catch (th2: Throwable) {
                // Fallback when nativeLibraryPathElements cannot be used. If the field is an
                // array, it is replaced with a copy that has libsDir appended; if it is an
                // ArrayList, libsDir is added in place.
                try {
                    val nativeLibraryDirectoriesField =
                        pathListClass.getDeclaredField("nativeLibraryDirectories")
                    nativeLibraryDirectoriesField.isAccessible = true
                    val obj = nativeLibraryDirectoriesField[pathList]
                    if (obj is Array<*>) {
                        nativeLibraryDirectoriesField[pathList] = arrayOf(*(obj as Array<File>), libsDir)
                    }
                    if (obj is ArrayList<*>) {
                        (obj as ArrayList<Any?>).add(libsDir)
                        nativeLibraryDirectoriesField[pathList] = obj
                    }
                    thr = null
                } catch (th3: Throwable) {
                    thr = th3
                }
            }
        } catch (th4: Throwable) {
            thr = th4
        }
        // When both reflective routes fail, libraries go into a localLibs folder beside the files
        // directory and are later loaded by absolute path.
        if (thr != null) {
            val filesDir = context.filesDir
            libsDir = File(filesDir.parent!!, "localLibs")
            if (!libsDir.exists()) {
                libsDir.mkdirs()
            }
            loadPath = true
            thr.printStackTrace()
        }
        init = true
    }

    /**
     * Returns false at the first copy or load failure; files handled before it stay copied and
     * loaded.
     */
    fun install(context: Context, vararg soFiles: File): Boolean {
        if (!init) {
            addNativeLibraryPath(context)
        }
        return try {
            soFiles.forEach {
                val copyFile = File(libsDir, it.name)
                if (copyFile.exists()) {
                    copyFile.delete()
                }
                it.copyTo(copyFile, true)
                Log.d("PLMeidaPlayerInitializer", getLibraryName(it.name))
                // In fallback mode the source file's own path is loaded. Otherwise loadLibrary
                // resolves the bare name through the patched search path, which now contains
                // libsDir.
                if (loadPath) {
                    System.load(it.absolutePath)
                } else {
                    System.loadLibrary(getLibraryName(it.name))
                }
            }
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Strips the "lib" prefix and the ".so" suffix: "libfoo.so" (9 chars) becomes "foo.so", and
     * its first 9 − 6 = 3 chars give "foo".
     */
    private fun getLibraryName(fileName: String): String {
        return fileName.substring(3).substring(0, fileName.length - 6)
    }
}
