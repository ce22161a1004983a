// Stand-in for the ad network's SDK (com.facebook.ads): the error that an ad reports when it
// fails to load.
package com.facebook.ads;

/**
 * Empty, unlike the SDK's AdError, which carries an error code and message.
 */
public class AdError {
}
