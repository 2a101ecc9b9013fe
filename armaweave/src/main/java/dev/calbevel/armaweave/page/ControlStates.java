/*
 * Keeps the live state of form controls in a map keyed by element identity, storing only what has
 * moved away from the defaults that come from each element's attributes and content. Readers fall
 * back to those defaults (the value attribute or textarea text, the checked attribute, the
 * selected options) when there is no entry or the field is unset. Writers create an entry lazily
 * and set the matching dirty flag. Radio checkedness and interaction spread over a group that is
 * cached per tree root, so treeChanged must be called after the tree changes or stale groups are
 * reused.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 	Live form-control state, keyed by element identity: value and its dirty flag, checkedness and its
 * 	dirty flag, the selectedness set of a {@code select} and its dirty flag, the picked files, the
 * 	"user interacted" flag, and the custom validity message.
 *
 * 	<p>{@link #treeChanged()} drops the cached radio groups, which are recomputed on next use.</p>
 */
public final class ControlStates
{
	/**
	 * A fresh State has every field unset, false or empty, so a newly created entry reads exactly
	 * like having no entry at all.
	 */
	private static final class State
	{
		String value;                       //	internal value
		boolean dirtyValue;
		Boolean checked;                    //	internal checkedness; null = unset (default applies)
		boolean dirtyChecked;
		BitSet selected;                    //	each {@code option} element's selectedness; null = unset (default applies)
		boolean dirtySelectedness;
		List<Object> files;                 //	the picked files
		boolean interacted;                 //	the "user interacted" flag
		String custom = "";                 //	custom validity error message
	}

	/**
	 * Identity keys mean two elements that compare equal still get separate state; an entry lives
	 * until forget, reset, resetForm or clear removes it.
	 */
	private final Map<Element,State> states = new IdentityHashMap<>();
	/**
	 * Holds the groups of a single root only; asking about an element under a different root
	 * rebuilds it.
	 */
	private RadioGroups radios;
	
	/** The custom validity error message of {@code el}; {@code ""} if none was set. */
	public String customValidity(Element el)
	{
		State s = states.get(el);
		return s == null ? "" : s.custom;
	}

	/** Sets the custom validity message. Only a non-empty message creates an entry; clearing one
	 * that was never set is a no-op. */
	public void setCustomValidity(Element el, String message)
	{
		// Skipping the empty case keeps an entry from being created just to hold the default
		// message.
		if (message.isEmpty() && !states.containsKey(el)) return;
		of(el).custom = message;
	}
	
	/** Drop all live state of {@code el}. */
	void forget(Element el) { states.remove(el); }
	
	/**
	 * Used only by writers, so reading never adds entries to the map.
	 */
	private State of(Element el) { return states.computeIfAbsent(el, k -> new State()); }

	/** {@code el}'s value if the dirty value flag is set, else null (the default value applies). */
	String dirtyValue(Element el)
	{
		State s = states.get(el);
		return s != null && s.dirtyValue ? s.value : null;
	}

	/** Whether {@code el}'s dirty value flag is set. */
	boolean dirtyValueFlag(Element el)
	{
		State s = states.get(el);
		return s != null && s.dirtyValue;
	}

	/** The dirty value if set, else the default value. */
	String rawValue(Element el) {
		String v = dirtyValue(el);
		return v != null ? v : defaultValue(el);
	}

	/** The default value: a textarea's text content with normalized line breaks, otherwise the
	 * {@code value} attribute ({@code ""} if absent). */
	static String defaultValue(Element el) {
		if (el.tag().equals("textarea")) {
			// CRLF is replaced before lone CR, so "a\r\nb\rc" becomes "a\nb\nc" rather than
			// turning CRLF into two line feeds.
			return el.textContent().replace("\r\n", "\n").replace('\r', '\n');	//	normalize CRLF and CR to LF
		}
		String v = el.attr("value");
		return v == null ? "" : v;
	}

	/** Sets {@code el}'s value and its dirty value flag. */
	void setValue(Element el, String value)
	{
		State s = of(el);
		s.value = value;
		s.dirtyValue = true;
	}
	
	// ---- checkedness: explicit internal value if set, else the default from the checked attribute --

	boolean checked(Element el)
	{
		State s = states.get(el);
		// An explicit false wins over the checked attribute; only a null field falls through to
		// the default.
		if (s != null && s.checked != null) return s.checked;
		return defaultChecked(el);
	}

