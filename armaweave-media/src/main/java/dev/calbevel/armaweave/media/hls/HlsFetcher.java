/*
 * Fetches every resource of one HLS playback through a ResourceLoader. get retries with doubling
 * pauses. once gives each attempt its own token, linked to the caller's. attempt builds the
 * request and sorts statuses into retryable failures and refusals. await and read bound the wait
 * for the answer and for the body. Calls hands out renewable tokens per line of work, and close
 * cancels all of them and drops the host link, once. AES-128 keys are cached by address and shared
 * by every piece that names them.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.embed.Cancellation;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The byte-moving for one playback: playlists, pieces, init sections and AES-128 keys, fetched through the loader with retries,
 * timeouts and cancellation. Refusals are told apart from failures and are not retried.
 */
final class HlsFetcher {

  /** An answer that is not one: somebody said no, so trying again says nothing new. */
  private static final class Refused extends IOException { Refused(String message) { super(message); } }

  /** A call the playback called off. */
  static final class Cancelled extends IOException { Cancelled(String message) { super(message); } }

  /** A piece's bytes, decrypted, and how long the fetch took. */
  record Fetched(byte[] bytes, long nanos) { }
  /** {@code url} is the address the reply settled on. */
  record Text(String body, String url) { }

  /** Keys fetched so far, by their address. */
  private final Map<String, byte[]> keys = new ConcurrentHashMap<>();
  /**
   * Every line made by calls(), kept so that close can cancel each one's current token; guarded by
   * this object's lock.
   */
  private final List<Calls> calls = new ArrayList<>();

  /**
   * Limits in milliseconds: the wait for the loader's answer, then reading a playlist or key body,
   * then reading a piece or init body.
   */
  private static final long FIRST_BYTE_MILLIS = 10_000;
  private static final long TEXT_MILLIS = 20_000;
  private static final long PIECE_MILLIS = 120_000;

  private final ResourceLoader loader;
  private final ResourceRequest base;

  private final HlsOptions options;

  /**
   * Set only under the lock in close, but read without it by get and closed().
   */
  private volatile boolean closed;
  private volatile Runnable onClose = () -> { };
  private volatile Cancellation.Listener hostCancel;

  HlsFetcher(ResourceLoader loader, ResourceRequest request, HlsOptions options) {
    this.loader = loader;
    // The Range header belongs to one piece alone, and each attempt is cancelled on its own, so neither is carried in the base request.
    Map<String, String> headers = new HashMap<>(request.headers());
    headers.remove("range");
    this.base = request.toBuilder().headers(headers).integrity("")
      .cancellation(Cancellation.NONE).build();
    this.options = options;
    // Cancelling the host request's token closes this whole fetcher.
    hostCancel = request.cancellation().listen(this::close);
  }

  private static final int MAX_BACKOFF_STEPS = 3;

  /** Timeouts on loads, and cancels handed off so no caller waits on them; both on daemon threads of their own. */
  private static final ScheduledThreadPoolExecutor WATCH = watch();
  private static final java.util.concurrent.ThreadPoolExecutor AWAY = away();

  private static ScheduledThreadPoolExecutor watch() {
    // One thread serves every fetcher, since a timeout task only hands the close off to AWAY.
    ScheduledThreadPoolExecutor w =
      new ScheduledThreadPoolExecutor(1, r -> { Thread t = new Thread(r, "aw-media-hls-timeouts"); t.setDaemon(true); return t; });
    // A cancelled timeout leaves the queue at once.
    w.setRemoveOnCancelPolicy(true);
    return w;
  }

  /** Runs each cancel on a worker of its own and waits for none; idle workers go after five seconds. */
  private static java.util.concurrent.ThreadPoolExecutor away() {
    // No core threads and a SynchronousQueue: each cancel goes to an idle worker or a new thread,
    // so a slow cancel never holds up another.
    return new java.util.concurrent.ThreadPoolExecutor(0, Integer.MAX_VALUE, 5, java.util.concurrent.TimeUnit.SECONDS,
      new java.util.concurrent.SynchronousQueue<>(), r -> {
        Thread t = new Thread(r, "aw-media-hls-cancel");
        t.setDaemon(true);
        return t;
      });
  }

