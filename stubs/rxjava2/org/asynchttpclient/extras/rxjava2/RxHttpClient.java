/*
 * Stand-in for async-http-client-extras-rxjava2's RxHttpClient, which no registry here serves.
 * It holds only what TelemetryHttpClient calls, and is relocated with the libraries it wraps.
 */
package org.asynchttpclient.extras.rxjava2;

import io.reactivex.Single;
import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Request;
import org.asynchttpclient.Response;

/**
 * Exposes an {@link AsyncHttpClient} through RxJava 2 types.
 */
public class RxHttpClient {

  private final AsyncHttpClient asyncHttpClient;

  private RxHttpClient(AsyncHttpClient asyncHttpClient) {
    this.asyncHttpClient = asyncHttpClient;
  }

  public static RxHttpClient create(AsyncHttpClient asyncHttpClient) {
    return new RxHttpClient(asyncHttpClient);
  }

  /**
   * Each subscription executes the request anew, so a resubscribing retry sends it again.
   * Disposing cancels a request that is still running.
   */
  public Single<Response> prepare(Request request) {
    // Here prepare returns a Single, while the library's RxHttpClient returns a Maybe and also
    // offers an overload taking an AsyncHandler supplier.
    return Single.create(emitter -> {
      ListenableFuture<Response> future = asyncHttpClient.executeRequest(request,
          new AsyncCompletionHandler<Response>() {
            @Override
            public Response onCompleted(Response response) {
              emitter.onSuccess(response);
              return response;
            }

            @Override
            public void onThrowable(Throwable t) {
              emitter.tryOnError(t);
            }
          });
      emitter.setCancellable(() -> {
        if (!future.isDone()) {
          future.cancel(true);
        }
      });
    });
  }
}
