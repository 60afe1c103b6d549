package locale

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Gives an activity a base context whose configuration carries the app's locale (the default one).
 */
object LocaleHelper {
    @JvmStatic
    fun wrap(base: Context): Context {
        val configuration = Configuration(base.resources.configuration)
        configuration.setLocale(Locale.getDefault())
        return base.createConfigurationContext(configuration)
    }
}
