/*
 * Adapts a View to the Shown interface, holding the view, one layer number and one model, and
 * forwarding refresh, focus, paint and menu requests to that view. Every operation first checks
 * closed(), so calls that arrive after the view has closed are dropped without error. Menus open
 * as a separate layer at the pointer, and the menu model's closer is wired to remove exactly that
 * layer. Asynchronous results pass through await, which moves back onto PageGame.GAME before
 * applying them and republishing the model.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.client.armaweave.map.NodeMap;

import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.View;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;

import org.slf4j.LoggerFactory;

final class SurfaceShown implements Shown {

  private final View surface;
  private final int layer;
  private final Object model;

  SurfaceShown(View surface, int layer, Object model) {
    this.surface = surface;
    this.layer = layer;
    this.model = model;
  }

  View surface() {
    return surface;
  }

  int layer() {
    return layer;
  }

  Object model() {
    return model;
  }

  @Override
  public void refresh() {
    if (!surface.closed()) {
      // Republishing the whole model to this layer is how every change made elsewhere becomes
      // visible.
      surface.publish(layer, model);
    }
  }

  @Override
  public void focus(String id) {
    if (surface.closed()) {
      return;
    }
    // Publish the model before moving focus to the element.
    surface.publish(layer, model);
    surface.focusElement(id, true);
  }

  @Override
  public void paint(String name, Paint paint) {
    if (surface.closed()) {
      return;
    }
    // Reorders the arguments: the view's callback passes the position and size before the values,
    // while Shown.Paint expects the values first.
    surface.paint(name, (c, x, y, w, h, values) -> paint.paint(c, values, x, y, w, h));
  }

  @Override
  public void map(String name, NodeMap map) {
    if (surface.closed()) {
      return;
    }
    surface.paint(name, MapView.slot(map, () -> {
    }));
  }

  @Override
  public void menu(String page, PageMenus.Menu model) {
    if (surface.closed()) {
      return;
    }
    try {
      // The id returned here is captured by the closer below, so it closes this menu's layer and
      // no other.
      int id = surface.openLayer(Open.menuAtPointer(),
          AppPage.of(ArmaWeaveScreens.resources().address(page), model)
              .withActions(new Actions().from(model)));
      // Closing the menu model closes its layer too, while the surface is open.
      model.closer(() -> {
        if (!surface.closed()) {
          surface.closeLayer(id);
        }
      });
    } catch (Exception e) {
      // Any failure while opening is logged at debug level and not rethrown, so a menu that cannot
      // open simply does not appear.
      LoggerFactory.getLogger("Soundstage").debug("Could not open the menu {}", page, e);
    }
  }

  @Override
  public <T> void await(CompletableFuture<T> work, BiConsumer<T, Throwable> apply) {
    // The result is applied on the game thread, with a CompletionException
    // unwrapped to its cause, and the page is refreshed afterwards.
    work.whenComplete((value, error) -> PageGame.GAME.execute(() -> {
      // Example: a future that fails inside a dependent stage arrives as a CompletionException
      // wrapping an IOException, and apply receives the IOException; a CompletionException without
      // a cause is passed on unchanged.
      apply.accept(value, error instanceof CompletionException c && c.getCause() != null
          ? c.getCause() : error);
      refresh();
    }));
  }
}
