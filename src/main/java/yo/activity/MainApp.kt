package yo.activity

import android.app.Application

/**
 * The program's Application.
 */
class MainApp : Application()
