/*
 * Decides whether an img box shows its alt text and, if so, replaces its children with a generated
 * text box holding it. It also finds the boxes to rebuild when an image fails later, or when a
 * quirks-mode size change flips that decision. shows holds the rule, construct applies it, and
 * failed walks the tree with asked to mark the boxes that depend on the image.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Content;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.ImageRef;

import java.util.List;

// Alt text shown in place of images that failed to load.
final class AltText {
    private AltText() {}

    // Replaces the children of a failed image with a generated text box holding its alt text.
    static void construct(BoxBuilder bb, Box img) {
        // The flag is stored even when false, which lets asked skip images that already show their
        // alt text.
        img.showsAlt = shows(bb, img);
        if (!img.showsAlt) return;
        img.kids.clear();
        // The key comes from the image's own key, so each image gets its own generated box.
        Box t = new Box(Box.Kind.TEXT, "#text", img.key + "/#alt", null);
        t.generated = true;
        t.inst.scope = img.inst.scope;
        t.setStyle(img.style);
        t.text = img.attrs.get("alt");
        img.add(t);
    }

    private static boolean shows(BoxBuilder bb, Box img) {
        // Generated boxes, boxes whose style is none, and images with empty alt text never show
        // it.
        if (img.generated || img.style.isNone() || img.attrs.getOrDefault("alt", "").isEmpty()) return false;
        // In quirks mode an image with both width and height set keeps no alt text.
        if (sized(img.style) && img.quirksMode()) return false;
        String src = img.imageSrc();
        // icon: sources never count as failed.
        return src.isEmpty() || !src.startsWith("icon:") && bb.state.imageFailed(img.hostSrc(src));
    }

    // Whether a style change flips the quirks-mode sizing rule for an image with alt text.
    static boolean sizesDecide(Box img, Style old, Style now) {
        // True only for an img in quirks mode with nonempty alt text that goes from sized to
        // unsized or back, which is when shows can change its answer.
        return "img".equals(img.tag) && img.quirksMode()
                && sized(old) != sized(now) && !img.attrs.getOrDefault("alt", "").isEmpty();
    }

    private static boolean sized(Style s) {
        return !s.width.isAuto() && !s.height.isAuto();
    }

    static boolean anyFailed(BoxBuilder bb, List<Content.Item> pic) {
        // Only URL items are checked, each looked up by its a() value.
        for (Content.Item it : pic)
            if (it.kind() == Content.Kind.URL && bb.state.imageFailed(it.a())) return true;
        return false;
    }

    // Marks for reconstruction every box whose rendering depends on the failed image key.
    static void failed(BoxBuilder bb, Box b, Instance owner, String key) {
        for (Box k : b.kids) {
            if (k.kind == Box.Kind.TEXT) continue;
            // A kid that owns its instance becomes the owner for its subtree; generated and other
            // boxes use the inherited owner.
            Instance at = k.kind == Box.Kind.ELEMENT && !k.generated && k.inst.box == k ? k.inst : owner;
            // The owner is marked with its current style given as both the old and the new style.
            if (asked(k, key)) ConstructionClimb.mark(bb, at, at.style, at.style);
            // Recursion goes on below marked boxes, so nested boxes that depend on the image are
            // found too.
            failed(bb, k, at, key);
        }
    }

    // Markers showing the image, or images with alt text not yet showing it.
    private static boolean asked(Box k, String key) {
        // Among generated boxes only ::marker boxes count, and only when they hold an image child
        // whose source key matches.
        if (k.generated) {
            if (!"::marker".equals(k.tag)) return false;
            for (Box g : k.kids)
                if (g.kind == Box.Kind.ELEMENT && g.isImage()
                        && key.equals(ImageRef.of(g.imageSrc(), 0, 0).key())) return true;
            return false;
        }
        if (k.kind != Box.Kind.ELEMENT || k.showsAlt || !"img".equals(k.tag)
                || k.style == null) return false;
        // Marker images compare the key of their raw source, while img boxes compare the key of
        // the host-resolved source.
        return !k.attrs.getOrDefault("alt", "").isEmpty()
                && key.equals(ImageRef.of(k.hostSrc(k.imageSrc()), 0, 0).key());
    }

}
