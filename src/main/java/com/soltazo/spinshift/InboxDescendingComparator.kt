/*
 * Orders Firestore snapshots newest first by their created timestamp, and compareValues places
 * snapshots without a timestamp after all dated ones.
 */
package com.soltazo.spinshift

import com.google.firebase.firestore.DocumentSnapshot

internal class InboxDescendingComparator : Comparator<DocumentSnapshot> {
    override fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int = compareValues(
        b.getTimestamp("created"),
        a.getTimestamp("created"),
    )
}
