/*
 * Walks a page's live element tree once, turning each style element, stylesheet link and style
 * preload into a part of a StyleCache pass, then returns the composed sheet with the hrefs it
 * linked, its load errors, its per-element load states and any sheets still loading. The static
 * read sets things up in a fixed order: the document's fallback charset, a load session, an import
 * resolver sharing that session, the UA base, and the pass. It then visits the tree, stages
 * adopted sheets last, composes, and closes the load session. Shadow trees go through inShadow so
 * their sheets are scoped to the shadow root. A sheet whose text or imports are still being
 * fetched is recorded as pending instead of parsed, and a failed fetch becomes a load error rather
 * than stopping the read.
 */
package dev.calbevel.armaweave;

import dev.calbevel.armaweave.css.Charsets;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.dom.AdoptedSheet;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.form.FormRenderer;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.load.Urls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** One pass of collecting a page's style sheets. */
final class SheetReading {
  private final Page.Source source;
  private final Page.Limits limits;
  private final String docCharset;
  private final String docBase;
  private final StyleSheet.Imports imports;
  private final StyleCache.Pass pass;
  private final SheetEdits edits;
  private final AdoptedSheets.Reading adopted;
  private final SheetLoads.Reading files;
  /**
   * Hrefs of stylesheet links in document order, leaving out data: URLs.
   */
  private final List<String> linked = new ArrayList<>();
  private final List<String> loadErrors = new ArrayList<>();
  /**
   * Keyed by element identity; each value is {href, "load"} or {href, "error"}.
   */
  private final Map<Element, String[]> loads = new IdentityHashMap<>();
  /**
   * Elements whose text or imports are still being fetched, each with whether it blocks rendering.
   */
  private final List<Page.PendingSheet> pending = new ArrayList<>();

  private SheetReading(Page.Source source, Page.Limits limits, String docCharset,
      StyleCache.Pass pass, SheetEdits edits, StyleSheet.Imports imports,
      SheetLoads.Reading files) {
    this.source = source;
    this.files = files;
    this.limits = limits;
    this.docCharset = docCharset;
    this.imports = imports;
    this.pass = pass;
    this.edits = edits;
    // An adopted-sheet reading exists only when a live editor is attached; adoptedParts depends on
    // this, since it runs only when edits is non-null.
    this.adopted = edits == null ? null : edits.inRoots().read();
    this.docBase = source.cssBase();
  }

  static Page.Styles read(Element root, String html, Page.Source source, Page.Limits limits,
      boolean scripting, StyleCache cache, SheetEdits edits) {
    String docCharset = Charsets.fallbackFor(source.encoding());
    SheetLoads.Reading files = cache.loads().begin();
    // Imports are fetched through the same load session as links, so a still-loading import
    // surfaces to the parser as an IOException instead of the Pending signal.
    StyleSheet.Imports imports = new StyleSheet.Imports((path, environment) -> {
      var request = source.request(path, ResourceRequest.Destination.STYLE);
      Charsets.Decoded css;
      try {
        css = files.text(null, source, request,
            environment == null ? docCharset : environment);
      } catch (SheetLoads.Pending loading) {
        throw new IOException(loading.getMessage());
      }
      // Imported text is held to the same character limit as linked sheets, but it fails as an
      // IOException on that import instead of aborting the page.
      if (css.text().length() > limits.maxChars()) throw new IOException("stylesheet is too large");
      return css;
    });
    StyleSheet base = cache.base(scripting);
    StyleCache.Pass pass = cache.begin(imports);
    SheetReading reading = new SheetReading(source, limits, docCharset, pass, edits, imports,
        files);
    // begin runs before the walk and adoptedParts, which calls edits.end, runs after it, so the
    // editor's staged state brackets the whole walk.
    if (edits != null) edits.begin();
    Page.walkLive(root, reading::visit);
    if (edits != null) reading.adoptedParts();
    StyleSheet sheet = pass.finish(base);
    files.finish();
    // Only rules added beyond the UA base count: with 300 base rules, a limit of 1000 and 1301
    // composed rules, 1001 exceeds the limit and the read throws.
    if (sheet.rules().size() - base.rules().size() > limits.maxRules()) {
      throw new ViewException(
          "Page has more than " + limits.maxRules() + " style rules", /*line=*/ 0);
    }
    return new Page.Styles(sheet, reading.linked, reading.loadErrors, reading.loads,
        List.copyOf(pass.parts()), base, reading.pending);
  }

