package unnamed;

/**
 * The RTSP methods: UNKNOWN stands for any method that is not handled.
 */
enum RtspMethod {
    UNKNOWN, OPTIONS, ANNOUNCE, SETUP, RECORD, SET_PARAMETER, GET_PARAMETER, FLUSH, TEARDOWN
}
