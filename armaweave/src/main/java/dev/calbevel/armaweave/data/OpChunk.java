/*
 * Records draw calls in a compact form that can be replayed. A Builder receives an op kind, then
 * its float and int params and any object refs, and build() freezes those streams into an OpChunk
 * with a precomputed content hash. Replay walks the kind stream in order, advances the float and
 * int cursors by the per-kind counts in FLOATS and INTS, and calls the matching Visitor method.
 * Visitor defaults reduce vector and per-corner ops to basic ones. A culled replay skips 32-op
 * blocks whose lazily built bounds miss the window, and Builder.append splices in ranges from
 * other chunks.
 */
package dev.calbevel.armaweave.data;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.page.CornerGeometry;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>An immutable, flat run of recorded draw ops: a kind stream plus parallel float / int streams, object
 * references (vector arts, images, tween names) in a side list, and a content {@linkplain #hash() hash}.
 * Replaying a chunk through a {@link Visitor} walks the ops in recorded order.</p>
 */
public final class OpChunk implements Data
{
	/** The op kinds, one per {@link Visitor} primitive that paints or scopes. */
	public static final int
		RECT = 0, ROUND_RECT = 1, STROKE = 2, LINE = 3, CIRCLE = 4, GLYPH = 5, IMAGE = 6,
		CLIP = 7, UNCLIP = 8, OPACITY = 9, UNOPACITY = 10,
		TWEEN_FILL = 11, TWEEN_KNOB = 12,
		VECTOR = 13,
		// Per-corner shape ops: round rect, stroke and clip with x/y radii per corner, and a corner-shaped clip.
		ROUND_RECT_XY = 14, STROKE_XY = 15, CLIP_XY = 16, CLIP_CS = 17;

	/** Per-kind float / int field counts, indexed by kind code; the parallel streams are walked by summing these
	 *  along the kind stream. */
	static final int[] FLOATS = {4, 8, 6, 5, 3, 4, 9, 5, 0, 1, 0, 9, 5, 4, 12, 13, 12, 20},
					   INTS   = {1, 1, 1, 1, 1, 6, 1, 0, 0, 0, 0, 2, 5, 1, 1, 1, 0, 0};

	/** The empty chunk. */
	public static final OpChunk EMPTY = new Builder().build();

	/**
	 * One kind code per op. The floats and ints arrays hold the params back to back in op order,
	 * so an op's offset in each stream is the sum of FLOATS or INTS over all earlier kinds.
	 */
	private final int[] kinds;
	private final float[] floats;
	private final int[] ints;
	/**
	 * Ref-bearing ops store an index into this list as one of their int params, not the object
	 * itself.
	 */
	private final List<Object> refs;
	/**
	 * Computed once in the constructor from every stream and the refs, so hash() costs nothing per
	 * call.
	 */
	private final long hash;

	public interface Visitor
	{
		void rect(float x, float y, float w, float h, int rgb8);
		void roundRect(float x, float y, float w, float h, float cnw, float cne, float cse, float csw, int rgb8);
		void stroke(float x, float y, float w, float h, float radius, float thickness, int rgb8);
		void line(float x0, float y0, float x1, float y1, float thickness, int rgb8);
		void circle(float x, float y, float radius, int rgb8);
		void glyph(int fontPage, int font, int page, int gw, int advanceQ8, float x, float y, float w, float h, int rgb8);
		void image(ImageRef img, float x, float y, float w, float h, float u0, float v0, float u1, float v1, float opacity);
		void clip(float x, float y, float w, float h, float radius);
		void unclip();
		void opacity(float alpha);
		void unopacity();
		void tweenFill(String state, float x, float y, float w, float h, float[] near, int easing, float durS);
		void tweenKnob(String state, float x, float y, float w, float h,
					   boolean horizontal, int t0, int t1, int rgb8, float radius);
		/**
		 * Replay a vector art at `(x,y)`. The default draws it through {@link VectorBasic} with this
		 * {@link Visitor}'s basic ops.
		 */
		default void vector(VectorArt art, float x, float y, float w, float h)
			{ VectorBasic.draw(this, art, x, y); }

		// Per-corner shape ops: the defaults fold the corners through `Canvas.circular` to the basic ops
		// (round rect keeps four radii; stroke and clip take the largest one).
		default void roundRectXY(float x, float y, float w, float h, float[] radii, float[] edges, int rgb8)
		{
			// Canvas.circular reduces the per-corner radii and edges to four values, which are
			// passed to roundRect in the order of its cnw, cne, cse and csw params.
			float[] e = Canvas.circular(radii, edges);
			roundRect(x, y, w, h, e[0], e[1], e[2], e[3], rgb8);
		}
		default void strokeXY(float x, float y, float w, float h, float[] radii, float[] edges, float radius, int rgb8)
		{
			float[] e = Canvas.circular(radii, edges);
			// The largest folded corner becomes stroke's radius, and this method's `radius`
			// argument goes into stroke's thickness slot. reach grows the box by the same float,
			// at index 12.
			stroke(x, y, w, h, Math.max(Math.max(e[0], e[1]), Math.max(e[2], e[3])), radius, rgb8);
		}
		default void clipXY(float x, float y, float w, float h, float[] radii, float[] edges)
		{
			float[] e = Canvas.circular(radii, edges);
			clip(x, y, w, h, Math.max(Math.max(e[0], e[1]), Math.max(e[2], e[3])));
		}
		default void clipShape(float x, float y, float w, float h, float[] radii, float[] edges,
								float[] shift, float[] inner)
		{
			// The first four floats of nearXY's result are passed as radii and the next four as
			// edges, so this relies on nearXY returning at least eight floats.
			float[] ed = CornerGeometry.nearXY(radii, edges, shift, inner);
			clipXY(x, y, w, h, java.util.Arrays.copyOfRange(ed, 0, 4), java.util.Arrays.copyOfRange(ed, 4, 8));
		}
	}

	private OpChunk(int[] kinds, float[] floats, int[] ints, List<Object> refs)
	{
		this.kinds = kinds;
		this.floats = floats;
		this.ints = ints;
		this.refs = refs;
		// Each step multiplies the running long by a fixed odd constant and adds the next part's
		// hash. Changing any stream, or the order of the parts, changes the result.
		long h = java.util.Arrays.hashCode(kinds);
		h = h * 0x9E3779B97F4A7C55L + java.util.Arrays.hashCode(floats);
		h = h * 0x9E3779B97F4A7C55L + java.util.Arrays.hashCode(ints);
		hash = h * 0x9E3779B97F4A7C55L + refs.hashCode();
	}

	/** Content hash over all three streams and the refs. */
	public long hash()
		{ return hash; }

	/** Op count. */
	public int size()
		{ return kinds.length; }

	/** Kind code of op `op`. */
	public int kind(int op)
		{ return kinds[op]; }

	/** The object references the ops' ref-bearing int params index into. */
	public List<Object> refs()
		{ return refs; }

	/** True when the chunk holds only clip / opacity scope ops, which paint nothing. */
	public boolean isEmpty()
	{
		// A chunk with no ops also counts as empty, because the loop never finds a painting kind.
		for (int k : kinds)
			if (k != CLIP && k != UNCLIP && k != OPACITY && k != UNOPACITY)
				return false;
		return true;
	}

	/** True when any glyph op reads font page `page`. */
	public boolean usesPage(int page)
	{
		// `i` is the int-stream cursor. It advances by INTS[kind] for every op so that it always
		// points at the current op's first int. For a glyph, that int is the one replay passes as
		// fontPage.
		int i = 0;
		for (int kind : kinds)
		{
			if (kind == GLYPH && ints[i] == page)
				return true;
			i += INTS[kind];
		}
		return false;
	}

	/** Stream lengths, in the form {@link Builder#append} takes as a range bound. */
	public int[] end()
		{ return new int[]{kinds.length, floats.length, ints.length, refs.size()}; }

	/** True when the chunk carries tween ops. */
	public boolean hasTweens()
	{
		for (int kind : kinds)
			if (kind == TWEEN_FILL || kind == TWEEN_KNOB)
				return true;
		return false;
	}

	/** Replay every op in recorded order through `v`. */
	public void replay(Visitor v)
		{ replay(v, 0, kinds.length, 0, 0); }

	/**
	 * <p>Replay only the blocks of up to {@value #BLOCK} ops whose union bounds intersect the window, plus every
	 * block holding an op without bounds. Recorded order within a replayed block is kept.</p>
	 */
	public void replay(Visitor v, float x0, float y0, float x1, float y1)
	{
		// The volatile field is read once. Only the first culled replay takes the synchronized
		// path.
		Blocks b = blocks;
		if (b == null)
			b = blocks();
		float[] r = b.bounds;
		int k = 0;
		// The step is BLOCK, and `k` is the block index. A block replays when it has an
		// unbounded op, or unless its box lies strictly outside the window. A box whose edge
		// touches the window still counts as intersecting. Example: a block box of (0,0,10,10)
		// against a window of (10,0,20,5) replays.
		for (int at = 0; at < kinds.length; at += BLOCK, k++)
			if (b.state[k]
				|| !(r[k*4] > x1 || r[k*4+1] > y1 || r[k*4+2] < x0 || r[k*4+3] < y0))
				replay(v, at, Math.min(kinds.length, at + BLOCK), b.floatAt[k], b.intAt[k]);
	}

	/** Ops per cull block. */
	private static final int BLOCK = 32;

	/** Per-block union bounds, a flag for blocks holding an op without bounds, and the float/int stream cursor at
	 *  each block's first op. Built lazily on the first culled replay. */
	private record Blocks(float[] bounds, boolean[] state, int[] floatAt, int[] intAt) {}

	/**
	 * Volatile so that a Blocks built under the lock is fully visible to threads reading it
	 * without the lock.
	 */
	private volatile Blocks blocks;

	/**
	 * Checked again under the lock so that concurrent first callers build the blocks only once.
	 */
	private synchronized Blocks blocks()
	{
		if (blocks == null)
			blocks = makeBlocks();
		return blocks;
	}

	private Blocks makeBlocks()
	{
		// Ceiling division: for example, 70 ops give 3 blocks, for ops 0–31, 32–63 and 64–69.
		int n = (kinds.length + BLOCK - 1) / BLOCK;
		float[] bounds = new float[n * 4];
		boolean[] state = new boolean[n];
		int[] fs = new int[n];
		int[] is = new int[n];
		float[] box = new float[4];
		int f = 0, i = 0;
		for (int op = 0; op < kinds.length; op++)
		{
			int k = op / BLOCK;
			int kind = kinds[op];
			// At a block's first op, the float and int cursors are saved so the block can be
			// replayed alone. The bounds are set inverted (min at +MAX, max at -MAX) so that the
			// first min/max takes the op's box directly.
			if (op % BLOCK == 0)
			{
				fs[k] = f;
				is[k] = i;
				bounds[k*4 + 1] = bounds[k*4 + 0] = Float.MAX_VALUE;
				bounds[k*4 + 3] = bounds[k*4 + 2] = -Float.MAX_VALUE;
			}
			if (reach(kind, f, i, box))
			{
				bounds[k*4 + 0] = Math.min(bounds[k*4 + 0], box[0]);
				bounds[k*4 + 1] = Math.min(bounds[k*4 + 1], box[1]);
				bounds[k*4 + 2] = Math.max(bounds[k*4 + 2], box[2]);
				bounds[k*4 + 3] = Math.max(bounds[k*4 + 3], box[3]);
			}
			else
				state[k] = true;
			// The cursors advance for every op, bounded or not, to keep the saved block offsets
			// aligned with the streams.
			f += FLOATS[kind];
			i += INTS[kind];
		}
		return new Blocks(bounds, state, fs, is);
	}

	/** Writes the op's bounding box into `box`, or returns `false` for scope ops, which have no bounds and force
	 *  their block to replay. An overflowing vector art gets an unbounded box. */
	private boolean reach(int kind, int f, int i, float[] box)
	{
		float[] fl = floats;
		float x0, y0, x1, y1, grow;
		// Guarded because scope ops such as UNCLIP have no floats and may sit at the very end of
		// the float stream.
		x0 = fl.length > f ? fl[f] : 0;
		y0 = fl.length > f + 1 ? fl[f + 1] : 0;
		switch (kind)
		{
			case LINE ->
			{
				// A line's box spans its two endpoints and grows by the thickness on every side.
				x1 = fl[f + 2]; y1 = fl[f + 3]; grow = fl[f + 4];
			}
			case CIRCLE ->
			{
				// Example: a circle at (10,20) with radius 5 gives the box (5,15)–(15,25). The abs
				// keeps a negative radius from inverting the box.
				float r = Math.abs(fl[f + 2]);
				x1 = x0 + r; y1 = y0 + r; x0 -= r; y0 -= r; grow = 0;
			}
			case CLIP, UNCLIP, OPACITY, UNOPACITY, CLIP_XY, CLIP_CS ->
				{ return false; }
			case VECTOR ->
				{
					// Overflowing art gets a box of ±Float.MAX_VALUE, so its block always
					// intersects any finite window.
					if (((VectorArt) refs.get(ints[i])).overflows())
						{ x1 = y1 = Float.MAX_VALUE; x0 = y0 = -Float.MAX_VALUE; grow = 0; }
					else
					{
						x1 = x0 + fl[f + 2]; y1 = y0 + fl[f + 3]; grow = 0;
					}
				}
			default ->
				{
					// Every other painting kind (rect, round rect, stroke, glyph, image, tweens
					// and ROUND_RECT_XY) stores x, y, w and h first. A stroke grows by its
					// thickness at index 5, and STROKE_XY by its float at index 12.
					x1 = x0 + fl[f + 2]; y1 = y0 + fl[f + 3];
					grow = kind == STROKE ? fl[f + 5] : kind == STROKE_XY ? fl[f + 12] : 0;
				}
		}
		// Taking the min and max of the corners allows negative sizes. Example: x=0, y=0, w=10,
		// h=-4 with thickness 2 gives the box (-2,-6)–(12,2).
		grow = Math.abs(grow);
		box[0] = Math.min(x0, x1) - grow; box[1] = Math.min(y0, y1) - grow;
		box[2] = Math.max(x0, x1) + grow; box[3] = Math.max(y0, y1) + grow;
		return true;
	}

	/**
	 * Replays ops [from, to). The caller must pass the float and int cursors that belong to
	 * `from`: 0,0 for a full replay, or a block's saved offsets.
	 */
	private void replay(Visitor v, int from, int to, int f, int i)
	{ // (f, i) = the stream cursors at op `from`
		float[] fl = floats;
		int[] in = ints;
		for (int op = from; op < to; op++)
		{
			int kind = kinds[op];
			switch (kind)
			{
				case RECT -> v.rect(fl[f], fl[f + 1], fl[f + 2], fl[f + 3], in[i]);
				case ROUND_RECT -> v.roundRect(fl[f], fl[f + 1], fl[f + 2], fl[f + 3],
												fl[f + 4], fl[f + 5], fl[f + 6], fl[f + 7], in[i]);
				case STROKE -> v.stroke(fl[f], fl[f + 1], fl[f + 2], fl[f + 3], fl[f + 4], fl[f + 5], in[i]);
				case LINE -> v.line(fl[f], fl[f + 1], fl[f + 2], fl[f + 3], fl[f + 4], in[i]);
				case CIRCLE -> v.circle(fl[f], fl[f + 1], fl[f + 2], in[i]);
				case GLYPH -> v.glyph(in[i], in[i + 1], in[i + 2], in[i + 3], in[i + 4],
									  fl[f], fl[f + 1], fl[f + 2], fl[f + 3], in[i + 5]);
				case IMAGE -> v.image((ImageRef) refs.get(in[i]), fl[f], fl[f + 1], fl[f + 2], fl[f + 3],
									  fl[f + 4], fl[f + 5], fl[f + 6], fl[f + 7], fl[f + 8]);
				case CLIP -> v.clip(fl[f], fl[f + 1], fl[f + 2], fl[f + 3], fl[f + 4]);
				case UNCLIP -> v.unclip();
				case OPACITY -> v.opacity(fl[f]);
				case UNOPACITY -> v.unopacity();
				// The tween-fill ints are the easing, then the ref index of the state name. The
				// four floats after the rect form `near`, and the ninth is the duration.
				case TWEEN_FILL -> v.tweenFill((String) refs.get(in[i + 1]), fl[f], fl[f + 1], fl[f + 2], fl[f + 3],
											   new float[]{fl[f + 4], fl[f + 5], fl[f + 6], fl[f + 7]},
											   in[i], fl[f + 8]);
				// The tween-knob ints are: orientation (any nonzero value means horizontal), t0,
				// t1, rgb8 and the state-name ref. The fifth float is the radius.
				case TWEEN_KNOB -> v.tweenKnob((String) refs.get(in[i + 4]), fl[f], fl[f + 1], fl[f + 2], fl[f + 3],
											   in[i] != 0, in[i + 1], in[i + 2], in[i + 3], fl[f + 4]);
				case VECTOR -> v.vector((VectorArt) refs.get(in[i]), fl[f], fl[f + 1], fl[f + 2], fl[f + 3]);
				case ROUND_RECT_XY -> v.roundRectXY(fl[f], fl[f + 1], fl[f + 2], fl[f + 3],
													new float[]{fl[f + 4], fl[f + 5], fl[f + 6], fl[f + 7]},
													new float[]{fl[f + 8], fl[f + 9], fl[f + 10], fl[f + 11]}, in[i]);
				case STROKE_XY -> v.strokeXY(fl[f], fl[f + 1], fl[f + 2], fl[f + 3],
											 new float[]{fl[f + 4], fl[f + 5], fl[f + 6], fl[f + 7]},
											 new float[]{fl[f + 8], fl[f + 9], fl[f + 10], fl[f + 11]},
											 fl[f + 12], in[i]);
				case CLIP_XY -> v.clipXY(fl[f], fl[f + 1], fl[f + 2], fl[f + 3],
										  new float[]{fl[f + 4], fl[f + 5], fl[f + 6], fl[f + 7]},
										  new float[]{fl[f + 8], fl[f + 9], fl[f + 10], fl[f + 11]});
				case CLIP_CS -> v.clipShape(fl[f], fl[f + 1], fl[f + 2], fl[f + 3],
											new float[]{fl[f + 4], fl[f + 5], fl[f + 6], fl[f + 7]},
											new float[]{fl[f + 8], fl[f + 9], fl[f + 10], fl[f + 11]},
											new float[]{fl[f + 12], fl[f + 13], fl[f + 14], fl[f + 15]},
											new float[]{fl[f + 16], fl[f + 17], fl[f + 18], fl[f + 19]});
				// An unknown code stops the replay instead of misreading every later op's params.
				default -> throw new IllegalStateException("op kind " + kind);
			}
			// The cursors advance by the same per-kind counts that makeBlocks and usesPage use.
			// Those tables must match what the emitter writes for each kind.
			f += FLOATS[kind];
			i += INTS[kind];
		}
	}

	/**
	 * <p>The growable emit target; {@link #build} snapshots it into an immutable chunk and resets it for reuse.</p>
	 */
	public static final class Builder
	{
		/**
		 * Streams start with fixed capacities and double when full. The `ops`, `nf` and `ni`
		 * counters mark the used length of each stream.
		 */
		private int[] kinds = new int[64];
		private float[] floats = new float[256];
		private int[] ints = new int[128];
		private final List<Object> refs = new ArrayList<>();
		private int ops, nf, ni;

		public Builder op(int kind)
		{
			// Doubling is safe because capacities start nonzero and only grow.
			if (ops == kinds.length)
				kinds = java.util.Arrays.copyOf(kinds, ops * 2);
			kinds[ops++] = kind;
			return this;
		}

		public Builder f(float v)
		{
			if (nf == floats.length)
				floats = java.util.Arrays.copyOf(floats, nf * 2);
			floats[nf++] = v;
			return this;
		}

		public Builder i(int v)
		{
			if (ni == ints.length)
				ints = java.util.Arrays.copyOf(ints, ni * 2);
			ints[ni++] = v;
			return this;
		}

		/** Registers an object reference and returns its index, which the bearing op carries as an int param. */
		public int ref(Object value)
		{
			// The index returned is the ref's position in this builder. It stays valid until
			// build() or reset.
			Crossing.require(value);
			refs.add(value);
			return refs.size() - 1;
		}

		/** Ops emitted so far. */
		public int size()
			{ return ops; }

		/** The four stream lengths — a range bound for {@link #append}.*/
		public int[] mark()
			{ return new int[]{ops, nf, ni, refs.size()}; }

		/** <p>Append the ops of `src` between two range bounds — one `arraycopy` per stream plus the ref rebase:
		 *  every ref-bearing int param in the range shifts past this builder's existing refs.</p>*/
		public void append(OpChunk src, int[] from, int[] to)
		{
			// The difference between this builder's ref count and the range's first ref. Example:
			// with 3 refs already here and from[3] = 2, src ref 2 becomes 3, which is exactly
			// where addAll places it.
			int refBase = refs.size() - from[3];
			int nk = to[0] - from[0], nfl = to[1] - from[1], nin = to[2] - from[2];
			// Capacity doubles until the whole range fits, so one arraycopy per stream suffices.
			// `from` and `to` must be stream lengths taken at op boundaries of src.
			while (ops + nk > kinds.length)
				kinds = java.util.Arrays.copyOf(kinds, kinds.length * 2);
			while (nf + nfl > floats.length)
				floats = java.util.Arrays.copyOf(floats, floats.length * 2);
			while (ni + nin > ints.length)
				ints = java.util.Arrays.copyOf(ints, ints.length * 2);
			System.arraycopy(src.kinds, from[0], kinds, ops, nk);
			System.arraycopy(src.floats, from[1], floats, nf, nfl);
			System.arraycopy(src.ints, from[2], ints, ni, nin);
			// Only the copied ints are changed. The source chunk's arrays stay untouched.
			if (to[3] > from[3])
			{ // rebase refs — walk the just-copied kinds for their ref params
				int at = ni;
				for (int k = 0; k < nk; k++)
				{
					int kind = kinds[ops + k];
					int slot = switch (kind)
					{
						// The position of the ref index among each kind's int params. These must
						// agree with the reads in replay.
						case IMAGE, VECTOR -> 0;       // i0 = ref
						case TWEEN_FILL -> 1;          // i1 = ref
						case TWEEN_KNOB -> 4;          // i4 = ref
						default -> -1;
					};
					if (slot >= 0)
						ints[at + slot] += refBase;
					at += INTS[kind];
				}
				// Refs are appended in source order, so the rebased indices point to the same
				// objects.
				refs.addAll(src.refs.subList(from[3], to[3]));
			}
			// The counters move only after the copy and rebase. Until then, `ops` and `ni` still
			// address the start of the copied range.
			ops += nk;
			nf += nfl;
			ni += nin;
		}

		/** The last emitted kind, or `-1` when empty.*/
		public int lastKind()
			{ return ops == 0 ? -1 : kinds[ops - 1]; }

		/** Retract the last emitted op and its float/int params; its refs stay. */
		public void dropLast()
		{
			// Undoes the last op with its param counts taken from FLOATS and INTS. The params must
			// have been emitted in full for the streams to stay aligned.
			int kind = kinds[--ops];
			nf -= FLOATS[kind];
			ni -= INTS[kind];
		}

		/** Snapshot the streams into an exact-length chunk, then reset the builder for reuse. */
		public OpChunk build()
		{
			// Exact-length copies, so the chunk shares no arrays with the builder. List.copyOf
			// yields an unmodifiable list.
			OpChunk out = new OpChunk(java.util.Arrays.copyOf(kinds, ops), java.util.Arrays.copyOf(floats, nf),
									  java.util.Arrays.copyOf(ints, ni), List.copyOf(refs));
			// The arrays keep their grown capacity. Only the counters and refs reset, so a later
			// build starts empty.
			ops = nf = ni = 0;
			refs.clear();
			return out;
		}
	}
}
