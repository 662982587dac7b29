/*
 * Describes an ingredient with its category, summary, nutrient and effect lists, and best use.
 */
package com.peldenex.app.features.tools

data class NutritionIngredient(
    val id: String,
    val title: String,
    val category: String,
    val summary: String,
    val nutrients: List<String>,
    val effects: List<String>,
    val bestUse: String
)
