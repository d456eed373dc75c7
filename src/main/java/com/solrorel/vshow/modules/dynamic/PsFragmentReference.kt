/*
 * Returns a bound property reference, so each read sees the activity's current psFragment.
 */
package com.solrorel.vshow.modules.dynamic

fun psFragmentReference(activity: AddDynamicActivity) = activity::psFragment
