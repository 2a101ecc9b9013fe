/*
 * Holds the fixed geometry of every speaker model as shared CabinetDesign records and picks the
 * right one when a speaker is drawn. Each record bundles a box layout, front drivers, rear
 * hardware, a trim and internal baffles. The convenience constructors fill in defaults and derive
 * the wall cutouts from the ports, the side radiator, the trim's side handles and the rear driver.
 * designFor looks up a per-kind Look in an EnumMap, which returns a plain, mirrored, see-through
 * or run-leader soundbar design. Soundbar widths are built from one parametric method: runs use a
 * prebuilt span table, and docked bars use a per-width cache that grows on demand.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callaza.soundstage.block.speaker.BlockRun;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.block.speaker.SpeakerMount;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * The pure geometry of one speaker model: the {@link CabinetRenderer.Layout box}, its driver openings, rear hardware,
 * trim and internal baffles. The generic {@link CabinetRenderer} shapes the box from this data; a new speaker is a new
 * value.
 *
 * <p>
 * <b>Designs are singletons</b> - equality and hash are by identity.
 */
record CabinetDesign(CabinetRenderer.Layout layout, DriverRenderer.Driver[] drivers, CabinetDesign.RearHardware rear,
										 CabinetTrim trim, boolean statusLed, boolean wideBracket,
										 CabinetRenderer.SideCutout sideRadiator,
										 CabinetRenderer.InternalBaffle[] internalBaffles,
										 DriverRenderer.Driver rearDriver, CabinetDesign.RecessedDriver throatDriver,
										 CabinetRenderer.WallCutouts wallCutouts) implements CabinetRenderer.ClearShell {

	/**
	 * Sizes SOUNDBAR_SPANS and caps the clamp in the soundbar Look, so a run longer than this
	 * reuses the widest bar. Span n is 16n px wide, so n = 4 gives 64 px, which is drawn by the
	 * nine-driver branch of soundbarDesignForWidth.
	 */
	static final int MAX_SOUNDBAR_SPAN = 4;

	/** A driver recessed back inside its throat, at depth {@code z}. */
	record RecessedDriver(DriverRenderer.Driver driver, float z, boolean facesBack) {}

	/**
	 * Derives the wall cutouts from the rear ports, the side radiator, the trim's side handles and the rear driver.
	 */
	CabinetDesign(CabinetRenderer.Layout layout, DriverRenderer.Driver[] drivers, RearHardware rear, CabinetTrim trim,
								boolean statusLed, boolean wideBracket, CabinetRenderer.SideCutout sideRadiator,
								CabinetRenderer.InternalBaffle[] internalBaffles, DriverRenderer.Driver rearDriver,
								RecessedDriver throatDriver) {
		// Every shorter constructor ends here. A null rear gives null ports, and a null rear
		// driver gives no rear hole. The trim is dereferenced for its side handles, so a null trim
		// throws NullPointerException.
		this(layout, drivers, rear, trim, statusLed, wideBracket, sideRadiator, internalBaffles, rearDriver,
				 throatDriver,
				 new CabinetRenderer.WallCutouts(rear == null ? null : rear.ports(), sideRadiator, trim.sideHandles(),
																				 rearHoleFor(rearDriver)));
	}

	/**
	 * No rear driver and no throat driver.
	 */
	CabinetDesign(CabinetRenderer.Layout layout, DriverRenderer.Driver[] drivers, RearHardware rear, CabinetTrim trim,
								boolean statusLed, boolean wideBracket, CabinetRenderer.SideCutout sideRadiator,
								CabinetRenderer.InternalBaffle[] internalBaffles) {
		// Chains to the ten-argument constructor with a null rear driver and a null throat driver,
		// so the wall cutouts carry no rear hole.
		this(layout, drivers, rear, trim, statusLed, wideBracket, sideRadiator, internalBaffles, null, null);
	}

	/**
	 * Plain trim, no status LED, normal bracket, no side radiator.
	 */
	CabinetDesign(CabinetRenderer.Layout layout, DriverRenderer.Driver[] drivers, RearHardware rear,
								CabinetRenderer.InternalBaffle... internalBaffles) {
		// When no baffles are passed, the varargs array is empty rather than null. An example is
		// SATELLITE_DESIGN, whose internalBaffles has length zero.
		this(layout, drivers, rear, CabinetTrim.PLAIN, false, false, null, internalBaffles);
	}

	/**
	 * Every design is a shared static singleton, so identity is equality.
	 */
	@Override
	public boolean equals(Object other) {
		// mirrored() and soundbarDesignForWidth build a new record on every call. Two such results
		// are never equal, so mirrored designs are kept in static fields and docked bars are
		// cached.
		return this == other;
	}

	@Override
	public int hashCode() {
		// Matches the identity equals, so a design can be a hash key without hashing its arrays.
		return System.identityHashCode(this);
	}

	CabinetRenderer.ClearShell clearShell() {
		// The trim chooses the shell drawn when the cabinet is see-through, and it is given this
		// design to work from.
		return trim.clearShell(this);
	}

	/** Whether the front moves: a moving driver somewhere, or a trim that moves its own parts. */
	boolean movesAtFront() {
		// Returns on the first moving driver. Designs with an empty driver array, such as the PA
		// horn and the bollard, always fall through to the trim.
		for (DriverRenderer.Driver d : drivers) {
			if (d.isMoving()) return true;
		}
		return trim.movesOwnParts();
	}

	/**
	 * The circular rear-wall opening for a rear driver, or null when there is none.
	 */
	private static CabinetRenderer.Hole rearHoleFor(DriverRenderer.Driver rearDriver) {
		if (rearDriver == null) return null;
		// The same half-width is used for both radii, so the rear hole is a circle centred on the
		// driver's x and y.
		float r = WooferRenderer.openingHalfUnits(rearDriver.size());
		return CabinetRenderer.Hole.circle(rearDriver.x(), rearDriver.y(), r, r);
	}

	@Override
	public void panes(PoseStack.Pose pose, VertexConsumer c, int rgb, int alpha, int light, int overlay) {
		// Draws the see-through walls from the layout and the wall cutouts fixed at construction,
		// so ports, radiator, handles and rear hole stay open.
		CabinetRenderer.clearPanes(pose, c, layout, wallCutouts, rgb, alpha, light, overlay);
	}

	/**
	 * The front-wall holes of every driver.
	 */
	CabinetRenderer.Hole[] holes() {
		// Returns one hole per driver in array order, or an empty array for designs without
		// drivers.
		return java.util.Arrays.stream(drivers).map(DriverRenderer.Driver::hole).toArray(CabinetRenderer.Hole[]::new);
	}

	/**
	 * This design reflected across the width centerline 8: drivers, the side radiator, internal baffles, rear hardware
	 * and trim.
	 */
	CabinetDesign mirrored() {
		DriverRenderer.Driver[] flipped = new DriverRenderer.Driver[drivers.length];
		for (int i = 0; i < drivers.length; i++) {
			DriverRenderer.Driver d = drivers[i];
			// Only x is reflected, as 16 - x. For example, the stage monitor's horn tweeter moves
			// from 11.3 to 4.7 and its mid-woofer from 5.2 to 10.8. Kind, y, size, height and
			// depth are kept.
			flipped[i] = new DriverRenderer.Driver(d.kind(), 16f - d.x(), d.y(), d.size(), d.height(), d.depth());
		}
		// Only the side flag flips; cy, cz and radius are left as they are because they do not
		// depend on width.
		CabinetRenderer.SideCutout flippedRadiator = sideRadiator == null ? null :
						new CabinetRenderer.SideCutout(!sideRadiator.rightSide(), sideRadiator.cy(), sideRadiator.cz(),
																				 sideRadiator.radius());
		// Stays null when there are no baffles, and each baffle reflects itself through its own
		// mirrored().
		CabinetRenderer.InternalBaffle[] flippedBaffles = null;
		if (internalBaffles != null) {
			flippedBaffles = new CabinetRenderer.InternalBaffle[internalBaffles.length];
			for (int i = 0; i < internalBaffles.length; i++) flippedBaffles[i] = internalBaffles[i].mirrored();
		}
		// The result goes through the eight-argument constructor, so its wall cutouts are derived
		// again from the reflected ports and radiator. A null rear stays null.
		return new CabinetDesign(layout, flipped, rear == null ? null : rear.mirrored(), trim.mirrored(), statusLed,
														 wideBracket, flippedRadiator, flippedBaffles);
	}

	CabinetRenderer.Layout mountLayout() {
		// The trim can swap in its own box for mounting; the drawn layout field is left unchanged.
		return trim.mountLayout(layout);
	}

	boolean hasAnchoredBase() {
		return trim.anchoredBase();
	}

	/**
	 * Vertical offset of the cabinet for a mount: 0 on the floor, otherwise the trim decides.
	 */
	float mountOffsetY(SpeakerMount mount) {
		// The floor offset is fixed at 0 whatever the trim does; every other mount asks the trim
		// with this layout.
		return mount == SpeakerMount.FLOOR ? 0f : trim.mountOffsetY(mount, layout);
	}

	/**
	 * Depth offset of the cabinet for a mount: only wall mounts are shifted, by the trim.
	 */
	float mountOffsetZ(SpeakerMount mount) {
		// Ceiling and floor mounts get 0; only WALL asks the trim.
		return mount == SpeakerMount.WALL ? trim.wallOffsetZ(layout) : 0f;
	}

	/**
	 * The rear hardware: the rear ports, the center of the connector cup and the kind of plate.
	 */
	record RearHardware(CabinetRenderer.RearPort[] ports, float cupX, float cupY,
											CabinetRenderer.PlateKind plateKind) {

		/**
		 * One port, or none.
		 */
		RearHardware(CabinetRenderer.RearPort port, float cupX, float cupY, CabinetRenderer.PlateKind plateKind) {
			// Wraps a single port in a one-element array. A null port gives null ports, which the
			// wall cutouts then receive as null.
			this(port == null ? null : new CabinetRenderer.RearPort[]{port}, cupX, cupY, plateKind);
		}

		/**
		 * Reflects the ports and the cup center across the width centerline; a cup x of 0 stays 0.
		 */
		RearHardware mirrored() {
			// Null ports stay null, and null entries inside the array are kept as null in the same
			// slot.
			CabinetRenderer.RearPort[] flipped = null;
			if (ports != null) {
				flipped = new CabinetRenderer.RearPort[ports.length];
				for (int i = 0; i < ports.length; i++) {
					CabinetRenderer.RearPort p = ports[i];
					// A port at x = 4.6 moves to 11.4; y, radius and tube depth are unchanged.
					flipped[i] = p == null ? null :
									 new CabinetRenderer.RearPort(16f - p.x(), p.y(), p.radius(), p.tubeDepth());
				}
			}
			// Only a positive cup x is reflected, so 10.6 becomes 5.4, while 0 and any negative
			// value come out as 0.
			return new RearHardware(flipped, cupX > 0 ? 16f - cupX : 0f, cupY, plateKind);
		}
	}

	/**
	 * Picks a model's design from its facing, its place in a block run and whether it is drawn see-through.
	 */
	@FunctionalInterface
	interface Look {

		/**
		 * Implemented by the lambdas registered in the static block. A Look may return null, as
		 * the soundbar does for blocks that are not the run leader.
		 */
		CabinetDesign design(boolean mirrored, BlockRun.Place place, boolean seeThrough);

	}

	// =====================================================================
	// The building blocks every design below is written in.
	// =====================================================================

	static DriverRenderer.Driver woofer(float x, float y, float width) {
		// Each builder fixes only the driver kind. The width, height and depth forms reach the
		// matching DriverRenderer.Driver constructor unchanged.
		return new DriverRenderer.Driver(DriverRenderer.Kind.WOOFER, x, y, width);
	}

	static DriverRenderer.Driver midWoofer(float x, float y, float width) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.MID_WOOFER, x, y, width);
	}

	static DriverRenderer.Driver phasePlugMid(float x, float y, float width) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.PHASE_PLUG_MID, x, y, width);
	}

	static DriverRenderer.Driver studioMid(float x, float y, float width) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.STUDIO_MID, x, y, width);
	}

	/**
	 * The radius lands in the same constructor slot that the other three-argument builders fill
	 * with a width.
	 */
	static DriverRenderer.Driver tweeter(float x, float y, float radius) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.TWEETER, x, y, radius);
	}

	static DriverRenderer.Driver hornTweeter(float x, float y, float width, float height) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.HORN_TWEETER, x, y, width, height);
	}

	/**
	 * Shelf ports and port slots are the only builders that pass a depth.
	 */
	static DriverRenderer.Driver shelfPort(float x, float y, float width, float height, float depth) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.SHELF_PORT, x, y, width, height, depth);
	}

	static DriverRenderer.Driver portSlot(float x, float y, float width, float height, float depth) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.PORT_SLOT, x, y, width, height, depth);
	}

	static DriverRenderer.Driver mouth(float x, float y, float width, float height) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.MOUTH, x, y, width, height);
	}

	static DriverRenderer.Driver coaxial(float x, float y, float width) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.COAXIAL, x, y, width);
	}

	static DriverRenderer.Driver verticalWaveguide(float x, float y, float width, float height) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.VERTICAL_WAVEGUIDE, x, y, width, height);
	}

	static DriverRenderer.Driver paperWoofer(float x, float y, float width) {
		return new DriverRenderer.Driver(DriverRenderer.Kind.PAPER_WOOFER, x, y, width);
	}

	static CabinetRenderer.RearPort rearPort(float x, float y, float radius, float depth) {
		return new CabinetRenderer.RearPort(x, y, radius, depth);
	}

	static CabinetRenderer.InternalBaffle baffle(float x0, float y0, float z0, float x1, float y1, float z1) {
		// baffle and shelf differ only in the final flag: false here, true in shelf.
		return new CabinetRenderer.InternalBaffle(x0, y0, z0, x1, y1, z1, false);
	}

	static CabinetRenderer.InternalBaffle shelf(float x0, float y0, float z0, float x1, float y1, float z1) {
		return new CabinetRenderer.InternalBaffle(x0, y0, z0, x1, y1, z1, true);
	}

	// =====================================================================
	// The models.
	// =====================================================================

	static final CabinetDesign SPEAKER_DESIGN = new CabinetDesign(
			new CabinetRenderer.Layout(2.25f, 0f, 4.2f, 13.75f, 14.5f, 13.8f, 0.90f, 0.80f, 0.55f),
			new DriverRenderer.Driver[]{
					tweeter(8f, 11.6f, 1.55f),
					midWoofer(8f, 5.4f, 7.6f)
			}, new RearHardware(rearPort(8f, 10.6f, 1.4f, 4.2f), 8f, 3.6f,
													CabinetRenderer.PlateKind.PASSIVE_BINDING_POSTS),
			baffle(2.85f, 8.85f, 5.05f, 3.6f, 9.15f, 13.15f),
			baffle(12.4f, 8.85f, 5.05f, 13.15f, 9.15f, 13.15f));

	/**
	 * No baffles are passed, so this uses the varargs constructor with an empty array, plain trim,
	 * no LED and the normal bracket.
	 */
	static final CabinetDesign SATELLITE_DESIGN = new CabinetDesign(
			new CabinetRenderer.Layout(4.25f, 0f, 6.0f, 11.75f, 11.0f, 13.5f, 0.75f, 0.50f, 0.50f),
			new DriverRenderer.Driver[]{
					tweeter(8f, 8.3f, 1.15f),
					midWoofer(8f, 3.8f, 4.6f)
			}, new RearHardware(rearPort(8f, 8f, 0.95f, 3.2f), 8f, 3.2f, CabinetRenderer.PlateKind.PASSIVE_MINI_POSTS));

	/**
	 * The center speaker: a dome tweeter between two phase-plug mids.
	 */
	static final CabinetDesign CENTER_DESIGN = new CabinetDesign(
			new CabinetRenderer.Layout(0.50f, 0f, 5.0f, 15.5f, 7.2f, 13.6f, 0.85f, 0.50f, 0.55f),
			new DriverRenderer.Driver[]{
					phasePlugMid(4.3f, 3.6f, 4.2f),
					tweeter(8f, 3.6f, 1.1f),
					phasePlugMid(11.7f, 3.6f, 4.2f)
			}, new RearHardware(rearPort(4.6f, 3.6f, 1.15f, 3.8f), 11f, 3.6f,
													CabinetRenderer.PlateKind.PASSIVE_BINDING_POSTS), CabinetTrim.PLAIN,
			false, true, null, new CabinetRenderer.InternalBaffle[]{
			baffle(6.5f, 0.60f, 5.55f, 6.8f, 6.6f, 12.2f),
			baffle(9.2f, 0.60f, 5.55f, 9.5f, 6.6f, 12.2f)
	});

	/**
	 * The full-block subwoofer: two rear ports flank the amp plate.
	 */
	static final CabinetDesign SUBWOOFER_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			0f, 0f, 1.20f, 16f, 16f, 15.5f, 1.00f, 1.15f, 1.20f), new DriverRenderer.Driver[]{
			woofer(8f, 8f, 13.5f)
	}, new RearHardware(new CabinetRenderer.RearPort[]{
			rearPort(3.05f, 13.05f, 1.28f, 6.2f),
			rearPort(12.95f, 13.05f, 1.28f, 6.2f)
	}, 8f, 5.4f, CabinetRenderer.PlateKind.ACTIVE_SUB_PLATE_AMP),
			baffle(0.60f, 0.60f, 11.20f, 1.55f, 15.40f, 11.65f),    // left side rib
			baffle(14.45f, 0.60f, 11.20f, 15.40f, 15.40f, 11.65f),  // right side rib
			baffle(1.55f, 14.45f, 11.20f, 14.45f, 15.40f, 11.65f),  // top stiffener
			baffle(1.55f, 0.60f, 11.20f, 14.45f, 1.65f, 11.65f),    // bottom stiffener
			baffle(1.55f, 10.85f, 11.20f, 14.45f, 11.35f, 11.65f)); // mid stiffener

	/**
	 * The compact subwoofer, with a side radiator.
	 */
	static final CabinetDesign COMPACT_SUBWOOFER_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			2.40f, 0.40f, 2.40f, 13.60f, 11.60f, 13.60f, 0.80f, 0.80f, 0.50f), new DriverRenderer.Driver[]{
			midWoofer(8f, 6f, 7.6f)
	}, new RearHardware((CabinetRenderer.RearPort) null, 8f, 5.6f, CabinetRenderer.PlateKind.PASSIVE_MINI_POSTS),
			FootTrims.COMPACT_SUB,
			false,
			false,
			new CabinetRenderer.SideCutout(false, 6f, 8.3f, 3.35f),
			new CabinetRenderer.InternalBaffle[]{baffle(12.40f, 1.00f, 7.80f, 13.00f, 11.00f, 8.30f)});

	/**
	 * The compact subwoofer with its side radiator on the other side.
	 */
	static final CabinetDesign COMPACT_SUBWOOFER_MIRRORED_DESIGN = COMPACT_SUBWOOFER_DESIGN.mirrored();

	/**
	 * The two mid-woofers sit at 4.5 and 11.5, symmetric about 8, so no mirrored variant is
	 * registered.
	 */
	static final CabinetDesign SLIM_SUBWOOFER_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			0.75f, 0.40f, 10.45f, 15.25f, 12.90f, 15.45f, 0.80f, 0.70f, 0.45f), new DriverRenderer.Driver[]{
			midWoofer(4.5f, 6.65f, 5.8f),
			midWoofer(11.5f, 6.65f, 5.8f)
	}, new RearHardware((CabinetRenderer.RearPort) null, 8f, 6.65f, CabinetRenderer.PlateKind.PASSIVE_MINI_POSTS),
			FootTrims.SLIM_SUB, false, true,
			null, new CabinetRenderer.InternalBaffle[]{baffle(7.80f, 1.00f, 11.20f, 8.20f, 12.30f, 14.40f)});

	/**
	 * The stage subwoofer: a woofer above a wide shelf port.
	 */
	static final CabinetDesign STAGE_SUBWOOFER_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			0.00f, 0f, 1.20f, 16f, 16f, 15.5f, 0.95f, 1.10f, 0.70f), new DriverRenderer.Driver[]{
			midWoofer(8f, 9.6f, 10.8f),
			shelfPort(8f, 2.05f, 13.6f, 1.85f, 8.8f)
	}, new RearHardware((CabinetRenderer.RearPort) null, 8f, 6.4f, CabinetRenderer.PlateKind.PASSIVE_CONNECTOR_DISH),
			StageSubTrim.INSTANCE, false,
			false, null, new CabinetRenderer.InternalBaffle[]{
			shelf(0.60f, 3.15f, 2.35f, 15.40f, 3.60f, 11.20f),
			shelf(5.40f, 1.15f, 2.75f, 5.75f, 3.15f, 10.80f), shelf(10.25f, 1.15f, 2.75f, 10.60f, 3.15f, 10.80f),
			baffle(1.80f, 3.60f, 7.80f, 2.25f, 15.40f, 9.60f), baffle(13.75f, 3.60f, 7.80f, 14.20f, 15.40f, 9.60f)
	});

	/**
	 * The floor-standing tower: tweeter, phase-plug mid and two mid-woofers, on a plinth.
	 */
	static final CabinetDesign TOWER_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			2.25f, 0.80f, 3.20f, 13.75f, 30.00f, 14.20f, 0.95f, 0.85f, 0.60f), new DriverRenderer.Driver[]{
			tweeter(8f, 26.8f, 1.45f),
			phasePlugMid(8f, 21f, 5.6f),
			midWoofer(8f, 13.8f, 7.2f),
			midWoofer(8f, 6f, 7.2f)
	},
	new RearHardware(rearPort(8f, 22.8f, 1.65f, 5f), 8f, 4.6f, CabinetRenderer.PlateKind.PASSIVE_TERMINAL_POSTS),
	FootTrims.TOWER_PLINTH, false, false, null, new CabinetRenderer.InternalBaffle[]{
			baffle(2.85f, 17.65f, 4.10f, 13.15f, 18.05f, 13.60f),
			baffle(2.85f, 9.65f, 4.10f, 4.10f, 10.05f, 13.60f),
			baffle(11.90f, 9.65f, 4.10f, 13.15f, 10.05f, 13.60f),
			baffle(4.10f, 9.65f, 4.10f, 11.90f, 10.05f, 5.20f),
			baffle(4.10f, 9.65f, 12.20f, 11.90f, 10.05f, 13.60f)
	});

	/**
	 * The studio monitor: tweeter and mid with a shelf port under the pair.
	 */
	static final CabinetDesign STUDIO_MONITOR_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			2.75f, 0.00f, 4.20f, 13.25f, 13.50f, 13.70f, 0.85f, 0.75f, 0.50f), new DriverRenderer.Driver[]{
			tweeter(8f, 10.9f, 1.4f),
			studioMid(8f, 6f, 6.6f),
			shelfPort(8f, 1.65f, 8.4f, 1.05f, 5.2f)
	}, new RearHardware((CabinetRenderer.RearPort) null, 8f, 6.2f, CabinetRenderer.PlateKind.ACTIVE_STUDIO_AMP), shelf(
			3.35f, 2.35f, 5.00f, 12.65f, 2.72f, 10.10f),
			baffle(3.35f, 9.15f, 5.00f, 12.65f, 9.45f, 11.50f));

	/**
	 * The stage monitor: a mid-woofer beside a horn tweeter, on a yoke.
	 */
	static final CabinetDesign STAGE_MONITOR_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			1.0f, 2.5f, 4.2f, 15.0f, 11.5f, 12.2f, 0.85f, 0.75f, 0.55f), new DriverRenderer.Driver[]{
			midWoofer(5.2f, 7.0f, 6.2f),
			hornTweeter(11.3f, 7.0f, 4.1f, 2.75f)
	}, new RearHardware(rearPort(4.6f, 7.4f, 1.2f, 3.0f), 10.6f, 7.0f,
											CabinetRenderer.PlateKind.PASSIVE_CONNECTOR_DISH), StageYokeTrim.INSTANCE, false, true,
			null, new CabinetRenderer.InternalBaffle[]{baffle(8.45f, 3.1f, 5.0f, 8.75f, 10.9f, 11.0f)});

	/**
	 * Built during class initialisation from the field above. It must stay textually below
	 * STAGE_MONITOR_DESIGN, or it would mirror a null.
	 */
	static final CabinetDesign STAGE_MONITOR_MIRRORED_DESIGN = STAGE_MONITOR_DESIGN.mirrored();

	/**
	 * Passes null baffles; mirrored() and the wall cutouts accept a null baffle array.
	 */
	static final CabinetDesign IN_CEILING_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			0.8f, 0.8f, 0.2f, 15.2f, 15.2f, 2.0f, 0.65f, 0.45f, 0.3f), new DriverRenderer.Driver[]{
			coaxial(8f, 8f, 9.6f)
	}, new RearHardware((CabinetRenderer.RearPort) null, 8f, 8f, CabinetRenderer.PlateKind.PASSIVE_MINI_POSTS),
			InCeilingTrim.INSTANCE, false, false, null, null);

	/**
	 * The PA horn has no drivers or rear hardware of its own; its trim draws the horn.
	 */
	static final CabinetDesign PA_HORN_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			2.2f, 2.4f, 1.5f, 13.8f, 14.0f, 14.8f, 0f, 0f, 0f), new DriverRenderer.Driver[0], null,
			PaHornTrim.INSTANCE, false, false, null, null);

	/**
	 * Shared by the three front drivers and the connector cup, so changing it moves all four
	 * together.
	 */
	private static final float LINE_ARRAY_MID_Y = 12f;

	static final CabinetDesign LINE_ARRAY_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
		0f, 8.4f, 2.6f, 16f, 15.6f, 13.6f, 0.5f, 0.85f, 0.55f), new DriverRenderer.Driver[]{
		midWoofer(3.6f, LINE_ARRAY_MID_Y, 6f),
		verticalWaveguide(8f, LINE_ARRAY_MID_Y, 2.4f, 6f),
		midWoofer(12.4f, LINE_ARRAY_MID_Y, 6f)
}, new RearHardware((CabinetRenderer.RearPort) null, 8f, LINE_ARRAY_MID_Y,
										CabinetRenderer.PlateKind.PASSIVE_CONNECTOR_DISH), LineArrayTrim.INSTANCE, false,
			true, null, new CabinetRenderer.InternalBaffle[]{
			baffle(6.55f, 9.049999f, 3.45f, 6.80f, 14.950001f, 12.6f),
			baffle(9.20f, 9.049999f, 3.45f, 9.45f, 14.950001f, 12.6f)
	});

	/**
	 * The heritage monitor: paper woofer, phase-plug mid and tweeter, with two port slots above the woofer.
	 */
	static final CabinetDesign HERITAGE_MONITOR_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			0.5f, 1.5f, 3.0f, 15.5f, 15.8f, 13.5f, 0.9f, 0.8f, 0.55f), new DriverRenderer.Driver[]{
			paperWoofer(5.75f, 6.75f, 7.4f),
			phasePlugMid(12.25f, 9.65f, 3.8f),
			tweeter(12.25f, 13.15f, 1.25f),
			portSlot(3.8f, 13.05f, 2.0f, 1.15f, 4.2f),
			portSlot(7.6f, 13.05f, 2.0f, 1.15f, 4.2f)
	}, new RearHardware((CabinetRenderer.RearPort) null, 8f, 5.2f, CabinetRenderer.PlateKind.PASSIVE_TERMINAL_POSTS),
			HeritageTrim.INSTANCE, false, false, null, new CabinetRenderer.InternalBaffle[]{
			baffle(9.95f, 7.45f, 3.85f, 10.2f, 14.95f, 12.6f),
			baffle(10.2f, 7.45f, 3.85f, 14.7f, 7.7f, 12.6f)
	});

	/**
	 * Like the stage monitor, this must be declared after the design it mirrors, because static
	 * fields initialise in textual order.
	 */
	static final CabinetDesign HERITAGE_MONITOR_MIRRORED_DESIGN = HERITAGE_MONITOR_DESIGN.mirrored();

	/**
	 * The garden bollard has no drivers or rear hardware of its own; its trim draws it.
	 */
	static final CabinetDesign GARDEN_BOLLARD_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			4.8f, 1.6f, 4.8f, 11.2f, 9.4f, 11.2f, 0.65f, 0.4f, 0f), new DriverRenderer.Driver[0], null,
			BollardTrim.INSTANCE, false, false, null, null);

	/**
	 * The two mid-woofers at 6 and 10 are symmetric about the centre, and the design has no
	 * baffles.
	 */
	static final CabinetDesign PORTABLE_MINI_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			4.0f, 0f, 6.0f, 12.0f, 4.0f, 10.0f, 0.45f, 0.35f, 0.25f), new DriverRenderer.Driver[]{
			midWoofer(6f, 2f, 2.4f),
			midWoofer(10f, 2f, 2.4f)
	}, new RearHardware((CabinetRenderer.RearPort) null, 8f, 2f, CabinetRenderer.PlateKind.ACTIVE_PORTABLE_PORTS),
			PortableMiniTrim.INSTANCE, false, false, null, null);

	/**
	 * The PA top: a horn tweeter above a mid-woofer, with a port slot in each lower corner.
	 */
	static final CabinetDesign PA_TOP_15_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			1.7f, 0.8f, 2.6f, 14.3f, 16.0f, 13.6f, 0.8f, 1.05f, 0.65f), new DriverRenderer.Driver[]{
			hornTweeter(8f, 13.35f, 9.6f, 3.4f),
			midWoofer(8f, 7.2f, 8.8f),
			portSlot(3.55f, 2.2f, 1.65f, 1.1f, 4.8f),
			portSlot(12.45f, 2.2f, 1.65f, 1.1f, 4.8f)
	}, new RearHardware((CabinetRenderer.RearPort) null, 8f, 7.6f, CabinetRenderer.PlateKind.ACTIVE_STUDIO_AMP),
			VenueCabinetTrim.PA_TOP, false, false, null,
			new CabinetRenderer.InternalBaffle[]{baffle(2.5f, 11.35f, 3.7f, 13.5f, 11.6f, 10.6f)});

	/**
	 * The cardioid subwoofer: a front woofer between two side slots, plus a rear-facing woofer.
	 */
	static final CabinetDesign CARDIOID_SUBWOOFER_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			0f, 0f, 1.2f, 16f, 16f, 14.8f, 0.9f, 1.1f, 0.7f), new DriverRenderer.Driver[]{
			midWoofer(8f, 8f, 10f),
			portSlot(1.85f, 8f, 1.25f, 12.2f, 6.2f),
			portSlot(14.15f, 8f, 1.25f, 12.2f, 6.2f)
	}, new RearHardware(new CabinetRenderer.RearPort[]{
			rearPort(3f, 2.8f, 0.9f, 3.6f),
			rearPort(13f, 2.8f, 0.9f, 3.6f)
	}, 8f, 2.8f, CabinetRenderer.PlateKind.PASSIVE_CONNECTOR_DISH),
			VenueCabinetTrim.CARDIOID_SUB, false, false, null,
			new CabinetRenderer.InternalBaffle[]{baffle(0.6f, 0.65f, 9.6f, 15.4f, 15.35f, 10.1f)},
			midWoofer(8f, 9.8f, 7.6f), null);

	static final float HORN_MOUTH_BOTTOM_PX = 17f;
	static final float HORN_PARTITION_BOTTOM_PX = 2.6f;

	private static final CabinetRenderer.Layout HORN_LAYOUT = new CabinetRenderer.Layout(0f, 0f, 0.8f, 16f, 31f, 15.6f,
																																											0.95f, 1f, 0.70f);

	/**
	 * Shared by both horn designs. The see-through variant adds a second lower mouth next to it.
	 */
	private static final DriverRenderer.Driver HORN_MOUTH = mouth(8f, 23.525f, 14.1f, 13.049999f);

	/** The horn's woofer, recessed inside the cabinet behind the mouth. */
	private static final RecessedDriver HORN_DRIVER = new RecessedDriver(midWoofer(8f, 7.5f, 10f), 8f, false);

	/**
	 * HORN_LAYOUT, HORN_MOUTH and HORN_DRIVER are declared above this field because static
	 * initialisers run in order. Moving them below would build the design from nulls.
	 */
	static final CabinetDesign HORN_SUBWOOFER_DESIGN = hornSubwoofer(new DriverRenderer.Driver[]{HORN_MOUTH});

	/** The see-through horn subwoofer also opens the lower front, below the mouth. */
	static final CabinetDesign HORN_SUBWOOFER_GLASS_DESIGN = hornSubwoofer(new DriverRenderer.Driver[]{HORN_MOUTH,
			mouth(8f, 8.5f, 16f, 17f)});

	/**
	 * Passes a null rear driver and the recessed throat driver, so the wall cutouts get no rear
	 * hole and the woofer is drawn inside behind the mouth.
	 */
	private static CabinetDesign hornSubwoofer(DriverRenderer.Driver[] openings) {
		return new CabinetDesign(HORN_LAYOUT, openings, new RearHardware(
				(CabinetRenderer.RearPort) null, 8f, 6.4f, CabinetRenderer.PlateKind.PASSIVE_CONNECTOR_DISH),
				VenueCabinetTrim.HORN_SUB, false,
				false, null, null, null, HORN_DRIVER);
	}

	/**
	 * The two-baffle varargs form gives plain trim, no LED, the normal bracket and no side
	 * radiator.
	 */
	static final CabinetDesign SEALED_BOOKSHELF_DESIGN = new CabinetDesign(new CabinetRenderer.Layout(
			3.20f, 0.00f, 5.00f, 12.80f, 13.00f, 13.80f, 0.95f, 0.90f, 0.55f), new DriverRenderer.Driver[]{
			tweeter(8f, 10.2f, 1.35f), phasePlugMid(8f, 4.8f, 6.4f)
	}, new RearHardware((CabinetRenderer.RearPort) null, 8f, 4f, CabinetRenderer.PlateKind.PASSIVE_TERMINAL_POSTS),
			baffle(4.00f, 8.10f, 5.90f, 4.70f, 8.40f, 13.10f),
			baffle(11.30f, 8.10f, 5.90f, 12.00f, 8.40f, 13.10f));

	/**
	 * Soundbar designs for runs of 1 to {@link #MAX_SOUNDBAR_SPAN} blocks, indexed by length - 1.
	 */
	static final CabinetDesign[] SOUNDBAR_SPANS = buildSoundbarSpans();

	static CabinetDesign[] buildSoundbarSpans() {
		// Indexed by run length - 1, giving widths 16, 32, 48 and 64 px, all with rear hardware
		// and depths 10.2 to 14.6.
		CabinetDesign[] spans = new CabinetDesign[CabinetDesign.MAX_SOUNDBAR_SPAN];
		for (int n = 1; n <= CabinetDesign.MAX_SOUNDBAR_SPAN; n++) {
			spans[n - 1] = soundbarDesignForWidth(n * 16f, 10.2f, 14.6f, true);
		}
		return spans;
	}

	/**
	 * A soundbar of the given width in pixels, between depths z0 and z1. Wider bars get more drivers; two baffles
	 * split the bar into chambers symmetric about its center.
	 */
	static CabinetDesign soundbarDesignForWidth(float widthPx, float z0, float z1, boolean withRear) {
		// The bar height is fixed at 3.4, so every driver is centred at cy = 1.7 whatever the
		// width.
		float h = 3.4f;
		float cy = h * 0.5f;
		float cx = widthPx * 0.5f;
		DriverRenderer.Driver[] drivers;
		float divX;
		// Up to 18 px gives five drivers, up to 38 px gives seven, and anything wider gives nine.
		// Each branch places every driver at x and at widthPx - x, so the bar is symmetric.
		if (widthPx <= 18f) {
			drivers = new DriverRenderer.Driver[]{midWoofer(2.4f, cy, 2.5f), midWoofer(5.5f, cy, 2.1f),
																						tweeter(cx, cy, 0.7f), midWoofer(widthPx - 5.5f, cy, 2.1f),
																						midWoofer(widthPx - 2.4f, cy, 2.5f)};
			// The narrow branch uses a fixed divider, so at 16 px the baffles sit at 4.12 and
			// 11.88.
			divX = 4.12f;
		} else if (widthPx <= 38f) {
			// At 32 px, outer = min(4.2, 3.84) = 3.84, mid = 8.96 and cx = 16, so the phase plugs
			// sit at 12.8 and 19.2.
			float outer = Math.min(4.2f, widthPx * 0.12f);
			float mid = widthPx * 0.28f;
			float inner = 3.2f;
			drivers = new DriverRenderer.Driver[]{midWoofer(outer, cy, 2.65f), midWoofer(mid, cy, 2.45f),
																						phasePlugMid(cx - inner, cy, 2.25f), tweeter(cx, cy, 0.78f),
																						phasePlugMid(cx + inner, cy, 2.25f), midWoofer(widthPx - mid, cy, 2.45f),
																						midWoofer(widthPx - outer, cy, 2.65f)};
			// The divider sits midway between the inner mid-woofer and the left phase plug. At 32
			// px that is (8.96 + 12.8) / 2 = 10.88, with the mirror baffle at 21.12.
			divX = (mid + (cx - inner)) * 0.5f;
		} else {
			// At 64 px, outer = min(5, 5.76) = 5, midOuter = 14.72 and midInner = 23.04, with
			// phase plugs at 28.4 and 35.6.
			float outer = Math.min(5f, widthPx * 0.09f);
			float midOuter = widthPx * 0.23f;
			float midInner = widthPx * 0.36f;
			float centerFlank = 3.6f;
			drivers = new DriverRenderer.Driver[]{midWoofer(outer, cy, 2.75f), midWoofer(midOuter, cy, 2.6f),
																						midWoofer(midInner, cy, 2.45f), phasePlugMid(cx - centerFlank, cy, 2.3f),
																						tweeter(cx, cy, 0.8f), phasePlugMid(cx + centerFlank, cy, 2.3f),
																						midWoofer(widthPx - midInner, cy, 2.45f),
																						midWoofer(widthPx - midOuter, cy, 2.6f),
																						midWoofer(widthPx - outer, cy, 2.75f)};
			// At 64 px, divX = (23.04 + 28.4) / 2 = 25.72, so the second baffle lands at 38.28.
			divX = (midInner + (cx - centerFlank)) * 0.5f;
		}
		// Each baffle is 0.24 thick around its divider and runs from y 0.45 to 2.95. In depth it
		// runs from z0 + 0.48 to z1 - 0.5, which is 10.68 to 14.1 for spans and 12.68 to 15.3 for
		// docked bars.
		CabinetRenderer.InternalBaffle[] chambers = {
				baffle(divX - 0.12f, 0.45f, z0 + 0.48f, divX + 0.12f, h - 0.45f, z1 - 0.5f),
				baffle(widthPx - divX - 0.12f, 0.45f, z0 + 0.48f, widthPx - divX + 0.12f, h - 0.45f, z1 - 0.5f)};
		// Without a rear, the design is given null rear hardware, so the cutout constructor gets
		// null ports.
		RearHardware rear =
																withRear ? new RearHardware((CabinetRenderer.RearPort) null, cx, cy,
																														CabinetRenderer.PlateKind.SOUNDBAR_INPUT) : null;
		// Every soundbar has the status LED and the wide bracket, plain trim and no side radiator.
		return new CabinetDesign(new CabinetRenderer.Layout(0f, 0f, z0, widthPx, h, z1, 0.42f, 0.42f, 0.34f),
						drivers, rear, CabinetTrim.PLAIN, true, true, null, chambers);
	}

	/**
	 * The design for a speaker kind, or null when the kind has no look (or, for soundbars, the block isn't the run's
	 * leader).
	 */
	static CabinetDesign designFor(SpeakerKind kind, boolean mirrored, BlockRun.Place place, boolean seeThrough) {
		// Kinds never registered in the static block get null from the EnumMap and so have no
		// design.
		Look look = LOOKS.get(kind);
		return look == null ? null : look.design(mirrored, place, seeThrough);
	}

	/**
	 * Filled once in the static block below. Its initialiser must come before that block in the
	 * text.
	 */
	private static final Map<SpeakerKind, Look> LOOKS = new EnumMap<>(SpeakerKind.class);
	// Cache of docked soundbar designs, keyed by width.
	private static float[] dockedWidths;
	/**
	 * Parallel to dockedWidths: entry i is the design built for width dockedWidths[i].
	 */
	private static CabinetDesign[] docked;

	static {
		// Single-design kinds ignore the mirrored flag, the run place and the see-through flag.
		look(SpeakerKind.SUBWOOFER, SUBWOOFER_DESIGN);
		look(SpeakerKind.COMPACT_SUBWOOFER, COMPACT_SUBWOOFER_DESIGN, COMPACT_SUBWOOFER_MIRRORED_DESIGN);
		look(SpeakerKind.SLIM_SUBWOOFER, SLIM_SUBWOOFER_DESIGN);
		look(SpeakerKind.STAGE_SUBWOOFER, STAGE_SUBWOOFER_DESIGN);
		look(SpeakerKind.SATELLITE, SATELLITE_DESIGN);
		look(SpeakerKind.CENTER, CENTER_DESIGN);
		look(SpeakerKind.MAIN, SPEAKER_DESIGN);
		look(SpeakerKind.TOWER, TOWER_DESIGN);
		// Only the run's leader draws the soundbar, spanning the whole run.
		LOOKS.put(SpeakerKind.SOUNDBAR,
							(mirrored, place, seeThrough) -> place.isLeader()
									? SOUNDBAR_SPANS[Mth.clamp(place.length(), 1, MAX_SOUNDBAR_SPAN) - 1] : null);
		look(SpeakerKind.STUDIO_MONITOR, STUDIO_MONITOR_DESIGN);
		look(SpeakerKind.STAGE_MONITOR, STAGE_MONITOR_DESIGN, STAGE_MONITOR_MIRRORED_DESIGN);
		look(SpeakerKind.IN_CEILING, IN_CEILING_DESIGN);
		look(SpeakerKind.PA_HORN, PA_HORN_DESIGN);
		look(SpeakerKind.LINE_ARRAY, LINE_ARRAY_DESIGN);
		look(SpeakerKind.HERITAGE_MONITOR, HERITAGE_MONITOR_DESIGN, HERITAGE_MONITOR_MIRRORED_DESIGN);
		look(SpeakerKind.GARDEN_BOLLARD, GARDEN_BOLLARD_DESIGN);
		look(SpeakerKind.PORTABLE_MINI, PORTABLE_MINI_DESIGN);
		look(SpeakerKind.PA_TOP_15, PA_TOP_15_DESIGN);
		look(SpeakerKind.CARDIOID_SUBWOOFER, CARDIOID_SUBWOOFER_DESIGN);
		// Ignores mirroring and the run place; see-through picks the design with the extra lower
		// mouth opening.
		LOOKS.put(SpeakerKind.HORN_SUBWOOFER,
							(mirrored, place, seeThrough) -> seeThrough ? HORN_SUBWOOFER_GLASS_DESIGN : HORN_SUBWOOFER_DESIGN);
		look(SpeakerKind.SEALED_BOOKSHELF, SEALED_BOOKSHELF_DESIGN);
		// Both cache arrays start empty, so the first dockedSoundbar call skips the search and
		// builds a design.
		dockedWidths = new float[0];
		docked = new CabinetDesign[0];
	}

	private static void look(SpeakerKind kind, CabinetDesign design) {
		// The lambda captures the design, so each call returns the same shared instance.
		LOOKS.put(kind, (mirrored, place, seeThrough) -> design);
	}

	private static void look(SpeakerKind kind, CabinetDesign design, CabinetDesign mirroredDesign) {
		// Chooses between two prebuilt instances, so repeated lookups never mirror again.
		LOOKS.put(kind, (mirrored, place, seeThrough) -> mirrored ? mirroredDesign : design);
	}

	/**
	 * A soundbar of the given width without rear hardware, built once per width and cached.
	 */
	static CabinetDesign dockedSoundbar(float widthPx) {
		// Searches linearly with exact float equality, so 32f and 32.0001f are cached as separate
		// entries.
		for (int i = 0; i < docked.length; i++) {
			if (dockedWidths[i] == widthPx) {
				return docked[i];
			}
		}
		// Docked bars sit deeper, from 12.2 to 15.8, and carry no rear hardware.
		CabinetDesign design = soundbarDesignForWidth(widthPx, 12.2f, 15.8f, false);
		// Both arrays grow by one. dockedWidths is sized from docked.length before docked itself
		// grows, so the two lengths stay equal.
		dockedWidths = Arrays.copyOf(dockedWidths, docked.length + 1);
		docked = Arrays.copyOf(docked, docked.length + 1);
		// docked already has its new length here, so this index is the slot that was just added.
		dockedWidths[docked.length - 1] = widthPx;
		docked[docked.length - 1] = design;
		return design;
	}
}
