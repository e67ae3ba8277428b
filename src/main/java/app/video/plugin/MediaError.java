package app.video.plugin;

/**
 * Codes match MediaPlayer's error values and are used for both the what and extra arguments.
 */
enum MediaError {

	MEDIA_ERROR_UNKNOWN(1), MEDIA_ERROR_SERVER_DIED(100), MEDIA_ERROR_IO(-1004), MEDIA_ERROR_MALFORMED(-1007), MEDIA_ERROR_UNSUPPORTED(
			-1010), MEDIA_ERROR_TIMED_OUT(-110), UNEXPECTED(Integer.MIN_VALUE);

	public static MediaError fromCode(int code) {
		switch (code) {
		case -1010:
			return MEDIA_ERROR_UNSUPPORTED;
		case -1007:
			return MEDIA_ERROR_MALFORMED;
		case -1004:
			return MEDIA_ERROR_IO;
		case 100:
			return MEDIA_ERROR_SERVER_DIED;
		case -110:
			return MEDIA_ERROR_TIMED_OUT;
		case 1:
			return MEDIA_ERROR_UNKNOWN;
		default:
			// Unmatched codes map to UNEXPECTED, whose code is MIN_VALUE, not the input.
			return UNEXPECTED;
		}
	}

	final int code;

	private MediaError(int code) {
		this.code = code;
	}
}
