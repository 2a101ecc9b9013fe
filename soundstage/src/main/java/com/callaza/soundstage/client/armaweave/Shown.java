/*
 * A single interface through which code drives the content of a page host: refreshing it, moving
 * focus, delivering canvas paints, node maps and menus, and acting as a browser host. Callers
 * address elements only by path, never by host handle.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.client.armaweave.browse.Browser;
import com.callaza.soundstage.client.armaweave.map.NodeMap;

import dev.calbevel.armaweave.Canvas;

import java.util.Map;

/// A view on whatever is showing in a page host.
///
/// Each implementation translates these calls onto the host it fronts, so
/// callers never name host handles.
public interface Shown extends Browser.Host {

    /// Tells the view its rows changed, so it reads them again.
    void refresh();

    /// Lands keyboard focus on the element the path names.
    void focus(String path);

    /// Delivers one canvas paint to whatever currently holds the path.
    void paint(String path, Paint paint);

    /// Delivers one node map to whatever currently holds the path.
    void map(String path, NodeMap map);

    /// Offers one menu for the element the path names.
    void menu(String path, PageMenus.Menu menu);

    /// One canvas paint's draw: the canvas to draw on, the view's values, and
    /// the field's rectangle on the canvas.
    @FunctionalInterface
    interface Paint {

        /**
         * The x, y, w and h values place the field on the canvas. The values map carries the
         * view's current values.
         */
        void paint(Canvas canvas, Map<String, Object> values, float x, float y, float w, float h);
    }
}
