/*
 * Orders strings by their integer value, so "2" precedes "10"; non-numbers tie at Int.MAX_VALUE,
 * and non-string elements throw on the cast.
 */
package shop.killerplay.app

import kotlin.comparisons.compareValues

// ordena pelo número; valores não numéricos vão para o fim
class `MainActivity$abrirSerie$lambda$2$$inlined$compareBy$1`<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (a as String).toIntOrNull() ?: Int.MAX_VALUE,
            (b as String).toIntOrNull() ?: Int.MAX_VALUE
        )
    }
}
