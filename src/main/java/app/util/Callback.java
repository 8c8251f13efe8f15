/*
 * A single-method callback that delivers its results as an untyped Object array.
 */
package app.util;

public interface Callback {
	void onResult(Object[] args);
}
