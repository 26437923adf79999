/*
 * Callback for a cache load: its URI and amount on success, or the exception on failure.
 */
package com.brarivel.vivaticket.cache;

import android.net.Uri;

public interface CacheLoadingObserver {

  void loadingOfCacheFinished(Uri uri, int amount);

  void loadingOfCacheFailed(Exception exception);
}
