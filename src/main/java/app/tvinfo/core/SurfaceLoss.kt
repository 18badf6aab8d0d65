/*
 * Surface loss timing: before drawing, after drawing, or already closed.
 */
package app.tvinfo.core

enum class SurfaceLoss { BEFORE_DRAW, AFTER_DRAW, ALREADY_CLOSED }
