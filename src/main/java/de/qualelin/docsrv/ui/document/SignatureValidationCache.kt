package de.qualelin.docsrv.ui.document

import de.qualelin.docsrv.model.DbContext
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.ui.documents.StrictModeState
import de.qualelin.docsrv.util.Log
import kweb.state.KVar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Bounded-memory cache for signature validation states, keyed by `Document._id`.
 *
 * Validation results are kept in memory only — a fresh server boot re-validates.
 *
 * Each entry is a lazy `KVar<ValidationState>` that the UI can subscribe to. [ensureValidating] kicks
 * off the validation on first touch and subscribers see the state flip from `Pending` to `Completed`.
 *
 * Concurrency: all access goes through thread-safe `ConcurrentHashMap` + a `Semaphore(2)` that
 * caps concurrent in-flight validations at 2.
 *
 * Cache size: once `size > MAX_CACHE_SIZE` the least recently accessed entries are evicted.
 */
object SignatureValidationCache {

    /** UI-visible state of one validation. Pending covers both "not started" and "in progress". */
    sealed class ValidationState {
        object Pending : ValidationState()
        object NoSignatures : ValidationState()
        data class Completed(val isValid: Boolean) : ValidationState()
        object Failed : ValidationState()
    }

    /**
     * lastAccessMillis is volatile so that the cleanup sweep, which may run on another thread,
     * sees the latest touch.
     */
    private data class CacheEntry(
        val state: KVar<ValidationState>,
        @Volatile var lastAccessMillis: Long = System.currentTimeMillis(),
    )

    private val cache = ConcurrentHashMap<String, CacheEntry>()
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    /** Counter driving throttled eviction. Only every 16th [get] call pays the cleanup
     *  O(n) sweep; the rest stay O(1). */
    private val accessCounter = AtomicInteger(0)

    /** Hard cap regardless of TTL — the oldest entries above it are dropped. */
    private const val MAX_CACHE_SIZE = 500

    /** TTL — entries untouched for this many ms are eligible for removal. */
    private const val CACHE_TTL_MILLIS: Long = 10 * 60 * 1000L  // 10 minutes

    /** Limits concurrent in-flight validations to 2. */
    private val limiter = Semaphore(2)
    /** CoroutineScope used for fire-and-forget off-thread validations. SupervisorJob so a single
     *  failure doesn't cancel sibling validations. */
    private val validationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns the lazy state for [docId]. If absent, creates a fresh `KVar` initialized to Pending.
     *
     * Also bumps the entry's last-access timestamp so the TTL eviction doesn't drop entries that
     * are still in active use.
     */
    fun get(docId: String): KVar<ValidationState> {
        val now = System.currentTimeMillis()
        val entry = cache.computeIfAbsent(docId) {
            CacheEntry(state = KVar(ValidationState.Pending), lastAccessMillis = now)
        }
        entry.lastAccessMillis = now
        cleanupIfNeeded(now)
        return entry.state
    }

    /**
     * Amortized cleanup. Every 16th call does the actual work:
     *   1. Drop entries past TTL (skipping ones with validation in-flight so we don't discard
     *      a result we're about to write back).
     *   2. If the cache is still over [MAX_CACHE_SIZE], evict the least recently accessed entries
     *      that are safe to drop (no in-flight).
     */
    private fun cleanupIfNeeded(now: Long) {
        if (accessCounter.incrementAndGet() % 16 != 0) return

        // 1) TTL: drop expired entries that aren't currently being validated.
        cache.entries.removeIf { (docId, entry) ->
            !inFlight.contains(docId) && now - entry.lastAccessMillis > CACHE_TTL_MILLIS
        }

        // 2) Hard cap: if still over, drop oldest non-in-flight entries.
        val overflow = cache.size - MAX_CACHE_SIZE
        // Example: 520 entries after the TTL sweep gives overflow 20, so up to 20 of the oldest
        // entries not in flight are removed.
        if (overflow <= 0) return
        cache.entries
            .asSequence()
            .filter { it.key !in inFlight }
            .sortedBy { it.value.lastAccessMillis }
            .take(overflow)
            .forEach { cache.remove(it.key) }
    }

    /**
     * Triggers validation for [doc] if not already done. No-op when:
     *   - `_id` is null
     *   - `signatures` is null or empty (sets state to [ValidationState.NoSignatures])
     *   - Validation is already Completed or NoSignatures (cache hit)
     *   - Validation is currently in flight (returns immediately; subscribers will pick up the
     *     state when it completes)
     *
     * Bounded by [limiter]: only 2 concurrent validations are in flight at once.
     */
    fun ensureValidating(doc: Document, dbCtx: DbContext) {
        val id = doc._id?.toString() ?: return
        val state = get(id)
        // Checked before the cache-hit test, so a document whose signatures are now empty
        // overrides an earlier Completed result.
        if (doc.signatures.isNullOrEmpty()) {
            state.value = ValidationState.NoSignatures
            return
        }
        // Failed and Pending fall through on purpose, so a failed validation is retried on the
        // next call.
        if (state.value is ValidationState.Completed || state.value is ValidationState.NoSignatures) {
            return
        }
        // add() is the atomic claim: only the caller that inserts the id launches a validation, so
        // concurrent calls for one document never start two jobs.
        if (!inFlight.add(id)) return  // already running on another coroutine
        state.value = ValidationState.Pending
        validationScope.launch {
            // Waiting for a permit happens on an IO thread inside the coroutine, so
            // ensureValidating itself returns at once.
            limiter.acquire()
            try {
                try {
                    val attachment = doc.signedContentAttachment
                    if (attachment == null) {
                        state.value = ValidationState.Failed
                    } else {
                        val pdfBytes = dbCtx.getBin(attachment)
                        val result = SignatureValidator.validate(pdfBytes)
                        state.value = ValidationState.Completed(result.isValid)
                        // Strict-mode form states are evicted only after a Completed result;
                        // Failed leaves them as they are.
                        if (doc.isStrict) {
                            doc.forms?.forEach { StrictModeState.evict(it.documentFormId) }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SigValidationCache") { "validation failed for doc $id: ${e.message}" }
                    state.value = ValidationState.Failed
                } finally {
                    // Released whatever the outcome, so a Failed document can be claimed again;
                    // ids waiting on the limiter also stay in inFlight and are spared by cleanup.
                    inFlight.remove(id)
                }
            } finally {
                limiter.release()
            }
        }
    }

    /** Drops the cached state for [docId]. */
    fun invalidate(docId: String) {
        // A running validation keeps writing into the KVar it captured; subscribers of that KVar
        // still see the result, but the next get() starts a fresh Pending entry.
        cache.remove(docId)
    }
}
