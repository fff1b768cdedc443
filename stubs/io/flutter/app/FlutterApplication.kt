// Stand-in for Flutter's Android embedding, which no registry serves: only what this app calls.
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
