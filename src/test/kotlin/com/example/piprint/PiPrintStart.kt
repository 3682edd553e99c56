package com.example.piprint

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/**
 * Starts the app in its host here, as the README says: MainActivity opens with a pairing link to the
 * hub of `-Dhub` (and `-Dkey`), the dialog is confirmed as a user would, the screen gets a few
 * seconds to sync, and target/piprint.png shows it. Its name keeps it out of the plain test run.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1000dp")
class PiPrintStart {
    @Test
    fun start() {
        val link = Uri.parse("piprint://pair").buildUpon()
            .appendQueryParameter("url", System.getProperty("hub"))
            .appendQueryParameter("key", System.getProperty("key"))
            .build()
        val intent = Intent(Intent.ACTION_VIEW, link, ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity ->
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            val until = System.currentTimeMillis() + 3_000
            awaitMain { System.currentTimeMillis() > until }
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/piprint.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
