// Stand-in for the Firebase Realtime Database client's reference: a path in the in-memory tree
// of FirebaseDatabase.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    /** The last segment of the path; null at the root. */
    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    /** A child under a new key; keys sort in the order they were made. */
    fun push(): DatabaseReference = child(nextKey())

    /** Stores the value at this path, maps as subtrees, replacing what was there. */
    fun setValue(value: Any?): Task<Void?> {
        synchronized(database) {
            var node = database.root
            for (segment in path.dropLast(1)) {
                @Suppress("UNCHECKED_CAST")
                node = node.getOrPut(segment) { mutableMapOf<String, Any?>() } as MutableMap<String, Any?>
            }
            node[path.last()] = toNode(value)
        }
        return Tasks.forResult(null)
    }

    /** What is stored at this path, or null. */
    fun getValue(): Any? = synchronized(database) {
        path.fold(database.root as Any?) { node, segment -> (node as? Map<*, *>)?.get(segment) }
    }

    private fun toNode(value: Any?): Any? =
        if (value is Map<*, *>) {
            value.entries.associateTo(mutableMapOf<String, Any?>()) { it.key.toString() to toNode(it.value) }
        } else value

    private companion object {
        private var lastKey = 0L

        @Synchronized
        fun nextKey(): String {
            lastKey = maxOf(System.currentTimeMillis() * 1000, lastKey + 1)
            return "-%019d".format(lastKey)
        }
    }
}
