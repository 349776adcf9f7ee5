/*
 * A string callback that ignores its argument and shows a fixed toast.
 */
package com.cymezo.idphotolite.ui.main

import com.cymezo.idphotolite.util.ToastUtil

private object SaveSuccessCallback : (String) -> Unit {
    override fun invoke(it: String) {
        ToastUtil.show("保存成功")
    }
}
