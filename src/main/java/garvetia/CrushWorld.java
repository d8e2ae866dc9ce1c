/*
 * Keeps per-level lists of crush bodies and presses, and steps the queued bodies once at the end
 * of each level tick. A body is stepped only if it was enqueued since the last pass, because each
 * pass removes the whole queue for that level. For each body the steps run in order: the wake
 * check, gathering the surroundings, the solver step, routing impulses to presses, dropping lost
 * particles, the sleep decision and a broadcast sync. The pass then writes the static counters
 * that the stats command reports.
 */
package garvetia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import garvetia.sim.Mover;
import garvetia.sim.MpmSolver;

/**
 * The server-side bookkeeping of live bodies: the per-body tick loop, routing
 * the ram impulse to the presses, and state sync to tracking players.
 */
public final class CrushWorld {
	/**
	 * Removed whole by onLevelTickEnd, so a body must be enqueued again every tick to keep being
	 * stepped.
	 */
	private static final Map<ServerLevel, List<CrushBody>> QUEUE = new IdentityHashMap<>();
	/**
	 * Identity-based set, so presses are matched by reference and never by equals.
	 */
	private static final Map<ServerLevel, Set<PressBlockEntity>> PRESSES = new IdentityHashMap<>();

	/**
	 * Static and shared by all levels, so they hold the figures of whichever level last had queued
	 * bodies.
	 */
	public static long lastTickNanos;
	public static int lastActive;
	public static int lastSleeping;
	public static int lastParticles;
	public static int lastSubsteps;

	private CrushWorld() {}

	static void enqueue(ServerLevel level, CrushBody body) {
		QUEUE.computeIfAbsent(level, k -> new ArrayList<>()).add(body);
	}

