package recording.sdk.visitor.segment

/**
 * The Segment identity last seen by [SegmentMiddleware] in the app's Segment payloads.
 */
class SegmentStore {

    @Volatile
    var anonymousId: String? = null

    @Volatile
    var userId: String? = null
}
