/*
 * Gives names to MediaPlayer error codes for logging. fromCode maps each of the six known
 * MediaPlayer constants to its matching constant, and any other value to UNEXPECTED.
 */
package app.video.plugin;

import android.media.MediaPlayer;

enum MediaError {

	MEDIA_ERROR_UNKNOWN(MediaPlayer.MEDIA_ERROR_UNKNOWN), MEDIA_ERROR_SERVER_DIED(MediaPlayer.MEDIA_ERROR_SERVER_DIED), MEDIA_ERROR_IO(
			MediaPlayer.MEDIA_ERROR_IO), MEDIA_ERROR_MALFORMED(MediaPlayer.MEDIA_ERROR_MALFORMED), MEDIA_ERROR_UNSUPPORTED(
			MediaPlayer.MEDIA_ERROR_UNSUPPORTED), MEDIA_ERROR_TIMED_OUT(MediaPlayer.MEDIA_ERROR_TIMED_OUT), UNEXPECTED(Integer.MIN_VALUE);

	public static MediaError fromCode(int code) {
		switch (code) {
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			return MEDIA_ERROR_UNSUPPORTED;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			return MEDIA_ERROR_MALFORMED;
		case MediaPlayer.MEDIA_ERROR_IO:
			return MEDIA_ERROR_IO;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			return MEDIA_ERROR_SERVER_DIED;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			return MEDIA_ERROR_TIMED_OUT;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			return MEDIA_ERROR_UNKNOWN;
		default:
			return UNEXPECTED;
		}
	}

	/**
	 * The MediaPlayer value each constant wraps, with Integer.MIN_VALUE for UNEXPECTED. fromCode
	 * matches on the MediaPlayer constants, not on this field.
	 */
	final int code;

	private MediaError(int code) {
		this.code = code;
	}
}
