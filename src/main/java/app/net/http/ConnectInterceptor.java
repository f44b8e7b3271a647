/*
 * Sets up the network stream for the current request on its stream allocation, then passes the
 * request, allocation, new stream and connection on to the next interceptor.
 */
package app.net.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.connection.StreamAllocation;
import okhttp3.internal.http.RealInterceptorChain;

public final class ConnectInterceptor implements Interceptor {
   public final OkHttpClient client;

   public ConnectInterceptor(OkHttpClient client) {
      this.client = client;
   }

   @Override
   public Response intercept(Interceptor.Chain chain) throws IOException {
      // The cast means this interceptor works only inside an OkHttp RealInterceptorChain; any
      // other Chain throws ClassCastException here.
      RealInterceptorChain realChain = (RealInterceptorChain)chain;
      Request request = realChain.request();
      StreamAllocation allocation = realChain.streamAllocation();
      // Requests other than GET get the more thorough connection health check
      boolean doExtensiveHealthChecks = !request.method().equals("GET");
      // Java evaluates arguments left to right, so newStream runs before connection() is read, and
      // that read sees the connection newStream settled on.
      return realChain.proceed(request, allocation, allocation.newStream(this.client, chain, doExtensiveHealthChecks), allocation.connection());
   }
}