	/** Whether {@code el}'s dirty checkedness flag is set. */
	boolean dirtyCheckedFlag(Element el)
	{
		State s = states.get(el);
		return s != null && s.dirtyChecked;
	}

	private boolean defaultChecked(Element el)
	{
		if (!el.has("checked")) return false;
		// Non-radio controls are checked by default exactly when they carry the attribute.
		if (!"radio".equals(FormEntries.type(el))) return true;
		//	among radios of one group the last one with the checked attribute wins
		boolean seen = false;
		// With radios a, b and c where a and c carry the attribute, a meets c after itself and
		// returns false, while c finds no later one and returns true.
		for (Element m : radioGroup(el))
		{
			if (m == el) { seen = true; continue; }
			if (seen && m.has("checked")) return false;
		}
		return true;
	}

	void setChecked(Element el, boolean checked)
	{
		State s = of(el);
		s.checked = checked;
		s.dirtyChecked = true;
		// Only checking a radio clears the others; unchecking one leaves the rest of the group
		// untouched.
		if (checked && "radio".equals(FormEntries.type(el)))
			for (Element m : radioGroup(el)) if (m != el && checked(m)) of(m).checked = false;	//	unchecking the other radios without touching their dirty flags
	}

	// ---- radio groups ----------------------------------------------------------------

	/** The radio group of {@code el}; the groups are cached per tree root until {@link #treeChanged()}. */
	List<Element> radioGroup(Element el)
	{
		Element root = FormEntries.root(el);
		// Roots are compared by reference, so only the same root object reuses the cache.
		if (radios == null || radios.root() != root) radios = RadioGroups.of(root);
		return radios.groupOf(el);
	}

	/** Drops the cached radio groups. */
	void treeChanged()
	{
		radios = null;
	}
	
	/** The {@code option} children of {@code select}, including those inside {@code optgroup} children. */
	static List<Element> options(Element select)
	{
		List<Element> out = new ArrayList<>();
		// Only direct children and options one level inside an optgroup are collected, and their
		// order defines the bit indices used by the selectedness methods.
		for (Node n : select.children())
			if (n instanceof Element e)
			{
				if (e.tag().equals("option")) out.add(e);
				else if (e.tag().equals("optgroup"))
					for (Node k : e.children())
						if (k instanceof Element o && o.tag().equals("option")) out.add(o);
			}
		return out;
	}
	
	//	leading non-negative integer, optional whitespace and '+' before it
	private static final Pattern SIZE = Pattern.compile("^\\s*\\+?(\\d{1,9})");

	/** The display size from the {@code size} attribute if it parses to a positive number, else 4 for
	 * a multiple select and 1 otherwise. */
	static int displaySize(String size, boolean multiple)
	{
		if (size != null)
		{
			Matcher m = SIZE.matcher(size);
			// " +5" yields 5, while "0", "-3" and "abc" fall back to the default of 4 or 1.
			if (m.find() && Integer.parseInt(m.group(1)) > 0) return Integer.parseInt(m.group(1));
		}
		return multiple ? 4 : 1;
	}

	// ---- selectedness ----------------

	/** The selectedness set of {@code select}: a copy of the live state if set, else the defaults. */
	BitSet selected(Element select)
	{
		State s = states.get(select);
		// A clone is returned so a caller changing the set cannot alter the stored state.
		if (s != null && s.selected != null) return (BitSet)s.selected.clone();
		return defaultSelected(select);
	}

	/** Whether {@code select}'s dirty selectedness flag is set. */
	boolean dirtySelectednessFlag(Element select)
	{
		State s = states.get(select);
		return s != null && s.dirtySelectedness;
	}

	static BitSet defaultSelected(Element select)
	{
		List<Element> options = options(select);
		boolean multiple = select.has("multiple");
		BitSet out = new BitSet();
		for (int i = 0; i < options.size(); i++) if (options.get(i).has("selected")) out.set(i);
		// A single select with options 1 and 3 marked selected keeps only bit 3, since length() -
		// 1 is the highest set index.
		if (! multiple && out.cardinality() > 1) { int last = out.length() - 1; out.clear(); out.set(last); }
		//	a single select with display size 1 and nothing selected selects its first enabled option
		if (! multiple && out.isEmpty() && displaySize(select.attr("size"), false) == 1)
			for (int i = 0; i < options.size(); i++) if (! FormEntries.disabled(options.get(i))) { out.set(i); break; }
		return out;
	}

