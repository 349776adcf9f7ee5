/*
 * The data wrappers of the specs/{id} and specs/hot answers.
 */
package com.cymezo.idphotolite.bean.photo

data class SingleSpecResult(val spec: PhotoSpec)

data class HotSpecs(val specs: List<PhotoSpec>)
