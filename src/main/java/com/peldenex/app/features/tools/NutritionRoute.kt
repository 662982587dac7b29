/*
 * Enumerates the five nutrition screens: home, recipe create, detail, edit, and ingredient detail.
 */
package com.peldenex.app.features.tools

enum class NutritionRoute {
    HOME,
    CREATE_RECIPE,
    RECIPE_DETAIL,
    RECIPE_EDIT,
    INGREDIENT_DETAIL
}
