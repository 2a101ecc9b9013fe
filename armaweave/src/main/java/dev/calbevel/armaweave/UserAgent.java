/*
 * Holds the engine's default style rules as one CSS text block and exposes them as a single parsed
 * StyleSheet. The CSS literal is parsed exactly once, when the class is initialised, and sheet()
 * hands that same object to every caller. The three public string constants hold declaration lists
 * that also appear word for word inside the CSS text, in the form-control, push-button and
 * disabled-button rules. Editing a constant therefore does not change the parsed sheet, and
 * editing the sheet does not change the constant. Quirks-mode rules sit at the end behind the
 * engine's :-aw-quirks pseudo-class and apply only to elements that match it.
 */
package dev.calbevel.armaweave;

import dev.calbevel.armaweave.css.StyleSheet;

/**
 * The engine's user-agent style sheet: display roles, default margins and padding, the heading scale, table and
 * form-control appearance, list defaults and basic generated content.
 */
public final class UserAgent {

    /** The text reset and font every form control starts from. */
    public static final String CONTROL_TEXT = "margin: 0; letter-spacing: initial; word-spacing: initial; line-height: initial; text-transform: initial; text-indent: initial; text-shadow: initial; font-family: system-ui, sans-serif; font-size: 13.3333px; font-weight: normal; font-style: normal;";

    /** The default look of a push button. */
    public static final String BUTTON = "text-align: center; padding-block: 2px; padding-inline: 7px; border: 1px solid ButtonBorder; border-radius: 5px; background-color: ButtonFace; color: ButtonText;";

    /** The look of a disabled push button. */
    public static final String BUTTON_DISABLED = "color: light-dark(#6B727B, #8D959F); background-color: light-dark(#EEF0F2, #2A2F35); border-color: light-dark(#B4BAC2, #4A515A);";

