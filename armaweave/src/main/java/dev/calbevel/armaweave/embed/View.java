/*
 * Declares what an embedder can do with one surface running a page: navigate or load HTML or an
 * AppPage, read history and title, apply ViewSettings and geometry, post messages and
 * translations, open layers, paint slots by element id, feed input, move focus and scroll, query
 * element boxes, find text, edit, and query, print or capture the document. Answers that must come
 * from the page are returned as CompletableFuture; everything else is a direct call or getter.
 * close() is redeclared without AutoCloseable's throws Exception, so a View used in
 * try-with-resources needs no catch.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.data.FindResult;
import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.data.IconLink;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.host.VideoSource;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.print.PrintOptions;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * One rendering surface running a page — Java-defined via {@link AppPage} or URL-based.
 */
public interface View extends AutoCloseable {

   String name();

   Surface surface();

   Profile profile();

   ViewClient client();

   int id();

   // ----- navigation -----

   void navigate(String url);

   void navigate(NavigationParams params);

   void loadHtml(String html, String baseUrl);

   void loadHtml(String html, String baseUrl, Map<String, String> requestHeaders);

   void show(AppPage page);

   void back();

   void forward();

   void go(int entries);

   void reload();

   void stop();

   History history();

   String address();

   String title();

   // ----- state -----

   boolean loading();

   /**
    * ViewSettings is immutable and checked when built, so any value passed here has already passed
    * those checks; to change one field, take settings().toBuilder(), set it, build, and pass the
    * result back.
    */
   void settings(ViewSettings settings);

   ViewSettings settings();

   // ----- geometry -----

   void resize(float width, float height, float pixelRatio);

   void window(WindowGeometry geometry);

   WindowGeometry window();

   float viewportWidth();

   float viewportHeight();

   float scale();

   float resolution();

   void actions(Actions actions);

   // ----- messaging -----

   void publish(Object message);

   void publish(int channel, Object payload);

   /**
    * The table already holds its own immutable copy of the texts, so changing the caller's source
    * map later does not affect it.
    */
   void translations(TranslationTable table);

   // ----- layers -----

   int openLayer(Open layer, AppPage page);

   void closeLayer(int handle);

   // ----- 2D slot rendering -----

   void prebuild(Object customNode);

   void prebuild(AppPage scene);

   /** Paints a slot by element id. */
   void paint(String elementId, SlotPaint paint);

   void watchRegions(String elementId);

   void watchContentSize(boolean emitContentWidth);

   String slowestRead();

   // ----- input -----

   void input(InputEvent event);

   // ----- lifecycle / focus -----

   void visible(boolean visible);

   boolean visible();

   void focus(boolean focused);

   boolean focused();

   void tabInto(boolean reverse);

   void focusElement(String elementId, boolean scrollIntoView);

   boolean scrollBy(float x, float y, float deltaX, float deltaY);

   void scrollIntoView(String elementId, ScrollIntoViewOptions options);

   ScrollOffset scrollOffset();

   ScrollOffset scrollOffset(String elementId);

   ElementHit scrollerAt(float x, float y, float deltaX, float deltaY);

   ElementBox elementBox(String elementId);

   ElementBox shownBox(String elementId);

   List<ElementHit> elementsFromPoint(float x, float y);

   /** Whether {@code Escape} is consumed by the view. */
   boolean usesEscape();

   FocusedElement focusedElement();

   // ----- async diagnostics -----

   CompletableFuture<HitTestResult> hitTest(float x, float y);

   /**
    * Like the other future-returning queries, the result arrives later; chain on it with
    * thenAccept or similar, or call join to wait.
    */
   CompletableFuture<FindResult> find(String text, FindOptions options);

   CompletableFuture<FindResult> findNext();

   CompletableFuture<FindResult> findPrevious();

   void stopFinding(boolean clearHighlight);

   // ----- text editing -----

   void select(float startX, float endX, float startY, float endY);

   void selectAll();

   void cut();

   void copy();

   void paste();

   void delete();

   void undo();

   void redo();

   void clearSelection();

   CompletableFuture<String> selectedText();

   // ----- document -----

   CompletableFuture<List<FormEntry>> formEntries(String formId, String submitterId);

   CompletableFuture<String> documentTitle();

   CompletableFuture<List<IconLink>> iconLinks();

   CompletableFuture<PrintedDocument> print(PrintOptions options);

   CompletableFuture<Capture> capture(float scale);

   /** Feeds {@code source} to the {@code <video>} element {@code elementId}. */
   void video(String elementId, VideoSource source);

   // ----- close -----

   @Override
   void close();

   boolean closed();

   /** Callback that paints a slot; registered per element id via {@link View#paint(String, SlotPaint)}. */
   @FunctionalInterface
   interface SlotPaint {
      /**
       * Gets the canvas, the slot's x, y, width and height, and a data map; as a functional
       * interface it can be passed to View.paint as a lambda.
       */
      void paint(Canvas canvas, float x, float y, float width, float height, Map<String, Object> data);
   }
}
