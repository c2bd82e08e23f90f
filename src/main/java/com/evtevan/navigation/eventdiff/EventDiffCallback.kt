/*
 * Gives DiffUtil the rules for comparing an old and a new event list: identity by serverID, and
 * contents by equality plus position parity.
 */
package com.evtevan.navigation.eventdiff

import androidx.recyclerview.widget.DiffUtil
import com.evtevan.navigation.objects.Event

class EventDiffCallback(private var oldList: List<Event>?, private var newList: List<Event>?): DiffUtil.Callback() {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Only serverID decides identity, so other fields may differ.
        return oldList!!.get(oldItemPosition).serverID == newList!!.get(newItemPosition).serverID
    }

    override fun getOldListSize(): Int {
        // A null list counts as empty.
        return if (oldList == null) 0 else oldList!!.size
    }

    override fun getNewListSize(): Int {
        return if (newList == null) 0 else newList!!.size
    }

    /**
     * Example: equal events moving from position 3 to position 4 change parity, so this returns
     * false.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem: Event? = if(oldItemPosition < oldList!!.size) oldList!!.get(oldItemPosition) else null
        val newItem: Event? = if(newItemPosition < newList!!.size) newList!!.get(newItemPosition) else null

        // Contents only match when both positions have the same parity and the items are equal (or both missing)
        return oldItemPosition % 2 == newItemPosition % 2 && (oldItem == null && newItem == null || (oldItem != null && newItem != null && oldItem == newItem))
    }

}
