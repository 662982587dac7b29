/*
 * One editable recipe ingredient row; each instance gets a random UUID id unless supplied.
 */
package com.peldenex.app.features.tools

import java.util.UUID

data class RecipeIngredientEntry(
    val id: String = UUID.randomUUID().toString(),
    val ingredientId: String = "",
    val amount: String = "",
    val unit: String = "г",
)
