package ru.ixromex.client.protocol

/** Column roles supported by the grid layout algorithms. */
enum class ColumnRole {
    /**
     * Assigned to columns that match no other role.
     */
    NONE,
    ROW_KEY,
    NOMENCLATURE,
    CELL,
    AUXILIARY,
    PLAN,
    FACT,
}
