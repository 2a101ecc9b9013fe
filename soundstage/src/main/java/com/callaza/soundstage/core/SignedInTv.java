/*
 * A TV client that offers format loading only when the given supplier reports it is signed in, and
 * the base client also supports it; the supplier is asked again on every call.
 */
package com.callaza.soundstage.core;

import dev.lavalink.youtube.clients.Tv;

import java.util.function.BooleanSupplier;

/**
 * The TV client, which loads formats only while signed in.
 */
public final class SignedInTv extends Tv {
    private final BooleanSupplier signedIn;

    public SignedInTv(BooleanSupplier signedIn) {
        this.signedIn = signedIn;
    }

    @Override
    public boolean supportsFormatLoading() {
        return signedIn.getAsBoolean() && super.supportsFormatLoading();
    }
}
