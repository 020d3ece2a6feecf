/*
 * Tells which annotation kind, note or stroke, a delete applies to.
 */
package com.quatetra.app.screens

enum class AnnotationDeleteKind { NOTE, STROKE }
