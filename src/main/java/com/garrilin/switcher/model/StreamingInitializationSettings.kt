/*
 * Holds the title, description, orientation and privacy used to start streaming; privacy defaults
 * to "private".
 */
package com.garrilin.switcher.model

data class StreamingInitializationSettings(var title: String = "",
                                           var description: String = "",
                                           var orientation: String = "",
                                           var privacy: String = "private")