  private void visit(Element el) {
    // The shadow root is registered with the adopted reading before its tree is walked, so sheets
    // adopted there can later be scoped to it.
    if (el.shadowRoot() != null) {
      Element shadowRoot = el.shadowRoot();
      if (adopted != null) adopted.add(shadowRoot);
      Page.walkLive(shadowRoot, inner -> inShadow(el, shadowRoot, inner));
    }
    if (el.tag().equals("style")) {
      // A live editor's staged copy stands in for the tree's text.
      String css = edits == null ? el.textContent() : edits.text(el, el.textContent());
      // The parse is deferred: pass.add runs it only when the cache has no matching entry for this
      // element.
      style(el, () -> pass.add(el, css, docBase, el.parent(), el.attr("media"),
          Page.quirks(el.parent()), /*scope=*/ null,
          unlessLoading(() -> Page.parseCss(css,
              "<style> at line " + el.line(), imports, docBase, el.parent(), el.attr("media"),
              docCharset))));
    } else if (el.tag().equals("link") && Page.stylesheetLink(el.attr("rel"))
        && el.has("href")) {
      link(el, el.parent(), /*scope=*/ null);
    } else if (el.tag().equals("link") && Page.preloadsStyle(el) && el.has("href")) {
      preload(el);
    }
  }

  // Sheets inside a shadow tree are scoped to it; direct children are owned by the host.
  private void inShadow(Element host, Element shadowRoot, Element inner) {
    Object owner = inner.parent() == shadowRoot ? host : inner.parent();
    if (inner.tag().equals("link") && Page.stylesheetLink(inner.attr("rel"))
        && inner.has("href")) {
      link(inner, owner, shadowRoot);
    } else if (inner.tag().equals("style")) {
      String css = edits == null ? inner.textContent() : edits.text(inner, inner.textContent());
      // Unlike document styles, shadow style elements are staged with a null media value, and
      // quirks is taken from the owner.
      style(inner, () -> pass.add(inner, css, docBase, owner, null,
          Page.quirks(owner), shadowRoot,
          unlessLoading(() -> Page.parseCss(css,
              "<style> at line " + inner.line(), imports, docBase,
              owner, null, docCharset).scoped(shadowRoot))));
    } else if (inner.shadowRoot() != null && inner != shadowRoot) {
      visit(inner);
    }
  }

  /** Whether this sheet keeps the page from rendering: a render-blocking sheet in
    * HTML's order, before the body exists. (A sheet fetched by script doesn't
    * block; neither does one inside the body.) */
  static boolean blocksRender(Element el) {
    if (!Page.mediaBlocks(el.attr("media"))) return false;
    String blocking = el.attr("blocking");
    if (!el.parserInserted()
        && (blocking == null || !Page.hasToken(blocking, "render"))) {
      return false;
    }
    // Any body ancestor disqualifies the sheet: a parser-inserted link in head blocks, while the
    // same link inside body does not.
    for (Element up = el.parent(); up != null; up = up.parent()) {
      if (up.tag().equals("body")) return false;
    }
    return true;
  }

  /** Wrap a sheet's deferred part so a fetch this part starts leaves it pending rather
    * than parsed from text that's still coming. */
  private Supplier<StyleSheet> unlessLoading(Supplier<StyleSheet> parse) {
    // The pending count is captured when the wrapper is built; if the parse raises it, say from 2
    // to 3 because an import started fetching, the wrapper throws Pending so style records the
    // element as pending.
    int asked = files.pendings();
    return () -> {
      StyleSheet sheet = parse.get();
      if (files.pendings() != asked) throw new SheetLoads.Pending();
      return sheet;
    };
  }

  /** Stage a style element's part, parsing it now if it's done or deferring it
    * otherwise — the element stays pending until its parse can succeed. */
  private void style(Element el, Runnable add) {
    try {
      // On a cache hit the parse never runs, so no Pending can be thrown here for that element.
      add.run();
    } catch (SheetLoads.Pending loading) {
      pending.add(new Page.PendingSheet(el, blocksRender(el)));
    }
  }

