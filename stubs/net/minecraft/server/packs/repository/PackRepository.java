// Stand-in for the game's resource pack list: the class path is the one pack, always selected.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.List;

public class PackRepository {
    public Collection<String> getSelectedIds() {
        return List.of("vanilla");
    }
}
