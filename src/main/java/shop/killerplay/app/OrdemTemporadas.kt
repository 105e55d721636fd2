/*
 * Orders strings by their integer value, so "2" precedes "10"; non-numbers tie at Int.MAX_VALUE.
 */
package shop.killerplay.app

// ordena pelo número; valores não numéricos vão para o fim
class OrdemTemporadas : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        return compareValues(
            a.toIntOrNull() ?: Int.MAX_VALUE,
            b.toIntOrNull() ?: Int.MAX_VALUE
        )
    }
}
