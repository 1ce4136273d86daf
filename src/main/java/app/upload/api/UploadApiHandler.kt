package app.upload.api

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import api.model.CheckResponse
import api.model.EventsRequest
import api.model.GeneralResponse
import api.model.InitResponse
import app.analytics.event.Event
import app.di.RecorderApiFactory
import app.di.ServiceLocator
import app.http.client.CallbackForwarder
import app.http.client.ListenerCallback
import app.http.client.ListenerForwarder
import app.http.client.Services
import app.http.request.MultipartPostTask
import app.http.request.model.Query
import app.http.request.model.part.FilePart
import app.http.request.model.part.MultipartPart
import app.http.request.model.part.StringPart
import app.http.request.model.request.ApiRequest
import app.http.request.model.request.MultipartRequest
import app.overlay.ContextExtractor
import app.overlay.FileUtil
import app.overlay.Logger
import app.overlay.SdkPreferences
import app.upload.client.RestClient
import keyboard.event.RecordData
import sdk.recorder.api.ApiHandlerBase
import sdk.recorder.api.VideoUploadTask
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class UploadApiHandler : ApiHandlerBase() {

    private val environment by lazy { RecorderApiFactory.environment }
    private val uploadDispatcher by lazy { ServiceLocator.uploadDispatcher }
    private val apiClient by lazy { RecorderApiFactory.api }
    private val serializer by lazy { RecorderApiFactory.jsonSerializer() }
    private val sessionStore = lazy { ServiceLocator.sessionStore }

    fun getSessionStore() = sessionStore.value

    /**
     * Returns true when the upload must wait. Null options count as "mobile data not allowed", so
     * without options only a connected Wi-Fi network lets uploads through. When mobile data is
     * allowed, nothing is checked and the result is always false.
     */
    fun isUploadBlocked(isCachedSession: Boolean): Boolean {
        val options = SdkPreferences.getOptions()

        if (options == null || !options.mobileData) {
            val connectivityManager = ContextExtractor.appContext().getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager

            val activeNetwork = connectivityManager.activeNetworkInfo

            if (activeNetwork != null
                    && activeNetwork.isConnected
                    && activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
            } else {
                Logger.log(LogAspect.PRIVATE, LOG_TAG, "Cannot upload recording data -> no WIFI && mobile not allowed")

                // For a cached session, the uploader is moved on to the next item so a blocked
                // upload does not stall its queue.
                if (isCachedSession) {
                    cachedSessionUploader().uploadNext()
                }

                return true
            }
        }

        return false
    }

    companion object {

        private const val LOG_TAG = "UploadApiHandler"
    }

    fun uploadRecordingData(sessionName: String, isCachedSession: Boolean, recordingOrder: String) {
        if (isUploadBlocked(isCachedSession)) {
            return
        }

        val bundle: RecordingDataBundle

        // Any build failure ends the attempt, including a non-numeric duration or a missing writer
        // host. For a live session, its files are then cleaned up. For a cached session, the
        // recording is reported as uploaded so the queue goes on.
        try {
            bundle = buildRecordingDataBundle(isCachedSession, sessionName, recordingOrder)
        } catch (e: Exception) {
            if (!isCachedSession) {
                cleanUpSession(sessionName)
            } else {
                cachedSessionUploader().recordingDataUploaded(true)
            }
            return
        }

        uploadDispatcher.identify()

        val recordingApi = apiClient

        val listener = object : Services.Callback<Void> {
            override fun onResponse(code: Int, body: Void?) {
                // Handler() binds to the looper of the thread that delivers the response, so that
                // thread must have one.
                Handler().post(VideoUploadTask(this))
            }

            override fun onFailure(exception: Exception) {
                // A failed live upload is not retried here. Only a cached session moves on to the
                // next item.
                if (isCachedSession) {
                    cachedSessionUploader().uploadNext()
                }
            }
        }

        val request = MultipartRequest(bundle.url, bundle.parts, bundle.queries, null, false, null)
        val client = recordingApi.client()
        val forwarder = CallbackForwarder(listener)
        val requestCallback = RestClient.RequestCallback(forwarder)

        // the client creates its executor on first use
        if (client.executor == null) {
            client.executor = client.createExecutor()
        }
        val executor = client.executor
        if (executor != null) {
            // The post task is given a 30-second limit on the executor.
            executor.execute(forwarder, MultipartPostTask(client, request, requestCallback), 30L, TimeUnit.SECONDS)
        } else {
            // Without an executor, the failure still goes through the same callback chain as a
            // failed request.
            requestCallback.onFailure(RestClient.EnqueueException("Could not enqueue post because executor is null"))
        }
    }

    // builds url, multipart parts and query params of a recording upload
    @Throws(MissingEventDataException::class, MissingSessionIdException::class, MissingSessionStateException::class)
    fun buildRecordingDataBundle(
            isCachedSession: Boolean,
            sessionName: String,
            recordingOrder: String
    ): RecordingDataBundle {
        val eventsFile = FileUtil.sessionInitInfoFile(false, sessionName, recordingOrder)
        // The events file is required, because its JSON is sent as event_data and also feeds
        // record_data below.
        val eventsData = FileUtil.readFile(eventsFile) ?: throw MissingEventDataException()

        val sessionDurationFile = FileUtil.configDurationFile(false, sessionName, recordingOrder)
        val sessionDurationStr = FileUtil.readFile(sessionDurationFile)

        if (sessionDurationStr == null || sessionDurationStr.isEmpty())
            throw MissingSessionIdException()

        // The duration file must hold a whole number, such as "12000" with optional surrounding
        // whitespace. Any other content throws NumberFormatException.
        val sessionDuration = sessionDurationStr.trim().toLong()

        val recordingReadyResponses: CheckResponse?
        val initResponse: InitResponse?

        if (isCachedSession) {
            // Cached sessions take state from the uploader's cached session, and live ones from
            // the in-memory session. In both, init responses are keyed by recordingOrder.
            recordingReadyResponses = cachedSessionUploader().cachedSession?.checkResponse
            initResponse = cachedSessionUploader().cachedSession?.initResponses?.get(recordingOrder)
        } else {
            recordingReadyResponses = sessionHandler.getMemoryCachedSession(sessionName).checkResponse
            initResponse = sessionHandler.getMemoryCachedSession(sessionName).initResponses[recordingOrder]
        }

        if (recordingReadyResponses == null || initResponse == null)
            throw MissingSessionStateException()

        // A check response without recording data throws here, which callers treat as a failed
        // build.
        val writerHost = recordingReadyResponses.recording!!.writerHost
        val url = "https://$writerHost/write"

        val recordingFile = FileUtil.sessionRecordVideoFile(false, sessionName, recordingOrder)

        val parts = listOf(
                FilePart("video_data", recordingFile),
                StringPart("event_data", eventsData),
                JSONObject(eventsData).let {
                    // getLong throws JSONException if session_start or session_duration is missing
                    // from the events JSON. The duration query below comes from the separate
                    // duration file, not from this field.
                    StringPart("record_data", serializer.toJson(RecordData(
                            recordingOrder,
                            it.getLong("session_start"),
                            it.getLong("session_duration")))
                    )
                }
        )

        val queries = listOf(
                Query("group", recordingReadyResponses.options.group),
                Query("rid", initResponse.rid ?: throw MissingSessionStateException()),
                Query("vid", getSessionStore().getVidForSession(sessionName) ?: throw MissingSessionStateException()),
                // environment type: 0 = alfa, 1 = beta, anything else = production
                Query("serverHost", when (environment.type) {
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

    fun cleanUpSession(sessionId: String) {
        // The session is left in place while its session folder or video-images folder still has
        // work worth handling. Otherwise the whole session path is deleted and the session is
        // dropped from the store.
        if (FileUtil.isFolderWorthHandling(FileUtil.sessionFile(true, false, sessionId))
                || FileUtil.isFolderWorthHandling(FileUtil.videoImagesFile(true, false, sessionId))) {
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
         * The check response is chosen by checkResponse() for cached or live sessions. The init
         * response for a live session comes from the current session only, not from sessionName.
         */
        val eventsReadyResponse = checkResponse(isCachedSession)
        val initResponse: InitResponse?

        if (isCachedSession) {
            initResponse = cachedSessionUploader().cachedSession?.initResponses?.get(recordingOrder)
        } else {
            initResponse = sessionHandler.currentSession?.initResponses?.get(recordingOrder)
        }

        if (eventsReadyResponse == null || initResponse == null)
            throw MissingSessionStateException()

        /**
         * Events go to the analytics writer host, not to the recording writer host used for video.
         */
        val url = "https://${eventsReadyResponse.analytics!!.writerHost}/rec/events/android"
        val events = eventsRequest.events

        val queries = listOf(
                Query("rid", initResponse.rid ?: throw MissingSessionStateException()),
                Query("sid", initResponse.sid ?: throw MissingSessionStateException()),
                Query("vid", getSessionStore().getVidForSession(sessionName) ?: throw MissingSessionStateException()),
                Query("key", ContextExtractor.appContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
                        .getString("SDK_SETTING_KEY", "NOT_DEFINED")!!),
                Query("group", eventsReadyResponse.options.group)
        )

        return EventsBatchBundle(url, events, queries)
    }

    data class EventsBatchBundle(
            val url: String,
            val events: List<Event>,
            val queries: List<Query>
    )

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
            // On a build failure, the single batch file is deleted, so those events are dropped.
            // The files in batchPathMultiple are kept.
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

            // The uploader is told analytics are done even for a live session, so a cached queue
            // never waits on a batch that cannot be built.
            cachedSessionUploader().analyticsDataUploaded()

            return
        }

        /**
         * The dispatcher runs identify() before each upload, in the same order as the recording
         * path.
         */
        uploadDispatcher.identify()

        val recordingApi = apiClient

        recordingApi.client().post(ApiRequest(
                bundle.url,
                recordingApi.serializer().toJson(bundle.events),
                0,
                bundle.queries,
                null,
                false,
                null
        ), ListenerForwarder(ListenerCallback(object : ListenerCallback.Listener<GeneralResponse> {
            override fun onSuccess(responseBody: GeneralResponse) {
                // On success, the uploaded batch file is deleted so it is not sent again. A cached
                // session also signals that its analytics step is complete.
                if (isCachedSession) {
                    if (batchPath != null) {
                        FileUtil.deleteFile(batchPath)
                    }

                    cachedSessionUploader().analyticsDataUploaded()
                } else {
                    Logger.log(LogAspect.PRIVATE, LOG_TAG, "Upload events batch response batchPath=[$batchPath]")
                    // For a live session, either the single file or the set of files is deleted,
                    // depending on which one was passed.
                    if (batchPath != null) {
                        FileUtil.deleteFile(batchPath)
                    } else {
                        FileUtil.deleteFiles(batchPathMultiple)
                    }
                }
            }

            // Batch files stay on disk after a failure. Only a cached session advances its queue.
            override fun onFailure() {
                Logger.warn(LogAspect.PRIVATE, LOG_TAG, "Upload events batch rest call failed -> fallback")

                if (isCachedSession) {
                    cachedSessionUploader().uploadNext()
                }
            }
        })))
    }

    abstract class UploadRequestException : Exception()

    class MissingEventDataException : UploadRequestException()

    class MissingSessionIdException : UploadRequestException()

    class MissingSessionStateException : UploadRequestException()
}
