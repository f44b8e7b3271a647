/*
 * Picks which TLS connection spec to apply on each handshake attempt, walking the configured list
 * in order so that a failed handshake can retry with the next compatible spec.
 * selectConnectionSpec is called before a handshake and moves nextModeIndex past the spec it
 * returns. isRecoverable is called after a failure and switches later selections into fallback
 * mode. Both methods share nextModeIndex, isFallback and hasLaterCompatible, so isRecoverable
 * gives a useful answer only after a selectConnectionSpec call on the same instance.
 */
package app.net.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.net.UnknownServiceException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;

import okhttp3.ConnectionSpec;
import okhttp3.internal.Internal;

public final class ConnectionSpecSelector {
   private final List<ConnectionSpec> connectionSpecs;
   /**
    * Index of the first spec not yet tried; it only moves forward.
    */
   private int nextModeIndex;
   private boolean isFallback;
   /**
    * Recomputed on each selection: whether any spec after the chosen one also fits the socket.
    */
   private boolean hasLaterCompatible;

   public ConnectionSpecSelector(List connectionSpecs) {
      this.connectionSpecs = connectionSpecs;
      this.nextModeIndex = 0;
   }

   /**
    * Starts at nextModeIndex, so after a selection it only looks at specs later than the one just
    * chosen.
    */
   private final boolean hasCompatibleSpec(SSLSocket sslSocket) {
      for (int i = this.nextModeIndex; i < this.connectionSpecs.size(); i++) {
         if (this.connectionSpecs.get(i).isCompatible(sslSocket)) {
            return true;
         }
      }

      return false;
   }

   public ConnectionSpec selectConnectionSpec(SSLSocket sslSocket) throws UnknownServiceException {
      ConnectionSpec tlsConfiguration = null;
      int i = this.nextModeIndex;

      // With specs [A, B, C] where only B and C fit, the first call returns B and sets
      // nextModeIndex to 2, the second returns C and sets it to 3, and a third throws.
      for(int size = this.connectionSpecs.size(); i < size; ++i) {
         if (this.connectionSpecs.get(i).isCompatible(sslSocket)) {
            tlsConfiguration = this.connectionSpecs.get(i);
            this.nextModeIndex = i + 1;
            break;
         }
      }

      if (tlsConfiguration == null) {
         throw new UnknownServiceException("Unable to find acceptable protocols. isFallback=" + this.isFallback + ", modes=" + this.connectionSpecs + ", supported protocols=" + Arrays.toString(sslSocket.getEnabledProtocols()));
      } else {
         this.hasLaterCompatible = this.hasCompatibleSpec(sslSocket);
         Internal.instance.apply(tlsConfiguration, sslSocket, this.isFallback);
         return tlsConfiguration;
      }
   }

   // Retrying with a later spec only helps for TLS failures that are not
   // protocol errors, interruptions or certificate problems
   public boolean isRecoverable(IOException e) {
      // Set before the check, so the next selection applies its spec in fallback mode whether or
      // not this failure is recoverable.
      this.isFallback = true;
      return this.hasLaterCompatible && !(e instanceof ProtocolException) && !(e instanceof InterruptedIOException) && !(e instanceof SSLHandshakeException && e.getCause() instanceof CertificateException) && !(e instanceof SSLPeerUnverifiedException) && (e instanceof SSLHandshakeException || e instanceof SSLProtocolException || e instanceof SSLException);
   }
}
