/*
 * Keeps an append-only text log in a diag folder under the app's files directory, with one rotated
 * backup. init or initForTest sets both file paths. log then appends a timestamped line straight
 * to disk, and once the current file passes the byte limit it renames that file to the backup, so
 * the next append starts a new file. readAll joins backup then current, and clear empties both.
 * All file access runs under one shared lock.
 */
package com.welbeno.altitudetracker.diagnostic

import android.content.Context
import java.io.File

/**
 * 诊断日志单例 —— 把关键事件写到应用私有目录的纯文本文件。
 *
 * 设计要点：
 * - **单文件 + 单级滚动**：超过上限后把当前文件 rename 为 .1，并从头写新文件，最多两份。
 * - **落盘缓冲=0**：每条日志同步 append 到磁盘。
 * - **初始化可重入**：仅首次调用 [init] 生效，之后的调用不会覆盖 [currentFile]。
 * - **线程安全**：[log] / [readAll] / [clear] 都通过 [lock] 互斥；写入失败默默吞掉。
 */
object DiagLog {
    /** 默认单份日志文件上限：512 KB */
    private const val MAX_FILE_BYTES = 512L * 1024
    private const val FILE_NAME = "diag.log"
    private const val FILE_NAME_ROTATED = "diag.log.1"
    private const val DIR_NAME = "diag"

    /** 日志分类，便于导出后筛选 */
    enum class Category { LIFECYCLE, PRESSURE, COMPASS, LOCATION, WORKER, SYSTEM }

    /**
     * Guards the file operations and path updates; rotate relies on its caller already holding it.
     */
    private val lock = Any()
    /**
     * Null until init runs, and log returns early while it is null, so lines logged before init
     * are dropped.
     */
    @Volatile private var currentFile: File? = null
    @Volatile private var rotatedFile: File? = null
    /**
     * When non-null, this replaces the 512 KB limit; only initForTest sets it.
     */
    @Volatile private var testMaxBytes: Long? = null

    /**
     * 初始化日志文件位置；幂等。
     * 必须在第一条 [log] 之前调用一次，传入 Application Context 即可。
     */
    fun init(context: Context) {
        synchronized(lock) {
            // A second init keeps the existing paths and writes no log line.
            if (currentFile != null) return
            val dir = File(context.filesDir, DIR_NAME).apply { mkdirs() }
            currentFile = File(dir, FILE_NAME)
            rotatedFile = File(dir, FILE_NAME_ROTATED)
        }
        log(Category.LIFECYCLE, "DiagLog", "init ok")
    }

    /**
     * 追加一条诊断记录。线程安全，失败不抛异常。
     *
     * 行格式：`[时间] [CATEGORY] [tag] message`
     */
    fun log(category: Category, tag: String, message: String) {
        // The path is read before locking, so the line is built without holding the lock.
        val file = currentFile ?: return
        val line = buildString {
            append('[').append(TimeFormats.formatLogTs()).append("] ")
            append('[').append(category.name).append("] ")
            append('[').append(tag).append("] ")
            append(message)
            append('\n')
        }
        synchronized(lock) {
            try {
                file.appendText(line)
                // The size check comes after the append, so the file can go past the limit by one
                // line before it rotates; with a 100-byte override, a 90-byte file plus a 20-byte
                // line reaches 110 and is rotated.
                if (file.length() > effectiveMaxBytes()) {
                    rotate()
                }
            } catch (_: Exception) {
                // 写入失败静默吞掉
            }
        }
    }

    /**
     * 读取当前日志全文（包含旧文件）。返回拼接后的字符串，文件不存在时返回空串。
     */
    fun readAll(): String {
        val old = rotatedFile
        val new = currentFile
        return synchronized(lock) {
            buildString {
                // The backup is read first, then the current file, so older lines come first in
                // the output.
                if (old != null && old.exists()) append(old.readText())
                if (new != null && new.exists()) append(new.readText())
            }
        }
    }

    /** 清空所有日志文件。 */
    fun clear() {
        synchronized(lock) {
            rotatedFile?.delete()
            // The current file is truncated rather than deleted, so the "cleared" line below lands
            // in an existing file.
            currentFile?.writeText("")
        }
        log(Category.LIFECYCLE, "DiagLog", "cleared")
    }

    /** 当前日志目录。未初始化则返回 null。 */
    fun directory(): File? = currentFile?.parentFile

    /**
     * 滚动：当前文件 → 旧文件。
     * 必须在 [lock] 已持有时调用。
     */
    private fun rotate() {
        val old = rotatedFile ?: return
        val cur = currentFile ?: return
        // The old backup is deleted first so that renameTo has a free target; only one older
        // generation survives.
        if (old.exists()) old.delete()
        cur.renameTo(old)
        // 下一次 log() 会自动创建一个空的新 current
    }

    /** 测试专用：把当前文件路径指向传入的临时目录，跳过 Context 依赖。 */
    internal fun initForTest(dir: File, maxBytesOverride: Long? = null) {
        synchronized(lock) {
            currentFile = File(dir, FILE_NAME)
            rotatedFile = File(dir, FILE_NAME_ROTATED)
            // Tests start from an empty current file and no backup, even if paths were already
            // set.
            currentFile?.writeText("")
            rotatedFile?.delete()
            testMaxBytes = maxBytesOverride
        }
    }

    /** 返回当前生效上限：测试覆盖值优先，否则为默认上限。 */
    private fun effectiveMaxBytes(): Long = testMaxBytes ?: MAX_FILE_BYTES
}
