/*
 * Describes how an item is being shown, either decoded from model fields or derived from a display
 * context.
 */
package dev.calbevel.armalib.render;

import net.minecraft.world.item.ItemDisplayContext;

/**
 * The view handed to every {@link ArmaItemRenderer}.
 *
 * @param held whether the item is held (first- or third-person)
 * @param level whether the model renders into the level
 * @param icon whether the model renders as a GUI icon
 */
public record ItemView(boolean held, boolean level, boolean icon) {
    /**
     * Returns a new view for a display context.
     * @param context the display context
     * @return the view
     */
    public static ItemView of(ItemDisplayContext context) {
        boolean icon = context == ItemDisplayContext.GUI;
        boolean held = context.firstPerson() || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
        // Level is true for any context that is neither GUI nor first-person. So
        // THIRD_PERSON_RIGHT_HAND gives held and level true, while GUI gives only icon true.
        return new ItemView(held, !icon && !context.firstPerson(), icon);
    }

    /**
     * Whether the model renders into the level.
     *
     * @return {@code level()}
     */
    public boolean levelQueued() {
        return this.level;
    }
}
