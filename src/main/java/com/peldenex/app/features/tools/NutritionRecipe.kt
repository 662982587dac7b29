/*
 * Holds a recipe with its ingredient entries and photo URI strings; an omitted id becomes a fresh
 * random UUID.
 */
package com.peldenex.app.features.tools

import java.util.UUID

data class NutritionRecipe(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String,
    val ingredients: List<RecipeIngredientEntry>,
    val photoUris: List<String>
)
