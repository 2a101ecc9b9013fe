/*
 * Splits an HTML source string into DOCTYPE, start tag, end tag, comment, character and
 * end-of-file tokens by running a state machine in step(), which reads one character at a time but
 * takes plain text, tag names, attribute names and quoted values in bulk runs. Callers pull tokens
 * through next() or nextBounded(), and each keeps calling step() until at least one token is
 * queued. Character data is buffered and merged into a single CHARS token that is flushed ahead of
 * any other token. A caller can steer the machine between pulls with setState, setLastStart,
 * limit, insertAtPoint and openElements. Parse errors go into the shared errors list, each
 * prefixed with a line number that lineAt computes on demand.
 */
package dev.calbevel.armaweave.html;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;

// Port of the whatwg-tokenizer state machine, emitting typed tokens directly.
final class Tokenizer {
  enum Type { DOCTYPE, START, END, COMMENT, CHARS, EOF }

  /**
   * One mutable record serves every token kind, and which fields are filled depends on type. The
   * constructor allocates data only for COMMENT and DOCTYPE, attrs exists only for tags, publicId
   * and systemId only once a quoted identifier opens, and str only for CHARS.
   */
  static final class Token {
    Type type;
    String name = "";
    StringBuilder data; // COMMENT, DOCTYPE
    LinkedHashMap<String, String> attrs; // START
    boolean selfClosing, forceQuirks, hasPublic, hasSystem;
    StringBuilder publicId, systemId; // DOCTYPE
    /**
     * 1-based line where the token starts; for tags and comments it is the line of the opening '<'
     * (tokenStart), not of the closing '>'.
     */
    int line;
    String str; // CHARS (consecutive runs merged and flushed lazily)

    Token(Type t, int line) {
      this.type = t;
      this.line = line;
      this.data = (t == Type.CHARS || t == Type.START || t == Type.END || t == Type.EOF) ? null : new StringBuilder();
    }

    /**
     * Gives the buffer contents for COMMENT and DOCTYPE and str for CHARS; START, END and EOF
     * never set str, so for them it returns null.
     */
    String text() {
      return data == null ? str : data.toString();
    }
  }

  private String src;
  /**
   * Exclusive scan bound, which limit() can set below src.length(); consume() and every bulk scan
   * treat pos >= len as end of input.
   */
  private int len;
  private final List<String> errors;
  private int pos;
  /**
   * How far lineAt has counted newlines so far; together with lineNo it forms a cursor that only
   * moves forward.
   */
  private int lineCursor;

  /**
   * Splices text in at the current position so it is read next, and grows len by the same amount
   * so any earlier limit still ends at the same source character. Example: src "ab", pos 1, len 2,
   * insert "X" gives src "aXb" with len 3.
   */
  void insertAtPoint(String text) {
    src = src.substring(0, pos) + text + src.substring(pos);
    len += text.length();
  }

  int position() { return pos; }
  int total() { return src.length(); }
  /**
   * Chars at index end and beyond look like end of input to the machine; next() would then emit
   * EOF there, while nextBounded() stops instead.
   */
  void limit(int end) { len = end; }
  boolean atLimit() { return pos >= len; }

  /**
   * Unlike next(), this never feeds the end-of-input value into the state machine. At the bound it
   * only flushes buffered text and returns that CHARS token, or null when nothing is pending. No
   * EOF token or end-of-file error is produced, so the current state and a half-built tag survive
   * until the bound is raised. The break lets poll() hand out the token just flushed.
   */
  Token nextBounded() {
    while (queue.isEmpty()) {
      if (pos < len) step();
      else { flushText(); if (queue.isEmpty()) return null; break; }
    }
    return queue.poll();
  }

  /**
   * Sets the name that appropriateEnd compares end tags against; emit() also overwrites it
   * whenever a START token is queued.
   */
  void setLastStart(String name) { lastStart = name; }

  /**
   * emitTag resets state to DATA before queuing the start tag, so a switch to RCDATA, RAWTEXT,
   * SCRIPT or PLAINTEXT must be made after the caller has taken that token.
   */
  void setState(S s) { state = s; }

  // line of the char at p
  int lineAt(int p) {
    while (lineCursor < p && lineCursor < src.length()) {
      if (src.charAt(lineCursor++) == '\n') lineNo++;
    }
    return lineNo;
  }

  private int lineNo = 1;

  private void error(String msg) {
    // pos can sit at len after end of input, so it is clamped to src.length() before counting
    // lines.
    errors.add("line " + lineAt(Math.min(pos, src.length())) + ": " + msg);
  }

  /**
   * The errors list belongs to the caller; this class only appends to it.
   */
  Tokenizer(String src, List<String> errors) {
    this.src = src;
    this.len = src.length();
    this.errors = errors;
  }

