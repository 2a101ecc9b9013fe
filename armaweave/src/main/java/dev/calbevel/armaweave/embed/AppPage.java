/*
 * Holds an immutable description of an app page: a required address and model, plus optional HTML
 * markup, actions and translations. Every instance goes through Builder. The with... methods and
 * toBuilder copy all fields into a new builder, change one field and build a fresh page, and the
 * original page is never modified. equals and hashCode cover all five fields, so two pages built
 * from the same values compare equal.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.bind.Actions;

import java.util.Objects;

public final class AppPage {
	private final String address;
	private final String html;
	private final Object model;
	private final Actions actions;
	private final TranslationTable translations;

	/**
	 * The null checks happen here, at build time, and not in the Builder setters. So html, actions
	 * and translations may stay null, but a missing address or model fails in build() with a
	 * NullPointerException naming the field.
	 */
	private AppPage(AppPage.Builder b) {
		this.html = b.html;
		this.actions = b.actions;
		this.translations = b.translations;
		this.address = Objects.requireNonNull(b.address, "address");
		this.model = Objects.requireNonNull(b.model, "model");
	}

	/**
	 * Builds a page with no markup, actions or translations.
	 */
	public static AppPage of(String address, Object model) {
		return builder(address, model).build();
	}

	/**
	 * Unlike the builder setter, this rejects a null html right away.
	 */
	public static AppPage markup(String address, String html, Object model) {
		return builder(address, model).html(Objects.requireNonNull(html, "html")).build();
	}

	/**
	 * Copies every other field through toBuilder, so replacing the actions keeps the address,
	 * model, html and translations.
	 */
	public AppPage withActions(Actions actions) {
		return toBuilder().actions(actions).build();
	}

	public AppPage withTranslations(TranslationTable translations) {
		return toBuilder().translations(translations).build();
	}

	/**
	 * Starts from the new model instead of calling toBuilder, then copies the other three fields.
	 * A null model fails in build().
	 */
	public AppPage withModel(Object model) {
		Builder b = builder(this.address, model);
		b.html(this.html);
		b.actions(this.actions);
		b.translations(this.translations);
		return b.build();
	}

	public static Builder builder(String address, Object model) {
		return new Builder(address, model);
	}

	/**
	 * Fields are assigned directly because the builder is nested. The result can be changed
	 * further before build() without touching this page.
	 */
	public Builder toBuilder() {
		Builder b = new Builder(this.address, this.model);
		b.html = this.html;
		b.actions = this.actions;
		b.translations = this.translations;
		return b;
	}

	public String address() {
		return this.address;
	}

	public String html() {
		return this.html;
	}

	public Object model() {
		return this.model;
	}

	public Actions actions() {
		return this.actions;
	}

	public TranslationTable translations() {
		return this.translations;
	}

	/**
	 * Compares all five fields with Objects.equals, so null optional fields are equal only to
	 * null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o instanceof AppPage that) {
			return Objects.equals(this.address, that.address) && Objects.equals(this.html, that.html)
					&& Objects.equals(this.model, that.model) && Objects.equals(this.actions, that.actions)
					&& Objects.equals(this.translations, that.translations);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31 multiplier over the same fields equals compares, in the same order,
		// which keeps equal pages hashing equal.
		int h = Objects.hashCode(this.address);
		h = 31 * h + Objects.hashCode(this.html);
		h = 31 * h + Objects.hashCode(this.model);
		h = 31 * h + Objects.hashCode(this.actions);
		h = 31 * h + Objects.hashCode(this.translations);
		return h;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("AppPage[address=").append(this.address).append(", html=").append(this.html)
				.append(", model=").append(this.model).append(", actions=").append(this.actions).append(", translations=")
				.append(this.translations).append("]").toString();
	}

	public static final class Builder {
		private String address;
		private String html;
		private Object model;
		private Actions actions;
		private TranslationTable translations;

		/**
		 * Private, so builders come only from builder(...) or toBuilder(). Nothing is validated
		 * until build().
		 */
		private Builder(String address, Object model) {
			this.address = address;
			this.model = model;
		}

		public AppPage.Builder html(String html) {
			this.html = html;
			return this;
		}

		public AppPage.Builder actions(Actions actions) {
			this.actions = actions;
			return this;
		}

		public AppPage.Builder translations(TranslationTable translations) {
			this.translations = translations;
			return this;
		}

		public AppPage build() {
			return new AppPage(this);
		}
	}
}
