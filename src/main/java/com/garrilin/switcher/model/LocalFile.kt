/*
 * Pairs a name with a type; the data class gives value equality.
 */
package com.garrilin.switcher.model

data class LocalFile(var name : String, var type : String)
