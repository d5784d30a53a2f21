/*
 * Boots the app through JsApp and checks the startup view tree at two stages. First the React root
 * has a splash layer above it that holds the launch icon. Then the LaunchScreen module's hide runs
 * and the main looper advances, and only the React root remains. At each stage show logs the whole
 * window's view tree and renders it into a PNG, so both stages can be inspected outside the test.
 */
package com.valdania

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactHostImpl
import com.valdania.testing.AndroidKeyStoreProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): runs MainApplication and MainActivity as Android would, then hides the
 * splash through the LaunchScreen module as the JS app does; prints the screen before and after
 * and saves screenshots under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
  @Test
  fun startShowsSplashOverReactRootAndHideRemovesIt() {
    // Installed before launch so it is in place while the app starts.
    AndroidKeyStoreProvider.install()
    val activity = JsApp.launch().get()
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    show("before LaunchScreen.hide", content, "start-splash.png")
    // Child order matters: the React root is child 0 and the splash sits at index 1, so it is
    // drawn on top of the root.
    assertEquals(2, content.childCount)
    assertEquals(ReactHostImpl.ROOT_VIEW_ID, content.getChildAt(0).id)
    val splash = content.getChildAt(1) as ViewGroup
    assertTrue(splash.getChildAt(0) is LaunchIconView)

    val promise = JsPromise()
    JsApp.module<LaunchScreenModule>("LaunchScreen").hide(promise)
    // Advancing the main looper's clock by 500 ms lets delayed work posted by hide run before the
    // tree is checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    show("after LaunchScreen.hide", content, "start-hidden.png")
    assertTrue(promise.settled)
    assertNull(promise.code)
    assertEquals(1, content.childCount)
    assertNotNull(content.findViewById(ReactHostImpl.ROOT_VIEW_ID))
  }

  private fun show(title: String, content: ViewGroup, fileName: String) {
    println("== Screen $title")
    printTree(content.rootView, "")
    val root = content.rootView
    // The bitmap takes the root view's laid-out size; with native graphics mode, draw renders real
    // pixels into it.
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    val file = File("target", fileName)
    // mkdirs creates target/ under the working directory when it is missing.
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("== Screenshot: ${file.absolutePath}")
  }

  private fun printTree(view: View, indent: String) {
    // Views without an id print none; others print their id in hex, so the React root's id can be
    // spotted in the log.
    val id = if (view.id == View.NO_ID) "" else " id=0x${Integer.toHexString(view.id)}"
    println("$indent${view.javaClass.simpleName}$id ${view.width}x${view.height} alpha=${view.alpha}")
    if (view is ViewGroup) {
      for (index in 0 until view.childCount) {
        printTree(view.getChildAt(index), "$indent  ")
      }
    }
  }
}
