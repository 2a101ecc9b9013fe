/*
 * Gives a party box a member table whose only entry is the box itself, relinked from the box
 * through ReceiverMembers.entryOf each time changed is called.
 */
package com.callaza.soundstage.audio.link;

import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.core.link.MemberTable;

/**
 * The member table of a party box, which holds the box itself as its member.
 */
public final class PartyBoxMembers implements MemberSource {

    private final MemberTable table = new MemberTable();

    @Override
    public MemberTable.Snapshot snapshot() {
        return table.snapshot();
    }

    /** Updates the box's entry after it changed. */
    public void changed(PartyBoxBlockEntity box) {
        table.link(ReceiverMembers.entryOf(box));
    }
}
