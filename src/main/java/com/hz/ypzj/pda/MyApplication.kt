/*
 * Application class that installs MultiDex as soon as the base context is attached.
 */
package com.hz.ypzj.pda

import android.content.Context
import androidx.multidex.MultiDex
import io.flutter.app.FlutterApplication

class MyApplication : FlutterApplication() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }
}
