// Stand-in for the game's ray test against entities.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The nearest entity (other than the shooter) in the box whose bounds the segment crosses. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box, Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestSqr = maxDistanceSqr;
        for (Entity e : shooter.level().getEntitiesOfClass(Entity.class, box)) {
            if (e == shooter || !filter.test(e)) continue;
            var at = e.getBoundingBox().clip(from, to);
            if (at.isEmpty()) continue;
            double d = from.distanceToSqr(at.get());
            if (d < bestSqr || best == null && d == 0) {
                best = new EntityHitResult(e, at.get());
                bestSqr = d;
            }
        }
        return best;
    }
}