	static void register(ServerLevel level, PressBlockEntity press) {
		PRESSES.computeIfAbsent(level, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(press);
	}

	static void unregister(ServerLevel level, PressBlockEntity press) {
		Set<PressBlockEntity> set = PRESSES.get(level);
		if (set != null) set.remove(press);
	}

	/**
	 * A level with no presses gets an immutable empty set, so callers must not add to the result.
	 */
	static Set<PressBlockEntity> presses(ServerLevel level) {
		Set<PressBlockEntity> set = PRESSES.get(level);
		return set != null ? set : Set.of();
	}

	public static void onLevelTickEnd(ServerLevel level) {
		List<CrushBody> bodies = QUEUE.remove(level);
		// No queued bodies leaves the counters at their previous values.
		if (bodies == null) return;
		long startTime = System.nanoTime();
		bodies.removeIf(Entity::isRemoved);
		int active = 0;
		int sleeping = 0;
		int particles = 0;
		int substeps = 0;
		for (CrushBody body : bodies) {
			if (body.isRemoved()) continue;
			tickBody(level, body);
			if (body.sleeping) {
				sleeping++;
			} else {
				active++;
				// Substeps is the highest count among active bodies, not a sum.
				if (body.solver != null) substeps = Math.max(substeps, body.solver.lastSubsteps);
			}
			particles += body.particleCount();
		}
		lastActive = active;
		lastSleeping = sleeping;
		lastParticles = particles;
		lastSubsteps = substeps;
		lastTickNanos = System.nanoTime() - startTime;
	}

	private static void tickBody(ServerLevel level, CrushBody body) {
		MpmSolver solver = body.solver;
		// A body with no solver or no particles left has nothing to simulate and is removed.
		if (solver == null || solver.n == 0) {
			body.discard();
			return;
		}
		// A sleeping body skips the step unless CrushSampler.shouldWake says so, but still sends a
		// pending full sync.
		if (body.sleeping) {
			if (!CrushSampler.shouldWake(level, body)) {
				if (body.fullSyncNeeded) sync(level, body, null);
				return;
			}
			body.wake();
		}
		CrushSampler.gather(level, body);
		// Impulses are cleared before the step, so each press is given only this tick's impulse.
		for (Mover m : body.movers) m.clearImpulse();
		solver.step(body.world, body.movers);
		body.lastStepNanos = solver.lastNanos;
		// Route each mover's ram impulse to its press.
		boolean loaded = false;
		for (int i = 0; i < body.movers.size(); i++) {
			Mover m = body.movers.get(i);
			PressBlockEntity press = body.moverPresses.get(i);
			if (press != null) {
				press.report(m.impulseY, m.touchedMass);
				// Touched mass above 1e-6 or any vertical movement above 1e-5 counts as load and
				// keeps the body awake while a press works on it.
				loaded |= m.touchedMass > 1e-6 || Math.abs(m.dy) > 1e-5f;
			}
		}
		dropLostParticles(level, body);
		// Dropping lost particles can empty the solver.
		if (solver.n == 0) {
			body.discard();
			return;
		}
		body.updateShape();
		// Sleep after more than 30 slow ticks with no press loading the body.
		if (solver.maxSpeed < 0.02f && !loaded) {
			body.restTicks++;
		} else {
			body.restTicks = 0;
		}
		if (body.restTicks > 30) {
			body.sleeping = true;
			// Records CrushSampler.hash of the surroundings at the moment the body falls asleep.
			body.worldHash = CrushSampler.hash(level, body);
			// Zeroes the 3 velocity and 9 C values per particle, so a woken body starts from rest.
			Arrays.fill(solver.v, 0, solver.n * 3, 0f);
			Arrays.fill(solver.C, 0, solver.n * 9, 0f);
		}
		// Also runs on the tick the body falls asleep, so clients receive the sleeping flag.
		sync(level, body, null);
	}

	/** Removes particles that fell below the bottom of the world. */
	private static void dropLostParticles(ServerLevel level, CrushBody body) {
		MpmSolver solver = body.solver;
		// Body-local threshold one block below the world floor; for example, with minY -64 and oy
		// 10 the limit is -65 - 10 = -75.
		float limit = (level.getMinY() - 1) - body.oy;
		boolean lost = false;
		// This first pass only detects, so the keep array is allocated only when a particle is
		// actually lost.
		for (int i = 0; i < solver.n && !lost; i++) lost = solver.x[i * 3 + 1] < limit;
		if (!lost) return;
		boolean[] keep = new boolean[solver.n];
		for (int i = 0; i < solver.n; i++) keep[i] = solver.x[i * 3 + 1] >= limit;
		solver.compact(keep);
		// The particle set changed, so the next broadcast also sends rotations.
		body.fullSyncNeeded = true;
	}

	/** Sends per-particle state: quantized local position, rotation only on a full sync. */
	static void sync(ServerLevel level, CrushBody body, ServerPlayer only) {
		MpmSolver solver = body.solver;
		if (solver == null) return;
		// Rotations go out on a pending full sync or to a single, newly tracking player.
		boolean sendRot = body.fullSyncNeeded || only != null;
		int n = solver.n;
		short[] px = new short[n * 3];
		short[] r = sendRot ? new short[n * 3] : new short[0];
		for (int i = 0; i < n; i++) {
			// Slots are chosen by sid[i] and not by i, so each sid must lie in 0..n-1 or the write
			// fails with an index error.
			int o = solver.sid[i] * 3;
			px[o] = BodyStatePayload.quantize(solver.x[i * 3]);
			px[o + 1] = BodyStatePayload.quantize(solver.x[i * 3 + 1]);
			px[o + 2] = BodyStatePayload.quantize(solver.x[i * 3 + 2]);
			if (sendRot) {
				r[o] = BodyStatePayload.quantize(solver.R[i * 3]);
				r[o + 1] = BodyStatePayload.quantize(solver.R[i * 3 + 1]);
				r[o + 2] = BodyStatePayload.quantize(solver.R[i * 3 + 2]);
			}
		}
		int flags = (body.sleeping ? BodyStatePayload.FLAG_SLEEPING : 0) | (sendRot ? BodyStatePayload.FLAG_FULL : 0);
		BodyStatePayload payload = new BodyStatePayload(body.getId(), body.ox, body.oy, body.oz,
			(byte) flags, (byte) solver.perAxis, (byte) solver.cellsPerBlock, px, r);
		// A single-player send leaves fullSyncNeeded set, so the next broadcast still carries
		// rotations to the other trackers.
		if (only != null) {
			ServerPlayNetworking.send(only, payload);
		} else {
			for (ServerPlayer p : PlayerLookup.tracking(body)) ServerPlayNetworking.send(p, payload);
			body.fullSyncNeeded = false;
		}
	}
}
