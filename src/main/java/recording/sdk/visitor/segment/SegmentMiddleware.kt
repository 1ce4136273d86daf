package recording.sdk.visitor.segment

import app.di.ServiceLocator
import com.segment.analytics.Middleware
import com.segment.analytics.integrations.BasePayload
import com.segment.analytics.integrations.TrackPayload
import org.json.JSONObject
import recording.sdk.SdkCore

/**
 * Source middleware for the app's Segment client: keeps the payloads' identity in [segmentStore] and, once
 * the SDK is set up, records each Segment track call as a custom event. Every payload is passed on unchanged.
 */
class SegmentMiddleware(private val segmentStore: SegmentStore) : Middleware {

    override fun intercept(chain: Middleware.Chain) {
        val payload = chain.payload()

        payload.anonymousId()?.let { segmentStore.anonymousId = it }
        payload.userId()?.let { segmentStore.userId = it }

        if (SdkCore.setupDone && payload.type() == BasePayload.Type.track && payload is TrackPayload) {
            val properties = payload.properties()
            ServiceLocator.getEventConfig().trackEvent(payload.event(), JSONObject(properties))
        }

        chain.proceed(payload)
    }
}
