/*
 * Keeps the latest model and read plan and, on the host thread, freezes them into a Snapshot for
 * the sink. Setting either one re-freezes at once if the other is already present. Each freeze
 * runs as one RefTable generation: begin comes before the freezer walks the model and end comes
 * after it, even when the walk throws.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.ReadPlan;
import dev.calbevel.armaweave.data.Snapshot;

import java.util.Objects;
import java.util.function.Consumer;

/// Freezes a model through a [ReadPlan] into a [Snapshot] and hands it to a sink, on the host thread.
/// A ready-made snapshot is passed through as it is.
public final class Publisher {
	private final HostThread host;
	private final RefTable refs;
	private final Freezer freezer;
	private final Consumer<Snapshot> sink;
	/**
	 * Both start null; nothing is frozen until both have been set.
	 */
	private ReadPlan plan;
	private Object model;

	public Publisher(HostThread host, Consumer<Snapshot> sink) {
		this.host = host;
		this.refs = new RefTable(host);
		this.freezer = new Freezer(refs);
		this.sink = Objects.requireNonNull(sink, "sink");
	}

	public RefTable refs() {
		return refs;
	}

	public void plan(ReadPlan plan) {
		host.check("Publisher.plan");
		this.plan = Objects.requireNonNull(plan, "plan");

		if (model != null)
			freeze();
	}

	public void publish(Object model) {
		// A ready snapshot goes to the overload, which does its own thread check and clears any
		// held model.
		if (model instanceof Snapshot snapshot) {
			publish(snapshot);

			return;
		}
		host.check("publish");
		this.model = Objects.requireNonNull(model, "model");

		if (plan != null)
			freeze();
	}

	public void publish(Snapshot snapshot) {
		host.check("publish");
		// Dropping the model keeps a later plan or republish from freezing a model that this
		// snapshot has replaced.
		this.model = null;
		this.sink.accept(Objects.requireNonNull(snapshot, "snapshot"));
	}

	Freezer freezer() {
		return this.freezer;
	}

	public ReadPlan planNow() {
		return this.plan;
	}

	/// Freeze the current model again. No-op unless both a model and a plan are set.
	public void republish() {
		host.check("Publisher.republish");

		if (model != null && plan != null)
			freeze();
	}

	private void freeze() {
		// The generation is opened before the freezer walks the model, and finally always closes
		// it, so the table's sweep schedule keeps advancing when freezing fails.
		refs.begin();

		try {
			sink.accept(Snapshot.of(freezer.root(model, plan)));
		} finally {
			refs.end();
		}
	}
}
