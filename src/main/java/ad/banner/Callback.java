package ad.banner;

/**
 * Receives a string result.
 * 
 */
interface Callback {

	/**
	 * Implementations receive the outcome as a single string.
	 */
	void onResult(final String result);

}
