/*
 * Splits a CSS cursor value into a fallback keyword and a list of cursor images. The keyword is
 * taken after the last raw comma, while images come from a top-level split that skips the final
 * element. Each image part is reduced to a URL, resolved against the base when one is given, and
 * an optional two-number hot spot. Both public methods are static and keep no state.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.embed.DisplayHandler;
import dev.calbevel.armaweave.load.Urls;

import java.util.ArrayList;
import java.util.List;

/// Decodes a CSS `cursor` value: the keyword that closes it, and the `url()` images the earlier
/// elements name, each resolved against the page's URL.
final class CursorValue
{
    private CursorValue()
    {
    }

    /// The keyword to fall back on: the value's last element, stripped.
    static String keyword(String css)
    {
        // For "url(a.png) 4 6, pointer" the keyword is "pointer"; with no comma the whole value is
        // stripped, so " auto " gives "auto".
        int comma = css.lastIndexOf(',');
        return (comma < 0 ? css : css.substring(comma + 1)).strip();
    }

    /// Every image the list supplies, in declaration order, each with its URL resolved against `base`;
    /// the keyword closes the list, so only the elements before it are read, and unparseable ones are
    /// dropped.
    static List<DisplayHandler.CursorImage> images(String css, String base)
    {
        // A value with no comma has no images, even when it holds only a url(...).
        if (css.indexOf(',') < 0) return List.of();
        List<String> parts = StyleSheet.splitTop(css, ',');
        // The capacity excludes the final element, which is the keyword and is never parsed as an
        // image.
        List<DisplayHandler.CursorImage> out = new ArrayList<>(parts.size() - 1);
        for (int i = 0; i < parts.size() - 1; i++)
        {
            DisplayHandler.CursorImage image = image(parts.get(i).strip(), base);
            if (image != null) out.add(image);
        }
        return out;
    }

    /// One element's image: the URL it names, resolved against `base`, with the hot spot that
    /// follows it — `Float.NaN` where it is missing or cannot be parsed.
    private static DisplayHandler.CursorImage image(String part, String base)
    {
        int open = part.indexOf("url(");
        if (open < 0) return null;
        // The closing parenthesis is searched from the opening one, so a ")" earlier in the part
        // is ignored.
        int close = part.indexOf(')', open);
        if (close < 0) return null;
        String url = part.substring(open + 4, close).strip();
        // A leading quote of either kind removes the first and last characters, so "\"a.png\""
        // becomes a.png.
        if (url.length() >= 2 && (url.charAt(0) == '"' || url.charAt(0) == '\''))
            url = url.substring(1, url.length() - 1);
        String resolved = base == null ? url : Urls.resolve(base, url);
        // a URL that does not resolve keeps the declared one rather than dropping the image
        float x = Float.NaN, y = Float.NaN;
        // The hot spot is read only when the part begins with url(; otherwise rest is empty and
        // both coordinates stay NaN.
        String rest = part.startsWith("url(") ? part.substring(close + 1).strip() : "";
        int space = rest.indexOf(' ');
        // Two tokens are needed. "url(a.png) 4 6" gives x = 4 and y = 6, while "url(a.png) 4" has
        // no space and keeps both NaN.
        if (space > 0)
        {
            try
            {
                x = Float.parseFloat(rest.substring(0, space));
                y = Float.parseFloat(rest.substring(space + 1).strip());
            }
            catch (NumberFormatException e)
            {
                // A failure on either number resets both, so "4 x" never leaves x at 4 with y
                // unset.
                x = y = Float.NaN;
            }
        }
        return new DisplayHandler.CursorImage(resolved == null ? url : resolved, x, y);
    }
}
