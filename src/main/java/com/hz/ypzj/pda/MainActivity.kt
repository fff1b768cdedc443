/*
 * Hooks the Bluetooth bridge into the Flutter engine once it is configured, after super's default
 * setup runs.
 */
package com.hz.ypzj.pda

import com.hz.ypzj.pda.manager.BlueManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity: FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        BlueManager.instance.init(this, flutterEngine.dartExecutor)
    }
}
