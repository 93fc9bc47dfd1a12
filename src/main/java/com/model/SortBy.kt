/*
 * Groups two marker annotations, File and Order, that are kept only in source and can be placed on
 * classes, parameters, local variables and types; each has an empty companion object.
 */
package com.model

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget

object SortBy {
  @Retention(AnnotationRetention.SOURCE)
  @Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.TYPE,
  )
  annotation class File {
    companion object
  }

  @Retention(AnnotationRetention.SOURCE)
  @Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.TYPE,
  )
  annotation class Order {
    companion object
  }
}
