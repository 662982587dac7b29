/*
 * Enumerates the two nutrition tabs, recipes and ingredients.
 */
package com.peldenex.app.features.tools

enum class NutritionTab {
    RECIPES,
    INGREDIENTS
}
