/*
 * Binds a channel type and its codec into one value, built from a namespace and a path. The second
 * factory adapts a member-style encoder and a decoder into a StreamCodec. Network's struct
 * overloads take this value apart again into type and codec.
 */
package dev.calbevel.armalib.platform.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamMemberEncoder;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A network payload: the channel id and the codec for its bytes, as one value.
 */
public record Payload<B, T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, StreamCodec<B, T> codec) {

    /** A payload whose struct is already a {@link StreamCodec}. */
    public static <B, T extends CustomPacketPayload> Payload<B, T> of(String namespace, String path, StreamCodec<B, T> codec) {
        return new Payload<>(new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(namespace, path)), codec);
    }

    /** A payload built from a member encoder and a decoder. */
    public static <T extends CustomPacketPayload> Payload<FriendlyByteBuf, T> of(
            String namespace,
            String path,
            StreamMemberEncoder<FriendlyByteBuf, T> write,
            StreamDecoder<FriendlyByteBuf, T> read
    ) {
        // ofMember expects the encoder in (value, buf) order, which matches a payload's own write
        // method.
        return of(namespace, path, StreamCodec.ofMember(write, read));
    }

    /** The channel id this payload travels on. */
    public Identifier id() {
        // This is the same id the type carries, so it always matches the channel the payload is
        // registered under.
        return type.id();
    }
}
