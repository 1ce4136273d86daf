/*
 * Uploads a session's recording (video file, event JSON and record metadata) and its event batches
 * to writer hosts named in earlier check and init server responses. Each upload first checks the
 * network policy, then builds a bundle of url, parts or body, and query parameters from files on
 * disk and the stored session state. Any error while building drops that upload: live sessions are
 * cleaned up or batch files deleted, and cached sessions are moved on. Recordings are posted as
 * multipart on the client's executor; event batches are enqueued as JSON, and their files are
 * deleted only after a successful response.
 */
package app.upload.api

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import api.model.CheckResponse
import api.model.EventsRequest
import api.model.GeneralResponse
import api.model.InitResponse
import app.analytics.event.Event
import app.di.ServiceLocator
import app.http.client.EmptyForwarder
import app.http.client.GeneralResponseForwarder
import app.http.client.ListenerCallback
import app.http.client.ResponseCode
import app.http.client.Services
import app.http.request.MultipartPostTask
import app.http.request.model.Query
import app.http.request.model.part.FilePart
import app.http.request.model.part.MultipartPart
import app.http.request.model.part.StringPart
import app.http.request.model.request.ApiRequest
import app.http.request.model.request.MultipartRequest
import app.json.holder.JsonSerializerHolder
import app.overlay.ContextHolder
import app.overlay.FileUtil
import app.overlay.Logger
import app.overlay.SdkPreferences
import core.http.HttpClient
import keyboard.event.RecordData
import sdk.recorder.api.BaseApiHandler
import sdk.recorder.api.VideoUploadTask
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class UploadApiHandler : BaseApiHandler() {

    /**
     * All members resolve their services on first use. sessionStore holds the Lazy object itself,
     * not a delegate, and is read through getSessionStore.
     */
    private val environment by lazy { JsonSerializerHolder.environment }
    private val uploadDispatcher by lazy { ServiceLocator.getRecorderApiHandler() }
    private val apiClient by lazy { ServiceLocator.getServices() }
    private val serializer by lazy { JsonSerializerHolder.getConfigReader() }
    private val sessionStore = lazy { ServiceLocator.getVidHashStore() }

    fun getSessionStore() = sessionStore.value

    /**
     * Returns true when mobile data is not allowed (no options, or mobileData is false) and there
     * is no connected Wi-Fi network. For example, options with mobileData = false on a cellular
     * connection give true, while the same options on connected Wi-Fi give false. When mobile data
     * is allowed, the network is never checked.
     */
    fun isUploadBlocked(isCachedSession: Boolean): Boolean {
        val options = SdkPreferences.instance.getOptions()

        if (options == null || !options.mobileData) {
            val connectivityManager = ContextHolder.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager

            val activeNetwork = connectivityManager.activeNetworkInfo

            // The Wi-Fi branch is empty and falls through to return false.
            if (activeNetwork != null
                    && activeNetwork.isConnected
                    && activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
            } else {
                Logger.debug(LogAspect.PRIVATE, LOG_TAG, "Cannot upload recording data -> no WIFI && mobile not allowed")

                // A blocked cached session tells the cached uploader to move on, so that one
                // blocked item does not stall its queue.
                if (isCachedSession) {
                    cachedSessionUploader.uploadNext()
                }

                return true
            }
        }

        return false
    }

    companion object {

        private const val LOG_TAG = "UploadApiHandler"
    }

    /**
     * Callers get no result: a blocked network, a build failure and a failed post all end here
     * without throwing.
     */
    fun uploadRecordingData(sessionName: String, isCachedSession: Boolean, recordingOrder: String) {
        if (isUploadBlocked(isCachedSession)) {
            return
        }

        val bundle: RecordingDataBundle

        try {
            bundle = buildRecordingDataBundle(isCachedSession, sessionName, recordingOrder)
        } catch (e: Exception) {
            // A live session whose data cannot be built is deleted from disk if nothing in it
            // still needs handling. A cached session is reported as uploaded with true, so the
            // queue does not retry it.
            if (!isCachedSession) {
                cleanUpSession(sessionName)
            } else {
                cachedSessionUploader.recordingDataUploaded(true)
            }
            return
        }

        uploadDispatcher.identify()

        // The listener carries the session id, cached flag and recording order, which
        // VideoUploadTask reads back from it.
        val listener = object : Callback(this@UploadApiHandler, sessionName, isCachedSession, recordingOrder) {
            override fun onResponse(code: Int, body: ResponseCode?) {
                // A refused upload (not 2xx) is a failure: its files are kept.
                if (code !in 200..299) return onFailure(java.io.IOException("HTTP $code"))
                // Handler() binds to the looper of the thread that delivers the response. The
                // success path reaches VideoUploadTask only through this post.
                Handler().post(VideoUploadTask(this))
            }

            // A failed post of a live session changes nothing; its files stay on disk.
            override fun onFailure(exception: Exception) {
                if (isCachedSession) {
                    cachedSessionUploader.uploadNext()
                }
            }
        }

        // The bundle's url, parts and queries go into the request unchanged.
        val request = MultipartRequest(bundle.url, bundle.parts, bundle.queries, null, false, null)
        val client = apiClient.client
        val forwarder = EmptyForwarder(listener)
        val requestCallback = HttpClient.RequestCallback(forwarder)

        // the client creates its executor on first use
        if (client.executor == null) {
            client.executor = client.createExecutor()
        }
        val executor = client.executor
        if (executor != null) {
            // The forwarder is passed together with the task, and the post is given a 30-second
            // timeout.
            executor.execute(forwarder, MultipartPostTask(client, request, requestCallback), 30L, TimeUnit.SECONDS)
        } else {
            // When no executor can be created, the failure is sent through the same request
            // callback that a failed post would use.
            requestCallback.onFailure(HttpClient.EnqueueException("Could not enqueue post because executor is null"))
        }
    }

    // builds url, multipart parts and query params of a recording upload
    @Throws(MissingEventDataException::class, MissingSessionIdException::class, MissingSessionStateException::class)
    fun buildRecordingDataBundle(
            isCachedSession: Boolean,
            sessionName: String,
            recordingOrder: String
    ): RecordingDataBundle {
        // The events file must exist and be readable; otherwise MissingEventDataException is
        // thrown.
        val eventsFile = FileUtil.sessionTextFile(false, sessionName, recordingOrder)
        val eventsData = FileUtil.readFile(eventsFile) ?: throw MissingEventDataException()

        val sessionDurationFile = FileUtil.configDurationFile(false, sessionName, recordingOrder)
        val sessionDurationStr = FileUtil.readFile(sessionDurationFile)

        // A missing or empty duration file is reported as MissingSessionIdException, not as a
        // missing duration.
        if (sessionDurationStr == null || sessionDurationStr.isEmpty())
            throw MissingSessionIdException()

        // The duration text is trimmed before parsing, so "1500\n" becomes 1500. Text that is not
        // a number throws NumberFormatException, and the caller catches it like any other build
        // error.
        val sessionDuration = sessionDurationStr.trim().toLong()

        val recordingReadyResponses: CheckResponse?
        val initResponse: InitResponse?

        if (isCachedSession) {
            // A cached session takes both responses from the uploader's single cached session, not
            // by sessionName. A live session looks them up in the tracker.
            recordingReadyResponses = cachedSessionUploader.cachedSession?.checkResponse
            initResponse = cachedSessionUploader.cachedSession?.responses?.get(recordingOrder)
        } else {
            recordingReadyResponses = sessionTracker.getSession(sessionName).checkResponse
            initResponse = sessionTracker.getSession(sessionName).initResponses[recordingOrder]
        }

        if (recordingReadyResponses == null || initResponse == null)
            throw MissingSessionStateException()

        // A check response without recording data throws NullPointerException here, and the caller
        // catches it.
        val writerHost = recordingReadyResponses.recording!!.writerHost
        val url = "https://$writerHost/write"

        val recordingFile = FileUtil.sessionRecordVideoFile(false, sessionName, recordingOrder)

        val parts = listOf(
                FilePart("video_data", recordingFile),
                StringPart("event_data", eventsData),
                JSONObject(eventsData).let {
                    // The events text is parsed again as JSON. session_start and session_duration
                    // must both be present, or JSONException is thrown.
                    StringPart("record_data", serializer.toJson(RecordData(
                            recordingOrder,
                            it.getLong("session_start"),
                            it.getLong("session_duration")))
                    )
                }
        )

        val queries = listOf(
                Query("group", recordingReadyResponses.options.storeGroup),
                Query("rid", initResponse.rid ?: throw MissingSessionStateException()),
                Query("vid", getSessionStore().getVidForSession(sessionName) ?: throw MissingSessionStateException()),
                // environment type: 0 = alfa, 1 = beta, anything else = production
                Query("serverHost", when (environment.code) {
                    0 -> "manager.alfa.recorder.example"
                    1 -> "manager.beta.recorder.example"
                    else -> "manager.recorder.example"
                }),
                Query("duration", sessionDuration.toString())
        )

        return RecordingDataBundle(
                url = url,
                parts = parts,
                queries = queries
        )
    }

    /**
     * Returns without deleting anything when either the session file or the video images file is
     * still worth handling. Otherwise it deletes the whole session path and drops the session's
     * vid mapping.
     */
    fun cleanUpSession(sessionId: String) {
        if (FileUtil.isWorthHandling(FileUtil.sessionFile(true, false, sessionId))
                || FileUtil.isWorthHandling(FileUtil.videoImagesFile(true, false, sessionId))) {
            return
        }

        FileUtil.deleteFile(FileUtil.sessionPathOf(true, false, sessionId))
        getSessionStore().removeSession(sessionId)
    }

    data class RecordingDataBundle(
            val url: String,
            val parts: List<MultipartPart>,
            val queries: List<Query>
    )

    // builds url and query params of an events batch upload
    @Throws(MissingSessionStateException::class)
    fun buildEventsBatchBundle(
            eventsRequest: EventsRequest,
            isCachedSession: Boolean,
            recordingOrder: String,
            sessionName: String
    ): EventsBatchBundle {
        /**
         * Unlike the recording path, a live session here reads the tracker's current session, not
         * the one named by sessionName.
         */
        val eventsReadyResponse = getCheckResponse(isCachedSession)
        val initResponse: InitResponse?

        if (isCachedSession) {
            initResponse = cachedSessionUploader.cachedSession?.responses?.get(recordingOrder)
        } else {
            initResponse = sessionTracker.currentSession?.initResponses?.get(recordingOrder)
        }

        if (eventsReadyResponse == null || initResponse == null)
            throw MissingSessionStateException()

        /**
         * A check response without analytics data throws NullPointerException, and the caller
         * catches it.
         */
        val url = "https://${eventsReadyResponse.analytics!!.writerHost}/rec/events/android"
        val events = eventsRequest.events

        val queries = listOf(
                Query("rid", initResponse.rid ?: throw MissingSessionStateException()),
                Query("sid", initResponse.sid ?: throw MissingSessionStateException()),
                Query("vid", getSessionStore().getVidForSession(sessionName) ?: throw MissingSessionStateException()),
                Query("key", ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
                        .getString("SDK_SETTING_KEY", "NOT_DEFINED")!!),
                Query("group", eventsReadyResponse.options.storeGroup)
        )

        return EventsBatchBundle(url, events, queries)
    }

    data class EventsBatchBundle(
            val url: String,
            val events: List<Event>,
            val queries: List<Query>
    )

    /**
     * Pass either batchPath for a single batch file or batchPathMultiple for several. A live
     * session deletes batchPathMultiple only when batchPath is null.
     */
    fun uploadEventsBatch(
            batchPath: File?,
            batchPathMultiple: Array<File>?,
            eventsRequest: EventsRequest,
            isCachedSession: Boolean,
            recordingOrder: String,
            sessionName: String
    ) {
        if (isUploadBlocked(isCachedSession)) {
            return
        }

        val bundle: EventsBatchBundle

        try {
            bundle = buildEventsBatchBundle(eventsRequest, isCachedSession, recordingOrder, sessionName)
        } catch (e: Exception) {
            // cannot upload
            if (batchPath != null) {
                try {
                    // remove events from disk
                    FileUtil.deleteFile(batchPath)
                } catch (e: Exception) {
                }
            }

            // This runs for live sessions too, not only cached ones.
            cachedSessionUploader.analyticsDataUploaded()

            return
        }

        uploadDispatcher.identify()

        apiClient.client.enqueue(ApiRequest(
                bundle.url,
                apiClient.config.toJson(bundle.events),
                0,
                bundle.queries,
                null,
                false,
                null
        ), GeneralResponseForwarder(ListenerCallback(object : ListenerCallback.Listener<GeneralResponse> {
            override fun onSuccess(responseBody: GeneralResponse) {
                // A cached session deletes only batchPath, ignores batchPathMultiple, and then
                // reports its analytics as uploaded.
                if (isCachedSession) {
                    if (batchPath != null) {
                        FileUtil.deleteFile(batchPath)
                    }

                    cachedSessionUploader.analyticsDataUploaded()
                } else {
                    Logger.debug(LogAspect.PRIVATE, LOG_TAG, "Upload events batch response batchPath=[$batchPath]")
                    if (batchPath != null) {
                        FileUtil.deleteFile(batchPath)
                    } else {
                        FileUtil.deleteFiles(batchPathMultiple)
                    }
                }
            }

            // On failure the batch files stay on disk. Only a cached session moves on to its next
            // item.
            override fun onFailure() {
                Logger.warn(LogAspect.PRIVATE, LOG_TAG, "Upload events batch rest call failed -> fallback")

                if (isCachedSession) {
                    cachedSessionUploader.uploadNext()
                }
            }
        })))
    }

    /**
     * Says which upload a response belongs to; VideoUploadTask reads it. isCachedSession is
     * true for a cached session's upload.
     */
    abstract class Callback(
            @JvmField val uploadApiHandler: UploadApiHandler,
            @JvmField val sessionId: String,
            @JvmField val isCachedSession: Boolean,
            @JvmField val recordingId: String
    ) : Services.Callback<ResponseCode>

    /**
     * All three build errors share this base, though the upload methods catch every Exception.
     */
    abstract class UploadRequestException : Exception()

    class MissingEventDataException : UploadRequestException()

    class MissingSessionIdException : UploadRequestException()

    class MissingSessionStateException : UploadRequestException()
}
