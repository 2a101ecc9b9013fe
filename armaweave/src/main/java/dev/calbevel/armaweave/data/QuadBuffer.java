/*
 * Holds built quad geometry ready to draw. Vertices are a flat float array of FLOATS per vertex,
 * four vertices a quad.
 * Draw records split the quads into runs, each with a texture and optional scissor and round data,
 * and Tween records mark quad ranges by op. moved() rebuilds the geometry at an offset, sharing
 * the lists of images and tweens.
 */
package dev.calbevel.armaweave.data;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Immutable quad geometry: the vertex floats ({@value #FLOATS} per vertex, four vertices a quad), the draw runs over them, the images
 * they use, the tween slices, a glyph count and the atlas sequence the buffer was built against.</p>
 */
public final class QuadBuffer implements Data
{
	public static final int FLOATS = 24;
	public static final int MODE_SHAPE = 0, MODE_GLYPH = 1, MODE_IMAGE = 2;

	/** Logical textures a draw run binds. */
	public static final int TEXTURE_NONE = 0, TEXTURE_GLYPHS = 1, TEXTURE_IMAGE = 2;

	/** One run: quads `[firstQuad, firstQuad + quads)` painted with `texture`; `scissor` and `round` may be null. */
	public record Draw(int texture, int id, int[] scissor, int firstQuad, int quads, float[] round) implements Data {}

	public record Tween(int op, int firstQuad, int quads) implements Data {}

	public static final QuadBuffer EMPTY =
		new QuadBuffer(new float[0], 0, List.of(), List.of(), List.of(), 0, 0L);

	private final float[] vertices;
	private final int quads;
	private final List<Draw> draws;
	private final List<ImageRef> images;
	private final List<Tween> tweens;
	private final int glyphs;
	private final long atlasSeq;

	public QuadBuffer(float[] vertices, int quads, List<Draw> draws, List<ImageRef> images,
					  List<Tween> tweens, int glyphs, long atlasSeq)
	{
		// The vertex array is stored as passed, and vertices() returns that same array. The three
		// lists are copied into unmodifiable lists.
		this.vertices = vertices;
		this.quads = quads;
		this.draws = List.copyOf(draws);
		this.images = List.copyOf(images);
		this.tweens = List.copyOf(tweens);
		this.glyphs = glyphs;
		this.atlasSeq = atlasSeq;
	}

	public float[] vertices()
		{ return vertices; }

	public int quads()
		{ return quads; }

	public List<Draw> draws()
		{ return draws; }

	public List<ImageRef> images()
		{ return images; }

	public List<Tween> tweens()
		{ return tweens; }

	public int glyphs()
		{ return glyphs; }

	public long atlasSeq()
		{ return atlasSeq; }

	/** A copy shifted by `(dx, dy)`: the first two floats of each vertex, the draw scissors and the round-rect
	 *  origins move; everything else is shared. Returns this buffer when there is no shift. */
	public QuadBuffer moved(int dx, int dy)
	{
		if (dx == 0 && dy == 0)
			return this;
		float[] v = vertices.clone();
		// Only the first two floats of each 24-float vertex shift. Example: with dx=3, v[0] and
		// v[24] each gain 3, and the other floats stay.
		for (int i = 0; i < v.length; i += FLOATS)
		{
			v[i] += dx;
			v[i + 1] += dy;
		}
		List<Draw> out = new ArrayList<>(draws.size());
		for (Draw d : draws)
		{
			// The first two scissor entries move and the last two stay. A null scissor stays null.
			int[] sc = d.scissor() == null ? null
				: new int[]{d.scissor()[0] + dx, d.scissor()[1] + dy, d.scissor()[2], d.scissor()[3]};
			float[] round = d.round();
			if (round != null)
			{
				// Cloned before shifting, so the original Draw's array is left unchanged.
				round = round.clone();
				round[0] += dx;
				round[1] += dy;
			}
			out.add(new Draw(d.texture(), d.id(), sc, d.firstQuad(), d.quads(), round));
		}
		return new QuadBuffer(v, quads, out, images, tweens, glyphs, atlasSeq);
	}
}
