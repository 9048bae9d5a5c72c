/*
 * Comparator for TransferUi lists, putting lower ids before higher ones.
 */
package dev.keel.android.feature.sftp

/** Order transfers by ascending id. */
class TransferIdComparator : Comparator<TransferUi> {
    override fun compare(o1: TransferUi, o2: TransferUi): Int = compareValues(o1.id, o2.id)
}