  private void link(Element el, Object owner, Element scope) {
    String href = el.attr("href");
    // The built-in forms sheet is added pre-parsed, only for document-level links, and is recorded
    // neither in linked nor in loads.
    if (scope == null && href.equals("armaweave:forms.css")) {
      pass.add(FormRenderer.styles());
      return;
    }
    // The data: prefix is checked case-insensitively over the first five characters.
    if (!href.regionMatches(true, 0, "data:", 0, 5)) linked.add(href);
    // With an empty document base, the raw href itself becomes the sheet's base for resolving its
    // own URLs.
    String at = docBase.isEmpty() ? null : Urls.resolve(docBase, href);
    String sheetBase = at == null ? href : at;
    // The sheet's own URL is registered with the import resolver before its text is fetched or
    // parsed.
    imports.markLoaded(sheetBase);
    Charsets.Decoded read;
    try {
      var request = source.request(href, ResourceRequest.Destination.STYLE)
          .crossOrigin(el.attr("crossorigin"))
          .attributes(el.attr("integrity"), el.attr("referrerpolicy"));
      read = files.text(el, source, request,
          el.has("charset") ? el.attr("charset") : docCharset);
    } catch (SheetLoads.Pending loading) {
      pending.add(new Page.PendingSheet(el, blocksRender(el)));
      return;
    } catch (IOException | RuntimeException e) {
      loadErrors.add("line " + el.line() + ": stylesheet " + href
          + " could not be read, skipped: " + e.getMessage());
      loads.put(el, new String[] {href, "error"});
      return;
    }
    String css = edits == null ? read.text() : edits.text(el, read.text());
    // Unlike an oversized import, an oversized linked sheet aborts the whole read with the link's
    // line.
    if (css.length() > limits.maxChars()) {
      throw new ViewException("Stylesheet " + href + " is too large", el.line());
    }
    style(el, () -> {
      pass.add(el, css, sheetBase, owner, el.attr("media"),
          Page.quirks(owner), scope,
          unlessLoading(() -> {
            StyleSheet sheet = Page.parseCss(css, href, imports, sheetBase, owner,
                el.attr("media"), read.encoding());
            return scope == null ? sheet : sheet.scoped(scope);
          }));
      // The load entry is written only after pass.add returns, so a sheet whose parse went pending
      // gets no entry.
      loads.put(el, new String[] {href, "load"});
    });
  }

  /** Fetch a <link rel=preload as=style>'s target into the load cache without adding
    * it to the cascade. */
  private void preload(Element el) {
    String href = el.attr("href");
    try {
      var request = source.request(href, ResourceRequest.Destination.STYLE)
          .crossOrigin(el.attr("crossorigin"))
          .attributes(el.attr("integrity"), el.attr("referrerpolicy"));
      // The text is discarded and any charset attribute is ignored; this only warms the load
      // session.
      files.text(el, source, request, docCharset);
      loads.put(el, new String[] {href, "load"});
    } catch (SheetLoads.Pending loading) {
      // Preloads are recorded as pending but never block rendering.
      pending.add(new Page.PendingSheet(el, false));
    } catch (IOException | RuntimeException e) {
      loads.put(el, new String[] {href, "error"});
    }
  }

  /** Stage adopted and registered sheets as the last parts, after the document's own. */
  private void adoptedParts() {
    // Adopted sheets follow every document sheet, each scoped to the trees it was adopted into.
    for (var part : adopted.finish()) {
      var adoptedSheet = part.sheet();
      String css = adoptedSheet.css();
      String at = adoptedSheet.base().isEmpty() ? docBase : adoptedSheet.base();
      String media = adoptedSheet.media().isEmpty() ? null : adoptedSheet.media();
      pass.add(part.key(), css, at, null, media, false, part.trees(),
          () -> Page.parseCss(css, "adopted style sheet", imports, at, null, media,
              docCharset).scoped(part.trees()));
    }
    // Sheets listed by edits.adopted() are staged with no scope, so they apply to the whole
    // document.
    for (AdoptedSheet adoptedSheet : edits.adopted()) {
      String at = adoptedSheet.base().isEmpty() ? docBase : adoptedSheet.base();
      String media = adoptedSheet.media().isEmpty() ? null : adoptedSheet.media();
      pass.add(adoptedSheet, adoptedSheet.css(), at, null, media, false,
          /*scope=*/ null,
          () -> Page.parseCss(adoptedSheet.css(), "adopted style sheet", imports,
              at, null, media, docCharset));
    }
    StyleSheet registered = edits.registrations();
    // Registrations are added pre-parsed as the final part, after all adopted sheets.
    if (registered != null) pass.add(registered);
    edits.end();
  }
}
