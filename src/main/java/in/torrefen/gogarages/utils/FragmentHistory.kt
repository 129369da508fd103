// The tabs visited, walked back by the back button.
package `in`.torrefen.gogarages.utils

/**
 * A stack of fragment indices; the top is the tab on screen.
 */
class FragmentHistory {

    /**
     * Entries run oldest first, and the last element is the top.
     */
    private val stack = ArrayList<Int>()

    val isEmpty: Boolean
        get() = stack.isEmpty()

    val stackSize: Int
        get() = stack.size

    /**
     * The same index twice in a row is kept once, so one back press always changes the tab.
     */
    fun push(index: Int) {
        // lastOrNull is null on an empty stack, so the first push always adds. Example: pushing 0,
        // 2, 2, 1 leaves [0, 2, 1].
        if (stack.lastOrNull() != index) {
            stack.add(index)
        }
    }

    /**
     * Drops the top and returns the entry under it, which stays as the new top. Needs at least
     * two entries.
     */
    fun popPrevious(): Int {
        // Example: [0, 2, 1] becomes [0, 2], and the call returns 2.
        stack.removeAt(stack.size - 1)
        return stack[stack.size - 1]
    }

    fun emptyStack() {
        stack.clear()
    }
}
