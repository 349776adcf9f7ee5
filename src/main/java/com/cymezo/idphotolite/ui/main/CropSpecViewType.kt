/*
 * View type ids: 0 for the empty-list head row, 1 for spec rows.
 */
package com.cymezo.idphotolite.ui.main

internal object CropSpecViewType {
    const val HEAD_TYPE = 0
    const val NORMAL_TYPE = 1
}
