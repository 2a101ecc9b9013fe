package dev.calbevel.armaweave.webvtt;

/** A region block: its id plus the anchor/viewport geometry its cues are laid out against. */
public record Region(String id, double width, int lines, double anchorX, double anchorY,
	double viewportX, double viewportY, boolean scrollUp) {

	/** The default region: full width, three lines, anchored bottom-left of a full viewport. */
	static final Region DEFAULT = new Region("", 100, 3, 0, 100, 0, 100, false);
}
