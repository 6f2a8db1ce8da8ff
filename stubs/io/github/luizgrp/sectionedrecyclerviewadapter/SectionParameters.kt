// Replacement for the sectioned RecyclerView adapter library (io.github.luizgrp.sectionedrecyclerviewadapter),
// not served by any registry: the layouts of one section's header and items.
package io.github.luizgrp.sectionedrecyclerviewadapter

class SectionParameters private constructor(
    val itemResourceId: Int,
    val headerResourceId: Int
) {
    class Builder internal constructor() {
        private var itemResourceId = 0
        private var headerResourceId = 0

        fun itemResourceId(id: Int) = apply { itemResourceId = id }

        fun headerResourceId(id: Int) = apply { headerResourceId = id }

        fun build() = SectionParameters(itemResourceId, headerResourceId)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
