package live.matrixminds.modforge

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import live.matrixminds.modforge.ui.AppViewModel
import live.matrixminds.modforge.ui.ModForgeApp

class MainActivity : ComponentActivity() {
    // A factory of this activity's own Application (the library's shared one keeps the first it saw).
    private val vm: AppViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ModForgeApp(vm) }
    }
}
