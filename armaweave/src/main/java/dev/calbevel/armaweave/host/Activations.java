/*
 * Propagates user-activation state through a tree of FrameNavigable frames, reaching each frame's
 * UserActivation through its view's page. notified walks up the parent chain, then recurses down
 * from the target. consumed first climbs to the root and recurses down from there. Both rely on
 * originOf, whose null result narrows the work: notified then touches only ancestors, and consumed
 * touches only the target.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.ScriptEnvironment;
import dev.calbevel.armaweave.page.UserActivation;

/// Spreads user activation across a frame tree. Notifying a frame lights up every ancestor's
/// activation and that of each same-origin frame below it; consuming clears the top frame's (when it
/// shares the origin) and that of every same-origin frame under the top.
final class Activations
{
    private Activations()
    {
    }

    /// A user gesture landed in `target`: notify every ancestor's activation, and every
    /// same-origin frame below `target`.
    static void notified(FrameNavigable target, long now)
    {
        // Ancestors are notified whatever their origin; the origin test applies only on the way
        // down.
        for (FrameNavigable up = (FrameNavigable) target.parent(); up != null; up = (FrameNavigable) up.parent())
        {
            if (up.view() != null) of(up).notifyAt(now);
        }
        // Broadcast down to every same-origin frame under `target`.
        String origin = originOf(target);
        if (origin != null)
        {
            below(target, origin, true, now);
        }
    }

    /// An activation was used up: consume the top frame's when it shares the target's origin, and
    /// every same-origin frame's below the top.
    static void consumed(FrameNavigable target)
    {
        FrameNavigable top = target;
        while (top.parent() != null) top = (FrameNavigable) top.parent();
        String origin = originOf(target);
        if (origin == null)
        {
            // a target with no shared origin consumes only its own activation
            if (target.view() != null) of(target).consume();
            return;
        }
        // The top is consumed only when its own origin string equals the target's; a sandboxed or
        // view-less top yields null and is skipped.
        if (origin.equals(originOf(top))) of(top).consume();
        // When the target is below the top and has the same origin, this walk reaches the target
        // too, so its own activation is consumed here.
        below(top, origin, false, 0);
    }

    /// Walks the subtree under `from`, consuming or notifying every same-origin descendant.
    private static void below(FrameNavigable from, String origin, boolean notify, long now)
    {
        for (FrameNavigable kid : from.childList())
        {
            if (origin.equals(originOf(kid))) {
                if(notify)
                {
                    of(kid).notifyAt(now);
                }
                else
                {
                    of(kid).consume();
                }
            }
            // Recursion also passes through kids of another origin: with top A, child B and a
            // grandchild of origin A, the grandchild is still reached.
            below(kid, origin, notify, now);
        }
    }

    private static UserActivation of(FrameNavigable n)
    {
        return n.view().page().activation();
    }

    /// The frame's origin, or `null` when it has none to share: its sandbox's ORIGIN bit set, no view, or an
    /// opaque `"null"` origin.
    private static String originOf(FrameNavigable n)
    {
        if ((n.sandbox() & Sandbox.ORIGIN) == 0 && n.view() != null)
        {
            String origin = ScriptEnvironment.originOf(n.url());
            // Only the literal string "null" is filtered out; any other result is returned as the
            // origin to compare.
            if (!origin.equals("null")) return origin;
        }
        return null;
    }
}
