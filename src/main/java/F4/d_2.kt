package F4

import x5.n

class d_2(
    storageManager: n,
    containingClass: b_2
) : r5.e_2(storageManager, containingClass) {
    /**
     * Returns one e_2 built with false or true depending on W0(), and an empty list for any other
     * kind.
     */
    override fun i(): List<e_2> {
        val functionClass = l() as b_2
        val type = (l() as b_2).W0()
        return if (type == f_2.a_2) {
            listOf(
                e_2.L.a(functionClass, false)
            )
        } else if (type == f_2.d_2) {
            listOf(
                e_2.L.a(functionClass, true)
            )
        } else {
            emptyList()
        }
    }
}