  /**
   * The TEXT_* states handle "</" for RCDATA, RAWTEXT and both script modes, and base records
   * which of these to fall back to.
   */
  enum S {
    DATA, RCDATA, RAWTEXT, SCRIPT, PLAINTEXT,
    TAG_OPEN, END_TAG_OPEN, TAG_NAME,
    TEXT_LT, TEXT_END_OPEN, TEXT_END_NAME, // rcdata/rawtext/script </
    SCRIPT_LT, SCRIPT_ESC_START, SCRIPT_ESC_START_DASH, SCRIPT_ESC,
    SCRIPT_ESC_DASH, SCRIPT_ESC_DASH_DASH, SCRIPT_ESC_LT,
    SCRIPT_DBL_START, SCRIPT_DBL_ESC, SCRIPT_DBL_DASH, SCRIPT_DBL_DASH_DASH,
    SCRIPT_DBL_LT, SCRIPT_DBL_END,
    BEFORE_ATTR_NAME, ATTR_NAME, AFTER_ATTR_NAME, BEFORE_ATTR_VALUE,
    ATTR_DQ, ATTR_SQ, ATTR_UQ, AFTER_ATTR_QUOTED, SELF_CLOSING,
    BOGUS_COMMENT, MARKUP_DECL, COMMENT_START, COMMENT_START_DASH, COMMENT,
    COMMENT_LT, COMMENT_LT_BANG, COMMENT_LT_BANG_DASH, COMMENT_LT_BANG_DASH_DASH,
    COMMENT_END_DASH, COMMENT_END, COMMENT_END_BANG,
    DOCTYPE, BEFORE_DOCTYPE_NAME, DOCTYPE_NAME, AFTER_DOCTYPE_NAME,
    AFTER_PUBLIC_KW, BEFORE_PUBLIC_ID, PUBLIC_DQ, PUBLIC_SQ, AFTER_PUBLIC_ID,
    BETWEEN_IDS, AFTER_SYSTEM_KW, BEFORE_SYSTEM_ID, SYSTEM_DQ, SYSTEM_SQ, AFTER_SYSTEM_ID,
    BOGUS_DOCTYPE, CDATA, CDATA_BRACKET, CDATA_END
  }

  /**
   * State lives across step() calls, so a token may be built over many calls, and a caller's
   * setState takes effect at the next step.
   */
  private S state = S.DATA;
  private S base = S.DATA; // state to return to after text-lt

  /**
   * Last char read by consume(), or -1 once pos reaches len; reconsume() relies on it to avoid
   * stepping back past the end.
   */
  private int cur;
  private final StringBuilder text = new StringBuilder();
  private int textLine;
  private final ArrayDeque<Token> queue = new ArrayDeque<>();

  private Token tag;
  private final StringBuilder attrName = new StringBuilder();
  private final StringBuilder attrValue = new StringBuilder();
  private boolean inAttr;
  private String lastStart = "";
  /**
   * In the end-tag states it keeps the typed letters in their original case, so a rejected end tag
   * can be re-emitted as text unchanged; in the script double-escape states it collects lowercased
   * letters to compare with "script".
   */
  private final StringBuilder temp = new StringBuilder();

  /**
   * Index of the '<' that opened the current markup, used for tag, comment and doctype line
   * numbers.
   */
  private int tokenStart;
  /**
   * Read only by MARKUP_DECL, where the namespace of the last element decides whether CDATA is
   * honoured; the empty default makes every CDATA section a bogus comment.
   */
  List<Element> openElements = List.of();

  /**
   * Each step consumes a char or a run. At end of input cur is -1 and every state path eventually
   * emits EOF, which ends the loop; further calls in DATA keep returning EOF.
   */
  Token next() {
    while (queue.isEmpty()) {
      step();
    }
    return queue.poll();
  }

  private void consume() {
    // Reads up to len, not src.length(), which is how limit() hides the rest of the source.
    cur = pos < len ? src.charAt(pos++) : -1;
  }

  // Steps back over the current char (nothing to step back over at end of input).
  private void reconsume(S s) {
    if (cur != -1) pos--;
    state = s;
  }

  private static boolean ws(int c) {
    return c == '\t' || c == '\n' || c == '\f' || c == ' ';
  }