  /** A line of calls sharing one token at a time; every line's token is cancelled when this closes. */
  final class Calls {
    private Cancellation current = Cancellation.create();

    /** The token the next call is started with. */
    Cancellation token() { synchronized (HlsFetcher.this) { return current; } }

    /** Cancels the current token and hands out a fresh one, unless this is closed. */
    void renew() {
      final Cancellation old;
      synchronized (HlsFetcher.this) {
        if (closed) {
          return;
        }
        old = current;
        current = Cancellation.create();
      }
      // The old token is cancelled outside the lock and on AWAY, so its listeners never run on the
      // caller's thread or under the lock.
      AWAY.execute(old::cancel);
    }
  }

  synchronized Calls calls() {
    // Under the same lock as close(), so a line made after closing starts cancelled.
    var c = new Calls();
    if (closed) {
      c.current.cancel();
    }
    calls.add(c);
    return c;
  }

  /** Whether this has been closed. */
  boolean closed() {
    return closed;
  }

  /** The task run once when this closes. */
  void onClose(Runnable task) {
    // Replaces any earlier task. A task set after close has run is never run.
    this.onClose = task;
  }

  /** Cancels every line's current token, stops listening to the host's token and runs the close task; only the first call does anything. */
  void close() {
    List<Cancellation> last;
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
      last = new ArrayList<>(calls.size());
      for (var c : calls) {
        last.add(c.current);
      }
    }
    // The host listener is removed outside the lock, and each token is cancelled on AWAY, so close
    // can be called from a token's own listener without waiting on it.
    final var host = hostCancel;
    if (host != null) {
      host.remove();
    }
    for (var c : last) {
      AWAY.execute(c::cancel);
    }
    // Runs on the caller's thread once the cancels are handed off, not once they finish.
    onClose.run();
  }

  Text text(String url, Cancellation token) throws IOException {
    Answer a = get(url, -1, -1, TEXT_MILLIS, token);
    return new Text(decode(a.bytes), a.url);
  }

  /** Decoded as UTF-8, with a leading byte order mark dropped. */
  static String decode(byte[] bytes) {
    String s = new String(bytes, StandardCharsets.UTF_8);
    return s.startsWith("\uFEFF")? s.substring(1): s;
  }

  /** Downloaded and decrypted bytes. */
  Fetched piece(Piece p, Cancellation token) throws IOException {
    if (p.key != null && p.key.refusal != null) {
      throw new Refused(p.key.refusal);
    }
    Answer a = get(p.uri, p.rangeOffset, p.rangeLength, PIECE_MILLIS, token);
    // Pieces use the playlist's IV, or one built from their sequence number.
    byte[] bytes = p.key == null ? a.bytes : decrypt(a.bytes, p.key, p.key.ivFor(p.sn), token);
    return new Fetched(bytes, a.nanos);
  }

  /** An init section, decrypted with its key when it has one; without an explicit IV a zero IV is used. */
  byte[] init(Piece.Init init, Cancellation token) throws IOException {
    HlsKey k = init.key();
    if (k != null && k.refusal != null) throw new Refused(k.refusal);
    byte[] b = get(init.uri(), init.rangeOffset(), init.rangeLength(), PIECE_MILLIS, token).bytes;
    return k == null? b: decrypt(b, k, k.iv == null? ZERO_IV: k.iv, token);
  }

  /** Keeps only the keys at the addresses a playlist still lists. */
  void retainKeys(Set<String> listed) { keys.keySet().retainAll(listed); }

  private static final byte[] ZERO_IV = new byte[16];

  private byte[] key(HlsKey key, Cancellation token) throws IOException {
    // Two fetches racing for an uncached key may both load it; the last put stays.
    byte[] held = keys.get(key.uri);
    if (held != null) {
      return held;
    }
    byte[] k = get(key.uri, -1, -1, TEXT_MILLIS, token).bytes;
    if (k.length != 16) {
      throw new IOException("the key at " + key.uri + " is " + k.length + " bytes, not 16");
    }
    keys.put(key.uri, k);
    return k;
  }

  /** AES-128 CBC; the data must be a whole number of blocks. */
  private byte[] decrypt(byte[] data, HlsKey key, byte[] iv, Cancellation token) throws IOException {
    // Checked before the key is fetched, so a truncated body is reported as such rather than as a
    // cipher error.
    if (data.length % 16 != 0) {
      throw new IOException("an AES-128 piece of " + data.length + " bytes is not a whole number of blocks");
    }
    try {
      // PKCS5 padding is stripped from the last block, so the result is 1 to 16 bytes shorter than
      // data.
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(key, token), "AES"), new IvParameterSpec(iv));
      return c.doFinal(data);
    } catch (GeneralSecurityException e) {
      // Padding that doesn't come out means a wrong key or a damaged piece.
      throw new IOException("a piece did not decrypt: " + e.getMessage(), e);
    }
  }

  /** The bytes, the address the answer came from, and how long it took. */
  private record Answer(byte[] bytes, String url, long nanos) { }

  /** A fetch with retries and a doubling pause between them; refusals and cancellations end it at once. */
  private Answer get(String url, long offset, long length, long loadMillis, Cancellation token) throws IOException {
    IOException last = null;
    // With retryDelayMillis 500, the pauses are 500, 1000, 2000, 4000, 4000… ms, since the shift
    // stops at three steps.
    long delay = options.retryDelayMillis();
    int attempt = 0;
    // retries() counts extra tries: 2 allows three attempts.
    while (attempt <= options.retries()) {
      if (token.cancelled() || closed) {
        throw new Cancelled(url + ": called off");
      }
      try {
        return once(url, offset, length, token, loadMillis);
      } catch (Refused e) {
        throw e; // an answer, not a failure: trying again says nothing new.
      } catch (IOException | RuntimeException e) {
        // A failure after the call was called off is the cancellation, whatever it says.
        if (token.cancelled() || closed) {
          throw new Cancelled(url + ": called off");
        }
        // Runtime exceptions from the loader are wrapped, so they are retried like I/O failures.
        last = e instanceof IOException io ? io : new IOException(url + ": " + e, e);
        if (attempt == options.retries()) {
          break;
        }
        pause(delay << Math.min(attempt, MAX_BACKOFF_STEPS), token);
        attempt++;
      }
    }
    // Reached after the last failed attempt, or with no attempt at all when retries() is negative.
    if (token.cancelled() || closed) {
      throw new Cancelled(url + ": called off");
    }
    throw last != null ? last : new IOException(url + ": no try was made");
  }

  /** Waits the given time, or less if the token is cancelled. */
  private static void pause(long millis, Cancellation token) throws IOException {
    // The token's listener counts the latch down to cut the wait short. pause then returns
    // normally, and get's next check throws Cancelled.
    CountDownLatch called = new CountDownLatch(1);
    Cancellation.Listener l = token.listen(called::countDown);
    try {
      called.await(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("interrupted");
    } finally {
      l.remove();
    }
  }

  /** One attempt on a token of its own, cancelled with the caller's and cancelled too when the attempt doesn't complete. */
  private Answer once(String url, long offset, long length, Cancellation token, long loadMillis) throws IOException {
    Cancellation attempt = Cancellation.create();
    // Cancelling the caller's token cancels the attempt, while cancelling the attempt leaves the
    // caller's token alone.
    Cancellation.Listener link = token.listen(attempt::cancel);
    boolean done = false;
    try {
      Answer a = attempt(url, offset, length, attempt, loadMillis);
      done = true;
      return a;
    } finally {
      link.remove();
      if (!done) {
        attempt.cancel();
      }
    }
  }

  private Answer attempt(String url, long offset, long length, Cancellation token, long loadMillis)
      throws IOException {
    ResourceRequest r = options.requestFor(url, base).cancellable(token);
    if (offset >= 0 && length >= 0) {
      // The end is inclusive: offset 1000 and length 500 ask for bytes=1000-1499.
      r = r.header("range", "bytes=" + offset + "-" + (offset + length - 1));
    }
    long t0 = System.nanoTime();
    CompletableFuture<ResourceResponse> answer = loader.load(r);
    if (answer == null) {
      throw new IOException(url + ": no answer");
    }
    try (ResourceResponse res = await(url, answer, token)) {
      // A 206 counts as success even when ok() does not say so.
      if (res.status() != 206 && !res.ok()) {
        // Server errors, timeouts, throttling and no status at all are worth another try; anything else is a refusal.
        int status = res.status();
        // 404 or 403 become refusals and end get at once; 503, 408, 429 or a status of 0 are
        // retried.
        boolean again = status <= 0 || status >= 500 || status == 408 || status == 429;
        throw again ? new IOException(url + ": " + res.failure()) : new Refused(url + ": " + res.failure());
      }
      byte[] all = read(res, token, loadMillis);
      if (offset >= 0 && length >= 0) {
        if (res.status() == 206) {
          // A 206 body is already the range asked for.
        } else if (offset >= all.length) {
          throw new IOException(url + ": the range starts past the end");
        } else {
          // A full body is cut down here: offset 1000 and length 500 of a 1200-byte body keep
          // bytes 1000 to 1199.
          all = Arrays.copyOfRange(all, (int) offset, (int) Math.min(all.length, offset + length));
        }
      }
      // Falls back to the requested address when the response reports none.
      String at = res.url() == null || res.url().isEmpty() ? url : res.url();
      return new Answer(all, at, System.nanoTime() - t0);
    }
  }

  /** Waits for the loader's answer until the first-byte timeout or the token's cancellation; an answer that comes too late is closed. */
  private static ResourceResponse await(String url, CompletableFuture<ResourceResponse> answer, Cancellation token)
      throws IOException {
    CompletableFuture<Void> stop = new CompletableFuture<>();
    Cancellation.Listener l = token.listen(() -> stop.complete(null));
    try {
      // Waits for whichever comes first, the answer or the token's stop signal.
      CompletableFuture.anyOf(answer, stop).get(FIRST_BYTE_MILLIS, java.util.concurrent.TimeUnit.MILLISECONDS);
    } catch (java.util.concurrent.TimeoutException e) {
      // The answer may still arrive later and is closed when it does.
      answer.thenAccept(ResourceResponse::close);
      throw new IOException(url + ": no answer within 10 s");
    } catch (java.util.concurrent.ExecutionException e) {
      // A failed answer becomes an IOException, which get retries.
      throw new IOException(url + ": " + e.getCause(), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("interrupted");
    } finally {
      l.remove();
    }
    // The token won the race, or both finished with the token already cancelled.
    if (!answer.isDone() || token.cancelled()) {
      // Called off: whatever answer arrives is closed unread.
      answer.thenAccept(ResourceResponse::close);
      throw new Cancelled(url + ": called off");
    }
    try {
      return answer.join();
    } catch (java.util.concurrent.CompletionException e) {
      throw new IOException(url + ": " + e.getCause(), e);
    }
  }

  /** Reads the body, closing the response if the token is cancelled or the load outlasts {@code loadMillis}. */
  private static byte[] read(ResourceResponse res, Cancellation token, long loadMillis) throws IOException {
    Cancellation.Listener l = token.listen(res::close);
    // The deadline closes the response on AWAY rather than on WATCH's single thread, so a slow
    // close never delays other fetches' timeouts.
    var late = WATCH.schedule(() -> AWAY.execute(res::close), loadMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
    try {
      // A close from the listener or the deadline makes this read fail. get then reports it as
      // Cancelled, or retries it after a timeout.
      return res.bytes();
    } finally {
      late.cancel(false);
      l.remove();
    }
  }
}
