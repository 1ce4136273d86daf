/*
 * Keeps the app's session storage under the files directory's "sessions" folder. It reads, writes
 * and deletes files, logging failures instead of throwing them, builds the session file paths, and
 * caches analytics events as JSON. It also frees space by deleting one session folder when the
 * stored data grows too large. That size check goes through a lazily created SdkFolderFile. The
 * last measured size is cached in shared preferences and refreshed in the background while it is
 * under 30 seconds old.
 */
package app.overlay

import android.content.Context
import android.os.StatFs
import app.analytics.event.Event
import app.json.schema.JsonMapper
import app.json.schema.JsonName
import app.json.schema.JsonSerializable
import app.overlay.thread.NamedThreadFactory
import util.FormatKt
import com.smartlook.sdk.smartlook.util.annotations.LogAspect.PRIVATE
import org.json.JSONArray
import org.json.JSONObject
import app.di.ServiceLocator
import app.json.holder.JsonSerializerHolder
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.min

@Suppress("TooManyFunctions")
object FileUtil {

    private const val LOG_TAG = "FileUtil"

    private val separator = File.separator
    /**
     * Evaluated when FileUtil is first touched, so ContextHolder must already hold the app context
     * by then.
     */
    private val appFilesPath = ContextHolder.getAppContext().filesDir.toString()
    @JvmField
    val sessionsRootPath = "$appFilesPath${separator}sessions"
    /**
     * Created on the first tryToFreeSpaceForWrite call and then reused, so its executor and
     * pending task carry over between calls.
     */
    private var sizeCalculator: SdkFolderFile? = null

    @JvmStatic
    fun isWorthHandling(folder: File): Boolean {
        var worthHandling = false

        try {
            // listFiles yields null for a non-directory or on I/O error; isNullOrEmpty counts that
            // as not worth handling.
            worthHandling = folder.exists() && !folder.listFiles().isNullOrEmpty()
            Logger.debug(PRIVATE, LOG_TAG, "Check if folder is worth handling: folder=[${folder.path}] worthHandling=[$worthHandling]")
        } catch (exception: Exception) {
            ErrorLogger.logException(PRIVATE, LOG_TAG, exception)
        }

        // Stays false if the check threw.
        return worthHandling
    }

    @JvmStatic
    fun readFile(fileToRead: File): String? {
        // Remains null when the file is missing or reading fails.
        var content: String? = null

        Logger.debug(PRIVATE, LOG_TAG, "Reading file from path=[${fileToRead.path}")

        try {
            if (fileToRead.exists()) {
                content = fileToRead.readText()
            }
        } catch (exception: Exception) {
            ErrorLogger.logException(PRIVATE, LOG_TAG, exception)
        }

        // Logged even when nothing was read.
        Logger.verbose(PRIVATE, LOG_TAG, "Content read:\n$content")
        return content
    }

    @JvmStatic
    fun deleteFile(file: File) {
        try {
            if (file.exists()) {
                // deleteRecursively also removes directory contents; its result is ignored, so a
                // partial delete goes unreported.
                file.deleteRecursively()
            }
        } catch (exception: Exception) {
            ErrorLogger.logException(PRIVATE, LOG_TAG, exception)
        }
    }

    @JvmStatic
    fun deleteFiles(files: Array<File>?) {
        if (files != null) {
            try {
                // deleteFile already catches its own exceptions.
                files.forEach { file -> deleteFile(file) }
            } catch (exception: Exception) {
                ErrorLogger.logException(PRIVATE, LOG_TAG, exception)
            }
        }
    }

    @JvmStatic
    fun writeFile(content: String, file: File) {
        Logger.debug(PRIVATE, LOG_TAG, "Writing file to path=[${file.path}]")
        Logger.verbose(PRIVATE, LOG_TAG, "Content to write:\n$content")

        try {
            // createNewFile leaves an existing file in place and writeText then overwrites it. The
            // parent folder must already exist; the path helpers create it when createNeeded is
            // true.
            file.createNewFile()
            file.writeText(content)
        } catch (exception: IOException) {
            // Only IOException is caught here; other exceptions reach the caller.
            Logger.warn(PRIVATE, LOG_TAG, "writeContentToFile: ${file.path} FAILED")
        }
    }

    @JvmStatic
    fun fileExists(file: File): Boolean {
        var exists = false

        try {
            Logger.debug(PRIVATE, LOG_TAG, "Check if file exists: file=[${file.name} (${file.path})] exists=[${file.exists()}]")
            exists = file.exists()
        } catch (exception: Exception) {
            ErrorLogger.logException(PRIVATE, LOG_TAG, exception)
        }

        return exists
    }

