/*
 * Stand-in for Cloud Firestore, which no registry here serves: a small working in-memory store,
 * one per FirebaseApp and shared by everything in the process. Documents live under their full
 * path ("coll/doc/coll/doc"); reads, transactional writes and updates, batched deletes, transactions and queries
 * (whereArrayContains, orderBy the document id, limit, startAfter) are
 * carried out for real. A transaction runs under the store's lock and applies its writes only when
 * its function returns. Integers are kept as Long and serverTimestamp() becomes the write's time,
 * as Firestore does. Tasks come back finished.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.util.concurrent.ConcurrentHashMap

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { OK, ABORTED, ALREADY_EXISTS, NOT_FOUND, PERMISSION_DENIED, INVALID_ARGUMENT }
}

enum class Source { DEFAULT, SERVER, CACHE }

class Blob private constructor(private val bytes: ByteArray) : Comparable<Blob> {
    fun toBytes(): ByteArray = bytes.copyOf()
    override fun compareTo(other: Blob) = java.util.Arrays.compare(bytes, other.bytes)
    override fun equals(other: Any?) = other is Blob && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()

    companion object { @JvmStatic fun fromBytes(bytes: ByteArray) = Blob(bytes.copyOf()) }
}

class FieldValue private constructor() {
    companion object { @JvmStatic fun serverTimestamp(): FieldValue = FieldValue() }
}

class FieldPath private constructor() {
    companion object { @JvmStatic fun documentId() = FieldPath() }
}

class FirebaseFirestore private constructor() {
    internal val docs = sortedMapOf<String, Map<String, Any?>>()
    internal val lock = Any()

    fun document(path: String) = DocumentReference(this, path)
    fun collection(path: String) = CollectionReference(this, path)
    fun batch() = WriteBatch(this)

    /**
     * Unlike Firestore, which may run the function again after a conflict, this stub runs it once,
     * at once, under the store's lock. Queued writes apply in order only after the function
     * returns, and a throw leaves the store untouched.
     */
    fun <T> runTransaction(function: Transaction.Function<T>): Task<T> = Task.of {
        synchronized(lock) {
            val tx = Transaction(this)
            val result = function.apply(tx)
            tx.writes.forEach { it() }
            result
        }
    }

    internal fun snapshot(path: String) = DocumentSnapshot(document(path), docs[path])

    internal fun update(path: String, fields: Map<String, Any?>) {
        val old = docs[path] ?: throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        docs[path] = old + normalize(fields)
    }

    internal fun normalize(data: Map<String, Any?>): Map<String, Any?> {
        val now = Timestamp.now()
        // Only top-level values are converted: an Int or FieldValue inside a nested map or list is
        // kept as it is, whereas Firestore stores every integer as a 64-bit value.
        return data.mapValues { (_, v) -> when (v) { is FieldValue -> now; is Int -> v.toLong(); else -> v } }
    }

    companion object {
        private val stores = ConcurrentHashMap<String, FirebaseFirestore>()
        @JvmStatic fun getInstance(app: FirebaseApp): FirebaseFirestore = stores.getOrPut(app.name) { FirebaseFirestore() }
    }
}

internal fun pairs(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> =
    mapOf(field to value) + more.toList().chunked(2).associate { it[0] as String to it[1] }

class DocumentReference internal constructor(internal val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')
    fun collection(name: String) = CollectionReference(db, "$path/$name")
    /**
     * This stub ignores the source argument, here and in Query.get below, whereas Firestore reads
     * only its cache for Source.CACHE.
     */
    fun get(source: Source = Source.DEFAULT): Task<DocumentSnapshot> = Task.of { synchronized(db.lock) { db.snapshot(path) } }
    override fun equals(other: Any?) = other is DocumentReference && other.db === db && other.path == path
    override fun hashCode() = path.hashCode()
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?) {
    val id: String get() = reference.id
    fun exists() = data != null
    fun contains(field: String) = data?.containsKey(field) == true
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String) = get(field) as String?
    fun getLong(field: String) = (get(field) as Number?)?.toLong()
    fun getBlob(field: String) = get(field) as Blob?
    fun getTimestamp(field: String) = get(field) as Timestamp?
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val parent: String,
    private val filters: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    private val max: Int = Int.MAX_VALUE,
    private val after: DocumentSnapshot? = null,
) {
    private fun copy(filter: ((DocumentSnapshot) -> Boolean)? = null, max: Int = this.max, after: DocumentSnapshot? = this.after) =
        Query(db, parent, filters + listOfNotNull(filter), max, after)

    fun whereArrayContains(field: String, value: Any?) = copy({ (it.get(field) as? List<*>)?.contains(value) == true })
    /** The store keeps documents sorted by path, so within one collection by document id. */
    fun orderBy(path: FieldPath) = this
    fun limit(count: Long) = copy(max = count.toInt())
    fun startAfter(snapshot: DocumentSnapshot) = copy(after = snapshot)

    fun get(source: Source): Task<QuerySnapshot> = Task.of {
        val all = synchronized(db.lock) {
            db.docs.keys.filter { it.substringBeforeLast('/') == parent }.map { db.snapshot(it) }
        }.filter { d -> filters.all { it(d) } }
        val start = after?.let { cursor -> all.indexOfFirst { it.id > cursor.id }.let { if (it < 0) all.size else it } } ?: 0
        QuerySnapshot(all.drop(start).take(max))
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, val path: String) : Query(db, path) {
    val id: String get() = path.substringAfterLast('/')
    fun document(id: String) = DocumentReference(db, "$path/$id")
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val writes = ArrayList<() -> Unit>()

    fun interface Function<T> { fun apply(transaction: Transaction): T }

    fun get(ref: DocumentReference): DocumentSnapshot = db.snapshot(ref.path)
    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes += { db.docs[ref.path] = db.normalize(data) } }
    fun update(ref: DocumentReference, field: String, value: Any?, vararg more: Any?) = apply {
        if (db.docs[ref.path] == null) throw FirebaseFirestoreException("No document to update: ${ref.path}", FirebaseFirestoreException.Code.NOT_FOUND)
        val fields = pairs(field, value, more)
        writes += { db.update(ref.path, fields) }
    }
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = ArrayList<() -> Unit>()
    fun delete(ref: DocumentReference) = apply { writes += { db.docs.remove(ref.path) } }
    fun commit(): Task<Void?> = Task.of { synchronized(db.lock) { writes.forEach { it() } }; null }
}
