/*
 * Lets a profile supply the upstream side of a page's WebSocket. open receives a Request that
 * describes the socket and an Events sink, and returns a Channel that the page drives. Page sends
 * and closes go into the Channel, while the loader reports opening, messages, write progress,
 * closing and failure through Events. REFUSED is a ready-made loader that turns down every socket.
 */
package dev.calbevel.armaweave.embed;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/** Opens the upstream connection for an embedded page's {@code WebSocket}. */
@FunctionalInterface
public interface WebSocketLoader {

   /** Refuses every open: the page's socket fails and closes with code 1006, asynchronously. */
   WebSocketLoader REFUSED = (request, events) -> {
      // The callbacks run through runAsync's default executor, so open returns the Channel before
      // failed and closed fire; failed comes first, then closed with remote false.
      CompletableFuture.runAsync(() -> {
         events.failed("This profile has no WebSocket loader: " + request.url());
         events.closed(1006, "", false);
      });
      // Ignores every call and reports 0 buffered bytes, because no upstream connection exists.
      return new Channel() {
         @Override public long bufferedAmount() { return 0; }

         @Override public void sendText(String text) { }

         @Override public void sendBinary(byte[] data) { }

         @Override public void close(int code, String reason) { }

         @Override public void close() { }

         @Override public void goingAway() { }
      };
   };

   /** @param url the page's {@code ws(s)://} URL
    *  @param protocols the subprotocols the page asked for
    *  @param origin the page's origin
    *  @param referrer where the page was loaded from
    *  @param partition the storage partition the socket belongs to
    *  @param viewId the view the page runs in */
   record Request(String url, List<String> protocols, String origin, String referrer,
                  PartitionKey partition, int viewId) {

      /**
       * url, origin and referrer must be non-null, and protocols must be a list with no null
       * elements, or a NullPointerException is thrown; protocols is copied, and partition is not
       * checked.
       */
      public Request {
         Objects.requireNonNull(url, "url");
         protocols = List.copyOf(protocols);
         Objects.requireNonNull(origin, "origin");
         Objects.requireNonNull(referrer, "referrer");
      }

      /** This request bound to a partition and view. */
      public Request from(PartitionKey partition, int viewId) {
         // Goes through the canonical constructor, so the same checks run; only partition and
         // viewId change.
         return new Request(url, protocols, origin, referrer, partition, viewId);
      }
   }

   /** Callbacks that deliver the socket's state and messages to the page. */
   interface Events {
      /** The socket is up, with the negotiated subprotocol and extensions. */
      void opened(String protocol, String extensions);

      /** A text message to deliver to the page. */
      void text(String text);

      /** A binary message to deliver to the page. */
      void binary(byte[] data);

      /** Earlier sends were written. */
      void written();

      /** The socket closed. */
      void closed(int code, String reason, boolean remote);

      /** The socket failed. */
      void failed(String message);
   }

   /** The upstream side, driven by the page. */
   interface Channel {
      /** Bytes accepted for sending but not yet written; {@code 0} when unknown. */
      long bufferedAmount();

      /** A text message from the page. */
      void sendText(String text);

      /** A binary message from the page. */
      void sendBinary(byte[] data);

      /** Script-initiated close. */
      void close(int code, String reason);

      /** The page abandoned the socket. */
      void close();

      /** The page side of the channel is established. Does nothing by default. */
      default void established() { }

      /** The view is going away; release the connection without waiting. */
      void goingAway();
   }

   /** Opens the upstream socket for {@code request}, reporting to {@code events}. */
   Channel open(Request request, Events events);
}