    @JvmStatic
    fun tryToFreeSpaceForWrite(): Boolean {
        // Built once and kept in the field.
        sizeCalculator = sizeCalculator ?: SdkFolderFile(sessionsRootPath)

        var success = false

        // Folder size stored by the last calculation, if it can be read
        val existingSizes: FolderSize? = try {
            // Any failure, such as a missing or unparsable stored value, yields null, which forces
            // a synchronous size calculation below.
            JsonSerializerHolder.getConfigReader().fromJson(
                ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE).getString(
                    "FOLDER_SIZE",
                    ""
                ),
                FolderSize::class.java
            )
        } catch (exception: Exception) {
            null
        }

        // Returns the cached size when fresh, otherwise walks the folder now.
        val newFolderSize = sizeCalculator!!.calculateSdkFolderSizeAsync(existingSizes)
        val freeMemory = getFreeMemory()

        // Example: 500,000,000 bytes free gives 20% = 100,000,000, so the limit is
        // min(200,000,000, 100,000,000) and a 120,000,000-byte folder triggers a delete. Below
        // 50,000,000 free bytes, a delete is attempted whatever the folder size. Double.toInt
        // saturates at Int.MAX_VALUE, so very large free space still gives the 200,000,000 limit.
        if (newFolderSize > min(200_000_000, (freeMemory * 0.2).toInt()) || freeMemory < 50_000_000) {
            try {
                // Only the first folder in FileComparator order is considered; if listFiles
                // returns null, the resulting exception is caught below.
                File(sessionsRootPath).listFiles().sortedWith(FileComparator()).firstOrNull()?.let { oldSessionFolder ->
                    if (ServiceLocator.getSessionHandler().getSessionName() != oldSessionFolder.name) {
                        // The current session's folder is never removed. If it sorts first,
                        // nothing is deleted and success stays false.
                        deleteFile(oldSessionFolder)
                        success = true
                    }
                }
            } catch (exception: Exception) {
                // Space could not be freed, reported through the result
            }
        } else {
            // Within limits, so no deletion is needed.
            success = true
        }

