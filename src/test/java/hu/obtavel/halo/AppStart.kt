package hu.obtavel.halo

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A README indítóparancsa (nem teszt; a sima tesztfutás nem indítja): a Robolectric a launcher
 * MainActivity-t úgy nyitja meg, ahogy az Android, és kiírja a képernyő szövegeit.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun indit() {
        val app = RuntimeEnvironment.getApplication()
        val inditas = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = Robolectric.buildActivity(MainActivity::class.java, inditas).setup().get()
        println("── Háló képernyő ──")
        nezetek(a).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
            .forEach { println(it.text) }
    }
}
