/*
 * Holds an operation name plus an optional local form, defaulting to null.
 */
package ru.ixromex.client.ui

data class WarehouseOperation(val name:String, val localForm:String?=null)