  private static boolean alpha(int c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  // ASCII-lowercases s; returns s itself when it has no A–Z.
  private static String lowerAscii(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c >= 'A' && c <= 'Z') {
        char[] a = s.toCharArray();
        for (int j = i; j < a.length; j++) a[j] = lower(a[j]);
        return new String(a);
      }
    }
    return s;
  }

  private static char lower(int c) {
    // 32 is the distance from 'A' to 'a'; only ASCII letters change.
    return (char) (c >= 'A' && c <= 'Z' ? c + 32 : c);
  }

  /**
   * Only the first char of a run sets textLine, because the merged CHARS token carries its start
   * line; pos - 1 is the index of the char just consumed, clamped at 0.
   */
  private void emitChar(int c) {
    if (text.length() == 0) textLine = lineAt(Math.max(0, pos - 1));
    text.append((char) c);
  }

  private void emitStr(CharSequence s) {
    if (text.length() == 0) textLine = lineAt(Math.max(0, pos - 1));
    text.append(s);
  }

  // Character tokens are buffered: consecutive runs merge into one token and
  // flush on the first non-char token.
  private void flushText() {
    // An empty buffer yields no token, which is why nextBounded can come back empty and return
    // null.
    if (text.length() == 0) return;
    Token t = new Token(Type.CHARS, textLine);
    t.str = text.toString();
    text.setLength(0);
    queue.add(t);
  }

  private void emit(Token t) {
    // Flushing first keeps document order, so text in front of a tag or comment is queued before
    // it.
    flushText();
    if (t.type == Type.START) lastStart = t.name;
    queue.add(t);
  }

  private void emitEof() {
    flushText();
    // Line of the end of the scanned range, which covers any trailing newlines.
    queue.add(new Token(Type.EOF, lineAt(len)));
  }

  private void newTag(Type type) {
    // Only START gets an attribute map here; an END tag gets one only if finishAttr meets an
    // attribute.
    tag = new Token(type, lineAt(tokenStart));
    if (type == Type.START) tag.attrs = new LinkedHashMap<>();
    inAttr = false;
  }

  private void startAttr() {
    // Commits the previous attribute before the shared name and value buffers are cleared for the
    // next one.
    finishAttr();
    attrName.setLength(0);
    attrValue.setLength(0);
    inAttr = true;
  }

  // Attribute names are appended straight to attrName (no per-char feed);
  // duplicate checking happens once at finish, first value kept.
  private void finishAttr() {
    // The inAttr guard makes a second call a no-op, since both startAttr and emitTag call this.
    // Example: <a x=1 x=2> keeps x="1" and reports the duplicate.
    if (!inAttr) return;
    String n = attrName.toString();
    if (tag.attrs == null) tag.attrs = new LinkedHashMap<>();
    if (tag.attrs.containsKey(n)) error("duplicate attribute " + n);
    else tag.attrs.put(n, attrValue.toString());
    inAttr = false;
  }

  private void emitTag() {
    finishAttr();
    // An END tag's attrs is non-null only if finishAttr created it, which means an attribute was
    // parsed.
    if (tag.type == Type.END && tag.attrs != null) error("end tag with attributes");
    // Every emitted tag, start or end, carries a non-null attribute map.
    if (tag.attrs == null) tag.attrs = new LinkedHashMap<>();
    Token t = tag;
    tag = null;
    state = S.DATA;
    emit(t);
  }

  /**
   * Example: with lastStart "title", an end tag named "title" passes and "titlex" fails, so only
   * the matching end tag can close RCDATA, RAWTEXT or script text.
   */
  private boolean appropriateEnd() {
    return tag != null && tag.type == Type.END && tag.name.equals(lastStart);
  }

  private void appendValue(int c) {
    attrValue.append((char) c);
  }

  private void reference(StringBuilder out, boolean inAttr) {
    // On entry pos is just past the '&'. Entities.consume gets the scan bounds, the target buffer,
    // the attribute flag and the error callback, and its return value becomes pos, so it alone
    // decides how much input the reference used.
    pos = Entities.consume(src, pos, len, inAttr, out, this::error);
  }

  private void refInValue() {
    StringBuilder b = new StringBuilder();
    reference(b, true);
    attrValue.append(b);
  }

  // Advances the state machine by one character (or one bulk run).
  private void step() {
    // Bulk branches move pos past a whole run themselves, so one step may consume many characters.
    consume();
    int c = cur;
    switch (state) {
      case DATA -> {
        if (c == '<') {
          // Fast path: when a letter follows, read the whole tag name at once;
          // everything else goes through TAG_OPEN.
          tokenStart = pos - 1;
          state = S.TAG_OPEN;
          boolean end = pos < len && src.charAt(pos) == '/';
          int from = end ? pos + 1 : pos;
          if (from < len && alpha(src.charAt(from))) {
            int e = from + 1;
            while (e < len) {
              char d = src.charAt(e);
              // Same terminators as TAG_NAME, so the bulk read ends exactly where a per-char read
              // would.
              if (d == '>' || d == '/' || d == 0 || ws(d)) break;
              e++;
            }
            newTag(end ? Type.END : Type.START);
            tag.name = Names.of(src, from, e);
            pos = e;
            state = S.TAG_NAME;
          }
        } else if (c == '&') {
          int at = pos - 1;
          // textLine is set here because reference() appends straight into text and bypasses
          // emitChar.
          if (text.length() == 0) textLine = lineAt(at);
          reference(text, false);
        } else if (c == -1) emitEof();
        else {
          // Copies the run up to the next '<' or '&' in one append; NUL and other chars pass
          // through unchanged in DATA.
          int e = pos;
          while (e < len) {
            char d = src.charAt(e);
            if (d == '<' || d == '&') break;
            e++;
          }
          if (text.length() == 0) textLine = lineAt(pos - 1);
          text.append(src, pos - 1, e);
          pos = e;
        }
      }
      case RCDATA -> {
        // Unlike RAWTEXT, RCDATA still decodes character references; '<' can only begin an end
        // tag, which goes through TEXT_LT.
        if (c == '&') {
          if (text.length() == 0) textLine = lineAt(pos - 1);
          reference(text, false);
        } else if (c == '<') {
          tokenStart = pos - 1;
          base = S.RCDATA;
          state = S.TEXT_LT;
        } else if (c == -1) emitEof();
        else emitChar(c == 0 ? 0xFFFD : c);
      }
      case RAWTEXT -> {
        if (c == '<') {
          tokenStart = pos - 1;
          base = S.RAWTEXT;
          state = S.TEXT_LT;
        } else if (c == -1) emitEof();
        else emitChar(c == 0 ? 0xFFFD : c);
      }
      case SCRIPT -> {
        if (c == '<') {
          tokenStart = pos - 1;
          state = S.SCRIPT_LT;
        } else if (c == -1) emitEof();
        else emitChar(c == 0 ? 0xFFFD : c);
      }
      // Nothing but end of input leaves PLAINTEXT; every char becomes text, with NUL replaced by
      // U+FFFD.
      case PLAINTEXT -> {
        if (c == -1) emitEof();
        else emitChar(c == 0 ? 0xFFFD : c);
      }
      case TAG_OPEN -> {
        if (c == '!') state = S.MARKUP_DECL;
        else if (c == '/') state = S.END_TAG_OPEN;
        else if (alpha(c)) {
          newTag(Type.START);
          reconsume(S.TAG_NAME);
        } else if (c == '?') {
          error("unexpected question mark instead of tag name");
          // The '?' is reconsumed into the bogus comment, so "<?xml?>" becomes a comment whose
          // data is "?xml?".
          tag = new Token(Type.COMMENT, lineAt(tokenStart));
          reconsume(S.BOGUS_COMMENT);
        } else if (c == -1) {
          error("end of file before tag name");
          emitChar('<');
          emitEof();
        } else {
          error("invalid first character of tag name");
          // Example: "< b" emits '<' as text, then the space is read again in DATA.
          emitChar('<');
          reconsume(S.DATA);
        }
      }
      case END_TAG_OPEN -> {
        if (alpha(c)) {
          newTag(Type.END);
          reconsume(S.TAG_NAME);
        } else if (c == '>') {
          // "</>" produces no token at all; its three chars are dropped.
          error("missing end tag name");
          state = S.DATA;
        } else if (c == -1) {
          error("end of file before tag name");
          emitStr("</");
          emitEof();
        } else {
          error("invalid first character of tag name");
          // Example: "</1>" becomes a comment with data "1".
          tag = new Token(Type.COMMENT, lineAt(tokenStart));
          reconsume(S.BOGUS_COMMENT);
        }
      }
      case TAG_NAME -> {
        if (ws(c)) state = S.BEFORE_ATTR_NAME;
        else if (c == '/') state = S.SELF_CLOSING;
        else if (c == '>') emitTag();
        else if (c == -1) {
          error("end of file in tag");
          emitEof();
        } else if (c == 0) tag.name += '\uFFFD';
        else {
          // Bulk run up to the next terminator, lowercased when needed.
          int e = pos;
          boolean upper = c >= 'A' && c <= 'Z';
          while (e < len) {
            char d = src.charAt(e);
            if (d == '>' || d == '/' || d == 0 || ws(d)) break;
            if (d >= 'A' && d <= 'Z') upper = true;
            e++;
          }
          // The first run is named through Names.of. Later runs, which only occur after a NUL was
          // replaced, are appended and go through lowerAscii only when an uppercase letter was
          // seen.
          if (tag.name.isEmpty()) tag.name = Names.of(src, pos - 1, e);
          else { String run = src.substring(pos - 1, e); tag.name += upper ? lowerAscii(run) : run; }
          pos = e;
        }
      }
      case TEXT_LT -> {
        // Only "</" can start an end tag here; otherwise '<' is emitted as text and the char is
        // reread in base.
        if (c == '/') {
          temp.setLength(0);
          state = S.TEXT_END_OPEN;
        } else {
          emitChar('<');
          reconsume(base);
        }
      }
      case TEXT_END_OPEN -> {
        if (alpha(c)) {
          newTag(Type.END);
          reconsume(S.TEXT_END_NAME);
        } else {
          emitStr("</");
          reconsume(base);
        }
      }
      // The name is lowercased into tag.name, while temp keeps the letters as typed. Example with
      // lastStart "title": "</TITLE>" emits END "title". "</tit>" fails the check at '>', so
      // "</tit" becomes text and '>' is reread in base.
      case TEXT_END_NAME -> {
        if (ws(c) && appropriateEnd()) state = S.BEFORE_ATTR_NAME;
        else if (c == '/' && appropriateEnd()) state = S.SELF_CLOSING;
        else if (c == '>' && appropriateEnd()) emitTag();
        else if (alpha(c)) {
          tag.name += lower(c);
          temp.append((char) c);
        } else {
          emitStr("</" + temp);
          // Dropping the half-built tag keeps a later appropriateEnd from seeing it.
          tag = null;
          reconsume(base);
        }
      }
      case SCRIPT_LT -> {
        // "</" shares the end-tag states with base SCRIPT, while "<!" is emitted as text and may
        // begin a "<!--" escape.
        if (c == '/') {
          temp.setLength(0);
          base = S.SCRIPT;
          state = S.TEXT_END_OPEN;
        } else if (c == '!') {
          emitStr("<!");
          state = S.SCRIPT_ESC_START;
        } else {
          emitChar('<');
          reconsume(S.SCRIPT);
        }
      }
      case SCRIPT_ESC_START -> {
        // Each dash of "<!--" is emitted as text too; any other char drops back to plain SCRIPT.
        if (c == '-') {
          emitChar('-');
          state = S.SCRIPT_ESC_START_DASH;
        } else reconsume(S.SCRIPT);
      }
      case SCRIPT_ESC_START_DASH -> {
        if (c == '-') {
          emitChar('-');
          state = S.SCRIPT_ESC_DASH_DASH;
        } else reconsume(S.SCRIPT);
      }
      // Inside "<!--" script text; "-->" returns to SCRIPT through SCRIPT_ESC_DASH_DASH, and a NUL
      // becomes U+FFFD.
      case SCRIPT_ESC -> {
        if (c == '-') {
          emitChar('-');
          state = S.SCRIPT_ESC_DASH;
        } else if (c == '<') {
          tokenStart = pos - 1;
          state = S.SCRIPT_ESC_LT;
        } else if (c == -1) {
          error("end of file in script comment");
          emitEof();
        } else emitChar(c == 0 ? 0xFFFD : c);
      }
      case SCRIPT_ESC_DASH -> {
        if (c == '-') {
          emitChar('-');
          state = S.SCRIPT_ESC_DASH_DASH;
        } else if (c == '<') {
          tokenStart = pos - 1;
          state = S.SCRIPT_ESC_LT;
        } else if (c == -1) emitEof();
        else {
          emitChar(c == 0 ? 0xFFFD : c);
          state = S.SCRIPT_ESC;
        }
      }
      case SCRIPT_ESC_DASH_DASH -> {
        if (c == '-') emitChar('-');
        else if (c == '<') {
          tokenStart = pos - 1;
          state = S.SCRIPT_ESC_LT;
        } else if (c == '>') {
          emitChar('>');
          state = S.SCRIPT;
        } else if (c == -1) emitEof();
        else {
          emitChar(c == 0 ? 0xFFFD : c);
          state = S.SCRIPT_ESC;
        }
      }
      case SCRIPT_ESC_LT -> {
        if (c == '/') {
          temp.setLength(0);
          // A rejected end tag inside the escape returns to SCRIPT_ESC, not SCRIPT.
          base = S.SCRIPT_ESC;
          state = S.TEXT_END_OPEN;
        } else if (alpha(c)) {
          // A letter after '<' starts the double-escape check, with temp collecting the lowercased
          // letters.
          temp.setLength(0);
          emitChar('<');
          reconsume(S.SCRIPT_DBL_START);
        } else {
          emitChar('<');
          reconsume(S.SCRIPT_ESC);
        }
      }
      case SCRIPT_DBL_START -> {
        if (ws(c) || c == '/' || c == '>') {
          // Example: "<script>" inside the escape leaves temp "script", so '>' enters
          // SCRIPT_DBL_ESC; "<scripts " gives "scripts" and stays in SCRIPT_ESC. The terminator is
          // emitted as text either way.
          state = temp.toString().equals("script") ? S.SCRIPT_DBL_ESC : S.SCRIPT_ESC;
          emitChar(c);
        } else if (alpha(c)) {
          temp.append(lower(c));
          emitChar(c);
        } else reconsume(S.SCRIPT_ESC);
      }
      // In double-escaped script even "</script" is plain text; '<' and '-' are emitted while
      // their follow-up states are tracked.
      case SCRIPT_DBL_ESC -> {
        if (c == '-') {
          emitChar('-');
          state = S.SCRIPT_DBL_DASH;
        } else if (c == '<') {
          emitChar('<');
          state = S.SCRIPT_DBL_LT;
        } else if (c == -1) emitEof();
        else emitChar(c == 0 ? 0xFFFD : c);
      }
      case SCRIPT_DBL_DASH -> {
        if (c == '-') {
          emitChar('-');
          state = S.SCRIPT_DBL_DASH_DASH;
        } else if (c == '<') {
          emitChar('<');
          state = S.SCRIPT_DBL_LT;
        } else if (c == -1) emitEof();
        else {
          emitChar(c == 0 ? 0xFFFD : c);
          state = S.SCRIPT_DBL_ESC;
        }
      }
      case SCRIPT_DBL_DASH_DASH -> {
        if (c == '-') emitChar('-');
        else if (c == '<') {
          emitChar('<');
          state = S.SCRIPT_DBL_LT;
        } else if (c == '>') {
          emitChar('>');
          state = S.SCRIPT;
        } else if (c == -1) emitEof();
        else {
          emitChar(c == 0 ? 0xFFFD : c);
          state = S.SCRIPT_DBL_ESC;
        }
      }
      case SCRIPT_DBL_LT -> {
        if (c == '/') {
          temp.setLength(0);
          emitChar('/');
          state = S.SCRIPT_DBL_END;
        } else reconsume(S.SCRIPT_DBL_ESC);
      }
      case SCRIPT_DBL_END -> {
        if (ws(c) || c == '/' || c == '>') {
          // The mirror image of SCRIPT_DBL_START: "</script" plus a terminator leaves the double
          // escape and returns to SCRIPT_ESC.
          state = temp.toString().equals("script") ? S.SCRIPT_ESC : S.SCRIPT_DBL_ESC;
          emitChar(c);
        } else if (alpha(c)) {
          temp.append(lower(c));
          emitChar(c);
        } else reconsume(S.SCRIPT_DBL_ESC);
      }
      case BEFORE_ATTR_NAME -> {
        if (ws(c)) {
        } else if (c == '/' || c == '>' || c == -1) reconsume(S.AFTER_ATTR_NAME);
        else if (c == '=') {
          // The '=' becomes the first char of the name, so "<a =x>" yields an attribute named
          // "=x".
          error("unexpected equals sign before attribute name");
          startAttr();
          attrName.append('=');
          state = S.ATTR_NAME;
        } else {
          startAttr();
          reconsume(S.ATTR_NAME);
          state = S.ATTR_NAME;
        }
      }
      case ATTR_NAME -> {
        if (ws(c) || c == '/' || c == '>' || c == -1) reconsume(S.AFTER_ATTR_NAME);
        else if (c == '=') state = S.BEFORE_ATTR_VALUE;
        else {
          // The quote or '<' is reported but still kept in the name.
          if (c == '"' || c == '\'' || c == '<') error("unexpected character in attribute name");
          attrName.append(c == 0 ? '\uFFFD' : lower(c));
          // Bulk: the rest of the name, lowercased.
          int e = pos;
          while (e < len) {
            char d = src.charAt(e);
            // The stop set includes the chars that draw an error, so each of them goes back
            // through the per-char branch and gets reported.
            if (d == '=' || d == '>' || d == '/' || d == 0
                || d == '"' || d == '\'' || d == '<' || ws(d)) break;
            // Example: "DATA-X" is stored as "data-x".
            attrName.append(lower(d));
            e++;
          }
          pos = e;
        }
      }
      // The attribute stays pending until startAttr or emitTag commits it, so "<a b c>" yields
      // b="" and c="".
      case AFTER_ATTR_NAME -> {
        if (ws(c)) {
        } else if (c == '/') state = S.SELF_CLOSING;
        else if (c == '=') state = S.BEFORE_ATTR_VALUE;
        else if (c == '>') emitTag();
        else if (c == -1) {
          error("end of file in tag");
          emitEof();
        } else {
          startAttr();
          reconsume(S.ATTR_NAME);
        }
      }
      case BEFORE_ATTR_VALUE -> {
        if (ws(c)) {
        } else if (c == '"') state = S.ATTR_DQ;
        else if (c == '\'') state = S.ATTR_SQ;
        else if (c == '>') {
          // The pending attribute is committed by emitTag with an empty value.
          error("missing attribute value");
          emitTag();
        } else reconsume(S.ATTR_UQ);
      }
      case ATTR_DQ -> {
        if (c == '"') state = S.AFTER_ATTR_QUOTED;
        else if (c == '&') refInValue();
        else if (c == -1) {
          error("end of file in tag");
          emitEof();
        } else if (c == 0) appendValue(0xFFFD);
        else {
          // Bulk to the next quote/ref/NUL.
          int e = pos;
          while (e < len) {
            char d = src.charAt(e);
            if (d == '"' || d == '&' || d == 0) break;
            e++;
          }
          attrValue.append(src, pos - 1, e);
          pos = e;
        }
      }
      case ATTR_SQ -> {
        if (c == '\'') state = S.AFTER_ATTR_QUOTED;
        else if (c == '&') refInValue();
        else if (c == -1) {
          error("end of file in tag");
          emitEof();
        } else if (c == 0) appendValue(0xFFFD);
        else {
          int e = pos;
          while (e < len) {
            char d = src.charAt(e);
            if (d == '\'' || d == '&' || d == 0) break;
            e++;
          }
          attrValue.append(src, pos - 1, e);
          pos = e;
        }
      }
      // Read one char at a time with no bulk run; whitespace or '>' ends the value.
      case ATTR_UQ -> {
        if (ws(c)) state = S.BEFORE_ATTR_NAME;
        else if (c == '&') refInValue();
        else if (c == '>') emitTag();
        else if (c == -1) {
          error("end of file in tag");
          emitEof();
        } else {
          // These chars are still appended after the error.
          if (c == '"' || c == '\'' || c == '<' || c == '=' || c == '`') error("unexpected character in unquoted attribute value");
          appendValue(c == 0 ? 0xFFFD : c);
        }
      }
      case AFTER_ATTR_QUOTED -> {
        if (ws(c)) state = S.BEFORE_ATTR_NAME;
        else if (c == '/') state = S.SELF_CLOSING;
        else if (c == '>') emitTag();
        else if (c == -1) {
          error("end of file in tag");
          emitEof();
        } else {
          // Example: <a x="1"y="2"> reports the error, then 'y' is reread as the start of a new
          // name.
          error("missing whitespace between attributes");
          reconsume(S.BEFORE_ATTR_NAME);
        }
      }
      case SELF_CLOSING -> {
        // The flag is set only when '>' follows the '/' directly; "<br/ x>" reports the error and
        // goes on to read x as an attribute.
        if (c == '>') {
          tag.selfClosing = true;
          emitTag();
        } else if (c == -1) {
          error("end of file in tag");
          emitEof();
        } else {
          error("unexpected solidus in tag");
          reconsume(S.BEFORE_ATTR_NAME);
        }
      }
      // tag holds a COMMENT token here, and everything up to '>' goes into its data.
      case BOGUS_COMMENT -> {
        if (c == '>') {
          state = S.DATA;
          emit(tag);
        } else if (c == -1) {
          emit(tag);
          emitEof();
        } else tag.data.append(c == 0 ? '\uFFFD' : (char) c);
      }
      case MARKUP_DECL -> {
        // Entered after "<!", but step() has already consumed one char, so it steps back (unless
        // at end of input) and matches keywords at pos. "DOCTYPE" is matched case-insensitively,
        // "--" and "[CDATA[" exactly.
        if (cur != -1) pos--;
        if (pos + 2 <= len && src.startsWith("--", pos)) {
          pos += 2;
          tag = new Token(Type.COMMENT, lineAt(tokenStart));
          state = S.COMMENT_START;
        } else if (pos + 7 <= len && src.regionMatches(true, pos, "DOCTYPE", 0, 7)) {
          pos += 7;
          state = S.DOCTYPE;
        } else if (pos + 7 <= len && src.startsWith("[CDATA[", pos)) {
          // Foreign content only; html-namespace → bogus comment.
          if (openElements.isEmpty() || openElements.get(openElements.size() - 1).namespace().equals("html")) {
            error("CDATA in HTML content");
            tag = new Token(Type.COMMENT, lineAt(tokenStart));
            // The marker stays in the comment, so "<![CDATA[x]]>" in HTML becomes a comment with
            // data "[CDATA[x]]".
            tag.data.append("[CDATA[");
            pos += 7;
            state = S.BOGUS_COMMENT;
          } else {
            pos += 7;
            state = S.CDATA;
          }
        } else {
          // Example: "<!x>" becomes a comment with data "x".
          error("incorrectly opened comment");
          tag = new Token(Type.COMMENT, lineAt(tokenStart));
          state = S.BOGUS_COMMENT;
        }
      }
      case COMMENT_START -> {
        if (c == '-') state = S.COMMENT_START_DASH;
        else if (c == '>') {
          // "<!-->" ends at once as an empty comment.
          error("abrupt closing of empty comment");
          state = S.DATA;
          emit(tag);
        } else reconsume(S.COMMENT);
      }
      case COMMENT_START_DASH -> {
        // "<!---->" goes through COMMENT_START_DASH to COMMENT_END and ends as an empty comment.
        if (c == '-') state = S.COMMENT_END;
        else if (c == '>') {
          error("abrupt closing of empty comment");
          state = S.DATA;
          emit(tag);
        } else if (c == -1) {
          emit(tag);
          emitEof();
        } else {
          tag.data.append('-');
          reconsume(S.COMMENT);
        }
      }
      case COMMENT -> {
        if (c == '<') {
          tag.data.append('<');
          state = S.COMMENT_LT;
        } else if (c == '-') state = S.COMMENT_END_DASH;
        else if (c == -1) {
          error("end of file in comment");
          emit(tag);
          emitEof();
        } else tag.data.append(c == 0 ? '\uFFFD' : (char) c);
      }
      // Tracks "<!--" inside a comment so a nested opener can be reported; '<' and '!' are already
      // in the data, and the dashes are handled by the end states.
      case COMMENT_LT -> {
        if (c == '!') {
          tag.data.append('!');
          state = S.COMMENT_LT_BANG;
        } else if (c == '<') {
          tag.data.append('<');
        } else reconsume(S.COMMENT);
      }
      case COMMENT_LT_BANG -> {
        if (c == '-') state = S.COMMENT_LT_BANG_DASH;
        else reconsume(S.COMMENT);
      }
      case COMMENT_LT_BANG_DASH -> {
        if (c == '-') state = S.COMMENT_LT_BANG_DASH_DASH;
        else reconsume(S.COMMENT_END_DASH);
      }
      case COMMENT_LT_BANG_DASH_DASH -> {
        // Both branches go to COMMENT_END and differ only in the error. Example: "<!-- a <!-- b
        // -->" gives data " a <!-- b ".
        if (c == '>' || c == -1) reconsume(S.COMMENT_END);
        else {
          error("nested comment");
          reconsume(S.COMMENT_END);
        }
      }
      case COMMENT_END_DASH -> {
        if (c == '-') state = S.COMMENT_END;
        else if (c == -1) {
          emit(tag);
          emitEof();
        } else {
          tag.data.append('-');
          reconsume(S.COMMENT);
        }
      }
      case COMMENT_END -> {
        // Extra dashes are kept: "<!-- a --->" gives data " a -".
        if (c == '>') {
          state = S.DATA;
          emit(tag);
        } else if (c == '!') state = S.COMMENT_END_BANG;
        else if (c == '-') tag.data.append('-');
        else if (c == -1) {
          emit(tag);
          emitEof();
        } else {
          tag.data.append("--");
          reconsume(S.COMMENT);
        }
      }
      case COMMENT_END_BANG -> {
        // "--!>" closes with an error, while "--!x" keeps "--!" in the data.
        if (c == '-') {
          tag.data.append("--!");
          state = S.COMMENT_END_DASH;
        } else if (c == '>') {
          error("incorrectly closed comment");
          state = S.DATA;
          emit(tag);
        } else if (c == -1) {
          emit(tag);
          emitEof();
        } else {
          tag.data.append("--!");
          reconsume(S.COMMENT);
        }
      }
      case DOCTYPE -> {
        // The token is created here, after the keyword. A '>' is reread without an error so that
        // BEFORE_DOCTYPE_NAME reports the missing name and sets forceQuirks.
        tag = new Token(Type.DOCTYPE, lineAt(tokenStart));
        if (ws(c)) state = S.BEFORE_DOCTYPE_NAME;
        else if (c == -1) doctypeEof();
        else {
          if (c != '>') error("missing whitespace before doctype name");
          reconsume(S.BEFORE_DOCTYPE_NAME);
        }
      }
      case BEFORE_DOCTYPE_NAME -> {
        if (ws(c)) {
        } else if (c == '>') {
          error("missing doctype name");
          tag.forceQuirks = true;
          state = S.DATA;
          emit(tag);
        } else if (c == -1) doctypeEof();
        else {
          // The name is lowercased char by char, with NUL replaced.
          tag.name += c == 0 ? '\uFFFD' : lower(c);
          state = S.DOCTYPE_NAME;
        }
      }
      case DOCTYPE_NAME -> {
        if (ws(c)) state = S.AFTER_DOCTYPE_NAME;
        else if (c == '>') {
          state = S.DATA;
          emit(tag);
        } else if (c == -1) doctypeEof();
        else tag.name += c == 0 ? '\uFFFD' : lower(c);
      }
      case AFTER_DOCTYPE_NAME -> {
        if (ws(c)) {
        } else if (c == '>') {
          state = S.DATA;
          emit(tag);
        } else if (c == -1) doctypeEof();
        else {
          // Steps back so the keyword match starts at the char just consumed. On no match pos++
          // undoes that, so reconsume's own step-back lands on the same char for BOGUS_DOCTYPE.
          pos--;
          if (pos + 6 <= len && src.regionMatches(true, pos, "PUBLIC", 0, 6)) {
            pos += 6;
            state = S.AFTER_PUBLIC_KW;
          } else if (pos + 6 <= len && src.regionMatches(true, pos, "SYSTEM", 0, 6)) {
            pos += 6;
            state = S.AFTER_SYSTEM_KW;
          } else {
            pos++;
            error("invalid character sequence after doctype name");
            tag.forceQuirks = true;
            reconsume(S.BOGUS_DOCTYPE);
          }
        }
      }
      case AFTER_PUBLIC_KW -> {
        if (ws(c)) state = S.BEFORE_PUBLIC_ID;
        else doctypeIdQuote(c, S.PUBLIC_DQ, S.PUBLIC_SQ, S.AFTER_PUBLIC_ID, true, S.BEFORE_PUBLIC_ID);
      }
      case BEFORE_PUBLIC_ID -> {
        if (ws(c)) {
        } else doctypeIdQuote(c, S.PUBLIC_DQ, S.PUBLIC_SQ, S.AFTER_PUBLIC_ID, true, S.BEFORE_PUBLIC_ID);
      }
      // tag.publicId here is the builder that doctypeIdQuote created when the quote opened.
      case PUBLIC_DQ -> doctypeIdChar(c, '"', S.AFTER_PUBLIC_ID, tag.publicId, true);
      case PUBLIC_SQ -> doctypeIdChar(c, '\'', S.AFTER_PUBLIC_ID, tag.publicId, true);
      case AFTER_PUBLIC_ID -> {
        // The system identifier is optional, so '>' after a public identifier ends the doctype
        // normally.
        if (ws(c)) state = S.BETWEEN_IDS;
        else if (c == '>') {
          state = S.DATA;
          emit(tag);
        } else if (c == '"' || c == '\'') {
          error("missing whitespace between doctype identifiers");
          doctypeIdQuote(c, S.SYSTEM_DQ, S.SYSTEM_SQ, S.AFTER_SYSTEM_ID, false, S.BEFORE_SYSTEM_ID);
        } else if (c == -1) doctypeEof();
        else bogusDoctype();
      }
      case BETWEEN_IDS -> {
        if (ws(c)) {
        } else if (c == '>') {
          state = S.DATA;
          emit(tag);
        } else if (c == '"' || c == '\'') doctypeIdQuote(c, S.SYSTEM_DQ, S.SYSTEM_SQ, S.AFTER_SYSTEM_ID, false, S.BEFORE_SYSTEM_ID);
        else if (c == -1) doctypeEof();
        else bogusDoctype();
      }
      case AFTER_SYSTEM_KW -> {
        if (ws(c)) state = S.BEFORE_SYSTEM_ID;
        else doctypeIdQuote(c, S.SYSTEM_DQ, S.SYSTEM_SQ, S.AFTER_SYSTEM_ID, false, S.BEFORE_SYSTEM_ID);
      }
      case BEFORE_SYSTEM_ID -> {
        if (ws(c)) {
        } else doctypeIdQuote(c, S.SYSTEM_DQ, S.SYSTEM_SQ, S.AFTER_SYSTEM_ID, false, S.BEFORE_SYSTEM_ID);
      }
      case SYSTEM_DQ -> doctypeIdChar(c, '"', S.AFTER_SYSTEM_ID, tag.systemId, false);
      case SYSTEM_SQ -> doctypeIdChar(c, '\'', S.AFTER_SYSTEM_ID, tag.systemId, false);
      case AFTER_SYSTEM_ID -> {
        if (ws(c)) {
        } else if (c == '>') {
          state = S.DATA;
          emit(tag);
        } else if (c == -1) doctypeEof();
        else {
          error("unexpected character after doctype system identifier");
          reconsume(S.BOGUS_DOCTYPE);
        }
      }
      // Drops everything up to '>'; the forceQuirks set earlier stays in effect.
      case BOGUS_DOCTYPE -> {
        if (c == '>') {
          state = S.DATA;
          emit(tag);
        } else if (c == -1) {
          emit(tag);
          emitEof();
        }
      }
      // CDATA text is emitted raw, without NUL replacement or references; only "]]>" ends it.
      case CDATA -> {
        if (c == ']') state = S.CDATA_BRACKET;
        else if (c == -1) {
          error("end of file in CDATA");
          emitEof();
        } else emitChar(c);
      }
      case CDATA_BRACKET -> {
        if (c == ']') state = S.CDATA_END;
        else {
          emitChar(']');
          reconsume(S.CDATA);
        }
      }
      case CDATA_END -> {
        // Example: "a]]]>" emits "a]", because each extra ']' past two is written out one at a
        // time.
        if (c == ']') emitChar(']');
        else if (c == '>') state = S.DATA;
        else {
          emitStr("]]");
          reconsume(S.CDATA);
        }
      }
      default -> { }
    }
  }

  /**
   * Queues the doctype, marked quirks, and then EOF within the same step.
   */
  private void doctypeEof() {
    error("end of file in doctype");
    tag.forceQuirks = true;
    emit(tag);
    emitEof();
  }

  private void bogusDoctype() {
    error("invalid character in doctype");
    tag.forceQuirks = true;
    reconsume(S.BOGUS_DOCTYPE);
  }

  /**
   * A quote opens the identifier with a fresh builder and sets hasPublic or hasSystem, so PUBLIC
   * "" is told apart from an absent identifier; pub picks which one. '>' ends the doctype in
   * quirks mode, and any other char sends it to BOGUS_DOCTYPE.
   */
  private void doctypeIdQuote(int c, S dq, S sq, S after, boolean pub, S fallback) {
    if (c == '"' || c == '\'') {
      if (pub) {
        tag.hasPublic = true;
        tag.publicId = new StringBuilder();
        state = c == '"' ? dq : sq;
      } else {
        tag.hasSystem = true;
        tag.systemId = new StringBuilder();
        state = c == '"' ? dq : sq;
      }
    } else if (c == '>') {
      error("missing doctype identifier");
      tag.forceQuirks = true;
      state = S.DATA;
      emit(tag);
    } else if (c == -1) doctypeEof();
    else {
      error("missing quote before doctype identifier");
      tag.forceQuirks = true;
      reconsume(S.BOGUS_DOCTYPE);
    }
  }

  /**
   * A '>' inside the quotes ends the doctype at once, in quirks mode, keeping the identifier chars
   * read so far.
   */
  private void doctypeIdChar(int c, char quote, S after, StringBuilder id, boolean pub) {
    if (c == quote) state = after;
    else if (c == '>') {
      error("abrupt doctype identifier");
      tag.forceQuirks = true;
      state = S.DATA;
      emit(tag);
    } else if (c == -1) doctypeEof();
    else id.append(c == 0 ? '\uFFFD' : (char) c);
  }
}
