package dev.calbevel.armaweave.embed;

/**
 * A frame of a page.
 *
 * @param id     the frame's id
 * @param parent the id of the frame that owns it
 * @param name   the frame's name
 */
public record FrameInfo(int id, int parent, String name)
{
}