        Logger.debug(PRIVATE, LOG_TAG, "tryToFreeSpaceForWrite success=[$success]")
        // At most one folder is removed per call; callers may need to retry.
        return success
    }

    @JvmStatic
    fun saveEventsToCache(file: File, events: ArrayList<Event>) {
        Logger.debug(PRIVATE, "Cache", "Save analytics events to cache: path=[${file.path}]")
        events.run {
            // The whole list is encoded as one JSON document that replaces the file's contents.
            val encoded = JsonSerializerHolder.getConfigReader().toJson(this)
            writeFile(encoded, file)
        }
    }

    @JvmStatic
    fun <T> loadFromCache(cacheFile: File, desiredClass: Class<T>): T? {
        // A missing or unreadable file skips straight to the final null.
        readFile(cacheFile)?.let { content ->
            Logger.debug(PRIVATE, "Cache", "Load object from cache: desiredClass=[${desiredClass.simpleName}] filePath=[${cacheFile.path}]")
            Logger.verbose(PRIVATE, "Cache", "Cached object content:\n$content")

            // A parse failure is logged and gives null, the same result as a missing file.
            return try {
                val reader = JsonSerializerHolder.getConfigReader()
                reader.fromJson(content, desiredClass)
            } catch (exception: Exception) {
                ErrorLogger.logException(PRIVATE, LOG_TAG, exception)
                null
            }
        }
        return null
    }

    @JvmStatic
    fun loadAnalyticsEvents(folder: File): ArrayList<Event> {
        val events = ArrayList<Event>()

        Logger.debug(PRIVATE, "Cache", "Load analytics events from folder=[${folder.path}]")

        try {
            // Each file must hold a JSON array of event objects. Because the catch is outside the
            // loop, one bad file stops the scan, but events parsed before it are kept.
            folder.listFiles()?.forEach { file ->
                readFile(file)?.let { content ->
                    val jsonArray = JSONArray(content)
                    for (jsonEvent in FormatKt.toJsonObjects(jsonArray)) {
                        events.add(Event.parser.parse(jsonEvent))
                    }
                }
            }
        } catch (exception: Exception) {
            ErrorLogger.logException(PRIVATE, "Cache", exception)
        }

        return events
    }

    @JvmStatic
    fun saveJson(json: JSONObject, file: File) {
        writeFile(json.toString(), file)
    }

    @JvmStatic
    fun getFreeMemory(): Long {
        StatFs(appFilesPath).let {
            // Bytes available to the app on the files directory's volume; e.g. 1,000,000 blocks ×
            // 4,096 bytes = 4,096,000,000.
            val freeMemory = it.availableBlocksLong * it.blockSizeLong
            Logger.info(PRIVATE, "Memory", "Free memory [${ErrorLogger.formatSize(freeMemory)}]")
            return freeMemory
        }
    }

    /**
     * Resolves to sessions/<sessionKey>/<suffixes...>.
     */
    @JvmStatic
    fun sessionPathOf(root: Boolean, createNeeded: Boolean, sessionKey: String, vararg suffixes: String): File =
        buildPath(root, createNeeded, sessionKey, suffixes)

    /**
     * Resolves to sessions/<sessionKey>/session/<suffixes...>.
     */
    @JvmStatic
    fun sessionFile(root: Boolean, createNeeded: Boolean, sessionKey: String, vararg suffixes: String): File =
        buildPath(root, createNeeded, sessionKey, "session", suffixes)

    /**
     * Resolves to sessions/<sessionKey>/session/<recordNumber>/session.txt.
     */
    @JvmStatic
    fun sessionTextFile(createNeeded: Boolean, sessionKey: String, recordNumber: String): File =
        sessionFile(false, createNeeded, sessionKey, recordNumber, "session.txt")

    @JvmStatic
    fun sessionAnalyticsFile(root: Boolean, createNeeded: Boolean, sessionKey: String, vararg suffixes: String): File =
        buildPath(root, createNeeded, sessionKey, "session", "analytics", suffixes)

    /**
     * Resolves to sessions/<sessionKey>/session_setting/<key>/session_recording_info.txt.
     */
    @JvmStatic
    fun sessionRecordingInfoFile(createNeeded: Boolean, sessionKey: String, key: String): File =
        sessionSettingFile(false, createNeeded, sessionKey, key, "session_recording_info.txt")

    @JvmStatic
    fun analyticsFile(root: Boolean, createNeeded: Boolean, sessionKey: String, vararg suffixes: String): File =
        buildPath(root, createNeeded, sessionKey, "analytics", suffixes)

    @JvmStatic
    fun sessionInitInfoFile(createNeeded: Boolean, sessionKey: String): File =
        sessionSettingFile(false, createNeeded, sessionKey, "session_init_info.txt")

    @JvmStatic
    fun sessionSettingFile(root: Boolean, createNeeded: Boolean, sessionKey: String, vararg suffixes: String): File =
        buildPath(root, createNeeded, sessionKey, "session_setting", suffixes)

    @JvmStatic
    fun sessionRecordVideoFile(createNeeded: Boolean, sessionKey: String, recordNumber: String): File =
        videoImagesFile(false, createNeeded, sessionKey, recordNumber, "session_record.mp4")

    @JvmStatic
    fun configDurationFile(createNeeded: Boolean, sessionKey: String, recordNumber: String): File =
        videoImagesFile(false, createNeeded, sessionKey, recordNumber, "config_duration.txt")

    /**
     * The time value becomes a directory name under video_images.
     */
    @JvmStatic
    fun configRawFile(createNeeded: Boolean, sessionKey: String, time: Int): File =
        videoImagesFile(false, createNeeded, sessionKey, time.toString(), "config_raw.txt")

    @Suppress("ConstParameter")
    @JvmStatic
    fun videoImagesFile(root: Boolean, createNeeded: Boolean, sessionKey: String, vararg suffixes: String): File =
        buildPath(root, createNeeded, sessionKey, "video_images", suffixes)

    /**
     * Example: buildPath(false, true, "abc", "video_images", arrayOf("3", "config_raw.txt"))
     * returns <files>/sessions/abc/video_images/3/config_raw.txt and creates
     * <files>/sessions/abc/video_images/3/ first. Parts that are neither strings nor arrays are
     * dropped silently, as are non-string array elements.
     */
    private fun buildPath(root: Boolean, createNeeded: Boolean, vararg pathParts: Any): File {
        val pathBuilder = StringBuilder(sessionsRootPath)
        // Parts are either single strings or arrays of strings, kept in the given order
        pathParts.flatMap { part ->
            when (part) {
                is String -> listOf(part)
                is Array<*> -> part.filterIsInstance(String::class.java)
                else -> emptyList()
            }
        }
            .forEach { part ->
                pathBuilder.append(separator).append(part)
            }
        // The trailing separator marks the whole path as a folder, so the folder itself is created
        // below.
        if (root) {
            pathBuilder.append(separator)
        }
        val path = pathBuilder.toString()
        if (createNeeded) {
            try {
                var folderPath = path
                if (!root) {
                    // For a file path, only its parent folder is created, by cutting the last
                    // segment.
                    folderPath = folderPath.substringBeforeLast(separator) + separator
                }
                val folder = File(folderPath)
                if (!folder.exists()) {
                    // The mkdirs result is ignored; a failure surfaces later, when the file is
                    // written.
                    folder.mkdirs()
                }
            } catch (exception: Exception) {
                ErrorLogger.logException(PRIVATE, LOG_TAG, exception)
            }
        }
        return File(path)
    }

    /**
     * Treats the sessions root as a File and owns the background size calculation.
     */
    class SdkFolderFile(folderPath: String) : File(folderPath) {

        /**
         * Only the most recently submitted task is tracked, so only that one can be cancelled.
         */
        var pendingFolderSizeTask: Future<*>? = null
        val calculateFolderSizeTask: Runnable = Runnable { calculateAndCache() }
        /**
         * A pool of two worker threads; its threads are named through NamedThreadFactory.
         */
        val executor: ExecutorService = Executors.newFixedThreadPool(2, NamedThreadFactory("fsize"))

        fun sizeOf(file: File?): Long {
            var size = 0L
            try {
                if (file != null && file.exists()) {
                    // Sums the length of every walked entry except .jpg files, including the root
                    // and any subdirectories. Example: a.mp4 of 1,000 bytes, b.jpg of 500 and
                    // c.txt of 20 give 1,020, plus whatever length() reports for the directories.
                    size = file.walkTopDown().filter { it.name.endsWith(".jpg", ignoreCase = true).not() }.fold(0L) { acc, f ->
                        acc + f.length()
                    }
                }
            } catch (exception: Exception) {
                ErrorLogger.logException(PRIVATE, LOG_TAG, exception)
            }
            // A failed walk is logged and counts as 0 bytes.
            return size
        }

        fun calculateAndCache(): Long {
            // Runs on the calling thread, or on an executor thread when submitted as
            // calculateFolderSizeTask.
            val size = sizeOf(this)

            // The timestamp defaults to now, which starts a new 30-second freshness window.
            val newFolderSize = FolderSize(size = size)
            val preference = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
            // apply saves in the background under the same key that tryToFreeSpaceForWrite reads.
            preference.edit().putString("FOLDER_SIZE", JsonSerializerHolder.getConfigReader().toJson(newFolderSize)).apply()
            Logger.verbose(PRIVATE, LOG_TAG, "[Slow] SDK folder size calculated: ${ErrorLogger.formatSize(size)}")
            return size
        }

        companion object {
            /**
             * How long a stored FolderSize counts as fresh.
             */
            val TTL_MILLIS = TimeUnit.SECONDS.toMillis(30L)
        }
    }

    /**
     * Returns the cached folder size while it is fresh and refreshes it in background,
     * otherwise calculates the folder size right away.
     */
    private fun SdkFolderFile.calculateSdkFolderSizeAsync(folderSize: FolderSize?): Long {
        // 1. If cached folder info is not available or expired
        if (folderSize == null || System.currentTimeMillis() - folderSize.timestamp > SdkFolderFile.TTL_MILLIS) {
            // - Cancel the calculation task
            pendingFolderSizeTask?.cancel(true)
            // A stale or missing cache makes the caller wait for a full walk.
            pendingFolderSizeTask = null
            return calculateAndCache()
        }
        // 2. Cached FolderSize is available, run the task in background
        pendingFolderSizeTask?.cancel(true)
        pendingFolderSizeTask = null
        // The background result is only seen on a later call, through shared preferences. Because
        // it renews the timestamp, calls less than 30 seconds apart keep taking this fast path.
        pendingFolderSizeTask = executor.submit(calculateFolderSizeTask)
        // Return cached folderSize
        Logger.verbose(PRIVATE, LOG_TAG, "[Fast] SDK folder size loaded from cache: ${ErrorLogger.formatSize(folderSize.size)}")
        // This value may be up to TTL_MILLIS old.
        return folderSize.size
    }

    /**
     * timestamp records when size was measured, in epoch milliseconds.
     */
    data class FolderSize(var size: Long, var timestamp: Long = System.currentTimeMillis()) : JsonSerializable {
        companion object : JsonMapper<FolderSize> {
            @JvmStatic
            val fieldDescriptors =
                listOf(
                    JsonName("size", false),
                    JsonName("timestamp", false)
                )

            /**
             * Both keys are required; getLong throws when one is missing, and
             * tryToFreeSpaceForWrite then treats the cache as absent.
             */
            override fun parse(json: JSONObject): FolderSize = FolderSize(
                size = json.getLong("size"),
                timestamp = json.getLong("timestamp")
            )
        }

        /**
         * Writes the same keys that parse reads.
         */
        override fun toJson() = JSONObject().apply {
            put("size", size)
            put("timestamp", timestamp)
        }
    }
}