    /**
     * Rule order carries meaning here, because where two selectors tie on specificity the later
     * rule wins. For example, input:is([type=checkbox i], [type=radio i]) and input[type=radio i]
     * both count one attribute and one type. A radio therefore takes margin 3px 3px 0 5px and
     * border-radius 50% from the later rule. In the same way, [popover] coming after the dialog,
     * [popover] block turns position absolute into fixed, and dialog:not([open]) hides a closed
     * dialog. Em values resolve against the element's own font size: h1 has font-size 2em, so its
     * margin-block of 0.67em works out to 1.34 times the parent's font size.
     */
    public static final String CSS = """
            [dir=ltr i] { direction: ltr; }
            [dir=rtl i] { direction: rtl; }
            address, blockquote, center, div, figure, figcaption, footer, form, header, hr, legend, listing, main, p,
            plaintext, pre, search, xmp, details, summary { unicode-bidi: isolate; }
            bdi, output, [dir] { unicode-bidi: isolate; }
            bdo, bdo[dir] { unicode-bidi: isolate-override; }
            textarea[dir=auto i], pre[dir=auto i] { unicode-bidi: plaintext; }
            html, body, div, section, header, footer, main, nav, article, aside, form, fieldset, ul, ol, li, p,
            h1, h2, h3, h4, h5, h6, dl, dt, dd, figure, figcaption, hgroup, blockquote, pre, hr, details, summary,
            legend, address, menu, search, center, listing, xmp, option, optgroup { display: block; }
            :root { view-transition-name: root; }
            optgroup { font-weight: bolder; }
            optgroup > option { font-weight: normal; }
            slot { display: contents; }
            head, style, script, link, meta, title, template, datalist, area, base, source, track, rp,
            [hidden]:not([hidden=until-found i]) { display: none; }
            [hidden=until-found i] { content-visibility: hidden; }
            input[type=hidden i] { display: none !important; }
            audio:not([controls]) { display: none !important; }
            noscript, picture { display: inline; }
            ruby { display: ruby; }
            rb { display: ruby-base; }
            rt { display: ruby-text; font-size: 50%; white-space: nowrap; line-height: normal; text-indent: 0; }
            rbc { display: ruby-base-container; }
            rtc { display: ruby-text-container; }
            rt:lang(zh), rtc:lang(zh) { ruby-align: center; }
            rt:lang(zh-TW), rt:lang(zh-Hanb) { font-size: 30%; }
            [lang|=ja i], [lang|=ko i] { text-emphasis-position: over right; }
            [lang|=zh i] { text-emphasis-position: under right; }
            rt { text-emphasis: none; }
            dialog, [popover] {
              display: block; position: absolute; inset-inline: 0; width: fit-content; height: fit-content;
              margin: auto; border: solid; padding: 1em; background-color: Canvas; color: CanvasText;
            }
            dialog:not([open]) { display: none; }
            dialog:modal { position: fixed; overflow: auto; inset-block: 0; max-width: calc(100% - 6px - 2em);
              max-height: calc(100% - 6px - 2em); }
            [popover] { position: fixed; inset: 0; overflow: auto; padding: 0.25em; }
            [popover]:not(:popover-open):not(dialog[open]) { display: none; }
            dialog[popover]:popover-open { display: block; }
            :not(:root):fullscreen { position: fixed !important; inset: 0 !important; margin: 0 !important;
              box-sizing: border-box !important; min-width: 0 !important; max-width: none !important;
              min-height: 0 !important; max-height: none !important; width: 100% !important; height: 100% !important;
              transform: none !important; object-fit: contain; }
            iframe:fullscreen { border: none !important; padding: 0 !important; }
            :not(:root):fullscreen::backdrop { background: black; }
            body { margin: 8px; }
            svg:not(:root) { overflow: hidden; }
            svg:root { display: block; width: 100%; height: 100%; }
            iframe, object[data$=".html" i], object[data$=".htm" i], object[data$=".xht" i], object[data$=".xhtml" i],
            object[type="text/html" i] { display: inline-block; overflow: hidden; }
            marquee { display: inline-block; text-align: initial; overflow: hidden !important; white-space: nowrap; }
            marquee[direction=up], marquee[direction=down] { height: 200px; white-space: normal; }
            p, dl { margin-block: 1em; }
            blockquote, figure { margin-block: 1em; margin-inline: 40px; }
            dd { margin-inline-start: 40px; }
            ul, ol { margin-block: 1em; padding-inline-start: 40px; }
            ul ul, ul ol, ol ul, ol ol { margin-block: 0; }
            table { display: table; border-spacing: 2px; border-collapse: separate; box-sizing: border-box; text-indent: initial; }
            caption { display: table-caption; text-align: center; }
            colgroup { display: table-column-group; }
            col { display: table-column; }
            thead { display: table-header-group; }
            tbody { display: table-row-group; }
            tfoot { display: table-footer-group; }
            tr { display: table-row; }
            td, th { display: table-cell; padding: 1px; }
            thead, tbody, tfoot, table > tr { vertical-align: middle; }
            thead, tfoot { break-inside: avoid; }
            tr, td, th { vertical-align: inherit; }
            thead, tbody, tfoot, tr { border-color: inherit; }
            table:is([rules=none i], [rules=groups i], [rules=rows i], [rules=cols i], [rules=all i], [frame=void i],
              [frame=above i], [frame=below i], [frame=hsides i], [frame=lhs i], [frame=rhs i], [frame=vsides i],
              [frame=box i], [frame=border i]),
            table:is([rules=none i], [rules=groups i], [rules=rows i], [rules=cols i], [rules=all i]) > tr > :is(td, th),
            table:is([rules=none i], [rules=groups i], [rules=rows i], [rules=cols i], [rules=all i])
              > :is(thead, tbody, tfoot) > tr > :is(td, th) { border-color: black; }
            li { display: list-item; }
            ol { list-style-type: decimal; }
            ul ul, ol ul { list-style-type: circle; }
            ul ul ul, ol ul ul, ul ol ul, ol ol ul { list-style-type: square; }
            pre { margin-block: 1em; white-space: pre; }
            center { text-align: -webkit-center; }
            pre, listing, xmp, code, kbd, samp, tt { font-family: monospace; text-autospace: no-autospace; }
            listing, xmp { margin-block: 1em; white-space: pre; }
            h1 { font-size: 2em; margin-block: 0.67em; }
            h2 { font-size: 1.5em; margin-block: 0.83em; }
            h3 { font-size: 1.17em; margin-block: 1em; }
            h4 { margin-block: 1.33em; }
            h5 { font-size: 0.83em; margin-block: 1.67em; }
            h6 { font-size: 0.67em; margin-block: 2.33em; }
            h1, h2, h3, h4, h5, h6, b, strong, th { font-weight: bold; }
            th { text-align: -internal-center; }
            i, em, cite, var, dfn, address { font-style: italic; }
            small, sub, sup { font-size: 0.83em; }
            big { font-size: 1.2em; }
            sub { vertical-align: sub; }
            sup { vertical-align: super; }
            mark { background-color: yellow; color: black; }
            u, ins { text-decoration: underline; }
            abbr[title], acronym[title] { text-decoration: underline dotted; }
            q::before { content: open-quote; }
            q::after { content: close-quote; }
            fieldset { margin: 0 2px; padding: 0.35em 0.75em 0.625em; border: 2px groove light-dark(#A9B0B9, #5A626C); min-inline-size: min-content; }
            legend { padding: 0 2px; }
            details > summary:first-of-type { display: list-item; list-style-type: disclosure-closed; list-style-position: inside; }
            details[open] > summary:first-of-type { list-style-type: disclosure-open; }
            s, strike, del { text-decoration: line-through; }
            a:any-link { text-decoration: underline; }
            /* HTML 15.3.4 (phrasing content): link colours through the system colours, as both browsers do */
            :link { color: LinkText; }
            :visited { color: VisitedText; }
            :link:active, :visited:active { color: ActiveText; }
            img { display: inline; }
            br { display: inline; }
            nobr { white-space: nowrap; }
            nobr wbr { white-space: normal; }

            hr { color: gray; border-style: inset; border-width: 1px; margin-block: 0.5em; margin-inline: auto; overflow: hidden; }
            /* Form controls. The HTML Standard's rendering section (15.5) where it has text. Sizes, borders, padding and the
               13.333px control font are measured in Chromium and Firefox headless (docs/web-migration.md); colours, corners and
               glyphs are the engine's own: neutral greys and a teal accent, text pairs at 4.5:1 and borders at 3:1 or better. */
            input, select, button, textarea { color: FieldText; background-color: Field; text-align: start;
            margin: 0; letter-spacing: initial; word-spacing: initial; line-height: initial; text-transform: initial; text-indent: initial; text-shadow: initial; font-family: system-ui, sans-serif; font-size: 13.3333px; font-weight: normal; font-style: normal;}
            input, button, select, textarea { display: inline-block; }
            input:is([type=radio i], [type=checkbox i], [type=reset i], [type=button i], [type=submit i], [type=color i], [type=search i]),
            select, button { box-sizing: border-box; }
            progress, meter { box-sizing: border-box; }
            button, select, progress, meter { user-select: none; }
            input, select, textarea {
              padding-block: 2px; padding-inline: 3px; border: 1px solid ButtonBorder; border-radius: 3px;
              --placeholder-color: light-dark(#5F6872, #9AA3AD);
            }
            textarea { padding: 2px; font-family: monospace; white-space: pre-wrap; overflow-wrap: break-word; overflow: auto; }
            textarea[wrap=off i] { white-space: pre; overflow-wrap: normal; }
            select { padding-block: 1px; padding-inline: 4px; border-radius: 5px; white-space: pre;
              --option-selected-color: Highlight; --option-selected-text-color: HighlightText; --option-disabled-color: GrayText; }
            select[multiple], select[size]:not([size="0"], [size="1"]) { padding: 0; border-radius: 3px; }
            option[disabled], optgroup[disabled], optgroup[disabled] > option { color: var(--option-disabled-color); }
            input:hover, select:hover, textarea:hover { border-color: light-dark(#3F4650, #B5BCC5); }
            :focus-visible { outline: auto 1px light-dark(#2748D0, #9DB2FF); outline-offset: 0; }
            input:is([type=checkbox i], [type=radio i]):focus-visible { outline-offset: 2px; }
            button, input:is([type=reset i], [type=button i], [type=submit i]) {
            text-align: center; padding-block: 2px; padding-inline: 7px; border: 1px solid ButtonBorder; border-radius: 5px; background-color: ButtonFace; color: ButtonText;}
            button:hover, input:is([type=reset i], [type=button i], [type=submit i]):hover {
              background-color: light-dark(#D8DCE1, #424951); border-color: light-dark(#3F4650, #B5BCC5);
            }
            button:active, input:is([type=reset i], [type=button i], [type=submit i]):active {
              background-color: light-dark(#C9CED5, #50575F); border-color: light-dark(#2A3038, #D2D7DD);
            }
            input:disabled, select:disabled, textarea:disabled {
              color: light-dark(#6B727B, #8D959F); background-color: light-dark(#F1F3F5, #1A1D21);
              border-color: light-dark(#B4BAC2, #4A515A);
            }
            button:disabled, input:is([type=reset i], [type=button i], [type=submit i]):disabled {
            color: light-dark(#6B727B, #8D959F); background-color: light-dark(#EEF0F2, #2A2F35); border-color: light-dark(#B4BAC2, #4A515A);}
            input:is([type=checkbox i], [type=radio i]) {
              margin: 3px 3px 3px 4px; padding: 0; border-radius: 3px; color: AccentColorText;
            }
            /* Chromium and Firefox both give a radio no bottom margin and a wider start margin than a checkbox. */
            input[type=radio i] { border-radius: 50%; margin: 3px 3px 0 5px; }
            input[switch] {
              width: 24px; height: 13px; margin: 3px 3px 3px 4px; border: 0; border-radius: 7px; background-color: light-dark(#868F9A, #5A626C);
              color: #FFFFFF; transition: left 120ms;
            }
            /* Pickers (the host shows the dialog): the file control is a button and a name with no box of its own, the colour
               well a button-sized swatch, the date and time fields a text field with a calendar or clock at the end. */
            input[type=file i] {
              padding: 0; border: 0; border-radius: 0; background-color: transparent; color: inherit; user-select: none;
              --file-button-color: ButtonFace; --file-button-border-color: ButtonBorder; --file-button-text-color: ButtonText;
            }
            input[type=file i]:disabled { background-color: transparent; color: GrayText; }
            input[type=color i] { padding: 1px 2px; border-radius: 5px; background-color: ButtonFace; }
            input:is([type=date i], [type=time i], [type=datetime-local i], [type=month i], [type=week i]) {
              font-family: monospace; padding-block: 3px;
            }
            input[type=range i] {
              margin: 2px; padding: 0; border: 0; border-radius: 0; background-color: light-dark(#868F9A, #6B7480);
            }
            progress, meter {
              width: 10em; height: 1em; vertical-align: -0.2em; border: 0; border-radius: 3px; background-color: light-dark(#D9DDE2, #3A4047);
            }
            meter {
              width: 5em; accent-color: light-dark(#2A8A5E, #4FBF8B); --warn-color: light-dark(#C27D00, #E5AE3A);
              --bad-color: light-dark(#C23B3B, #EE7272);
            }
            .av-menu, .av-tooltip {
              display: block; color: FieldText; background-color: Field; border: 1px solid ButtonBorder; box-sizing: border-box;
            }
            .av-menu { padding: 2px; overflow-y: auto; max-height: 160px; box-shadow: 0 3px 8px rgba(0, 0, 0, 0.3); }
            .av-option {
              display: block; padding: 2px 4px; white-space: nowrap; box-sizing: border-box; color: var(--av-color);
              background-color: var(--av-background); font-weight: var(--av-weight); font-style: var(--av-style);
              font-size: var(--av-size);
            }
            .av-option:hover, .av-option[data-active] { background-color: Highlight; color: HighlightText; }
            .av-option:disabled { color: var(--av-color, GrayText); }
            .av-option[data-hidden] { visibility: hidden; }
            .av-optgroup {
              display: block; padding: 2px 4px; font-weight: var(--av-weight, bold); white-space: nowrap; box-sizing: border-box;
              color: var(--av-color); background-color: var(--av-background); font-style: var(--av-style); font-size: var(--av-size);
            }
            .av-optgroup[disabled] { color: var(--av-color, GrayText); }
            .av-option[data-grouped] { padding-inline-start: 1.5em; }
            .av-tooltip { padding: 2px 4px; max-width: 200px; box-shadow: 0 2px 6px rgba(0, 0, 0, 0.3); }
            .av-invalid {
              display: block; box-sizing: border-box; max-width: 260px; padding: 4px 8px; white-space: normal; color: FieldText;
              background-color: Field; border: 1px solid #C23B3B; border-left-width: 4px; border-radius: 3px;
              box-shadow: 0 2px 6px rgba(0, 0, 0, 0.3);
            }
            .av-error { display: block; padding: 2px 4px; background-color: #E5484D; color: #FFFFFF; white-space: normal; box-sizing: border-box; }
            /* HTML Standard, Rendering: "In quirks mode, the following rules are also expected to apply". :-aw-quirks is the
               engine's own pseudo-class for a quirks-mode document; limited-quirks mode has none of these. */
            form:-aw-quirks { margin-block-end: 1em; }
            li:-aw-quirks { list-style-position: inside; }
            li :is(dir, menu, ol, ul):-aw-quirks { list-style-position: outside; }
            :is(dir, menu, ol, ul) :is(dir, menu, ol, ul, li):-aw-quirks { list-style-position: unset; }
            table:-aw-quirks {
              font-weight: initial; font-style: initial; font-variant: initial; font-size: initial; line-height: initial;
              white-space: initial; text-align: initial;
            }
            input:not([type=image i]):-aw-quirks, textarea:-aw-quirks { box-sizing: border-box; }
            img[align=left i]:-aw-quirks { margin-right: 3px; }
            img[align=right i]:-aw-quirks { margin-left: 3px; }
            """;

    /**
     * CSS is a compile-time constant, so its value is set before this initialiser runs, whatever
     * the field order. Parsing happens once, during class initialisation. If StyleSheet.parse
     * throws, initialisation fails with ExceptionInInitializerError, and every later use of the
     * class fails with NoClassDefFoundError. Reading CONTROL_TEXT, BUTTON, BUTTON_DISABLED or CSS
     * does not trigger this parse, because constant variables are inlined at the use site; the
     * first call to sheet() does.
     */
    private static final StyleSheet SHEET = StyleSheet.parse(CSS, true);

    /**
     * The constructor is private and empty, so the class cannot be instantiated and all access
     * goes through the static constants and sheet().
     */
    private UserAgent() {
    }

    /** The user-agent stylesheet, parsed once. */
    public static StyleSheet sheet() {
        // Returns the same StyleSheet object on every call without parsing again, so all callers
        // share one instance. Java's class-initialisation lock makes threads that call this at the
        // same time during the first use wait for the single parse, rather than each running its
        // own.
        return SHEET;
    }
}