	void setSelected(Element select, BitSet chosen)
	{
		State s = of(select);
		// Cloning the argument keeps later changes by the caller out of the stored state.
		s.selected = (BitSet)chosen.clone();
		s.dirtySelectedness = true;
	}

	/** Selects only the first enabled option whose value equals {@code value}; does nothing if none matches. */
	void choose(Element select, String value)
	{
		List<Element> options = options(select);
		for (int i = 0; i < options.size(); i++)
		{
			Element o = options.get(i);
			if (FormEntries.disabled(o)) continue;
			// The new one-bit set replaces any earlier selection, and its index matches the order
			// returned by options().
			if (FormEntries.optionValue(o).equals(value)) { BitSet one = new BitSet(); one.set(i); setSelected(select, one); return; }
		}
	}

	// ---- picked files --------------------------------------------------------------

	/** The picked files as strings. */
	List<String> files(Element el)
	{
		List<Object> picked = picked(el);
		List<String> names = new ArrayList<>(picked.size());
		for (Object o : picked) names.add(String.valueOf(o));
		return names;
	}

	/** The picked file objects behind {@link #files(Element)}; empty if none were picked. */
	List<Object> picked(Element el)
	{
		State s = states.get(el);
		// The stored list itself is returned, not a copy.
		return s == null || s.files == null ? List.of() : s.files;
	}

	/** Stores a copy of the given files and sets the dirty value flag. */
	void setFiles(Element el, List<?> files)
	{
		State s = of(el);
		// List.copyOf takes a snapshot and throws NullPointerException on null elements, so a null
		// file is rejected here.
		s.files = List.copyOf(files);
		// Picking files sets the dirty value flag but leaves the stored value as it was.
		s.dirtyValue = true;
	}
	

	// ---- the "user interacted" flag --------------------------------

	boolean interacted(Element el)
	{
		State s = states.get(el);
		return s != null && s.interacted;
	}

	/** Sets the flag on {@code el}, and on every radio of its group if it is a radio. */
	void markInteracted(Element el)
	{
		of(el).interacted = true;
		// The loop also reaches el again, which is harmless because the flag is simply set twice.
		if ("radio".equals(FormEntries.type(el))) for (Element m : radioGroup(el)) of(m).interacted = true;
	}

	/** Discard all live state. */
	void clear() { states.clear(); }

	/** A copy of this object with copies of every entry. */
	public ControlStates copy()
	{
		ControlStates out = new ControlStates();
		// Filling an empty instance from this one gives entries that share no State objects or
		// mutable collections.
		out.putAll(this);
		return out;
	}

	/** Copies every entry of {@code from} into this object, keyed by the same elements; the custom
	 * validity message is not copied. */
	void putAll(ControlStates from)
	{
		for (Map.Entry<Element,State> e : from.states.entrySet())
		{
			State s = e.getValue();
			State c = new State();
			c.value = s.value;
			c.dirtyValue = s.dirtyValue;
			c.checked = s.checked;
			c.dirtyChecked = s.dirtyChecked;
			// The bit set and file list are copied, so changing one side's selection or files
			// never shows through in the other.
			c.selected = s.selected == null ? null : (BitSet)s.selected.clone();
			c.dirtySelectedness = s.dirtySelectedness;
			c.files = s.files == null ? null : new ArrayList<>(s.files);
			c.interacted = s.interacted;
			// Keys are the same element objects, so the copy only applies to controls of the same
			// tree, and any existing entry for a key is overwritten.
			states.put(e.getKey(), c);
		}
	}

	/** Drops the live state of {@code control}, keeping only its custom validity message. */
	void reset(Element control)
	{
		// Read before removal, because removing the entry would also lose the message.
		String custom = customValidity(control);	//	the custom validity message survives a reset
		states.remove(control);
		// Writing the message back recreates an entry that holds nothing but that message.
		if (! custom.isEmpty()) setCustomValidity(control, custom);
	}

	void resetForm(Element form)
	{
		// Each control goes through reset, so custom validity messages survive a form reset.
		for (Element c : FormEntries.controls(form)) reset(c);
	}
}
